package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerFishEvent. */
public class PlayerFishEvent extends PlayerEvent implements Cancellable {
    /**
     * Bukkit's constructor also takes the caught entity, the hook and the state.
     */
    public PlayerFishEvent(Player player) { super(player); }
}
