package org.bukkit.inventory;

/** Stand-in for Bukkit's PlayerInventory. */
public interface PlayerInventory {
    ItemStack[] getArmorContents();

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();
}
