package org.bukkit.inventory;

/** Stand-in for Bukkit's EntityEquipment. */
public interface EntityEquipment {
    void setArmorContents(ItemStack[] items);

    void setItemInMainHand(ItemStack item);

    void setItemInOffHand(ItemStack item);
}
