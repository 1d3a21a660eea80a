package kd.scmc.conm.business.service.cooperate.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 把单据的变更（如合同附件新增）交给协同方。
 */
public final class CooperateServiceExecutor {

    /** 一次同步：单据、单据标识、操作和同步内容 */
    public record SyncRecord(List<DynamicObject> bills, String formId, String operate, Map<String, Object> params) {
    }

    private static final List<SyncRecord> RECORDS = new ArrayList<>();

    private CooperateServiceExecutor() {
    }

    /**
     * 同步给协同方。没有单据时失败，否则记下并返回成功。
     */
    public static synchronized CooperateResponse sync(List<DynamicObject> bills, String formId, String operate,
            Map<String, Object> params) {
        if (bills == null || bills.isEmpty()) {
            return new CooperateResponse(false,
                    ResManager.loadKDString("没有需要协同的单据。", "CooperateServiceExecutor_0", "scmc-conm-formplugin"));
        }
        RECORDS.add(new SyncRecord(new ArrayList<>(bills), formId, operate, params));
        return new CooperateResponse(true, null);
    }

    /**
     * 已同步的记录，按同步顺序。
     */
    public static synchronized List<SyncRecord> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(RECORDS));
    }
}
