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

    Optional<studio.tellatra.freecam.SkinTextures> fetchSkin(UUID bedrockUuid, String name) throws Exception {
        return skinsRestorer.getPlayerStorage()
                .getSkinForPlayer(bedrockUuid, name)
                .map(property -> new studio.tellatra.freecam.SkinTextures(property.getValue(), property.getSignature()));
    }
}
