package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** Stand-in for Bukkit's PlayerTeleportEvent. */
public class PlayerTeleportEvent extends PlayerEvent implements Cancellable {
    private final Location to;
    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location to, TeleportCause cause) {
        super(player);
        this.to = to;
        this.cause = cause;
    }

    public Location getTo() { return to; }

    public TeleportCause getCause() { return cause; }

    /** Stand-in for Bukkit's PlayerTeleportEvent.TeleportCause. */
    public enum TeleportCause {
        PLUGIN, COMMAND, UNKNOWN
    }
}
