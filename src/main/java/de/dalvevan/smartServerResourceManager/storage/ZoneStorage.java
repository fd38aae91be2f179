package de.dalvevan.smartServerResourceManager.storage;

import de.dalvevan.smartServerResourceManager.models.Zone;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Zone persistence backend. Call initialize first and use the other methods only if it returned
 * true, then call shutdown last. Saving an existing name replaces that zone. The futures of the
 * shown implementations run on Bukkit async tasks, not the main thread.
 */
public interface ZoneStorage {

    /**
     * Initializes the zone storage. This might involve creating files,
     * directories, or establishing database connections.
     * @return true if initialization was successful, false otherwise.
     */
    boolean initialize();

    /**
     * Asynchronously loads all available zones from the storage.
     * @return A CompletableFuture that will complete with a List of Zones.
     */
    CompletableFuture<List<Zone>> loadZones();

    /**
     * Asynchronously saves a single zone to storage.
     * If a zone with the same name already exists, it should be overwritten.
     * @param zone The zone to save.
     * @return A CompletableFuture that completes when the save operation is done or fails.
     */
    CompletableFuture<Void> saveZone(Zone zone);

    /**
     * Asynchronously deletes a zone from storage by its name.
     * @param zoneName The name of the zone to delete.
     * @return A CompletableFuture that completes when the delete operation is done or fails.
     */
    CompletableFuture<Void> deleteZone(String zoneName);

    /**
     * Shuts down the storage provider, closing any connections or releasing resources.
     */
    void shutdown();

    /**
     * Returns the type name of the storage (e.g., "YAML", "SQLite").
     * @return The type name of the storage.
     */
    String getStorageType();
}
