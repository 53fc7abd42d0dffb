package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's PlayerInteractEvent. */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private Event.Result useInteractedBlock = Event.Result.DEFAULT;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player player) { super(player); }

    /**
     * Setting DENY here does not cancel the event, unlike Bukkit.
     */
    public void setUseInteractedBlock(Event.Result result) { useInteractedBlock = result; }

    public void setUseItemInHand(Event.Result result) { useItemInHand = result; }
}
