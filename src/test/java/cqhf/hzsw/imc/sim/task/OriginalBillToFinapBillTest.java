/*
 * Runs the OriginalBillToFinapBill task once and checks which invoice data it copies into
 * payables. Each payable is saved with two detail rows that have an empty cqhf_sgphm. An original
 * bill points to its payable through cqhf_finapbill equal to the payable's billno. Only the pair
 * whose invoice was issued recently is expected to be copied, and only into the first detail row.
 */
package cqhf.hzsw.imc.sim.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Data;
import standin.Store;
import standin.Values;

class OriginalBillToFinapBillTest {
    @BeforeEach
    void setUp() {
        Store.reset();
        // Registers display names for invoicetype, so the copied cqhf_sgplx is the name for value
        // "2" rather than the code itself.
        Data.combo("sim_original_bill", "invoicetype", "1", "增值税专用发票", "2", "增值税普通发票");
    }

    private static DynamicObject payable(String billno) {
        DynamicObject bill = Data.object("ap_finapbill", "billno", billno);
        Data.row(bill, "detailentry", "cqhf_sgphm", "");
        Data.row(bill, "detailentry", "cqhf_sgphm", "");
        Store.save(bill);
        Data.save("sim_original_bill", "cqhf_finapbill", billno, "invoicetype", "2", "invoicecode", "C-" + billno, "invoiceno", "N-" + billno,
                "invoicedamount", new BigDecimal("100"), "invoicedtax", new BigDecimal("13"), "invoicedtotalamount", new BigDecimal("113"),
                "issuetime", Values.toDate(LocalDateTime.now().minusMinutes(billno.equals("AP-OLD") ? 30 : 2)));
        return bill;
    }

    @Test
    void aRecentInvoiceFillsTheFirstDetailRowOfItsPayable() {
        DynamicObject recent = payable("AP-NEW");
        DynamicObject old = payable("AP-OLD");

        // Runs with the current request context and an empty parameter map.
        new OriginalBillToFinapBill().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(recent.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry");
        DynamicObject row = rows.get(0);
        assertEquals("增值税普通发票", row.getString("cqhf_sgplx"));
        assertEquals("C-AP-NEW", row.getString("cqhf_sgpdm"));
        assertEquals("N-AP-NEW", row.getString("cqhf_sgphm"));
        // compareTo ignores scale, so a stored 100.00 still matches 100.
        assertEquals(0, new BigDecimal("100").compareTo(row.getBigDecimal("cqhf_yksgpbhsje")));
        assertEquals(0, new BigDecimal("113").compareTo(row.getBigDecimal("cqhf_yksgphsje")));
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("cqhf_yksgpse")));
        // The second detail row stays empty, so only the first row is filled.
        assertEquals("", rows.get(1).getString("cqhf_sgphm"));
        // The 30-minute-old invoice leaves its payable's first row untouched.
        assertEquals("", BusinessDataServiceHelper.loadSingle(old.getPkValue(), "ap_finapbill").getDynamicObjectCollection("detailentry").get(0).getString("cqhf_sgphm"));
    }
}
