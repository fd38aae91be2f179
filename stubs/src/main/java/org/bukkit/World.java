// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit;

/**
 * A class with distances fixed at creation; Bukkit's World is an interface.
 */
public class World {
    private final String name;
    private final int viewDistance;
    private final int simulationDistance;

    public World(String name, int viewDistance, int simulationDistance) {
        this.name = name;
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
    }

    public String getName() {
        return name;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }
}
