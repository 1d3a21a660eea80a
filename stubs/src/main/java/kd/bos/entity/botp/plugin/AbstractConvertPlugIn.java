// Stand-in of the host platform's conversion plug-in base: the conversion engine (here a caller
// doing its part) sets the target main type and calls the events in its order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildDrawFilterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private BillEntityType tgtMainType;

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterBuildDrawFilter(AfterBuildDrawFilterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
