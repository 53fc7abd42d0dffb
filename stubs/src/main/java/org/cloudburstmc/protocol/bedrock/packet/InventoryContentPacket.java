package org.cloudburstmc.protocol.bedrock.packet;

import java.util.List;

import org.cloudburstmc.protocol.bedrock.data.inventory.ItemData;

/** Stand-in for Cloudburst's InventoryContentPacket: the items of one container. */
public final class InventoryContentPacket implements BedrockPacket {
    private int containerId;
    private List<ItemData> contents = List.of();

    public void setContainerId(int containerId) { this.containerId = containerId; }

    public void setContents(List<ItemData> contents) { this.contents = List.copyOf(contents); }

    @Override
    public String toString() { return "InventoryContentPacket(container=" + containerId + ", contents=" + contents + ")"; }
}
