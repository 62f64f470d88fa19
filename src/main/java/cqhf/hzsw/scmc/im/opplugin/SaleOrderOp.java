/*
 * After the operation's transaction, recalculates cqhf_jxj on every billentry row as priceandtax
 * minus cqhf_fyhj. This happens only for entities whose invscheme has the number 231, and then
 * each such entity is saved. Entities with any other scheme are left as they were.
 */
package cqhf.hzsw.scmc.im.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaleOrderOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("invscheme");//方案
		e.getFieldKeys().add("priceandtax");//含税单价
		e.getFieldKeys().add("cqhf_fyhj");//费用合计
		e.getFieldKeys().add("cqhf_jxj");//检斤价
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
			//方案
			final DynamicObject invscheme = data.getDynamicObject("invscheme");
			// Putting the constant first means a null scheme number simply fails the test.
			if("231".equals(invscheme.getString("number"))){
				// 获取分录
				final DynamicObjectCollection billentrys = data.getDynamicObjectCollection("billentry");
				for (final DynamicObject billentry : billentrys) {
					// 含税单价
					final BigDecimal priceandtax = billentry.getBigDecimal("priceandtax");
					// 费用合计
					final BigDecimal fee = billentry.getBigDecimal("cqhf_fyhj");
					//检斤价 =含税单价-费用合计
					billentry.set("cqhf_jxj",priceandtax.subtract(fee));
				}
				// One save per matching entity, made after all of its rows are updated.
				SaveServiceHelper.save(new DynamicObject[] { data });
			}
		}
	}

}
