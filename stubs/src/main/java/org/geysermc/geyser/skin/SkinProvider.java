package org.geysermc.geyser.skin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.skin.Skin;
import org.geysermc.geyser.api.skin.SkinData;
import org.geysermc.geyser.session.GeyserSession;

/** Stand-in for Geyser's SkinProvider: a Bedrock player's own cached skin, a default skin for anyone else. */
public final class SkinProvider {
    private static final Skin DEFAULT = new Skin("default-steve", "steve".getBytes(StandardCharsets.UTF_8));

    private SkinProvider() {}

    public static SkinData determineFallbackSkinData(UUID uuid) {
        GeyserSession session = GeyserImpl.getInstance().connectionByUuid(uuid);
        byte[] skin = session == null ? new byte[0] : session.getClientData().getSkinData();
        return new SkinData(skin.length == 0 ? DEFAULT
                : new Skin("bedrock-skin-" + Integer.toHexString(Arrays.hashCode(skin)), skin));
    }
}
