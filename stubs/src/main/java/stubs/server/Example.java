package stubs.server;

import java.io.File;
import java.nio.file.Files;

/**
 * The start: does the host's part for the built plug-in jar. Starts the stand-in server (Paper, or
 * Spigot with the argument "spigot"), enables target/TCFreeCam.jar, has a player type /fc, /fc debug
 * and /fc again, then stops the server. The log and what the player receives are printed as they come.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) throws Exception {
        StubServer.Mode mode = args.length > 0 && args[0].equalsIgnoreCase("spigot") ? StubServer.Mode.SPIGOT : StubServer.Mode.PAPER;
        File jar = new File(args.length > 1 ? args[1] : "target/TCFreeCam.jar");
        if (!jar.isFile()) throw new IllegalStateException(jar + " is missing: build it first");
        StubServer server = new StubServer(mode, Files.createTempDirectory("tcfreecam-run").toFile());
        server.start(jar);
        StubPlayer player = server.join("Alex");
        for (String command : new String[] {"/fc", "/fc debug", "/fc"}) {
            server.log().info("Alex types " + command);
            player.chat(command);
            server.tick(1);
        }
        server.stop();
    }
}
