package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in host: the one in-memory store of the JVM, keyed by entity number. It keeps deep copies in which
 * references are ids, resolved again on every load; loads give copies. Ids come from one sequence. It counts
 * the saves, so that an operation can tell the objects saved during it (standin.Operations).
 */
public final class Store {
    private static final Map<String, LinkedHashMap<Long, DynamicObject>> TABLES = new HashMap<>();
    private static final Map<Long, String> OWNER = new HashMap<>();
    private static long seq = 100000L;
    private static long saves;
    private static final Map<Long, Long> SAVED = new HashMap<>();
    private static final int DEPTH = 6;

    private Store() {
    }

    /** A stored reference to another stored object. */
    private record Ref(long id) {
    }

    public static synchronized long newId() {
        return ++seq;
    }

    /** Empties the store and forgets what the entity types learned from data (declared metadata stays). */
    public static synchronized void reset() {
        TABLES.clear();
        OWNER.clear();
        SAVED.clear();
        EntityMetadataCache.standinReset();
    }

    private static long id(DynamicObject o) {
        Long id = Values.toLong(o.standinValues().get("id"));
        return id == null ? 0L : id;
    }

    /** Upserts a deep copy of the object; new objects and new entry rows get ids (on the given object too). */
    public static synchronized void save(DynamicObject o) {
        String entity = o.getDataEntityType().getMainEntityName();
        long id = id(o);
        if (id == 0L) {
            id = newId();
            o.set("id", id);
        }
        assignRowIds(o);
        LinkedHashMap<Long, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject stored = table.get(id);
        if (stored == null) stored = new DynamicObject(o.getDataEntityType());
        for (Map.Entry<String, Object> e : o.standinValues().entrySet()) {
            stored.standinValues().put(e.getKey(), keep(storeForm(e.getValue(), 0), stored.standinValues().get(e.getKey())));
        }
        table.put(id, stored);
        OWNER.put(id, entity);
        SAVED.put(id, ++saves);
    }

    /** The count of saves so far. */
    public static synchronized long saves() {
        return saves;
    }

    /** Whether the object with this id was saved after the first {@code count} saves. */
    public static synchronized boolean savedAfter(Object id, long count) {
        Long key = Values.toLong(id);
        return key != null && SAVED.getOrDefault(key, 0L) > count;
    }

    /** Entry rows saved again keep the fields they had in the store that the saved copy does not hold. */
    private static Object keep(Object now, Object before) {
        if (!(now instanceof List) || !(before instanceof List)) return now;
        for (Object row : (List<?>) now) {
            Map<String, Object> values = ((DynamicObject) row).standinValues();
            for (Object old : (List<?>) before) {
                if (id((DynamicObject) row) == 0L || id((DynamicObject) row) != id((DynamicObject) old)) continue;
                for (Map.Entry<String, Object> f : ((DynamicObject) old).standinValues().entrySet()) {
                    values.put(f.getKey(), values.containsKey(f.getKey()) ? keep(values.get(f.getKey()), f.getValue()) : f.getValue());
                }
            }
        }
        return now;
    }

    private static void assignRowIds(DynamicObject o) {
        for (Object v : o.standinValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (id(row) == 0L) row.set("id", newId());
                    assignRowIds(row);
                }
            }
        }
    }

    private static Object storeForm(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (OWNER.containsKey(id(ref)) || depth > DEPTH) return new Ref(id(ref));
            return copyInto(new DynamicObject(ref.getDataEntityType()), ref, depth + 1);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            List<DynamicObject> list = new ArrayList<>();
            for (DynamicObject row : rows) list.add(copyInto(new DynamicObject(row.getDataEntityType()), row, depth + 1));
            for (DynamicObject row : rows.standinHidden()) list.add(copyInto(new DynamicObject(row.getDataEntityType()), row, depth + 1));
            return list;
        }
        return v;
    }

    private static DynamicObject copyInto(DynamicObject target, DynamicObject source, int depth) {
        for (Map.Entry<String, Object> e : source.standinValues().entrySet()) {
            target.standinValues().put(e.getKey(), storeForm(e.getValue(), depth));
        }
        return target;
    }

    /** A loaded copy: references resolved from the store, entries as collections. */
    private static DynamicObject materialize(DynamicObject stored, DynamicObjectType type, int depth) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : stored.standinValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof Ref) {
                v = depth < DEPTH ? load(((Ref) v).id(), depth + 1) : null;
            } else if (v instanceof DynamicObject) {
                v = materialize((DynamicObject) v, ((DynamicObject) v).getDataEntityType(), depth + 1);
            } else if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.entryType(e.getKey()), o);
                for (Object row : (List<?>) v) {
                    rows.add(materialize((DynamicObject) row, rows.getDynamicObjectType(), depth + 1));
                }
                v = rows;
            }
            type.learn(e.getKey(), v);
            o.standinValues().put(e.getKey(), v);
        }
        return o;
    }

    private static synchronized DynamicObject load(long id, int depth) {
        String entity = OWNER.get(id);
        if (entity == null) return null;
        DynamicObject stored = TABLES.get(entity).get(id);
        return stored == null ? null : materialize(stored, EntityMetadataCache.getDataEntityType(entity), depth);
    }

    /** The stored object with this id, whatever its entity, or null. */
    public static DynamicObject find(Object id) {
        Long key = Values.toLong(id);
        return key == null ? null : load(key, 0);
    }

    /** The stored object of this entity with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        Long key = Values.toLong(id);
        return key != null && entity.equals(OWNER.get(key)) ? load(key, 0) : null;
    }

    /** Loaded copies of every stored object of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (Long id : TABLES.getOrDefault(entity, new LinkedHashMap<>()).keySet()) list.add(load(id, 0));
        return list;
    }

    public static synchronized boolean delete(String entity, Object id) {
        Long key = Values.toLong(id);
        LinkedHashMap<Long, DynamicObject> table = TABLES.get(entity);
        if (key == null || table == null || table.remove(key) == null) return false;
        OWNER.remove(key);
        return true;
    }

    /** What a reference field of the entity (null: any) holds when set to this value: the object, or the stored object with that id. */
    public static Object reference(Object value, String entity) {
        if (value == null || value instanceof DynamicObject) return value;
        Long key = Values.toLong(value);
        return key == null || key == 0L ? null : entity == null ? find(key) : find(entity, key);
    }

    /** The stored objects of the entity with these pks: what a multi-select base-data field picked by them holds. */
    public static DynamicObjectCollection references(Object[] pks, String entity) {
        DynamicObjectCollection picked = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entity), null);
        for (Object pk : pks) {
            Object o = reference(pk, entity);
            if (o != null) picked.add((DynamicObject) o);
        }
        return picked;
    }

    /** A deep copy (entries copied, references shared); with clearIds the copy and its rows have no ids. */
    public static DynamicObject copy(DynamicObject source, boolean clearIds) {
        DynamicObject o = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> e : source.standinValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), o);
                for (DynamicObject row : (DynamicObjectCollection) v) rows.add(copy(row, clearIds));
                v = rows;
            }
            if (!(clearIds && "id".equals(e.getKey()))) o.standinValues().put(e.getKey(), v);
        }
        return o;
    }
}
