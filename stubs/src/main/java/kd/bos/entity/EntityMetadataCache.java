package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.Metadata;

/**
 * Stand-in: the entity types and table defines, made on first use; a type gets the properties the form
 * metadata declares (standin.Metadata) and is made afresh after {@link #standinReset}. Table defines are kept for the JVM.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new LinkedHashMap<>();
    private static final Map<String, TableDefine> TABLES = new LinkedHashMap<>();
    private static final List<Consumer<TableDefine>> LISTENERS = new ArrayList<>();
    private static long tableSeq = 1000L;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            type = new MainEntityType(entity);
            TYPES.put(entity, type);
            Metadata.declare(type);
        }
        return type;
    }

    /** Forgets the types, with what they learned from data (the store's reset). */
    public static synchronized void standinReset() {
        TYPES.clear();
    }

    /** The table define of an entity's header ({@code entryKey} = the entity) or of one of its entries. */
    public static synchronized TableDefine loadTableDefine(String entity, String entryKey) {
        String key = entity + "/" + entryKey;
        TableDefine t = TABLES.get(key);
        if (t == null) {
            t = new TableDefine(++tableSeq, entity, entryKey);
            TABLES.put(key, t);
            for (Consumer<TableDefine> l : LISTENERS) l.accept(t);
        }
        return t;
    }

    /** The table define with this id, or null. */
    public static synchronized TableDefine standinTableDefine(long tableId) {
        for (TableDefine t : TABLES.values()) {
            if (t.getTableId() == tableId) return t;
        }
        return null;
    }

    /** Hands every table define, present and future, to the listener (the H2 mirror). */
    public static synchronized void standinOnTableDefine(Consumer<TableDefine> listener) {
        TABLES.values().forEach(listener);
        LISTENERS.add(listener);
    }
}
