/*
 * Checks that saving an inbound bill writes an inspection summary string into cqhf_insresult. It
 * is built from header fields and from totals over the entry rows.
 */
package cqhf.hzsw.scmc.im.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Data;
import standin.Store;

class PurInBillSaveOpTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    @Test
    void saveWritesTheInspectionSummary() {
        DynamicObject bill = Data.object("im_purinbill", "billno", "RK-1", "cqhf_qtyfield6", new BigDecimal("1500.00"),
                "cqhf_qtyfield9", new BigDecimal("12.500"), "cqhf_qtyfield10", new BigDecimal("0"), "cqhf_textfield2", "鲁A12345",
                "cqhf_textfield6", "GB-9", "cqhf_textfield9", "二等", "cqhf_decimalfield", new BigDecimal("13.00"),
                "cqhf_decimalfield10", new BigDecimal("0.8"), "cqhf_decimalfield2", new BigDecimal("760"),
                "cqhf_decimalfield3", new BigDecimal("1.0"), "cqhf_decimalfield11", new BigDecimal("0.2"),
                "cqhf_decimalfield5", new BigDecimal("3.50"), "cqhf_textfield1", "正常");
        // Two rows give the totals in the summary: amountandtax 1000.50 + 500 = 1500.5 and qty
        // 10.5 + 4.5 = 15.
        Data.row(bill, "billentry", "qty", new BigDecimal("10.5"), "amountandtax", new BigDecimal("1000.50"));
        Data.row(bill, "billentry", "qty", new BigDecimal("4.5"), "amountandtax", new BigDecimal("500"));

        OperationServiceHelper.executeOperate("save", "im_purinbill", new DynamicObject[]{bill}, OperateOption.create());

        // Labels come in a fixed order, joined by commas with no spaces. Trailing zeros are
        // dropped: 1500.00 becomes 1500, 12.500 becomes 12.5, 13.00 becomes 13 and 1.0 becomes 1.
        assertEquals("净重:1500,扣杂重量:12.5,现场扣杂重量:0,车牌号:鲁A12345,单据编号:GB-9,实付粮款:1500.5,折水后重量:15,等级:二等,"
                + "水分:13,杂质:0.8,容重:760,生霉粒:1,霉变粒:0.2,不完善粒:3.5,色泽气味:正常",
                BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "im_purinbill").getString("cqhf_insresult"));
    }
}
