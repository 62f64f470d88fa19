package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.TableDefine;
import standin.Store;

/**
 * Stand-in: reads the links between bills from the link store ({@code botp_billtracker}: stableid, sbillid,
 * ttableid, tbillid; table ids from the table defines).
 */
public class BFTrackerServiceHelper {
    /**
     * The bills made from the given source bills, by target entity. A target entity with links appears even
     * when its linked bills no longer exist; its set then holds only the bills that still do.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String srcEntity, Long[] srcBillIds) {
        long sourceTable = EntityMetadataCache.loadTableDefine(srcEntity, srcEntity).getTableId();
        List<Long> ids = Arrays.asList(srcBillIds);
        Map<String, HashSet<Long>> out = new HashMap<>();
        for (DynamicObject link : Store.all("botp_billtracker")) {
            if (link.getLong("stableid") != sourceTable || !ids.contains(link.getLong("sbillid"))) continue;
            TableDefine target = EntityMetadataCache.standinTableDefine(link.getLong("ttableid"));
            if (target == null) continue;
            HashSet<Long> bills = out.computeIfAbsent(target.getEntityNumber(), k -> new HashSet<>());
            if (Store.find(target.getEntityNumber(), link.getLong("tbillid")) != null) bills.add(link.getLong("tbillid"));
        }
        return out;
    }
}
