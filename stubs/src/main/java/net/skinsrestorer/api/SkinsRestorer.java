package net.skinsrestorer.api;

import net.skinsrestorer.api.storage.PlayerStorage;

/** Stand-in for SkinsRestorer's API entry. */
public interface SkinsRestorer {
    PlayerStorage getPlayerStorage();
}
