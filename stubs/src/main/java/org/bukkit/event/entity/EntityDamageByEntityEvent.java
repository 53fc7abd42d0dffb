package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** Stand-in for Bukkit's EntityDamageByEntityEvent. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    /**
     * Takes no DamageCause, unlike Bukkit's constructor.
     */
    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage, DamageSource source) {
        super(entity, damage, source);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
