/*
 * Splits each generated payment application (ap_payapply) into extra entries, one per fee type.
 * Each existing entry is traced back to its cqhf_batchpayplan source entry through its source bill
 * id, entry id and upstream bill number. For every positive amount among bond, appended amount,
 * and markup quantity times service fee, operation fee, lump fee or profit, a copy of the entry is
 * appended with all four amount fields set to that value. The original entries stay in place, and
 * the framework's afterFieldMapping runs only after the splitting is done.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.math.BigDecimal;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class  ReceipToPayapplyPlugin extends AbstractConvertPlugIn{
	/*
	 * 重新处理该转化规则的分录拆分，按照保证金、追加金额、服务费、作业费、整包费、利润
	 * 分拆成独立的分录；
	 */
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
		ExtendedDataEntity[] findByEntities = targetExtDataEntitySet.FindByEntityKey("ap_payapply");
		// 重新查询源单，按费用金额生成对应的分录
		for (ExtendedDataEntity extendedDataEntity : findByEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
				// Iteration runs over the entries of this clone while new entries go into the real
				// bill's collection. This keeps the loop from changing the collection it walks and
				// from reprocessing the entries it adds.
				DynamicObject splitObj = (DynamicObject) new CloneUtils(false, true).clone(dataEntity);
				DynamicObjectCollection ordEntryentities = splitObj.getDynamicObjectCollection("entry");
				DynamicObjectCollection orginCol = dataEntity.getDynamicObjectCollection("entry");

			//根据付款申请分录上游关联单获取数量、费用字段和金额字段
			//匹配用的字段为 分录源头单据分录ID e_srcsysbillentryid  e_srcsysbillid 与上游单据的单据ID和分录ID相匹配 且单据编号等于上游关联单号
			for (DynamicObject ordEntry : ordEntryentities) {
				DynamicObject cloneEntryObj ;
				// cqhf_shangyoudanjuhao holds the upstream bill number. It is matched together
				// with the source bill id and entry id, so only the exact source entry is read.
				String reconbillno = ordEntry.getString("cqhf_shangyoudanjuhao");
				Long sourcebillentryid = ordEntry.getLong("e_srcsysbillentryid");
				Long sourcebillid = ordEntry.getLong("e_srcsysbillid");
				QFilter sourcebillentryQtr = new QFilter("entryentity.id", "=", sourcebillentryid);
				QFilter sourcebillQtr = new QFilter("id", "=", sourcebillid);
				QFilter billnoQtr = new QFilter("billno", "=", reconbillno);
				QFilter reconQtr = sourcebillentryQtr.and(sourcebillQtr).and(billnoQtr);
				//数量 re.cqhf_qty
				//补充数量 re.cqhf_markupqty
				//保证金 re.cqhf_bondamount
				//服务费 re.cqhf_servicefee
				//作业费 re.cqhf_operfee
				//整包费 re.cqhf_lumpfee
				//利润 re.cqhf_profit
				//追加金额 re.cqhf_appendamount
				String selectFields = "entryentity.cqhf_bondamount as  bondamount, entryentity.cqhf_qty as qty,entryentity.cqhf_markupqty as markupqty,entryentity.cqhf_servicefee as servicefee,entryentity.cqhf_operfee as operfee,entryentity.cqhf_lumpfee as lumpfee,entryentity.cqhf_profit as profit, entryentity.cqhf_appendamount as appendamount";
				// With no order given, each matching source row is processed in the order the
				// DataSet returns it.
				DataSet reconSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cqhf_batchpayplan", selectFields,
						reconQtr.toArray(), null);
				// When nothing matches, no extra entries are added for this entry.
				if (!reconSet.isEmpty()) {
					Iterator<Row> reconIterator = reconSet.iterator();
					while (reconIterator.hasNext()) {
						Row reconRow = reconIterator.next();
						// Null source values become zero, so the multiplications below cannot
						// fail. A zero or negative result adds no entry.
						BigDecimal qty = reconRow.getBigDecimal("qty") != null ? reconRow.getBigDecimal("qty") : BigDecimal.ZERO;
						BigDecimal markupqty = reconRow.getBigDecimal("markupqty") != null ? reconRow.getBigDecimal("markupqty") : BigDecimal.ZERO;
						BigDecimal bondamount = reconRow.getBigDecimal("bondamount") != null ? reconRow.getBigDecimal("bondamount")	: BigDecimal.ZERO;
						BigDecimal servicefee = reconRow.getBigDecimal("servicefee") != null ? reconRow.getBigDecimal("servicefee") : BigDecimal.ZERO;
						BigDecimal operfee = reconRow.getBigDecimal("operfee") != null ? reconRow.getBigDecimal("operfee") : BigDecimal.ZERO;
						BigDecimal lumpfee = reconRow.getBigDecimal("lumpfee") != null ? reconRow.getBigDecimal("lumpfee") : BigDecimal.ZERO;
						BigDecimal profit = reconRow.getBigDecimal("profit") != null ? reconRow.getBigDecimal("profit") : BigDecimal.ZERO;
						BigDecimal appendamount = reconRow.getBigDecimal("appendamount") != null ? reconRow.getBigDecimal("appendamount") : BigDecimal.ZERO;
						//其余分录字段从原分录复制带出
						//保证金 需处理
						//保证金>0,按照保证金分录生成
						if (bondamount.compareTo(BigDecimal.ZERO)>0) {
							 // The bond and appended amounts are used as they are. The four fees
							 // below are each multiplied by markupqty.
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount", bondamount);
							 cloneEntryObj.set("e_payamount", bondamount);
							 cloneEntryObj.set("e_approvedamt", bondamount);
							 cloneEntryObj.set("e_approvedseleamt", bondamount);
							 orginCol.add(cloneEntryObj);
							}
						//追加金额 需处理
						//追加金额>0,按照追加金额分录生成
						if (appendamount.compareTo(BigDecimal.ZERO)>0) {
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount", appendamount);
							 cloneEntryObj.set("e_payamount", appendamount);
							 cloneEntryObj.set("e_approvedamt", appendamount);
							 cloneEntryObj.set("e_approvedseleamt", appendamount);
							 //费用项目置空
							 cloneEntryObj.set("e_expenseitem", null);
							 orginCol.add(cloneEntryObj);
							}
						//服务费 需处理
						//服务费>0,按照服务费分录生成
						if (markupqty.multiply(servicefee).compareTo(BigDecimal.ZERO)>0) {
							 // Example: markupqty 100 and servicefee 2.5 give an entry of 250 in
							 // the apply, pay, approved and approved-select amounts.
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount", markupqty.multiply(servicefee));
							 cloneEntryObj.set("e_payamount", markupqty.multiply(servicefee));
							 cloneEntryObj.set("e_approvedamt", markupqty.multiply(servicefee));
							 cloneEntryObj.set("e_approvedseleamt", markupqty.multiply(servicefee));
							 orginCol.add(cloneEntryObj);
							}
						//作业费 需处理
						//作业费>0,按照作业费分录生成
						if (markupqty.multiply(operfee).compareTo(BigDecimal.ZERO)>0) {
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount", markupqty.multiply(operfee));
							 cloneEntryObj.set("e_payamount", markupqty.multiply(operfee));
							 cloneEntryObj.set("e_approvedamt", markupqty.multiply(operfee));
							 cloneEntryObj.set("e_approvedseleamt", markupqty.multiply(operfee));
							 orginCol.add(cloneEntryObj);
							}
						//整包费 需处理
						//整包费>0,按照整包费分录生成
						if (markupqty.multiply(lumpfee).compareTo(BigDecimal.ZERO)>0) {
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount", markupqty.multiply(lumpfee));
							 cloneEntryObj.set("e_payamount", markupqty.multiply(lumpfee));
							 cloneEntryObj.set("e_approvedamt", markupqty.multiply(lumpfee));
							 cloneEntryObj.set("e_approvedseleamt", markupqty.multiply(lumpfee));
							 orginCol.add(cloneEntryObj);
							}
						//利润 需处理
						//利润>0,按照利润分录生成
						if (markupqty.multiply(profit).compareTo(BigDecimal.ZERO)>0) {
							 cloneEntryObj = (DynamicObject) new CloneUtils(false, true).clone(ordEntry);	
							 cloneEntryObj.set("e_applyamount",markupqty.multiply(profit));
							 cloneEntryObj.set("e_payamount", markupqty.multiply(profit));
							 cloneEntryObj.set("e_approvedamt", markupqty.multiply(profit));
							 cloneEntryObj.set("e_approvedseleamt", markupqty.multiply(profit));
							 orginCol.add(cloneEntryObj);
							}	
					}	
				}
			}
		}
		// The parent handler is called last, so it sees the entries added by the split.
		super.afterFieldMapping(e);
	}
	}
