/*
 * Guards three toolbar buttons on the list of running workflow instances. These are force-modify
 * of the process instance, skip, and discard. Before such a click proceeds, it loads each selected
 * row's record and checks whether its entitynumber is cas_paybill or cas_agentpaybill. It cancels
 * the click with a tip whenever any one selected row matches.
 */
package cqhf.hzsw.wfs.wf.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @描述:执行中流程实例list表插件，付款处理单据不支持强制修改、跳过、废弃操作
 */
public class ExecutionListPlugin extends AbstractListPlugin {

	// 工具栏点击事件
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String key = evt.getItemKey();
		// 工具条点击
		switch (key) {
		// These three keys share one check through fall-through, and every other key goes straight
		// to the parent handler.
		case "updateprocinst":// 强制修改流程实例
		case "skip":// 流程跳过
		case "feiqi"://废弃
			ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
			List<String> entryList = new ArrayList<String>();
			// 当前单据所属实体进行判断
			String formId = ((IListView) this.getView()).getBillFormId();
			if (selectedRows != null && selectedRows.size() > 0) {// 存在选中行
				DynamicObject tempRowData = null;
				for (ListSelectedRow selectedRow : selectedRows) {
					// 加载当前行单据
					tempRowData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),formId);
					// 获取当前行单据的实体编码和单据编号
					String entitynumber = tempRowData.getString("entitynumber");
					String billno = tempRowData.getString("billno");
					// A single matching row is enough to block the action for the whole selection,
					// even when other selected rows are unrelated bills.
					if("cas_paybill".equals(entitynumber)||"cas_agentpaybill".equals(entitynumber)) {
						entryList.add(billno);
					}	
				}
			}
			if(entryList.size()>0) {
				// Cancelling the event stops the button's own operation from running.
				evt.setCancel(true);
				this.getView().showTipNotification("付款处理不支持此按钮功能!");
			}
			break;
		}
		super.beforeItemClick(evt);
	}

}
