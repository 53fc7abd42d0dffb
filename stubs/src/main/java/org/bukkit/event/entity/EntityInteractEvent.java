package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityInteractEvent. */
public class EntityInteractEvent extends EntityEvent implements Cancellable {
    /**
     * No block, unlike Bukkit's.
     */
    public EntityInteractEvent(Entity entity) { super(entity); }
}
