package org.geysermc.event;

/** Stand-in for Geyser's event PostOrder: subscribers run FIRST to LAST. */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
