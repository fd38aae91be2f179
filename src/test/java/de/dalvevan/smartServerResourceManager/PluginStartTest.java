/*
 * Starts the server with two zones, one in a world that is not loaded, and checks the startup log,
 * the help and list replies, and Alice's distances, then the disable message after stop.
 */
package de.dalvevan.smartServerResourceManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @Test
    void enablesWithYamlStorageAndLoadsTheZonesOfLoadedWorlds(@TempDir Path root) throws Exception {
        // Only "spawn" is expected to load, because "lost" names world_lost, which the server has
        // not loaded.
        StandInServer.zones(root,
                "spawn world 0 60 0 10 70 10 5 -1 1",
                "lost world_lost 0 60 0 10 70 10 5 -1 1");

        String out = StandInServer.run(root, "join Alice world 5 65 5", "op Alice", "as Alice ssrm", "ssrm list", "info Alice");

        assertTrue(out.contains("SmartServerResourceManager has been enabled! Using YAML for zone storage."), out);
        assertTrue(out.contains("Zone 'lost' in zones.yml has an invalid or unloaded world: world_lost. Skipping."), out);
        assertTrue(out.contains("Successfully loaded 1 zones using YAML storage."), out);
        assertTrue(out.contains("[Alice] --- SmartServerResourceManager Help ---"), out);
        assertTrue(out.contains("- spawn (World: world, VD: 5, SD: Default, Prio: 1)"), out);
        // Alice at 5,65,5 is inside spawn, so she gets its view distance of 5, while its SD of -1
        // leaves the simulation distance at 10.
        assertEquals(List.of("Alice 5/10"), StandInServer.distances(out));
        assertTrue(out.contains("SmartServerResourceManager has been disabled."), out);
    }
}
