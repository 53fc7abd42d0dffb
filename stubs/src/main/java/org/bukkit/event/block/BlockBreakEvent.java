package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's BlockBreakEvent. */
public class BlockBreakEvent extends Event implements Cancellable {
    private final Player player;

    /**
     * No block kept, unlike Bukkit's.
     */
    public BlockBreakEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }
}
