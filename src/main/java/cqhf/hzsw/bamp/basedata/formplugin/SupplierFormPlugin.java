/*
 * Intercepts the save toolbar button on a supplier form that is not in add-new status and finds
 * the organizations that own purchase inbound bills (im_purinbill) referencing this supplier. If
 * there are any, it cancels the click and shows an OK/Cancel confirmation listing them, tied to
 * the callback id "release". confirmCallBack then starts the save when the dialog returns Yes. New
 * suppliers are saved without this check.
 */
package cqhf.hzsw.bamp.basedata.formplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SupplierFormPlugin extends AbstractBillPlugIn {
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if (evt.getItemKey().equals("bar_save")){
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            OperationStatus status = formShowParameter.getStatus();
            if (status != OperationStatus.ADDNEW){
                String message = "此供应商在以下组织已经使用";
                Long supplierId = (Long) this.getModel().getValue("id");
                List<String> orgnameList = new ArrayList<>();
                //查询已使用该供应商的采购入库单所属组织
                QFilter qtr = new QFilter("supplier.id","=",supplierId);
                // Grouping on orgname gives one row per distinct organization name, so an
                // organization with many bills is listed once.
                DataSet purSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),"im_purinbill",
                        "org.name as orgname",qtr.toArray(),null).groupBy(new String[]{"orgname"}).finish();
                if (!purSet.isEmpty()){
                    Iterator<Row> purIterator = purSet.iterator();
                    while (purIterator.hasNext()){
                        Row purRow = purIterator.next();
                        String orgname = purRow.getString("orgname");
                        orgnameList.add(orgname);
                        // message starts non-empty, so every name, the first included, is prefixed
                        // with ", ".
                        message += (message.isEmpty()?"":", ")+orgname;
                    }
                }
                // An empty list means no bill uses the supplier, and the click goes on to a normal
                // save with no dialog.
                if (orgnameList.size()>0){
                    message += "请谨慎操作,是否确认！";
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("release", this);
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                    // Cancelling stops this click's save, so the record is only saved later
                    // through confirmCallBack.
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if ("release".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Starts the save that the click handler cancelled, and only for the "release" dialog.
            this.getView().invokeOperation("save");
        }
    }
}
