package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityPickupItemEvent. */
public class EntityPickupItemEvent extends EntityEvent implements Cancellable {
    /**
     * Lacks Bukkit's item field.
     */
    public EntityPickupItemEvent(Entity entity) { super(entity); }
}
