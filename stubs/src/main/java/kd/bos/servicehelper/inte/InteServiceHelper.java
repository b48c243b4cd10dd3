// Stand-in for the host platform: a user's display formats, from bos_user.
package kd.bos.servicehelper.inte;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class InteServiceHelper {
    public static String getDateFormat(Long userId) {
        DynamicObject user = DataStore.get().find("bos_user", userId);
        return user == null ? null : user.getString("dateformat");
    }

    public static Map<String, String> getCurrencyFormat(Long userId) {
        DynamicObject user = DataStore.get().find("bos_user", userId);
        Map<String, String> format = new HashMap<>();
        format.put("cnyShowPrefix", user == null ? null : user.getString("cnyshowprefix"));
        return format;
    }
}
