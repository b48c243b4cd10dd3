// Stand-in for the host platform: the current user (from the request context) and a user's main org (from bos_user).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static Long getUserMainOrgId(Long userId) {
        DynamicObject user = userId == null ? null : DataStore.get().find("bos_user", userId);
        return user == null || user.getDynamicObject("mainorg") == null ? null : user.getLong("mainorg");
    }
}
