// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();

    protected FileConfiguration() {
        super(new LinkedHashMap<>());
    }

    public FileConfigurationOptions options() {
        return options;
    }

    /**
     * Abstract here; Bukkit's save(File) is concrete and writes saveToString() to the file.
     */
    public abstract void save(File file) throws IOException;
}
