package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.H2;

/** Stand-in: raw SQL, run as written on the in-memory H2 database. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        try (PreparedStatement p = H2.connection().prepareStatement(sql); ResultSet rs = p.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> fields = new ArrayList<>();
            // Labels are lowercased because H2 reports unquoted column names in upper case.
            for (int i = 1; i <= md.getColumnCount(); i++) fields.add(md.getColumnLabel(i).toLowerCase());
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] r = new Object[fields.size()];
                for (int i = 0; i < r.length; i++) r[i] = rs.getObject(i + 1);
                rows.add(r);
            }
            return new DataSet(fields, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement p = H2.connection().prepareStatement(sql)) {
            for (Object[] row : params) {
                for (int i = 0; i < row.length; i++) p.setObject(i + 1, row[i]);
                p.addBatch();
            }
            return p.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
