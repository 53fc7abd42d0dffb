package org.cloudburstmc.protocol.bedrock.packet;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Stand-in for Cloudburst's MobArmorEquipmentPacket: the armour an entity wears. */
public final class MobArmorEquipmentPacket implements BedrockPacket {
    private long runtimeEntityId;
    /**
     * Armour slots start as AIR in this stub; Cloudburst's packet leaves unset slots null.
     */
    private ItemData helmet = ItemData.AIR;
    private ItemData chestplate = ItemData.AIR;
    private ItemData leggings = ItemData.AIR;
    private ItemData boots = ItemData.AIR;
    private ItemData body = ItemData.AIR;

    public void setRuntimeEntityId(long runtimeEntityId) { this.runtimeEntityId = runtimeEntityId; }

    public void setHelmet(ItemData helmet) { this.helmet = helmet; }

    public void setChestplate(ItemData chestplate) { this.chestplate = chestplate; }

    public void setLeggings(ItemData leggings) { this.leggings = leggings; }

    public void setBoots(ItemData boots) { this.boots = boots; }

    public void setBody(ItemData body) { this.body = body; }

    @Override
    public String toString() {
        return "MobArmorEquipmentPacket(entity=" + runtimeEntityId + ", helmet=" + helmet + ", chestplate=" + chestplate
                + ", leggings=" + leggings + ", boots=" + boots + ", body=" + body + ")";
    }
}
