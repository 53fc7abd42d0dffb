package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Stand-in for Cloudburst's MobEquipmentPacket: the item an entity holds in one hand. */
public final class MobEquipmentPacket implements BedrockPacket {
    private long runtimeEntityId;
    /**
     * Starts as AIR in this stub; Cloudburst's packet leaves an unset item null.
     */
    private ItemData item = ItemData.AIR;
    private int inventorySlot;
    private int hotbarSlot;
    private int containerId;

    public void setRuntimeEntityId(long runtimeEntityId) { this.runtimeEntityId = runtimeEntityId; }

    public void setItem(ItemData item) { this.item = item; }

    public void setInventorySlot(int inventorySlot) { this.inventorySlot = inventorySlot; }

    public void setHotbarSlot(int hotbarSlot) { this.hotbarSlot = hotbarSlot; }

    public void setContainerId(int containerId) { this.containerId = containerId; }

    @Override
    public String toString() {
        return "MobEquipmentPacket(entity=" + runtimeEntityId + ", container=" + containerId + ", slot=" + inventorySlot
                + ", hotbar=" + hotbarSlot + ", item=" + item + ")";
    }
}
