package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's InventoryOpenEvent. */
public class InventoryOpenEvent extends Event implements Cancellable {
    private final HumanEntity player;

    /**
     * Bukkit's gets this from an InventoryView.
     */
    public InventoryOpenEvent(HumanEntity player) { this.player = player; }

    public HumanEntity getPlayer() { return player; }
}
