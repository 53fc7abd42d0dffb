package org.cloudburstmc.protocol.bedrock.data.inventory;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Cloudburst's ItemData: a Bedrock item, named by its identifier. */
public final class ItemData {
    public static final ItemData AIR = new ItemData("minecraft:air");
    private final String identifier;

    private ItemData(String identifier) { this.identifier = identifier; }

    /** The Bedrock item for a Java item, AIR for none. */
    public static ItemData of(ItemStack item) {
        return item == null || item.getType() == Material.AIR ? AIR
                : new ItemData("minecraft:" + item.getType().name().toLowerCase(Locale.ROOT));
    }

    @Override
    public String toString() { return identifier; }
}
