package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerItemConsumeEvent. */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's constructor also takes the consumed ItemStack.
     */
    public PlayerItemConsumeEvent(Player player) { super(player); }
}
