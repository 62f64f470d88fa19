package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in host: the push (conversion between bills). A rule is what plugins.properties binds for the pair:
 * {@code convert.<src>.<tgt>} (plug-ins) and {@code convert.<src>.<tgt>.map} ({@code targetField=sourceField},
 * comma separated; entry fields as {@code entry.field=srcEntry.field}; the source side may be an expression of
 * source fields, as {@code entry.a - entry.b} (standin.Expr); a header target field takes its value from the first
 * selected row). The plug-ins get beforeBuildRowCondition (a custom filter expression drops
 * the source rows that fail it; a bill left without rows fails with the filter's description),
 * afterBuildQueryParemeter, afterGetSourceData, afterFieldMapping and afterConvert. One target is built per
 * source bill: the same-named header fields, the mapped fields, billstatus A, and one entry row per selected
 * source entry row with its link row ({@code <entry>_lk}). A rule with {@code convert.<src>.<tgt>.merge=true} makes one
 * target of all the bills (the header from the first) and one entry row of all their rows, the mapped amounts
 * summed, with a link row per source row. pushAndSave runs the target's save operation and
 * records {@code botp_billtracker} rows (stableid, sbillid, ttableid, tbillid).
 */
public final class Convert {
    private static final Set<String> NOT_COPIED = Set.of("id", "billno", "billstatus");

    private Convert() {
    }

    public static ConvertOperationResult push(PushArgs args, boolean save) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        String rule = "convert." + src + "." + tgt;
        ConvertOperationResult result = new ConvertOperationResult();
        if (Bindings.get(rule) == null && Bindings.get(rule + ".map") == null) {
            return fail(result, new SourceBillReport(null, null), "没有" + src + "到" + tgt + "的转换规则");
        }
        List<AbstractConvertPlugIn> plugins = Bindings.create(rule, AbstractConvertPlugIn.class);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
        for (AbstractConvertPlugIn p : plugins) p.standinInit(EntityMetadataCache.getDataEntityType(src), tgtType);
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : Bindings.list(rule + ".map")) {
            map.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        }

        // the selection as a list hands it on: the bills, their chosen entry rows, each row with its bill number
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        Map<Long, Set<Long>> entryIds = new LinkedHashMap<>();
        String srcEntry = null;
        for (ListSelectedRow r : args.getSelectedRows()) {
            Long pk = Values.toLong(r.getPrimaryKeyValue());
            if (!bills.containsKey(pk)) bills.put(pk, Store.find(src, pk));
            DynamicObject bill = bills.get(pk);
            if (bill != null && (r.getBillNo() == null || r.getBillNo().isEmpty())) r.setBillNo(bill.getString("billno"));
            if (r.getEntryPrimaryKeyValue() != null) {
                entryIds.computeIfAbsent(pk, k -> new HashSet<>()).add(Values.toLong(r.getEntryPrimaryKeyValue()));
            }
            if (srcEntry == null && r.getEntryEntityKey() != null && !r.getEntryEntityKey().isEmpty()) srcEntry = r.getEntryEntityKey();
        }
        for (String path : map.values()) {
            for (DynamicObject bill : bills.values()) {
                if (srcEntry == null && bill != null && path.contains(".")
                        && bill.standinValues().get(path.substring(0, path.indexOf('.'))) instanceof DynamicObjectCollection) {
                    srcEntry = path.substring(0, path.indexOf('.'));
                }
            }
        }
        String tgtEntry = null;
        for (String field : map.keySet()) {
            if (tgtEntry == null && field.contains(".")) tgtEntry = field.substring(0, field.indexOf('.'));
        }

        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        for (AbstractConvertPlugIn p : plugins) p.beforeBuildRowCondition(condition);
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        for (AbstractConvertPlugIn p : plugins) p.afterBuildQueryParemeter(query);
        String filterText = condition.getCustFilterExpression();
        Expr filter = filterText == null || filterText.trim().isEmpty() ? null : Expr.parse(filterText.trim());

        List<DynamicObject> sources = new ArrayList<>();
        List<List<DynamicObject>> sourceRows = new ArrayList<>();
        List<SourceBillReport> reports = new ArrayList<>();
        for (Map.Entry<Long, DynamicObject> b : bills.entrySet()) {
            DynamicObject bill = b.getValue();
            SourceBillReport report = new SourceBillReport(b.getKey(), bill == null ? null : bill.getString("billno"));
            result.getBillReports().add(report);
            if (bill == null) {
                fail(result, report, "源单据不存在：" + b.getKey());
                continue;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (srcEntry != null) {
                Set<Long> ids = entryIds.get(b.getKey());
                for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                    if (ids == null || ids.contains(row.getLong("id"))) rows.add(row);
                }
            }
            if (rows.isEmpty()) rows.add(null);
            String entry = srcEntry;
            if (filter != null) rows.removeIf(row -> !filter.test(path -> row != null && path.startsWith(entry + ".")
                    ? Query.navigate(row, path.substring(entry.length() + 1)) : Query.navigate(bill, path)));
            if (rows.isEmpty()) {
                String desc = condition.getCustFilterDesc();
                fail(result, report, desc == null || desc.isEmpty() ? filterText.trim() : desc);
                continue;
            }
            sources.add(bill);
            sourceRows.add(rows);
            reports.add(report);
        }
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (String path : map.values()) fields.put(path, new DynamicProperty(path));
        AfterGetSourceDataEventArgs sourceData = new AfterGetSourceDataEventArgs(sources, fields);
        for (AbstractConvertPlugIn p : plugins) p.afterGetSourceData(sourceData);

        // the source bills of each target: one each, or all of them in one when the rule merges (one entry row of all their rows)
        boolean merge = Boolean.parseBoolean(Bindings.get(rule + ".merge"));
        List<List<Integer>> groups = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            if (!merge || groups.isEmpty()) groups.add(new ArrayList<>());
            groups.get(groups.size() - 1).add(i);
        }
        List<DynamicObject> targets = new ArrayList<>();
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < groups.size(); i++) {
            int lead = groups.get(i).get(0);
            DynamicObject bill = sources.get(lead);
            DynamicObject target = new DynamicObject(tgtType);
            for (Map.Entry<String, Object> e : bill.standinValues().entrySet()) {
                if (!NOT_COPIED.contains(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection)) target.set(e.getKey(), e.getValue());
            }
            target.set("billstatus", "A");
            for (Map.Entry<String, String> m : map.entrySet()) {
                if (!m.getKey().contains(".")) target.set(m.getKey(), value(bill, srcEntry, sourceRows.get(lead).get(0), m.getValue()));
            }
            if (tgtEntry != null) {
                String lk = tgtEntry + "_lk";
                DynamicObject targetRow = null;
                for (int j : groups.get(i)) {
                    DynamicObject source = sources.get(j);
                    for (DynamicObject row : sourceRows.get(j)) {
                        boolean first = targetRow == null || !merge;
                        if (first) targetRow = target.getDynamicObjectCollection(tgtEntry).addNew();
                        for (Map.Entry<String, String> m : map.entrySet()) {
                            if (m.getKey().startsWith(tgtEntry + ".")) {
                                String field = m.getKey().substring(tgtEntry.length() + 1);
                                Object value = value(source, srcEntry, row, m.getValue());
                                targetRow.set(field, first ? value : sum(targetRow.get(field), value));
                            }
                        }
                        DynamicObject link = targetRow.getDynamicObjectCollection(lk).addNew();
                        link.set(lk + "_stableid", EntityMetadataCache.loadTableDefine(src, row == null ? src : srcEntry).getTableId());
                        link.set(lk + "_sbillid", source.getPkValue());
                        link.set(lk + "_sid", row == null ? source.getPkValue() : row.getPkValue());
                    }
                }
            }
            targets.add(target);
            set.standinAdd(tgt, new ExtendedDataEntity(target, i));
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set);
        for (AbstractConvertPlugIn p : plugins) p.afterFieldMapping(mapped);
        AfterConvertEventArgs converted = new AfterConvertEventArgs(set);
        for (AbstractConvertPlugIn p : plugins) p.afterConvert(converted);

        if (save && !targets.isEmpty()) {
            OperationResult saved = Operations.run(tgt, "save", targets.toArray(new DynamicObject[0]), OperateOption.create());
            if (!saved.isSuccess()) {
                for (SourceBillReport report : reports) fail(result, report, saved.getMessage());
                return result;
            }
            Long sourceTable = EntityMetadataCache.loadTableDefine(src, src).getTableId();
            Long targetTable = EntityMetadataCache.loadTableDefine(tgt, tgt).getTableId();
            for (int i = 0; i < targets.size(); i++) {
                for (int j : groups.get(i)) {
                    Data.save("botp_billtracker", "stableid", sourceTable, "sbillid", sources.get(j).getPkValue(),
                            "ttableid", targetTable, "tbillid", targets.get(i).getPkValue());
                }
                result.getTargetBillIds().add(targets.get(i).getPkValue());
            }
        }
        return result;
    }

    /** A push from a list: the selected bills, whole, pushed and saved as a user does with the list's push button. */
    public static ConvertOperationResult pushSelected(String src, String tgt, Object... pks) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(src);
        args.setTargetEntityNumber(tgt);
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            args.getSelectedRows().add(row);
        }
        return push(args, true);
    }

    /**
     * A mapped source value (a field or an expression of fields): a field from the source entry row when it names the
     * source entry, else from the header.
     */
    private static Object value(DynamicObject bill, String srcEntry, DynamicObject row, String path) {
        return Expr.parse(path).eval(p -> row != null && p.startsWith(srcEntry + ".") ? row.get(p.substring(srcEntry.length() + 1)) : bill.get(p));
    }

    /** Two mapped values of merged rows: amounts add up; anything else keeps the first. */
    private static Object sum(Object first, Object next) {
        return first instanceof BigDecimal && next instanceof BigDecimal ? ((BigDecimal) first).add((BigDecimal) next) : first;
    }

    private static ConvertOperationResult fail(ConvertOperationResult result, SourceBillReport report, String message) {
        if (!result.getBillReports().contains(report)) result.getBillReports().add(report);
        report.setFailMessage(message);
        result.setSuccess(false);
        return result;
    }
}
