/*
 * Puts a confirmation step in front of the list's row-close button. The click is intercepted and
 * cancelled, and a confirm box is shown; only after the user accepts does the callback run the
 * rowclose operation itself, once per selected row. The callback id "isclosebtn" ties the two
 * handlers together.
 */
package cqhf.hzsw.scmc.sm.listplugin;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 出货通知单列表插件
 */
public class DeliverNoticeListPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, beforeItemClick would not receive clicks on the rowclose
        // item.
        this.addItemClickListeners("rowclose");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if(StringUtils.equals("rowclose",evt.getItemKey()))
        {
            //获取操作列表，没有则不弹窗提示
            ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
            if(selectedRows!=null) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isclosebtn", this);
                this.getView().showConfirm("行关闭将要进行订单反量操作，且不可逆,请确认！！",
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                // Cancelling stops the built-in row close from running straight away;
                // confirmCallBack runs it later instead.
                evt.setCancel(true);//不往后续走了
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //确认执行执行行关闭isclosebtn
        if("isclosebtn".equals(messageBoxClosedEvent.getCallBackId())){
            //获取单据标识
            String formId = ((IListView)this.getView()).getBillFormId();
            //弹窗条件判断
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                //获取行关闭列表
                ListSelectedRowCollection selectedRows = ((IListView)this.getView()).getSelectedRows();
                // The selection is read again when the dialog closes. Each row is closed in its
                // own operation call, so a failure on one row does not stop the others, and each
                // failure produces its own error notification.
                for (ListSelectedRow selectedRow : selectedRows) {
                    OperateOption operateOption = OperateOption.create();
                    OperationResult result = OperationServiceHelper.executeOperate("rowclose", formId, new Object[] {selectedRow.getPrimaryKeyValue()}, operateOption);
                    if (!result.isSuccess()) {
                        this.getView().showErrorNotification("行关闭失败：" + result.getMessage());
                    }
                }
            }
        }
    }




}
