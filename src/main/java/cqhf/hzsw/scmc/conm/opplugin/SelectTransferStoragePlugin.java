/*
 * Form plugin for a bill. On the cqhf_topractical toolbar item with operation topractical, it
 * finds the im_saloutbill records whose cqhf_htbh equals this bill's cqhf_oldbillno. It writes
 * this bill's billno into their cqhf_transfernum, saves them and shows them in a modal list. If
 * cqhf_oldbillno is empty, only a tip is shown.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SelectTransferStoragePlugin extends AbstractBillPlugIn{
	
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if(key.equals("cqhf_topractical") && evt.getOperationKey().equals("topractical")) {
			// Both null and an empty string count as having no earlier contract number.
			if(getModel().getValue("cqhf_oldbillno")==null||getModel().getValue("cqhf_oldbillno").equals("")){
				getView().showTipNotification("该合同没有临时合同");
			}else{
				QFilter qFilterBillno=new QFilter("cqhf_htbh","=",getModel().getValue("cqhf_oldbillno"));
				QFilter qFilterQty=new QFilter("billentry.qty",">",0);
				QFilter qFilterIsvirtual=new QFilter("isvirtualbill","=",false);
				QFilter qFilterIftransfer=new QFilter("cqhf_iftransfer","=",false);
				// Matches bills that have an entry row with positive qty, are not virtual and are
				// not yet flagged in cqhf_iftransfer.
				QFilter qFilter=qFilterBillno.and(qFilterQty).and(qFilterIsvirtual).and(qFilterIftransfer);

				// Loads only billno and the two transfer fields, which is enough for the update
				// and the save.
				DynamicObject[] saloutbillObj=BusinessDataServiceHelper.load("im_saloutbill","billno,cqhf_transfernum,cqhf_iftransfer",new QFilter[]{qFilter});
				for(DynamicObject saloutbill:saloutbillObj){
					saloutbill.set("cqhf_transfernum",getModel().getValue("billno"));
				}

				SaveServiceHelper.save(saloutbillObj);
				
				ListShowParameter listShowParameter = new ListShowParameter();
				// The list uses the same filter, and the save changes only cqhf_transfernum, so
				// the bills shown are the ones just updated.
				listShowParameter.getListFilterParameter().setFilter(qFilter);
				listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				listShowParameter.setFormId("bos_list");
				listShowParameter.setBillFormId("cqhf_saleoutlayout");
				this.getView().showForm(listShowParameter);
			}
		}
	}
}
