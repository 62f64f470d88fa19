/*
 * Checks that auditing sales outbound bills rewrites cqhf_jxj only on bills whose inventory scheme
 * number is 231.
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

class SaleOrderOpTest {
    @BeforeEach
    void clean() {
        Store.reset();
    }

    /**
     * Each bill gets one row with priceandtax 100, cqhf_fyhj 15.5 and cqhf_jxj 1, so only the
     * scheme differs.
     */
    private static DynamicObject bill(String scheme) {
        DynamicObject bill = Data.object("im_saloutbill", "billno", "XC-" + scheme, "invscheme", Data.save("im_invscheme", "number", scheme));
        Data.row(bill, "billentry", "priceandtax", new BigDecimal("100"), "cqhf_fyhj", new BigDecimal("15.5"), "cqhf_jxj", new BigDecimal("1"));
        return bill;
    }

    /**
     * Reloads the bill so the value read is the stored one after audit.
     */
    private static BigDecimal jxj(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "im_saloutbill").getDynamicObjectCollection("billentry").get(0).getBigDecimal("cqhf_jxj");
    }

    @Test
    void scheme231GetsTheWeighingPriceOthersKeepTheirs() {
        DynamicObject scheme231 = bill("231");
        DynamicObject other = bill("210");

        // Both bills go through one audit call, so the scheme check is made per bill.
        OperationServiceHelper.executeOperate("audit", "im_saloutbill", new DynamicObject[]{scheme231, other}, OperateOption.create());

        // 100 − 15.5 = 84.5 for scheme 231. Scheme 210 keeps its 1.
        assertEquals(new BigDecimal("84.5"), jxj(scheme231));
        assertEquals(new BigDecimal("1"), jxj(other));
    }
}
