/*
 * Generates traceability-code bills from the source entries recorded on the processed traceability
 * bills. For each bill it reads the source bill id and entry id of every trace entry. It files
 * them under a source entity chosen by the bill's source type: im_purinbill for type A and
 * cqhf_sourcecode otherwise. Each source entity then gets its own push-and-save into
 * cqhf_sourcecode. The created counts are summed into one result message, or a no-data prompt is
 * shown when no trace entries exist.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class TraceabilityOP extends AbstractOperationServicePlugIn {

	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		// Ensures the source references and the source type are loaded into the data entities
		// handed to the later events.
		e.getFieldKeys().add("cqhf_billid");
		e.getFieldKeys().add("cqhf_entryid");
		e.getFieldKeys().add("cqhf_sourcetype");

	}

	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		DynamicObject[] datas = e.getDataEntities();
		if (datas != null && datas.length > 0) {

			// 按每张单据的来源类型分别记录源单分录
			Map<String, List<ListSelectedRow>> selectedRows = new LinkedHashMap<>();

			// The map keeps insertion order, so pushes run in the order in which each source
			// entity was first met among the bills.
			for (DynamicObject data : datas) {
				long id = data.getLong("id");
				// Read once per bill, so every trace entry of that bill goes to the same source
				// entity.
				String sourcetype = data.getString("cqhf_sourcetype");
				// 查询本单分录记录的源单及源单分录
				QFilter idQtr = new QFilter("id", "=", id);
				// Fetches the source bill id and entry id from each row of this bill's trace
				// entries.
				DataSet traceSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_traceability",
						"cqhf_traceabilityentry.cqhf_billid as billid,cqhf_traceabilityentry.cqhf_entryid as entryid",
						idQtr.toArray(), null);

				DataSet traceCopy = traceSet.copy();
				if (!traceCopy.isEmpty()) {

					Iterator<Row> iterator = traceCopy.iterator();
					while (iterator.hasNext()) {
						Row traceRow = iterator.next();
						ListSelectedRow row = new ListSelectedRow();
						Long billid = traceRow.getLong("billid");
						Long entryid = traceRow.getLong("entryid");
						// The selected row points at the source bill and its entry, not at the
						// traceability bill itself.
						row.setPrimaryKeyValue(billid);
						// The same entry key is used for both source entities.
						row.setEntryEntityKey("billentry");
						row.setEntryPrimaryKeyValue(entryid);
						// Any source type other than A, including null, files the row under
						// cqhf_sourcecode.
						selectedRows.computeIfAbsent("A".equals(sourcetype) ? "im_purinbill" : "cqhf_sourcecode",
								k -> new ArrayList<>()).add(row);
					}
				}
				traceSet.close();
				traceCopy.close();
			}

			// A map key is only created when a row is added to it, so a non-empty map always has
			// rows to push.
			if (selectedRows.size() > 0) {
				int targetCount = 0;
				for (Map.Entry<String, List<ListSelectedRow>> source : selectedRows.entrySet()) {
					PushArgs pushArgs = new PushArgs();
					pushArgs.setSourceEntityNumber(source.getKey());

					// Every group converts into the same target entity, whatever its source.
					pushArgs.setTargetEntityNumber("cqhf_sourcecode");
					pushArgs.setBuildConvReport(true);
					pushArgs.setSelectedRows(source.getValue());
					ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
					// A failure stops the loop; bills already pushed for earlier groups have been
					// saved by their own call.
					if (!pushResult.isSuccess()) {
						String failMessage = pushResult.getBillReports().get(0).getFailMessage();
						throw new KDBizException("下推失败:" + failMessage);
					}
					// Adds this group's created bills to the total reported in the message.
					targetCount += pushResult.getTargetBillIds().size();
				}

				String message = "成功生成" + targetCount + "张溯源码";
				this.operationResult.setMessage(message);
			} else {
				// With no trace entries the operation still ends successfully but prompts the user
				// to check the data.
				this.getOperationResult().setSuccess(true);
				this.getOperationResult().setMessage("没有执行的数据，请检查!!!");
				this.getOperationResult().setShowMessage(true);
			}

		}
	}
}
