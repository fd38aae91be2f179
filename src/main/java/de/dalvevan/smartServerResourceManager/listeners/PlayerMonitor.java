/*
 * Bukkit listener that sets each player's view and simulation distance from the highest-priority
 * zone at their location. Outside every zone it uses configured defaults. Joining records the
 * player's original distances into the plugin's shared maps and applies optional join values.
 * Block-changing moves, world changes and teleports re-evaluate the zone. The last zone name is
 * kept per player, so distances are only rewritten when that name changes. While the performance
 * task's global reduction is active in a monitored world, only the zone name is tracked and
 * distances are left alone. Every value applied is raised to at least the configured minimum under
 * load.
 */
package de.dalvevan.smartServerResourceManager.listeners;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;
import de.dalvevan.smartServerResourceManager.managers.ZoneManager;
import de.dalvevan.smartServerResourceManager.models.Zone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PlayerMonitor implements Listener {

    private final SmartServerResourceManager plugin;
    private final ZoneManager zoneManager;
    private final ConfigManager configManager;

    /**
     * Holds the last evaluated zone name per player UUID, with "none" meaning outside all zones.
     * An absent entry forces the next update to apply values.
     */
    private final Map<UUID, String> playerCurrentZoneName = new HashMap<>();

    /**
     * Caches the managers from the plugin, so the plugin must have created them before this
     * constructor runs.
     */
    public PlayerMonitor(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.zoneManager = plugin.getZoneManager();
        this.configManager = plugin.getConfigManager();
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        handlePlayerJoin(event.getPlayer());
    }

    public void handlePlayerJoin(Player player) {
        // putIfAbsent keeps the value from the first time a player is seen. Entries are not
        // removed on quit, so a rejoin does not overwrite the original with a reduced distance.
        plugin.getOriginalPlayerViewDistances().putIfAbsent(player.getUniqueId(), player.getViewDistance());
        plugin.getOriginalPlayerSimulationDistances().putIfAbsent(player.getUniqueId(), player.getSimulationDistance());

        // -1 means no join value is configured. Otherwise the value is raised to the minimum: join
        // 4 with minimum 6 gives 6.
        int initialVD = configManager.getInitialJoinViewDistance();
        if (initialVD != -1) {
            initialVD = Math.max(initialVD, configManager.getMinimumViewDistanceUnderLoad());
            if (player.getViewDistance() != initialVD) {
                player.setViewDistance(initialVD);
                plugin.logDebug("Set initial join view distance for " + player.getName() + " to " + initialVD);
            }
        }

        int initialSD = configManager.getInitialJoinSimulationDistance();
        if (initialSD != -1) {
            initialSD = Math.max(initialSD, configManager.getMinimumSimulationDistanceUnderLoad());
            if (player.getSimulationDistance() != initialSD) {
                player.setSimulationDistance(initialSD);
                plugin.logDebug("Set initial join simulation distance for " + player.getName() + " to " + initialSD);
            }
        }
        // When this branch is skipped, no zone entry exists yet, so the containsKey check forces
        // evaluation on the first block-changing move.
        if (initialVD == -1 && initialSD == -1) { // sonst gelten die Startwerte bis zur ersten Bewegung
            updatePlayerDistances(player, player.getLocation());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only the zone entry is dropped; the original-distance maps keep this player.
        playerCurrentZoneName.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Skips moves inside the same block, such as turning the head. The world comparison
        // catches equal coordinates in a different world.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX() &&
            event.getFrom().getBlockY() == event.getTo().getBlockY() &&
            event.getFrom().getBlockZ() == event.getTo().getBlockZ() &&
            event.getFrom().getWorld().equals(event.getTo().getWorld())) {
            return;
        }
        updatePlayerDistances(event.getPlayer(), event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        // Teleports are always re-evaluated, with no same-block check.
        updatePlayerDistances(event.getPlayer(), event.getTo());
    }

    public void updatePlayerDistances(Player player, Location toLocation) {
        if (!player.isOnline()) return;

        Zone currentZone = zoneManager.getHighestPriorityZoneForPlayer(toLocation);
        String currentZoneNameKey = (currentZone != null) ? currentZone.getName() : "none";
        String previousZoneNameKey = playerCurrentZoneName.getOrDefault(player.getUniqueId(), "none");

        // During a global reduction in a world not excluded from TPS monitoring, the new zone name
        // is recorded but the method returns before touching distances.
        if (plugin.getPerformanceMonitorTask().isGlobalReductionActive() && !configManager.getExcludedWorldsTpsMonitoring().contains(toLocation.getWorld().getName())) {
            if (!currentZoneNameKey.equals(previousZoneNameKey)) {
                 playerCurrentZoneName.put(player.getUniqueId(), currentZoneNameKey);
                 plugin.logDebug(player.getName() + (currentZone != null ? " entered zone " + currentZone.getName() : " left all zones") + " (TPS reduction active, specific zone values ignored for now).");
            }
            return;
        }

        // The containsKey check makes the first evaluation apply values even when both keys are
        // "none".
        if (!currentZoneNameKey.equals(previousZoneNameKey) || !playerCurrentZoneName.containsKey(player.getUniqueId())) {
            playerCurrentZoneName.put(player.getUniqueId(), currentZoneNameKey);

            String vdDebug = "VD Unchanged";
            String sdDebug = "SD Unchanged";

            if (currentZone != null) {
                int targetVD = currentZone.getTargetViewDistance();
                // A zone target of -1 means the zone sets no value, so the default path is used
                // instead. A target of 3 with minimum 5 becomes 5.
                if (targetVD != -1) {
                    targetVD = Math.max(targetVD, configManager.getMinimumViewDistanceUnderLoad());
                    if (player.getViewDistance() != targetVD) {
                        player.setViewDistance(targetVD);
                        vdDebug = "VD: " + targetVD;
                    } else {
                        vdDebug = "VD: " + targetVD + " (already set)";
                    }
                } else {
                    applyDefaultViewDistance(player, false);
                    vdDebug = "VD: Default (" + player.getViewDistance() + ")";
                }

                int targetSD = currentZone.getTargetSimulationDistance();
                if (targetSD != -1) {
                    targetSD = Math.max(targetSD, configManager.getMinimumSimulationDistanceUnderLoad());
                    if (player.getSimulationDistance() != targetSD) {
                        player.setSimulationDistance(targetSD);
                        sdDebug = "SD: " + targetSD;
                    } else {
                         sdDebug = "SD: " + targetSD + " (already set)";
                    }
                } else {
                    applyDefaultSimulationDistance(player, false);
                    sdDebug = "SD: Default (" + player.getSimulationDistance() + ")";
                }
                plugin.logDebug("Player " + player.getName() + " entered zone '" + currentZone.getName() + "'. Set " + vdDebug + ", " + sdDebug);
                 // The action bar message is only shown in debug mode.
                 if (configManager.isDebugMode()) player.sendActionBar(ChatColor.GREEN + "Zone: " + currentZone.getName() + " (" + vdDebug + ", " + sdDebug + ")");
            } else {
                // Passing true makes the default helpers log the change.
                applyDefaultViewDistance(player, true);
                applyDefaultSimulationDistance(player, true);
                plugin.logDebug("Player " + player.getName() + " left all SSRM zones. Applied default distances (VD: " + player.getViewDistance() + ", SD: " + player.getSimulationDistance() + ")");
                if (configManager.isDebugMode()) player.sendActionBar(ChatColor.YELLOW + "Left SSRM Zones (Defaults: VD " + player.getViewDistance() + ", SD " + player.getSimulationDistance() + ")");
            }
        }
    }

    /**
     * Resolves the fallback in order: plugin config default, then the server or world value when
     * that is -1, then the minimum clamp. For example, config -1, world 10 and minimum 6 give 10.
     */
    private void applyDefaultViewDistance(Player player, boolean isLeavingZone) {
        int fallbackVD = configManager.getDefaultViewDistance(); // This is from SSRM's config
        if (fallbackVD == -1) { // If SSRM config also has -1
            fallbackVD = ConfigManager.getServerOrWorldViewDistance(player.getWorld()); // Fallback to server/world
        }
        fallbackVD = Math.max(fallbackVD, configManager.getMinimumViewDistanceUnderLoad());

        if (player.getViewDistance() != fallbackVD) {
            player.setViewDistance(fallbackVD);
            if(isLeavingZone) plugin.logDebug("Applied default view distance (" + fallbackVD + ") to " + player.getName() + " (left zone).");
        }
    }

    /**
     * Same resolution order as applyDefaultViewDistance, using the simulation-distance settings.
     */
    private void applyDefaultSimulationDistance(Player player, boolean isLeavingZone) {
        int fallbackSD = configManager.getDefaultSimulationDistance(); // This is from SSRM's config
        if (fallbackSD == -1) { // If SSRM config also has -1
            fallbackSD = ConfigManager.getServerOrWorldSimulationDistance(player.getWorld()); // Fallback to server/world
        }
        fallbackSD = Math.max(fallbackSD, configManager.getMinimumSimulationDistanceUnderLoad());

        if (player.getSimulationDistance() != fallbackSD) {
            player.setSimulationDistance(fallbackSD);
            if(isLeavingZone) plugin.logDebug("Applied default simulation distance (" + fallbackSD + ") to " + player.getName() + " (left zone).");
        }
    }

    public void refreshPlayerDistances(Player player) {
        // Skipped for offline players. The original distances are recorded here too, in case this
        // player was never seen by the join handler. Refreshing still does nothing to distances
        // while a global reduction applies to the player's world.
        if (!player.isOnline()) return;
        plugin.getOriginalPlayerViewDistances().putIfAbsent(player.getUniqueId(), player.getViewDistance());
        plugin.getOriginalPlayerSimulationDistances().putIfAbsent(player.getUniqueId(), player.getSimulationDistance());
        playerCurrentZoneName.remove(player.getUniqueId()); // erzwingt die Neubewertung, auch ohne Zonenwechsel
        updatePlayerDistances(player, player.getLocation());
    }
}
