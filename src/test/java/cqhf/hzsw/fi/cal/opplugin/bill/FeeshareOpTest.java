/*
 * Checks the voucher write-back for cal_feerecord. Creating a voucher for bill 1 writes its number
 * into fk_cqhf_voucherbillno, and deleting that voucher clears the column to an empty string. Bill
 * 2 stays null throughout.
 */
package cqhf.hzsw.fi.cal.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.Voucher;
import kd.bos.ext.fi.ai.VoucherOperation;
import standin.H2;
import standin.Store;
import standin.Vouchers;

class FeeshareOpTest {
    @BeforeEach
    void setUp() throws Exception {
        Store.reset();
        // The table is dropped and rebuilt with two rows of null numbers before each test, so
        // every test starts from the same data.
        try (Statement s = H2.connection().createStatement()) {
            s.execute("drop table if exists t_cal_feerecord");
            s.execute("create table t_cal_feerecord (fid bigint primary key, fk_cqhf_voucherbillno varchar(40))");
            s.execute("insert into t_cal_feerecord values (1, null), (2, null)");
        }
    }

    private static List<Object> flags() {
        List<Object> out = new ArrayList<>();
        // Ordering by fid keeps list position tied to the bill: index 0 is bill 1 and index 1 is
        // bill 2.
        DataSet rows = DB.queryDataSet("test", DBRoute.of("cal"), "select fk_cqhf_voucherbillno from t_cal_feerecord order by fid");
        for (Row r : rows) out.add(r.get("fk_cqhf_voucherbillno"));
        return out;
    }

    @Test
    void voucherCreateWritesAndDeleteClearsTheBillsVoucherNumber() {
        Vouchers.writeBack(VoucherOperation.Create, "cal_feerecord", Map.of(1L, new Voucher("记-0001")));
        assertEquals(Arrays.asList("记-0001", null), flags());

        Vouchers.writeBack(VoucherOperation.Delete, "cal_feerecord", Map.of(1L, new Voucher("记-0001")));
        // Delete writes an empty string, not null, which is why bill 1 now differs from the
        // untouched bill 2.
        assertEquals(Arrays.asList("", null), flags());
    }
}
