package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerSwapHandItemsEvent. */
public class PlayerSwapHandItemsEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's constructor also takes both hands' items.
     */
    public PlayerSwapHandItemsEvent(Player player) { super(player); }
}
