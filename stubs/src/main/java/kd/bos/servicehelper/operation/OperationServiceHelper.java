// Stand-in of the host platform's operation service: runs an operation on bills outside a
// form, as the form runtime does ("save" writes them to the store, "delete" deletes them,
// others succeed without effect); the pks of the bills done are the success pks.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    /**
     * Unlike the host platform's operation service, no operation plug-ins or validations run here,
     * and every bill passed in counts as a success.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject data : dataEntities) {
            if ("save".equals(operationKey)) {
                Store.save(data);
            } else if ("delete".equals(operationKey)) {
                Store.delete(entityNumber, data.getPkValue());
            }
            result.getSuccessPkIds().add(data.getPkValue());
        }
        return result;
    }
}
