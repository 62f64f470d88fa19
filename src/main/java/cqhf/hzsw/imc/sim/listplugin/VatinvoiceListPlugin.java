/*
 * Runs after a list export: it reopens the generated xlsx, totals the sim_vatinvoice records
 * selected in the list, appends a summary block below the exported rows and writes the workbook
 * back over the same file. The totals come from records loaded by primary key, not from the
 * sheet's cells. Issue type "0" adds to the blue totals and "1" adds to the red ones. Other types
 * add only to the invoice count and the overall total amount. Any throwable is printed and shown
 * as an error notification.
 */
package cqhf.hzsw.imc.sim.listplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class VatinvoiceListPlugin extends AbstractListPlugin{


    @Override
    public void afterExportFile(ExportFileEvent e) {
        super.afterExportFile(e);
        File file = e.getFile();
        if (file != null) {
            // The whole file is read into an in-memory workbook here, which lets the same file be
            // overwritten further down.
            try (FileInputStream fis = new FileInputStream(file); Workbook workbook = new XSSFWorkbook(fis)) {
                BillList billList = (BillList) getView().getControl("billlistap");
                // The selection comes from the billlistap control, so the totals cover only the
                // rows selected in that list.
                ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
                List<Long> ids = new ArrayList<>();
                for (int i = 0; i < listSelectedRowCollection.size(); i++) {
                    ListSelectedRow selectedRow = listSelectedRowCollection.get(i);
                    // Primary keys are cast to Long. An empty selection gives a count of zero and
                    // all-zero totals.
                    ids.add((Long) selectedRow.getPrimaryKeyValue());
                }
                Sheet sheet = workbook.getSheetAt(0);
                int blueRow = 0, redRow = 0;
                BigDecimal blueAmount = new BigDecimal(0), redAmount = new BigDecimal(0), blueTax = new BigDecimal(0),
                        redTax = new BigDecimal(0), totalAmount = new BigDecimal(0),
                        blueQty = new BigDecimal(0), redQty = new BigDecimal(0);
                List<DynamicObject> vatinvoiceObjs = new ArrayList<>();
                for (Long id : ids) {
                    vatinvoiceObjs.add(BusinessDataServiceHelper.loadSingle(id, "sim_vatinvoice"));
                }
                for (DynamicObject vatinvoiceObj : vatinvoiceObjs) {
                    String issuetype = vatinvoiceObj.getString("issuetype");
                    BigDecimal totalamount = vatinvoiceObj.getBigDecimal("totalamount");
                    BigDecimal totaltax = vatinvoiceObj.getBigDecimal("totaltax");
                    // totalamount is summed for every invoice, whatever its issue type.
                    totalAmount = totalAmount.add(totalamount);
                    BigDecimal invoiceamount = vatinvoiceObj.getBigDecimal("invoiceamount");

                    // Example: invoices of types 0, 0 and 1 give blueRow 2 and redRow 1, while the
                    // count line shows 3.
                    if ("0".equals(issuetype)) {
                        blueRow++;
                        blueAmount = blueAmount.add(invoiceamount);
                        blueTax = blueTax.add(totaltax);
                    } else if ("1".equals(issuetype)) {
                        redRow++;
                        redAmount = redAmount.add(invoiceamount);
                        redTax = redTax.add(totaltax);
                    }

                    DynamicObjectCollection items = vatinvoiceObj.getDynamicObjectCollection("items");
                    // Item quantities are added to the blue or red quantity according to the
                    // parent invoice's issue type.
                    for (DynamicObject item : items) {
                        BigDecimal num = item.getBigDecimal("num");
                        if ("0".equals(issuetype)) {
                            blueQty = blueQty.add(num);
                        } else if ("1".equals(issuetype)) {
                            redQty = redQty.add(num);
                        }
                    }
                }

                List<Pair> pairs = new ArrayList<>();
                pairs.add(new Pair("发票开具数量", ids.size()));
                pairs.add(new Pair("正数发票数量", blueRow));
                pairs.add(new Pair("负数发票数量", redRow));
                pairs.add(new Pair("价税合计", totalAmount.setScale(2)));
                pairs.add(new Pair("销项正数金额", blueAmount.setScale(2)));
                pairs.add(new Pair("销项负数金额", redAmount.setScale(2)));
                pairs.add(new Pair("销项正数税额", blueTax.setScale(2)));
                pairs.add(new Pair("销项负数税额", redTax.setScale(2)));
                // Quantities are rounded half up to two places, so 2.345 becomes 2.35.
                pairs.add(new Pair("销项正数数量", blueQty.setScale(2, RoundingMode.HALF_UP)));
                pairs.add(new Pair("销项负数数量", redQty.setScale(2, RoundingMode.HALF_UP)));

                // This is the zero-based index of the last row in the first sheet.
                int lastRowIndex = sheet.getLastRowNum();

                //在导出数据下方空一行后追加汇总行
                int i = 2;
                // Starting at offset 2 leaves row lastRowIndex+1 empty. With the last data row at
                // index 10, the ten summary rows land at indices 12 through 21.
                for (Pair pair : pairs) {
                    Row newRow = sheet.createRow(lastRowIndex + i);
                    Cell oneCell = newRow.createCell(0);
                    // The label goes in column A and the value in column B as text, so the numbers
                    // are stored as strings.
                    oneCell.setCellValue(pair.getFirst().toString());

                    Cell twoCell = newRow.createCell(1);
                    twoCell.setCellValue(pair.getSecond().toString());
                    i++;
                }
                // Reopening the same file for output replaces the exported content with the edited
                // workbook.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    workbook.write(out);
                }

            } catch (Throwable ex) {
                ex.printStackTrace();
                getView().showErrorNotification("导出汇总失败：" + ex.getMessage());
            }
        }
    }
}
