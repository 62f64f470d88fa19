package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

/** Stand-in: base-data control; the base data an org may use are those it created ({@code createorg}). */
public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
