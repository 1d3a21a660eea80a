/*
 * Looks up customer-related data. It can load a referenced customer in full from the cache, or
 * pick a contact or address among rows whose invalid flag is "0" by the firstDefault rule, which
 * SupplierHelper also uses.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户帮助类
 */
public class CustomerHelper {

    /**
     * 客户上某字段关联的客户（完整资料），无关联时为空
     */
    public static DynamicObject getCustomerOriginal(DynamicObject customer, String field) {
        DynamicObject other = customer == null ? null : customer.getDynamicObject(field);
        if (other == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(other.getPkValue(), "bd_customer");
    }

    /**
     * 客户联系人：有效的默认联系人优先，其次第一个有效联系人
     */
    public static DynamicObject getLinkman(DynamicObject customer) {
        // customer must not be null here, unlike in getCustomerOriginal, because its primary key
        // is read directly.
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue()).and(new QFilter("invalid", "=", "0"));
        // Returns null when the customer has no valid contacts.
        return firstDefault(BusinessDataServiceHelper.load("bd_customerlinkman", "id,isdefault", filter.toArray()));
    }

    /**
     * 客户地址：有效的默认地址优先，其次第一个有效地址
     */
    public static String getAddress(DynamicObject customer) {
        QFilter filter = new QFilter("customerid", "=", customer.getPkValue()).and(new QFilter("invalid", "=", "0"));
        DynamicObject address = firstDefault(BusinessDataServiceHelper.load("bd_address", "id,detailaddress,isdefault", filter.toArray()));
        // No valid address gives null rather than an empty string.
        return address == null ? null : address.getString("detailaddress");
    }

    /** 第一个默认行，没有默认行时为第一行 */
    static DynamicObject firstDefault(DynamicObject[] rows) {
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            // Takes the first row, then replaces it only when a default row appears while the
            // current pick is not a default. For example, rows [A, B(default), C(default)] give B,
            // and rows [A, C] give A.
            if (found == null || row.getBoolean("isdefault") && !found.getBoolean("isdefault")) {
                found = row;
            }
        }
        return found;
    }
}
