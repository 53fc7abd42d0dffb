package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Stand-in for Paper's PlayerStartSpectatingEntityEvent. */
public class PlayerStartSpectatingEntityEvent extends PlayerEvent implements Cancellable {
    /**
     * Holds no spectator targets, unlike Paper's.
     */
    public PlayerStartSpectatingEntityEvent(Player player) { super(player); }
}
