/*
 * Checks that a camera player is put back at the saved home after a quit, a halted and restarted
 * server, a blocked recovery teleport, death, and a further quit. The cooldown must outlast a
 * restart. Disabling the plugin must end every camera and remove its hooks. The rejoins after
 * server.halt() depend on what recovery.yml kept.
 */
package studio.tellatra.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.server.StubMannequin;
import stubs.server.StubPlayer;
import stubs.server.StubServer.Mode;

/** Jobs 11 and 14: getting players back after quits, crashes, restarts and deaths, and the plug-in's stop. */
class RecoveryTest extends PluginTest {
    /**
     * Runs one player through each recovery path in turn, comparing his location as a string
     * against the home saved at 7.5,64,7.5.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void playersComeBackAfterQuitCrashBlockedRestoreAndDeath(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        alex.chat("/fc");
        StubMannequin body = body();
        // A quit during the camera removes the body and clears the saved home at once.
        server.quit(alex);
        assertFalse(body.isValid());
        assertNull(recovery().getLocation(key(alex, "home")));

        alex = server.join("Alex");
        alex.move(new Location(world(), 7.5, 64, 7.5));
        String home = alex.getLocation().toString();
        alex.chat("/fc");
        StubPlayer bob = server.join("Bob");
        assertFalse(bob.canSee(alex));
        alex.move(new Location(world(), 50, 90, 50));
        server.halt();
        startWithAlex(mode, QUICK);
        assertEquals(home, alex.getLocation().toString());
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals("[FreeCam] Returned to your saved body location after reconnect/restart.", last(alex));

        // Halts with a camera open and starts without Alex, so a blocking listener can be
        // registered before he joins.
        alex.chat("/fc");
        server.halt();
        start(mode, QUICK);
        boolean[] blockOnce = {true};
        // At LOWEST priority, this listener cancels only the first teleport after it is armed.
        // That blocks the join's recovery teleport; the later "/fc" retry then succeeds.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void block(PlayerTeleportEvent event) {
                event.setCancelled(blockOnce[0]);
                blockOnce[0] = false;
            }
        }, plugin);
        alex = server.join("Alex");
        assertEquals("[FreeCam] Recovery teleport blocked. Ask an admin, then use /fc to retry.", last(alex));
        alex.chat("/fc");
        assertEquals("[FreeCam] Returned to your saved body location after reconnect/restart.", last(alex));
        assertEquals(home, alex.getLocation().toString());

        alex.chat("/fc");
        alex.move(new Location(world(), 20, 64, 20));
        // Dying in camera respawns Alex at home. The return message comes one tick later.
        alex.kill();
        alex.respawn();
        assertEquals(home, alex.getLocation().toString());
        server.tick(1);
        assertEquals("[FreeCam] Returned after death.", last(alex));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());

        alex.chat("/fc");
        // Re-arms the one-time block before this quit, so the next teleport is cancelled. After
        // rejoining and ten ticks, Alex must still be home, visible, and without a body.
        blockOnce[0] = true;
        server.quit(alex);
        alex = server.join("Alex");
        server.tick(10);
        assertEquals("[FreeCam] Returned to your saved body location after reconnect/restart.", last(alex));
        assertEquals(home, alex.getLocation().toString());
        assertFalse(alex.isInvisible());
        assertNull(body());
    }

    /**
     * Uses stop() rather than halt(), and the cooldown saved before it must still refuse "/fc".
     * Either 29s or 30s is accepted to allow for a second boundary during the run.
     */
    @Test
    void theCooldownOutlivesARestart() throws Exception {
        startWithAlex(Mode.PAPER, QUICK + "cooldown-seconds: 30\n");
        alex.chat("/fc");
        alex.chat("/fc");
        server.stop();
        startWithAlex(Mode.PAPER, QUICK + "cooldown-seconds: 30\n");
        alex.chat("/fc");
        assertTrue(last(alex).matches("\\[FreeCam] Wait (29|30)s before using /fc again\\."), last(alex));
    }

    /**
     * Disabling the plugin closes Steve's camera with its own message. It also clears Geyser's
     * forced perspective and invisible flag, drops every Floodgate subscription, writes the
     * cooldown and clears the home. On Spigot it removes the input handler as well.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void stoppingEndsEveryCameraAndUnhooks(Mode mode) throws Exception {
        start(mode, QUICK, "Geyser-Spigot", "floodgate");
        StubPlayer steve = server.joinBedrock("Steve", new byte[] {1, 2, 3});
        steve.chat("/fc");
        steve.flush();
        StubMannequin body = body();
        server.disablePlugin(plugin);
        steve.flush();
        assertEquals("[FreeCam] Camera ended because plugin stopped.", last(steve));
        assertEquals(GameMode.SURVIVAL, steve.getGameMode());
        assertFalse(body.isValid());
        assertNull(steve.bedrockSession().camera().forcedCameraPerspective());
        assertFalse(steve.bedrockSession().getPlayerEntity().getFlag(EntityFlag.INVISIBLE));
        assertEquals(0, server.floodgate().subscriptionCount());
        assertTrue(recovery().contains(key(steve, "cooldown-until")));
        assertNull(recovery().getLocation(key(steve, "home")));
        if (mode == Mode.SPIGOT) assertNull(steve.connection().channel().pipeline().get("tcfreecam_input"));
    }
}
