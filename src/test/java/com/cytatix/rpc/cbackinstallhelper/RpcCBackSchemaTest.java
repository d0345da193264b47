/*
 * Three ordered tests share one database and build on each other's state. The first deletes the
 * install dir and runs create. The second inserts rows with empty dates and runs update. The third
 * checks that an update with a bad password changes nothing. Between calls to RpcCBackSchema the
 * database is opened embedded, and each test ends with shutdown so the server can open the files
 * again.
 */
package com.cytatix.rpc.cbackinstallhelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Runs both jobs on the Derby server that stubs/cmd starts, and reads the database back through
 * Derby's embedded driver (derby.system.home is the install dir) while the server is stopped.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RpcCBackSchemaTest {

    /**
     * Ends at the password so each use appends it; shutdown appends its own option after the
     * password.
     */
    private static final String DB = "jdbc:derby:db/rpccentral;user=rpc;password=";
    /**
     * CREATED fills every created or scan column; SET marks values that update must leave
     * untouched.
     */
    private static final Timestamp CREATED = Timestamp.valueOf("2019-01-01 00:00:00");
    private static final Timestamp SET = Timestamp.valueOf("2022-01-01 00:00:00");
    private static final List<String> TABLES = List.of("site", "zone", "rack", "module");

    /**
     * Binds the values in order from parameter 1. For a query it returns the first column of every
     * row; for an insert or update, execute returns false and the list stays empty, so one helper
     * serves both.
     */
    private static List<Object> column(Connection conn, String sql, Object... values) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            ps.setObject(i + 1, values[i]);
        }
        List<Object> column = new ArrayList<>();
        if (ps.execute()) {
            ResultSet rs = ps.getResultSet();
            while (rs.next()) {
                column.add(rs.getObject(1));
            }
        }
        return column;
    }

    /** Frees the database for the server; Derby answers a shutdown with an SQLException. */
    private static void shutdown() {
        // assertThrows also fails the test if the shutdown unexpectedly returns a connection.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(DB + "s3cret;shutdown=true"));
    }

    @Test
    @Order(1)
    void createMakesDatabaseWithPasswordAndSeedsAdmin() throws Exception {
        Path dir = Path.of(EnvVariables.getInstallDir());
        if (Files.exists(dir)) {
            // The reverse sort puts children before their parents, since File.delete can't remove
            // a directory that still has entries.
            Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        Files.createDirectories(dir);
        // A mixed-case email, so the later lookup by the lower-case form shows that create stored
        // a lower-case copy.
        AdminUser.getUser().setEmail("Admin@example.com");
        AdminUser.getUser().setPassword("adminpw");
        RpcCBackSchema.create("s3cret");

        // A wrong password must be refused, which shows create turned on authentication for the
        // user rpc.
        assertThrows(SQLException.class, () -> DriverManager.getConnection(DB + "wrong"));
        try (Connection conn = DriverManager.getConnection(DB + "s3cret")) {
            String sql = "select u.password from rpc_user u join userrole ur on ur.user_id = u.id"
                    + " join role r on r.id = ur.role_id where r.name = ? and u.lowerCaseEmail = ? and u.enabled";
            List<Object> password = column(conn, sql, "admin", "admin@example.com");
            // Exactly one enabled user with the admin role, and its stored password matches
            // adminpw only as a BCrypt hash.
            assertEquals(1, password.size());
            assertTrue(new BCryptPasswordEncoder().matches("adminpw", (String) password.get(0)));
        }
        shutdown();
    }

    @Test
    @Order(2)
    void updateFillsOnlyMissingValuesAndAddsNoDuplicates() throws Exception {
        try (Connection conn = DriverManager.getConnection(DB + "s3cret")) {
            String insert = "insert into conn (id, scanTS, changeTS) values (?, ?, ?), (?, ?, ?)";
            // Row 1 has a null changeTS and row 2 has SET; after the update, row 1 should equal
            // its scanTS while row 2 stays unchanged.
            column(conn, insert, 1, CREATED, null, 2, CREATED, SET);
            for (String table : TABLES) {
                insert = "insert into " + table + " (id, dateCreated, dateModified, dateSync) values (?, ?, ?, ?), (?, ?, ?, ?)";
                // In each table, row 1 has only dateCreated, while row 2 has all three dates.
                column(conn, insert, 1, CREATED, null, null, 2, CREATED, SET, SET);
            }
        }
        // The embedded database must be shut down before update, or the server can't open it.
        shutdown();
        RpcCBackSchema.update("s3cret");

        try (Connection conn = DriverManager.getConnection(DB + "s3cret")) {
            assertEquals(List.of(CREATED, SET), column(conn, "select changeTS from conn order by id"));
            for (String table : TABLES) {
                assertEquals(List.of(CREATED, SET), column(conn, "select dateModified from " + table + " order by id"));
                List<Object> dateSync = column(conn, "select dateSync from " + table + " order by id");
                // Row 1's empty dateSync gets a time after SET, while row 2's stays SET.
                assertTrue(((Timestamp) dateSync.get(0)).after(SET));
                assertEquals(SET, dateSync.get(1));
            }
            // A second run must not seed the admin again, so each authentication table still holds
            // one row.
            for (String table : List.of("role", "rpc_user", "userrole")) {
                assertEquals(List.of(1), column(conn, "select count(*) from " + table));
            }
        }
        shutdown();
    }

    @Test
    @Order(3)
    void updateWithWrongPasswordChangesNothingAndStopsServer() throws Exception {
        try (Connection conn = DriverManager.getConnection(DB + "s3cret")) {
            // Empties row 1 again, so a successful update would show up as a filled value.
            column(conn, "update conn set changeTS = null where id = ?", 1);
        }
        shutdown();
        RpcCBackSchema.update("wrong");

        // Nothing listens on the Derby network port afterwards, so the failed update left the
        // server stopped.
        assertThrows(ConnectException.class, () -> new Socket("localhost", 1527).close());
        try (Connection conn = DriverManager.getConnection(DB + "s3cret")) {
            // Row 1 is still null, so nothing was written; Arrays.asList is used because List.of
            // rejects null.
            assertEquals(Arrays.asList(null, SET), column(conn, "select changeTS from conn order by id"));
        }
        shutdown();
    }
}
