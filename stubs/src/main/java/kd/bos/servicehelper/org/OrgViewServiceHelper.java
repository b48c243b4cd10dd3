// Stand-in for the host platform: the orgs a user may use, from the user's permission orgs that have the view's function.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class OrgViewServiceHelper {
    public static List<Map<String, String>> getAllPermissionOrgs(Long userId, String entityNumber, String viewType) {
        DynamicObject user = DataStore.get().find("bos_user", userId);
        if (user == null) {
            return null;
        }
        List<Map<String, String>> orgs = new ArrayList<>();
        for (DynamicObject row : user.getDynamicObjectCollection("permorgs")) {
            DynamicObject org = row.getDynamicObject("fbasedataid");
            if (OrgUnitServiceHelper.checkOrgFunction((Long) org.getPkValue(), viewType)) {
                Map<String, String> item = new HashMap<>();
                item.put("id", org.getPkValue().toString());
                orgs.add(item);
            }
        }
        return orgs;
    }
}
