// Stand-in of the master-data app's change-model upgrade: the change models (msbd_changemodel)
// of the given source bills get the missing given fields in their field mapping, and their old
// bill types the new ones; an upgrade with a parameter key runs once (msbd_dbparam done-flag).
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChangeModelFieldMappingUpgradeHelper {

    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields) {
        DynamicObject[] models = changeModels(srcBills);
        for (DynamicObject model : models) {
            DynamicObjectCollection mapping = model.getDynamicObjectCollection("fieldentry");
            for (String field : fields) {
                if (mapping.stream().noneMatch(row -> field.equals(row.getString("field")))) {
                    mapping.addNew().set("field", field);
                }
            }
        }
        SaveServiceHelper.save(models);
    }

    public static void upgradeChangeModelFieldMappingParam(List<String> srcBills, List<String> fields, String paramKey) {
        if (markDone(paramKey)) {
            upgradeChangeModelFieldMappingParam(srcBills, fields);
        }
    }

    public static void upgradeChangeModelBillType(String srcBill, Map<Long, Long> billTypeMap, String paramKey) {
        if (!markDone(paramKey)) {
            return;
        }
        DynamicObject[] models = changeModels(List.of(srcBill));
        for (DynamicObject model : models) {
            Long newType = billTypeMap.get(model.getLong("billtype"));
            if (newType != null) {
                model.set("billtype", newType);
            }
        }
        SaveServiceHelper.save(models);
    }

    private static DynamicObject[] changeModels(List<String> srcBills) {
        return BusinessDataServiceHelper.load("msbd_changemodel", "srcbill,billtype,fieldentry.field",
                new QFilter[]{new QFilter("srcbill", "in", srcBills)});
    }

    /** False when the upgrade of the key is done already; else records it as done. */
    private static boolean markDone(String paramKey) {
        if (QueryServiceHelper.exists("msbd_dbparam", new QFilter[]{new QFilter("number", "=", paramKey)})) {
            return false;
        }
        DynamicObject flag = BusinessDataServiceHelper.newDynamicObject("msbd_dbparam");
        flag.set("number", paramKey);
        SaveServiceHelper.save(new DynamicObject[]{flag});
        return true;
    }
}
