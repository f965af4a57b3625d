/*
 * Boots the Fabric host once per class into a shared temporary run directory. Each test starts its
 * own game from that directory, and its printed lines go to the shared printed list. The tests
 * cover several things. Config files are written on first start and reread on the next. Jade's
 * look output and the vendor texture are checked. Player points, a trainer's skin, a gym spawner
 * and a Pokémon's NBT must survive logout and restart. Finally, every registered game test is run
 * through the real launcher with its console fed from standard input.
 */
package net.galvalor.brecher_trainers.host.fabric;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.pokemon.Pokemon;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.gametest.GymGameTestsFabric;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.fabric.FabricHost;
import standin.host.fabric.FabricHostMain;
import standin.host.game.Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fabric: the default configs, Jade's tooltip, the vendor texture, Cardinal Components data, a gym block and a party over logout and restart, the game tests from the console. */
public class IntegrationsHostTest {
    @TempDir
    static Path runDir;
    static FabricHostMain host;
    /**
     * Lines may be printed from threads other than the test's, so this uses a thread-safe list;
     * tests clear it to read only their own output.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void boot() {
        host = FabricHostMain.boot(runDir, printed::add);
    }

    /**
     * Starts a fresh game on the shared run directory, so it sees whatever config files earlier
     * starts left there.
     */
    private static Game started() {
        Game game = host.newGame(runDir, printed::add);
        game.startServer();
        return game;
    }

    @Test
    void configsAreWrittenWithDefaultsAndReadBackOnTheNextStart() throws Exception {
        Path dir = runDir.resolve("config/brecher_trainers");
        // The first start writes the default league, shop and skins files.
        started().stopServer();
        Path league = dir.resolve("league.yaml"), shop = dir.resolve("shop.yaml"), skins = dir.resolve("skins.yaml");
        // The default texts are kept so the finally block can put them back, because other tests
        // in this class reuse the same run directory.
        String[] defaults = { Files.readString(league), Files.readString(shop), Files.readString(skins) };
        assertTrue(defaults[0].contains("min_trainers: 2") && defaults[1].contains("shops_enabled: true")
            && defaults[2].contains("profile_cache_minutes: 5"));
        Files.writeString(league, defaults[0].replace("min_trainers: 2", "min_trainers: 5"));
        Files.writeString(shop, defaults[1].replace("shops_enabled: true", "shops_enabled: false"));
        Files.writeString(skins, defaults[2].replace("profile_cache_minutes: 5", "profile_cache_minutes: 9"));
        // A second start must read the edited values, e.g. min_trainers comes back as 5 instead of
        // 2.
        Game game = started();
        try {
            assertEquals(5, LeagueConfig.get().minTrainers);
            assertFalse(ShopConfig.get().shopsEnabled);
            assertEquals(9, SkinConfig.get().profileCacheMinutes());
        } finally {
            game.stopServer();
            Files.writeString(league, defaults[0]);
            Files.writeString(shop, defaults[1]);
            Files.writeString(skins, defaults[2]);
        }
    }

    @Test
    void lookShowsJadesTooltipForAGymSpawner() {
        Console console = host.console(started());
        try {
            console.execute("join Steve");
            console.execute("place brecher_trainers:gym_trainer_spawner 2 64 2");
            // Placement and join messages are dropped, so the assertion below sees only what
            // "look" printed.
            printed.clear();
            console.execute("look 2 64 2");
            assertEquals(List.of("[jade] Standard Rules"), printed);
        } finally {
            console.execute("stop");
        }
    }

    @Test
    void theVendorRenderersTextureIsAPlaceholderInTheClientResources() throws Exception {
        Game game = host.newGame(runDir, printed::add);
        try (InputStream png = game.clientResources().getResource(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "textures/entity/league_vendor.png")).orElseThrow().open()) {
            // Reads the first 24 bytes: the file signature, then the IHDR chunk fields where width
            // and height sit as big-endian ints at offsets 16 and 20 in the PNG format.
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(png.readNBytes(24));
            assertEquals(0x89504E47, header.getInt(0));
            assertEquals(List.of(64, 64), List.of(header.getInt(16), header.getInt(20)));
        }
    }

    @Test
    void playerAndTrainerComponentsAGymBlockAndThePartySurviveLogoutLoginAndRestart() {
        Game game = started();
        Console console = host.console(game);
        // The skin spec is parsed with the built-in RCT provider so it can be compared with what
        // the reloaded trainer carries.
        SkinSpec spec = SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse("kept");
        try {
            console.execute("join Alex");
            // Points are added directly through the platform service; the logout and login that
            // follow must keep them.
            Services.playerData().getLeagueData(game.player()).addPoints(7);
            console.execute("leave");
            console.execute("join Alex");
            assertEquals(7, Services.playerData().getLeagueData(game.player()).getLeaguePoints());
            console.execute("place brecher_trainers:gym_trainer_spawner 6 64 6");
            console.execute("pokemon clear");
            console.execute("pokemon vulpix 12");
            Pokemon vulpix = Cobblemon.INSTANCE.getStorage().getParty(game.player()).get(0);
            vulpix.setNickname(Component.literal("Kit"));
            vulpix.swapHeldItem(new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("cobblemon:leftovers"))), false);
            // A snapshot of the party member's NBT, taken after nickname and held item are set, so
            // the whole record can be compared after restart.
            CompoundTag saved = vulpix.saveToNBT(game.server().registryAccess(), new CompoundTag());
            TrainerEntityRef trainer = Services.platform().createTrainerEntity(game.server().overworld());
            trainer.asMob().setPos(5.5, 64, 3.5);
            SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, spec);
            // The trainer is added to the overworld only after its position and skin are set.
            game.server().overworld().addFreshEntity(trainer.asMob());
            console.execute("restart");
            console.execute("join Alex");
            assertEquals(7, Services.playerData().getLeagueData(game.player()).getLeaguePoints());
            ServerLevel level = game.server().overworld();
            // Entity ids change across a restart, so the trainer is found again by its UUID.
            TrainerEntityRef reloaded = Services.trainerEntities().fromEntity(level.getEntity(trainer.getUuid()));
            assertEquals(spec, Services.trainerSkin().getSkinData(reloaded).spec());
            assertTrue(level.getBlockEntity(new BlockPos(6, 64, 6)) instanceof GymTrainerSpawnerBlockEntity);
            Pokemon reread = Cobblemon.INSTANCE.getStorage().getParty(game.player()).get(0);
            // Comparing whole NBT tags checks nickname, held item and every other saved field at
            // once.
            assertEquals(saved, reread.saveToNBT(game.server().registryAccess(), new CompoundTag()));
        } finally {
            console.execute("stop");
        }
    }

    @Test
    void theGameTestsRunFromTheConsoleWithTheirResultsPrinted() throws Throwable {
        // Counts the @GameTest methods declared on GymGameTestsFabric, to compare with what the
        // host registered and with the summary line.
        long registered = Arrays.stream(GymGameTestsFabric.class.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(GameTest.class)).count();
        assertEquals(registered, host.gameTests().size());
        // as ./run-fabric.sh does: the launcher starts Mixin (pendingMixinTargetsApply needs it) and runs the host in its own class loader
        List<String> lines = runConsole(() -> FabricHost.main(new String[] { "--run-dir", runDir.resolve("launched").toString() }), "gametest\nstop\n");
        // Strips the 16-character "[gametest] FAIL " prefix and keeps the text up to the first
        // colon, then drops everything up to the first dot; e.g. "[gametest] FAIL
        // Gym.spawnerWorks: boom" gives "spawnerWorks".
        Set<String> failed = lines.stream().filter(l -> l.startsWith("[gametest] FAIL ")).map(l -> l.substring(16, l.indexOf(':')))
            .map(name -> name.substring(name.indexOf('.') + 1)).collect(Collectors.toSet());
        assertEquals(Set.of(), failed);
        assertTrue(lines.contains("[gametest] " + registered + " tests: " + registered + " passed, 0 failed"), lines.toString());
    }

    /**
     * Like Runnable but may throw any Throwable, so a main method's exceptions pass straight
     * through runConsole.
     */
    public interface Launch {
        void run() throws Throwable;
    }

    /** Runs a host's main with input on its standard input; what it printed to standard output. */
    public static List<String> runConsole(Launch main, String input) throws Throwable {
        // Standard output, standard input and the context class loader are saved first; the
        // finally block restores all three even if main throws.
        PrintStream out = System.out;
        InputStream in = System.in;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        // Autoflush on, with UTF-8 to match the decoding at the end.
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            main.run();
        } finally {
            System.setOut(out);
            System.setIn(in);
            // The launched host runs in its own class loader, so the caller's context loader is
            // put back here.
            Thread.currentThread().setContextClassLoader(context);
        }
        // Splits the captured bytes into lines with their line terminators removed.
        return captured.toString(StandardCharsets.UTF_8).lines().toList();
    }
}
