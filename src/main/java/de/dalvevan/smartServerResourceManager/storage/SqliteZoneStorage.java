/*
 * Keeps zone definitions in one SQLite table, one row per zone keyed by name, behind the
 * ZoneStorage contract. initialize must run and return true first. It creates the database file if
 * needed, opens the single connection held in a field, fixes the table name, and creates or
 * upgrades the table. loadZones, saveZone and deleteZone then each build their SQL against that
 * table name and run on a Bukkit asynchronous task, so callers get a CompletableFuture rather than
 * a result. SQL failures are logged and rethrown as CompletionException, which completes the
 * future exceptionally, and shutdown closes the shared connection.
 */
package de.dalvevan.smartServerResourceManager.storage;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;
import de.dalvevan.smartServerResourceManager.models.Zone;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.util.Vector;

public class SqliteZoneStorage implements ZoneStorage {
    private final SmartServerResourceManager plugin;
    private final ConfigManager configManager;
    /**
     * Opened once in initialize and shared by every later query; it stays null if initialize
     * returns before connecting.
     */
    private Connection connection;
    /**
     * Configured prefix plus "zones", so a prefix "ssrm_" gives "ssrm_zones". It is set in
     * initialize and spliced into every statement inside backticks.
     */
    private String tableName;

    public SqliteZoneStorage(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public boolean initialize() {
        // The file name comes from config and is resolved against the plugin data folder.
        File dbFile = new File(plugin.getDataFolder(), configManager.getSqliteFile());
        this.tableName = configManager.getSqliteTablePrefix() + "zones";

        if (!dbFile.exists()) {
            try {
                // Creates the data folder and any subfolders named in the configured file name,
                // because createNewFile throws when the parent directory is missing.
                dbFile.getParentFile().mkdirs();
                if (dbFile.createNewFile()) plugin.logDebug("Created SQLite database file: " + dbFile.getName());
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create SQLite database file: " + dbFile.getName(), e);
                return false;
            }
        }

        try {
            // Loads the driver class so DriverManager can resolve the jdbc:sqlite URL; a missing
            // driver is reported by its own catch below.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            plugin.logDebug("Successfully connected to SQLite database: " + dbFile.getName());
            // Success now also depends on the table step, so an open connection with an unusable
            // table still makes initialize return false.
            return createTableIfNotExists();
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to SQLite database! File: " + dbFile.getName(), e);
            return false;
        } catch (ClassNotFoundException e) {
            plugin.getLogger().log(Level.SEVERE, "SQLite JDBC Driver not found!", e);
            return false;
        }
    }

    /**
     * Creates the table when absent and then runs the column upgrade. It returns false only when
     * the CREATE statement itself fails. The name column is the primary key, which is what lets
     * saveZone's REPLACE overwrite a zone of the same name.
     */
    private boolean createTableIfNotExists() {
        String createTableSQL =
                "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                        "`name` TEXT NOT NULL PRIMARY KEY," +
                        "`world_name` TEXT NOT NULL," +
                        "`min_x` REAL NOT NULL," + // REAL for SQLite general numeric
                        "`min_y` REAL NOT NULL," +
                        "`min_z` REAL NOT NULL," +
                        "`max_x` REAL NOT NULL," +
                        "`max_y` REAL NOT NULL," +
                        "`max_z` REAL NOT NULL," +
                        "`target_view_distance` INTEGER NOT NULL DEFAULT -1," +
                        "`target_simulation_distance` INTEGER NOT NULL DEFAULT -1," +
                        "`priority` INTEGER NOT NULL DEFAULT 0" +
                        ");";
        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createTableSQL);
            plugin.logDebug("Ensured SQLite table '" + tableName + "' exists.");
            // Needed for tables created before the simulation distance column existed, since
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged.
            checkAndAddSimulationDistanceColumn(connection);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create or alter SQLite table: " + tableName, e);
            return false;
        }
    }

    /**
     * Looks the column up through JDBC metadata, and an empty result means it is absent and gets
     * added. Errors are only logged as a warning, so createTableIfNotExists still returns true.
     */
    private void checkAndAddSimulationDistanceColumn(Connection conn) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            try (ResultSet rs = meta.getColumns(null, null, tableName, "target_simulation_distance")) {
                if (!rs.next()) {
                    plugin.logDebug("Column 'target_simulation_distance' not found in SQLite table '" + tableName + "'. Adding it now with default -1...");
                    // Ensure default value for existing rows if column is added later
                    String alterSQL = "ALTER TABLE `" + tableName + "` ADD COLUMN `target_simulation_distance` INTEGER NOT NULL DEFAULT -1;";
                    try (Statement stmt = conn.createStatement()) {
                        stmt.executeUpdate(alterSQL);
                        plugin.logDebug("Successfully added 'target_simulation_distance' column to SQLite table '" + tableName + "'.");
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not check/add 'target_simulation_distance' column for SQLite table " + tableName + ". Manual check might be needed if upgrading.", e);
        }
    }


    @Override
    public CompletableFuture<List<Zone>> loadZones() {
        // The custom executor hands the work to a Bukkit async task. The list is built row by row
        // and returned whole, and an empty table yields an empty list rather than an error.
        return CompletableFuture.supplyAsync(() -> {
            List<Zone> zones = new ArrayList<>();
            String selectSQL = "SELECT * FROM `" + tableName + "`;";
            try (PreparedStatement ps = connection.prepareStatement(selectSQL);
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("name");
                    String worldName = rs.getString("world_name");
                    Vector minPoint = new Vector(rs.getDouble("min_x"), rs.getDouble("min_y"), rs.getDouble("min_z"));
                    Vector maxPoint = new Vector(rs.getDouble("max_x"), rs.getDouble("max_y"), rs.getDouble("max_z"));
                    int targetViewDistance = rs.getInt("target_view_distance");
                    int targetSimulationDistance = rs.getInt("target_simulation_distance");
                    int priority = rs.getInt("priority");
                    zones.add(new Zone(name, worldName, minPoint, maxPoint, targetViewDistance, targetSimulationDistance, priority));
                }
                plugin.logDebug("Loaded " + zones.size() + " zones from SQLite.");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load zones from SQLite.", e);
                // Wrapping makes the future complete exceptionally with the SQLException as cause,
                // after it has been logged.
                throw new CompletionException(e);
            }
            return zones;
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public CompletableFuture<Void> saveZone(Zone zone) {
        return CompletableFuture.runAsync(() -> {
            // REPLACE removes any row whose primary key name matches before inserting. Saving an
            // existing zone name therefore overwrites it, as the interface asks.
            String replaceSQL = "REPLACE INTO `" + tableName + "` (name, world_name, min_x, min_y, min_z, max_x, max_y, max_z, target_view_distance, target_simulation_distance, priority) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            try (PreparedStatement ps = connection.prepareStatement(replaceSQL)) {
                // Parameter indexes follow the column list in the statement: 1 name, 2 world, 3 to
                // 8 the min then max x, y and z, and 9 to 11 view distance, simulation distance
                // and priority.
                ps.setString(1, zone.getName());
                ps.setString(2, zone.getWorldName());
                ps.setDouble(3, zone.getMinPoint().getX());
                ps.setDouble(4, zone.getMinPoint().getY());
                ps.setDouble(5, zone.getMinPoint().getZ());
                ps.setDouble(6, zone.getMaxPoint().getX());
                ps.setDouble(7, zone.getMaxPoint().getY());
                ps.setDouble(8, zone.getMaxPoint().getZ());
                ps.setInt(9, zone.getTargetViewDistance());
                ps.setInt(10, zone.getTargetSimulationDistance());
                ps.setInt(11, zone.getPriority());
                ps.executeUpdate();
                plugin.logDebug("Saved zone to SQLite: " + zone.getName());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save zone to SQLite: " + zone.getName(), e);
                throw new CompletionException(e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public CompletableFuture<Void> deleteZone(String zoneName) {
        return CompletableFuture.runAsync(() -> {
            String deleteSQL = "DELETE FROM `" + tableName + "` WHERE `name` = ?;";
            try (PreparedStatement ps = connection.prepareStatement(deleteSQL)) {
                ps.setString(1, zoneName);
                // Deleting a name that has no row changes nothing and still completes normally.
                ps.executeUpdate();
                plugin.logDebug("Deleted zone from SQLite: " + zoneName);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not delete zone from SQLite: " + zoneName, e);
                throw new CompletionException(e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public void shutdown() {
        try {
            // The null check covers an initialize that never reached the connect step.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.logDebug("SQLite connection closed.");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Error closing SQLite connection.", e);
        }
    }

    @Override
    public String getStorageType() {
        return "SQLite";
    }
}
