package org.cloudburstmc.protocol.bedrock.data.inventory;

/** Stand-in for Cloudburst's ContainerId. */
public final class ContainerId {
    public static final int INVENTORY = 0;
    public static final int OFFHAND = 119;

    private ContainerId() {}
}
