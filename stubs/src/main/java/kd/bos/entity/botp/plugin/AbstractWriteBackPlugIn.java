package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;

/** Stand-in: the base of write-back plug-ins; the host (standin.WriteBack) sets the operation and calls the event. */
public abstract class AbstractWriteBackPlugIn {
    private String opType;
    private MainEntityType targetSubMainType;
    private String currLinkSetItem;

    public void standinInit(String opType, MainEntityType targetSubMainType, String currLinkSetItem) {
        this.opType = opType;
        this.targetSubMainType = targetSubMainType;
        this.currLinkSetItem = currLinkSetItem;
    }

    /** The key of the operation that runs on the target bill. */
    public String getOpType() {
        return opType;
    }

    public MainEntityType getTargetSubMainType() {
        return targetSubMainType;
    }

    /** The link entry of the target that is written back from (e.g. {@code entry_lk}). */
    public String getCurrLinkSetItem() {
        return currLinkSetItem;
    }

    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
    }
}
