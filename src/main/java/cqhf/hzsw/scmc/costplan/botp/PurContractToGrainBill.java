/*
 * Stops selected purchase contracts from being converted to grain bills unless their cost plan
 * includes cost type "002".
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurContractToGrainBill extends AbstractConvertPlugIn {
		//采购合同转粮食仓单前判断带出条件
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e){
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> sourceRows = e.getSelectedRows();
		for (ListSelectedRow purContractRow : sourceRows) {
			// 采购合同单号
			String billNo = purContractRow.getBillNo();
			
			//获取采购合同
			//费用方案页签内，费用类型是仓容占用类型的费用标准，才可转粮食仓单
			//仓容占用的费用类型基础资料编码002
			QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "002");
			QFilter BillnoQtr = new QFilter("billno", "=", billNo);
			QFilter allQtr = costplanQtr.and(BillnoQtr);
			// Both filters must hold at once, so a contract whose cost plan has no type "002"
			// entry gives null here.
			DynamicObject purContract = BusinessDataServiceHelper.loadSingle("conm_purcontract",allQtr.toArray());
			//判断费用方案里有没有存在仓容资金占用费用类型，不存在直接过滤
			//没选费用方案，不能转粮食仓单，过滤
			if(purContract==null) {
				// "1=2" makes the conversion find no source rows. The description is overwritten
				// by each failing contract, so it reports the last one.
				e.setCustFilterExpression(" 1=2 ");
				e.setCustFilterDesc("采购合同："+billNo+"未选择仓容占用类型费用方案");
			}
			
		}//循环结束
	}
}
