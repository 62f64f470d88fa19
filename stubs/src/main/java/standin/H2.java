/*
 * Lazily opens one shared in-memory H2 connection, kept open by DB_CLOSE_DELAY=-1, creates
 * t_botp_tabledefine, and registers a callback that merges table defines into it, keyed by table
 * id.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in host: the in-memory H2 database behind raw SQL (every route). It holds the platform table
 * t_botp_tabledefine, filled from the stand-in's table defines; other tables hold what a driver puts there.
 */
public final class H2 {
    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
                try (Statement s = connection.createStatement()) {
                    s.execute("create table if not exists t_botp_tabledefine (ftableid bigint primary key, "
                            + "fmainentitykey varchar(100), fentrykey varchar(100))");
                }
                EntityMetadataCache.standinOnTableDefine(t -> {
                    try (PreparedStatement p = connection.prepareStatement(
                            "merge into t_botp_tabledefine (ftableid, fmainentitykey, fentrykey) values (?, ?, ?)")) {
                        p.setLong(1, t.getTableId());
                        p.setString(2, t.getEntityNumber());
                        p.setString(3, t.getEntityKey());
                        p.executeUpdate();
                    } catch (SQLException e) {
                        throw new IllegalStateException(e);
                    }
                });
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }
}
