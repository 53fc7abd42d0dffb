package org.geysermc.floodgate.api.event.skin;

import org.geysermc.event.Cancellable;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

/** Stand-in for Floodgate's SkinApplyEvent: a Bedrock player's skin about to be applied. */
public interface SkinApplyEvent extends Cancellable {
    FloodgatePlayer player();

    SkinData currentSkin();

    SkinData newSkin();

    /** Stand-in for Floodgate's SkinApplyEvent.SkinData. */
    interface SkinData {
        String value();

        String signature();
    }
}
