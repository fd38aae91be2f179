/*
 * Holds an axis-aligned box in one named world, together with a target view distance, a target
 * simulation distance and a priority. The constructor puts the smaller value of each axis into
 * minPoint and the larger into maxPoint. That lets isInZone test each axis with simple inclusive
 * bounds.
 */
package de.dalvevan.smartServerResourceManager.models;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class Zone {

    private final String name;
    private final String worldName;
    private final Vector minPoint;
    private final Vector maxPoint;
    private final int targetViewDistance;
    private final int targetSimulationDistance; // -1 = nicht ändern
    private final int priority;

    public Zone(String name, String worldName, Vector pos1, Vector pos2, int targetViewDistance, int targetSimulationDistance, int priority) {
        this.name = name;
        this.worldName = worldName;
        // Ecken in beliebiger Reihenfolge: komponentenweise Minimum und Maximum
        this.minPoint = new Vector(Math.min(pos1.getX(), pos2.getX()), Math.min(pos1.getY(), pos2.getY()), Math.min(pos1.getZ(), pos2.getZ()));
        this.maxPoint = new Vector(Math.max(pos1.getX(), pos2.getX()), Math.max(pos1.getY(), pos2.getY()), Math.max(pos1.getZ(), pos2.getZ()));
        this.targetViewDistance = targetViewDistance;
        this.targetSimulationDistance = targetSimulationDistance;
        this.priority = priority;
    }

    /**
     * Returns false for any other world before it compares coordinates. Bounds are inclusive at
     * both ends: with corners (0, 0, 0) and (10, 5, 10), a location at x 10.0 is inside, while x
     * 10.01 is not.
     */
    public boolean isInZone(Location location) {
        if (!location.getWorld().getName().equals(worldName)) return false;
        return location.getX() >= minPoint.getX() && location.getX() <= maxPoint.getX()
                && location.getY() >= minPoint.getY() && location.getY() <= maxPoint.getY()
                && location.getZ() >= minPoint.getZ() && location.getZ() <= maxPoint.getZ();
    }

    public String getName() { return name; }
    public String getWorldName() { return worldName; }
    public Vector getMinPoint() { return minPoint; }
    public Vector getMaxPoint() { return maxPoint; }
    public int getTargetViewDistance() { return targetViewDistance; }
    public int getTargetSimulationDistance() { return targetSimulationDistance; }
    public int getPriority() { return priority; }
}
