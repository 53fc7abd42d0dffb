package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Bukkit's PlayerJoinEvent. */
public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Bukkit's also takes the join message.
     */
    public PlayerJoinEvent(Player player) { super(player); }
}
