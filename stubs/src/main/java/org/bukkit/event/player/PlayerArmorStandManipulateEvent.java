package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerArmorStandManipulateEvent. */
public class PlayerArmorStandManipulateEvent extends PlayerEvent implements Cancellable {
    /**
     * Lacks Bukkit's stand and items.
     */
    public PlayerArmorStandManipulateEvent(Player player) { super(player); }
}
