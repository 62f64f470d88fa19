/*
 * After the operation's transaction, rebuilds each sales contract's cqhf_entryentity collection as
 * a field-by-field copy of its billentry rows. It then saves the contract and runs the bizvalid
 * operation on conm_salcontract for that contract's id. onPreparePropertys names both the source
 * fields and their cqhf_ copies, so the entities that reach the after-transaction hook have them
 * loaded. If bizvalid fails, the hook throws, which also stops processing of any later contracts
 * in the same batch.
 */
package cqhf.hzsw.scmc.conm.opplugin;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SalContractAuditServicePlugin extends AbstractOperationServicePlugIn{
	
	/**
	 * Each source key in the first block pairs with a target key in the second, mostly by adding a
	 * cqhf_ prefix or a trailing 1 (for example cqhf_yf to cqhf_yf1, price to cqhf_price).
	 * material and qty map to cqhf_wlbm and cqhf_sl. A new copied column needs a key in both
	 * blocks and a matching set call in the copy loop.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("material");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("cqhf_yf");
		e.getFieldKeys().add("cqhf_cdtx");
		e.getFieldKeys().add("cqhf_gzfy");
		e.getFieldKeys().add("cqhf_ypf");
		e.getFieldKeys().add("cqhf_gzf");
		e.getFieldKeys().add("cqhf_fyhj");
		e.getFieldKeys().add("cqhf_jxj");
		e.getFieldKeys().add("cqhf_ydzbl");
		e.getFieldKeys().add("cqhf_ydzl");
		e.getFieldKeys().add("price");
		e.getFieldKeys().add("priceandtax");
		e.getFieldKeys().add("taxrateid");
		e.getFieldKeys().add("taxrate");
		e.getFieldKeys().add("amount");
		e.getFieldKeys().add("taxamount");
		e.getFieldKeys().add("discountamount");
		e.getFieldKeys().add("amountandtax");
		e.getFieldKeys().add("entryinvorg");
		e.getFieldKeys().add("deliverydate");
		e.getFieldKeys().add("deliveraddress");
		e.getFieldKeys().add("entrysettleorg");
		e.getFieldKeys().add("ispresent");
		
		// Target keys of the cqhf_entryentity rows written in afterExecuteOperationTransaction.
		e.getFieldKeys().add("cqhf_wlbm");
		e.getFieldKeys().add("cqhf_sl");
		e.getFieldKeys().add("cqhf_yf1");
		e.getFieldKeys().add("cqhf_cdtx1");
		e.getFieldKeys().add("cqhf_gzfy1");
		e.getFieldKeys().add("cqhf_ypf1");
		e.getFieldKeys().add("cqhf_gzf1");
		e.getFieldKeys().add("cqhf_fyhj1");
		e.getFieldKeys().add("cqhf_jxj1");
		e.getFieldKeys().add("cqhf_ydzbl1");
		e.getFieldKeys().add("cqhf_ydzl1");
		e.getFieldKeys().add("cqhf_price");
		e.getFieldKeys().add("cqhf_priceandtax");
		e.getFieldKeys().add("cqhf_taxrateid");
		e.getFieldKeys().add("cqhf_taxrate");
		e.getFieldKeys().add("cqhf_amount");
		e.getFieldKeys().add("cqhf_taxamount");
		e.getFieldKeys().add("cqhf_discountamount");
		e.getFieldKeys().add("cqhf_amountandtax");
		e.getFieldKeys().add("cqhf_entryinvorg");
		e.getFieldKeys().add("cqhf_deliverydate");
		e.getFieldKeys().add("cqhf_deliveraddress");
		e.getFieldKeys().add("cqhf_entrysettleorg");
		e.getFieldKeys().add("cqhf_ispresent");
	}
	
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] datas = e.getDataEntities();
		if(datas != null && datas.length > 0) {
			for(DynamicObject data : datas) {
				// Emptied first so the copy matches the current billentry rows exactly; repeating
				// the operation replaces earlier copies instead of appending duplicates.
				DynamicObjectCollection primaryEntry = data.getDynamicObjectCollection("cqhf_entryentity");
				if(primaryEntry.size() > 0) {
					primaryEntry.clear();
				}
				DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
				for(DynamicObject billentry : billentrys) {
					// Adds one copy row per billentry row, in the same order, so a contract with
					// three rows ends with three cqhf_entryentity rows.
					DynamicObject newBillEntry = primaryEntry.addNew();
					DynamicObject material = billentry.getDynamicObject("material");
					// Values are moved as they are read: reference fields such as material, tax
					// rate and organisations as DynamicObject, amounts as BigDecimal, and the
					// delivery date, address and present flag as their own types.
					newBillEntry.set("cqhf_wlbm", material);
					BigDecimal qty = billentry.getBigDecimal("qty");
					newBillEntry.set("cqhf_sl", qty);
					BigDecimal freight = billentry.getBigDecimal("cqhf_yf");
					newBillEntry.set("cqhf_yf1", freight);
					BigDecimal nterest = billentry.getBigDecimal("cqhf_cdtx");
					newBillEntry.set("cqhf_cdtx1", nterest);
					BigDecimal mis = billentry.getBigDecimal("cqhf_gzfy");
					newBillEntry.set("cqhf_gzfy1", mis);
					BigDecimal oneticket = billentry.getBigDecimal("cqhf_ypf");
					newBillEntry.set("cqhf_ypf1", oneticket);
					BigDecimal tank = billentry.getBigDecimal("cqhf_gzf");
					newBillEntry.set("cqhf_gzf1", tank);
					BigDecimal total = billentry.getBigDecimal("cqhf_fyhj");
					newBillEntry.set("cqhf_fyhj1", total);
					BigDecimal netSell = billentry.getBigDecimal("cqhf_jxj");
					newBillEntry.set("cqhf_jxj1", netSell);
					BigDecimal overShort = billentry.getBigDecimal("cqhf_ydzbl");
					newBillEntry.set("cqhf_ydzbl1", overShort);
					BigDecimal overShortQty = billentry.getBigDecimal("cqhf_ydzl");
					newBillEntry.set("cqhf_ydzl1", overShortQty);
					BigDecimal price = billentry.getBigDecimal("price");
					newBillEntry.set("cqhf_price", price);
					BigDecimal priceandtax = billentry.getBigDecimal("priceandtax");
					newBillEntry.set("cqhf_priceandtax", priceandtax);
					DynamicObject taxrateid = billentry.getDynamicObject("taxrateid");
					newBillEntry.set("cqhf_taxrateid", taxrateid);
					BigDecimal taxrate = billentry.getBigDecimal("taxrate");
					newBillEntry.set("cqhf_taxrate", taxrate);
					BigDecimal amount = billentry.getBigDecimal("amount");
					newBillEntry.set("cqhf_amount", amount);
					BigDecimal taxamount = billentry.getBigDecimal("taxamount");
					newBillEntry.set("cqhf_taxamount", taxamount);
					BigDecimal discountamount  = billentry.getBigDecimal("discountamount");
					newBillEntry.set("cqhf_discountamount", discountamount);
					BigDecimal amountandtax = billentry.getBigDecimal("amountandtax");
					newBillEntry.set("cqhf_amountandtax", amountandtax);
					DynamicObject entryinvorg = billentry.getDynamicObject("entryinvorg");
					newBillEntry.set("cqhf_entryinvorg", entryinvorg);
					Date deliverydate  = billentry.getDate("deliverydate");
					newBillEntry.set("cqhf_deliverydate", deliverydate);
					String deliveraddress  = billentry.getString("deliveraddress");
					newBillEntry.set("cqhf_deliveraddress", deliveraddress);
					DynamicObject entrysettleorg = billentry.getDynamicObject("entrysettleorg");
					newBillEntry.set("cqhf_entrysettleorg", entrysettleorg);
					boolean ispresent  = billentry.getBoolean("ispresent");
					newBillEntry.set("cqhf_ispresent", ispresent);
				}
				// Stores the rebuilt copy rows before bizvalid runs, because that operation
				// receives only the contract id and works on the stored contract.
				SaveServiceHelper.save(new DynamicObject[] { data });
				OperateOption operateOption = OperateOption.create();
				// Runs bizvalid as a separate operation on the same contract, with default
				// options.
				OperationResult validResult = OperationServiceHelper.executeOperate("bizvalid",
						"conm_salcontract", new Object[] { data.get("id") }, operateOption);
				if (!validResult.isSuccess()) {
					// Builds the error text from the fixed prefix, the overall result message and
					// then each error or validation message, with no separators. A result message
					// "X" with infos "A" and "B" gives the prefix followed by "XAB".
					StringBuilder message = new StringBuilder("生效失败：" + validResult.getMessage());
					for (IOperateInfo info : validResult.getAllErrorOrValidateInfo()) {
						message.append(info.getMessage());
					}
					// Throwing here ends the loop, so contracts later in the array are neither
					// copied nor validated.
					throw new KDBizException(message.toString());
				}
			}
		}
	}
}
