/*
 * On save, takes the ydnumber from the first entryentity row and looks up the sm_salorder with
 * that billno. It stores that order's id in the same row's sourceorderid, then saves the agreement
 * again. Rows after the first are not read.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SuppleAgreeSaveServicePlugin  extends AbstractOperationServicePlugIn{
	
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("ydnumber");
		e.getFieldKeys().add("sourceorderid");
	}
	
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		if(datas != null && datas.length > 0) {
			for(DynamicObject data : datas) {
				
				DynamicObjectCollection entryRows = data.getDynamicObjectCollection("entryentity");
				
				if(entryRows.size() > 0) {
					String ydnumber = entryRows.get(0).getString("ydnumber");
					// Loads only the id field; if no order has that billno, sourceorderid keeps
					// its current value.
					DynamicObject salBillObj = BusinessDataServiceHelper.loadSingle("sm_salorder", "id", new QFilter[] {new QFilter("billno", "=", ydnumber)});
				
					if(salBillObj != null) {
						// 明细中-》原单id
						entryRows.get(0).set("sourceorderid", salBillObj.getLong("id"));
					}
					
				}
				
				// The agreement is saved even when it has no rows or no order was found.
				SaveServiceHelper.save(new DynamicObject[] {data});
			}
		}
	}

}
