/*
 * Adds a bulk date change to the payment bill list. When at least one row is selected, clicking
 * the cqhf_updatedate toolbar item opens the cqhf_updatedate form as a modal dialog. When that
 * dialog closes, closedCallBack takes the returned Date and reloads each selected bill. For each
 * bill in status A it sets both the business date and the payment date, then saves that bill on
 * its own.
 */
package cqhf.hzsw.fi.cas.listplugin;

import java.util.ArrayList;
import java.util.Date;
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

public class PaybillListPlugin extends AbstractListPlugin {

	private static final String btn_updatedate = "cqhf_updatedate";
	/**
	 * Used only as the action id of the dialog's close callback.
	 */
	private static final String cqhf_deptmodify = "cqhf_deptmodify";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		String[] btns = new String[] { "cqhf_updatedate" };
		this.addItemClickListeners(btns);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (StringUtils.equals(btn_updatedate, itemKey)) {
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			if (selectedRows == null || selectedRows.size() <= 0) {
				this.getView().showTipNotification("请选择一行数据进行处理", 5000);
				return;
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("cqhf_updatedate");
				formShowParameter.setCaption("更改付款日期");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCloseCallBack(new CloseCallBack(this, cqhf_deptmodify));
				this.getView().showForm(formShowParameter);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A dialog closed without returning a value gives null, and nothing is changed. The
		// selection is read again here, at close time.
		Date returnData = (Date) e.getReturnData();
		List<DynamicObject> objs =new ArrayList<DynamicObject>();
		
		if (returnData!=null) {
			ListSelectedRowCollection selectedRows = ((IListView) this.getView())
					.getSelectedRows();		
			
			DynamicObject tempRowData = null;
			//在付款单列表中更新业务日期和付款日期
			if (selectedRows != null && selectedRows.size() > 0) {
				Iterator<ListSelectedRow> it = selectedRows.iterator();
				while (it.hasNext()) {
					ListSelectedRow selectedRow = it.next();
					tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),
							"cas_paybill");// 付款单实体
					String billstatus = tempRowData.getString("billstatus");
					// Bills in any other status are skipped without notice, and each matching bill
					// is saved in its own call rather than in one batch.
					if ("A".equals(billstatus)) {		
						tempRowData.set("bizdate", returnData);
						tempRowData.set("paydate", returnData);
						
						objs.add(tempRowData);
						SaveServiceHelper.save(new DynamicObject[] { tempRowData });
					}
				}
			}
			// The count covers updated bills only, so selecting three bills with two in status A
			// reports 2.
			this.getView().showTipNotification("操作成功，共修改" + objs.size() + "张单据", 5000);

		}
	}
}
