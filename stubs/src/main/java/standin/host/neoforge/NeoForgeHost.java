// Host part: the NeoForge host's launcher: reads the mods' mixin configs from neoforge.mods.toml, starts Mixin, and runs the game (FML's mod loading, the server, the console) through Mixin's class loader.
package standin.host.neoforge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;

import standin.host.console.Console;
import standin.host.game.ClientSide;
import standin.host.game.Game;
import standin.host.game.GameTestRunner;
import standin.host.game.Hooks;
import standin.host.mixin.MixinRuntime;

/**
 * {@code java -cp <classpath> standin.host.neoforge.NeoForgeHost [--run-dir <folder>] [--dist client|server]}: the run
 * folder (default run/neoforge) holds config/ and saves/world. The physical side defaults to client (the
 * in-process client joins as in single player). Console lines come from standard input (type help).
 */
public final class NeoForgeHost {
    private NeoForgeHost() {}

    public static void main(String[] args) throws Throwable {
        Dist dist = dist(args);
        MixinRuntime.launch(dist.isClient() ? MixinRuntime.Side.CLIENT : MixinRuntime.Side.SERVER,
                ModsToml.mixinConfigs(NeoForgeHost.class.getClassLoader()), Launched.class.getName(), args);
    }

    private static Dist dist(String[] args) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--dist")) {
                return switch (args[i + 1]) {
                    case "client" -> Dist.CLIENT;
                    case "server" -> Dist.DEDICATED_SERVER;
                    default -> throw new IllegalArgumentException("--dist takes client or server, not " + args[i + 1]);
                };
            }
        }
        return Dist.CLIENT;
    }

    private static Path runDir(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dist")) i++;
            else if (args[i].equals("--run-dir") && i + 1 < args.length) return Path.of(args[i + 1]);
            else return Path.of(args[i]);
        }
        return Path.of("run", "neoforge");
    }

    private static NeoForgeModLoader booted;

    /**
     * Loads the mods once per JVM (later calls return the same loader) on the current context class
     * loader, and installs NeoForge's game hooks.
     */
    public static synchronized NeoForgeModLoader boot(Dist dist, Path gameDir) throws java.io.IOException {
        if (booted != null) return booted;
        // On the client, the game client exists before the mods load (as Minecraft's constructor starts mod loading).
        Minecraft minecraft = dist.isClient() ? ClientSide.newMinecraft(gameDir, Thread.currentThread().getContextClassLoader()) : null;
        NeoForgeModLoader loader = NeoForgeModLoader.load(dist, gameDir);
        Hooks.install(new NeoForgeHooks(loader.clientReloadListeners(), minecraft));
        booted = loader;
        return loader;
    }

    /** The console with NeoForge's add-on verbs: look (Jade's tooltip), gametest runs the registered game tests (those whose name holds the part given). */
    public static Console console(Game game) {
        Console console = new Console(game);
        if (booted != null) booted.jade().addLookVerb(console, game);
        console.addVerb("gametest", "gametest [name part]       run the registered game tests (launch with -Dneoforge.enableGameTest=true)", a -> {
            if (booted == null || !net.neoforged.neoforge.gametest.GameTestHooks.isGametestEnabled()) {
                throw new IllegalStateException("Game tests are not enabled (start with -Dneoforge.enableGameTest=true)");
            }
            String part = a.length > 1 ? a[1].toLowerCase(java.util.Locale.ROOT) : "";
            GameTestRunner.run(game, booted.gameTests().stream().filter(t -> t.name().contains(part)).toList(), java.util.Map.of());
        });
        return console;
    }

    /** The real main, loaded through Mixin's class loader. */
    public static final class Launched {
        private Launched() {}

        public static void main(String[] args) throws Exception {
            Path runDir = runDir(args).toAbsolutePath();
            Game game = new Game(runDir, Thread.currentThread().getContextClassLoader(), System.out::println);
            NeoForgeModLoader loader = boot(dist(args), runDir);
            for (NeoForgeModLoader.LoadedMod mod : loader.mods()) {
                game.print("[neoforge] loaded " + mod.getModId() + " " + mod.getModInfo().getVersion());
            }
            // The client loads its resources through the client reload listeners once the mods are loaded.
            if (dist(args).isClient()) game.reloadClientResources();
            game.startServer();
            game.print("[host] NeoForge server started in " + runDir);
            console(game).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
    }
}
