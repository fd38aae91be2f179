// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private boolean enabled;

    /** Called by the stand-in server's PluginManager once it has created the plugin from its plugin.yml. */
    @SuppressWarnings("unchecked")
    public final void init(Server server, Map<String, Object> description, File dataFolder) {
        this.server = server;
        this.name = (String) description.get("name");
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only the names under commands are registered, each with its usage, and aliases and
        // permission settings in plugin.yml are not read, unlike Bukkit.
        declared.forEach((command, settings) -> commands.put(command.toLowerCase(),
                new PluginCommand(String.valueOf(settings == null ? "/" + command : settings.getOrDefault("usage", "/" + command)), this)));
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.getOut().println("[" + record.getLevel() + "] [" + name + "] " + ChatColor.stripColor(String.valueOf(record.getMessage())));
                if (record.getThrown() != null) record.getThrown().printStackTrace(server.getOut());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables or disables the plugin, calling onEnable or onDisable, as the server does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) {
            logger.info("Enabling " + name);
            onEnable();
        } else {
            logger.info("Disabling " + name);
            onDisable();
        }
    }

    public final String getName() {
        return name;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String command) {
        return commands.get(command.toLowerCase());
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) return;
        URL resource = ((URLClassLoader) getClass().getClassLoader()).findResource("config.yml");
        try (InputStream in = resource.openStream()) {
            dataFolder.mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public void reloadConfig() {
        // Only the file on disk is read, whereas Bukkit also attaches the jar's config.yml as
        // defaults. So a key missing from the file falls back to the packaged value in Bukkit, but
        // to the caller's def argument here.
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }
}
