// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
// A concrete class here: a player of the stand-in server; what it receives is printed with its name.
package org.bukkit.entity;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PrintStream out;
    private volatile Location location;
    private int viewDistance;
    private int simulationDistance;
    private boolean online = true;
    private boolean op;
    private int particles;
    private String particleTypes = "";
    private double[] particleBox;

    public Player(String name, Location location, PrintStream out) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
        this.out = out;
        this.viewDistance = location.getWorld().getViewDistance();
        this.simulationDistance = location.getWorld().getSimulationDistance();
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    @Override
    public boolean hasPermission(String permission) {
        return op; // die Rechte des Plugins sind alle "default: op"
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public int getSimulationDistance() {
        return simulationDistance;
    }

    public void setSimulationDistance(int simulationDistance) {
        this.simulationDistance = simulationDistance;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    public void sendActionBar(String message) {
        out.println("[" + name + " action bar] " + ChatColor.stripColor(message));
    }

    /**
     * Nothing is sent anywhere: the call only tallies the count, the particle names and the box
     * they span for info, whereas Paper sends the particles to the player's client.
     */
    public <T> void spawnParticle(Particle particle, Location at, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        if (!particleTypes.contains(particle.name())) particleTypes += " " + particle.name();
        if (particleBox == null) particleBox = new double[] {at.getX(), at.getY(), at.getZ(), at.getX(), at.getY(), at.getZ()};
        double[] xyz = {at.getX(), at.getY(), at.getZ()};
        for (int i = 0; i < 3; i++) {
            particleBox[i] = Math.min(particleBox[i], xyz[i]);
            particleBox[i + 3] = Math.max(particleBox[i + 3], xyz[i]);
        }
        particles += count;
    }

    /** What the console line "info" prints. */
    public String info() {
        String text = String.format("%s: %s %.1f %.1f %.1f, view distance %d, simulation distance %d, particles %d",
                name, getWorld().getName(), location.getX(), location.getY(), location.getZ(), viewDistance, simulationDistance, particles);
        if (particleBox != null) {
            text += String.format("%s from %.1f %.1f %.1f to %.1f %.1f %.1f", particleTypes,
                    particleBox[0], particleBox[1], particleBox[2], particleBox[3], particleBox[4], particleBox[5]);
        }
        return text;
    }
}
