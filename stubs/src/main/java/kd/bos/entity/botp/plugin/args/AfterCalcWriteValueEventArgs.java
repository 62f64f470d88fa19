package kd.bos.entity.botp.plugin.args;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.entity.botp.runtime.BFRowId;

/** Stand-in: a write-back value: the total of the target field and the (changeable) value per source row. */
public class AfterCalcWriteValueEventArgs {
    private final BigDecimal val;
    private final Map<BFRowId, BigDecimal> srcRowVal;

    public AfterCalcWriteValueEventArgs(BigDecimal val, Map<BFRowId, BigDecimal> srcRowVal) {
        this.val = val;
        this.srcRowVal = srcRowVal;
    }

    public BigDecimal getVal() {
        return val;
    }

    public Map<BFRowId, BigDecimal> getSrcRowVal() {
        return srcRowVal;
    }
}
