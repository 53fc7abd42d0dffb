package org.geysermc.geyser.entity.type;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerId;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.MobArmorEquipmentPacket;
import org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket;
import org.bukkit.inventory.ItemStack;
import org.geysermc.geyser.session.GeyserSession;

import stubs.server.StubEntity;
import stubs.server.StubEquipment;
import stubs.server.StubMannequin;
import stubs.server.StubPlayer;

/** Stand-in for Geyser's LivingEntity: sends the Java entity's held items and armour to the session. */
public class LivingEntity extends Entity {
    public LivingEntity(GeyserSession session, StubEntity javaEntity, long geyserId) { super(session, javaEntity, geyserId); }

    /**
     * Reads items straight from the Java entity, while Geyser's LivingEntity sends the equipment
     * it has tracked itself.
     */
    private StubEquipment equipment() {
        return javaEntity instanceof StubPlayer player ? player.getInventory() : ((StubMannequin) javaEntity).getEquipment();
    }

    public void updateMainHand() { sendHand(equipment().getItemInMainHand(), ContainerId.INVENTORY); }

    public void updateOffHand() { sendHand(equipment().getItemInOffHand(), ContainerId.OFFHAND); }

    private void sendHand(ItemStack item, int containerId) {
        MobEquipmentPacket packet = new MobEquipmentPacket();
        packet.setRuntimeEntityId(geyserId());
        packet.setItem(ItemData.of(item));
        packet.setContainerId(containerId);
        session.sendUpstreamPacket(packet);
    }

    public void updateArmor() {
        ItemStack[] armor = equipment().getArmorContents();
        MobArmorEquipmentPacket packet = new MobArmorEquipmentPacket();
        packet.setRuntimeEntityId(geyserId());
        packet.setBoots(ItemData.of(armor[0]));
        packet.setLeggings(ItemData.of(armor[1]));
        packet.setChestplate(ItemData.of(armor[2]));
        packet.setHelmet(ItemData.of(armor[3]));
        packet.setBody(ItemData.AIR);
        session.sendUpstreamPacket(packet);
    }
}
