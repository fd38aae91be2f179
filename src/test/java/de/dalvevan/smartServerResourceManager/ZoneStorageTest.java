/*
 * Checks that zones defined and removed by command reach an SQLite file or a MySQL table and
 * survive a reload and a restart. It also checks that storage errors are reported to the player
 * and the console, that a MySQL connection or table failure disables the plugin, and that an
 * unknown storage type falls back to YAML. Both database tests share one scenario and differ only
 * in their config and in how rows reads the table back through JDBC. The MySQL tests need the
 * database named in MYSQL_URL to be reachable.
 */
package de.dalvevan.smartServerResourceManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneStorageTest {
    // Die Datenbank und der Benutzer, die .ci/run in MariaDB anlegt
    private static final String MYSQL_URL = "jdbc:mysql://localhost:3306/ssrm_test?useSSL=false&allowPublicKeyRetrieval=true";
    /**
     * With table-prefix ssrm_, the plugin's table is ssrm_zones, the name the SQL below uses.
     */
    private static final String[] MYSQL = {"type: mysql", "database: ssrm_test", "username: ssrm", "password: ssrm", "table-prefix: ssrm_"};

    @Test
    void sqliteKeepsZonesAcrossReloadAndRestart(@TempDir Path root) throws Exception {
        StandInServer.config(root, "type: sqlite");
        // Rows are read straight from zones.db in the plugin's data folder, the file the SQLite
        // storage is expected to write.
        keepsZonesAcrossReloadAndRestart(root, "SQLite",
                () -> DriverManager.getConnection("jdbc:sqlite:" + StandInServer.dataFolder(root).resolve("zones.db")));
    }

    @Test
    void mysqlKeepsZonesAcrossReloadAndRestart(@TempDir Path root) throws Exception {
        StandInServer.config(root, MYSQL);
        // Dropping the table first keeps rows from an earlier run out of the row assertions.
        mysql("DROP TABLE IF EXISTS ssrm_zones");
        keepsZonesAcrossReloadAndRestart(root, "MySQL", () -> DriverManager.getConnection(MYSQL_URL, "ssrm", "ssrm"));
    }

    private static void mysql(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "ssrm", "ssrm")) {
            connection.createStatement().execute(sql);
        }
    }

    @Test
    void mysqlErrorsWhileSavingOrLoadingAreReportedAsFailures(@TempDir Path root) throws Exception {
        StandInServer.config(root, MYSQL);
        // The positions are set before the table is dropped, so define gets past its position
        // checks and fails only in storage.
        StandInServer server = new StandInServer(root).send("join Alice", "op Alice", "as Alice ssrm pos1", "as Alice ssrm pos2");
        server.await("Position 2 set");
        mysql("DROP TABLE ssrm_zones");

        String out = server.send("as Alice ssrm define box 5", "ssrm reload").stop();

        assertTrue(out.contains("[Alice] Failed to define zone 'box'. Check console for details."), out);
        assertTrue(out.contains("Failed to load zones from MySQL storage."), out);
        assertEquals(1, out.split("Successfully loaded 0 zones").length - 1, out); // nur beim Start
    }

    /**
     * A functional interface of its own, because a Supplier cannot throw the SQLException that
     * opening a connection may throw.
     */
    private interface Database {
        Connection open() throws SQLException;
    }

    private static void keepsZonesAcrossReloadAndRestart(Path root, String type, Database database) throws Exception {
        // Alice sets pos1 at 0,64,0 and pos2 at 4,66,4, so the row must hold those corners with VD
        // 5, SD 4 and priority 2.
        String out = StandInServer.run(root, "join Alice world 0 64 0", "op Alice", "as Alice ssrm pos1", "move Alice 4 66 4",
                "as Alice ssrm pos2", "as Alice ssrm define box 5 4 2", "ssrm reload", "ssrm list");

        assertTrue(out.contains("Using " + type + " for zone storage."), out);
        assertTrue(out.contains("Zone 'box' defined successfully using " + type + " storage."), out);
        // The list header directly after the reload reply shows one zone read back from storage.
        assertTrue(out.contains("reloaded successfully using " + type + " storage.\n--- Defined SSRM Zones (1) ---"), out);
        assertEquals(List.of("box world 0.0 64.0 0.0 4.0 66.0 4.0 5 4 2"), rows(database));

        // A second server on the same root acts as a restart: the zone must come from storage, and
        // remove must delete its row.
        out = StandInServer.run(root, "ssrm list", "ssrm remove box");

        assertTrue(out.contains("- box (World: world, VD: 5, SD: 4, Prio: 2)"), out);
        assertTrue(out.contains("Zone 'box' removed successfully from " + type + " storage."), out);
        assertEquals(List.of(), rows(database));
    }

    /**
     * Formats each row like the zones() lines, with coordinates as doubles, so 0 reads 0.0.
     */
    private static List<String> rows(Database database) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = database.open();
             ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM ssrm_zones")) {
            while (rs.next()) {
                rows.add(String.join(" ", rs.getString("name"), rs.getString("world_name"),
                        "" + rs.getDouble("min_x"), "" + rs.getDouble("min_y"), "" + rs.getDouble("min_z"),
                        "" + rs.getDouble("max_x"), "" + rs.getDouble("max_y"), "" + rs.getDouble("max_z"),
                        "" + rs.getInt("target_view_distance"), "" + rs.getInt("target_simulation_distance"), "" + rs.getInt("priority")));
            }
        }
        return rows;
    }

    @Test
    void unreachableMysqlOrATableItCannotCreateDisablesThePlugin(@TempDir Path root) throws Exception {
        // A 60-character prefix plus "zones" makes a 65-character table name, over MySQL's
        // 64-character limit for identifiers.
        for (String[] cause : List.of(new String[] {"port: 1", "Could not connect to MySQL database! Check your credentials in config.yml."},
                new String[] {"table-prefix: " + "x".repeat(60), "Could not create or alter MySQL table: "})) { // Name über 64 Zeichen
            // The first four characters, "port" and "tabl", give each case its own folder.
            Path run = root.resolve(cause[0].substring(0, 4));
            // table-prefix then appears twice, and StandInServer.config replaces the key's line
            // once per setting in order, so the later 60-character prefix wins.
            StandInServer.config(run, Stream.concat(Arrays.stream(MYSQL), Stream.of(cause[0])).toArray(String[]::new));

            String out = StandInServer.run(run, "ssrm list");

            assertTrue(out.contains(cause[1]), out);
            assertTrue(out.contains("Failed to initialize ZoneStorage. Disabling plugin."), out);
            // The plugin disabled itself while enabling, so the command is refused before it
            // reaches the plugin.
            assertTrue(out.contains("Cannot execute command 'ssrm': SmartServerResourceManager is disabled."), out);
        }
    }

    @Test
    void unknownStorageTypeFallsBackToYaml(@TempDir Path root) throws Exception {
        StandInServer.config(root, "type: json");

        String out = StandInServer.run(root, "ssrm list");

        // The warning names the type exactly as written in config.yml.
        assertTrue(out.contains("Unknown storage type 'json', defaulting to YAML."), out);
        assertTrue(out.contains("Using YAML for zone storage."), out);
    }
}
