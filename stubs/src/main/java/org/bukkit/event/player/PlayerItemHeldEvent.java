package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerItemHeldEvent. */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's constructor also takes the previous and new slots.
     */
    public PlayerItemHeldEvent(Player player) { super(player); }
}
