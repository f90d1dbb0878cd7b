// Stand-in for the Bukkit server API (no registry here serves it): only the members TagCustom calls.
// The YAML itself is read and written by SnakeYAML; keys are kept as text, as Bukkit does.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private YamlConfiguration(Map<String, Object> values) {
        super(values);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        Object root = null;
        try {
            root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // A missing or unreadable file gives an empty configuration.
        }
        return new YamlConfiguration(textKeys(root));
    }

    private static Map<String, Object> textKeys(Object node) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (node instanceof Map<?, ?> map) {
            map.forEach((key, value) -> values.put(String.valueOf(key), value instanceof Map ? textKeys(value) : value));
        }
        return values;
    }
}
