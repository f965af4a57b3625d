// Host part (Fabric Loader, client with its integrated server): reads the mods' fabric.mod.json, runs their entrypoints as Fabric Loader, Fabric API, Cardinal Components and Jade do, then hands the game to the console.
package standin.host.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.resources.ResourceLocation;
import org.ladysnake.cca.api.v3.entity.EntityComponentInitializer;
import org.ladysnake.cca.internal.entity.EntityComponents;
import snownee.jade.api.IWailaPlugin;
import standin.host.console.Console;
import standin.host.game.ClientSide;
import standin.host.game.Game;
import standin.host.game.GameTestRunner;
import standin.host.game.Hooks;
import standin.host.game.JadeHost;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class FabricHostMain {
    /** The mods the host itself stands in for, with the versions the mod is built against. */
    private static final Map<String, String> BUILT_IN_MODS = builtInMods();

    private static FabricHostMain booted;

    private final FabricLoaderImpl loader;
    private final ClassLoader classLoader;
    private final FabricHooks hooks;
    private final JadeHost jade = new JadeHost();
    private final List<String> bootLog = new java.util.ArrayList<>();
    private final List<GameTestRunner.Test> gameTests = new java.util.ArrayList<>();

    private FabricHostMain(FabricLoaderImpl loader, ClassLoader classLoader, FabricHooks hooks) {
        this.loader = loader;
        this.classLoader = classLoader;
        this.hooks = hooks;
    }

    private static Map<String, String> builtInMods() {
        Map<String, String> mods = new LinkedHashMap<>();
        mods.put("java", "21");
        mods.put("minecraft", "1.21.1");
        mods.put("fabricloader", "0.16.9");
        mods.put("fabric-api", "0.116.0+1.21.1");
        mods.put("cobblemon", "1.6.1+1.21.1");
        mods.put("cardinal-components-base", "6.1.2");
        mods.put("cardinal-components-entity", "6.1.2");
        mods.put("jade", "15.9.2+fabric");
        return mods;
    }

    /** Runs a console on stdin: "--run-dir <folder>" (default ./run) holds the world and the config. */
    public static void main(String[] args) throws IOException {
        Path runDir = Path.of(args.length >= 2 && args[0].equals("--run-dir") ? args[1] : "run").toAbsolutePath();
        FabricHostMain host = boot(runDir, System.out::println);
        Game game = host.newGame(runDir, System.out::println);
        game.startServer();
        game.print("[host] Fabric host ready: server started in " + game.worldFolder());
        host.console(game).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /**
     * Boots the Fabric side once per JVM (later calls return the same host): the loader reads the
     * mods, Fabric API sets up, then "main", Cardinal Components' "cardinal-components-entity",
     * "client" and Jade's "jade" entrypoints run, and the client resources load.
     */
    public static synchronized FabricHostMain boot(Path gameDir, Consumer<String> out) {
        if (booted != null) return booted;
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        if (classLoader == null) classLoader = FabricHostMain.class.getClassLoader();
        FabricLoaderImpl loader = FabricLoaderImpl.setup(classLoader, EnvType.CLIENT, gameDir, BUILT_IN_MODS);
        FabricHooks hooks = new FabricHooks();
        Hooks.install(hooks);
        FabricHostMain host = new FabricHostMain(loader, classLoader, hooks);
        // The game client exists before any client entrypoint runs.
        hooks.setMinecraft(ClientSide.newMinecraft(gameDir, classLoader));
        // Fabric API's screen handler module registers its own message first.
        PayloadTypeRegistry.playS2C().register(OpenScreenPayload.TYPE, OpenScreenPayload.STREAM_CODEC);

        for (FabricLoaderImpl.Mod mod : loader.metadataMods()) host.log(out, "[fabric] mod " + mod.id() + " " + mod.version());
        for (ModInitializer init : loader.getEntrypoints("main", ModInitializer.class)) {
            host.log(out, "[fabric] main: " + init.getClass().getName());
            init.onInitialize();
        }
        for (EntityComponentInitializer init : loader.getEntrypoints("cardinal-components-entity", EntityComponentInitializer.class)) {
            host.log(out, "[fabric] cardinal-components-entity: " + init.getClass().getName());
            EntityComponents.initialize(init);
        }
        for (String className : loader.entrypointClasses("client")) {
            if (!classPresent(classLoader, className)) {
                host.log(out, "[fabric] client: " + className + " is not built; the client runs without it");
                continue;
            }
            ClientModInitializer init = (ClientModInitializer) loader.getEntrypoints("client", Object.class).stream()
                .filter(o -> o.getClass().getName().equals(className)).findFirst().orElseThrow();
            host.log(out, "[fabric] client: " + className);
            init.onInitializeClient();
        }
        for (String className : loader.entrypointClasses("jade")) {
            if (!classPresent(classLoader, className)) {
                host.log(out, "[fabric] jade: " + className + " is not built");
                continue;
            }
            IWailaPlugin plugin = (IWailaPlugin) loader.getEntrypoints("jade", Object.class).stream()
                .filter(o -> o.getClass().getName().equals(className)).findFirst().orElseThrow();
            host.log(out, "[fabric] jade: " + className);
            host.jade.load(plugin, true);
        }
        for (Object testClass : loader.getEntrypoints("fabric-gametest", Object.class)) {
            // Fabric API's game test module registers each class's @GameTest methods, called through FabricGameTest.invokeTestMethod.
            List<GameTestRunner.Test> tests = GameTestRunner.testsOf(testClass.getClass(), method -> ResourceLocation.parse(method.getAnnotation(GameTest.class).template()),
                (instance, method, helper) -> {
                    if (instance instanceof FabricGameTest fabricTest) fabricTest.invokeTestMethod(helper, method);
                    else method.invoke(instance, helper);
                });
            host.gameTests.addAll(tests);
            host.log(out, "[fabric] fabric-gametest: " + testClass.getClass().getName() + " (" + tests.size() + " game tests)");
        }
        booted = host;
        return host;
    }

    private static boolean classPresent(ClassLoader loader, String className) {
        return loader.getResource(className.replace('.', '/') + ".class") != null;
    }

    private void log(Consumer<String> out, String line) {
        bootLog.add(line);
        out.accept(line);
    }

    /** What the boot printed. */
    public List<String> bootLog() { return List.copyOf(bootLog); }

    public JadeHost jade() { return jade; }

    /** The last extended menu the client was told to open, decoded. */
    public Object lastOpenedMenuData() {
        FabricHooks.OpenedMenu opened = hooks.lastOpened();
        return opened == null ? null : opened.data();
    }

    /** The game tests the fabric-gametest entrypoints registered. */
    public List<GameTestRunner.Test> gameTests() { return List.copyOf(gameTests); }

    /** What /test runall does with the registered tests whose name holds namePart; Fabric API ships its empty structure. */
    public List<GameTestRunner.Result> runGameTests(Game game, String namePart) {
        List<GameTestRunner.Test> tests = gameTests.stream().filter(t -> t.name().contains(namePart.toLowerCase(java.util.Locale.ROOT))).toList();
        return GameTestRunner.run(game, tests, Map.of(ResourceLocation.parse(FabricGameTest.EMPTY_STRUCTURE), new Vec3i(8, 8, 8)));
    }

    /** A game (world and config under runDir) whose client resources have been loaded through the mod's reload listeners. */
    public Game newGame(Path runDir, Consumer<String> out) {
        Game game = new Game(runDir, classLoader, out);
        game.reloadClientResources();
        return game;
    }

    /** The console with Fabric's add-on verbs (Jade's tooltip). */
    public Console console(Game game) {
        Console console = new Console(game);
        jade.addLookVerb(console, game);
        console.addVerb("gametest", "gametest [name part]       run the registered game tests (those whose name holds the part)", a -> runGameTests(game, a.length > 1 ? a[1] : ""));
        return console;
    }
}
