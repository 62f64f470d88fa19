/*
 * Registers TransCompanyValidator for this operation and loads cqhf_gs and inwarehouse so that the
 * validator can read the company and each entry's warehouse.
 */
package cqhf.hzsw.scmc.im.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

// 保存时校验：入库仓库名称匹配时公司字段必填
public class TransCompanyServicePlugin extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(final PreparePropertysEventArgs e) {
		// 加载界面的不显示的字段实体属性， 否则获取不到该值
		super.onPreparePropertys(e);
		e.getFieldKeys().add("cqhf_gs"); // 公司字段
		e.getFieldKeys().add("inwarehouse"); // 入库仓库
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// 加载校验器
		super.onAddValidators(e);
		e.addValidator(new TransCompanyValidator());
	}
}
