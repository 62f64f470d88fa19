/*
 * Tests the purchase contract execution detail report over a chain of linked bills. setUp builds
 * contract HT1 feeding order PO1, inbound IN1 and return RT1, a payable FIN1 sourced from IN1 with
 * two invoices, payment applications PA1 and PA2 sourced from FIN1 and payment bills PB1 and PB2
 * sourced from PA1, plus a contract HT2 with nothing downstream. It then opens the report filtered
 * to the organisation, and the tests read the flattened rows, the sortable columns, a head filter
 * and the invoice hyperlink, whose target depends on the invoicecloud.invoicecloudxh setting.
 */
package cqhf.hzsw.scmc.conm.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.fi.arapcommon.util.ErStdConfig;
import standin.Data;
import standin.Report;
import standin.Reports;
import standin.Store;

class PurContractExtendsRptPluginTest {
    private Report report;
    /**
     * Kept so the expected first row can contain the supplier's and the settlement type's primary
     * keys, which are what the pursupplier and pursettle columns print.
     */
    private DynamicObject supplier;
    private DynamicObject settle;

    @BeforeEach
    void setUp() {
        Store.reset();
        // The invoice cloud switch starts unset for every test; the hyperlink test sets it to true
        // partway through.
        ErStdConfig.standinPut("invoicecloud.invoicecloudxh", null);
        DynamicObject org = Data.save("bos_org", "number", "O1");
        DynamicObject material = Data.save("bd_material", "number", "M001", "name", "钢材", "modelnum", "Q235");
        DynamicObject type = Data.save("conm_type", "name", "框架采购");
        supplier = Data.save("bd_supplier", "name", "S1");
        settle = Data.save("bd_settlementtype", "name", "电汇");
        DynamicObject contract = Data.object("conm_purcontract", "org", org, "billno", "HT1", "billname", "钢材合同", "type", type, "billstatus", "C",
                "operator", Data.save("bd_operator", "operatorname", "张三"), "supplier", supplier, "framenum", "KJ1", "framename", "框架一");
        // The order row points back to the contract's entry row id through srcbillentryid, not to
        // the bill id.
        Object contractEntry = Data.row(contract, "billentry", "material", material).getPkValue();
        Store.save(contract);
        DynamicObject other = Data.object("conm_purcontract", "org", org, "billno", "HT2", "type", type,
                "operator", Data.save("bd_operator", "operatorname", "李四"));
        Data.row(other, "billentry", "material", material);
        Store.save(other);
        Object order = made("pm_purorderbill", "PO1", "billentry", "conm_purcontract", contractEntry, 10, "org", org, "supplier", supplier, "settletype", settle);
        Object in = made("im_purinbill", "IN1", "billentry", "pm_purorderbill", order, 10);
        // The return RT1 is another im_purinbill whose source row is IN1's row, with quantity -2.
        made("im_purinbill", "RT1", "billentry", "im_purinbill", in, -2);
        DynamicObject finap = Data.object("ap_finapbill", "org", org, "billno", "FIN1", "cqhf_invoice", "INV1,INV2");
        // FIN1 is linked to IN1's row; cqhf_invoice lists INV1,INV2 and the inventry rows give
        // each of those invoice numbers its serial number.
        Data.row(finap, "detailentry", "srcbillentity", "im_purinbill", "srcbillentryid", in);
        Data.row(finap, "inventry", "i_invoiceno", "INV1", "i_serialno", "SN1");
        Data.row(finap, "inventry", "i_invoiceno", "INV2", "i_serialno", "SN2");
        Store.save(finap);
        DynamicObject apply = Data.save("ap_payapply", "settleorg", org, "billno", "PA1", "applyamount", 500, "sourcebillid", finap.getPkValue());
        Data.save("cas_paybill", "applyorg", org, "billno", "PB1", "actpayamt", 480, "sourcebillid", apply.getPkValue());
        Data.save("cas_paybill", "applyorg", org, "billno", "PB2", "actpayamt", 20, "sourcebillid", apply.getPkValue());
        Data.save("ap_payapply", "settleorg", org, "billno", "PA2", "applyamount", 300, "sourcebillid", finap.getPkValue());
        report = Reports.open("conm_purexecutedetailrpt").filter("orgfield", org);
    }

    /** A bill with one entry row made from the source entry; gives the row's id. */
    private static Object made(String entity, String billno, String entry, String srcEntity, Object srcEntry, Object qty, Object... more) {
        DynamicObject bill = Data.object(entity, more);
        bill.set("billno", billno);
        // Each bill gets one row pointing at its source row through srcbillentity and
        // srcbillentryid; returning that row's id lets the next bill in the chain point at it.
        Object id = Data.row(bill, entry, "srcbillentity", srcEntity, "srcbillentryid", srcEntry, "qty", qty).getPkValue();
        Store.save(bill);
        return id;
    }

    /**
     * Flattens a report row into its 17 columns, space separated, printing '-' for a null field so
     * the empty columns of an unlinked contract stay visible.
     */
    private static String line(DynamicObject r) {
        StringBuilder b = new StringBuilder();
        for (String f : new String[]{"billno", "orderbillno", "in_billno", "return_billno", "finap_billno", "cqhf_invoice", "paybillno", "applyamount",
                "casbillno", "actpayamt", "cqhf_framenum", "cqhf_framename", "typename", "operatorname", "materialnum", "pursupplier", "pursettle"}) {
            b.append(r.get(f) == null ? "-" : r.getString(f)).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    void theExecutionRowsGetInvoicePaymentFrameTypeOperatorMaterialAndSupplierColumns() {
        List<String> lines = new ArrayList<>();
        for (DynamicObject r : report.query()) lines.add(line(r));

        // Amounts are summed over the linked bills: applyamount 800 is PA1 500 plus PA2 300, and
        // actpayamt 500 is PB1 480 plus PB2 20, while paybillno and casbillno show PA2 and PB2.
        // HT2 has only its type, operator and material.
        assertEquals(List.of("HT1 PO1 IN1 RT1 FIN1 INV1,INV2 PA2 800 PB2 500 KJ1 框架一 框架采购 张三 M001 " + supplier.getPkValue() + " " + settle.getPkValue(),
                "HT2 - - - - - - - - - - - 框架采购 李四 M001 - -"), lines);
        List<String> sortable = new ArrayList<>();
        for (SortAndFilterEvent c : report.columns()) {
            if (c.isSort() && c.isFilter()) sortable.add(c.getColumnName());
        }
        // typename is printed by the line helper but is not sortable, so at most 16 printed
        // columns can be sortable and at least two of the 18 are columns the helper does not
        // print.
        assertEquals(18, sortable.size());
        assertTrue(sortable.contains("cqhf_invoice") && !sortable.contains("typename"));

        // The head filter compares operator with the name text 李四 and keeps only HT2.
        List<DynamicObject> rows = report.headFilter(new QFilter("operator", "=", "李四")).query();
        assertEquals(1, rows.size());
        assertEquals("HT2", rows.get(0).getString("billno"));
    }

    @Test
    void theInvoiceLinkOpensTheInvoiceViewOfTheRowsInvoices() {
        report.query();
        // Row 1 is HT2, which has no invoice, so this click opens nothing.
        report.hyperlink("cqhf_invoice", 1);
        assertTrue(report.view().shown().isEmpty());

        // With the switch unset this click opens er_invoicecloudpage_pc with the serial numbers of
        // the row's invoices; after the switch is set to true the same click opens
        // rim_view_invoice, so the two forms are shown in that order.
        report.hyperlink("cqhf_invoice", 0);
        ErStdConfig.standinPut("invoicecloud.invoicecloudxh", "true");
        report.hyperlink("cqhf_invoice", 0);

        FormShowParameter view = report.view().shown().get(0);
        assertEquals("er_invoicecloudpage_pc", view.getFormId());
        // Set.copyOf ignores order, so SN1 and SN2 may be passed in either order.
        assertEquals(Set.of("SN1", "SN2"), Set.copyOf((List<?>) view.getCustomParam("serialNos")));
        assertEquals("rim_view_invoice", report.view().shown().get(1).getFormId());
    }
}
