package org.bukkit.damage;

/** Stand-in for Bukkit's DamageSource: what caused a hit, passed on unchanged. */
public interface DamageSource {
}
