package stubs.server;

import org.bukkit.Material;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in server part: armour and hand items of a player or a mannequin. */
public final class StubEquipment implements PlayerInventory, EntityEquipment {
    private ItemStack[] armor = new ItemStack[4];
    private ItemStack mainHand = new ItemStack(Material.AIR);
    private ItemStack offHand = new ItemStack(Material.AIR);

    @Override
    public ItemStack[] getArmorContents() { return armor.clone(); }

    @Override
    public ItemStack getItemInMainHand() { return mainHand; }

    @Override
    public ItemStack getItemInOffHand() { return offHand; }

    /**
     * Bukkit refuses more than four items; no check here.
     */
    @Override
    public void setArmorContents(ItemStack[] items) { armor = items.clone(); }

    @Override
    public void setItemInMainHand(ItemStack item) { mainHand = item; }

    @Override
    public void setItemInOffHand(ItemStack item) { offHand = item; }
}
