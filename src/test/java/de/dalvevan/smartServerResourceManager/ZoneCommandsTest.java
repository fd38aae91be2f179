/*
 * Runs zone commands through the server, both as the console and as players, and checks the
 * replies, the distances of players inside zones, and the zones section left in zones.yml. Players
 * act through "as <name>" lines and mostly need op first, since commands check ssrm.command
 * permissions. "tab" lines print what tab completion offers. pos1 and pos2 set corners, define
 * builds and saves a zone from them, and remove, list, visualize and tab completion work on the
 * zones held in memory.
 */
package de.dalvevan.smartServerResourceManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZoneCommandsTest {

    @Test
    void posAndDefineSaveTheZoneAndRefreshThePlayersInIt(@TempDir Path root) throws Exception {
        // Console pos1 is refused; Alice's pos1 at 10,70,10 and pos2 at 0,64,0 are given larger
        // corner first, and the saved zone orders them into minPoint 0,64,0 and maxPoint 10,70,10.
        String out = StandInServer.run(root, "join Alice world 10 70 10", "op Alice", "join Bob world 5 65 5",
                "ssrm pos1", "as Alice ssrm pos1", "move Alice 0 64 0", "as Alice ssrm pos2",
                "as Alice ssrm define Spawn 5 4 2", "info Alice", "info Bob");

        assertTrue(out.contains("This command can only be used by players."), out);
        assertTrue(out.contains("[Alice] Position 1 set to your current location: X: 10.0, Y: 70.0, Z: 10.0 (World: world)"), out);
        assertTrue(out.contains("[Alice] Position 2 set to your current location: X: 0.0, Y: 64.0, Z: 0.0 (World: world)"), out);
        assertTrue(out.contains("[Alice] Zone 'Spawn' defined successfully using YAML storage."), out);
        // Both players get 5/4 right after define without moving, so define applies the new zone
        // to players already inside it.
        assertEquals(List.of("Alice 5/4", "Bob 5/4"), StandInServer.distances(out)); // Alice steht auf der Ecke
        // Coordinates come back as doubles and the distances and priority as integers, and the map
        // comparison checks those types as well as the values.
        assertEquals(Map.of("Spawn", Map.of("worldName", "world",
                "minPoint", Map.of("==", "Vector", "x", 0.0, "y", 64.0, "z", 0.0),
                "maxPoint", Map.of("==", "Vector", "x", 10.0, "y", 70.0, "z", 10.0),
                "targetViewDistance", 5, "targetSimulationDistance", 4, "priority", 2)), StandInServer.savedZones(root));
    }

    @Test
    void defineRefusesMissingPositionsOtherWorldsTakenNamesAndBadNumbers(@TempDir Path root) throws Exception {
        // pos1 is set where Alice joined and pos2 in world_nether, then pos1 again in
        // world_nether, so the later define attempts get past the position checks to the argument
        // checks.
        String out = StandInServer.run(root, "join Alice", "op Alice",
                "as Alice ssrm define a 5",
                "as Alice ssrm pos1", "tp Alice world_nether 5 64 5", "as Alice ssrm pos2", "as Alice ssrm define a 5",
                "as Alice ssrm pos1", "as Alice ssrm define", "as Alice ssrm define a 2", "as Alice ssrm define a 5 2",
                "as Alice ssrm define a five", "as Alice ssrm define a 5 four", "as Alice ssrm define a 5 4 high",
                "as Alice ssrm define a -1 -1", "as Alice ssrm define A 5", "ssrm list");

        assertTrue(out.contains("[Alice] You must set two positions first using /ssrm pos1 and /ssrm pos2."), out);
        assertTrue(out.contains("[Alice] Position 1 and Position 2 must be in the same world."), out);
        assertTrue(out.contains("[Alice] Usage: /ssrm define <name> <view_dist> [sim_dist] [priority]"), out);
        // 2 is under the minimum and refused, while -1 is accepted and listed as Default.
        assertTrue(out.contains("[Alice] View distance must be at least 3 or -1 (don't change)."), out);
        assertTrue(out.contains("[Alice] Simulation distance must be at least 3 or -1 (don't change)."), out);
        assertTrue(out.contains("[Alice] Invalid view distance: five"), out);
        assertTrue(out.contains("[Alice] Invalid simulation distance: four"), out);
        assertTrue(out.contains("[Alice] Invalid priority number: high"), out);
        // "A" is refused once "a" exists, so zone names are compared without regard to case.
        assertTrue(out.contains("[Alice] A zone with the name 'A' already exists."), out);
        assertTrue(out.contains("- a (World: world_nether, VD: Default, SD: Default, Prio: 0)"), out);
        // Only the one accepted define reached zones.yml; every refused one left the file
        // unchanged.
        assertEquals(List.of("a"), List.copyOf(StandInServer.savedZones(root).keySet()));
    }

    @Test
    void removeAndListKeepMemoryAndZonesYmlTogether(@TempDir Path root) throws Exception {
        // The zone is written as "Spawn" and removed below as "spawn", so remove also finds names
        // without regard to case.
        StandInServer.zones(root, "Spawn world 0 60 0 10 70 10 5 -1 1", "mine world 0 0 0 5 5 5 -1 6 0");

        String out = StandInServer.run(root, "ssrm list", "ssrm remove spawn", "ssrm remove spawn", "ssrm remove",
                "ssrm remove mine", "ssrm list");

        assertTrue(out.contains("--- Defined SSRM Zones (2) --- (Storage: YAML)"), out);
        assertTrue(out.contains("- Spawn (World: world, VD: 5, SD: Default, Prio: 1)"), out);
        assertTrue(out.contains("- mine (World: world, VD: Default, SD: 6, Prio: 0)"), out);
        // The reply echoes the name as typed, not as the zone was defined.
        assertTrue(out.contains("Zone 'spawn' removed successfully from YAML storage."), out);
        assertTrue(out.contains("Zone 'spawn' not found in memory."), out);
        assertTrue(out.contains("Usage: /ssrm remove <name>"), out);
        assertTrue(out.contains("No zones are currently loaded in memory.\n(Storage type: YAML)"), out);
        // savedZones returns the zones section itself, so an empty map here, rather than null,
        // shows that zones.yml keeps an empty zones section after the last remove.
        assertEquals(Map.of(), StandInServer.savedZones(root));
    }

    @Test
    void visualizeSendsTheEdgesToThePlayerForItsSecondsAndASecondOneReplacesTheFirst(@TempDir Path root) throws Exception {
        // The box measures 2 blocks along each axis, which keeps the particle counts small enough
        // to work out.
        StandInServer.zones(root, "box world 0 64 0 2 66 2 5 -1 0");

        String out = StandInServer.run(root, "join Alice", "op Alice", "join Bob",
                "as Alice ssrm visualize box 5", "wait 110", "info Alice",
                "as Alice ssrm visualize box 5", "as Alice ssrm showzone box 5", "wait 110", "info Alice", "info Bob");

        // 44 Partikel je Lauf (12 Kanten, Abstand 0,5), alle 5 Ticks, 5 Sekunden lang: 20 Läufe
        assertTrue(out.contains("[Alice] Visualizing zone 'box' for 5 seconds."), out);
        // The 44 particles per run match 8 corners plus 3 inner points on each of the 12 two-block
        // edges (8 + 12 × 3), and 20 runs give 880; the count is the total the player has
        // received.
        assertTrue(out.contains("Alice: world 0.0 64.0 0.0, view distance 5, simulation distance 10, particles 880 DUST from 0.0 64.0 0.0 to 2.0 66.0 2.0"), out);
        // The total keeps adding up: the earlier 880, plus 44 from the visualization that showzone
        // replaces at once, plus 880 from the showzone run, make 1804.
        assertTrue(out.contains("particles 1804 DUST"), out); // ein Lauf der ersten, dann 20 der zweiten
        // Bob asked for nothing and received no particles, so the edges go only to the player who
        // ran the command.
        assertTrue(out.contains("Bob: world 0.0 64.0 0.0, view distance 5, simulation distance 10, particles 0"), out);
    }

    @Test
    void visualizeRefusesTheConsoleUnknownZonesAndBadSeconds(@TempDir Path root) throws Exception {
        StandInServer.zones(root, "box world 0 64 0 2 66 2 5 -1 0");

        // The console is refused with a wording that differs from pos1's. No refused visualize may
        // start anything, including durations 4 and 61 just outside 5 to 60, as the particle count
        // of 0 after the wait shows.
        String out = StandInServer.run(root, "join Alice", "op Alice", "ssrm visualize box",
                "as Alice ssrm visualize nope", "as Alice ssrm visualize box 4", "as Alice ssrm showzone box 61",
                "as Alice ssrm visualize box ten", "as Alice ssrm visualize", "wait 10", "info Alice");

        assertTrue(out.contains("This command can only be used by a player."), out);
        assertTrue(out.contains("[Alice] Zone 'nope' not found."), out);
        // The limit -1 keeps trailing empty strings, so an occurrence at the very end of the
        // output is still counted.
        assertEquals(2, out.split("Duration must be between 5 and 60 seconds.", -1).length - 1, out);
        assertTrue(out.contains("[Alice] Invalid duration: ten"), out);
        assertTrue(out.contains("[Alice] Usage: /ssrm visualize <zoneName> [durationSeconds]"), out);
        assertTrue(out.contains("particles 0"), out);
    }

    @Test
    void tabCompletionAndCommandsNeedThePermission(@TempDir Path root) throws Exception {
        StandInServer.zones(root, "Spawn world 0 60 0 10 70 10 5 -1 1", "mine world 0 0 0 5 5 5 -1 6 0");

        // Alice is op and Bob is not; each tab line completes the text after the name as typed,
        // and a trailing space asks for the next argument.
        String out = StandInServer.run(root, "join Alice", "op Alice", "join Bob",
                "tab Alice ssrm re", "tab Alice ssrm remove ", "tab Alice ssrm showzone m", "tab Alice ssrm tpsmonitor ",
                "tab Alice ssrm define x ", "tab Alice ssrm define x 5 1", "tab Alice ssrm define x 5 4 -",
                "tab Bob ssrm ", "tab Bob ssrm remove ", "as Bob ssrm list", "as Bob ssrm remove Spawn", "as Bob ssrm pos1",
                "ssrm list");

        List<String> lines = out.lines().toList();
        assertTrue(lines.contains("[Alice tab] reload, remove"), out);
        assertTrue(lines.contains("[Alice tab] Spawn, mine"), out);
        assertTrue(lines.contains("[Alice tab] mine"), out);
        assertTrue(lines.contains("[Alice tab] disable, enable, status"), out);
        // View distance suggestions come sorted as text, so 10, 12 and 16 stand before 3.
        assertTrue(lines.contains("[Alice tab] -1, 10, 12, 16, 3, 4, 5, 6, 7, 8"), out);
        // The prefix 1 leaves only 10, so the simulation distance suggestions hold no 12 or 16.
        assertTrue(lines.contains("[Alice tab] 10"), out);
        // For priority, the prefix - leaves the negative suggestions -1 and -10.
        assertTrue(lines.contains("[Alice tab] -1, -10"), out);
        // Bob without op is still offered every subcommand, but for remove he gets an empty line
        // instead of zone names.
        assertTrue(lines.contains("[Bob tab] define, list, pos1, pos2, reload, remove, showzone, tpsmonitor, visualize"), out);
        assertTrue(lines.contains("[Bob tab] "), out);
        assertTrue(lines.contains("[Bob] You don't have permission (ssrm.command.list) to use this command."), out);
        assertTrue(lines.contains("[Bob] You don't have permission (ssrm.command.remove) to use this command."), out);
        // pos1 checks ssrm.command.pos, not a permission named after pos1.
        assertTrue(lines.contains("[Bob] You don't have permission (ssrm.command.pos) to use this command."), out);
        // The console list still shows Spawn, so Bob's refused remove changed nothing.
        assertTrue(lines.contains("- Spawn (World: world, VD: 5, SD: Default, Prio: 1)"), out);
    }
}
