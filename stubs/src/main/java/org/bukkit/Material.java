package org.bukkit;

/** Stand-in for Bukkit's Material: the blocks and items the stand-in server knows. */
public enum Material {
    AIR, LAVA, IRON_HELMET, DIAMOND_SWORD, SHIELD
}
