package standin;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Stand-in host: write-back. When an operation (not delete) runs on target bills whose entry rows link
 * ({@code <entry>_lk}) to a source that has a write-back rule, {@code writeback.<src>.<tgt>} (plug-ins) and
 * {@code writeback.<src>.<tgt>.map} ({@code srcEntry.srcField=tgtEntry.tgtField}, comma separated: the source
 * field written = the target field summed), the host sums the target field per linked source row, calls
 * afterCalcWriteValue (the total, the value per source row, the op key), then sets the values left per
 * source row into the source field and saves the sources.
 */
public final class WriteBack {
    private WriteBack() {
    }

    public static void run(String tgt, String opKey, DynamicObject[] targets) {
        if ("delete".equals(opKey)) return;
        for (DynamicObject target : targets) {
            for (String src : sources(target)) {
                String rule = "writeback." + src + "." + tgt;
                for (String pair : Bindings.list(rule + ".map")) {
                    String[] written = pair.substring(0, pair.indexOf('=')).trim().split("\\.");
                    String[] read = pair.substring(pair.indexOf('=') + 1).trim().split("\\.");
                    writeBack(rule, src, tgt, opKey, target, written[0], written[1], read[0], read[1]);
                }
            }
        }
    }

    /** The source entities the target's entry rows link to. */
    private static Set<String> sources(DynamicObject target) {
        Set<String> out = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : target.standinValues().entrySet()) {
            String lk = e.getKey() + "_lk";
            for (DynamicObject row : rows(e.getValue())) {
                for (DynamicObject link : rows(row.standinValues().get(lk))) {
                    TableDefine define = EntityMetadataCache.standinTableDefine(link.getLong(lk + "_stableid"));
                    if (define != null) out.add(define.getEntityNumber());
                }
            }
        }
        return out;
    }

    private static List<DynamicObject> rows(Object value) {
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : List.of();
    }

    private static void writeBack(String rule, String src, String tgt, String opKey, DynamicObject target,
                                  String srcEntry, String srcField, String tgtEntry, String tgtField) {
        Long mainTable = EntityMetadataCache.loadTableDefine(src, src).getTableId();
        Long table = EntityMetadataCache.loadTableDefine(src, srcEntry).getTableId();
        String lk = tgtEntry + "_lk";
        Map<BFRowId, BigDecimal> values = new LinkedHashMap<>();
        BigDecimal total = BigDecimal.ZERO;
        for (DynamicObject row : rows(target.standinValues().get(tgtEntry))) {
            BigDecimal value = row.getBigDecimal(tgtField);
            boolean linked = false;
            for (DynamicObject link : rows(row.standinValues().get(lk))) {
                if (table.equals(link.getLong(lk + "_stableid"))) {
                    values.merge(new BFRowId(mainTable, table, link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid")), value, BigDecimal::add);
                    linked = true;
                }
            }
            if (linked) total = total.add(value);
        }
        if (values.isEmpty()) return;
        AfterCalcWriteValueEventArgs args = new AfterCalcWriteValueEventArgs(total, values);
        for (AbstractWriteBackPlugIn p : Bindings.create(rule, AbstractWriteBackPlugIn.class)) {
            p.standinInit(opKey, EntityMetadataCache.getDataEntityType(tgt), lk);
            p.afterCalcWriteValue(args);
        }
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        for (Map.Entry<BFRowId, BigDecimal> v : values.entrySet()) {
            DynamicObject bill = bills.computeIfAbsent(v.getKey().getBillId(), id -> Store.find(src, id));
            if (bill == null) continue;
            for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                if (row.getLong("id") == v.getKey().getEntryId()) row.set(srcField, v.getValue());
            }
        }
        for (DynamicObject bill : bills.values()) Store.save(bill);
    }
}
