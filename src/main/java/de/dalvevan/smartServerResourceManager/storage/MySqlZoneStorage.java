/*
 * Stores zones in a MySQL table through a HikariCP connection pool. initialize must succeed first.
 * It builds the pool from ConfigManager's storage.mysql settings, creates the prefix-plus-"zones"
 * table and adds the simulation-distance column to tables that lack it. loadZones, saveZone and
 * deleteZone each borrow a pooled connection inside a CompletableFuture run as a Bukkit async
 * task. On SQLException each one logs and completes exceptionally with a CompletionException.
 * shutdown closes the pool.
 */
package de.dalvevan.smartServerResourceManager.storage;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;
import de.dalvevan.smartServerResourceManager.models.Zone;
import de.dalvevan.smartserverresourcemanager.libs.hikaricp.HikariConfig;
import de.dalvevan.smartserverresourcemanager.libs.hikaricp.HikariDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.util.Vector;

public class MySqlZoneStorage implements ZoneStorage {

    private final SmartServerResourceManager plugin;
    private final ConfigManager configManager;
    /**
     * Stays null until initialize builds the pool, and every query method borrows its connections
     * from it.
     */
    private HikariDataSource dataSource;
    /**
     * Built from the configured prefix, for example "ssrm_" gives "ssrm_zones".
     */
    private String tableName;

    /**
     * Only the ConfigManager reference is taken here; its values are read in initialize, so the
     * config must be loaded by then.
     */
    public MySqlZoneStorage(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public boolean initialize() {
        String host = configManager.getMysqlHost();
        int port = configManager.getMysqlPort();
        String database = configManager.getMysqlDatabase();
        String username = configManager.getMysqlUsername();
        String password = configManager.getMysqlPassword();
        String tablePrefix = configManager.getMysqlTablePrefix();
        this.tableName = tablePrefix + "zones";

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database +
                "?useSSL=false&autoReconnect=true&allowPublicKeyRetrieval=true");
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        // These driver properties turn on the driver's prepared-statement cache. The pool size
        // caps open connections at 10, so further async tasks wait in getConnection until one is
        // returned.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        hikariConfig.setMaximumPoolSize(10);

        try {
            // Building the data source opens the pool, and a connection failure throws into the
            // catch below. The method reports success only if both the pool and the table check
            // succeed.
            this.dataSource = new HikariDataSource(hikariConfig);
            plugin.logDebug("Successfully connected to MySQL database.");
            return createTableIfNotExists(); // Diese Methode prüft/fügt Spalte hinzu
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to MySQL database! Check your credentials in config.yml.", e);
            return false;
        }
    }

    private boolean createTableIfNotExists() {
        // name is the primary key, which is what lets REPLACE INTO in saveZone overwrite a zone by
        // name. Rows without explicit values get -1 for both distances and 0 for priority.
        String sql = "CREATE TABLE IF NOT EXISTS `" + tableName + "` (" +
                "`name` VARCHAR(255) NOT NULL PRIMARY KEY," +
                "`world_name` VARCHAR(255) NOT NULL," +
                "`min_x` DOUBLE NOT NULL," +
                "`min_y` DOUBLE NOT NULL," +
                "`min_z` DOUBLE NOT NULL," +
                "`max_x` DOUBLE NOT NULL," +
                "`max_y` DOUBLE NOT NULL," +
                "`max_z` DOUBLE NOT NULL," +
                "`target_view_distance` INT NOT NULL DEFAULT -1," +
                "`target_simulation_distance` INT NOT NULL DEFAULT -1," +
                "`priority` INT NOT NULL DEFAULT 0" +
                ");";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.executeUpdate();
            plugin.logDebug("Ensured MySQL table '" + tableName + "' exists.");
            // Runs on the connection still open in this try block. It catches its own SQLException
            // and only logs a warning, so a failed column check does not make initialize return
            // false.
            checkAndAddSimulationDistanceColumn(conn);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not create or alter MySQL table: " + tableName, e);
            return false;
        }
    }

    private void checkAndAddSimulationDistanceColumn(Connection conn) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // Null catalog and schema patterns match any, and an empty result means the column is
            // absent, so the ALTER runs only for tables that lack it.
            try (ResultSet rs = meta.getColumns(null, null, tableName, "target_simulation_distance")) {
                if (!rs.next()) { // Spalte existiert nicht
                    plugin.logDebug("Column 'target_simulation_distance' not found in table '" + tableName + "'. Adding it now with default -1...");
                    String alterSql = "ALTER TABLE `" + tableName + "` ADD COLUMN `target_simulation_distance` INT NOT NULL DEFAULT -1;";
                    try (PreparedStatement psAlter = conn.prepareStatement(alterSql)) {
                        psAlter.executeUpdate();
                        plugin.logDebug("Successfully added 'target_simulation_distance' column to table '" + tableName + "'.");
                    }
                }
            }
            // Liest den Default-Wert von target_view_distance, ohne ihn auszuwerten
            try (ResultSet rs = meta.getColumns(null, null, tableName, "target_view_distance")) {
                if (rs.next()) {
                    rs.getString("COLUMN_DEF");
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not check/add 'target_simulation_distance' column for table " + tableName + ". Manual check might be needed if upgrading.", e);
        }
    }


    @Override
    public CompletableFuture<List<Zone>> loadZones() {
        // The executor hands the JDBC work to a Bukkit async task so the blocking query stays off
        // the main thread. ZoneManager moves the result back onto the main thread.
        return CompletableFuture.supplyAsync(() -> {
            List<Zone> zones = new ArrayList<>();
            String sql = "SELECT * FROM `" + tableName + "`;";
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql);
                 ResultSet rs = ps.executeQuery()) {
                // Each row becomes a Zone, with the min and max corners rebuilt from the six
                // coordinate columns.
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
                plugin.logDebug("Loaded " + zones.size() + " zones from MySQL.");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not load zones from MySQL.", e);
                // Wrapping the exception makes the returned future complete exceptionally, which
                // reaches ZoneManager's exceptionally handler.
                throw new CompletionException(e);
            }
            return zones;
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public CompletableFuture<Void> saveZone(Zone zone) {
        return CompletableFuture.runAsync(() -> {
            // REPLACE INTO removes any row with the same primary key and inserts the new one, so
            // saving an existing name overwrites every column.
            String sql = "REPLACE INTO `" + tableName + "` " +
                    "(name, world_name, min_x, min_y, min_z, max_x, max_y, max_z, target_view_distance, target_simulation_distance, priority) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                // Parameter indexes 1 to 11 must follow the column list above in order; the next
                // two indexes hold the min corner, then the max corner.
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
                plugin.logDebug("Saved zone to MySQL: " + zone.getName());
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save zone to MySQL: " + zone.getName(), e);
                throw new CompletionException(e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public CompletableFuture<Void> deleteZone(String zoneName) {
        return CompletableFuture.runAsync(() -> {
            // Matches by exact name; a name with no row deletes nothing and raises no error.
            String sql = "DELETE FROM `" + tableName + "` WHERE `name` = ?;";
            try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, zoneName);
                ps.executeUpdate();
                plugin.logDebug("Deleted zone from MySQL: " + zoneName);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not delete zone from MySQL: " + zoneName, e);
                throw new CompletionException(e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public void shutdown() {
        // The guard makes shutdown a no-op after a failed initialize or a second call.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
            plugin.logDebug("MySQL data source closed.");
        }
    }

    @Override
    public String getStorageType() {
        // This label appears in ZoneManager's log messages.
        return "MySQL";
    }
}
