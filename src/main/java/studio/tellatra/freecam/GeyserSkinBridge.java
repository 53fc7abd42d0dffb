/*
 * Makes other Geyser sessions show a Bedrock player's skin on a given Java entity. applySkin first
 * checks that the player has a local Geyser session. It continues only when the skin bytes the
 * client reported equal Geyser's fallback skin data for that UUID. It then queues, on every online
 * session's event loop, a send of that skin to the entity the session holds for the Java id.
 * pendingKeys stops resends per session, player and texture until clearPending drops the player's
 * keys, and statusByUuid keeps the latest outcome.
 */
package studio.tellatra.freecam;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.Plugin;

/**
 * Re-sends a Bedrock player's Geyser skin to every session that tracks
 * the matching Java entity.
 */
final class GeyserSkinBridge {
    private final Object geyserInstance;
    private final Method connectionByUuidMethod;
    private final Method onlineConnectionsMethod;
    private final Method fallbackSkinMethod;
    private final Method sendSkinPacketMethod;
    private final Method clientDataMethod;
    private final Method entityCacheMethod;
    private final Method entityByJavaIdMethod;
    private final Method executeInEventLoopMethod;
    /**
     * Keys have the form sessionIdentityHash:javaPlayerUuid:textureUrl and are added on event-loop
     * threads.
     */
    private final Set<String> pendingKeys = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> statusByUuid = new ConcurrentHashMap<>();

    /** Resolves Geyser classes in the given plugin's class loader. */
    GeyserSkinBridge(Plugin geyserPlugin) throws ReflectiveOperationException {
        // All lookups happen once here; a missing class or method throws, so no bridge is created.
        ClassLoader geyserLoader = geyserPlugin.getClass().getClassLoader();
        Class<?> geyserImplClass = Class.forName(
                "org.geysermc.geyser.GeyserImpl",
                true,
                geyserLoader
        );
        Class<?> sessionClass = Class.forName(
                "org.geysermc.geyser.session.GeyserSession",
                true,
                geyserLoader
        );
        Class<?> playerEntityClass = Class.forName(
                "org.geysermc.geyser.entity.type.player.AvatarEntity",
                true,
                geyserLoader
        );
        Class<?> skinDataClass = Class.forName(
                "org.geysermc.geyser.api.skin.SkinData",
                true,
                geyserLoader
        );
        Class<?> skinProviderClass = Class.forName(
                "org.geysermc.geyser.skin.SkinProvider",
                true,
                geyserLoader
        );
        Class<?> skinManagerClass = Class.forName(
                "org.geysermc.geyser.skin.SkinManager",
                true,
                geyserLoader
        );

        this.geyserInstance = geyserImplClass.getMethod("getInstance").invoke(null);
        this.connectionByUuidMethod = geyserImplClass.getMethod("connectionByUuid", UUID.class);
        this.onlineConnectionsMethod = geyserImplClass.getMethod("onlineConnections");
        this.fallbackSkinMethod = skinProviderClass.getMethod(
                "determineFallbackSkinData",
                UUID.class
        );
        // sendSkinPacket is static and invoked with a null receiver; its second parameter type is
        // reused at send time to filter entities.
        this.sendSkinPacketMethod = skinManagerClass.getMethod(
                "sendSkinPacket",
                sessionClass,
                playerEntityClass,
                skinDataClass
        );
        this.clientDataMethod = sessionClass.getMethod("getClientData");
        this.entityCacheMethod = sessionClass.getMethod("getEntityCache");
        this.entityByJavaIdMethod = entityCacheMethod.getReturnType().getMethod(
                "getEntityByJavaId",
                int.class
        );
        this.executeInEventLoopMethod = sessionClass.getMethod(
                "executeInEventLoop",
                Runnable.class
        );
    }

    /**
     * Sends the Bedrock player's cached Geyser skin to every session that
     * sees the given Java entity, once per session, player and texture.
     */
    void applySkin(UUID bedrockUuid, int javaEntityId, UUID javaPlayerUuid) {
        try {
            Object connection = connectionByUuidMethod.invoke(geyserInstance, bedrockUuid);
            if (connection == null) {
                statusByUuid.put(bedrockUuid, "no-local-Bedrock-session");
                return;
            }

            Object clientData = clientDataMethod.invoke(connection);
            byte[] currentSkinData = (byte[]) clientData.getClass()
                    .getMethod("getSkinData")
                    .invoke(clientData);
            // determineFallbackSkinData is static; its result's skin bytes are the reference the
            // client's bytes must match.
            Object fallbackSkinData = fallbackSkinMethod.invoke(null, bedrockUuid);
            Object fallbackSkin = fallbackSkinData.getClass()
                    .getMethod("skin")
                    .invoke(fallbackSkinData);
            byte[] fallbackBytes = (byte[]) fallbackSkin.getClass()
                    .getMethod("skinData")
                    .invoke(fallbackSkin);

            // An empty client skin, or one whose bytes differ from the fallback, stops here; only
            // on an exact match is the fallback SkinData sent.
            if (currentSkinData.length == 0 || !Arrays.equals(currentSkinData, fallbackBytes)) {
                statusByUuid.put(bedrockUuid, "custom-skin-not-in-Geyser-cache");
                return;
            }

            // String.valueOf yields "null" for a missing texture URL, so the key can still be
            // formed.
            String textureUrl = String.valueOf(fallbackSkin.getClass()
                    .getMethod("textureUrl")
                    .invoke(fallbackSkin));
            // Every online session is visited, including the Bedrock player's own.
            for (Object onlineSession : (List<?>) onlineConnectionsMethod.invoke(geyserInstance)) {
                executeInEventLoopMethod.invoke(onlineSession, (Runnable) () -> {
                    try {
                        Object cache = entityCacheMethod.invoke(onlineSession);
                        Object entity = entityByJavaIdMethod.invoke(cache, javaEntityId);
                        // Sessions that do not track the entity, or track it as a type
                        // sendSkinPacket does not accept, are skipped.
                        if (entity == null || !sendSkinPacketMethod.getParameterTypes()[1].isInstance(entity)) {
                            return;
                        }

                        String packetKey = System.identityHashCode(onlineSession)
                                + ":" + javaPlayerUuid + ":" + textureUrl;
                        // add returns false when the key already exists, so a repeated applySkin
                        // for the same session, player and texture sends nothing.
                        if (!pendingKeys.add(packetKey)) {
                            return;
                        }

                        try {
                            sendSkinPacketMethod.invoke(null, onlineSession, entity, fallbackSkinData);
                            statusByUuid.put(bedrockUuid, "raw-Bedrock-skin-sent");
                        } catch (ReflectiveOperationException exception) {
                            // Dropping the key after a failed send lets a later applySkin retry
                            // it.
                            pendingKeys.remove(packetKey);
                            statusByUuid.put(bedrockUuid, "adapter-send-failed");
                        }
                    } catch (ReflectiveOperationException exception) {
                        statusByUuid.put(bedrockUuid, "adapter-lookup-failed");
                    }
                });
            }
            // The queued sends finish later, so this only sets a status for a player with none
            // yet; any earlier status, including a failure, is kept.
            statusByUuid.putIfAbsent(bedrockUuid, "waiting-for-body-tracking");
        } catch (ReflectiveOperationException | RuntimeException exception) {
            statusByUuid.put(bedrockUuid, "adapter-unavailable");
        }
    }

    String getStatus(UUID bedrockUuid) {
        return statusByUuid.getOrDefault(bedrockUuid, "waiting");
    }

    /**
     * Matching the middle ":uuid:" segment drops that Java player's keys for every session and
     * texture, so the next applySkin sends again.
     */
    void clearPending(UUID javaPlayerUuid) {
        pendingKeys.removeIf(key -> key.contains(":" + javaPlayerUuid + ":"));
    }
}
