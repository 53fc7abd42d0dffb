package studio.tellatra.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Mannequin;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import stubs.server.StubServer;
import stubs.server.StubServer.Mode;

/** Jobs 1 to 3: Bootstrap starting the Paper or Spigot implementation, or refusing to. */
class StartTest extends PluginTest {
    /** Saves a recovery.yml with Alex's home, as a camera left before a crash, and spawns an orphan body. */
    private Mannequin prepareLeftovers(Location homeLocation, String mode) throws Exception {
        YamlConfiguration recovery = new YamlConfiguration();
        recovery.set(key(alex, "home"), homeLocation);
        recovery.set(key(alex, "mode"), mode);
        recovery.save(folder.resolve("plugins/TCFreeCam/recovery.yml").toFile());
        // The body-owner tag marks the mannequin as a plugin body whose owner value matches no
        // player, so enabling is expected to remove it.
        return world().spawn(new Location(world(), 40, 64, 40), Mannequin.class, body -> body.getPersistentDataContainer()
                .set(new NamespacedKey(plugin, "body-owner"), PersistentDataType.STRING, "gone"));
    }

    @Test
    void paperStartWritesConfigRegistersFcRemovesOrphansHooksPluginsAndRestoresOnlinePlayers() throws Exception {
        // Installing these three plugins makes each optional hook log its ready line at startup.
        server = new StubServer(Mode.PAPER, folder.toFile());
        for (String name : new String[] {"Geyser-Spigot", "floodgate", "SkinsRestorer"}) server.install(name);
        plugin = server.load(new File("target/classes"));
        alex = server.join("Alex");
        // Written after Alex joins, so the restore has an online player to move back to 10.5, 70,
        // 10.5 in CREATIVE.
        Mannequin orphan = prepareLeftovers(new Location(world(), 10.5, 70, 10.5), "CREATIVE");

        server.enablePlugin(plugin);

        assertTrue(folder.resolve("plugins/TCFreeCam/config.yml").toFile().isFile());
        assertFalse(orphan.isValid());
        assertTrue(server.logs().containsAll(List.of("[TCFreeCam] INFO: Local Geyser mannequin Bedrock skin adapter ready.",
                "[TCFreeCam] INFO: Optional Floodgate skin hook enabled. Rejoin after plugin update to capture skins.",
                "[TCFreeCam] INFO: Optional SkinsRestorer 15 skin hook enabled.")));
        assertEquals(new Location(world(), 10.5, 70, 10.5), alex.getLocation());
        assertEquals(GameMode.CREATIVE, alex.getGameMode());
        assertEquals("[FreeCam] Returned to your saved body location after reconnect/restart.", last(alex));
        alex.chat("/fc");
        // Straight after that restore, /fc is refused with the 30-second wait.
        assertEquals("[FreeCam] Wait 30s before using /fc again.", last(alex));
        // Bob, newly joined, is not on cooldown, so /fc starts a camera, and after one tick its
        // boss bar shows the 45-second limit.
        var bob = server.join("Bob");
        bob.chat("/fc");
        server.tick(1);
        assertEquals("FreeCam: 45s | /fc to return", server.bossBars(bob).get(0).getTitle());
        bob.chat("/fc debug");
        assertTrue(bob.messages().stream().anyMatch(line -> line.contains("ms; server tick=")));
    }

    @Test
    void spigotStartRunsTheSpigotImplementation() throws Exception {
        startWithAlex(Mode.SPIGOT, QUICK);
        alex.chat("/fc");
        assertEquals("FreeCam enabled", last(alex));
        alex.chat("/fc debug");
        // Debug lines here end with the platform name, where Paper's carry the server tick.
        assertTrue(alex.messages().stream().anyMatch(line -> line.endsWith("ms; platform=Spigot")));
    }

    @Test
    void refusesWithoutMannequinAndWhenTheImplementationThrows() throws Exception {
        startWithAlex(Mode.BEFORE_1_21_9, QUICK);
        // Without mannequin support, enabling stops with this SEVERE line, so /fc is never
        // registered and the server gives its unknown-command reply.
        assertTrue(server.logs().contains("[TCFreeCam] SEVERE: TCFreeCam needs Minecraft 1.21.9+ with mannequin support."));
        assertFalse(plugin.isEnabled());
        alex.chat("/fc");
        assertEquals("Unknown command. Type \"/help\" for help.", last(alex));
        server.stop();

        server = new StubServer(Mode.PAPER, folder.toFile());
        plugin = server.load(new File("target/classes"));
        alex = server.join("Alex");
        // Saved mode FLYING names none of the stub's GameMode constants; with these leftovers
        // startup is expected to refuse and stay disabled.
        prepareLeftovers(new Location(world(), 3, 64, 3), "FLYING");
        server.enablePlugin(plugin);
        assertTrue(server.logs().stream().anyMatch(line -> line.startsWith("[TCFreeCam] SEVERE: TCFreeCam could not start safely")));
        assertFalse(plugin.isEnabled());
    }
}
