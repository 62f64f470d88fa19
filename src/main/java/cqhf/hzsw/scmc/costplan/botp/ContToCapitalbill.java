/*
 * Converts a purchase contract into a capital bill. It first blocks the push for any selected
 * contract without a cost plan of cost type number 003. After field mapping, it copies that plan's
 * fund amount, free period and include flag onto each target bill, found through the bill's
 * cqhf_contract number.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ContToCapitalbill extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<ListSelectedRow> sourceRows = e.getSelectedRows();

        for (ListSelectedRow purContractRow : sourceRows) {
            String billNo = purContractRow.getBillNo();
            // A contract passes only if a record matches both its bill number and the 003 cost
            // type.
            QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"003");
            QFilter BillnoQtr = new QFilter("billno", QFilter.equals, billNo);
            QFilter allQtr = costplanQtr.and(BillnoQtr);
            DynamicObject purContract = BusinessDataServiceHelper.loadSingle("conm_purcontract",allQtr.toArray());
            if(purContract==null){
                // The filter 1=2 matches nothing, so the push produces no bill. The description
                // names the contract that lacks the plan.
                e.setCustFilterExpression(" 1=2 ");
                e.setCustFilterDesc("采购合同："+billNo+"未选择资金占用费费用方案");
            }
        }


    }
    
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityName = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();

            String billno = dataEntity.getString("cqhf_contract");
            QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"003");
            QFilter BillnoQtr = new QFilter("billno", QFilter.equals, billno);
            QFilter allQtr = costplanQtr.and(BillnoQtr);
            // The contract is looked up again by the bill number mapped into cqhf_contract, with
            // the same 003 filter. Each value is aliased so it can be read by a short key.
            DynamicObject PurcostObj = QueryServiceHelper.queryOne("conm_purcontract", "cqhf_costplan.fbasedataid.cqhf_fund as fund,cqhf_costplan.fbasedataid.cqhf_fundfree as fundfree," +
            		"biztime,cqhf_costplan.fbasedataid.cqhf_include as include",
                    new QFilter[]{allQtr});
            // An empty fund becomes zero.
            BigDecimal fund = PurcostObj.getBigDecimal("fund")!=null ? PurcostObj.getBigDecimal("fund") : BigDecimal.ZERO;
            // A free period of zero or less is stored as 0; for example, -5 becomes 0 and 30 stays
            // 30.
            int fundfree = PurcostObj.getInt("fundfree")>0 ? PurcostObj.getInt("fundfree") : 0;
            Boolean include = PurcostObj.getBoolean("include");

            // All three values land on the target bill header, not on its entries.
            dataEntity.set("cqhf_fund", fund);
            dataEntity.set("cqhf_fundfree", fundfree);
            dataEntity.set("cqhf_include", include);
            
        }
        
    }
    
}
