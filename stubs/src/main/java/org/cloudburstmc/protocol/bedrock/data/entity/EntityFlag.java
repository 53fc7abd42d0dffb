package org.cloudburstmc.protocol.bedrock.data.entity;

/** Stand-in for Cloudburst's EntityFlag. */
public enum EntityFlag {
    INVISIBLE
}
