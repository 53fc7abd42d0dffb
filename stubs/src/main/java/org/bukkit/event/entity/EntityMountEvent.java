package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityMountEvent. */
public class EntityMountEvent extends EntityEvent implements Cancellable {
    /**
     * Lacks Bukkit's mount entity.
     */
    public EntityMountEvent(Entity entity) { super(entity); }
}
