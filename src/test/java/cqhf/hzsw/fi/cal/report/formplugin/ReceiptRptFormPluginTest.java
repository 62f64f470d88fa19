/*
 * Tests the receipt report cqhf_receipt. For one period it shows inbound and outbound quantity,
 * amount and price per material, inventory scheme and warehouse. setUp builds an accounting org
 * whose cost account gives the default period, plus records for that period. It also adds a
 * split-created record and a record of another period that must not count, and an inbound cost
 * adjustment of 20 for corn. The tests cover the totals and open columns, narrowing by picked
 * filters, and the tips for a missing period or org.
 */
package cqhf.hzsw.fi.cal.report.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import standin.Data;
import standin.Report;
import standin.Reports;
import standin.Store;

class ReceiptRptFormPluginTest {
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject corn;
    private DynamicObject wheat;

    @BeforeEach
    void setUp() {
        Store.reset();
        org = Data.save("bos_org", "number", "O1", "fisaccounting", true);
        period = Data.save("bd_period", "number", "202401");
        // The cost account's currentperiod is what the report opens with when no period is picked.
        // The last test switches to an org that has no cost account.
        Data.save("cal_bd_costaccount", "calorg", org, "currentperiod", period);
        // The report opens on the org in the request context, which the last test replaces.
        RequestContext.get().setCurrUserId(7L);
        RequestContext.get().setOrgId(org.getLong("id"));
        corn = Data.save("bd_material", "number", "01000001", "name", "玉米");
        wheat = Data.save("bd_material", "number", "02000001", "name", "小麦");
        DynamicObject other = Data.save("bd_material", "number", "09000001", "name", "其他");
        DynamicObject store = Data.save("bd_warehouse", "name", "一号库");
        DynamicObject scheme = Data.save("cal_bd_invscheme", "name", "普通采购");
        // Corn comes in as 10 for 100 and goes out as 4 for 40. 其他 is received in the same record
        // but yields no row in the first test.
        record("IN", period, false, scheme, store, corn, 10, 100, other, 5, 50);
        record("OUT", period, false, scheme, store, corn, 4, 40);
        record("IN", period, false, scheme, store, wheat, 2, 30);
        // The split-created record and the 202312 record both carry wheat and must not count,
        // which leaves wheat at 2 for 30.
        record("IN", period, true, scheme, store, wheat, 1, 15);
        record("IN", Data.save("bd_period", "number", "202312"), false, scheme, store, wheat, 3, 45);
        DynamicObject adjust = Data.object("cal_costadjust_subentity", "calorg", org, "period", period, "biztype", "IN");
        // The adjustment adds 20 to corn's inbound amount: 100 + 20 = 120, and the price is 120 /
        // 10 = 12.
        Data.row(adjust, "entryentity", "material", corn, "warehouse", store, "adjustamt", 20);
        Store.save(adjust);
    }

    /**
     * rows holds triples of material, base quantity and actual cost, and each triple becomes one
     * entry row in the given warehouse. For example, (corn, 10, 100, other, 5, 50) gives two rows.
     */
    private void record(String type, DynamicObject period, boolean split, DynamicObject scheme, DynamicObject store, Object... rows) {
        DynamicObject r = Data.object("cal_costrecord_subentity", "calorg", org, "period", period, "calbilltype", type,
                "issplitcreate", split, "invscheme", scheme);
        for (int i = 0; i < rows.length; i += 3) {
            Data.row(r, "entry", "material", rows[i], "warehouse", store, "baseqty", rows[i + 1], "actualcost", rows[i + 2]);
        }
        Store.save(r);
    }

    /**
     * Joins the material name, the six in/out figures, and the scheme and warehouse names with
     * spaces. stripTrailingZeros with toPlainString turns 120.00 into "120", and a null figure
     * prints as "-".
     */
    private static String row(List<DynamicObject> rows, int i) {
        DynamicObject r = rows.get(i);
        StringBuilder b = new StringBuilder(r.getString("materialname"));
        for (String f : new String[]{"cqhf_periodinqty", "cqhf_periodinamount", "cqhf_periodinprice", "cqhf_periodoutqty",
                "cqhf_periodoutamount", "cqhf_periodoutprice"}) {
            b.append(' ').append(r.get(f) == null ? "-" : r.getBigDecimal(f).stripTrailingZeros().toPlainString());
        }
        return b.append(' ').append(r.getString("cqhf_invscheme")).append(' ').append(r.getString("warehousename")).toString();
    }

    @Test
    void theDefaultOrgAndPeriodGiveInAndOutPerSchemeMaterialAndWarehouseWithTheAdjustments() {
        Report report = Reports.open("cqhf_receipt");
        List<DynamicObject> rows = report.query();

        // Corn's in and out share one row, and wheat has no outbound, hence its three dashes.
        assertEquals(2, rows.size());
        assertEquals("玉米 10 120 12 4 40 10 普通采购 一号库", row(rows, 0));
        assertEquals("小麦 2 30 15 - - - 普通采购 一号库", row(rows, 1));
        // Only the material, scheme and warehouse columns may be sorted and filtered; every other
        // column must have both turned off.
        for (SortAndFilterEvent column : report.columns()) {
            boolean open = List.of("cqhf_material", "cqhf_invscheme", "cqhf_warehouse").contains(column.getColumnName());
            assertEquals(open, column.isSort() && column.isFilter(), column.getColumnName());
        }

        // The head filter gives the material text 小麦, while the row's cqhf_material holds the
        // wheat key. The filter is queried twice to check that it still applies on a repeat query.
        report.headFilter(new QFilter("cqhf_material", "=", "小麦"));
        for (int i = 0; i < 2; i++) {
            rows = report.query();
            assertEquals(1, rows.size());
            assertEquals(wheat.getPkValue(), rows.get(0).get("cqhf_material"));
        }
    }

    /** The rows of the query, each as material@warehouse, in order. */
    private static List<String> shown(Report report) {
        List<String> shown = new ArrayList<>();
        for (DynamicObject r : report.query()) shown.add(r.getString("materialname") + "@" + r.getString("warehousename"));
        // Sorting makes the list independent of the report's row order, so the asserts compare
        // against lists already in sorted order.
        Collections.sort(shown);
        return shown;
    }

    @Test
    void thePickedMaterialsWarehousesAndSchemesNarrowTheRows() {
        DynamicObject july = Data.save("bd_period", "number", "202407");
        DynamicObject soy = Data.save("bd_material", "number", "03000001", "name", "大豆");
        DynamicObject east = Data.save("bd_warehouse", "name", "东库");
        DynamicObject west = Data.save("bd_warehouse", "name", "西库");
        DynamicObject outsourced = Data.save("cal_bd_invscheme", "name", "委外加工");
        DynamicObject transfer = Data.save("cal_bd_invscheme", "name", "调拨入库");
        // Soy is received into two warehouses under two schemes, so it shows as two rows.
        record("IN", july, false, outsourced, east, soy, 1, 10);
        record("IN", july, false, transfer, west, Data.save("bd_material", "number", "04000001", "name", "高粱"), 2, 20, soy, 3, 30);
        // filter returns the report, and a filter stays set until it is set to null. That is why
        // each later step clears the one before.
        Report report = Reports.open("cqhf_receipt").filter("cqhf_period", july);

        assertEquals(List.of("大豆@东库", "大豆@西库", "高粱@西库"), shown(report));
        assertEquals(List.of("大豆@东库", "大豆@西库"), shown(report.filter("cqhf_materialqtr", new Object[]{soy.getPkValue()})));
        assertEquals(List.of("大豆@西库", "高粱@西库"), shown(report.filter("cqhf_materialqtr", null).filter("cqhf_stock", new Object[]{west.getPkValue()})));
        assertEquals(List.of("大豆@东库"), shown(report.filter("cqhf_stock", null).filter("cqhf_invschemeqtr", new Object[]{outsourced.getPkValue()})));
    }

    @Test
    void anUntouchedPeriodOrAnEmptyOrgStopsTheQueryWithItsTip() {
        // O2 has no cost account, so no default period is found and the query returns null with
        // the period tip. Clearing cqhf_org then gives the org tip, and the tips are checked in
        // the order raised.
        RequestContext.get().setOrgId(Data.save("bos_org", "number", "O2", "fisaccounting", true).getLong("id"));
        Report report = Reports.open("cqhf_receipt");
        assertNull(report.query());
        report.filter("cqhf_org", null);
        assertNull(report.query());

        assertEquals(List.of("查询期间为必填项！", "组织为必填项！"), report.view().tips());
    }
}
