package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's EntityDamageEvent. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /**
     * Fixed damage and no cause, unlike Bukkit's settable event.
     */
    private final double damage;
    private final DamageSource source;

    public EntityDamageEvent(Entity entity, double damage, DamageSource source) {
        super(entity);
        this.damage = damage;
        this.source = source;
    }

    public double getDamage() { return damage; }

    public DamageSource getDamageSource() { return source; }
}
