/*
 * Reads the plugin's YAML config into typed fields and serves them through getters for view
 * distance, simulation distance, TPS monitoring, debug mode and the storage backend. loadConfig
 * has to run before the getters mean anything, because until then the numeric fields hold Java
 * defaults and the excluded-worlds list is empty. loadConfig writes the bundled defaults if none
 * exist, re-reads the file, reads each key with a fallback, clamps the under-load limits and
 * lower-cases the storage type. The only setter writes its value back to disk. Two static helpers
 * resolve a world's distances, falling back to the server-wide values.
 */
package de.dalvevan.smartServerResourceManager.managers;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SmartServerResourceManager plugin;
    /**
     * Holds the FileConfiguration taken by the last loadConfig and stays null until that call, so
     * setTpsMonitoringEnabled may only be used after loading.
     */
    private FileConfiguration config;

    // --- Allgemeine Viewdistance-Einstellungen ---
    private int defaultViewDistance;
    /**
     * Both view-distance values fall back to -1 when their key is absent, so -1 reaches callers as
     * the "not configured" value.
     */
    private int initialJoinViewDistance;

    // --- Simulation-Distance-spezifische Einstellungen ---
    private int defaultSimulationDistance;
    /**
     * Read from keys nested under simulation-distance-defaults, also with -1 as the fallback.
     */
    private int initialJoinSimulationDistance;

    // --- TPS-Monitoring ---
    private boolean tpsMonitoringEnabled;
    private int tpsCheckIntervalSeconds;
    /**
     * The default low threshold of 18.0 and recovery threshold of 19.0 leave a gap between them.
     */
    private double lowTpsThreshold;
    private int reductionViewDistance;
    private int reductionSimulationDistance;
    private double recoveryTpsThreshold;
    /**
     * loadConfig raises both under-load minimums to at least 2, whatever the file says.
     */
    private int minimumViewDistanceUnderLoad;
    private int minimumSimulationDistanceUnderLoad;
    /**
     * Replaced as a whole on every load; the getter returns this list itself rather than a copy,
     * so a caller that modifies it changes the manager's state.
     */
    private List<String> excludedWorldsTpsMonitoring; // Welten, die vom TPS-Monitoring ausgenommen sind

    // --- Debug ---
    private boolean debugMode;

    // --- Speicherung ---
    private String storageType;
    // MySQL
    private String mysqlHost;
    /**
     * Read from storage.mysql.* with built-in fallbacks and consumed by the MySQL backend when it
     * initializes.
     */
    private int mysqlPort;
    private String mysqlDatabase;
    private String mysqlUsername;
    private String mysqlPassword;
    private String mysqlTablePrefix;
    // SQLite
    private String sqliteFile;
    /**
     * The SQLite settings come from storage.sqlite.* and, like the MySQL ones, are only stored
     * here.
     */
    private String sqliteTablePrefix;

    /**
     * Pre-creating the list means getExcludedWorldsTpsMonitoring never returns null, even before
     * loadConfig runs.
     */
    public ConfigManager(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.excludedWorldsTpsMonitoring = new ArrayList<>(); // Initialisieren
    }

    public void loadConfig() {
        // saveDefaultConfig only writes the bundled file when none exists, and reloadConfig then
        // reads it from disk. This order makes a first start load the freshly written defaults,
        // and a later reload pick up manual edits.
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.config = plugin.getConfig();

        // --- Standard Viewdistance ---
        this.defaultViewDistance = config.getInt("default-view-distance", -1);
        this.initialJoinViewDistance = config.getInt("initial-join-view-distance", -1);

        // --- Simulation-Distance-spezifische Defaults ---
        this.defaultSimulationDistance = config.getInt("simulation-distance-defaults.default-simulation-distance", -1);
        this.initialJoinSimulationDistance = config.getInt("simulation-distance-defaults.initial-join-simulation-distance", -1);

        // --- TPS-Monitoring ---
        this.tpsMonitoringEnabled = config.getBoolean("tps-monitoring.enabled", true);
        this.tpsCheckIntervalSeconds = config.getInt("tps-monitoring.check-interval-seconds", 20);
        this.lowTpsThreshold = config.getDouble("tps-monitoring.low-tps-threshold", 18.0);
        this.reductionViewDistance = config.getInt("tps-monitoring.reduction-view-distance", 6);
        this.reductionSimulationDistance = config.getInt("tps-monitoring.reduction-simulation-distance", 4);
        this.recoveryTpsThreshold = config.getDouble("tps-monitoring.recovery-tps-threshold", 19.0);
        this.minimumViewDistanceUnderLoad = config.getInt("tps-monitoring.minimum-view-distance-under-load", 3);
        this.minimumSimulationDistanceUnderLoad = config.getInt("tps-monitoring.minimum-simulation-distance-under-load", 3);
        // The null check keeps the invariant that this field is never null, whatever getStringList
        // returns.
        this.excludedWorldsTpsMonitoring = config.getStringList("tps-monitoring.excluded-worlds-tps-monitoring"); // Welten laden
        if (this.excludedWorldsTpsMonitoring == null) { // Sicherstellen, dass es nicht null ist
            this.excludedWorldsTpsMonitoring = new ArrayList<>();
        }


        this.debugMode = config.getBoolean("debug-mode", false);

        // Untergrenzen erzwingen: Minimum mindestens 2, Reduktion nicht unter dem Minimum
        if (this.minimumViewDistanceUnderLoad < 2) this.minimumViewDistanceUnderLoad = 2; // Absolutes Minimum
        if (this.reductionViewDistance != -1 && this.reductionViewDistance < this.minimumViewDistanceUnderLoad)
            this.reductionViewDistance = this.minimumViewDistanceUnderLoad;

        if (this.minimumSimulationDistanceUnderLoad < 2) this.minimumSimulationDistanceUnderLoad = 2; // Absolutes Minimum
        if (this.reductionSimulationDistance != -1 && this.reductionSimulationDistance < this.minimumSimulationDistanceUnderLoad)
            this.reductionSimulationDistance = this.minimumSimulationDistanceUnderLoad;


        // Speicher-Konfiguration
        this.storageType = config.getString("storage.type", "yaml").toLowerCase();
        this.mysqlHost = config.getString("storage.mysql.host", "localhost");
        this.mysqlPort = config.getInt("storage.mysql.port", 3306);
        this.mysqlDatabase = config.getString("storage.mysql.database", "ssrm_zones");
        this.mysqlUsername = config.getString("storage.mysql.username", "user");
        this.mysqlPassword = config.getString("storage.mysql.password", "password");
        this.mysqlTablePrefix = config.getString("storage.mysql.table-prefix", "ssrm_");
        this.sqliteFile = config.getString("storage.sqlite.file", "zones.db");
        this.sqliteTablePrefix = config.getString("storage.sqlite.table-prefix", "ssrm_");

        plugin.logDebug("Configuration loaded. DefaultVD: " + defaultViewDistance +
                ", DefaultSD: " + defaultSimulationDistance +
                ", TPSMonitor: " + tpsMonitoringEnabled +
                ", StorageType: " + this.storageType);
    }

    // Getter für allgemeine Viewdistance-Einstellungen
    public int getDefaultViewDistance() { return defaultViewDistance; }
    public int getInitialJoinViewDistance() { return initialJoinViewDistance; }

    // Getter für Simulation-Distance-spezifische Defaults
    public int getDefaultSimulationDistance() { return defaultSimulationDistance; }
    public int getInitialJoinSimulationDistance() { return initialJoinSimulationDistance; }

    // Getter für TPS-Monitoring
    public boolean isTpsMonitoringEnabled() { return tpsMonitoringEnabled; }
    /**
     * Updates the cached field and the in-memory config, then saves the whole config file at once,
     * so the change survives the next loadConfig.
     */
    public void setTpsMonitoringEnabled(boolean enabled) {
        this.tpsMonitoringEnabled = enabled;
        config.set("tps-monitoring.enabled", enabled);
        plugin.saveConfig();
    }
    public int getTpsCheckIntervalSeconds() { return tpsCheckIntervalSeconds; }
    public double getLowTpsThreshold() { return lowTpsThreshold; }
    public int getReductionViewDistance() { return reductionViewDistance; }
    public int getReductionSimulationDistance() { return reductionSimulationDistance; }
    public double getRecoveryTpsThreshold() { return recoveryTpsThreshold; }
    public int getMinimumViewDistanceUnderLoad() { return minimumViewDistanceUnderLoad; }
    public int getMinimumSimulationDistanceUnderLoad() { return minimumSimulationDistanceUnderLoad; }
    public List<String> getExcludedWorldsTpsMonitoring() { return excludedWorldsTpsMonitoring; }

    public boolean isDebugMode() { return debugMode; }

    // Speicher-Getter
    public String getStorageType() { return storageType; }
    public String getMysqlHost() { return mysqlHost; }
    public int getMysqlPort() { return mysqlPort; }
    public String getMysqlDatabase() { return mysqlDatabase; }
    public String getMysqlUsername() { return mysqlUsername; }
    public String getMysqlPassword() { return mysqlPassword; }
    public String getMysqlTablePrefix() { return mysqlTablePrefix; }
    public String getSqliteFile() { return sqliteFile; }
    public String getSqliteTablePrefix() { return sqliteTablePrefix; }


    /**
     * A world value of -1 falls through to the server value. For example, a world reporting 10
     * gives 10, and a world reporting -1 gives the server's view distance.
     */
    public static int getServerOrWorldViewDistance(World world) {
        int worldVD = world.getViewDistance();
        return (worldVD != -1) ? worldVD : Bukkit.getServer().getViewDistance();
    }

    /**
     * Same fallback as the view-distance helper, applied to simulation distance.
     */
    public static int getServerOrWorldSimulationDistance(World world) {
        int worldSD = world.getSimulationDistance();
        return (worldSD != -1) ? worldSD : Bukkit.getServer().getSimulationDistance();
    }
}
