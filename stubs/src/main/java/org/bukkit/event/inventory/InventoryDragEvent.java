package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Stand-in for Bukkit's InventoryDragEvent. */
public class InventoryDragEvent extends Event implements Cancellable {
    private final HumanEntity whoClicked;

    /**
     * Bukkit's takes the clicker from an InventoryView instead.
     */
    public InventoryDragEvent(HumanEntity whoClicked) { this.whoClicked = whoClicked; }

    public HumanEntity getWhoClicked() { return whoClicked; }
}
