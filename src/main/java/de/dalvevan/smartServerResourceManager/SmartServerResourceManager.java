/*
 * Bukkit plugin entry point: it loads the config, chooses a zone storage backend, then loads zones
 * asynchronously. Once loading finishes, it wires up the player listener, the performance task,
 * the ssrm command and optional TPS monitoring on the server thread. It owns per-player maps of
 * original view and simulation distances and the map of visualization tasks. These are handed out
 * by reference through getters, so other components read and change the same maps. On disable it
 * cancels its tasks, restores player distances and shuts the storage down.
 */
package de.dalvevan.smartServerResourceManager;

import de.dalvevan.smartServerResourceManager.commands.SSRMCommand;
import de.dalvevan.smartServerResourceManager.listeners.PlayerMonitor;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;
import de.dalvevan.smartServerResourceManager.managers.ZoneManager;
import de.dalvevan.smartServerResourceManager.storage.MySqlZoneStorage;
import de.dalvevan.smartServerResourceManager.storage.SqliteZoneStorage;
import de.dalvevan.smartServerResourceManager.storage.YamlZoneStorage;
import de.dalvevan.smartServerResourceManager.storage.ZoneStorage;
import de.dalvevan.smartServerResourceManager.tasks.PerformanceMonitorTask;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class SmartServerResourceManager extends JavaPlugin {

    /**
     * Assigned at the start of onEnable; null until then.
     */
    private static SmartServerResourceManager instance;
    private ConfigManager configManager;
    private ZoneManager zoneManager;
    private PlayerMonitor playerMonitor;
    private PerformanceMonitorTask performanceMonitorTask;
    private BukkitTask tpsTask;

    private ZoneStorage zoneStorage;

    /**
     * Filled with putIfAbsent by PlayerMonitor, so the first recorded value per player UUID is
     * kept. onDisable reads these to restore players and then clears both maps.
     */
    private final Map<UUID, Integer> originalPlayerViewDistances = new HashMap<>();
    private final Map<UUID, Integer> originalPlayerSimulationDistances = new HashMap<>();
    /**
     * onDisable cancels every task in here before clearing the map.
     */
    private final Map<UUID, BukkitTask> activeVisualizations = new HashMap<>();


    @Override
    public void onEnable() {
        instance = this;

        // The config has to be loaded before initializeZoneStorage, because that method reads the
        // storage type from it.
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        // Returning here leaves zoneManager, playerMonitor and performanceMonitorTask null, and no
        // command executor is set.
        if (!initializeZoneStorage()) {
            getLogger().severe("Failed to initialize ZoneStorage. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.zoneManager = new ZoneManager(this, this.zoneStorage);

        // The executor passed to thenRunAsync hands the continuation to runTask, so everything
        // inside runs on the main server thread. Until it runs, playerMonitor and
        // performanceMonitorTask are null. PlayerMonitor's constructor caches getZoneManager, so
        // it must follow the ZoneManager creation.
        zoneManager.loadZonesFromStorage().thenRunAsync(() -> {
            this.playerMonitor = new PlayerMonitor(this);
            // Created before the listener is registered and before players are handled, because
            // updatePlayerDistances dereferences getPerformanceMonitorTask. startTpsMonitoring
            // also schedules this object.
            this.performanceMonitorTask = new PerformanceMonitorTask(this);

            getServer().getPluginManager().registerEvents(playerMonitor, this);

            SSRMCommand ssrmCommandExecutor = new SSRMCommand(this);
            getCommand("ssrm").setExecutor(ssrmCommandExecutor);
            getCommand("ssrm").setTabCompleter(ssrmCommandExecutor);

            if (configManager.isTpsMonitoringEnabled()) {
                startTpsMonitoring();
            }

            // Players already online when the plugin enables never fire a join event, so they are
            // passed through the join logic here.
            for (Player player : Bukkit.getOnlinePlayers()) {
                playerMonitor.handlePlayerJoin(player);
            }

            getLogger().info("SmartServerResourceManager has been enabled! Using " + zoneStorage.getStorageType() + " for zone storage.");
            if (configManager.isDebugMode()) {
                getLogger().info(ChatColor.YELLOW + "SSRM Debug Mode is ENABLED.");
            }
        }, runnable -> Bukkit.getScheduler().runTask(this, runnable))
        .exceptionally(ex -> {
            getLogger().log(Level.SEVERE, "An error occurred during plugin enabling after zone loading.", ex);
            getServer().getPluginManager().disablePlugin(this);
            return null;
        });
    }

    /**
     * Matches the configured type case-insensitively, so "SQLite" selects SQLite. The result is
     * whatever the chosen backend's initialize returns.
     */
    private boolean initializeZoneStorage() {
        String storageType = configManager.getStorageType();
        switch (storageType.toLowerCase()) {
            case "mysql":
                this.zoneStorage = new MySqlZoneStorage(this);
                break;
            case "sqlite":
                this.zoneStorage = new SqliteZoneStorage(this);
                break;
            // "yaml" falls through into default; the check below suppresses the warning for an
            // explicit "yaml".
            case "yaml":
            default:
                if (!storageType.equalsIgnoreCase("yaml")) {
                    getLogger().warning("Unknown storage type '" + storageType + "', defaulting to YAML.");
                }
                this.zoneStorage = new YamlZoneStorage(this);
                break;
        }
        return this.zoneStorage.initialize();
    }

    @Override
    public void onDisable() {
        if (tpsTask != null && !tpsTask.isCancelled()) {
            tpsTask.cancel();
            tpsTask = null;
        }

        for (BukkitTask task : activeVisualizations.values()) {
            task.cancel();
        }
        activeVisualizations.clear();

        // While a global reduction is active, restoring is delegated to the performance task.
        // Otherwise each player gets the recorded original, or the server or world default if none
        // was recorded. Setters are only called when the value differs.
        if (performanceMonitorTask != null && performanceMonitorTask.isGlobalReductionActive()) {
            performanceMonitorTask.setGlobalReductionActive(false);
            performanceMonitorTask.restoreAllPlayerDistances(true);
        } else {
            for (Player player : Bukkit.getOnlinePlayers()) {
                Integer originalVD = getOriginalPlayerViewDistances().get(player.getUniqueId());
                if (originalVD != null) {
                    if (player.getViewDistance() != originalVD) player.setViewDistance(originalVD);
                } else {
                    int serverDefaultVD = ConfigManager.getServerOrWorldViewDistance(player.getWorld());
                    if (player.getViewDistance() != serverDefaultVD) player.setViewDistance(serverDefaultVD);
                }

                Integer originalSD = getOriginalPlayerSimulationDistances().get(player.getUniqueId());
                if (originalSD != null) {
                    if (player.getSimulationDistance() != originalSD) player.setSimulationDistance(originalSD);
                } else {
                    int serverDefaultSD = ConfigManager.getServerOrWorldSimulationDistance(player.getWorld());
                    if (player.getSimulationDistance() != serverDefaultSD) player.setSimulationDistance(serverDefaultSD);
                }
            }
        }
        originalPlayerViewDistances.clear();
        originalPlayerSimulationDistances.clear();

        // Null when onEnable never reached storage selection.
        if (zoneStorage != null) {
            zoneStorage.shutdown();
        }

        getLogger().info("SmartServerResourceManager has been disabled.");
    }

    public static SmartServerResourceManager getInstance() {
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ZoneManager getZoneManager() {
        return zoneManager;
    }

    public PlayerMonitor getPlayerMonitor() {
        return playerMonitor;
    }

    public PerformanceMonitorTask getPerformanceMonitorTask() {
        return performanceMonitorTask;
    }

    public Map<UUID, Integer> getOriginalPlayerViewDistances() {
        return originalPlayerViewDistances;
    }

    public Map<UUID, Integer> getOriginalPlayerSimulationDistances() {
        return originalPlayerSimulationDistances;
    }

    public Map<UUID, BukkitTask> getActiveVisualizations() {
        return activeVisualizations;
    }

    public ZoneStorage getZoneStorage() {
        return zoneStorage;
    }

    /**
     * Any running timer is cancelled first, so restarting does not stack two timers; this happens
     * even when the new interval turns out invalid. Seconds are converted at 20 ticks each: 5 s
     * gives 100 ticks, with the first run after a 20-tick delay. A value of 0 or less gives
     * interval 0 or less and no task.
     */
    public void startTpsMonitoring() {
        if (tpsTask != null && !tpsTask.isCancelled()) {
            tpsTask.cancel();
        }
        long interval = configManager.getTpsCheckIntervalSeconds() * 20L;
        if (interval <= 0) {
            getLogger().warning("TPS check interval is invalid, TPS monitoring will not start.");
            return;
        }
        tpsTask = Bukkit.getScheduler().runTaskTimer(this, performanceMonitorTask, 20L, interval);
        getLogger().info("TPS Monitoring Started. Interval: " + configManager.getTpsCheckIntervalSeconds() + "s. Current TPS check interval: " + interval + " ticks.");
    }

    public void stopTpsMonitoring() {
        if (tpsTask != null && !tpsTask.isCancelled()) {
            tpsTask.cancel();
            tpsTask = null;
            getLogger().info("TPS Monitoring Stopped by command/config.");
            // Ends an active reduction and passes false to restoreAllPlayerDistances, where
            // onDisable passes true.
            if (performanceMonitorTask != null && performanceMonitorTask.isGlobalReductionActive()) {
                 performanceMonitorTask.setGlobalReductionActive(false);
                 performanceMonitorTask.restoreAllPlayerDistances(false);
            }
        } else {
            getLogger().info("TPS Monitoring is not currently running or already stopped.");
        }
    }

    public boolean isTpsMonitoringTaskActive(){
        return tpsTask != null && !tpsTask.isCancelled();
    }

    public void logDebug(String message) {
        // The null check lets this be called before onEnable has created the config manager.
        if (configManager != null && configManager.isDebugMode()) {
            getLogger().info("[DEBUG] " + message);
        }
    }
}
