package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerAnimationEvent. */
public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    /**
     * Lacks Bukkit's animation type.
     */
    public PlayerAnimationEvent(Player player) { super(player); }
}
