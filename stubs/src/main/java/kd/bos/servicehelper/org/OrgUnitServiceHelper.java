package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Stand-in: org structure queries over the store entity {@code bos_org_structure} (fields {@code view}: the
 * structure view number, {@code org} and {@code parent}: references to {@code bos_org}).
 */
public class OrgUnitServiceHelper {
    /** The ids of all orgs below the given ones in the view (children, grandchildren, ...), with them if asked. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> structure = new ArrayList<>();
        for (DynamicObject s : Store.all("bos_org_structure")) {
            if (s.getLong("view") == viewType) structure.add(s);
        }
        List<Long> out = new ArrayList<>();
        if (includeSelf) out.addAll(orgIds);
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject s : structure) {
                long org = s.getLong("org.id");
                if (level.contains(s.getLong("parent.id")) && !out.contains(org)) next.add(org);
            }
            out.addAll(next);
            level = next;
        }
        return out;
    }
}
