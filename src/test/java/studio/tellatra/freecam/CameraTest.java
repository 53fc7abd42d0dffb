/*
 * Covers opening and closing a camera with "/fc": what is written to recovery.yml, how the body
 * copies the player, each refusal and its message, the session's per-tick work, the range and
 * world limits, the debug report and reload. Most tests run under both PAPER and SPIGOT; those
 * marked @Test run Paper only. State is read back from the player, from the body found by body(),
 * from boss bars, from chunk tickets at 0,0, and from recovery.yml. recovery() reloads that file
 * from disk on each call.
 */
package studio.tellatra.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.server.StubMannequin;
import stubs.server.StubPlayer;
import stubs.server.StubServer;
import stubs.server.StubServer.Mode;

/** Jobs 4 to 8, 12 and 13: the camera going on and off, its refusals, timer, range, debug and reload. */
class CameraTest extends PluginTest {
    /**
     * Opening a camera saves recovery fields and spawns a frozen body carrying Alex's profile,
     * name, armor and held item. It also adds one boss bar, hides Alex, switches him to spectator
     * and puts a ticket on his chunk.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void fcStartsACameraWithABodyAndSavesRecovery(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        StubPlayer bob = server.join("Bob");
        // Bukkit orders armor contents boots, leggings, chestplate, helmet. So the helmet sits at
        // index 3 here and is read back from index 3 on the body.
        alex.getInventory().setArmorContents(new ItemStack[] {null, null, null, new ItemStack(Material.IRON_HELMET)});
        alex.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND_SWORD));
        alex.chat("/fc");

        var recovery = recovery();
        // Each field is looked up under "players.<uuid>.<field>", the path built by key().
        for (String field : List.of("home", "mode", "flight", "flying", "fly-speed", "walk-speed", "invisible", "silent")) {
            assertTrue(recovery.contains(key(alex, field)), field);
        }
        StubMannequin body = body();
        assertEquals(alex.getUniqueId().toString(), body.tags().get("tcfreecam:body-owner"));
        assertEquals(alex.getUniqueId(), body.profile().uuid());
        assertEquals("Alex", body.profile().name());
        assertEquals("Alex", body.customName());
        assertEquals(new ItemStack(Material.IRON_HELMET), body.getEquipment().getArmorContents()[3]);
        assertEquals(new ItemStack(Material.DIAMOND_SWORD), body.getEquipment().getItemInMainHand());
        assertFalse(body.hasAI() || body.hasGravity());
        assertTrue(body.isImmovable());
        assertEquals(1, server.bossBars(alex).size());
        assertTrue(alex.isInvisible() && alex.isSilent());
        assertFalse(bob.canSee(alex));
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        assertTrue(world().tickets(0, 0).contains(plugin));
        assertEquals("FreeCam enabled", last(alex));
    }

    /**
     * The config sets only a 30-second cooldown and no QUICK timer. No ticks run, so only the
     * second "/fc" can end this camera.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void fcAgainPutsThePlayerBackAsSaved(Mode mode) throws Exception {
        startWithAlex(mode, "cooldown-seconds: 30\n");
        StubPlayer bob = server.join("Bob");
        Location start = alex.getLocation();
        alex.setAllowFlight(true);
        alex.setFlying(true);
        alex.setFlySpeed(0.05F);
        alex.chat("/fc");
        StubMannequin body = body();
        // Moving the camera far away must not change where Alex is put back: he lands on the saved
        // start location.
        alex.move(new Location(world(), 30, 80, 30));
        alex.chat("/fc");

        assertEquals(start, alex.getLocation());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertTrue(alex.getAllowFlight() && alex.isFlying());
        assertEquals(0.05F, alex.getFlySpeed());
        assertFalse(alex.isInvisible() || alex.isSilent());
        assertTrue(bob.canSee(alex));
        assertFalse(body.isValid());
        assertTrue(server.bossBars(alex).isEmpty());
        assertTrue(world().tickets(0, 0).isEmpty());
        assertNull(recovery().getLocation(key(alex, "home")));
        // cooldown-until is compared to System.currentTimeMillis(). The 25-second floor, set
        // against a 30-second cooldown, leaves room for a slow run.
        assertTrue(recovery().getLong(key(alex, "cooldown-until")) > System.currentTimeMillis() + 25_000L);
        assertEquals("FreeCam disabled", last(alex));
    }

    /**
     * Each refusal case needs its own config, so this stops any running server and starts a new
     * one. The case's keys are appended after QUICK. The refusal must be the last line, and no
     * body may exist.
     */
    private void assertRefused(String config, Consumer<StubPlayer> setUp, String message) throws Exception {
        if (server != null) server.stop();
        startWithAlex(Mode.PAPER, QUICK + config);
        setUp.accept(alex);
        alex.chat("/fc");
        assertEquals(message, last(alex));
        assertNull(body());
    }

    @Test
    void fcIsRefusedWhenDisabledWithoutPermissionSpectatingHurtOrInCooldown() throws Exception {
        assertRefused("enabled: false\n", player -> { }, "[FreeCam] FreeCam is disabled in the server config.");
        assertRefused("all-members: false\n", player -> { }, "[FreeCam] You do not have permission to use FreeCam.");
        // This server, from the all-members refusal, is still running. The admin permission lets
        // Alex open a camera despite all-members being false.
        alex.addPermission("tcfreecam.admin");
        alex.chat("/fc");
        assertEquals("FreeCam enabled", last(alex));
        // The next call stops this server before starting its own, which also ends the camera
        // opened just above.
        assertRefused("", player -> player.setGameMode(GameMode.SPECTATOR),
                "[FreeCam] Return to survival, adventure or creative mode before using /fc.");
        assertRefused("", player -> player.damage(1, StubServer.GENERIC_DAMAGE), "[FreeCam] Wait until you are no longer taking damage.");
        // With a 30-second cooldown, the first two "/fc" open and close a camera. The third, sent
        // from the shared path, is refused with the full 30s left.
        assertRefused("cooldown-seconds: 30\n", player -> {
            player.chat("/fc");
            player.chat("/fc");
        }, "[FreeCam] Wait 30s before using /fc again.");
    }

    /**
     * Each unsafe case gets a newly joined player, so no state from an earlier case carries into
     * the next. The refusal must be the only message that player receives.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void fcIsRefusedWhereTheBodyWouldNotBeSafe(Mode mode) throws Exception {
        start(mode, QUICK);
        // Ten unsafe states in all, from off-ground and water to burning, freezing and a 2-block
        // fall. The third case puts lava at 0,64,0.
        List<Consumer<StubPlayer>> unsafe = List.of(player -> player.onGround = false, player -> player.inWater = true,
                player -> world().setType(0, 64, 0, Material.LAVA), player -> player.gliding = true,
                player -> player.swimming = true, player -> player.inVehicle = true, player -> player.sleeping = true,
                player -> player.setFireTicks(40), player -> player.freezeTicks = 10, player -> player.setFallDistance(2));
        for (int index = 0; index < unsafe.size(); index++) {
            // Resets that block to air before every case, so the lava from the third case does not
            // affect later ones.
            world().setType(0, 64, 0, Material.AIR);
            StubPlayer player = server.join("Player" + index);
            unsafe.get(index).accept(player);
            player.chat("/fc");
            assertEquals(List.of("[FreeCam] Stand safely on dry ground before using /fc."), player.messages(), "case " + index);
        }
    }

    /**
     * A listener cancels every game-mode change while block[0] is true. The one-element array lets
     * the listener read a flag that the test flips later.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void fcIsRefusedWhenAnotherPluginBlocksSpectatorAndLeavesThePlayerAsBefore(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        StubPlayer bob = server.join("Bob");
        boolean[] block = {true};
        server.registerEvents(new Listener() {
            @EventHandler
            public void block(PlayerGameModeChangeEvent event) { event.setCancelled(block[0]); }
        }, plugin);
        alex.chat("/fc");

        // The refusal is the only message. All the setup steps checked below must have been undone
        // or never applied.
        assertEquals(List.of("[FreeCam] Another plugin blocked the camera."), alex.messages());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertFalse(alex.isInvisible() || alex.isSilent());
        assertTrue(bob.canSee(alex));
        assertNull(body());
        assertTrue(server.bossBars(alex).isEmpty());
        assertTrue(world().tickets(0, 0).isEmpty());
        assertNull(recovery().getLocation(key(alex, "home")));
        // With the listener no longer cancelling, the same player's next "/fc" works.
        block[0] = false;
        alex.chat("/fc");
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
    }

    /**
     * The console gets an in-game-only reply for both "fc" and "fc debug", and extra arguments get
     * the usage line. Two "/fc" sent while already in spectator produce just one "Return to
     * survival" message.
     */
    @Test
    void fcFromTheConsoleOrWithOtherArgumentsAndRepeatedRefusalsAreAnsweredOnce() throws Exception {
        startWithAlex(Mode.PAPER, QUICK);
        server.dispatch(server.console(), "fc");
        server.dispatch(server.console(), "fc debug");
        assertEquals(List.of("Use /fc in-game.", "Use /fc debug in-game."), server.console().messages());
        alex.chat("/fc now please");
        assertEquals("/fc [debug|reload]", last(alex));
        alex.setGameMode(GameMode.SPECTATOR);
        alex.chat("/fc");
        alex.chat("/fc");
        assertEquals(1, alex.messages().stream().filter(line -> line.contains("Return to survival")).count());
    }

    /**
     * The session task shows the time left on the boss bar and loads chunks around the camera. It
     * hides Alex again if he was shown, and it ends the camera on timeout, on a missing body, or
     * when a reload disables the plugin.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void sessionTaskCountsDownLoadsChunksKeepsTheCameraHiddenAndEndsIt(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        StubPlayer bob = server.join("Bob");
        alex.chat("/fc");
        // 200,64,200 falls in chunk 12,12 (200 / 16 = 12.5, floored). That chunk must be loaded
        // after one tick.
        alex.move(new Location(world(), 200, 64, 200));
        // Bob is made to see Alex again; the next tick must hide him once more.
        bob.showPlayer(plugin, alex);
        server.tick(1);
        assertEquals("FreeCam: 1s | /fc to return", server.bossBars(alex).get(0).getTitle());
        assertTrue(world().isChunkLoaded(12, 12));
        assertFalse(bob.canSee(alex));
        // The test sleeps past the one-second duration in real time rather than only ticking, then
        // gives the task ten ticks to end the camera.
        Thread.sleep(1_050);
        server.tick(10);
        assertEquals("FreeCam disabled", last(alex));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());

        alex.chat("/fc");
        body().remove();
        server.tick(10);
        assertEquals("[FreeCam] Body no longer exists. Returned for safety.", last(alex));

        alex.chat("/fc");
        // Rewrites config.yml with enabled: false and reloads as op. The open camera must then
        // close within ten ticks with its own message.
        Files.writeString(folder.resolve("plugins/TCFreeCam/config.yml"), QUICK + "enabled: false\n");
        alex.setOp(true);
        alex.chat("/fc reload");
        server.tick(10);
        assertEquals("[FreeCam] FreeCam was disabled in the config.", last(alex));
    }

    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void leavingTheRangeOrTheWorldReturnsThePlayer(Mode mode) throws Exception {
        // With max-distance-blocks at 10 and Alex at 0,64,0, moving to 5,64,5 (about 7.1 blocks
        // away) is allowed. Moving to 20,64,0 (20 blocks) is refused, and he is returned a tick
        // later.
        startWithAlex(mode, QUICK + "max-distance-blocks: 10\n");
        alex.chat("/fc");
        assertTrue(alex.move(new Location(world(), 5, 64, 5)));
        assertFalse(alex.move(new Location(world(), 20, 64, 0)));
        server.tick(1);
        assertEquals("[FreeCam] Configured range/dimension limit reached. Returned to your body.", last(alex));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());

        alex.chat("/fc");
        // A move into the nether is refused as well, and one tick later Alex is in survival back
        // in the overworld.
        assertFalse(alex.move(new Location(server.world("world_nether"), 0, 64, 0)));
        server.tick(1);
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(world(), alex.getLocation().getWorld());
    }

    /**
     * "/fc debug" must answer with exactly eight lines. Each line is matched by its prefix only,
     * since the rest holds values that change between runs.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void debugReportsTheCameraInGame(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        alex.chat("/fc");
        int before = alex.messages().size();
        alex.chat("/fc debug");
        List<String> lines = alex.messages().subList(before, alex.messages().size());
        List<String> starts = List.of("[FreeCam] Debug v0.1.11 active=true mode=SPECTATOR", "[FreeCam] Camera=0,64,0 nearby-loaded=",
                "[FreeCam] Skin=Paper-profile local-Geyser=unavailable", "[FreeCam] Activation=total=",
                "[FreeCam] Camera-visibility=no-local-Geyser", "[FreeCam] View/send/client=10/10/10",
                "[FreeCam] Geyser=not-local server=1.21.10", "[FreeCam] Time-left=1s body=0,64,0");
        assertEquals(starts.size(), lines.size());
        for (int index = 0; index < starts.size(); index++) assertTrue(lines.get(index).startsWith(starts.get(index)), lines.get(index));
    }

    /**
     * Reload needs tcfreecam.admin. After a reload with toggle-messages: false, "/fc" still opens
     * a camera but sends no line, so the reload reply stays the last message.
     */
    @Test
    void reloadNeedsTheAdminPermission() throws Exception {
        startWithAlex(Mode.PAPER, QUICK);
        alex.chat("/fc reload");
        assertEquals("No permission.", last(alex));
        Files.writeString(folder.resolve("plugins/TCFreeCam/config.yml"), QUICK + "toggle-messages: false\n");
        alex.addPermission("tcfreecam.admin");
        alex.chat("/fc reload");
        assertEquals("FreeCam config reloaded.", last(alex));
        alex.chat("/fc");
        assertNotNull(body());
        assertEquals("FreeCam config reloaded.", last(alex));
    }
}
