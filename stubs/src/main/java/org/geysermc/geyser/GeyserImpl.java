package org.geysermc.geyser;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.geysermc.geyser.session.GeyserSession;

import stubs.server.StubPlayer;
import stubs.server.StubServer;

/** Stand-in for Geyser's GeyserImpl: the Bedrock sessions of the players on this server. */
public final class GeyserImpl {
    private final StubServer server;

    public GeyserImpl(StubServer server) { this.server = server; }

    public static GeyserImpl getInstance() { return StubServer.current().geyser(); }

    public GeyserSession connectionByUuid(UUID uuid) {
        StubPlayer player = server.player(uuid);
        return player == null ? null : player.bedrockSession();
    }

    public List<GeyserSession> onlineConnections() {
        return server.players().stream().map(StubPlayer::bedrockSession).filter(Objects::nonNull).toList();
    }
}
