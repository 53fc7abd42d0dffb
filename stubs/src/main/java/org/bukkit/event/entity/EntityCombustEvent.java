package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityCombustEvent: an entity set on fire for some seconds. */
public class EntityCombustEvent extends EntityEvent implements Cancellable {
    private final float duration;

    public EntityCombustEvent(Entity entity, float duration) {
        super(entity);
        this.duration = duration;
    }

    public float getDuration() { return duration; }
}
