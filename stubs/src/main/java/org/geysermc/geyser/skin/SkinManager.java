package org.geysermc.geyser.skin;

import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.entity.type.player.AvatarEntity;
import org.geysermc.geyser.session.GeyserSession;

/** Stand-in for Geyser's SkinManager. */
public final class SkinManager {
    private SkinManager() {}

    public static void sendSkinPacket(GeyserSession session, AvatarEntity entity, SkinData skinData) {
        // Sends only the texture id, not Geyser's full serialized skin.
        session.sendUpstreamPacket(new PlayerSkinPacket(entity.getUuid(), skinData.skin().textureUrl()));
    }
}
