package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityShootBowEvent. */
public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    /**
     * Lacks Bukkit's bow, projectile.
     */
    public EntityShootBowEvent(Entity entity) { super(entity); }
}
