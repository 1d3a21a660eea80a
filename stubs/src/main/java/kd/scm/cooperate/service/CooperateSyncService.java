// Stand-in of the cooperation app's service that takes a bill's changes (such as a new contract
// attachment) over to the other party: it keeps each sync it accepts, in order, and refuses
// bills that are not stored under the given form id.
package kd.scm.cooperate.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CooperateSyncService {
    /** One accepted sync: bills, form id, operation and content. */
    public record Received(List<DynamicObject> bills, String formId, String operate, Map<String, Object> params) {
    }

    private static final List<Received> RECEIVED = new ArrayList<>();

    /** {"success": true} or {"success": false, "errMsg"}; a refused sync is not kept. */
    public Map<String, Object> sync(List<DynamicObject> bills, String formId, String operate, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        for (DynamicObject bill : bills) {
            if (!Store.contains(formId, bill.getPkValue())) {
                result.put("success", Boolean.FALSE);
                result.put("errMsg", "Bill " + bill.getString("billno") + " of " + formId + " not found.");
                return result;
            }
        }
        synchronized (RECEIVED) {
            RECEIVED.add(new Received(new ArrayList<>(bills), formId, operate, params));
        }
        result.put("success", Boolean.TRUE);
        return result;
    }

    /** The syncs accepted so far, in order. */
    public static List<Received> getReceived() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }
}
