/*
 * Adds a clickable invoice column to a purchase contract report, where a click on a cell opens the
 * invoice viewer, and limits sorting and filtering to a fixed set of columns. registerListener
 * attaches hyperLinkClick to the report grid. That handler splits the clicked cell's invoice
 * numbers and looks each one up in payable invoice bills to collect bill ids and serial numbers.
 * It passes these to the invoice cloud helper and opens the result as a modal form.
 * setSortAndFilter and getSortFieldList decide which columns allow sorting and filtering.
 */
package cqhf.hzsw.scmc.conm.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.invcloud.CallCloudHelper;
import kd.fi.arapcommon.util.ErStdConfig;

public class PurContractExtendsFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The grid key must match the report list control on the form; the method reference sends
        // clicks to this class's own hyperLinkClick.
        ReportList reportlistap = this.getView().getControl("reportlistap");
        reportlistap.addHyperClickListener(this::hyperLinkClick);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Every hyperlink column on the grid reaches this method, so only clicks on the invoice
        // column are handled and all others are ignored.
        if("cqhf_invoice".equals(hyperLinkClickEvent.getFieldName())){
            //原报表 查看开票函数
            String invoicecloudid = RequestContext.get().getGlobalSessionId();
            // Sets drop duplicates, so a bill or serial number found under several invoice numbers
            // is passed only once.
            Set<String> serialnoSet= new HashSet<>(2);
            Set<Long> billIds = new HashSet<>(2);
            //获取当前行的发票号
            String invoice =  hyperLinkClickEvent.getRowData().getString("cqhf_invoice");
            // Rows with no invoice text open nothing.
            if (invoice == null) {
                return;
            }

            // A cell such as "A,B" yields two numbers; each part is matched exactly as written,
            // including any spaces around the comma.
            String  arr[] = invoice.split(",");
            List<String> invoiceList =Arrays.asList(arr);
            for(String element: invoiceList){
                QFilter elementFilter = new QFilter("inventry.i_invoiceno", "=", element);
                // One query runs per invoice number, matching any payable bill whose invoice entry
                // carries that number; each matching entry contributes its bill id and serial
                // number.
                DynamicObjectCollection inventryObjs = QueryServiceHelper.query("ap_finapbill", "inventry.i_serialno as serialno,id", elementFilter.toArray());
                for (DynamicObject objInv : inventryObjs) {
                    String serialno = objInv.getString("serialno");
                    billIds.add(objInv.getLong("id"));
                    serialnoSet.add(serialno);
                }
            }
            // If no bill matched, both lists are empty and the helper's result decides whether
            // anything opens.
            Map<String, Object> viewInvoiceParam = CallCloudHelper.buildViewInvoiceParam(new ArrayList<>(billIds),
                    "ap_finapbill", new ArrayList<>(serialnoSet));
            // An empty parameter map means there is nothing to show, so no form is opened.
            if (ObjectUtils.isEmpty(viewInvoiceParam)) {
                return;
            }
            // The config value must be exactly the string "true" to switch to the alternate viewer
            // page; any other value, or none, keeps the default page.
            boolean isXH = "true".equals(ErStdConfig.get("invoicecloud.invoicecloudxh"));
            String viewInvoicePageEntity = "er_invoicecloudpage_pc";
            if (isXH) {
                viewInvoicePageEntity = "rim_view_invoice";
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(viewInvoicePageEntity);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The helper's map is handed over as the form's custom parameters, which the viewer
            // page reads.
            parameter.setCustomParams(viewInvoiceParam);
            parameter.setShowTitle(false);
            this.getView().showForm(parameter);
        }
    }


    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent e : allColumns) {
            // A column gets both sorting and filtering only if its name is in the list; every
            // other column has both turned off, overriding whatever the base class set.
            e.setSort(getSortFieldList().contains(e.getColumnName()));
            e.setFilter(getSortFieldList().contains(e.getColumnName()));
        }
    }

    /**
     * Returns a new list on each call; names here must match the report's column keys exactly, and
     * they match the property names that the query plugin's head-filter branches handle.
     */
    public List<String> getSortFieldList() {
        List<String> fieldList = new ArrayList<>();
        //合同信息
        fieldList.add("billno");
        fieldList.add("billname");
        fieldList.add("cqhf_framenum");
        fieldList.add("cqhf_framename");
        fieldList.add("supplier");
        fieldList.add("type");
        fieldList.add("billstatus");
        fieldList.add("operator");
        fieldList.add("material");
        fieldList.add("materialname");
        fieldList.add("model");
        //采购订单信息
        fieldList.add("orderbillno");
        //采购入库单信息
        fieldList.add("in_billno");
        //退货单信息
        fieldList.add("return_billno");
        // 采购发票信息
        fieldList.add("finap_billno");
        //开票信息
        fieldList.add("cqhf_invoice");
        //付款单据
        fieldList.add("paybillno");
        //出纳付款单据
        fieldList.add("casbillno");
        return fieldList;
    }
}
