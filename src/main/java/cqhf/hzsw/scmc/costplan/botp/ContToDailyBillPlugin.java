/*
 * Converts purchase contracts into fee accrual bills that carry the contract's warehouse-capacity
 * fee settings. Before rows are built, any selected contract without a cost plan whose cost type
 * number is "002" is blocked. After field mapping, each target bill looks up its contract's "002"
 * plan again. It copies the plan's settings onto the bill and works out the free-storage start day
 * and the charging start date. It then clears cqhf_iffirst when completed cqhf_dailybill records
 * already exist for the same contract.
 */
package cqhf.hzsw.scmc.costplan.botp;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

//合同转费用计提单
public class ContToDailyBillPlugin  extends AbstractConvertPlugIn {

	Map<String, DynamicProperty> fldProperties = null;
	List<DynamicObject> sourceRows=null;
	//转换之前计算合同能否转计提单
	@Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
		super.beforeBuildRowCondition(e);
		List<ListSelectedRow> sourceRows = e.getSelectedRows();
		for (ListSelectedRow purContractRow : sourceRows) {
			//合同单号
			String billNo = purContractRow.getBillNo();
			// The two filters are joined, so loadSingle returns null for a contract whose cost
			// plan has no entry of type "002", even if the contract itself exists.
			QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "002");
			QFilter BillnoQtr = new QFilter("billno", "=", billNo);
			QFilter allQtr = costplanQtr.and(BillnoQtr);
			DynamicObject purContract = BusinessDataServiceHelper.loadSingle("conm_purcontract", allQtr.toArray());
			//判断费用方案里有没有存在仓容资金占用费用类型，不存在直接过滤
			//没选费用方案，不能转计提单，过滤
			if (purContract == null) {
				// "1=2" is never true, so the built row condition matches no source row. Each
				// failing contract overwrites the expression and description, so the message names
				// the last failing contract.
				e.setCustFilterExpression(" 1=2 ");
				e.setCustFilterDesc("采购合同："+billNo+"未选择仓容占用类型费用方案");
			}
		}
	}
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		// 目标单标识
		String targetEntityName= this.getTgtMainType().getName();
		// 获取到所有分录的数据
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityName);
		for(ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject dataEntity = billDataEntity.getDataEntity();
			//带出所带出关联采购合同中仓容资金占用费征收设置内带出的信息
			//获取合同字段
			String billno = dataEntity.getString("cqhf_contract");
			QFilter costplanQtr = new QFilter("cqhf_costplan.fbasedataid.cqhf_costtype.number", "=", "002");
			QFilter BillnoQtr = new QFilter("billno", "=", billno);
			QFilter allQtr = costplanQtr.and(BillnoQtr);
			// The query relies on the contract still having a type "002" plan, as checked in
			// beforeBuildRowCondition. The aliases given here are the keys read from PurcostObj
			// below.
			DynamicObject PurcostObj = QueryServiceHelper.queryOne("conm_purcontract","cqhf_costplan.fbasedataid.cqhf_freeday as freeday,cqhf_costplan.fbasedataid.cqhf_include as include,cqhf_costplan.fbasedataid.cqhf_standard as standard,cqhf_costplan.fbasedataid.cqhf_iffactoryqty as iffactoryqty,cqhf_costplan.fbasedataid.cqhf_dynamic as dynamic,cqhf_costplan.fbasedataid.cqhf_storageperiod as storageperiod",new QFilter[]{allQtr});
			//获取仓容资金占用费征收设置内带出的信息
			//免仓期天数 freeday
			int freeday = PurcostObj.getInt("freeday");
			
			dataEntity.set("cqhf_freeday", freeday);
			//是否计入免仓期 include
			dataEntity.set("cqhf_include", PurcostObj.get("include"));
			
			//存储周期 storageperiod
			dataEntity.set("cqhf_storageperiod", PurcostObj.get("storageperiod"));
			dataEntity.set("cqhf_dynamic", PurcostObj.get("dynamic"));
			//根据存储周期情况来带出收费起始日
			//当存储周期为A时，免仓起始日=采购入库日期，收费起始日=采购入库日+免仓期天数（不计入免仓期时再+1）
			 if("A".equals(PurcostObj.get("storageperiod")) ) {
				//免仓起始日=采购入库日期
				dataEntity.set("cqhf_freestartday", dataEntity.get("cqhf_purindate"));
				//日历对象
				Calendar calendar = Calendar.getInstance();
				//设置为开始时间
				calendar.setTime(dataEntity.getDate("cqhf_purindate"));
				// Example: purchase-in date 1 March and freeday 10. When include is false the
				// charge starts on 12 March, and when it is true it starts on 11 March.
				// Calendar.add rolls over month ends.
				if (!PurcostObj.getBoolean("include")) {
	                calendar.add(Calendar.DAY_OF_MONTH, freeday + 1);//不计入免仓期，+1+免仓期天数
	            } else {
	                calendar.add(Calendar.DAY_OF_MONTH, freeday);//计入免仓期，+免仓期天数
	            }
				//获取到免仓期之后的日期
				Date endfreeday = calendar.getTime();
				//收费起始日
				dataEntity.set("cqhf_startdate",endfreeday);
			}
			//存储周期不为A且非动态时，免仓起始日取粮食仓单上最早的采购入库日期（尚无粮食仓单时不带出）
			else {
				 // Applies only to non-dynamic plans that already have a grain bill for the
				 // contract. Otherwise cqhf_freestartday and cqhf_startdate keep whatever field
				 // mapping put there.
				 if (!PurcostObj.getBoolean("dynamic") && QueryServiceHelper.exists("cqhf_grainbill", new QFilter[] {new QFilter("cqhf_contract", "=", billno)})) {
					 //查询采购入库日期,从对应合同的粮食仓单上获取
					 //根据采购合同带出采购入库日期
					 QFilter contractBillnoQtr = new QFilter("cqhf_contract", "=", billno);
					 // The rows are ordered by cqhf_purindate, so get(0) gives the date the free
					 // period is counted from.
					 DynamicObjectCollection grainBillObj = QueryServiceHelper.query("cqhf_grainbill", "cqhf_purindate", new QFilter[] {contractBillnoQtr},"cqhf_purindate");
					 Date purindate = grainBillObj.get(0).getDate("cqhf_purindate");
					//免仓起始日=采购入库日期
					dataEntity.set("cqhf_freestartday", purindate);
					//日历对象
					Calendar calendar = Calendar.getInstance();
					//设置为开始时间
					calendar.setTime(purindate);
					// This is the same free-day arithmetic as the storage-period "A" branch,
					// starting from the grain bill date.
					if (!PurcostObj.getBoolean("include")) {
		                calendar.add(Calendar.DAY_OF_MONTH, freeday + 1);//不计入免仓期，+1+免仓期天数
		            } else {
		                calendar.add(Calendar.DAY_OF_MONTH, freeday);//计入免仓期，+免仓期天数
		            }
					//获取到免仓期之后的日期
					Date endfreeday = calendar.getTime();
					//收费起始日
					dataEntity.set("cqhf_startdate",endfreeday);
				}
			}
			//是否含厂内数量
			dataEntity.set("cqhf_iffactoryqty", PurcostObj.get("iffactoryqty"));
			//收费标准 
			dataEntity.set("cqhf_botpstand", PurcostObj.get("standard"));
			
			//对系统内存在的：单据状态为C的同采购合同的仓容资金占用费计提单
			//判断是否首次计提  是否首条
			//查询历史合同中占用费计提单
			//单据状态C
			//采购合同字段：cqhf_contract
			QFilter contractBillnoQtr = new QFilter("cqhf_contract", "=", billno);
			QFilter billstatusQtr = new QFilter("billstatus", "=", "C");
			QFilter dailyBillQtr = contractBillnoQtr.and(billstatusQtr);
			DynamicObjectCollection dailyBillObj = QueryServiceHelper.query("cqhf_dailybill", "billno,cqhf_contract", new QFilter[] {dailyBillQtr});
			// Any completed (status C) bill for this contract means this one is not the first
			// accrual. With none, cqhf_iffirst keeps its mapped value.
			if(dailyBillObj.size()>0) {
				// 不是首条
				dataEntity.set("cqhf_iffirst", false);
			}
		}
		
	}

}
