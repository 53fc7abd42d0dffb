package org.geysermc.geyser.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cloudburstmc.protocol.bedrock.data.inventory.ContainerId;
import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;
import org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket;
import org.geysermc.geyser.session.GeyserSession;

/** Stand-in for Geyser's InventoryHolder: resends the Java player's inventory to the Bedrock client. */
public final class InventoryHolder {
    private final GeyserSession session;

    public InventoryHolder(GeyserSession session) { this.session = session; }

    public void updateInventory() {
        var inventory = session.javaPlayer().getInventory();
        // Sends only the hand items and armour in one container, not Geyser's full inventory
        // slots.
        List<ItemData> contents = new ArrayList<>(List.of(ItemData.of(inventory.getItemInMainHand()), ItemData.of(inventory.getItemInOffHand())));
        Arrays.stream(inventory.getArmorContents()).map(ItemData::of).forEach(contents::add);
        InventoryContentPacket packet = new InventoryContentPacket();
        packet.setContainerId(ContainerId.INVENTORY);
        packet.setContents(contents);
        session.sendUpstreamPacket(packet);
    }
}
