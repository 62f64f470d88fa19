package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;
import standin.Values;

/**
 * Stand-in: reads the links between bills: the {@code botp_billtracker} records (stableid, sbillid, ttableid,
 * tbillid) for bills, and the entry link rows ({@code <entry>_lk}: _stableid, _sbillid, _sid) for rows.
 */
public class BFTrackerServiceHelper {
    /**
     * The bills made from these bills of the entity, by target entity number. A target entity with links
     * appears even when its linked bills no longer exist; its set then holds only the bills that still do.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] billIds) {
        return linked(entity, billIds, "stableid", "sbillid", "ttableid", "tbillid");
    }

    /** The bills these bills of the entity were made from, by source entity number. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        return linked(entity, billIds, "ttableid", "tbillid", "stableid", "sbillid");
    }

    private static Map<String, HashSet<Long>> linked(String entity, Long[] billIds, String table, String bill, String otherTable, String otherBill) {
        Map<String, HashSet<Long>> out = new HashMap<>();
        QFilter filter = new QFilter(table, "=", EntityMetadataCache.loadTableDefine(entity, entity).getTableId())
                .and(new QFilter(bill, "in", billIds));
        for (DynamicObject t : QueryServiceHelper.query("botp_billtracker", otherTable + "," + otherBill, new QFilter[]{filter})) {
            TableDefine define = EntityMetadataCache.standinTableDefine(t.getLong(otherTable));
            if (define == null) continue;
            HashSet<Long> bills = out.computeIfAbsent(define.getEntityNumber(), k -> new HashSet<>());
            if (Store.find(define.getEntityNumber(), t.getLong(otherBill)) != null) bills.add(t.getLong(otherBill));
        }
        return out;
    }

    /** For each of these entry rows of the entity, its node with the tree of the source rows it was made from. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entity, String entryKey, Long[] entryIds) {
        List<BFRowLinkUpNode> nodes = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(entryKey + ".id", "in", entryIds)})) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                nodes.add(node(EntityMetadataCache.loadTableDefine(entity, entryKey), Values.toLong(bill.getPkValue()), row, 0));
            }
        }
        return nodes;
    }

    private static BFRowLinkUpNode node(TableDefine table, Long billId, DynamicObject row, int depth) {
        Long mainTable = EntityMetadataCache.loadTableDefine(table.getEntityNumber(), table.getEntityNumber()).getTableId();
        BFRowLinkUpNode node = new BFRowLinkUpNode(new BFRowId(mainTable, table.getTableId(), billId, Values.toLong(row.getPkValue())));
        String lk = table.getEntityKey() + "_lk";
        if (depth > 20 || !(row.standinValues().get(lk) instanceof List)) return node;
        for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
            TableDefine source = EntityMetadataCache.standinTableDefine(link.getLong(lk + "_stableid"));
            DynamicObject sourceBill = source == null ? null : Store.find(source.getEntityNumber(), link.get(lk + "_sbillid"));
            if (sourceBill == null) continue;
            DynamicObject sourceRow = null;
            if (source.getEntityKey().equals(source.getEntityNumber())) {
                sourceRow = sourceBill;
            } else {
                for (DynamicObject r : sourceBill.getDynamicObjectCollection(source.getEntityKey())) {
                    if (r.getLong("id") == link.getLong(lk + "_sid")) sourceRow = r;
                }
            }
            if (sourceRow != null) node.getSourceNodes().add(node(source, link.getLong(lk + "_sbillid"), sourceRow, depth + 1));
        }
        return node;
    }
}
