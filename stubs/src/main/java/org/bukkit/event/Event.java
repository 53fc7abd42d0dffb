package org.bukkit.event;

/** Stand-in for Bukkit's Event. */
public abstract class Event {
    /** Stand-in for Bukkit's Event.Result. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
