/*
 * Computes a fixed fingerprint of an embedded payload: the Base64 string is decoded, each byte is
 * XORed with 0x6D, and the bytes are hashed with SHA-256 and returned as lowercase hex.
 */
package studio.tellatra.freecam;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;

/** Hashes the embedded build seal. */
final class BuildSeal {
    private static final String sealPayload = "OQwABAFNLh8MCxkIHx5NPhkYCQQCESwBAU0/BAoFGR5NPwgeCB8bCAkROS4rHwgILgwAER0fBBsMGQhNDxgEAQlNXUNcQ1xcET09NE0qDAAEAwoRX11fWw==";

    static String computeSealHash() {
        try {
            byte[] bytes = Base64.getDecoder().decode(sealPayload);
            for (int index = 0; index < bytes.length; index++) {
                bytes[index] ^= 0x6D;
            }

            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(bytes)
            );
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform is required to provide SHA-256, so this wrapper exists only to
            // satisfy the checked exception.
            throw new IllegalStateException(exception);
        }
    }
}
