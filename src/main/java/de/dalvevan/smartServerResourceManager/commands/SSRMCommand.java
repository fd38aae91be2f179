/*
 * Handles the /ssrm command and its tab completion by lower-casing the first argument and handing
 * it to one handler per subcommand, each of which first requires its own permission node or
 * ssrm.admin. Two maps keyed by player UUID hold the corners set by pos1 and pos2, and define
 * reads both, so a player must run pos1 and pos2 before define. Define, remove and reload start
 * asynchronous zone-manager work and then move their follow-up onto the server thread through the
 * Bukkit scheduler, where they message the sender and refresh every online player's distances.
 * Visualize starts a repeating particle task per player and keeps it in the plugin's shared map,
 * so a new request replaces that player's running one.
 */
package de.dalvevan.smartServerResourceManager.commands;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.managers.ConfigManager;
import de.dalvevan.smartServerResourceManager.managers.ZoneManager;
import de.dalvevan.smartServerResourceManager.models.Zone;
import de.dalvevan.smartServerResourceManager.tasks.ZoneParticleDisplayTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;

public class SSRMCommand implements CommandExecutor, TabCompleter {

    private final SmartServerResourceManager plugin;
    private final ZoneManager zoneManager;
    private final ConfigManager configManager;
    /**
     * Each pos command overwrites the player's earlier entry, so define always pairs the most
     * recent pos1 with the most recent pos2.
     */
    private final Map<UUID, Location> pos1Map = new HashMap<>();
    private final Map<UUID, Location> pos2Map = new HashMap<>();

    /**
     * The managers are fetched once and held in final fields, so the plugin must have created them
     * before this executor is built.
     */
    public SSRMCommand(SmartServerResourceManager plugin) {
        this.plugin = plugin;
        this.zoneManager = plugin.getZoneManager();
        this.configManager = plugin.getConfigManager();
    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, String @NotNull [] args) {
        // With no arguments the sender gets the help text rather than an error.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Lower-casing lets "POS1" or "Define" match the cases below; an unknown word falls
        // through the switch to the help text at the end.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "pos1" -> {
                // Both pos subcommands share the ssrm.command.pos node and differ only in which
                // map they fill and the label they echo back.
                return handlePosCommand(sender, pos1Map, "Position 1", "ssrm.command.pos");
            }
            case "pos2" -> {
                return handlePosCommand(sender, pos2Map, "Position 2", "ssrm.command.pos");
            }
            case "define" -> {
                handleDefineCommand(sender, args, "ssrm.command.define");
                return true;
            }
            case "remove" -> {
                handleRemoveCommand(sender, args, "ssrm.command.remove");
                return true;
            }
            case "list" -> {
                return handleListCommand(sender, "ssrm.command.list");
            }
            case "reload" -> {
                handleReloadCommand(sender, "ssrm.command.reload");
                return true;
            }
            case "tpsmonitor" -> {
                return handleTpsMonitorCommand(sender, args, "ssrm.command.tpsmonitor");
            }
            // showzone is an alias that reaches the same handler under the same
            // ssrm.command.visualize node.
            case "visualize", "showzone" -> {
                return handleVisualizeCommand(sender, args, "ssrm.command.visualize");
            }
        }

        // Every path returns true, so Bukkit treats the command as handled and never prints the
        // usage line from the plugin descriptor.
        sendHelp(sender);
        return true;
    }

    /**
     * The specific node or the blanket ssrm.admin node is enough; on denial the sender is told
     * which node was missing and callers stop at once.
     */
    private boolean checkPermission(CommandSender sender, String permission) {
        if (!sender.hasPermission(permission) && !sender.hasPermission("ssrm.admin")) {
            sender.sendMessage(ChatColor.RED + "You don't have permission (" + permission + ") to use this command.");
            return false;
        }
        return true;
    }

    @SuppressWarnings("SameReturnValue")
    private boolean handlePosCommand(CommandSender sender, Map<UUID, Location> posMap, String posName, String permission) {
        // The permission check runs before the player check, so a console sender without the node
        // sees the permission message rather than the players-only one.
        if (!checkPermission(sender, permission)) return true;
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
            return true;
        }
        posMap.put(player.getUniqueId(), player.getLocation());
        sender.sendMessage(ChatColor.GREEN + posName + " set to your current location: " + formatLocation(player.getLocation()));
        return true;
    }

    private void handleDefineCommand(CommandSender sender, String[] args, String permission) {
        if (!checkPermission(sender, permission)) return;
        if (!(sender instanceof Player player)) {
            // Consoles are turned away because the corners are stored per player UUID.
            sender.sendMessage(ChatColor.RED + "Zone definition via this command requires player positions.");
            return;
        }

        // Erweiterte Argumentlänge prüfen: /define <name> <vd> [sd] [prio]
        if (args.length < 3 || args.length > 5) {
            // args[0] is "define", so three to five tokens mean name, view distance, optional
            // simulation distance and optional priority; for example "define spawn 6 4 10" gives
            // VD 6, SD 4 and priority 10.
            sender.sendMessage(ChatColor.RED + "Usage: /ssrm define <name> <view_dist> [sim_dist] [priority]");
            sender.sendMessage(ChatColor.GRAY + "Use sim_dist = -1 to not set a specific simulation distance for this zone.");
            return;
        }

        // Either lookup is null until that player has used the matching pos subcommand.
        Location pos1 = pos1Map.get(player.getUniqueId());
        Location pos2 = pos2Map.get(player.getUniqueId());

        if (pos1 == null || pos2 == null) {
            sender.sendMessage(ChatColor.RED + "You must set two positions first using /ssrm pos1 and /ssrm pos2.");
            return;
        }
        // The zone takes its world from pos1, so both corners must lie in that same world.
        if (!pos1.getWorld().equals(pos2.getWorld())) {
            sender.sendMessage(ChatColor.RED + "Position 1 and Position 2 must be in the same world.");
            return;
        }

        String zoneName = args[1];
        // The duplicate check only looks at zones currently loaded in memory.
        if (zoneManager.getZone(zoneName) != null) {
            sender.sendMessage(ChatColor.RED + "A zone with the name '" + zoneName + "' already exists.");
            return;
        }

        int targetViewDistance;
        try {
            targetViewDistance = Integer.parseInt(args[2]);
            // -1 passes as the "leave unchanged" marker; any other value must reach the configured
            // floor, so with a floor of 4 a value of 3 is rejected and 4 is accepted.
            if (targetViewDistance != -1 && targetViewDistance < configManager.getMinimumViewDistanceUnderLoad()) {
                sender.sendMessage(ChatColor.RED + "View distance must be at least " + configManager.getMinimumViewDistanceUnderLoad() + " or -1 (don't change).");
                return;
            }
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid view distance: " + args[2]);
            return;
        }

        // Without a fourth argument the zone keeps -1 for simulation distance and priority 0.
        int targetSimulationDistance = -1; // Standard ist -1 (nicht ändern)
        int priority = 0;

        int simDistArgIndex = 3;
        int priorityArgIndex = 4;

        if (args.length >= 4) {
            try {
                targetSimulationDistance = Integer.parseInt(args[simDistArgIndex]);
                // The same floor rule applies as for view distance, using the simulation-distance
                // minimum from the config.
                if (targetSimulationDistance != -1 && targetSimulationDistance < configManager.getMinimumSimulationDistanceUnderLoad()) {
                    sender.sendMessage(ChatColor.RED + "Simulation distance must be at least " + configManager.getMinimumSimulationDistanceUnderLoad() + " or -1 (don't change).");
                    return;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid simulation distance: " + args[simDistArgIndex]);
                return;
            }
        }

        if (args.length == 5) {
            try {
                // Priority is only read when all five tokens are present and accepts any integer,
                // negative ones included.
                priority = Integer.parseInt(args[priorityArgIndex]);
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid priority number: " + args[priorityArgIndex]);
                return;
            }
        } else if (args.length == 4 && args[simDistArgIndex].matches("-?\\d+")) {
            // Bei 4 Argumenten ist das 4. die Simulationsdistanz, die Priorität bleibt 0
        }


        // The two corner vectors go into the zone exactly as the player stood, with no sorting of
        // minimum and maximum in this method.
        Zone zone = new Zone(zoneName, pos1.getWorld().getName(),
                pos1.toVector(), pos2.toVector(),
                targetViewDistance, targetSimulationDistance, priority);

        // This notice is sent before storage finishes; the success or failure message follows
        // later.
        sender.sendMessage(ChatColor.YELLOW + "Defining zone '" + zoneName + "' (VD: " + targetViewDistance + ", SD: " + targetSimulationDistance + ", Prio: " + priority + ")...");
        // The continuation is given to the Bukkit scheduler, so the success message and the
        // refresh of every online player's distances run on the server thread instead of whichever
        // thread completed the save. exceptionally catches a failure from the save or from that
        // continuation.
        zoneManager.addZone(zone).thenRunAsync(() -> {
            sender.sendMessage(ChatColor.GREEN + "Zone '" + zoneName + "' defined successfully using " + zoneManager.getZoneStorage().getStorageType() + " storage.");
            plugin.getServer().getOnlinePlayers().forEach(p -> plugin.getPlayerMonitor().refreshPlayerDistances(p));
        }, runnable -> Bukkit.getScheduler().runTask(plugin, runnable)).exceptionally(ex -> {
            sender.sendMessage(ChatColor.RED + "Failed to define zone '" + zoneName + "'. Check console for details.");
            // Only the exception message is logged, not its stack trace.
            plugin.getLogger().warning("Error defining zone " + zoneName + ": " + ex.getMessage());
            return null;
        });
    }

    private void handleRemoveCommand(CommandSender sender, String[] args, String permission) {
        if (!checkPermission(sender, permission)) return;

        // Exactly one token after "remove" is accepted; zone names are taken as typed.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /ssrm remove <name>");
            return;
        }
        String zoneName = args[1];
        // Removal is refused when the name is not in memory, even if storage might still hold such
        // a zone.
        if(zoneManager.getZone(zoneName) == null) {
            sender.sendMessage(ChatColor.RED + "Zone '" + zoneName + "' not found in memory. It might not be loaded or already removed.");
            return;
        }

        sender.sendMessage(ChatColor.YELLOW + "Removing zone '" + zoneName + "'...");
        // Same pattern as define: once storage completes, the scheduler runs the follow-up on the
        // server thread so players are refreshed without the removed zone.
        zoneManager.removeZone(zoneName).thenRunAsync(() -> {
            sender.sendMessage(ChatColor.GREEN + "Zone '" + zoneName + "' removed successfully from " + zoneManager.getZoneStorage().getStorageType() + " storage.");
            plugin.getServer().getOnlinePlayers().forEach(p -> plugin.getPlayerMonitor().refreshPlayerDistances(p));
        }, runnable -> Bukkit.getScheduler().runTask(plugin, runnable)).exceptionally(ex -> {
            sender.sendMessage(ChatColor.RED + "Failed to remove zone '" + zoneName + "'. Check console for details.");
            plugin.getLogger().warning("Error removing zone " + zoneName + ": " + ex.getMessage());
            return null;
        });
    }

    @SuppressWarnings("SameReturnValue")
    private boolean handleListCommand(CommandSender sender, String permission) {
        if (!checkPermission(sender, permission)) return true;
        // Only zones in memory are listed, so a zone that failed to load does not appear even if
        // storage holds it.
        List<Zone> zones = zoneManager.getAllZones(); // Gibt nur im Speicher geladene zurück
        if (zones.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No zones are currently loaded in memory.");
            sender.sendMessage(ChatColor.GRAY + "(Storage type: " + zoneManager.getZoneStorage().getStorageType() + ")");
            return true;
        }
        sender.sendMessage(ChatColor.AQUA + "--- Defined SSRM Zones (" + zones.size() + ") --- (Storage: " + zoneManager.getZoneStorage().getStorageType() + ")");
        for (Zone zone : zones) {
            sender.sendMessage(ChatColor.GREEN + "- " + zone.getName() + ChatColor.WHITE +
                    " (World: " + zone.getWorldName() +
                    ", VD: " + (zone.getTargetViewDistance() == -1 ? "Default" : zone.getTargetViewDistance()) +
                    ", SD: " + (zone.getTargetSimulationDistance() == -1 ? "Default" : zone.getTargetSimulationDistance()) +
                    ", Prio: " + zone.getPriority() + ")");
        }
        return true;
    }

    /**
     * Reload order matters: snapshot originals, reload config, stop monitoring, undo global
     * reduction, clear and reload zones, then restart monitoring and refresh players.
     */
    private void handleReloadCommand(CommandSender sender, String permission) {
        if (!checkPermission(sender, permission)) return;
        sender.sendMessage(ChatColor.YELLOW + "Reloading SmartServerResourceManager configuration and zones...");

        // Speichere aktuelle Player-Distanzen vor dem Reload, falls noch keine Originalwerte vorhanden sind
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // putIfAbsent keeps an original value captured earlier, so a player whose distance is
            // already reduced does not have that reduced value saved as the original.
            plugin.getOriginalPlayerViewDistances().putIfAbsent(player.getUniqueId(), player.getViewDistance());
            plugin.getOriginalPlayerSimulationDistances().putIfAbsent(player.getUniqueId(), player.getSimulationDistance());
        }

        configManager.loadConfig();
        plugin.logDebug("Core configuration reloaded.");

        // Monitoring is stopped first so it can be started again under the freshly loaded settings
        // once zones are back.
        if (plugin.isTpsMonitoringTaskActive()) {
            plugin.stopTpsMonitoring();
        }
        if (plugin.getPerformanceMonitorTask().isGlobalReductionActive()) {
            // The flag is cleared before distances are restored.
            plugin.getPerformanceMonitorTask().setGlobalReductionActive(false); // Zustand zurücksetzen
            plugin.getPerformanceMonitorTask().restoreAllPlayerDistances(false);
        }

        // From here until loading completes, any lookup of zones sees an empty set.
        zoneManager.clearZonesInMemory(); // Löscht den Inhalt des lokalen Caches

        zoneManager.loadZonesFromStorage().thenRunAsync(() -> {
            // Monitoring restarts only if the reloaded config enables it; otherwise it stays
            // stopped from the step above.
            if (configManager.isTpsMonitoringEnabled()) {
                plugin.startTpsMonitoring();
            }

            // Explizite Aktualisierung, um sicherzustellen, dass alle Spieler die korrekten Distanzen haben
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                plugin.getPlayerMonitor().refreshPlayerDistances(p);
            }

            sender.sendMessage(ChatColor.GREEN + "SmartServerResourceManager configuration and zones reloaded successfully using " + zoneManager.getZoneStorage().getStorageType() + " storage.");
            if (configManager.isDebugMode()) {
                sender.sendMessage(ChatColor.YELLOW + "SSRM Debug Mode is ENABLED.");
            }
        }, runnable -> Bukkit.getScheduler().runTask(plugin, runnable)).exceptionally(ex -> {
            sender.sendMessage(ChatColor.RED + "Error during reload. Check console for details.");
            plugin.getLogger().severe("Failed to reload zones during /ssrm reload: " + ex.getMessage());
            // Versuche trotzdem, die Distanzen wiederherzustellen
            for (Player p : plugin.getServer().getOnlinePlayers()) {
                Integer originalVD = plugin.getOriginalPlayerViewDistances().get(p.getUniqueId());
                p.setViewDistance(originalVD != null ? originalVD : ConfigManager.getServerOrWorldViewDistance(p.getWorld()));
                Integer originalSD = plugin.getOriginalPlayerSimulationDistances().get(p.getUniqueId());
                p.setSimulationDistance(originalSD != null ? originalSD : ConfigManager.getServerOrWorldSimulationDistance(p.getWorld()));
            }
            return null;
        });
    }

    private boolean handleTpsMonitorCommand(CommandSender sender, String[] args, String permission) {
        if (!checkPermission(sender, permission)) return true;
        // Exactly one action word after "tpsmonitor" is accepted.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /ssrm tpsmonitor <enable|disable|status>");
            return true;
        }
        String action = args[1].toLowerCase();
        switch (action) {
            case "enable" -> {
                // Enabling is skipped only when both the config flag and the task are on; if
                // either is off, the flag is set and the task is started.
                if (configManager.isTpsMonitoringEnabled() && plugin.isTpsMonitoringTaskActive()) {
                    sender.sendMessage(ChatColor.YELLOW + "TPS Monitoring is already enabled and active in config & task.");
                    // In an arrow-style switch, break leaves the switch and still reaches the
                    // final return true.
                    break;
                }
                configManager.setTpsMonitoringEnabled(true);
                plugin.startTpsMonitoring();
                sender.sendMessage(ChatColor.GREEN + "TPS Monitoring enabled (config & task started/restarted).");
            }
            case "disable" -> {
                // Disabling is skipped only when both the flag and the task are off; any mismatch
                // is cleared by setting the flag false and stopping the task.
                if (!configManager.isTpsMonitoringEnabled() && !plugin.isTpsMonitoringTaskActive()) {
                    sender.sendMessage(ChatColor.YELLOW + "TPS Monitoring is already disabled in config and task is not active.");
                    break;
                }
                configManager.setTpsMonitoringEnabled(false);
                plugin.stopTpsMonitoring();
                sender.sendMessage(ChatColor.GREEN + "TPS Monitoring disabled (config & task stopped).");
            }
            case "status" -> {
                sender.sendMessage(ChatColor.AQUA + "--- TPS Monitor Status ---");
                sender.sendMessage(ChatColor.WHITE + "Config Enabled: " + (configManager.isTpsMonitoringEnabled() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                sender.sendMessage(ChatColor.WHITE + "Task Active: " + (plugin.isTpsMonitoringTaskActive() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));
                // The reduction lines are printed only when the performance monitor task exists;
                // the threshold and interval lines always are.
                if (plugin.getPerformanceMonitorTask() != null) {
                    sender.sendMessage(ChatColor.WHITE + "Global Reduction Currently Active: " + (plugin.getPerformanceMonitorTask().isGlobalReductionActive() ? ChatColor.RED + "Yes" : ChatColor.GREEN + "No"));
                    sender.sendMessage(ChatColor.GRAY + "  Reduction VD: " + (configManager.getReductionViewDistance() == -1 ? "N/A" : configManager.getReductionViewDistance()));
                    sender.sendMessage(ChatColor.GRAY + "  Reduction SD: " + (configManager.getReductionSimulationDistance() == -1 ? "N/A" : configManager.getReductionSimulationDistance()));
                }
                sender.sendMessage(ChatColor.GRAY + "  Low TPS Threshold: " + configManager.getLowTpsThreshold());
                sender.sendMessage(ChatColor.GRAY + "  Recovery TPS Threshold: " + configManager.getRecoveryTpsThreshold());
                sender.sendMessage(ChatColor.GRAY + "  Check Interval: " + configManager.getTpsCheckIntervalSeconds() + "s");
            }
            default ->
                    sender.sendMessage(ChatColor.RED + "Invalid action. Usage: /ssrm tpsmonitor <enable|disable|status>");
        }
        return true;
    }

    private boolean handleVisualizeCommand(CommandSender sender, String[] args, String permission) {
        if (!checkPermission(sender, permission)) return true;

        // Particles are shown to the requesting player, so a console cannot use this.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(ChatColor.RED + "This command can only be used by a player.");
            return true;
        }

        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(ChatColor.RED + "Usage: /ssrm visualize <zoneName> [durationSeconds]");
            return true;
        }

        String zoneName = args[1];
        Zone zone = zoneManager.getZone(zoneName);

        if (zone == null) {
            sender.sendMessage(ChatColor.RED + "Zone '" + zoneName + "' not found.");
            return true;
        }

        // The zone holds a world name, so the world must be loaded before particles can be placed
        // in it.
        World zoneWorld = Bukkit.getWorld(zone.getWorldName());
        if (zoneWorld == null) {
            sender.sendMessage(ChatColor.RED + "The world '" + zone.getWorldName() + "' for this zone does not exist or is not loaded.");
            return true;
        }
        if (!player.getWorld().equals(zoneWorld)) {
            // A different world only triggers a warning; the visualization still starts.
            sender.sendMessage(ChatColor.YELLOW + "Warning: You are not in the same world as the zone ('" + zone.getWorldName() + "'). Particles might not be visible unless you teleport.");
        }

        // The default is 15 seconds; an explicit value must lie between 5 and 60 inclusive, so 4
        // is rejected and 60 is accepted.
        int durationSeconds = 15;
        if (args.length == 3) {
            try {
                durationSeconds = Integer.parseInt(args[2]);
                if (durationSeconds < 5 || durationSeconds > 60) {
                    sender.sendMessage(ChatColor.RED + "Duration must be between 5 and 60 seconds.");
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(ChatColor.RED + "Invalid duration: " + args[2]);
                return true;
            }
        }

        // Any visualization this player already has running is cancelled and dropped first,
        // leaving at most one per player started through this path.
        Map<UUID, BukkitTask> activeVisualizations = plugin.getActiveVisualizations();
        if (activeVisualizations.containsKey(player.getUniqueId())) {
            activeVisualizations.get(player.getUniqueId()).cancel();
            activeVisualizations.remove(player.getUniqueId());
        }

        ZoneParticleDisplayTask task = new ZoneParticleDisplayTask(player, zone, durationSeconds);
        // No start delay and a period of 5 ticks means four runs per second at 20 TPS; ending
        // after the duration is left to the task.
        BukkitTask scheduledTask = task.runTaskTimer(plugin, 0L, 5L);
        activeVisualizations.put(player.getUniqueId(), scheduledTask);

        sender.sendMessage(ChatColor.GREEN + "Visualizing zone '" + zoneName + "' for " + durationSeconds + " seconds.");

        return true;
    }

    /**
     * The listed syntax mirrors the argument rules enforced by the handlers above.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.AQUA + "--- SmartServerResourceManager Help ---");
        sender.sendMessage(ChatColor.GREEN + "/ssrm pos1" + ChatColor.WHITE + " - Sets position 1.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm pos2" + ChatColor.WHITE + " - Sets position 2.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm define <name> <vd> [sd] [prio]" + ChatColor.WHITE + " - Defines a zone. Use sd=-1 for default.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm remove <name>" + ChatColor.WHITE + " - Removes a zone.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm list" + ChatColor.WHITE + " - Lists zones.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm reload" + ChatColor.WHITE + " - Reloads config & zones.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm tpsmonitor <enable|disable|status>" + ChatColor.WHITE + " - TPS monitor.");
        sender.sendMessage(ChatColor.GREEN + "/ssrm visualize <Name> [Sek.]" + ChatColor.WHITE + " - Shows zone boundaries.");
    }

    /**
     * A null location prints "N/A"; coordinates keep one decimal, so 12.345 is shown as 12.3.
     */
    private String formatLocation(Location loc) {
        if (loc == null) return "N/A";
        return String.format("X: %.1f, Y: %.1f, Z: %.1f (World: %s)",
                loc.getX(), loc.getY(), loc.getZ(), loc.getWorld().getName());
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String @NotNull [] args) {
        List<String> completions = new ArrayList<>();
        List<String> subCommands = Arrays.asList("pos1", "pos2", "define", "remove", "list", "reload", "tpsmonitor", "visualize", "showzone");

        if (args.length == 1) {
            StringUtil.copyPartialMatches(args[0], subCommands, completions);
        } else if (args.length == 2) {
            // replace maps "showzone" to the node "ssrm.command.visualize", so both spellings use
            // the same permission for zone-name completion.
            if ((args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("visualize") || args[0].equalsIgnoreCase("showzone")) && (sender.hasPermission("ssrm.command." + args[0].toLowerCase().replace("showzone", "visualize")) || sender.hasPermission("ssrm.admin"))) {
                StringUtil.copyPartialMatches(args[1], zoneManager.getAllZones().stream().map(Zone::getName).collect(Collectors.toList()), completions);
            } else if (args[0].equalsIgnoreCase("tpsmonitor") && (sender.hasPermission("ssrm.command.tpsmonitor") || sender.hasPermission("ssrm.admin"))) {
                StringUtil.copyPartialMatches(args[1], Arrays.asList("enable", "disable", "status"), completions);
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("define") && (sender.hasPermission("ssrm.command.define") || sender.hasPermission("ssrm.admin"))) {
                // -1 is offered so the "leave unchanged" value can be picked; the numbers are not
                // filtered by the configured minimum.
                StringUtil.copyPartialMatches(args[2], Arrays.asList("-1", "3", "4", "5", "6", "7", "8", "10", "12", "16"), completions); // VD Vorschläge
            } else if ((args[0].equalsIgnoreCase("visualize") || args[0].equalsIgnoreCase("showzone")) && (sender.hasPermission("ssrm.command.visualize") || sender.hasPermission("ssrm.admin"))) {
                StringUtil.copyPartialMatches(args[2], Arrays.asList("10", "15", "30", "60"), completions);
            }
        } else if (args.length == 4) {
            if (args[0].equalsIgnoreCase("define") && (sender.hasPermission("ssrm.command.define") || sender.hasPermission("ssrm.admin"))) {
                StringUtil.copyPartialMatches(args[3], Arrays.asList("-1", "3", "4", "5", "6", "7", "8", "10"), completions); // SD Vorschläge
            }
        } else if (args.length == 5 && args[0].equalsIgnoreCase("define") && (sender.hasPermission("ssrm.command.define") || sender.hasPermission("ssrm.admin"))) {
            // Priority suggestions include negatives because define accepts any integer.
            StringUtil.copyPartialMatches(args[4], Arrays.asList("0", "1", "10", "100", "-1", "-10"), completions); // Priority Vorschläge
        }

        // The sort compares strings, so for an empty prefix the view-distance list becomes "-1",
        // "10", "12", "16", "3", and so on.
        Collections.sort(completions);
        return completions;
    }
}
