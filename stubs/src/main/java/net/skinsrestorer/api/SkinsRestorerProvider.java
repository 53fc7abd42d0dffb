package net.skinsrestorer.api;

import stubs.server.StubServer;

/** Stand-in for SkinsRestorer's SkinsRestorerProvider. */
public final class SkinsRestorerProvider {
    private SkinsRestorerProvider() {}

    public static SkinsRestorer get() {
        // The API comes from StubServer.current().
        SkinsRestorer api = StubServer.current().skinsRestorer();
        if (api == null) throw new IllegalStateException("SkinsRestorer API is not initialized");
        return api;
    }
}
