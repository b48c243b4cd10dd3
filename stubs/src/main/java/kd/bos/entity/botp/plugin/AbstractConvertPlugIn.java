// Stand-in for the host platform: the base of conversion (push-down) plug-ins.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private BillEntityType tgtMainType;

    public void setTgtMainType(BillEntityType tgtMainType) {
        this.tgtMainType = tgtMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
