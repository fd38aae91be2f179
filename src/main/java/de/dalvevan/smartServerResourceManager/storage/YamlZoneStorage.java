/*
 * Stores zone definitions in zones.yml in the plugin data folder, with one subsection per zone
 * name under the top-level zones key. initialize must run first: it creates the file with a header
 * and an empty zones section if needed and fills the zonesFile and zonesConfig fields. loadZones,
 * saveZone and deleteZone each re-read the file from disk on a Bukkit asynchronous task, so edits
 * made to the file outside the plugin are picked up. Save and delete rewrite the whole file and
 * run inside a lock on this instance, so their read-modify-write cycles do not interleave.
 */
package de.dalvevan.smartServerResourceManager.storage;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.models.Zone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.util.Vector;

public class YamlZoneStorage implements ZoneStorage {
    private final SmartServerResourceManager plugin;
    private File zonesFile;
    /**
     * Holds the last configuration read or written. Each operation reloads from disk rather than
     * relying on it.
     */
    private FileConfiguration zonesConfig;

    public YamlZoneStorage(SmartServerResourceManager plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean initialize() {
        zonesFile = new File(plugin.getDataFolder(), "zones.yml");
        if (!zonesFile.exists()) {
            try {
                zonesFile.getParentFile().mkdirs();
                if (zonesFile.createNewFile()) plugin.logDebug("Created new zones.yml file.");
                // The header and empty zones section are written only for a freshly created file.
                YamlConfiguration tempCfg = YamlConfiguration.loadConfiguration(zonesFile);
                tempCfg.options().header("This file stores zone definitions for SmartServerResourceManager.\n" +
                        "It is recommended to manage zones via in-game commands if YAML storage is used.\n" +
                        "targetSimulationDistance: -1 means the zone will not alter simulation distance (unless TPS monitor overrides).");
                tempCfg.createSection("zones");
                tempCfg.save(zonesFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create zones.yml!", e);
                return false;
            }
        }
        zonesConfig = YamlConfiguration.loadConfiguration(zonesFile);
        // Repairs a file that exists but lacks the zones section. A failure to save here is only
        // logged, and initialize still returns true.
        if (zonesConfig.getConfigurationSection("zones") == null) {
            zonesConfig.createSection("zones");
            try {
                zonesConfig.save(zonesFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save zones.yml after creating zones section", e);
            }
        }
        return true;
    }

    @Override
    public CompletableFuture<List<Zone>> loadZones() {
        return CompletableFuture.supplyAsync(() -> {
            List<Zone> loadedZones = new ArrayList<>();
            // Reloads from disk on every call and replaces the cached field.
            zonesConfig = YamlConfiguration.loadConfiguration(zonesFile);
            ConfigurationSection zonesSection = zonesConfig.getConfigurationSection("zones");
            if (zonesSection == null) {
                plugin.logDebug("No 'zones' section found in zones.yml or it's empty.");
                return loadedZones;
            }

            // Without deep traversal the keys are just the zone names directly under zones.
            Set<String> zoneNames = zonesSection.getKeys(false);
            for (String zoneName : zoneNames) {
                String path = "zones." + zoneName;
                String worldName = zonesConfig.getString(path + ".worldName");
                Vector minPoint = zonesConfig.getVector(path + ".minPoint");
                Vector maxPoint = zonesConfig.getVector(path + ".maxPoint");
                int targetViewDistance = zonesConfig.getInt(path + ".targetViewDistance", -1);
                int targetSimulationDistance = zonesConfig.getInt(path + ".targetSimulationDistance", -1);
                int priority = zonesConfig.getInt(path + ".priority", 0);

                // A zone is skipped when its world is missing or not loaded at this moment, so
                // zones of worlds loaded later are not returned by this call.
                if (worldName == null || Bukkit.getWorld(worldName) == null) {
                    plugin.getLogger().warning("Zone '" + zoneName + "' in zones.yml has an invalid or unloaded world: " + worldName + ". Skipping.");
                    continue;
                }
                // getVector yields null for a missing value or one that is not a vector.
                if (minPoint == null || maxPoint == null) {
                    plugin.getLogger().warning("Zone '" + zoneName + "' in zones.yml has invalid min/max points. Skipping.");
                    continue;
                }
                // Basic validation for targetViewDistance if it's part of zone data
                if (targetViewDistance != -1 && targetViewDistance < plugin.getConfigManager().getMinimumViewDistanceUnderLoad()) {
                    plugin.getLogger().warning("Zone '" + zoneName + "' in zones.yml targetViewDistance (" + targetViewDistance + ") is below minimum (" + plugin.getConfigManager().getMinimumViewDistanceUnderLoad() + "). Adjusting if not -1.");
                    if (targetViewDistance != -1) targetViewDistance = plugin.getConfigManager().getMinimumViewDistanceUnderLoad();
                }
                // Basic validation for targetSimulationDistance
                if (targetSimulationDistance != -1 && targetSimulationDistance < plugin.getConfigManager().getMinimumSimulationDistanceUnderLoad()) {
                    plugin.getLogger().warning("Zone '" + zoneName + "' in zones.yml targetSimulationDistance (" + targetSimulationDistance + ") is below minimum (" + plugin.getConfigManager().getMinimumSimulationDistanceUnderLoad() + "). Adjusting if not -1.");
                    if (targetSimulationDistance != -1) targetSimulationDistance = plugin.getConfigManager().getMinimumSimulationDistanceUnderLoad();
                }


                loadedZones.add(new Zone(zoneName, worldName, minPoint, maxPoint, targetViewDistance, targetSimulationDistance, priority));
            }
            plugin.logDebug("Loaded " + loadedZones.size() + " zones from YAML.");
            return loadedZones;
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, runnable));
    }

    @Override
    public CompletableFuture<Void> saveZone(Zone zone) {
        return CompletableFuture.runAsync(() -> {
            // Reads the current file instead of the cached field, so zones written since the last
            // load are kept.
            FileConfiguration currentZonesConfig = YamlConfiguration.loadConfiguration(zonesFile);

            if (currentZonesConfig.getConfigurationSection("zones") == null) {
                currentZonesConfig.createSection("zones");
            }
            String path = "zones." + zone.getName();
            // Writing each key under zones.<name> replaces the values of any zone with the same
            // name, which gives the overwrite the interface asks for.
            currentZonesConfig.set(path + ".worldName", zone.getWorldName());
            currentZonesConfig.set(path + ".minPoint", zone.getMinPoint());
            currentZonesConfig.set(path + ".maxPoint", zone.getMaxPoint());
            currentZonesConfig.set(path + ".targetViewDistance", zone.getTargetViewDistance());
            currentZonesConfig.set(path + ".targetSimulationDistance", zone.getTargetSimulationDistance());
            currentZonesConfig.set(path + ".priority", zone.getPriority());

            try {
                currentZonesConfig.save(zonesFile);
                zonesConfig = currentZonesConfig;
                plugin.logDebug("Saved zone to YAML: " + zone.getName());
            } catch (IOException e) {
                // An IOException is only logged, and the returned future still completes normally.
                plugin.getLogger().log(Level.SEVERE, "Could not save zone to zones.yml: " + zone.getName(), e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> { synchronized (this) { runnable.run(); } })); // Lesen, Ändern und Schreiben von zones.yml nicht überlappen
    }

    @Override
    public CompletableFuture<Void> deleteZone(String zoneName) {
        return CompletableFuture.runAsync(() -> {
            FileConfiguration currentZonesConfig = YamlConfiguration.loadConfiguration(zonesFile);

            if (currentZonesConfig.getConfigurationSection("zones") == null) {
                plugin.logDebug("Attempted to delete zone '" + zoneName + "' but 'zones' section is missing in YAML.");
                return;
            }
            // Setting the path to null removes the whole zone subsection. A name that is absent
            // still leads to a rewrite of the file.
            currentZonesConfig.set("zones." + zoneName, null);
            try {
                currentZonesConfig.save(zonesFile);
                zonesConfig = currentZonesConfig;
                plugin.logDebug("Removed zone from YAML: " + zoneName);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not remove zone from zones.yml: " + zoneName, e);
            }
        }, runnable -> Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> { synchronized (this) { runnable.run(); } }));
    }

    @Override
    public void shutdown() {
        // There is nothing to release, as every operation opens and saves the file itself.
        plugin.logDebug("YAMLZoneStorage shutdown.");
    }

    @Override
    public String getStorageType() {
        return "YAML";
    }
}
