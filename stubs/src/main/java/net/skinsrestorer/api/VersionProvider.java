package net.skinsrestorer.api;

import stubs.server.SkinsRestorerStub;

/** Stand-in for SkinsRestorer's VersionProvider. */
public final class VersionProvider {
    private VersionProvider() {}

    /**
     * Matches a prefix of SkinsRestorerStub.VERSION.
     */
    public static boolean isCompatibleWith(String major) { return SkinsRestorerStub.VERSION.startsWith(major + "."); }
}
