// Stand-in for a Paper server (stubs/), not Paper itself: loads the plugin jar (or classes folder), ticks 20 times a
// second on its main thread, and takes its console lines from standard input until "stop" or the end of input.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class StubServer {
    private final Server server;
    private final PrintStream out;
    private final BlockingQueue<String> console = new LinkedBlockingQueue<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandSender consoleSender;
    private boolean running = true;
    private long waitTicks;

    /** A server whose plugins keep their data in root/plugins/, printing to out. */
    public StubServer(File root, PrintStream out) {
        this.out = out;
        this.server = new Server(new File(root, "plugins"), out);
        Bukkit.setServer(server);
        this.consoleSender = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                out.println(ChatColor.stripColor(message));
            }

            @Override
            public boolean hasPermission(String permission) {
                return true;
            }
        };
    }

    public static void main(String[] args) throws Exception {
        StubServer stubServer = new StubServer(new File("."), System.out);
        for (String plugin : args) stubServer.load(new File(plugin));
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) stubServer.input(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
            stubServer.input("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        stubServer.run();
        System.exit(0);
    }

    public void load(File file) throws Exception {
        JavaPlugin plugin = server.getPluginManager().loadPlugin(file);
        plugins.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            server.getPluginManager().disablePlugin(plugin);
        }
    }

    /** Queues a console line. */
    public void input(String line) {
        console.add(line);
    }

    /**
     * Ticks on the calling thread until "stop". A console line is taken at most once a tick, after the "wait" before
     * it has passed and once no one-shot task is pending or running (so its effects have landed before the next line).
     */
    public void run() throws InterruptedException {
        while (running) {
            long tickEnd = System.nanoTime() + 50_000_000L;
            server.getScheduler().tick();
            if (waitTicks > 0) {
                waitTicks--;
            } else if (server.getScheduler().isIdle()) {
                String line = console.poll();
                if (line != null && !line.isBlank()) handle(line.stripLeading());
            }
            long rest = tickEnd - System.nanoTime();
            if (rest > 0) Thread.sleep(rest / 1_000_000L, (int) (rest % 1_000_000L));
        }
    }

    private void handle(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> {
                    Location at = words.length >= 6 ? location(world(words[2]), words, 3) : new Location(world("world"), 0, 64, 0);
                    Player player = new Player(words[1], at, out);
                    server.addPlayer(player);
                    out.println(player.getName() + " joined the game");
                    server.getPluginManager().callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> {
                    Player player = player(words[1]);
                    server.getPluginManager().callEvent(new PlayerQuitEvent(player));
                    server.removePlayer(player);
                    player.setOnline(false);
                    out.println(player.getName() + " left the game");
                }
                case "move" -> {
                    Player player = player(words[1]);
                    Location from = player.getLocation();
                    Location to = location(from.getWorld(), words, 2);
                    // The player is moved before the event fires, and the event is not read back
                    // afterwards. Cancelling it therefore leaves the player at the new spot,
                    // whereas Paper returns the player to the from location.
                    player.setLocation(to);
                    server.getPluginManager().callEvent(new PlayerMoveEvent(player, from, to));
                }
                case "tp" -> {
                    Player player = player(words[1]);
                    Location to = location(world(words[2]), words, 3);
                    // The event is not read back before setLocation, so a cancelled teleport still
                    // moves the player, whereas Paper leaves the player where they were.
                    server.getPluginManager().callEvent(new PlayerTeleportEvent(player, player.getLocation(), to));
                    player.setLocation(to);
                }
                case "op" -> {
                    player(words[1]).setOp(true);
                    out.println("Made " + words[1] + " a server operator");
                }
                case "as" -> dispatch(player(words[1]), line.split("\\s+", 3)[2]);
                case "tab" -> {
                    String[] command = line.split("\\s+", 3)[2].split(" ", -1);
                    PluginCommand pluginCommand = command(command[0]);
                    List<String> completions = pluginCommand == null ? List.of()
                            : pluginCommand.tabComplete(player(words[1]), command[0], Arrays.copyOfRange(command, 1, command.length));
                    out.println("[" + words[1] + " tab] " + String.join(", ", completions));
                }
                case "tps" -> server.setTPS(Double.parseDouble(words[1]));
                case "info" -> out.println(player(words[1]).info());
                case "wait" -> waitTicks = Long.parseLong(words[1]);
                case "stop" -> stop();
                default -> dispatch(consoleSender, line.trim());
            }
        } catch (RuntimeException e) {
            out.println("Cannot run '" + line + "': " + e.getMessage());
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] command = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        // Only commands declared by the loaded plugins are found, searched in load order. There
        // are no built-in server commands as in Paper, so any other label gets the unknown-command
        // reply.
        PluginCommand pluginCommand = command(command[0]);
        if (pluginCommand == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        pluginCommand.execute(sender, command[0], Arrays.copyOfRange(command, 1, command.length));
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.getCommand(label);
            if (command != null) return command;
        }
        return null;
    }

    private void stop() {
        out.println("Stopping the server");
        for (JavaPlugin plugin : plugins) server.getPluginManager().disablePlugin(plugin);
        server.getScheduler().shutdown();
        running = false;
    }

    private Player player(String name) {
        Player player = server.getPlayer(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private World world(String name) {
        World world = server.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }

    private static Location location(World world, String[] words, int first) {
        return new Location(world, Double.parseDouble(words[first]), Double.parseDouble(words[first + 1]), Double.parseDouble(words[first + 2]));
    }
}
