/*
 * Looks up the conm_billtypeparam record for a bill type, after loading the cached bos_billtype
 * record and checking that its billformid matches the given entity's name.
 */
package kd.scmc.conm.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据类型参数
 */
public class BillTypeParameterHelper {

    /** 单据类型的参数（conm_billtypeparam）；单据类型不属于该单据时为 null */
    public static DynamicObject getBillTypeParameter(MainEntityType entityType, Long billTypeId) {
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
        // A missing bill type, or one registered for another form, returns null. Callers therefore
        // never get parameters that belong to a different entity.
        if (billType == null || !entityType.getName().equals(billType.getString("billformid"))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache("conm_billtypeparam", new QFilter("billtype", "=", billTypeId).toArray());
    }
}
