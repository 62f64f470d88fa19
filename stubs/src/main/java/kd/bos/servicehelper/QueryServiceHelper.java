package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Query;

/** Stand-in: flat-row queries over the in-memory store (one row per matching entry row). */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : Query.rows(entity, selectFields, filters, orderBy)) {
            if (top >= 0 && out.size() >= top) break;
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                type.learn(e.getKey(), e.getValue());
                o.standinValues().put(e.getKey(), e.getValue());
            }
            out.add(o);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String> fields = new ArrayList<>();
        for (Query.Item i : Query.items(selectFields)) fields.add(i.key);
        List<Map<String, Object>> rows = Query.rows(entity, selectFields, filters, orderBy);
        if (top >= 0 && rows.size() > top) rows = rows.subList(0, top);
        return DataSet.ofMaps(fields, rows);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.headers(entity, filters, null).isEmpty();
    }
}
