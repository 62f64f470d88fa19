/*
 * On audit, before the transaction, each entry of an org-transfer bill spawns a new purchase
 * order. The order is cloned from its source order and cut down to the single referenced entry,
 * then moved to the target org and warehouse with the entry's amounts and quantity. Its cumulative
 * execution fields are zeroed, and it is saved under a code-rule number prefixed by the org
 * number, which is written back to the entry. After the transaction, the source orders are
 * business-closed and the bill is marked processed and saved. A failed save or close throws, with
 * its text built by getOperationResultErrorInfos.
 */
package cqhf.hzsw.scmc.pm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurChangeOrgOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(PurChangeOrgOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the source order and entry ids, target org and warehouse, amounts, quantity and
        // the plan fields that both audit handlers read.
        e.getFieldKeys().add("cqhf_purbillid");
        e.getFieldKeys().add("cqhf_purentryid");
        e.getFieldKeys().add("cqhf_changeorg");
		e.getFieldKeys().add("cqhf_changewarehouse");
		e.getFieldKeys().add("cqhf_amount");
		e.getFieldKeys().add("cqhf_taxamount");
		e.getFieldKeys().add("cqhf_amountandtax");
		e.getFieldKeys().add("cqhf_qty");
		e.getFieldKeys().add("cqhf_plan");
		e.getFieldKeys().add("cqhf_sitenum");
		e.getFieldKeys().add("cqhf_estimatenum");
	}

	/**
	 * 
	 * 切割原采购订单
	 */

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		String key = e.getOperationKey();
		// Both handlers act only for the "audit" operation key.
		if (datas != null && datas.length > 0 && "audit".equals(key)) {
			for (DynamicObject data : datas) {
				// The target org is read from the bill header, so every new order from this bill
				// goes to the same org.
				DynamicObject changeorg = data.getDynamicObject("cqhf_changeorg");
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
				//遍历原采购订单分录
				int i = 0;
				for (DynamicObject entry : entrys) {
					long billid = entry.getLong("cqhf_purbillid");
					//采购订单
					DynamicObject orderObj = BusinessDataServiceHelper.loadSingle(billid, "pm_purorderbill");
					//新单只带本分录对应的原订单分录
					orderObj.getDynamicObjectCollection("billentry").removeIf(r -> r.getLong("id") != entry.getLong("cqhf_purentryid"));
					DynamicObject changewarehouse = entry.getDynamicObject("cqhf_changewarehouse");
					BigDecimal amount = entry.getBigDecimal("cqhf_amount");
					BigDecimal taxamount = entry.getBigDecimal("cqhf_taxamount");
					BigDecimal amountandtax = entry.getBigDecimal("cqhf_amountandtax");
					BigDecimal qty = entry.getBigDecimal("cqhf_qty");
					DynamicObject plan = entry.getDynamicObject("cqhf_plan");
					long sitenum = entry.getLong("cqhf_sitenum");
					long estimatenum = entry.getLong("cqhf_estimatenum");

					CloneUtils cloneUtils = new CloneUtils(true, true);
					DynamicObject neworderObj = (DynamicObject) cloneUtils.clone(orderObj);

					// 分配新单号
					DynamicObject blankOrder = BusinessDataServiceHelper.newDynamicObject("pm_purorderbill");
					CodeRuleInfo codeRule = CodeRuleServiceHelper
							.getCodeRule(blankOrder.getDataEntityType().getName(), blankOrder, null);
					String number = CodeRuleServiceHelper.getNumber(codeRule, blankOrder);

					// The bill number joins the target org number with the code-rule number, e.g.
					// "X01" and "0001" give "X010001".
					neworderObj.set("billno", changeorg.getString("number") + number);
					neworderObj.set("billstatus","A");
					neworderObj.set("org", changeorg);
					// Header totals are copied straight from the entry values rather than summed,
					// since the new order keeps only one entry.
					neworderObj.set("totaltaxamount", taxamount);
					neworderObj.set("totalamount", amount);
					neworderObj.set("totalallamount", amountandtax);

					// The plan, site count and estimate from the row go into custom header fields;
					// the long estimate is stored into the decimal field.
					neworderObj.set("cqhf_basedatafield", plan);
					neworderObj.set("cqhf_integerfield", sitenum);
					neworderObj.set("cqhf_decimalfield", estimatenum);

					DynamicObjectCollection newBillentrys = neworderObj.getDynamicObjectCollection("billentry");
					for (DynamicObject newBillentry : newBillentrys) {
						newBillentry.set("amount", amount);
						newBillentry.set("curamount", amount);
						newBillentry.set("taxamount", taxamount);
						newBillentry.set("curtaxamount", taxamount);
						newBillentry.set("amountandtax", amountandtax);
						newBillentry.set("curamountandtax", amountandtax);
						newBillentry.set("qty", qty);
						// The base quantity is set to the same number as qty.
						newBillentry.set("baseqty", qty);
						newBillentry.set("entryreqorg", changeorg);
						newBillentry.set("entryrecorg", changeorg);
						newBillentry.set("entrysettleorg", changeorg);
						newBillentry.set("entrypayorg", changeorg);
						newBillentry.set("warehouse", changewarehouse);
						//实际入库数量：
						newBillentry.set("joinqty", BigDecimal.ZERO);
						//实际入库数量（采购基本单位）：
						newBillentry.set("joinbaseqty", BigDecimal.ZERO);
						//允许超收入库
						newBillentry.set("iscontrolqty",true);
						
						//修改最高允许超收比例
						BigDecimal receiveUpRatio = BigDecimal.ONE.add(new BigDecimal("0.05"));
						// The ratio is 1 + 0.05 = 1.05, and the rate field stores 5; for qty 200
						// the receive limits become 210.00.
						newBillentry.set("receiverateup",new BigDecimal("5"));
						newBillentry.set("receiveqtyup",qty.multiply(receiveUpRatio));
						newBillentry.set("receivebaseqtyup",qty.multiply(receiveUpRatio));
						
						//实际入库数量：
						newBillentry.set("joinqty",BigDecimal.ZERO);
						//实际入库数量（采购基本单位）：
						newBillentry.set("joinbaseqty",BigDecimal.ZERO);
						
						//到货通知单数量
						newBillentry.set("receiptnoticeqty",BigDecimal.ZERO);
						//累计入库数量：
						newBillentry.set("receiveqty",BigDecimal.ZERO);
						//累计入库数量（采购基本单位）：
						newBillentry.set("receivebaseqty",BigDecimal.ZERO);
						//累计入库退货数量：
						newBillentry.set("recretqty",BigDecimal.ZERO);
						//累计开票数量：
						newBillentry.set("invqty",BigDecimal.ZERO);
						//累计开票数量（采购基本单位）：
						newBillentry.set("invbaseqty",BigDecimal.ZERO);
						//累计拒票数量：
						newBillentry.set("invretqty",BigDecimal.ZERO);
						//累计拒票数量（采购基本单位）：
						newBillentry.set("invretbaseqty",BigDecimal.ZERO);
						//累计退货数量：
						newBillentry.set("returnqty",BigDecimal.ZERO);
						//累计退货申请数量：
						newBillentry.set("returnreceiptqty",BigDecimal.ZERO);
						//可生成预付款申请单数量：
						newBillentry.set("joinpayablepriceqty",BigDecimal.ZERO);
						//已生成预付款申请单数量：
						newBillentry.set("payablepriceqty",BigDecimal.ZERO);
						//可生成预付款申请单金额：
						newBillentry.set("joinamount",BigDecimal.ZERO);
						//已生成预付款申请单金额：
						newBillentry.set("performamount",BigDecimal.ZERO);
						//累计付款数量
						newBillentry.set("cqhf_qtyfield1",BigDecimal.ZERO);
						//累计合同待执行金额
						newBillentry.set("cqhf_htda_001",BigDecimal.ZERO);
						//累计销售出库合同金额
						newBillentry.set("cqhf_xshtjine_002",BigDecimal.ZERO);
						
						// The adjusted unit price fields are cleared on the new entry.
						newBillentry.set("cqhf_changeprice",BigDecimal.ZERO);
						newBillentry.set("cqhf_changepriceandtax",BigDecimal.ZERO);
					}

					// 新单保存
					OperateOption saveOption = OperateOption.create();
					// The three option variables are passed as the string "true".
					saveOption.setVariableValue("ignorewarn", String.valueOf(true));
					saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
					saveOption.setVariableValue("strictvalidation", String.valueOf(true));
					OperationResult saveResult = SaveServiceHelper.saveOperate("pm_purorderbill",
							new DynamicObject[] { neworderObj }, saveOption);

					if (saveResult.isSuccess()) {
						// Only one order is saved, so the first key of the returned bill-number
						// map yields its number.
						String billno = saveResult.getBillNos().get(saveResult.getBillNos().keySet().toArray()[0]);
						//返写新单号到分录
						entry.set("cqhf_newbill",billno);
						continue;
					} else {
						logger.info("保存失败：" + getOperationResultErrorInfos(saveResult));
						// The logged message and the thrown KDBizException carry the same text,
						// and the throw ends the audit.
						throw new KDBizException("保存失败：" + getOperationResultErrorInfos(saveResult));
					}
				}

			}

		}
	}

	/**
	 * 
	 * 审核后关闭原采购订单并标记已处理
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		String key = e.getOperationKey();
		if (datas != null && datas.length > 0 && "audit".equals(key)) {
			for (DynamicObject data : datas) {
				DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
				// 原采购订单id集合
				List<Object> ids = new ArrayList<Object>();
				// 遍历原采购订单分录
				int i = 0;
				for (DynamicObject entry : entrys) {
					// Ids are collected as-is, so entries sharing a source order repeat its id in
					// the close request.
					ids.add(entry.getLong("cqhf_purbillid"));
				}

				// 关闭原采购订单
				OperateOption oOperateOption = OperateOption.create();
				oOperateOption.setVariableValue("ignorewarn", String.valueOf(true));
				oOperateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
				oOperateOption.setVariableValue("strictvalidation", String.valueOf(true));
				// Closes all source orders of this bill with one "bizclose" call.
				OperationResult closeResult = OperationServiceHelper.executeOperate("bizclose", "pm_purorderbill",
						ids.toArray(), oOperateOption);
				if (!closeResult.isSuccess()) {
					logger.info("关闭失败：" + getOperationResultErrorInfos(closeResult));
					throw new KDBizException("关闭失败：" + getOperationResultErrorInfos(closeResult));
				}
				
				// The processed flag is set and saved only after the close succeeds; a failed
				// close throws first.
				data.set("cqhf_ispur", true);
				SaveServiceHelper.save(new DynamicObject[] {data});

			}

		}
	}

	/**
	 * Builds one text from the result's summary message followed by each error or validation
	 * message, concatenated with no separator between details.
	 */
	public static String getOperationResultErrorInfos(OperationResult operationResult) {
		StringBuilder stringBuilder = new StringBuilder();
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();

		// A newline separates the summary from the detail list.
		stringBuilder.append("错误摘要：" + operationResult.getMessage() + "\n详细信息：");
		for (IOperateInfo errInfo : errorInfos) {
			stringBuilder.append(errInfo.getMessage());
		}

		return stringBuilder.toString();
	}
}
