package kd.scmc.pm.report.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.scmc.pm.utils.DateUtil;

/**
 * Stand-in of the platform's purchase-application report helper: the purchase-application filters of the
 * filter panel ({@code org}, {@code startdate}, {@code enddate}) and the select lists of the downstream
 * bills. Bill-entry keys are {@code concat(to_char(id), to_char(billentry.id))}; the key of an entry's
 * source entry is built the same way from {@code billentry.srcbillid}/{@code billentry.srcbillentryid}.
 */
public class PurApplyRptHelper {
    private static final String KEY = "concat(to_char(id),to_char(billentry.id))";
    private static final String SRC = "concat(to_char(billentry.srcbillid),to_char(billentry.srcbillentryid))";

    public static List<QFilter> getFilters(FilterInfo filterInfo) {
        List<QFilter> filters = new ArrayList<>();
        Object org = filterInfo.getValue("org");
        if (org instanceof DynamicObject) filters.add(new QFilter("org.id", "=", ((DynamicObject) org).getPkValue()));
        if (filterInfo.getDate("startdate") != null) {
            filters.add(new QFilter("biztime", ">=", DateUtil.getStartOrEndDate(filterInfo.getDate("startdate"), false)));
        }
        if (filterInfo.getDate("enddate") != null) {
            filters.add(new QFilter("biztime", "<=", DateUtil.getStartOrEndDate(filterInfo.getDate("enddate"), true)));
        }
        return filters;
    }

    /** Purchase contract entries made from purchase-application entries. */
    public static String getSelectField2Conm() {
        return "billno as conmbillno,biztime as conmbiztime,billentry.qty as conmqty,billentry.unit as conmunit,"
                + KEY + " as conmid," + SRC + " as srcbillid";
    }

    /** Purchase order entries. */
    public static String getSelectField2orderbill() {
        return "billno as pobillno,billentry.qty as poqty,billentry.unit as pounit,biztime as pobiztime,supplier as posupplier,"
                + SRC + " as srcbillid," + KEY + " as poid";
    }

    /** Receipt notice entries made from purchase order entries. */
    public static String getSelectField2PurReceiveNotice() {
        return "billno as purrecnocbillno,billentry.qty as purrecnocqty,billentry.unit as purrecnocunit,"
                + KEY + " as purrnid," + SRC + " as poid";
    }

    /** Purchase receive entries (made from purchase order or receipt notice entries). */
    public static String getSelectField2PurReceivebill() {
        return "billno as purreceivebillno,billentry.qty as purreceiveqty,billentry.unit as purreceiveunit,"
                + KEY + " as purreceiveid," + SRC + " as srcbillid," + SRC + " as poid";
    }

    /** Refund application entries made from purchase order entries. */
    public static String getSelectField2ReFundApply() {
        return "billno as refundapplyno,billentry.qty as refundapplyqty,billentry.unit as refundapplyunit,"
                + KEY + " as refunid," + SRC + " as poid";
    }
}
