package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's BlockDamageEvent. */
public class BlockDamageEvent extends Event implements Cancellable {
    private final Player player;

    /**
     * No block or item, unlike Bukkit's.
     */
    public BlockDamageEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
