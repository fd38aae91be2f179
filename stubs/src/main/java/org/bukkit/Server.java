// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
// A concrete class here: the state of the stand-in server (worlds, online players, scheduler, plugins, TPS).
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File pluginsFolder;
    private final PrintStream out;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager(this);
    private volatile double tps = 20.0;

    public Server(File pluginsFolder, PrintStream out) {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        for (String name : new String[] {"world", "world_nether", "world_the_end"}) {
            worlds.put(name, new World(name, getViewDistance(), getSimulationDistance()));
        }
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PrintStream getOut() {
        return out;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public void addPlayer(Player player) {
        players.put(player.getName().toLowerCase(), player);
    }

    public void removePlayer(Player player) {
        players.remove(player.getName().toLowerCase());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    /**
     * View and simulation distance are fixed at 10 here, whereas Paper returns the values set in
     * server.properties.
     */
    public int getViewDistance() {
        return 10;
    }

    public int getSimulationDistance() {
        return 10;
    }

    /**
     * All three entries are the one value from setTPS, whereas Paper gives separate 1-, 5- and
     * 15-minute averages.
     */
    public double[] getTPS() {
        return new double[] {tps, tps, tps};
    }

    public void setTPS(double tps) {
        this.tps = tps;
    }

    public int broadcastMessage(String message) {
        Collection<Player> online = getOnlinePlayers();
        online.forEach(player -> player.sendMessage(message));
        out.println(ChatColor.stripColor(message));
        return online.size();
    }
}
