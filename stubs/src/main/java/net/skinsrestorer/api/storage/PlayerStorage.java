package net.skinsrestorer.api.storage;

import java.util.Optional;
import java.util.UUID;

import net.skinsrestorer.api.property.SkinProperty;

/** Stand-in for SkinsRestorer's PlayerStorage. */
public interface PlayerStorage {
    Optional<SkinProperty> getSkinForPlayer(UUID uuid, String playerName);
}
