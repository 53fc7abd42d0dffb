package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataType: tags what kind of value is stored. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() { };
}
