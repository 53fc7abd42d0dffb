package stubs.server;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.skinsrestorer.api.SkinsRestorer;
import net.skinsrestorer.api.property.SkinProperty;
import net.skinsrestorer.api.storage.PlayerStorage;

/** Stand-in for the SkinsRestorer 15 plug-in: the skins stored for players. */
public final class SkinsRestorerStub implements SkinsRestorer, PlayerStorage {
    public static final String VERSION = "15.5.1";
    private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

    @Override
    public PlayerStorage getPlayerStorage() { return this; }

    @Override
    public Optional<SkinProperty> getSkinForPlayer(UUID uuid, String playerName) { return Optional.ofNullable(skins.get(uuid)); }

    /** Stores a player's skin, as /skin set does. */
    public void storeSkin(UUID uuid, String value, String signature) { skins.put(uuid, SkinProperty.of(value, signature)); }
}
