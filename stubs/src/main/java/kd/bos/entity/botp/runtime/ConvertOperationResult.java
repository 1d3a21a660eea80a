// Stand-in of the host platform's conversion result: success, message and the target bills
// built (not yet saved).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {
    private final List<DynamicObject> targets = new ArrayList<>();

    public List<DynamicObject> loadTargetDataObjects() {
        return targets;
    }
}
