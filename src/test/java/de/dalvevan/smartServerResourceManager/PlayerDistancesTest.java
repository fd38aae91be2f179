/*
 * Drives a server through console lines and checks which view and simulation distances the plugin
 * gives players, read from the info lines that StandInServer.distances collects. The cases are
 * joining, moving and teleporting, TPS falling and recovering, switching the TPS monitor by
 * command, a reload, and the server stopping. Each test writes config.yml and zones.yml into its
 * own temporary folder, usually before the server starts, so the plugin reads them on enable. The
 * reload test instead rewrites them while the server runs.
 */
package de.dalvevan.smartServerResourceManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlayerDistancesTest {

    @Test
    void joinMoveAndTeleportApplyTheZoneOfHighestPriorityOrTheDefaults(@TempDir Path root) throws Exception {
        StandInServer.config(root, "default-view-distance: 2", "initial-join-view-distance: 2", "debug-mode: true");
        // The two zones overlap from 5 to 10 on x and z, so a point such as 7,65,7 lies in both;
        // "high" with priority 5 beats "low" with priority 1 there, giving 12/6 rather than 4/10.
        StandInServer.zones(root, "low world 0 60 0 10 70 10 4 -1 1", "high world 5 60 5 15 70 15 12 6 5");

        // Each info command adds one entry, so the six info lines give the six expected pairs in
        // order; Bob at 50,65,50 stands in no zone.
        String out = StandInServer.run(root, "join Alice world 2 65 2", "info Alice", "join Bob world 50 65 50", "info Bob",
                "move Alice 7 65 7", "info Alice", "move Alice 50 65 50", "info Alice",
                "tp Alice world 1 65 1", "info Alice", "tp Alice world_nether 1 65 1", "info Alice");

        assertTrue(out.contains("Set initial join view distance for Alice to 3"), out); // nicht unter dem Minimum 3
        // Startwert bis zur ersten Bewegung; SD -1 der Zone "low": Standard; Standard-VD 2 wird zum Minimum 3; im Nether keine Zone
        assertEquals(List.of("Alice 3/10", "Bob 3/10", "Alice 12/6", "Alice 3/10", "Alice 4/10", "Alice 3/10"),
                StandInServer.distances(out));
    }

    @Test
    void lowTpsReducesPlayersOutsideExcludedWorldsUntilTheRecoveryThreshold(@TempDir Path root) throws Exception {
        // Only world_nether is exempt from the TPS check, so Bob there is expected to keep 10/10
        // while Alice is reduced.
        StandInServer.config(root, "check-interval-seconds: 1", "excluded-worlds-tps-monitoring: [world_nether]");
        StandInServer.zones(root, "low world 0 60 0 10 70 10 4 -1 1");

        // The thresholds come from the default config, 18.0 low and 19.0 recovery: TPS 18 does not
        // start a reduction, 15 does, 18.5 lies between them and keeps it, and 19 ends it. Each
        // change is followed by a wait so a check can run before the next info.
        String out = StandInServer.run(root, "join Alice world 2 65 2", "join Bob world_nether 50 65 50",
                "tps 18", "wait 45", "info Alice",
                "tps 15", "wait 25", "info Alice", "info Bob",
                "move Alice 50 65 50", "move Alice 3 65 3", "info Alice",
                "tps 18.5", "wait 25", "info Alice",
                "tps 19", "wait 25", "info Alice");

        // VD 4 der Zone liegt schon unter der Reduktion 6 und bleibt
        assertEquals(List.of("Alice 4/10", "Alice 4/4", "Bob 10/10", "Alice 4/4", "Alice 4/4", "Alice 4/10"),
                StandInServer.distances(out));
    }

    @Test
    void tpsMonitorCommandStopsAndStartsTheTaskAndSavesIt(@TempDir Path root) throws Exception {
        StandInServer.config(root, "check-interval-seconds: 1");
        Path config = StandInServer.dataFolder(root).resolve("config.yml");
        // send only queues lines, so awaiting the disable reply makes sure the command has run
        // before config.yml is read.
        StandInServer server = new StandInServer(root).send("join Alice", "ssrm tpsmonitor status", "ssrm tpsmonitor disable");
        server.await("TPS Monitoring disabled (config & task stopped).");
        assertTrue(Files.readString(config).contains("enabled: false"));

        // With monitoring disabled, TPS 10 leaves Alice at 10/10; after enable and another wait
        // she drops to 6/4, the reduced pair with no zone involved.
        String out = server.send("tps 10", "wait 45", "info Alice", "ssrm tpsmonitor status", "ssrm tpsmonitor enable",
                "wait 45", "info Alice", "ssrm tpsmonitor restart", "ssrm tpsmonitor").stop();

        assertTrue(Files.readString(config).contains("enabled: true"));
        // This status reply comes from before the disable, so the task shows as running and no
        // reduction has happened yet.
        assertTrue(out.contains("Config Enabled: Yes\nTask Active: Yes\nGlobal Reduction Currently Active: No"), out);
        assertTrue(out.contains("Low TPS Threshold: 18.0\n  Recovery TPS Threshold: 19.0\n  Check Interval: 1s"), out);
        assertTrue(out.contains("Config Enabled: No\nTask Active: No"), out);
        assertTrue(out.contains("TPS Monitoring enabled (config & task started/restarted)."), out);
        assertEquals(List.of("Alice 10/10", "Alice 6/4"), StandInServer.distances(out));
        // restart is not an accepted action and gets the invalid-action reply, while a bare
        // tpsmonitor gets only the usage line.
        assertTrue(out.contains("Invalid action. Usage: /ssrm tpsmonitor <enable|disable|status>"), out);
        assertTrue(out.contains("\nUsage: /ssrm tpsmonitor <enable|disable|status>"), out);
    }

    @Test
    void reloadAppliesTheConfigAndZonesChangedOnDisk(@TempDir Path root) throws Exception {
        // Neither file is written first, so the plugin starts on its defaults; awaiting Bob's info
        // line makes sure that start and both info commands ran before the files are replaced.
        StandInServer server = new StandInServer(root).send("join Alice world 5 65 5", "join Bob world 50 65 50", "info Alice", "info Bob");
        server.await("Bob: world");
        StandInServer.config(root, "default-view-distance: 6");
        StandInServer.zones(root, "box world 0 60 0 10 70 10 4 5 0");

        // reload reads both files again: Alice, inside the new box, gets 4/5, and Bob, outside it,
        // gets the new default view distance of 6.
        String out = server.send("ssrm reload", "info Alice", "info Bob").stop();

        assertTrue(out.contains("SmartServerResourceManager configuration and zones reloaded successfully using YAML storage."), out);
        assertEquals(List.of("Alice 10/10", "Bob 10/10", "Alice 4/5", "Bob 6/10"), StandInServer.distances(out));
        // The TPS monitor is expected to start twice, once on enable and again during the reload.
        assertEquals(2, out.split("TPS Monitoring Started").length - 1, out);
    }

    @Test
    void stopGivesThePlayersBackTheirDistancesWithOrWithoutTpsReduction(@TempDir Path root) throws Exception {
        // Each TPS value runs in its own subfolder, so the second run starts from fresh files.
        for (String tps : List.of("20", "10")) {
            Path run = root.resolve(tps);
            StandInServer.config(run, "check-interval-seconds: 1", "debug-mode: true");
            StandInServer.zones(run, "box world 0 60 0 10 70 10 4 5 0");

            String out = StandInServer.run(run, "join Alice world 5 65 5", "tps " + tps, "wait 45", "info Alice");

            // At TPS 20 Alice keeps the box's 4/5; at TPS 10 the reduction lowers the simulation
            // distance to 4, while the box's view distance of 4 already lies under the reduced 6.
            assertEquals(List.of(tps.equals("20") ? "Alice 4/5" : "Alice 4/4"), StandInServer.distances(out));
            // The player is read after stop returns, so 10/10 shows the distances the plugin set
            // back while shutting down, with or without a reduction.
            Player alice = Bukkit.getServer().getPlayer("Alice");
            assertEquals(List.of(10, 10), List.of(alice.getViewDistance(), alice.getSimulationDistance()));
            assertTrue(out.contains("YAMLZoneStorage shutdown."), out);
        }
    }
}
