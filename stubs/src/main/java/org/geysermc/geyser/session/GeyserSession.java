package org.geysermc.geyser.session;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cloudburstmc.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.api.bedrock.camera.CameraData;
import org.geysermc.geyser.entity.type.player.AvatarEntity;
import org.geysermc.geyser.impl.camera.GeyserCameraData;
import org.geysermc.geyser.inventory.InventoryHolder;
import org.geysermc.geyser.session.auth.BedrockClientData;
import org.geysermc.geyser.session.cache.EntityCache;

import stubs.server.StubPlayer;

/**
 * Stand-in for Geyser's GeyserSession: one Bedrock client, its camera, its own player entity,
 * the entities it tracks and the packets sent to it, kept in order.
 */
public final class GeyserSession {
    private final StubPlayer player;
    private final BedrockClientData clientData;
    private final GeyserCameraData camera = new GeyserCameraData();
    private final AvatarEntity playerEntity;
    private final EntityCache entityCache = new EntityCache(this);
    private final InventoryHolder inventoryHolder = new InventoryHolder(this);
    private final List<BedrockPacket> upstream = new CopyOnWriteArrayList<>();

    public GeyserSession(StubPlayer player, byte[] skinData) {
        this.player = player;
        this.clientData = new BedrockClientData(skinData);
        this.playerEntity = new AvatarEntity(this, player, 1L);
    }

    public StubPlayer javaPlayer() { return player; }

    public BedrockClientData getClientData() { return clientData; }

    public EntityCache getEntityCache() { return entityCache; }

    public void executeInEventLoop(Runnable task) { player.connection().channel().eventLoop().execute(task); }

    public CameraData camera() { return camera; }

    public AvatarEntity getPlayerEntity() { return playerEntity; }

    public InventoryHolder getPlayerInventoryHolder() { return inventoryHolder; }

    /**
     * Packets are only recorded here, where Geyser sends them to the Bedrock client.
     */
    public void sendUpstreamPacket(BedrockPacket packet) { upstream.add(packet); }

    /** The packets sent to the Bedrock client, in order. */
    public List<BedrockPacket> upstream() { return upstream; }
}
