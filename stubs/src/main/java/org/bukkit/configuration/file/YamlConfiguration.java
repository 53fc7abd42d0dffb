package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

import stubs.server.StubServer;
import stubs.server.StubWorld;

/** Stand-in for Bukkit's YamlConfiguration on SnakeYAML; a Location is kept as a tagged map, as Bukkit does. */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE_KEY = "==";

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            if (loaded instanceof Map<?, ?> map) map.forEach((key, value) -> config.root.put(String.valueOf(key), value));
        } catch (IOException | RuntimeException exception) {
            StubServer.current().log().severe("Cannot load " + file + ": " + exception);
        }
        return config;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
        Files.writeString(file.toPath(), new Yaml(options).dump(root), StandardCharsets.UTF_8);
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public long getLong(String path) { return get(path) instanceof Number value ? value.longValue() : 0L; }

    public String getString(String path, String fallback) {
        Object value = get(path);
        return value == null || value instanceof Map ? fallback : value.toString();
    }

    public double getDouble(String path, double fallback) {
        return get(path) instanceof Number value ? value.doubleValue() : fallback;
    }

    public Location getLocation(String path) {
        if (!(get(path) instanceof Map<?, ?> map) || !Location.class.getName().equals(map.get(TYPE_KEY))) return null;
        return new Location(StubServer.current().world(String.valueOf(map.get("world"))),
                ((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(),
                ((Number) map.get("z")).doubleValue());
    }

    public boolean contains(String path) { return get(path) != null; }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int index = 0; index < parts.length - 1; index++) {
            Object child = section.get(parts[index]);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                section.put(parts[index], child);
            }
            section = (Map<String, Object>) child;
        }
        // Only a Location is turned into a tagged map here; Bukkit serializes any
        // ConfigurationSerializable.
        if (value == null) section.remove(parts[parts.length - 1]);
        else section.put(parts[parts.length - 1], value instanceof Location location ? serialize(location) : value);
    }

    /**
     * Only world, x, y and z are written, where Bukkit's Location also stores yaw and pitch.
     */
    private static Map<String, Object> serialize(Location location) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, Location.class.getName());
        map.put("world", ((StubWorld) location.getWorld()).name());
        map.put("x", location.getX());
        map.put("y", location.getY());
        map.put("z", location.getZ());
        return map;
    }
}
