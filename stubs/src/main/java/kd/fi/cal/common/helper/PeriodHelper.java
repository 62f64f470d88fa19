package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/** Stand-in: the current period of a cost account: its {@code currentperiod} ({@code bd_period}) in the store. */
public class PeriodHelper {
    public static DynamicObject getCurrentPeriod(long costAccountId) {
        DynamicObject account = Store.find("cal_bd_costaccount", costAccountId);
        return account == null ? null : account.getDynamicObject("currentperiod");
    }
}
