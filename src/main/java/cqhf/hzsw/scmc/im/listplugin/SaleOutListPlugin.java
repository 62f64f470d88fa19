/*
 * Lets a list user change the supplementary agreement number on a selected bill. A toolbar button
 * opens a modal dialog only when exactly one row is selected. When the dialog returns a non-blank
 * string, each selected bill is loaded, its agreement field is set to that string, and the bill is
 * saved; the number of updated bills is then shown.
 */
package cqhf.hzsw.scmc.im.listplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SaleOutListPlugin extends AbstractListPlugin {
	private static final String btn_updateagree = "cqhf_updateagree";
	private static final String cqhf_deptmodify = "cqhf_deptmodify";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners(btn_updateagree);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (StringUtils.equals(btn_updateagree, evt.getItemKey())) {// 更改补充协议号按钮
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			// Any selection other than exactly one row shows a tip and opens no dialog.
			if (selectedRows != null && selectedRows.size() == 1) {
				// 弹出更改补充协议号窗口
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("cqhf_changeagreenum");
				formShowParameter.setCaption("更改补充协议号");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				// 设置回调
				formShowParameter.setCloseCallBack(new CloseCallBack(this, cqhf_deptmodify));
				this.getView().showForm(formShowParameter);
			} else {
				this.getView().showTipNotification("请选择一行数据进行处理", 5000);
			}
		}
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// The handler acts on the returned string alone and does not test the action id, so any
		// callback that returns a non-blank string to this list applies it.
		String returnData = (String) e.getReturnData();
		final List<String> tipMessages = new ArrayList<>();
		if (StringUtils.isNotBlank(returnData)) {
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			String formId =((IListView) this.getView()).getBillFormId();
			if (selectedRows != null && selectedRows.size() > 0) {
				DynamicObject tempRowData = null;
				Iterator<ListSelectedRow> iterator = selectedRows.iterator();
				// Each bill is loaded in full by its primary key and the list's bill form id, then
				// saved separately, giving one save call per selected row.
				while (iterator.hasNext()) {//循环逐条更新
					ListSelectedRow selectedRow = iterator.next();
					tempRowData =BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),formId);
					tempRowData.set("cqhf_bcyxbh", returnData);
					SaveServiceHelper.save(new DynamicObject[] { tempRowData });
				}
			}

			// The reported count is the size of the selection.
			this.getView().showTipNotification(
					"操作成功，共修改" + selectedRows.size() + "张单据", 5000);
		}
	}
}
