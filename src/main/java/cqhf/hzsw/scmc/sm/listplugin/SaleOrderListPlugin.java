/*
 * Adds a contract quantity-reversal button to the sales order list. Clicking it with exactly one
 * row selected asks for confirmation. On acceptance, the callback loads the order and checks each
 * entry's shipped-minus-returned quantity against its ordered quantity. It then marks the order
 * with cqhf_istrueclose, saves it, and runs the bizclose operation. If bizclose fails, the flag is
 * set back to false and saved again, so the flag stays true only on orders that bizclose accepted.
 */
package cqhf.hzsw.scmc.sm.listplugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 修改销售订单列表插件功能
 */
public class SaleOrderListPlugin extends AbstractListPlugin {
    /**
     * 注册点击事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers cqhf_isclosebtn so that beforeItemClick receives its clicks.
        this.addItemClickListeners("cqhf_isclosebtn");
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (StringUtils.equals("cqhf_isclosebtn", evt.getItemKey()))
        {
            //获取操作列表，没有则不弹窗提示
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            //判断选择的是一行数据
            if (selectedRows != null && selectedRows.size() == 1) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isclosebtn", this);
                this.getView().showConfirm("将要进行销售订单反量操作，且操作不可逆，是否确认！！", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
            else {
                this.getView().showTipNotification("请选择一行数据进行处理", Integer.valueOf(5000));
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //确认执行执行行关闭isclosebtn
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), "isclosebtn") && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            //获取行关闭列表
            DynamicObject tempRowData = null;

            //获取单据标识
            String formId = ((IListView) this.getView()).getBillFormId();

            for (ListSelectedRow selectedRow : selectedRows) {
                // The whole bill is loaded by primary key so that its billentry collection and
                // flag field can be read and written.
                tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), formId);
                final DynamicObjectCollection billentrys = tempRowData.getDynamicObjectCollection("billentry");
                for (final DynamicObject billentry : billentrys) {
                    final BigDecimal invqty = billentry.getBigDecimal("invqty");
                    final BigDecimal backqty = billentry.getBigDecimal("backqty");
                    final BigDecimal qty = billentry.getBigDecimal("qty");

                    // Example: invqty 10, backqty 2 and qty 7 give 8 > 7, so the order is refused;
                    // 10, 3 and 7 give 7, which passes. The return leaves the whole callback, so
                    // any later selected rows are not processed either.
                    if(invqty.subtract(backqty).compareTo(qty)> 0){
                        this.getView().showErrorNotification("不符合合同反量的条件，请检查已出库数量-已退货数量是否小于销售订单数量!");
                        return;
                    }

                }

                // The flag is stored before the save and bizclose operations run on the same bill
                // id.
                tempRowData.set("cqhf_istrueclose", true);
                SaveServiceHelper.save(new DynamicObject[]{tempRowData});

                OperateOption operateOption = OperateOption.create();
                OperationServiceHelper.executeOperate("save", formId, new Object[]{tempRowData.get("id")}, operateOption);
                // Reuses the option object created for the preceding save operation.
                OperationResult closeResult = OperationServiceHelper.executeOperate("bizclose", formId, new Object[]{tempRowData.get("id")}, operateOption);
                if (!closeResult.isSuccess()) {
                    StringBuilder message = new StringBuilder("合同反量失败：" + closeResult.getMessage());
                    // Validation and error details are appended after the summary message, so the
                    // notification shows why bizclose refused.
                    for (IOperateInfo info : closeResult.getAllErrorOrValidateInfo()) {
                        message.append(info.getMessage());
                    }
                    tempRowData.set("cqhf_istrueclose", false);
                    SaveServiceHelper.save(new DynamicObject[]{tempRowData});
                    this.getView().showErrorNotification(message.toString());
                    return;
                }
                this.getView().showSuccessNotification("合同反量已执行!");
            }
        }


    }
}
