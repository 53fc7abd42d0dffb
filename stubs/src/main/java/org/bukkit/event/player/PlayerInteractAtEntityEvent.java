package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Stand-in for Bukkit's PlayerInteractAtEntityEvent. */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    /**
     * Bukkit's constructor also takes the clicked position.
     */
    public PlayerInteractAtEntityEvent(Player player, Entity clicked) { super(player, clicked); }
}
