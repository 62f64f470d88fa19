/*
 * Checks the totals rows that the sim_vatinvoice list adds to its export. Three invoices are
 * saved, exported with two columns, and the workbook is read back into one string per row. Header
 * and invoice rows keep column 0 only. Rows after them become "label=value" from columns 0 and 1,
 * and a missing row becomes an empty string.
 */
package cqhf.hzsw.imc.sim.listplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Data;
import standin.Forms;
import standin.Lists;
import standin.Store;

class VatinvoiceListPluginTest {
    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /**
     * Saves one invoice with its header amounts; each extra num value adds one items row carrying
     * that quantity.
     */
    private static DynamicObject invoice(String no, String issuetype, String total, String amount, String tax, String... nums) {
        DynamicObject o = Data.object("sim_vatinvoice", "invoiceno", no, "issuetype", issuetype, "totalamount", new BigDecimal(total),
                "invoiceamount", new BigDecimal(amount), "totaltax", new BigDecimal(tax));
        for (String num : nums) Data.row(o, "items", "num", new BigDecimal(num));
        Store.save(o);
        return o;
    }

    private static List<String> export(DynamicObject... invoices) throws Exception {
        File file = Lists.open("sim_vatinvoice", Forms.selection(null, invoices)).export("invoiceno", "totalamount");
        List<String> out = new ArrayList<>();
        try (FileInputStream in = new FileInputStream(file); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row r = sheet.getRow(i);
                // Rows 0 to invoices.length are the header and data rows; the next row is absent
                // (giving ""), and every later row is a totals label in column 0 with its value in
                // column 1.
                out.add(r == null ? "" : r.getCell(0).getStringCellValue() + (i > invoices.length ? "=" + r.getCell(1).getStringCellValue() : ""));
            }
        }
        return out;
    }

    @Test
    void theExportGetsTheTenTotalsRowsOfTheSelectedInvoices() throws Exception {
        List<String> rows = export(invoice("N1", "0", "113.00", "100.00", "13.00", "2", "3.5"),
                invoice("N2", "0", "226.00", "200.00", "26.00", "1"),
                invoice("N3", "1", "-56.50", "-50.00", "-6.50", "-1"));

        // Worked totals: 3 invoices, 2 with issuetype "0" and 1 with "1";
        // 113.00+226.00-56.50=282.50; positive amounts 100+200=300.00 and taxes 13+26=39.00;
        // positive quantities 2+3.5+1=6.50, negative -1.00.
        assertEquals(List.of("invoiceno", "N1", "N2", "N3", "", "发票开具数量=3", "正数发票数量=2", "负数发票数量=1",
                "价税合计=282.50", "销项正数金额=300.00", "销项负数金额=-50.00", "销项正数税额=39.00", "销项负数税额=-6.50",
                "销项正数数量=6.50", "销项负数数量=-1.00"), rows);
    }
}
