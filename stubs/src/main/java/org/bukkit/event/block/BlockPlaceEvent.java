package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's BlockPlaceEvent. */
public class BlockPlaceEvent extends Event implements Cancellable {
    private final Player player;
    private boolean build = true;

    public BlockPlaceEvent(Player player) { this.player = player; }

    public Player getPlayer() { return player; }

    /**
     * Stored only; Bukkit's also offers canBuild().
     */
    public void setBuild(boolean build) { this.build = build; }
}
