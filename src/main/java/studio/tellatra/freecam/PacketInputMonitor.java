/*
 * Finds a player's Netty channel by walking fields of the server-side player object. It inserts an
 * inbound handler named tcfreecam_input ahead of packet_handler. While the player's UUID is in
 * countingUuids, the handler counts and drops each packet whose simple class name is in
 * INPUT_PACKET_NAMES. stopCounting lets packets through again but keeps the handler and the count,
 * and forget and close remove the handler. Concurrent collections are used because the handler
 * runs on Netty threads while the other methods run on the caller's thread.
 */
package studio.tellatra.freecam;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

/**
 * Hooks a player's server-side Netty channel and, while counting is active,
 * counts and drops the player's interaction packets.
 */
final class PacketInputMonitor implements AutoCloseable {
    private static final String HANDLER_NAME = "tcfreecam_input";

    /**
     * Serverbound interaction packet names, matched by simple class name.
     */
    static final Set<String> INPUT_PACKET_NAMES = Set.of(
            // Entity interaction
            "ServerboundInteractPacket",
            "PacketPlayInUseEntity",
            // Spectator
            "ServerboundTeleportToEntityPacket",
            "PacketPlayInSpectate",
            "ServerboundSpectatorActionPacket",
            // Attack and item use
            "ServerboundAttackPacket",
            "ServerboundUseItemPacket",
            "ServerboundUseItemOnPacket",
            "PacketPlayInBlockPlace",
            "PacketPlayInUseItem",
            // Player actions and arm swing
            "ServerboundPlayerActionPacket",
            "PacketPlayInBlockDig",
            "ServerboundSwingPacket",
            "PacketPlayInArmAnimation",
            // Inventory
            "ServerboundContainerClickPacket",
            "PacketPlayInWindowClick",
            "ServerboundSetCarriedItemPacket",
            "PacketPlayInHeldItemSlot",
            "ServerboundContainerButtonClickPacket",
            "PacketPlayInEnchantItem",
            // Player commands and item picking
            "ServerboundPlayerCommandPacket",
            "PacketPlayInEntityAction",
            "ServerboundPickItemFromBlockPacket",
            "ServerboundPickItemFromEntityPacket"
    );

    /**
     * A present entry means the handler is installed, so startCounting skips the channel search.
     */
    private final Map<UUID, Channel> channelsByUuid = new ConcurrentHashMap<>();
    final Set<UUID> countingUuids = ConcurrentHashMap.newKeySet();
    /**
     * Replaced with a fresh counter on each startCounting; getInputCount returns 0 for unknown
     * UUIDs without inserting one.
     */
    final Map<UUID, AtomicLong> inputPacketCounts = new ConcurrentHashMap<>();

    long getInputCount(UUID uuid) {
        return inputPacketCounts.getOrDefault(uuid, new AtomicLong()).get();
    }

    /**
     * Walks the server player handle at most four levels deep, following only
     * Netty channel fields and Minecraft network objects.
     */
    private Channel findNetworkChannel(Object value, int depth, Set<Object> visited)
            throws IllegalAccessException {
        // The visited set is identity-based, so reference cycles end the walk. Depth 0 is the
        // handle itself, so objects up to four fields away are inspected.
        if (value == null || depth > 4 || !visited.add(value)) {
            return null;
        }
        if (value instanceof Channel channel) {
            return channel;
        }

        // Superclasses are walked too, because getDeclaredFields omits inherited fields.
        for (Class<?> type = value.getClass();
                type != null && type != Object.class;
                type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String typeName = field.getType().getName();
                // Only fields typed as Channel or as a type in net.minecraft.network or
                // net.minecraft.server.network are followed, which keeps the walk narrow.
                if (!Channel.class.isAssignableFrom(field.getType())
                        && !typeName.startsWith("net.minecraft.network.")
                        && !typeName.startsWith("net.minecraft.server.network.")) {
                    continue;
                }
                field.setAccessible(true);
                Channel found = findNetworkChannel(
                        field.get(value),
                        depth + 1,
                        visited
                );
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Installs the pipeline handler once per player on the channel's event
     * loop, then resets the player's count and starts counting.
     */
    void startCounting(Player player) throws Exception {
        UUID uuid = player.getUniqueId();
        Channel existingChannel = channelsByUuid.get(uuid);
        if (existingChannel == null) {
            // getHandle is looked up on the runtime player class and returns the server-side
            // object the walk starts from.
            Object entityHandle = player.getClass()
                    .getMethod("getHandle")
                    .invoke(player);
            Channel channel = findNetworkChannel(
                    entityHandle,
                    0,
                    Collections.newSetFromMap(new IdentityHashMap<>())
            );
            if (channel == null) {
                throw new IllegalStateException("No supported network channel");
            }
            // Pipeline edits run on the channel's own event loop. The get with a three-second
            // limit blocks the caller until they finish. A timeout or failure, such as no
            // packet_handler in the pipeline, propagates out of startCounting before the channel
            // is recorded.
            channel.eventLoop().submit(() -> {
                // A leftover handler with the same name is removed first, because Netty rejects
                // duplicate handler names.
                if (channel.pipeline().get(HANDLER_NAME) != null) {
                    channel.pipeline().remove(HANDLER_NAME);
                }
                channel.pipeline().addBefore(
                        "packet_handler",
                        HANDLER_NAME,
                        new ChannelInboundHandlerAdapter() {
                            @Override
                            public void channelRead(
                                    ChannelHandlerContext context,
                                    Object packet
                            ) throws Exception {
                                // Matched packets are counted and never passed on while counting;
                                // everything else continues down the pipeline unchanged.
                                if (countingUuids.contains(uuid)
                                        && INPUT_PACKET_NAMES.contains(
                                                packet.getClass().getSimpleName())) {
                                    inputPacketCounts
                                            .computeIfAbsent(
                                                    uuid,
                                                    ignored -> new AtomicLong()
                                            )
                                            .incrementAndGet();
                                    // Intentionally do NOT call super.channelRead().
                                    // Swallow the input so the server never processes it.
                                    return;
                                }
                                super.channelRead(context, packet);
                            }
                        }
                );
            }).get(3, TimeUnit.SECONDS);
            // The channel is recorded only after a successful install, so a failed install is
            // attempted again on the next call.
            channelsByUuid.put(uuid, channel);
        }
        // A fresh counter replaces any earlier one before counting starts, so each startCounting
        // begins at zero.
        inputPacketCounts.put(uuid, new AtomicLong());
        countingUuids.add(uuid);
    }

    void stopCounting(UUID uuid) {
        countingUuids.remove(uuid);
    }

    /**
     * Removal of the handler is queued on the event loop with execute and not awaited.
     */
    void forget(UUID uuid) {
        countingUuids.remove(uuid);
        inputPacketCounts.remove(uuid);
        Channel channel = channelsByUuid.remove(uuid);
        if (channel != null) {
            channel.eventLoop().execute(() -> {
                if (channel.pipeline().get(HANDLER_NAME) != null) {
                    channel.pipeline().remove(HANDLER_NAME);
                }
            });
        }
    }

    @Override
    public void close() {
        // Iterates a snapshot of the keys, because forget removes entries from the map.
        for (UUID uuid : List.copyOf(channelsByUuid.keySet())) {
            forget(uuid);
        }
    }
}
