/*
 * Pushes selected source entry rows to a target entity through a conversion rule, runs an
 * operation on the generated bills, and wraps the outcome in a ReturnResultInfo. Data flows from
 * the entry-to-bill id map into ListSelectedRow objects, then into PushArgs, then through
 * ConvertServiceHelper.push, and finally into OperationServiceHelper.executeOperate. The operation
 * runs only when the push succeeds.
 */
package kd.scmc.conm.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.conm.business.pojo.ReturnResultInfo;

/**
 * 单据转换（下推）帮助类
 */
public class BotpHelper {

    /**
     * 按转换规则把源单分录行（分录主键 -> 单据主键）下推生成目标单，并对目标单执行指定操作。
     * 成功时 successList 为目标单主键（returnPkIds 为 false 时为目标单本身）。
     */
    public static ReturnResultInfo botpGenerateTargetBill(Map<Long, Long> sourceIdMap, String ruleId, String sourceEntity,
            String entryKey, String targetEntity, String operationKey, OperateOption option, boolean returnPkIds) {
        // Each map entry becomes one selected row: the value is the bill key and the key is the
        // entry key under entryKey. Because the map is keyed by entry id, no entry can appear
        // twice, but two entries of one bill give two rows with the same bill id.
        List<ListSelectedRow> rows = new ArrayList<>(sourceIdMap.size());
        sourceIdMap.forEach((entryId, billId) -> {
            ListSelectedRow row = new ListSelectedRow(billId);
            row.setEntryEntityKey(entryKey);
            row.setEntryPrimaryKeyValue(entryId);
            rows.add(row);
        });
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setRuleId(ruleId);
        args.setSelectedRows(rows);
        ReturnResultInfo info = new ReturnResultInfo();
        ConvertOperationResult pushResult = ConvertServiceHelper.push(args);
        // On a failed push, success keeps its default of false and only the push message is
        // returned. No operation is attempted.
        if (!pushResult.isSuccess()) {
            info.setMessage(pushResult.getMessage());
            return info;
        }
        List<DynamicObject> targets = pushResult.loadTargetDataObjects();
        OperationResult opResult = OperationServiceHelper.executeOperate(operationKey, targetEntity,
                targets.toArray(new DynamicObject[0]), option == null ? OperateOption.create() : option);
        info.setSuccess(opResult.isSuccess());
        if (opResult.isSuccess()) {
            // The result is copied into a new ArrayList. When returnPkIds is false, it holds the
            // loaded target objects instead of their ids.
            info.setSuccessList(returnPkIds ? new ArrayList<>(opResult.getSuccessPkIds()) : new ArrayList<>(targets));
        } else {
            info.setMessage(opResult.getMessage());
        }
        return info;
    }
}
