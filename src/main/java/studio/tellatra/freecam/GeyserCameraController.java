/*
 * Reflectively drives Geyser's session, camera and entity internals to put a local Bedrock player
 * into a locked first-person view with an invisible body and empty hands and armor, and later to
 * undo that. The constructor resolves every class, method and constant once, so later work is
 * plain Method.invoke calls. lockFirstPerson and restoreCamera both go through applyCamera, which
 * looks up the session and queues the actual work on that session's event loop. savedCameras
 * carries the pre-lock state per UUID from lock to restore. statusByUuid keeps the latest outcome
 * for getStatus.
 */
package studio.tellatra.freecam;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Drives Geyser's Bedrock camera API for local Bedrock players.
 */
final class GeyserCameraController {
    private final Object geyserInstance;
    private final Method connectionByUuidMethod;
    private final Method executeInEventLoopMethod;
    private final Method cameraMethod;
    private final Method getPlayerEntityMethod;
    private final Method forceCameraPerspectiveMethod;
    private final Method forcedCameraPerspectiveMethod;
    private final Method clearCameraInstructionsMethod;
    private final Method hideElementMethod;
    private final Method resetElementMethod;
    private final Method isHudElementHiddenMethod;
    private final Method getFlagMethod;
    private final Method setFlagMethod;
    private final Method updateBedrockMetadataMethod;
    private final Method sendUpstreamPacketMethod;
    private final Method geyserIdMethod;
    private final Method updateMainHandMethod;
    private final Method updateOffHandMethod;
    private final Method updateArmorMethod;
    private final Object firstPersonPerspective;
    private final Object invisibleFlag;
    private final Object airItem;
    private final Object hotbarElementArray;
    private final Class<?> mobEquipmentPacketClass;
    private final Class<?> inventoryContentPacketClass;
    private final Class<?> mobArmorPacketClass;
    private final Method getPlayerInventoryHolderMethod;
    private final Method updateInventoryMethod;
    private final int inventoryContainerId;
    private final int offhandContainerId;
    private final Method setRuntimeEntityIdMethod;
    private final Method[] armorSetterMethods;
    /**
     * An entry exists from the first lock until a restore; its presence makes a repeated lock keep
     * the original state, and its absence makes a restore do nothing.
     */
    private final Map<UUID, SavedCamera> savedCameras = new ConcurrentHashMap<>();
    /**
     * Latest outcome per player as a short code, overwritten on every call, including from
     * event-loop tasks that finish after applyCamera returns.
     */
    private final Map<UUID, String> statusByUuid = new ConcurrentHashMap<>();

    /** Resolves the Bedrock camera API through the given plugin's class loader. */
    GeyserCameraController(Plugin geyserPlugin) throws ReflectiveOperationException {
        // Everything is resolved through Geyser's plugin class loader. Any missing class, method
        // or field makes the constructor throw, so a partly wired controller never exists.
        ClassLoader loader = geyserPlugin.getClass().getClassLoader();
        Class<?> geyserClass = Class.forName("org.geysermc.geyser.GeyserImpl", true, loader);
        Class<?> sessionClass = Class.forName("org.geysermc.geyser.session.GeyserSession", true, loader);
        Class<?> cameraClass = Class.forName("org.geysermc.geyser.api.bedrock.camera.CameraData", true, loader);
        Class<?> perspectiveClass = Class.forName("org.geysermc.geyser.api.bedrock.camera.CameraPerspective", true, loader);
        Class<?> guiElementClass = Class.forName("org.geysermc.geyser.api.bedrock.camera.GuiElement", true, loader);
        Class<?> entityClass = Class.forName("org.geysermc.geyser.entity.type.Entity", true, loader);
        Class<?> livingEntityClass = Class.forName("org.geysermc.geyser.entity.type.LivingEntity", true, loader);
        Class<?> entityFlagClass = Class.forName("org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag", true, loader);
        Class<?> itemDataClass = Class.forName("org.cloudburstmc.protocol.bedrock.data.inventory.ItemData", true, loader);
        Class<?> containerIdClass = Class.forName("org.cloudburstmc.protocol.bedrock.data.inventory.ContainerId", true, loader);
        inventoryContentPacketClass = Class.forName("org.cloudburstmc.protocol.bedrock.packet.InventoryContentPacket", true, loader);
        getPlayerInventoryHolderMethod = sessionClass.getMethod("getPlayerInventoryHolder");
        // The inventory holder type is taken from the method's return type rather than named, so
        // only updateInventory has to exist on it.
        updateInventoryMethod = getPlayerInventoryHolderMethod.getReturnType().getMethod("updateInventory");
        mobArmorPacketClass = Class.forName(
                "org.cloudburstmc.protocol.bedrock.packet.MobArmorEquipmentPacket",
                true,
                loader
        );
        setRuntimeEntityIdMethod = mobArmorPacketClass.getMethod("setRuntimeEntityId", long.class);
        // Each name becomes a setter such as setHelmet taking ItemData; sendEmptyArmor calls all
        // five with AIR.
        String[] armorSetterNames = {"Helmet", "Chestplate", "Leggings", "Boots", "Body"};
        armorSetterMethods = new Method[armorSetterNames.length];
        for (int index = 0; index < armorSetterNames.length; index++) {
            armorSetterMethods[index] = mobArmorPacketClass.getMethod(
                    "set" + armorSetterNames[index],
                    itemDataClass
            );
        }
        mobEquipmentPacketClass = Class.forName("org.cloudburstmc.protocol.bedrock.packet.MobEquipmentPacket", true, loader);
        Class<?> packetClass = Class.forName("org.cloudburstmc.protocol.bedrock.packet.BedrockPacket", true, loader);

        // getInstance is static, hence the null receiver; the Geyser instance is captured once
        // here.
        this.geyserInstance = geyserClass.getMethod("getInstance").invoke(null);
        this.connectionByUuidMethod = geyserClass.getMethod("connectionByUuid", UUID.class);
        this.executeInEventLoopMethod = sessionClass.getMethod("executeInEventLoop", Runnable.class);
        this.cameraMethod = sessionClass.getMethod("camera");
        this.getPlayerEntityMethod = sessionClass.getMethod("getPlayerEntity");
        this.forceCameraPerspectiveMethod = cameraClass.getMethod("forceCameraPerspective", perspectiveClass);
        this.forcedCameraPerspectiveMethod = cameraClass.getMethod("forcedCameraPerspective");
        this.clearCameraInstructionsMethod = cameraClass.getMethod("clearCameraInstructions");
        this.firstPersonPerspective = perspectiveClass.getField("FIRST_PERSON").get(null);
        // hideElement and resetElement take an array of GuiElement, so a one-element array holding
        // HOTBAR is built once and passed on every call; isHudElementHidden takes a single
        // element, read back with Array.get.
        this.hotbarElementArray = Array.newInstance(guiElementClass, 1);
        Array.set(hotbarElementArray, 0, guiElementClass.getField("HOTBAR").get(null));
        this.hideElementMethod = cameraClass.getMethod("hideElement", hotbarElementArray.getClass());
        this.resetElementMethod = cameraClass.getMethod("resetElement", hotbarElementArray.getClass());
        this.isHudElementHiddenMethod = cameraClass.getMethod("isHudElementHidden", guiElementClass);
        this.invisibleFlag = entityFlagClass.getField("INVISIBLE").get(null);
        this.getFlagMethod = entityClass.getMethod("getFlag", entityFlagClass);
        this.setFlagMethod = entityClass.getMethod("setFlag", entityFlagClass, boolean.class);
        this.updateBedrockMetadataMethod = entityClass.getMethod("updateBedrockMetadata");
        this.geyserIdMethod = entityClass.getMethod("geyserId");
        this.updateMainHandMethod = livingEntityClass.getMethod("updateMainHand");
        this.updateOffHandMethod = livingEntityClass.getMethod("updateOffHand");
        this.updateArmorMethod = livingEntityClass.getMethod("updateArmor");
        this.sendUpstreamPacketMethod = sessionClass.getMethod("sendUpstreamPacket", packetClass);
        this.airItem = itemDataClass.getField("AIR").get(null);
        // Container ids are read as int constants and passed to sendEmptyHandSlot for the main
        // hand and offhand.
        this.inventoryContainerId = containerIdClass.getField("INVENTORY").getInt(null);
        this.offhandContainerId = containerIdClass.getField("OFFHAND").getInt(null);
    }

    /** Forces first person and hides the player's own body, held items and armor. */
    void lockFirstPerson(UUID bedrockUuid) {
        applyCamera(bedrockUuid, true, false);
    }

    /** Restores the Bedrock player camera and forced HUD element. */
    void restoreCamera(UUID bedrockUuid, boolean originalInvisible) {
        applyCamera(bedrockUuid, false, originalInvisible);
    }

    /**
     * Shared body of lock and restore. The session lookup runs on the calling thread, and a null
     * session records not-local-Bedrock and stops. The rest is queued on the session's event loop.
     * Failures inside that task record camera-adapter-failed. Failures while looking up or queuing
     * record camera-unavailable.
     */
    private void applyCamera(UUID bedrockUuid, boolean lockCamera, boolean originalInvisible) {
        try {
            Object connection = connectionByUuidMethod.invoke(geyserInstance, bedrockUuid);
            if (connection == null) {
                statusByUuid.put(bedrockUuid, "not-local-Bedrock");
                return;
            }
            executeInEventLoopMethod.invoke(connection, (Runnable) () -> {
                try {
                    Object cameraData = cameraMethod.invoke(connection);
                    Object playerEntity = getPlayerEntityMethod.invoke(connection);
                    if (lockCamera) {
                        // Only the first lock records prior state, so locking twice and then
                        // restoring returns to the state before the first lock, not to first
                        // person.
                        if (!savedCameras.containsKey(bedrockUuid)) {
                            savedCameras.put(bedrockUuid, new SavedCamera(
                                    forcedCameraPerspectiveMethod.invoke(cameraData),
                                    (Boolean) getFlagMethod.invoke(playerEntity, invisibleFlag),
                                    (Boolean) isHudElementHiddenMethod.invoke(
                                            cameraData,
                                            Array.get(hotbarElementArray, 0)
                                    )
                            ));
                        }
                        forceCameraPerspectiveMethod.invoke(cameraData, firstPersonPerspective);
                        // hotbarWasHidden is the state from before the first lock. A hotbar that
                        // was visible gets resetElement so the locked view shows a normal hotbar;
                        // one already hidden is left as it was.
                        if (!savedCameras.get(bedrockUuid).hotbarWasHidden()) {
                            resetElementMethod.invoke(cameraData, hotbarElementArray);
                        }
                        // updateBedrockMetadata is called after setFlag so the metadata it sends
                        // carries the new INVISIBLE value.
                        setFlagMethod.invoke(playerEntity, invisibleFlag, true);
                        updateBedrockMetadataMethod.invoke(playerEntity);
                        // The AIR packets for the main hand, offhand and armor go only to this
                        // player's own session through sendUpstreamPacket.
                        sendEmptyHandSlot(connection, playerEntity, inventoryContainerId);
                        sendEmptyHandSlot(connection, playerEntity, offhandContainerId);
                        sendEmptyArmor(connection, playerEntity);
                        statusByUuid.put(
                                bedrockUuid,
                                "first-person-locked;invisible;normal-hotbar;equipment-and-armor-hidden"
                        );
                    } else {
                        // Removing here means a restore without a prior lock, or a second restore,
                        // finds nothing and changes nothing.
                        SavedCamera savedCamera = savedCameras.remove(bedrockUuid);
                        if (savedCamera != null) {
                            // The perspective is compared by identity with FIRST_PERSON and only
                            // undone if it is still the one this lock forced. A null saved
                            // perspective means none was forced before, so camera instructions are
                            // cleared instead of forcing one.
                            if (forcedCameraPerspectiveMethod.invoke(cameraData) == firstPersonPerspective) {
                                if (savedCamera.previousPerspective() == null) {
                                    clearCameraInstructionsMethod.invoke(cameraData);
                                } else {
                                    forceCameraPerspectiveMethod.invoke(
                                            cameraData,
                                            savedCamera.previousPerspective()
                                    );
                                }
                            }
                            if (!savedCamera.hotbarWasHidden()) {
                                resetElementMethod.invoke(cameraData, hotbarElementArray);
                            }
                            // The restored flag comes from the caller's originalInvisible
                            // argument.
                            setFlagMethod.invoke(playerEntity, invisibleFlag, originalInvisible);
                            updateBedrockMetadataMethod.invoke(playerEntity);
                            // Refreshing inventory, hands and armor from Geyser's own state
                            // replaces the AIR items that were sent at lock time.
                            updateInventoryMethod.invoke(getPlayerInventoryHolderMethod.invoke(connection));
                            updateMainHandMethod.invoke(playerEntity);
                            updateOffHandMethod.invoke(playerEntity);
                            updateArmorMethod.invoke(playerEntity);
                            statusByUuid.put(bedrockUuid, "restored");
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    statusByUuid.put(bedrockUuid, "camera-adapter-failed");
                }
            });
        } catch (ReflectiveOperationException | RuntimeException exception) {
            statusByUuid.put(bedrockUuid, "camera-unavailable");
        }
    }

    /**
     * Builds one MobArmorEquipmentPacket addressed to the player's Geyser runtime id, with AIR in
     * each of the five armor setters.
     */
    private void sendEmptyArmor(Object connection, Object playerEntity)
            throws ReflectiveOperationException {
        Object packet = mobArmorPacketClass.getConstructor().newInstance();
        setRuntimeEntityIdMethod.invoke(packet, geyserIdMethod.invoke(playerEntity));
        for (Method setter : armorSetterMethods) {
            setter.invoke(packet, airItem);
        }
        sendUpstreamPacketMethod.invoke(connection, packet);
    }

    private void sendEmptyInventory(Object connection, int containerId, int size)
            throws ReflectiveOperationException {
        Object packet = inventoryContentPacketClass.getConstructor().newInstance();
        inventoryContentPacketClass.getMethod("setContainerId", int.class).invoke(packet, containerId);
        inventoryContentPacketClass.getMethod("setContents", List.class)
                .invoke(packet, Collections.nCopies(size, airItem));
        sendUpstreamPacketMethod.invoke(connection, packet);
    }

    /**
     * Builds a MobEquipmentPacket for the player's runtime id with AIR, inventory slot 0, hotbar
     * slot -1 and the given container id. Its setters are looked up on each call rather than
     * cached.
     */
    private void sendEmptyHandSlot(Object connection, Object playerEntity, int containerId)
            throws ReflectiveOperationException {
        Object packet = mobEquipmentPacketClass.getConstructor().newInstance();
        mobEquipmentPacketClass.getMethod("setRuntimeEntityId", long.class)
                .invoke(packet, geyserIdMethod.invoke(playerEntity));
        // ItemData is resolved through the packet class's own loader so the setter's parameter
        // type matches.
        mobEquipmentPacketClass.getMethod(
                "setItem",
                Class.forName(
                        "org.cloudburstmc.protocol.bedrock.data.inventory.ItemData",
                        true,
                        mobEquipmentPacketClass.getClassLoader()
                )
        ).invoke(packet, airItem);
        mobEquipmentPacketClass.getMethod("setInventorySlot", int.class).invoke(packet, 0);
        mobEquipmentPacketClass.getMethod("setHotbarSlot", int.class).invoke(packet, -1);
        mobEquipmentPacketClass.getMethod("setContainerId", int.class)
                .invoke(packet, containerId);
        sendUpstreamPacketMethod.invoke(connection, packet);
    }
    /**
     * Returns "waiting" until some call has recorded an outcome for this UUID.
     */
    String getStatus(UUID bedrockUuid) {
        return statusByUuid.getOrDefault(bedrockUuid, "waiting");
    }

    /** Restores every camera this controller currently holds locked. */
    void restoreAll() {
        // Iterates a snapshot of the keys, because the queued restore tasks remove entries on
        // event-loop threads. A player not found online is restored as visible.
        for (UUID bedrockUuid : List.copyOf(savedCameras.keySet())) {
            Player player = Bukkit.getPlayer(bedrockUuid);
            boolean originalInvisible = player != null && player.isInvisible();
            restoreCamera(bedrockUuid, originalInvisible);
        }
    }

    /**
     * previousPerspective is null when no perspective was forced before the lock.
     */
    private record SavedCamera(Object previousPerspective, boolean wasInvisible, boolean hotbarWasHidden) {}
}
