/*
 * Supplier lookups that mirror CustomerHelper. They load a referenced supplier in full, or pick an
 * address by the shared firstDefault rule, falling back to the supplier's own address field.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商帮助类
 */
public class SupplierHelper {

    /**
     * 供应商上某字段关联的供应商（完整资料），无关联时为空
     */
    public static DynamicObject getSupplierOriginal(DynamicObject supplier, String field) {
        DynamicObject other = supplier == null ? null : supplier.getDynamicObject(field);
        if (other == null) {
            return null;
        }
        // The entity name comes from the referenced object's own type, so whatever entity the
        // field points to is the one loaded.
        return BusinessDataServiceHelper.loadSingleFromCache(other.getPkValue(), other.getDataEntityType().getName());
    }

    /**
     * 供应商地址：有效的默认地址优先，其次第一个有效地址，都没有时取供应商自身地址
     */
    public static String getAddress(DynamicObject supplier) {
        QFilter filter = new QFilter("supplierid", "=", supplier.getPkValue()).and(new QFilter("invalid", "=", "0"));
        DynamicObject found = CustomerHelper.firstDefault(BusinessDataServiceHelper.load("bd_address", "id,detailaddress,isdefault", filter.toArray()));
        // With no valid address rows, this returns the passed supplier's bizpartner_address, which
        // may itself be null.
        return found == null ? supplier.getString("bizpartner_address") : found.getString("detailaddress");
    }
}
