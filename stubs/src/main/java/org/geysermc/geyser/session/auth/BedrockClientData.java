package org.geysermc.geyser.session.auth;

/** Stand-in for Geyser's BedrockClientData: what the Bedrock client sent at login, its skin included. */
public final class BedrockClientData {
    private final byte[] skinData;

    public BedrockClientData(byte[] skinData) { this.skinData = skinData.clone(); }

    public byte[] getSkinData() { return skinData.clone(); }
}
