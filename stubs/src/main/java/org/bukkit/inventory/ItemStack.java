package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in for Bukkit's ItemStack: an item type and amount. */
public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    @Override
    public ItemStack clone() { return new ItemStack(type, amount); }

    @Override
    public boolean equals(Object other) {
        // Type and amount only; Bukkit's equals also compares item meta.
        return other instanceof ItemStack that && type == that.type && amount == that.amount;
    }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount; }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
