/*
 * Registers DailyBillValidator on this operation so its payment date range check runs with the
 * operation.
 */
package cqhf.hzsw.scmc.costplan.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * 提交时校验该日期范围是否已被同合同的其他单据包含
 */
public class DailyBillSubmitOP extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		 super.onAddValidators(e);
	     e.addValidator(new DailyBillValidator());
	}
}
