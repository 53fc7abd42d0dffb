package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerDropItemEvent. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's constructor also takes the dropped Item.
     */
    public PlayerDropItemEvent(Player player) { super(player); }
}
