/*
 * Saves a cost record and checks that each entry row takes conbillnumber from the purchase-in row
 * whose key equals its bizbillentryid. A row that matches nothing keeps the value it has.
 */
package cqhf.hzsw.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class ContractHandleOPTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void copiesTheContractNumberOfTheMatchingPurchaseInRow() {
        DynamicObject inbill = Data.object("im_purinbill", "billno", "IN-1");
        DynamicObject first = Data.row(inbill, "billentry", "conbillnumber", "HT-A");
        DynamicObject second = Data.row(inbill, "billentry", "conbillnumber", "HT-B");
        Store.save(inbill);
        DynamicObject record = Data.object("cal_costrecord", "billno", "CR-1");
        // The record rows point at the inbill rows in reverse order, so matching must go by key,
        // not by position: row 0 gets HT-B.
        Data.row(record, "entry", "bizbillentryid", second.getPkValue());
        Data.row(record, "entry", "bizbillentryid", first.getPkValue());
        // No stored row has key 42, so this row keeps its own conbillnumber, "kept".
        Data.row(record, "entry", "bizbillentryid", 42L, "conbillnumber", "kept");

        OperationServiceHelper.executeOperate("save", "cal_costrecord", new DynamicObject[]{record}, OperateOption.create());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "cal_costrecord")
                .getDynamicObjectCollection("entry");
        assertEquals("HT-B", rows.get(0).getString("conbillnumber"));
        assertEquals("HT-A", rows.get(1).getString("conbillnumber"));
        assertEquals("kept", rows.get(2).getString("conbillnumber"));
    }
}
