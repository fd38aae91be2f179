// Stand-in for the Paper API (stubs/), not Paper itself: only what SmartServerResourceManager and the stand-in server call.
// Backed by SnakeYAML; a Vector is written as Bukkit writes a serialized object ("==: Vector" with x, y, z).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.util.Vector;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (fromYaml(new Yaml().load(reader)) instanceof Map<?, ?> root) {
                root.forEach((key, value) -> config.values.put((String) key, value));
            }
        } catch (IOException | YAMLException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder text = new StringBuilder();
        if (options().header() != null) {
            for (String line : options().header().split("\n")) text.append("# ").append(line).append('\n');
        }
        text.append(new Yaml(dumperOptions).dump(toYaml(values)));
        // This throws an IOException when the parent folder does not exist yet, whereas Bukkit
        // creates missing parent folders before writing.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    private static Object toYaml(Object value) {
        if (value instanceof Vector vector) {
            Map<String, Object> serialized = new LinkedHashMap<>();
            serialized.put("==", "Vector");
            serialized.put("x", vector.getX());
            serialized.put("y", vector.getY());
            serialized.put("z", vector.getZ());
            return serialized;
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((key, child) -> converted.put(String.valueOf(key), toYaml(child)));
            return converted;
        }
        return value;
    }

    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> map) {
            // Only Vector is rebuilt from a "==" key, and any other serialized type stays a plain
            // map, whereas Bukkit builds whatever registered class the key names.
            if ("Vector".equals(map.get("=="))) {
                return new Vector(((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(), ((Number) map.get("z")).doubleValue());
            }
            Map<String, Object> converted = new LinkedHashMap<>();
            map.forEach((key, child) -> converted.put(String.valueOf(key), fromYaml(child)));
            return converted;
        }
        return value;
    }
}
