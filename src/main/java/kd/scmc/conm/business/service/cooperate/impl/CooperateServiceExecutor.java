/*
 * Static-only gateway that sends bills, their form id, an operation and extra parameters to the
 * sync method of CooperateSyncService in the scm cooperate app, using DispatchServiceHelper. It
 * turns the returned map into a CooperateResponse.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 把单据的变更（如合同附件新增）交给协同方。
 */
public final class CooperateServiceExecutor {

    /**
     * A private constructor prevents instances.
     */
    private CooperateServiceExecutor() {
    }

    /**
     * 通过协同应用的服务同步给协同方：单据、单据标识、操作和同步内容。没有单据时失败，否则按协同方的应答返回。
     */
    @SuppressWarnings("unchecked")
    public static CooperateResponse sync(List<DynamicObject> bills, String formId, String operate,
            Map<String, Object> params) {
        // Null or empty input fails locally, without calling the service.
        if (bills == null || bills.isEmpty()) {
            return new CooperateResponse(false,
                    ResManager.loadKDString("没有需要协同的单据。", "CooperateServiceExecutor_0", "scmc-conm-formplugin"));
        }
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "cooperate",
                "CooperateSyncService", "sync", bills, formId, operate, params);
        // Only a Boolean TRUE under success counts; a string "true" or a missing key means
        // failure.
        boolean success = result != null && Boolean.TRUE.equals(result.get("success"));
        // The message is null on success or when the service returns null. Otherwise it is errMsg
        // as text, which reads "null" if that key is absent.
        return new CooperateResponse(success, success || result == null ? null : String.valueOf(result.get("errMsg")));
    }
}
