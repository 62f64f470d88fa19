package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

/** Stand-in: deletes the matching objects from the store, giving their count. */
public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.headers(entity, filters, null)) {
            if (Store.delete(entity, o.getPkValue())) n++;
        }
        return n;
    }
}
