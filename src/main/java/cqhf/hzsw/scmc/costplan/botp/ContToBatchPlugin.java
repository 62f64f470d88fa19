/*
 * Converts a purchase contract into batch payment plan rows. For each target bill it reads the
 * contract's cost plans by cost type number: 010 sets a margin flag, 001 supplies a bond ratio,
 * and 004 supplies four per-unit fees. Each entry's payable amount is then built from its amount,
 * quantity, bond and those fees.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**采购合同转付款批次计划转换规则插件 */
public class ContToBatchPlugin extends AbstractConvertPlugIn{

    /**
     * Both fields are filled from the source-data event. Within this class they are not read
     * afterwards.
     */
    Map<String, DynamicProperty> fldProperties = null;
    List<DynamicObject> sourceRows = null;

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
    }
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {

        super.afterGetSourceData(e);
        this.sourceRows = e.getSourceRows();
        this.fldProperties = e.getFldProperties();
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Adds cqhf_costplan to the fields read from the source contract.
        e.addSrcField("cqhf_costplan");
    }
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityName = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            dataEntity.getDataEntityType().getName();
            String contract = dataEntity.getString("cqhf_contract");
            // The margin flag is only ever set to true, and only when a type 010 cost plan exists.
            // Otherwise the mapped value is left as it is.
            QFilter marginQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"010");
            QFilter billnoQtr = new QFilter("billno", QFilter.equals, contract);
            QFilter marginAllQtr = marginQtr.and(billnoQtr);
            DynamicObject marginObj=QueryServiceHelper.queryOne("conm_purcontract", "cqhf_costplan.fbasedataid.number", new QFilter[]{marginAllQtr});
            if(marginObj!=null){
                dataEntity.set("cqhf_margin", true);
            }

            QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"001");
            QFilter BillnoQtr = new QFilter("billno", QFilter.equals, contract);
            QFilter allQtr = costplanQtr.and(BillnoQtr);
            DynamicObject PurBondratioObj = QueryServiceHelper.queryOne("conm_purcontract",
                    "cqhf_costplan.fbasedataid.cqhf_bondratio as bondratio", new QFilter[]{allQtr});
            // The ratio stays zero when there is no type 001 plan, which makes the bond amount
            // below zero as well.
            BigDecimal bondratio = BigDecimal.ZERO;
            if(PurBondratioObj!=null){
                bondratio = PurBondratioObj.getBigDecimal("bondratio");
            }
            QFilter upcostplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number",QFilter.equals,"004");
            QFilter upBillnoQtr = new QFilter("billno", QFilter.equals, contract);
            QFilter upallQtr = upcostplanQtr.and(upBillnoQtr);
            DynamicObject upObj = QueryServiceHelper.queryOne("conm_purcontract",
                    "cqhf_costplan.fbasedataid.cqhf_servicefee as servicefee,cqhf_costplan.fbasedataid.cqhf_operfee as operfee,cqhf_costplan.fbasedataid.cqhf_lumpfee as lumpfee,cqhf_costplan.fbasedataid.cqhf_profit as profit", new QFilter[]{upallQtr});
            BigDecimal servicefee = BigDecimal.ZERO;
            BigDecimal operfee = BigDecimal.ZERO;
            BigDecimal lumpfee = BigDecimal.ZERO;
            BigDecimal profit = BigDecimal.ZERO;
            if(upObj!=null){
                servicefee = upObj.getBigDecimal("servicefee");
                operfee = upObj.getBigDecimal("operfee");
                lumpfee = upObj.getBigDecimal("lumpfee");
                profit = upObj.getBigDecimal("profit");
            }
            // The per-unit standard is the sum of the four fees. Each fee defaults to zero when
            // there is no type 004 plan.
            BigDecimal standard = (servicefee.add(operfee).add(lumpfee).add(profit));

            DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");

            for (DynamicObject entryentity : entryentitys) {
                BigDecimal amount = entryentity.getBigDecimal("cqhf_amount");
                BigDecimal qty = entryentity.getBigDecimal("cqhf_qty");
                // This looks for batch payment plans already saved for the same contract. It runs
                // once per entry, but gives the same result each time because the contract does
                // not change within a bill.
                QFilter payplanQtr = new QFilter("cqhf_contract", "=", contract);
                DynamicObject[] payplanObjs = BusinessDataServiceHelper.load("cqhf_batchpayplan",
                        "id",payplanQtr.toArray());

                // Bond ratio and bond amount are set only when no plan exists yet for the
                // contract, so the bond falls on the first batch. Bond amount is amount times
                // ratio divided by 100; for example, 1000 at 5 gives 50.
                if(payplanObjs.length==0){
                    entryentity.set("cqhf_bondratio",bondratio);
                    entryentity.set("cqhf_bondamount",amount.multiply(bondratio).divide(BigDecimal.valueOf(100L)));
                }
                entryentity.set("cqhf_servicefee",servicefee);
                entryentity.set("cqhf_operfee",operfee);
                entryentity.set("cqhf_lumpfee",lumpfee);
                entryentity.set("cqhf_profit",profit);
                // Payable equals bond plus amount plus quantity times the standard. For example,
                // 50 + 1000 + 10 × 3 = 1080. When a plan already exists, the bond amount is
                // whatever value the entry already holds.
                entryentity.set("cqhf_entrypayamout",entryentity.getBigDecimal("cqhf_bondamount").add(amount).add(qty.multiply(standard)));
            }
        }
    }

    /**
     * This only calls the base implementation and adds nothing of its own.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
    }
    
}
