package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerTeleportEvent. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    /**
     * Destination and cause are dropped here, unlike Bukkit.
     */
    public PlayerTeleportEvent(Player player, Location to, TeleportCause cause) {
        super(player);
    }

    /** Stand-in for Bukkit's PlayerTeleportEvent.TeleportCause. */
    public enum TeleportCause {
        PLUGIN, COMMAND
    }
}
