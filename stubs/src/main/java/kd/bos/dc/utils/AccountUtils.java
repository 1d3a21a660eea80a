// Stand-in of the host platform's account lookup over the store's bos_account rows (number = account id).
package kd.bos.dc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_account", "number,tenantid", new QFilter[]{new QFilter("number", "=", accountId)});
        return row == null ? null : new Account(accountId, row.getString("tenantid"));
    }
}
