package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityChangeBlockEvent. */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {
    /**
     * No block, unlike Bukkit's.
     */
    public EntityChangeBlockEvent(Entity entity) { super(entity); }
}
