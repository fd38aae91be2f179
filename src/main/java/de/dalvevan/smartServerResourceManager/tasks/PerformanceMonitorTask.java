package de.dalvevan.smartServerResourceManager.tasks;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Reduction switches on below the low threshold and off only at or above the recovery threshold.
 * Between the two the current state is kept, so TPS hovering near one value does not toggle it on
 * every run.
 */
public class PerformanceMonitorTask implements Runnable {

    private final SmartServerResourceManager plugin;
    private final ConfigManager configManager;
    private boolean globalReductionActive = false; // Tracks if global TPS-based reduction is active

    public PerformanceMonitorTask(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
    }

    @Override
    public void run() {
        // If monitoring is disabled while reduced, players are handed back to the player monitor
        // once; after that the task does nothing.
        if (!configManager.isTpsMonitoringEnabled()) {
            if (globalReductionActive) {
                // If TPS monitoring was disabled while reduction was active, restore player distances.
                restoreAllPlayerDistances(false); // Restore to what they *should* be based on their zones/defaults
                globalReductionActive = false;
                plugin.logDebug("TPS monitoring disabled, restored player distances based on zones/defaults.");
            }
            return;
        }

        // Index 0 is the one-minute average, matching the log line below.
        double currentTps = Bukkit.getServer().getTPS()[0];

        plugin.logDebug("Current TPS (1m): " + String.format("%.2f", currentTps) + ", Global Reduction Active: " + globalReductionActive);

        if (!globalReductionActive && currentTps < configManager.getLowTpsThreshold()) {
            // TPS is low, and global reduction is not yet active: Activate it.
            globalReductionActive = true;
            int reductionVD = configManager.getReductionViewDistance();
            int reductionSD = configManager.getReductionSimulationDistance();

            // Ensure reduced values are not below minimums during load reduction
            if (reductionVD != -1) {
                // A value of -1 means this distance is left alone, so it skips the minimum clamp.
                // Otherwise, for example, a reduction of 4 with a minimum of 6 gives 6.
                reductionVD = Math.max(reductionVD, configManager.getMinimumViewDistanceUnderLoad());
            }
            if (reductionSD != -1) {
                reductionSD = Math.max(reductionSD, configManager.getMinimumSimulationDistanceUnderLoad());
            }

            String vdMsg = (reductionVD != -1) ? ("VD to " + reductionVD) : "VD unchanged by TPS";
            String sdMsg = (reductionSD != -1) ? ("SD to " + reductionSD) : "SD unchanged by TPS";
            plugin.logDebug(ChatColor.RED + "TPS dropped to " + String.format("%.2f", currentTps) + ". Activating global reduction: " + vdMsg + ", " + sdMsg + ".");
            if (configManager.isDebugMode()) {
                Bukkit.broadcastMessage(ChatColor.YELLOW + "[SSRM] TPS low (" + String.format("%.2f", currentTps) + "), activating global distance reduction.");
            }

            // The flag is set before applying, so later low-TPS runs take the reapply branch
            // instead of announcing again.
            applyGlobalDistances(reductionVD, reductionSD);

        } else if (globalReductionActive && currentTps >= configManager.getRecoveryTpsThreshold()) {
            // TPS has recovered, and global reduction is active: Deactivate it.
            globalReductionActive = false;
            plugin.logDebug(ChatColor.GREEN + "TPS recovered to " + String.format("%.2f", currentTps) + ". Deactivating global reduction. Player distances will be re-evaluated by PlayerMonitor.");
            if (configManager.isDebugMode()) {
                Bukkit.broadcastMessage(ChatColor.GREEN + "[SSRM] TPS recovered (" + String.format("%.2f", currentTps) + "), deactivating global reduction.");
            }
            // Restore player distances based on their zones/defaults (PlayerMonitor handles this)
            // Forcing a re-evaluation of all players:
            restoreAllPlayerDistances(false);

        } else if (globalReductionActive) {
            // TPS is still low and reduction is active, ensure it's applied (e.g., if a new player joined)
            int reductionVD = configManager.getReductionViewDistance();
            int reductionSD = configManager.getReductionSimulationDistance();

            // This is the same clamp as on activation; both copies must stay in step or the first
            // and later runs apply different values.
            if (reductionVD != -1) {
                reductionVD = Math.max(reductionVD, configManager.getMinimumViewDistanceUnderLoad());
            }
            if (reductionSD != -1) {
                reductionSD = Math.max(reductionSD, configManager.getMinimumSimulationDistanceUnderLoad());
            }
            // Reapplied on every low-TPS run, which catches players who joined or whose distance
            // was raised since.
            applyGlobalDistances(reductionVD, reductionSD);
        }
    }

    private void applyGlobalDistances(int viewDistance, int simulationDistance) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Players in excluded worlds are handed to the player monitor on every run instead of
            // being reduced.
            if (configManager.getExcludedWorldsTpsMonitoring().contains(player.getWorld().getName())) {
                // If player is in an excluded world, let PlayerMonitor handle their distances
                plugin.getPlayerMonitor().refreshPlayerDistances(player); // This will apply their zone or default
                continue;
            }
            // Apply the global reduction values wherever they are below the player's current values,
            // remembering the previous value if none is stored yet.
            if (viewDistance != -1 && player.getViewDistance() > viewDistance) {
                // putIfAbsent keeps the value from before the first reduction; repeated runs would
                // otherwise overwrite it with the reduced value. A player already at or below the
                // target is not touched and nothing is stored for them.
                plugin.getOriginalPlayerViewDistances().putIfAbsent(player.getUniqueId(), player.getViewDistance()); // Store their previous setting
                player.setViewDistance(viewDistance);
                plugin.logDebug("TPS Monitor: Set " + player.getName() + " view distance to " + viewDistance);
            }
            if (simulationDistance != -1 && player.getSimulationDistance() > simulationDistance) {
                plugin.getOriginalPlayerSimulationDistances().putIfAbsent(player.getUniqueId(), player.getSimulationDistance());
                player.setSimulationDistance(simulationDistance);
                plugin.logDebug("TPS Monitor: Set " + player.getName() + " simulation distance to " + simulationDistance);
            }
        }
    }

    /**
     * If true, each player is set to their stored original or a computed default, and the
     * originals are then forgotten. If false, every player is handed to the player monitor and the
     * stored originals are kept.
     */
    public void restoreAllPlayerDistances(boolean forceRestoreToOriginalOrServerDefault) {
        // If forceRestoreToOriginalOrServerDefault is true, it tries to set them back to what they were *before* any SSRM modification.
        // Otherwise, it lets PlayerMonitor apply zone/default settings.

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (forceRestoreToOriginalOrServerDefault) {
                // Attempt to restore to original/server default, overriding any lingering SSRM zone settings
                Integer originalVD = plugin.getOriginalPlayerViewDistances().get(player.getUniqueId());
                int targetVD = configManager.getDefaultViewDistance(); // Start with SSRM default
                // A config value of -1 means the server or world distance is used.
                if (targetVD == -1) targetVD = ConfigManager.getServerOrWorldViewDistance(player.getWorld()); // Then server/world
                // Ensure it's not below absolute minimum during such a restore.
                targetVD = Math.max(targetVD, configManager.getMinimumViewDistanceUnderLoad());

                // A stored original takes precedence if it is not below the minimum
                if (originalVD != null && originalVD >= configManager.getMinimumViewDistanceUnderLoad()) {
                    // Example: default -1, world 10 and minimum 6 give 10; a stored 12 replaces
                    // it, while a stored 4 is ignored.
                    targetVD = originalVD;
                }

                if (player.getViewDistance() != targetVD) {
                    player.setViewDistance(targetVD);
                    plugin.logDebug("Force Restored " + player.getName() + " to original/server default VD: " + targetVD);
                }

                Integer originalSD = plugin.getOriginalPlayerSimulationDistances().get(player.getUniqueId());
                int targetSD = configManager.getDefaultSimulationDistance();
                if (targetSD == -1) targetSD = ConfigManager.getServerOrWorldSimulationDistance(player.getWorld());
                targetSD = Math.max(targetSD, configManager.getMinimumSimulationDistanceUnderLoad());
                if (originalSD != null && originalSD >= configManager.getMinimumSimulationDistanceUnderLoad()) {
                    targetSD = originalSD;
                }
                if (player.getSimulationDistance() != targetSD) {
                    player.setSimulationDistance(targetSD);
                    plugin.logDebug("Force Restored " + player.getName() + " to original/server default SD: " + targetSD);
                }

            } else {
                // Let PlayerMonitor re-evaluate and apply settings based on zones/defaults.
                plugin.getPlayerMonitor().refreshPlayerDistances(player);
            }
        }
        // Cleared only after the loop, because every player's restore reads these maps.
        if (forceRestoreToOriginalOrServerDefault) {
            // If we forced a restore, clear the originals so they get re-evaluated properly next time.
            plugin.getOriginalPlayerViewDistances().clear();
            plugin.getOriginalPlayerSimulationDistances().clear();
        }
    }


    public boolean isGlobalReductionActive() {
        return globalReductionActive;
    }

    /**
     * Only flips the flag; no distances are applied or restored.
     */
    public void setGlobalReductionActive(boolean active) {
        this.globalReductionActive = active;
    }
}
