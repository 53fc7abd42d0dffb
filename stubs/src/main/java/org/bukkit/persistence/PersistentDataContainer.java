package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's PersistentDataContainer. */
public interface PersistentDataContainer {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
