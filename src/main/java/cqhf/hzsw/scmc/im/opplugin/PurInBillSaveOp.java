/*
 * After the operation's transaction, reloads each im_purinbill by id and writes a readable summary
 * into cqhf_insresult, then saves the bill again. The summary totals qty and amountandtax over all
 * billentry rows. It joins label:value pairs for the header weights, plate, number, those totals,
 * grade and quality readings, separated by commas. All values come from the freshly loaded bill
 * rather than from the operation's own entity.
 */
package cqhf.hzsw.scmc.im.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PurInBillSaveOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys make the fields available on the operation's entities, although the summary
		// itself reads them from the bill reloaded below.
		e.getFieldKeys().add("cqhf_qtyfield6"); // 净重
		e.getFieldKeys().add("cqhf_qtyfield9"); // 扣杂重量
		e.getFieldKeys().add("cqhf_qtyfield10"); // 现场扣杂重量
		e.getFieldKeys().add("cqhf_textfield2");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("amountandtax"); // 实付粮款
		e.getFieldKeys().add("qty"); // 折水后重量
		e.getFieldKeys().add("cqhf_assistantfield6");
		e.getFieldKeys().add("cqhf_decimalfield"); // 水份
		e.getFieldKeys().add("cqhf_decimalfield10"); // 杂质
		e.getFieldKeys().add("cqhf_decimalfield2"); // 容重
		e.getFieldKeys().add("cqhf_decimalfield3"); // 生霉粒
		e.getFieldKeys().add("cqhf_decimalfield11");
		e.getFieldKeys().add("cqhf_decimalfield5");
		e.getFieldKeys().add("cqhf_textfield1");
		e.getFieldKeys().add("cqhf_insresult");
		e.getFieldKeys().add("cqhf_textfield6");
		e.getFieldKeys().add("cqhf_qtyfield10");
		e.getFieldKeys().add("cqhf_textfield9");
	}

	// 添加后续操作
	@Override
	public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		final DynamicObject[] datas = e.getDataEntities();
		if (datas == null || datas.length <= 0) {
			return;
		}
		for (final DynamicObject data : datas) {
			// The id is the only value read from the operation entity. A bill that cannot be
			// loaded is skipped without a summary.
			final long id = data.getLong("id");
			final DynamicObject purinBillInfo = BusinessDataServiceHelper.loadSingle(
					Long.valueOf(id), "im_purinbill");

			if (purinBillInfo == null) {
				continue;
			}

			// 获取折水后重量和实付粮款
			BigDecimal qty = BigDecimal.ZERO;
			// Both totals start at zero, so a bill with no entry rows reports 0 for them.
			BigDecimal amount = BigDecimal.ZERO;

			// 汇总所有分录的数量
			final DynamicObjectCollection billentrys = purinBillInfo
					.getDynamicObjectCollection("billentry");
			// For example, entries with qty 10.5 and 4.5 give 15.0, which the formatting below
			// prints as 15.
			for (final DynamicObject billentry : billentrys) {
				qty = qty.add(billentry.getBigDecimal("qty"));
				amount = amount.add(billentry.getBigDecimal("amountandtax"));
			}

			// 组装字段值
			String result = "";

			// 净重
			final BigDecimal cqhfQtyfield6 = purinBillInfo.getBigDecimal("cqhf_qtyfield6").stripTrailingZeros();
			// stripTrailingZeros followed by toPlainString drops trailing zeros without an
			// exponent. For example, 12.500 prints as 12.5, and 1500.00 prints as 1500 rather than
			// 1.5E+3.
			result += "净重:" + cqhfQtyfield6.toPlainString() + ",";
			// 扣杂重量
			final BigDecimal cqhfQtyfield9 = purinBillInfo.getBigDecimal("cqhf_qtyfield9").stripTrailingZeros();
			result += "扣杂重量:" + cqhfQtyfield9.toPlainString() + ",";
			// 现场扣杂重量
			final BigDecimal cqhf_qtyfield10 = purinBillInfo.getBigDecimal("cqhf_qtyfield10").stripTrailingZeros();
			result += "现场扣杂重量:" + cqhf_qtyfield10.toPlainString() + ",";
			// 车牌号
			final String cqhfTextfield2 = purinBillInfo.getString("cqhf_textfield2");
			result += "车牌号:" + cqhfTextfield2.toString() + ",";
			// 单据编号
			final String billno = purinBillInfo.getString("cqhf_textfield6");
			// The number shown under this label comes from cqhf_textfield6, not from the bill's
			// own billno.
			result += "单据编号:" + billno.toString() + ",";
			// 实付粮款
			result += "实付粮款:" + amount.stripTrailingZeros().toPlainString() + ",";
			// 折水后重量
			result += "折水后重量:" + qty.stripTrailingZeros().toPlainString() + ",";
			// 等级
			final String textfield9 = purinBillInfo.getString("cqhf_textfield9");
			result += "等级:" + textfield9.toString() + ",";

			//水份
			final BigDecimal cqhfDecimalfield = purinBillInfo.getBigDecimal("cqhf_decimalfield").stripTrailingZeros();
			// The quality readings are formatted like the weights, so a reading of 13.00 shows as
			// 13.
			result += "水分:" + cqhfDecimalfield.toPlainString() + ",";

			//杂质
			final BigDecimal cqhfDecimalfield10 = purinBillInfo.getBigDecimal("cqhf_decimalfield10").stripTrailingZeros();
			result += "杂质:" + cqhfDecimalfield10.toPlainString() + ",";

			//容重
			final BigDecimal cqhfDecimalfield2 = purinBillInfo.getBigDecimal("cqhf_decimalfield2").stripTrailingZeros();
			result += "容重:" + cqhfDecimalfield2.toPlainString() + ",";

			// 生霉粒
			final BigDecimal cqhfDecimalfield3 = purinBillInfo.getBigDecimal("cqhf_decimalfield3").stripTrailingZeros();
			result += "生霉粒:" + cqhfDecimalfield3.toPlainString() + ",";

			// 霉变粒
			final BigDecimal cqhfDecimalfield11 = purinBillInfo.getBigDecimal("cqhf_decimalfield11").stripTrailingZeros();
			result += "霉变粒:" + cqhfDecimalfield11.toPlainString() + ",";

			// 不完善粒
			final BigDecimal cqhfDecimalfield5 = purinBillInfo.getBigDecimal("cqhf_decimalfield5").stripTrailingZeros();
			result += "不完善粒:" + cqhfDecimalfield5.toPlainString() + ",";

			// 色泽气味 (文本字段)
			final String cqhfTextfield1 = purinBillInfo.getString("cqhf_textfield1");
			// The last pair ends without a comma, so the summary has no trailing separator.
			result += "色泽气味:" + cqhfTextfield1.toString() + "";

			purinBillInfo.set("cqhf_insresult", result);
			// Saves the reloaded bill as a separate save after the operation's transaction, one
			// save per bill.
			SaveServiceHelper.save(new DynamicObject[] { purinBillInfo });
		}
	}

}
