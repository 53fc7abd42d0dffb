/*
 * Checks the camera body and the lock-down around a camera player, under both the PAPER and SPIGOT
 * server modes, with the QUICK config and Alex joined. Each scenario opens a camera with "/fc". It
 * then fires events at the server that act on the body or on Alex. Finally it reads the event's
 * cancelled flag, Alex's last chat line and his restored state. body() is called again after each
 * new "/fc" because the earlier body no longer exists once a camera closes.
 */
package studio.tellatra.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.event.player.PlayerStartSpectatingEntityEvent;

import io.papermc.paper.event.player.PrePlayerAttackEntityEvent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Mannequin;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.entity.EntityMountEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerArmorStandManipulateEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.server.StubMannequin;
import stubs.server.StubPlayer;
import stubs.server.StubProjectile;
import stubs.server.StubServer;
import stubs.server.StubServer.Mode;

/** Jobs 9, 10 and 15: the body, the camera's lock-down, and orphan bodies. */
class BodyTest extends PluginTest {
    /**
     * Walks four ways a camera can end, in order: a hit on the body, fire on the body, the body's
     * death, and damage to Alex himself. Between steps the test ticks the server and reopens
     * "/fc".
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void theBodyPassesHitsAndFireOnDropsNothingAndCannotBeUsed(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        StubPlayer bob = server.join("Bob");
        alex.chat("/fc");
        StubMannequin body = body();
        // Right-clicking the body is cancelled, so no one can interact with it as an entity.
        assertTrue(server.fire(new PlayerInteractEntityEvent(bob, body)).isCancelled());
        // The body is set burning for 100 ticks before Bob's 4-point hit. The damage call returns
        // false, meaning the hit did not land on the body. Instead the 4 points reach Alex,
        // leaving 16 health, and at least the 100 fire ticks carry over to him.
        body.setFireTicks(100);
        assertFalse(server.damage(new EntityDamageByEntityEvent(bob, body, 4, StubServer.GENERIC_DAMAGE)));
        assertEquals("[FreeCam] Body was hit. Camera closed.", last(alex));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
        assertEquals(16, alex.health());
        assertTrue(alex.getFireTicks() >= 100);

        // Lets the fire ticks left from the hit run down, so the 60 checked below come only from
        // the next combust.
        server.tick(120);
        alex.chat("/fc");
        // A 3-second combust on the body is cancelled and reaches Alex as 3 × 20 = 60 fire ticks.
        assertTrue(server.fire(new EntityCombustEvent(body(), 3)).isCancelled());
        assertEquals("[FreeCam] Body caught fire. Camera closed.", last(alex));
        assertEquals(60, alex.getFireTicks());

        server.tick(60);
        alex.chat("/fc");
        // When the body dies, its death event must drop no items and no experience.
        EntityDeathEvent death = body().die();
        assertTrue(death.getDrops().isEmpty());
        assertEquals(0, death.getDroppedExp());
        assertEquals("[FreeCam] Body removed. Camera closed for safety.", last(alex));

        alex.chat("/fc");
        // Unlike hits on the body, damage to Alex goes through (true), but it still closes the
        // camera and puts him back in survival.
        assertTrue(server.damage(new EntityDamageByEntityEvent(bob, alex, 2, StubServer.GENERIC_DAMAGE)));
        assertEquals("[FreeCam] Damage detected. Camera closed.", last(alex));
        assertEquals(GameMode.SURVIVAL, alex.getGameMode());
    }

    /**
     * Opens a camera and fires every listed action by Alex. Each one must come back cancelled,
     * while the same kind of action by Bob is not. Teleports and game-mode changes are also
     * refused, and so is any command except the plugin's own.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void aCameraPlayerCanDoNothingButFc(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        StubPlayer bob = server.join("Bob");
        alex.chat("/fc");
        // An arrow whose shooter is Alex serves as both a damager and a launched projectile. This
        // covers harm done through projectiles as well as directly.
        StubProjectile arrow = new StubProjectile(alex, alex.getLocation());
        List<Event> actions = new ArrayList<>(List.of(new PlayerInteractEvent(alex), new PlayerInteractEntityEvent(alex, bob),
                new PlayerInteractAtEntityEvent(alex, bob), new EntityDamageByEntityEvent(alex, bob, 1, StubServer.GENERIC_DAMAGE),
                new EntityDamageByEntityEvent(arrow, bob, 1, StubServer.GENERIC_DAMAGE), new BlockBreakEvent(alex),
                new BlockPlaceEvent(alex), new BlockDamageEvent(alex), new InventoryClickEvent(alex), new InventoryDragEvent(alex),
                new InventoryOpenEvent(alex), new PlayerDropItemEvent(alex), new EntityPickupItemEvent(alex),
                new PlayerSwapHandItemsEvent(alex), new PlayerItemHeldEvent(alex), new PlayerItemConsumeEvent(alex),
                new PlayerAnimationEvent(alex), new EntityShootBowEvent(alex), new ProjectileLaunchEvent(arrow),
                new PlayerBucketEmptyEvent(alex), new PlayerBucketFillEvent(alex), new PlayerFishEvent(alex),
                new PlayerArmorStandManipulateEvent(alex), new EntityMountEvent(alex), new EntityInteractEvent(alex),
                new EntityChangeBlockEvent(alex)));
        // These two event classes exist only in the Paper API, so they are added only in PAPER
        // mode.
        if (mode == Mode.PAPER) actions.addAll(List.of(new PlayerStartSpectatingEntityEvent(alex), new PrePlayerAttackEntityEvent(alex)));
        // The event's simple class name is the failure message, so a failing run names the action
        // that was let through.
        for (Event action : actions) assertTrue(((Cancellable) server.fire(action)).isCancelled(), action.getClass().getSimpleName());
        assertFalse(server.fire(new PlayerInteractEvent(bob)).isCancelled());
        assertFalse(alex.teleport(new Location(world(), 9, 64, 9), PlayerTeleportEvent.TeleportCause.COMMAND));
        // The change to creative is undone on the spot: Alex stays in spectator and is told to use
        // /fc first.
        alex.setGameMode(GameMode.CREATIVE);
        assertEquals(GameMode.SPECTATOR, alex.getGameMode());
        assertEquals("[FreeCam] Use /fc to return before changing game mode.", last(alex));
        alex.chat("/spawn");
        assertEquals("[FreeCam] Return with /fc before using other commands.", last(alex));
        // The namespaced form of the command still passes the command block and closes the camera.
        alex.chat("/tcfreecam:fc");
        assertEquals("FreeCam disabled", last(alex));
    }

    /**
     * Orphan bodies, whose owner tag names no active camera, are removed when their chunk loads. A
     * live body in its chunk is left alone.
     */
    @ParameterizedTest
    @EnumSource(names = {"PAPER", "SPIGOT"})
    void orphanBodiesGoWhenTheirChunkLoads(Mode mode) throws Exception {
        startWithAlex(mode, QUICK);
        alex.chat("/fc");
        // The mannequin at 80,64,80 lies in chunk 5,5 (80 / 16 = 5). It carries the plugin's
        // body-owner key with the owner "gone".
        Mannequin orphan = world().spawn(new Location(world(), 80, 64, 80), Mannequin.class, body -> body.getPersistentDataContainer()
                .set(new NamespacedKey(plugin, "body-owner"), PersistentDataType.STRING, "gone"));
        // Unloading chunk 5,5 and then getting it again loads it anew, which is what triggers the
        // orphan check.
        assertTrue(world().unloadChunk(5, 5));
        world().getChunkAt(5, 5);
        assertFalse(orphan.isValid());
        // Chunk 0,0 holds Alex's live body and cannot be unloaded, since the camera keeps a plugin
        // ticket on it. So a load event is fired for it by hand, and the body must survive.
        assertFalse(world().unloadChunk(0, 0));
        server.fire(new ChunkLoadEvent(world().getChunkAt(0, 0)));
        assertTrue(body().isValid());
    }
}
