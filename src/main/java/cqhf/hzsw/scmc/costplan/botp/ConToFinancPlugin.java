/*
 * Stops a purchase contract push unless the selected contract has a cost plan of cost type number
 * 006. It blocks the push through a filter that matches nothing, plus a message naming the
 * contract.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购合同下推时校验是否选择了融资费用类型的费用方案
 */
public class ConToFinancPlugin extends AbstractConvertPlugIn {
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> sourceRows = e.getSelectedRows();

        for (ListSelectedRow purContractRow : sourceRows) {
            String billNo = purContractRow.getBillNo();
            // A contract passes only if loading by bill number together with this cost type test
            // finds a record.
            QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"006");
            QFilter BillnoQtr = new QFilter("billno", QFilter.equals, billNo);
            QFilter allQtr = costplanQtr.and(BillnoQtr);
            DynamicObject purContract = BusinessDataServiceHelper.loadSingle("conm_purcontract",allQtr.toArray());
            if(purContract==null){
                // The filter 1=2 matches no source rows, so nothing is generated. If several
                // contracts fail, the last one's bill number is the one left in the description.
                e.setCustFilterExpression(" 1=2 ");
                e.setCustFilterDesc("采购合同："+billNo+"未选择融资费用费用类型费用方案");
            }
        }


    }
}
