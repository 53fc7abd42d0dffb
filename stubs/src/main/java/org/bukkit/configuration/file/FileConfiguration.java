package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Bukkit's FileConfiguration: nested sections read by dotted paths. */
public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();

    /**
     * Fixed '.' separator and no defaults, unlike Bukkit's MemorySection.
     */
    protected Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) return null;
            value = section.get(part);
        }
        return value;
    }

    public boolean getBoolean(String path, boolean fallback) {
        return get(path) instanceof Boolean value ? value : fallback;
    }

    public int getInt(String path, int fallback) {
        return get(path) instanceof Number value ? value.intValue() : fallback;
    }
}
