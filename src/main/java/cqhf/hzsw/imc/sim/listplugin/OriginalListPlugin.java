/*
 * List plugin for original bills that offers two toolbar actions. The update action opens a modal
 * form for the selected rows. When that form closes with data, closedCallBack writes the returned
 * salesperson, buyer email, goods name and specification onto each selected bill and saves it. The
 * release action needs exactly one bill whose status fields match a fixed set of codes, and it
 * asks for confirmation. On confirmation it reopens and invalidates the bill, flags the linked
 * payable bill as released, clears that payable bill's invoice-request fields and deletes the
 * tracking link between the two. Each callback reads the list's current selection again instead of
 * keeping it from the click.
 */
package cqhf.hzsw.imc.sim.listplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class OriginalListPlugin extends AbstractListPlugin {

    private static final String  btn_org   = "cqhf_updategoods";

    /**
     * This one key is used three ways: as the toolbar item key tested in itemClick, as the form id
     * of the modal, and as the close callback id.
     */
    private static final String cqhf_updategoods = "cqhf_updategoods";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks are listened for on the control keyed "btn_org"; itemClick then branches on
        // each clicked item's key.
        this.addItemClickListeners(new String[]{"btn_org"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if(StringUtils.equals(cqhf_updategoods,evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // The update action needs at least one selected row. Nothing is loaded here; the rows
            // are read again once the modal closes.
            if (selectedRows != null && selectedRows.size() > 0) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId(cqhf_updategoods);
                formShowParameter.setCaption("更新商品名称");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // This callback id sends the modal's return data back to closedCallBack on this
                // plugin.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, cqhf_updategoods));
                this.getView().showForm(formShowParameter);
            }else {
                this.getView().showTipNotification("请选择数据进行处理", 5 * 1000);
            }
        }else if(StringUtils.equals("cqhf_release",evt.getItemKey())){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Release works on exactly one row. Zero rows or several rows both get the same
            // "select data" tip.
            if(selectedRows != null && selectedRows.size() == 1){
                ListSelectedRow selectedRow = selectedRows.get(0);
                String formId = ((IListView) this.getView()).getBillFormId();
                // The full bill is loaded by its primary key so its status fields can be checked
                // against fixed codes.
                DynamicObject tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), formId);
                String billstatus = tempRowData.getString("billstatus");
                String finapbill = tempRowData.getString("cqhf_finapbill");
                String validstate = tempRowData.getString("validstate");
                String confirmstate = tempRowData.getString("confirmstate");
                String billproperties = tempRowData.getString("billproperties");
                String specialtype = tempRowData.getString("specialtype");
                String invoicestatus = tempRowData.getString("invoicestatus");
                //单据状态是已审核  s完结关闭是否手工关闭=是/否，数据状态=正常  单据属性=蓝字 单据开票状态=未开票
                if("D".equals(billstatus) && !"".equals(finapbill) && "0".equals(validstate) && "0".equals(confirmstate) && "1".equals(billproperties) && "02".equals(specialtype) && "3".equals(invoicestatus)){
                    // The confirm dialog opens only when all seven field checks pass; a payable
                    // bill number equal to the empty string fails them. The id "release" is what
                    // confirmCallBack tests for.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("release", this);
                    this.getView().showConfirm("释放后的应付单需要重新下推开票申请，此开票申请将不再开票，且操作不可逆，是否确认！！", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }else{
                    this.getView().showTipNotification("选择的数据不符合数据范围,请重新选择", 5 * 1000);
                }
            }else{
                this.getView().showTipNotification("请选择数据进行处理", 5 * 1000);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The keys read from this map are operator (an id of a bd_operator record), buyeremail,
        // goods and model. A blank value is skipped, so the bill keeps its current value for that
        // field. A null or empty map changes nothing and shows no tip.
        HashMap<String, String> returnData = (HashMap) e.getReturnData();
        List<DynamicObject> tempRowDatas = new ArrayList();
        if(returnData != null && returnData.size() > 0){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            String formId = ((IListView) this.getView()).getBillFormId();
            if(selectedRows != null && selectedRows.size() > 0){
                DynamicObject tempRowData = null;
                for(ListSelectedRow selectedRow : selectedRows){
                    // Each bill is loaded and saved on its own, one save per selected row. If a
                    // later row fails, the rows before it stay saved.
                    tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), formId);
                    String userId = returnData.get("operator");
                    if(StringUtils.isNotBlank(userId)){
                        // The operator id is resolved to a bd_operator object. If no record is
                        // found, cqhf_xsy is left as it was.
                        DynamicObject user  = BusinessDataServiceHelper.loadSingle(userId,"bd_operator") ;
                        if (user!=null) {
                            tempRowData.set("cqhf_xsy",user);
                        }
                    }
                    String buyeremail = returnData.get("buyeremail");
                    if(StringUtils.isNotBlank(buyeremail)){
                        tempRowData.set("buyeremail",buyeremail);
                    }
                    DynamicObjectCollection billentrys = tempRowData.getDynamicObjectCollection("sim_original_bill_item");
                    // The same goods name and specification are written to every entry line of the
                    // bill.
                    for (DynamicObject billentry : billentrys) {
                        String goods = returnData.get("goods");
                        if(StringUtils.isNotBlank(goods)){
                            billentry.set("goodsname",goods);
                        }

                        String model = returnData.get("model");
                        if(StringUtils.isNotBlank(model)){
                            billentry.set("specification", model);
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{tempRowData});
                }
            }
            // The count shown is the number of selected rows, not the number of fields that
            // changed.
            this.getView().showTipNotification("操作成功，共修改" + selectedRows.size() + "张单据", 5 * 1000);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // This only acts for the "release" callback id with a Yes result; any other result leaves
        // the data as it was.
        if(StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "release") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            String formId = ((IListView) this.getView()).getBillFormId();
            DynamicObject tempRowData = null;
            //更新原始单据
            for(ListSelectedRow selectedRow: selectedRows){
                // This loops over the current selection, which itemClick limited to one row when
                // it opened the confirm.
                tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), formId);
                // The original bill gets validstate "1" and closestatus "0" and is saved before
                // the payable bill is touched.
                tempRowData.set("validstate","1");
                tempRowData.set("closestatus", "0");
                SaveServiceHelper.save(new DynamicObject[]{tempRowData});

                //更新应付单
                String finapbill = tempRowData.getString("cqhf_finapbill");
                // The payable bill is found by a billno equal to the cqhf_finapbill text on the
                // original bill. If none matches, both the payable update and the link deletion
                // are skipped.
                QFilter billnoQtr = new QFilter("billno", "=", finapbill);
                DynamicObject finapbillObj = BusinessDataServiceHelper.loadSingle("ap_finapbill", "id,cqhf_release", new QFilter[]{billnoQtr});
                if (finapbillObj != null) {
                    // The first query fetched only id and cqhf_release. The full payable object is
                    // loaded again by id so its detailentry collection can be edited and saved.
                    DynamicObject finObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(finapbillObj.getLong("id")), "ap_finapbill");
                    finObject.set("cqhf_release", Boolean.valueOf(true));
                    DynamicObjectCollection detailentrys = finObject.getDynamicObjectCollection("detailentry");
                    // In every detail entry, the text fields are emptied, the amount and quantity
                    // fields are set to zero, and cqhf_kpsqdgb is set to "B".
                    for (DynamicObject detailentry : detailentrys) {
                        detailentry.set("cqhf_sgplx", "");
                        detailentry.set("cqhf_sgpdm", "");
                        detailentry.set("cqhf_sgphm", "");
                        detailentry.set("cqhf_yksgpbhsje", BigDecimal.ZERO);
                        detailentry.set("cqhf_yksgpse", BigDecimal.ZERO);
                        detailentry.set("cqhf_yksgphsje", BigDecimal.ZERO);
                        detailentry.set("cqhf_kpsqdsl", BigDecimal.ZERO);
                        detailentry.set("cqhf_kpsqdbhsje", BigDecimal.ZERO);
                        detailentry.set("cqhf_kpsqdhsje", BigDecimal.ZERO);
                        detailentry.set("cqhf_kpsqdgb", "B");
                    }
                    SaveServiceHelper.save(new DynamicObject[]{finObject});
                    //删除单据关联关系
                    QFilter sbillidQtr = new QFilter("sbillid", "=", finapbillObj.getLong("id"));
                    // The tracker record wanted is the one whose source is the payable bill and
                    // whose target is the original bill.
                    QFilter tbillidQtr = new QFilter("tbillid", "=", tempRowData.getLong("id"));
                    DynamicObject trackerObj = BusinessDataServiceHelper.loadSingle("botp_billtracker", "id", new QFilter[]{sbillidQtr.and(tbillidQtr)});
                    if (trackerObj != null) {
                        // Deleting by that tracker's own id removes only this one link record.
                        QFilter deleteIdQtr = new QFilter("id", "=", trackerObj.getLong("id"));
                        DeleteServiceHelper.delete("botp_billtracker", new QFilter[]{deleteIdQtr});
                    }
                }
            }
        }
    }

}
