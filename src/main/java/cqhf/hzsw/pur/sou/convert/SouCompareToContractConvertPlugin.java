/*
 * Fills the Chinese uppercase tax-inclusive total on purchase contracts produced by bill
 * conversion. After conversion it goes through each generated target entity, reads totalallamount,
 * turns its string form into Chinese uppercase money text with Common.ConvertUpMoney.toChinese,
 * and stores the result in cqhf_daxiejiashuiheji.
 */
package cqhf.hzsw.pur.sou.convert;

import cqhf.hzsw.common.Common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public class SouCompareToContractConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		String targetEntityName = this.getTgtMainType().getName();
		// Fetches the generated bills of the conversion's target type.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();
			String name = dataEntity.getDataEntityType().getName();
			// Only purchase contract entities are filled; any other target type passes through
			// unchanged.
			if ("conm_purcontract".equals(name)) {
				BigDecimal totalallamount = dataEntity.getBigDecimal("totalallamount");
				// The amount's plain decimal string is what gets converted, so the text follows
				// the stored value exactly.
				String chineseAmount = Common.ConvertUpMoney.toChinese(String.valueOf(totalallamount));
				billDataEntity.setValue("cqhf_daxiejiashuiheji", chineseAmount);
			}
		}
	}
}
