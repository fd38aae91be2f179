/*
 * Keeps zones in an in-memory map keyed by lower-cased name and mirrors each change to a
 * ZoneStorage backend. Reads touch only the map. Adding and removing change the map first and then
 * start the storage write, so the cache shows the change before it is persisted.
 * loadZonesFromStorage replaces the whole map with the backend's rows on the server's main thread.
 * Because every key passes through toLowerCase, lookups ignore case, while each Zone keeps its
 * original spelling.
 */
package de.dalvevan.smartServerResourceManager.managers;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.models.Zone;
import de.dalvevan.smartServerResourceManager.storage.ZoneStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Location;

public class ZoneManager {

    private final SmartServerResourceManager plugin;
    /**
     * Keys are lower-cased names, and the values keep the name exactly as the zone was defined.
     */
    private final ConcurrentHashMap<String, Zone> zones; // In-Memory-Cache
    private final ZoneStorage zoneStorage;

    public ZoneManager(SmartServerResourceManager plugin, ZoneStorage zoneStorage) {
        this.plugin = plugin;
        this.zones = new ConcurrentHashMap<>();
        this.zoneStorage = zoneStorage;
    }

    /**
     * Lädt Zonen asynchron von der konfigurierten Speichermethode.
     * Aktualisiert den In-Memory-Cache.
     * @return CompletableFuture, das abgeschlossen wird, wenn das Laden beendet ist.
     */
    public CompletableFuture<Void> loadZonesFromStorage() {
        plugin.logDebug("Attempting to load zones from " + zoneStorage.getStorageType() + " storage...");
        // The executor hands the callback to runTask, so the clear and the refill run as one
        // main-thread task and no other main-thread code sees a half-filled map. Names differing
        // only by case collapse into one key, for example "Spawn" and "spawn" both under "spawn",
        // with the later row kept.
        return zoneStorage.loadZones().thenAcceptAsync(loadedZones -> {
            zones.clear(); // Cache leeren vor dem Laden neuer Daten
            for (Zone zone : loadedZones) {
                zones.put(zone.getName().toLowerCase(), zone);
            }
            plugin.getLogger().info("Successfully loaded " + zones.size() + " zones using " + zoneStorage.getStorageType() + " storage.");
        }, runnable -> plugin.getServer().getScheduler().runTask(plugin, runnable)) // Im Haupt-Thread ausführen
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to load zones from " + zoneStorage.getStorageType() + " storage.", ex);
                    return null;
                });
    }

    public CompletableFuture<Void> addZone(Zone zone) {
        // Put replaces any cached zone whose name matches ignoring case, even if the storage write
        // below fails afterwards.
        zones.put(zone.getName().toLowerCase(), zone);
        plugin.logDebug("Zone '" + zone.getName() + "' added to ZoneManager cache.");
        return zoneStorage.saveZone(zone)
                .thenRun(() -> plugin.logDebug("Zone '" + zone.getName() + "' successfully saved to " + zoneStorage.getStorageType() + " storage."))
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to save zone '" + zone.getName() + "' to " + zoneStorage.getStorageType() + " storage.", ex);
                    throw new CompletionException(ex); // der Aufrufer meldet den Fehler
                });
    }

    public CompletableFuture<Void> removeZone(String zoneName) {
        // A zone with this name must be in the cache, because the storage delete reads the name
        // from the removed entry. That lets "SPAWN" delete the row saved as "Spawn".
        Zone removedZone = zones.remove(zoneName.toLowerCase());
        plugin.logDebug("Zone '" + zoneName + "' removed from ZoneManager cache.");
        return zoneStorage.deleteZone(removedZone.getName()) // gespeichert unter dem Namen in der Schreibweise von define
                .thenRun(() -> plugin.logDebug("Zone '" + zoneName + "' successfully deleted from " + zoneStorage.getStorageType() + " storage."))
                .exceptionally(ex -> {
                    plugin.getLogger().log(Level.SEVERE, "Failed to delete zone '" + zoneName + "' from " + zoneStorage.getStorageType() + " storage.", ex);
                    throw new CompletionException(ex); // der Aufrufer meldet den Fehler
                });
    }

    public Zone getZone(String zoneName) {
        return zones.get(zoneName.toLowerCase());
    }

    public List<Zone> getAllZones() {
        // Returns a snapshot copy, so callers can sort or modify it without touching the cache.
        return new ArrayList<>(zones.values());
    }

    public void clearZonesInMemory() { // Betrifft nur den Cache, nicht den Speicher
        zones.clear();
        plugin.logDebug("All zones cleared from ZoneManager in-memory cache.");
    }

    /**
     * Scans every cached zone, keeps those that contain the location, and returns the one with the
     * highest priority, or null if none contain it.
     */
    public Zone getHighestPriorityZoneForPlayer(Location playerLoc) {
        List<Zone> containingZones = new ArrayList<>();

        for (Zone zone : zones.values()) {
            if (zone.isInZone(playerLoc)) {
                containingZones.add(zone);
            }
        }

        if (containingZones.isEmpty()) return null;

        // Sorting descending puts the highest priority first; with priorities 1, 5 and 3 the zone
        // with 5 is returned. Ties keep the map's iteration order, which is unspecified.
        containingZones.sort(Comparator.comparingInt(Zone::getPriority).reversed());

        return containingZones.get(0);
    }

    public ZoneStorage getZoneStorage() {
        return zoneStorage;
    }
}
