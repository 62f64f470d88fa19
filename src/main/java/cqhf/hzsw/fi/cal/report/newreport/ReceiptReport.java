/*
 * Builds the report rows from cost record entries and cost adjustment entries for one organization
 * and period, limited to a fixed set of material numbers. Material, warehouse and inventory scheme
 * picks further narrow the cost records. Record lines are summed by bill type, scheme, material
 * and warehouse. Adjustment amounts are then left-joined on bill type, material and warehouse and
 * added to the cost. IN and OUT rows are split into receipt and issue columns and summed again
 * without bill type. Unit prices are amount divided by quantity, and grid header filters are
 * applied last.
 */
package cqhf.hzsw.fi.cal.report.newreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 收发存报表报表插件
 *
 */
public class ReceiptReport extends AbstractReportListDataPlugin{
	
	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
		//获取过滤条件
		List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
		// Holds the organization and period numbers; a missing filter value stores null, which
		// then goes into the equality filters below.
		Map<String,String> mapFilters = new HashMap<>();
		// These three lists collect the primary keys of multi-select picks; an empty list adds no
		// restriction.
		List<Object> materialQtrList = new ArrayList<>();
		List<Object> stockQtrList = new ArrayList<>();
		List<Object> invschemeqtrList = new ArrayList<>();
		for (FilterItemInfo filterItem : filters) {
			switch (filterItem.getPropName()) {
			case "cqhf_org":
				mapFilters.put("org", (filterItem.getValue() == null) ? null : String.valueOf(((DynamicObject)filterItem.getValue()).getString("number")));
				break;
			case "cqhf_period":
				mapFilters.put("period", (filterItem.getValue() == null) ? null : String.valueOf(((DynamicObject)filterItem.getValue()).getString("number")));
				break;
			case "cqhf_materialqtr":
				if (filterItem.getValue() != null) {
					DynamicObjectCollection materialqtrs = (DynamicObjectCollection)filterItem.getValue();
					for(DynamicObject materialqtr : materialqtrs){
						materialQtrList.add(materialqtr.getPkValue());
					}
				}
			    break;
			case "cqhf_stock":
				if (filterItem.getValue() != null) {
					DynamicObjectCollection stockqtrs = (DynamicObjectCollection)filterItem.getValue();
					for(DynamicObject stockqtr : stockqtrs){
						stockQtrList.add(stockqtr.getPkValue());
					}
				}
				break;
			case "cqhf_invschemeqtr":
				if (filterItem.getValue() != null) {
					DynamicObjectCollection invschemeqtrs = (DynamicObjectCollection)filterItem.getValue();
					for(DynamicObject invschemeqtr : invschemeqtrs){
						invschemeqtrList.add(invschemeqtr.getPkValue());
					}
				}
				break;
			}
		}
		// Both data sets are limited to these numbers, so a material outside the list never
		// appears, even when it is picked in cqhf_materialqtr.
		List<String> materialList = new ArrayList<String>();
		materialList.add("01000001");
		materialList.add("01000002");
		materialList.add("01000003");
		materialList.add("01000004");
		materialList.add("01000005");
		materialList.add("01000006");
		materialList.add("01000007");
		materialList.add("01000008");
		materialList.add("01000009");
		materialList.add("01000010");
		materialList.add("02000001");
		materialList.add("02000002");
		materialList.add("02000003");
		materialList.add("02000004");
		materialList.add("02000005");
		materialList.add("03000001");
		materialList.add("04000001");
		materialList.add("05000001");
		materialList.add("06000003");
		String org =  mapFilters.get("org");
		String period =  mapFilters.get("period");
		//构建核算单过滤条件
		QFilter orgQtr = new QFilter("calorg.number","=",org);
	    QFilter periodQtr = new QFilter("period.number", "=", period);
	    QFilter materialQtr = new QFilter("entry.material.number", "in", materialList.toArray());
	    // Only records whose issplitcreate flag is false are read.
	    QFilter issplitcreateQtr = new QFilter("issplitcreate", "=", false);

	    // Optional pick filters are added as further array entries only when their lists are
	    // non-empty.
	    QFilter selectQtr = orgQtr.and(periodQtr).and(materialQtr).and(issplitcreateQtr);
	    List<QFilter> costrecordFilters = new ArrayList<QFilter>();
	    costrecordFilters.add(selectQtr);
	    if (materialQtrList.size() > 0) {
			costrecordFilters.add(new QFilter("entry.material.id", "in", materialQtrList.toArray()));  
		}
	    if (stockQtrList.size() > 0) {
			costrecordFilters.add(new QFilter("entry.warehouse.id", "in", stockQtrList.toArray())); 
		}
	    if (invschemeqtrList.size() > 0) {
			costrecordFilters.add(new QFilter("invscheme.id", "in", invschemeqtrList.toArray())); 
		}

		String selectFields = "calbilltype,invscheme.name as  invscheme,entry.material.id as material,entry.material.name as materialname,entry.baseqty as qty,entry.actualcost as actualcost,entry.warehouse.id as warehouseid,entry.warehouse.name as warehousename";
		DataSet costrecordSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costrecord_subentity", selectFields, costrecordFilters.toArray(new QFilter[0]), null);

		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname","qty", "actualcost", "warehouseid", "warehousename" });
		// Collapses entry lines to one row per bill type, scheme, material and warehouse; for
		// example, two IN lines of quantity 5 and 3 with the same keys give quantity 8.
		costrecordSet = costrecordSet.groupBy(new String[] { "calbilltype", "invscheme", "material" ,"materialname","warehouseid", "warehousename" }).sum("qty")
				.sum("actualcost").finish();
		
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "qty",  "actualcost", "warehouseid", "warehousename" });
		//调整单数据
		QFilter costorgQtr = new QFilter("calorg.number","=",org);
		QFilter costperiodQtr = new QFilter("period.number", "=", period);
	    // Adjustments are limited only by organization, period and the fixed material list;
	    // warehouse, material and scheme picks do not apply here.
	    QFilter costmaterialQtr = new QFilter("entryentity.material.number", "in", materialList.toArray());

	    QFilter costselectQtr = costorgQtr.and(costperiodQtr).and(costmaterialQtr);
	    String costSelectFields = "biztype,entryentity.material.id as costmaterial,entryentity.adjustamt as adjustamt,entryentity.warehouse.id as warehouseid";
		DataSet costadjustSet = QueryServiceHelper.queryDataSet(getClass().getName(), "cal_costadjust_subentity", costSelectFields, costselectQtr.toArray(), null);
		costadjustSet = costadjustSet.select(new String[] {  "biztype" ,"costmaterial","warehouseid","adjustamt" });
		// Grouping gives each bill type, material and warehouse key at most one adjustment row, so
		// the join below cannot duplicate a record row.
		costadjustSet = costadjustSet.groupBy(new String[] { "biztype","costmaterial","warehouseid" }).sum("adjustamt").finish();
		costadjustSet = costadjustSet.select(new String[] {  "biztype" ,"costmaterial","warehouseid","adjustamt" });

		 
		// With a left join, record rows that have no matching adjustment are kept, and their
		// adjustamt column is empty.
		costrecordSet = costrecordSet.leftJoin(costadjustSet).on("calbilltype", "biztype").on("material", "costmaterial").on("warehouseid", "warehouseid").select(new String[] { "calbilltype", "invscheme", "material" , "materialname",  "qty", "actualcost","warehouseid", "warehousename","adjustamt" }).finish();
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "qty",  "actualcost", "warehouseid", "warehousename","adjustamt" });
		// Folds the summed adjustment into the cost; for example, actualcost 100 with adjustamt
		// -10 gives 90.
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "qty",  "case when adjustamt = null then actualcost else actualcost + adjustamt end as actualcost", "warehouseid", "warehousename" });
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "warehouseid", "warehousename","qty", "actualcost"});
		// Bill type routes each row into receipt or issue columns; for example, an IN row with
		// quantity 8 and cost 90 sets periodinqty 8 and periodinamount 90 and leaves both issue
		// columns empty, while other bill types fill neither side.
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "warehouseid", "warehousename","case when calbilltype = 'IN' then qty end as periodinqty",
				"case when calbilltype = 'OUT' then qty end as periodoutqty",
				"case when calbilltype = 'IN' then actualcost end as periodinamount",
				"case when calbilltype = 'OUT' then actualcost end as periodoutamount"});
		costrecordSet = costrecordSet.select(new String[] { "calbilltype", "invscheme", "material" , "materialname", "warehouseid", "warehousename","periodinqty","periodoutqty","periodinamount","periodoutamount"});
		// Dropping calbilltype from the keys merges the IN and OUT rows of one scheme, material
		// and warehouse into a single report row.
		costrecordSet = costrecordSet.groupBy(new String[] { "invscheme", "material" ,"materialname","warehouseid", "warehousename" }).sum("periodinqty")
				.sum("periodoutqty").sum("periodinamount").sum("periodoutamount").finish();
		
		// Renames columns to the report field keys; materialname and warehousename keep their
		// names because the header filters below match on them.
		costrecordSet = costrecordSet.select(new String[] { "invscheme as cqhf_invscheme", "material as cqhf_material","materialname" ,"warehouseid as cqhf_warehouse", "warehousename","periodinqty as cqhf_periodinqty","periodinamount as cqhf_periodinamount","periodoutqty as cqhf_periodoutqty","periodoutamount as cqhf_periodoutamount"});
		
		// Prices are amount over quantity; for example, 90 over 8 gives a receipt price of 11.25.
		costrecordSet = costrecordSet.select(new String[] { "cqhf_invscheme", "cqhf_material" ,"materialname","cqhf_warehouse", "warehousename","cqhf_periodinqty" ,"cqhf_periodinamount","cqhf_periodinamount/cqhf_periodinqty as cqhf_periodinprice","cqhf_periodoutqty" ,"cqhf_periodoutamount","cqhf_periodoutamount/cqhf_periodoutqty as cqhf_periodoutprice"});
		
		//按表头过滤条件筛选结果集
		List<QFilter> headFilters = reportQueryParam.getFilter().getHeadFilters();
		if (headFilters.size() > 0) {
			for (QFilter filter : headFilters) {
				// The material and warehouse header filters are pointed at the name columns
				// instead of the id columns, while the scheme filter keeps its own column.
				if (filter.getProperty().equals("cqhf_material")) {
					filter.setProperty("materialname");
					// Each filter is turned into a string expression and applied as a where
					// clause, so successive header filters narrow the rows further.
					costrecordSet = costrecordSet.where(filter.toString());
				} else if (filter.getProperty().equals("cqhf_invscheme")) {
					filter.setProperty("cqhf_invscheme");
					costrecordSet = costrecordSet.where(filter.toString());
				} else if (filter.getProperty().equals("cqhf_warehouse")) {
					filter.setProperty("warehousename");
					costrecordSet = costrecordSet.where(filter.toString());
				} 
			}
		}
		
		return costrecordSet;
	}

	

}
