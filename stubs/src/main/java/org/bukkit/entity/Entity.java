package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.persistence.PersistentDataContainer;

/** Stand-in for Bukkit's Entity. */
public interface Entity {
    UUID getUniqueId();

    int getEntityId();

    boolean isValid();

    PersistentDataContainer getPersistentDataContainer();

    void remove();

    int getFireTicks();
}
