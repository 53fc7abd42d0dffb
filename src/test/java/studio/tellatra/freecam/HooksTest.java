/*
 * Checks the optional hooks, each test installing the named plug-ins before the plugin starts.
 * Floodgate and SkinsRestorer skins must show on the body, with Floodgate winning. Geyser must
 * lock a Bedrock camera in first person, hide the player's own model and gear, and then restore
 * them. Each viewer gets the body's Bedrock skin once. On Spigot a network handler drops input
 * while in camera. Skins are read from the body's profile with bodySkin(), and hook state from
 * "/fc debug" lines with debugLine().
 */
package studio.tellatra.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerTextures;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.cloudburstmc.protocol.bedrock.packet.PlayerSkinPacket;
import org.geysermc.event.PostOrder;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.event.skin.SkinApplyEvent;
import org.geysermc.geyser.api.bedrock.camera.CameraPerspective;
import org.geysermc.geyser.session.GeyserSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.server.StubPlayer;
import stubs.server.StubProfile;
import stubs.server.StubServer.Mode;

/** Jobs 16 to 20: Floodgate and SkinsRestorer skins, Geyser's camera and skins, and Spigot's input guard. */
class HooksTest extends PluginTest {
    /** A textures value as Mojang encodes it, for a skin named by the id. */
    private static String textures(String id, boolean slim) {
        // For textures("first", false) the JSON holds only a SKIN url ending in "/texture/first".
        // With slim true, a metadata model of "slim" is added. The JSON is UTF-8 encoded, then
        // Base64 encoded.
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + id + "\""
                + (slim ? ",\"metadata\":{\"model\":\"slim\"}" : "") + "}}}";
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The skin the body shows: Paper's decoded textures property, or Spigot's skin URL and model. */
    private String bodySkin() {
        StubProfile profile = body().profile();
        // Spigot profiles carry a skin URL and model, giving "<url> <model>". Otherwise the first
        // Paper property becomes "<name> <decoded JSON> <signature>", or "none" if the profile has
        // no property.
        if (profile.skinUrl() != null) return profile.skinUrl() + " " + profile.skinModel();
        return profile.properties().stream().map(property -> property.getName() + " "
                + new String(Base64.getDecoder().decode(property.getValue()), StandardCharsets.UTF_8) + " " + property.getSignature())
                .findFirst().orElse("none");
    }

    private static String debugLine(StubPlayer player, String start) {
        player.chat("/fc debug");
        // Runs "/fc debug" and returns the last line with the wanted prefix. Lines left from
        // earlier runs therefore do not match, and null means no such line.
        return player.messages().stream().filter(line -> line.startsWith("[FreeCam] " + start)).reduce((first, second) -> second).orElse(null);
    }

    /**
     * A skin applied before "/fc" is on the new body. One applied during the camera updates the
     * body on the next tick. A cancelled or blank skin leaves the body as it was.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void floodgateSkinsGoOnTheBodyNowOrAtTheNextFc(Mode mode) throws Exception {
        startWithAlex(mode, QUICK, "floodgate");
        server.floodgate().applySkin(alex, textures("first", false), "signed-first");
        server.tick(1);
        alex.chat("/fc");
        assertTrue(bodySkin().contains("/texture/first"), bodySkin());
        // Paper keeps the textures property with its signature. Spigot keeps only the URL and a
        // CLASSIC model, since this skin has no slim metadata.
        if (mode == Mode.PAPER) assertTrue(bodySkin().startsWith("textures ") && bodySkin().endsWith(" signed-first"), bodySkin());
        else assertTrue(bodySkin().endsWith(" CLASSIC"), bodySkin());
        server.floodgate().applySkin(alex, textures("second", false), "signed-second");
        server.tick(1);
        assertTrue(bodySkin().contains("/texture/second"), bodySkin());

        // The canceller runs first and cancels the refused skin's apply event. It is unsubscribed
        // before the next skin, which has a blank value and no signature; that skin must also
        // leave "second" on the body.
        var canceller = FloodgateApi.getInstance().getEventBus().subscribe(SkinApplyEvent.class, event -> event.setCancelled(true), PostOrder.FIRST);
        server.floodgate().applySkin(alex, textures("refused", false), "signed-refused");
        FloodgateApi.getInstance().getEventBus().unsubscribe(canceller);
        server.floodgate().applySkin(alex, " ", null);
        server.tick(1);
        assertTrue(bodySkin().contains("/texture/second"), bodySkin());
        assertTrue(debugLine(alex, "Skin=").startsWith("[FreeCam] Skin=Floodgate-textures"));
    }

    /**
     * Alex has only a SkinsRestorer skin, so his body gets it. Bob has both a SkinsRestorer and a
     * Floodgate skin, and his body gets the Floodgate one.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void skinsRestorerSkinsGoOnTheBodyUnlessFloodgateHasOne(Mode mode) throws Exception {
        startWithAlex(mode, QUICK, "floodgate", "SkinsRestorer");
        StubPlayer bob = server.join("Bob");
        server.skinsRestorer().storeSkin(alex.getUniqueId(), textures("restored", true), "signed");
        server.skinsRestorer().storeSkin(bob.getUniqueId(), textures("restored-bob", false), "signed");
        server.floodgate().applySkin(bob, textures("floodgate-bob", false), "signed");
        server.tick(1);
        alex.chat("/fc");
        // The SkinsRestorer lookup is waited out with awaitAsync, and one tick follows before the
        // body is read.
        server.scheduler().awaitAsync();
        server.tick(1);
        assertTrue(bodySkin().contains("/texture/restored"), bodySkin());
        // Spigot has no textures property to keep, so the slim metadata must come through as the
        // SLIM model.
        if (mode == Mode.SPIGOT) assertEquals(PlayerTextures.SkinModel.SLIM, body().profile().skinModel());
        assertTrue(debugLine(alex, "Skin=").startsWith("[FreeCam] Skin=SkinsRestorer-textures"));
        // Closes Alex's camera so the next body() finds Bob's body rather than Alex's.
        alex.chat("/fc");

        bob.chat("/fc");
        server.scheduler().awaitAsync();
        server.tick(1);
        assertTrue(bodySkin().contains("/texture/floodgate-bob"), bodySkin());
    }

    /**
     * Steve starts with a forced third-person view, a sword and a helmet. In camera he must be
     * locked in first person, flagged invisible, and sent air for both held-item packets and for
     * every armor slot. On return, his forced perspective, visibility, inventory contents, held
     * item and armor are all sent back.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void geyserBedrockCameraIsFirstPersonWithoutOwnBodyUntilReturn(Mode mode) throws Exception {
        start(mode, QUICK, "Geyser-Spigot");
        StubPlayer steve = server.joinBedrock("Steve", new byte[] {1, 2, 3});
        StubPlayer eve = server.joinBedrock("Eve", new byte[] {4});
        GeyserSession session = steve.bedrockSession();
        steve.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        steve.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.IRON_HELMET)});
        session.camera().forceCameraPerspective(CameraPerspective.THIRD_PERSON);
        steve.chat("/fc");
        steve.flush();
        assertEquals(CameraPerspective.FIRST_PERSON, session.camera().forcedCameraPerspective());
        assertTrue(session.getPlayerEntity().getFlag(EntityFlag.INVISIBLE));
        List<String> sent = session.upstream().stream().map(Object::toString).toList();
        assertTrue(sent.containsAll(List.of("MobEquipmentPacket(entity=1, container=0, slot=0, hotbar=-1, item=minecraft:air)",
                "MobEquipmentPacket(entity=1, container=119, slot=0, hotbar=-1, item=minecraft:air)",
                "MobArmorEquipmentPacket(entity=1, helmet=minecraft:air, chestplate=minecraft:air, leggings=minecraft:air, "
                        + "boots=minecraft:air, body=minecraft:air)")), sent.toString());
        assertEquals("[FreeCam] Camera-visibility=first-person-locked;invisible;normal-hotbar;equipment-and-armor-hidden",
                debugLine(steve, "Camera-visibility="));

        steve.chat("/fc");
        steve.flush();
        assertEquals(CameraPerspective.THIRD_PERSON, session.camera().forcedCameraPerspective());
        assertFalse(session.getPlayerEntity().getFlag(EntityFlag.INVISIBLE));
        sent = session.upstream().stream().map(Object::toString).toList();
        assertTrue(sent.containsAll(List.of("InventoryContentPacket(container=0, contents=[minecraft:diamond_sword, minecraft:air, "
                        + "minecraft:air, minecraft:air, minecraft:air, minecraft:iron_helmet])",
                "MobEquipmentPacket(entity=1, container=0, slot=0, hotbar=0, item=minecraft:diamond_sword)",
                "MobArmorEquipmentPacket(entity=1, helmet=minecraft:iron_helmet, chestplate=minecraft:air, leggings=minecraft:air, "
                        + "boots=minecraft:air, body=minecraft:air)")), sent.toString());
        assertEquals("[FreeCam] Camera-visibility=restored", debugLine(steve, "Camera-visibility="));

        // Eve never had a forced perspective, so after opening and closing a camera her session
        // must still show none.
        eve.chat("/fc");
        eve.chat("/fc");
        eve.flush();
        assertNull(eve.bedrockSession().camera().forcedCameraPerspective());
    }

    /**
     * The Bedrock skin of Steve's body reaches Steve and Eve exactly once each, even after forty
     * ticks. The debug line then shows why the skin was not sent for a Java camera player and for
     * a Bedrock player whose skin is not cached.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void geyserSendsTheBedrockSkinOfTheBodyOncePerTrackingSession(Mode mode) throws Exception {
        startWithAlex(mode, QUICK, "Geyser-Spigot");
        StubPlayer steve = server.joinBedrock("Steve", new byte[] {1, 2, 3});
        StubPlayer eve = server.joinBedrock("Eve", new byte[0]);
        steve.chat("/fc");
        steve.flush();
        server.tick(40);
        steve.flush();
        for (StubPlayer viewer : List.of(steve, eve)) {
            assertEquals(1, viewer.bedrockSession().upstream().stream()
                    .filter(packet -> packet instanceof PlayerSkinPacket skin && skin.uuid().equals(body().getUniqueId())).count());
        }
        assertEquals("[FreeCam] Skin=Paper-profile local-Geyser=raw-Bedrock-skin-sent", debugLine(steve, "Skin="));

        alex.chat("/fc");
        eve.chat("/fc");
        eve.flush();
        assertEquals("[FreeCam] Skin=Paper-profile local-Geyser=no-local-Bedrock-session", debugLine(alex, "Skin="));
        assertEquals("[FreeCam] Skin=Paper-profile local-Geyser=custom-skin-not-in-Geyser-cache", debugLine(eve, "Skin="));
    }

    /**
     * Spigot only: opening a camera inserts "tcfreecam_input" directly before "packet_handler". It
     * drops the interact packet while letting chat through and counts one rejection. After return
     * it passes input again, and it is removed from the pipeline on quit.
     */
    @Test
    void spigotDropsAndCountsInputPacketsWhileInCamera() throws Exception {
        startWithAlex(Mode.SPIGOT, QUICK);
        var pipeline = alex.connection().channel().pipeline();
        alex.chat("/fc");
        List<String> names = pipeline.names();
        assertEquals(names.indexOf("packet_handler") - 1, names.indexOf("tcfreecam_input"), names.toString());
        alex.send(new ServerboundInteractPacket(7));
        alex.send(new ServerboundChatPacket("hello"));
        assertEquals(List.of(new ServerboundChatPacket("hello")), alex.connection().received());
        assertTrue(debugLine(alex, "Camera=").endsWith("input-rejected=1"));
        alex.chat("/fc");
        alex.send(new ServerboundInteractPacket(7));
        // Index 1 is the first packet received after "hello", showing the interact now goes
        // through.
        assertEquals(new ServerboundInteractPacket(7), alex.connection().received().get(1));
        server.fire(new PlayerQuitEvent(alex));
        // Flushes the channel so the quit's pipeline change has run before the handler is looked
        // up.
        alex.flush();
        assertNull(pipeline.get("tcfreecam_input"));

        StubPlayer bob = server.join("Bob");
        // With "packet_handler" removed, the guard has no place to go. So Bob's "/fc" is refused,
        // and neither his game mode nor his saved home changes.
        bob.connection().channel().pipeline().remove("packet_handler");
        bob.chat("/fc");
        assertEquals("[FreeCam] Spigot network guard unavailable. Camera not started.", last(bob));
        assertEquals(GameMode.SURVIVAL, bob.getGameMode());
        assertNull(recovery().getLocation(key(bob, "home")));
    }
}
