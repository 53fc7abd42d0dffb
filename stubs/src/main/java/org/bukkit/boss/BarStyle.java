package org.bukkit.boss;

/** Stand-in for Bukkit's BarStyle. */
public enum BarStyle {
    SOLID
}
