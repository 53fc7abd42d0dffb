/*
 * Wraps SkinsRestorer's provider API. The constructor fails unless the API reports compatibility
 * with major version 15. fetchSkin looks up the stored skin for a player by UUID and name and
 * converts it into SkinTextures.
 */
package studio.tellatra.freecam;

import java.util.Optional;
import java.util.UUID;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.VersionProvider;

/** Isolates SkinsRestorer's provider API. */
final class SkinsRestorerBridge {
    private final SkinsRestorer skinsRestorer;

    SkinsRestorerBridge() {
        if (!VersionProvider.isCompatibleWith("15")) {
            throw new IllegalStateException("SkinsRestorer API major 15 required");
        }
        this.skinsRestorer = SkinsRestorerProvider.get();
    }

    /**
     * Returns an empty Optional when no skin is found; storage errors propagate to the caller as
     * exceptions.
     */
    Optional<SkinTextures> fetchSkin(UUID playerUuid, String name) throws Exception {
        return skinsRestorer.getPlayerStorage()
                .getSkinForPlayer(playerUuid, name)
                .map(property -> new SkinTextures(property.getValue(), property.getSignature()));
    }
}
