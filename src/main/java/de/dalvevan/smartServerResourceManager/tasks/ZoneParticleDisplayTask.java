package de.dalvevan.smartServerResourceManager.tasks;

import de.dalvevan.smartServerResourceManager.SmartServerResourceManager;
import de.dalvevan.smartServerResourceManager.models.Zone;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * A self-terminating BukkitRunnable to display particles for a zone to a specific player.
 */
public class ZoneParticleDisplayTask extends BukkitRunnable {
    private final Player player;
    private final Zone zone;
    private final World world;
    private final Particle.DustOptions dustOptions;
    private int durationTicks;

    private static final double PARTICLE_STEP = 0.5; // Spacing between particles

    public ZoneParticleDisplayTask(Player player, Zone zone, int durationSeconds) {
        this.player = player;
        this.zone = zone;
        this.world = Bukkit.getWorld(zone.getWorldName());
        // Example: 10 seconds gives 200 ticks. At 5 ticks per run that is 40 drawing runs, and the
        // 41st run ends the task.
        this.durationTicks = durationSeconds * 20;
        this.dustOptions = new Particle.DustOptions(Color.fromRGB(255, 165, 0), 1.0f); // Orange

        if (this.world == null) {
            player.sendMessage(ChatColor.RED + "Fehler: Welt '" + zone.getWorldName() + "' für die Zone konnte nicht geladen werden. Visualisierung abgebrochen.");
            this.cancel();
        }
    }

    @Override
    public void run() {
        if (!player.isOnline() || durationTicks <= 0 || world == null) {
            // Every exit removes the player's entry from the active visualizations before
            // cancelling.
            SmartServerResourceManager.getInstance().getActiveVisualizations().remove(player.getUniqueId());
            this.cancel();
            return;
        }

        // Only display particles if the player is in the same world as the zone
        if (player.getWorld().equals(world)) {
            // The countdown keeps running while the player is in another world, so that time is
            // not made up later.
            displayZoneEdges();
        }

        // This assumes a 5-tick schedule period; any other period changes the real duration.
        durationTicks -= 5; // This task runs every 5 ticks
    }

    /**
     * Spawns a single particle visible only to the assigned player.
     * @param location The location to spawn the particle.
     */
    private void spawnParticleForPlayer(Location location) {
        player.spawnParticle(Particle.DUST, location, 1, 0, 0, 0, 0, dustOptions);
    }

    /**
     * Renders the wireframe of the zone as particles for the specific player.
     */
    private void displayZoneEdges() {
        // The loops assume min is not above max on each axis; otherwise no particles are drawn.
        Vector min = zone.getMinPoint();
        Vector max = zone.getMaxPoint();

        // Lines parallel to X
        for (double x = min.getX(); x <= max.getX(); x += PARTICLE_STEP) {
            spawnParticleForPlayer(new Location(world, x, min.getY(), min.getZ())); // Bottom-front
            spawnParticleForPlayer(new Location(world, x, max.getY(), min.getZ())); // Top-front
            spawnParticleForPlayer(new Location(world, x, min.getY(), max.getZ())); // Bottom-back
            spawnParticleForPlayer(new Location(world, x, max.getY(), max.getZ())); // Top-back
        }

        // Lines parallel to Y
        for (double y = min.getY() + PARTICLE_STEP; y < max.getY(); y += PARTICLE_STEP) {
            spawnParticleForPlayer(new Location(world, min.getX(), y, min.getZ())); // Front-left
            spawnParticleForPlayer(new Location(world, max.getX(), y, min.getZ())); // Front-right
            spawnParticleForPlayer(new Location(world, min.getX(), y, max.getZ())); // Back-left
            spawnParticleForPlayer(new Location(world, max.getX(), y, max.getZ())); // Back-right
        }

        // Lines parallel to Z (excluding corners already drawn)
        for (double z = min.getZ() + PARTICLE_STEP; z < max.getZ(); z += PARTICLE_STEP) {
            spawnParticleForPlayer(new Location(world, min.getX(), min.getY(), z)); // Bottom-left
            spawnParticleForPlayer(new Location(world, min.getX(), max.getY(), z)); // Top-left
            spawnParticleForPlayer(new Location(world, max.getX(), min.getY(), z)); // Bottom-right
            spawnParticleForPlayer(new Location(world, max.getX(), max.getY(), z)); // Top-right
        }
    }
}
