// Stand-in of the host platform's user service over the store's bos_user rows.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The user's main org (department), or null. */
    public static Long getUserMainOrgId(long userId) {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null || user.getDynamicObject("mainorg") == null ? null : user.getLong("mainorg");
    }
}
