// Stand-in of the Bukkit/Paper server API for building and running BirdCourier here; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** A YAML file's values, looked up by dotted paths such as "flight.speed-blocks-per-second". */
public class FileConfiguration {
    private final Object root;
    /** Each path's value, found once: the plug-in reads some of them for every node of a route search. */
    private final Map<String, Object> resolved = new HashMap<>();

    private FileConfiguration(Object root) { this.root = root; }

    /** An absent file gives an empty configuration. */
    public static FileConfiguration load(File file) {
        if (!file.exists()) return new FileConfiguration(null);
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) { return new FileConfiguration(new Yaml().load(in)); }
        catch (Exception e) { throw new IllegalStateException("Could not load " + file, e); }
    }

    private Object get(String path) {
        if (resolved.containsKey(path)) return resolved.get(path);
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> map ? map.get(key) : null;
        resolved.put(path, node);
        return node;
    }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }
}
