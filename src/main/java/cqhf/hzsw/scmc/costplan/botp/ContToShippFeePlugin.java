/*
 * Blocks conversion of purchase contracts whose cost plan has no entry of cost type "005", using
 * the same filter-and-lookup pattern as the other contract plugins.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContToShippFeePlugin extends AbstractConvertPlugIn {

	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> sourceRows = e.getSelectedRows();
		for (ListSelectedRow purContractRow : sourceRows) {
			// 采购合同单号
			String billNo = purContractRow.getBillNo();
			
			//获取上游单据
			//通过cqhf_costplan费用方案判断是否选择运费
			QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "005");
			QFilter BillnoQtr = new QFilter("billno", "=", billNo);
			QFilter allQtr = costplanQtr.and(BillnoQtr);
			// A null result means the contract number has no cost plan entry of type "005".
			DynamicObject purContract = BusinessDataServiceHelper.loadSingle("conm_purcontract",allQtr.toArray());
			//没选费用方案，不能转运费单，过滤
			if(purContract==null) {
				// The always-false expression stops rows from being built. The description names
				// the contract, and each later failing contract replaces it.
				e.setCustFilterExpression(" 1=2 ");
				e.setCustFilterDesc("采购合同："+billNo+"未选择采购运费费用类型费用方案");
			}
		}
	}
}
