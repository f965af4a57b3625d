/*
 * Boots the Fabric host once, then gives each test a fresh game in a subdirectory named after the
 * test method, so worlds never carry over between tests. Steve joins before each test and the
 * server stops after it. Tests drive the client through console lines such as use, press and
 * click, then check both the open screen's text, read from Screens.current(), and the server-side
 * block entity or player data the control changed. Steps that depend on a server reply run "tick
 * 2" before asserting, and consecutive presses on the same screen are separated by pause().
 */
package net.galvalor.brecher_trainers.host.fabric;

import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.config.AIDifficulty;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.platform.Services;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.console.Screens;
import standin.host.fabric.FabricHostMain;
import standin.host.game.Game;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each of the mod's screens opens on the Fabric host's client the way its code opens it, and its main control does its job on the server. */
class ScreensHostTest {
    @TempDir
    static Path runDir;
    static FabricHostMain host;
    static final List<String> printed = new CopyOnWriteArrayList<>();
    /**
     * Set up again for each test in join and stopped in stop.
     */
    Game game;
    Console console;

    @BeforeAll
    static void boot() {
        host = FabricHostMain.boot(runDir, printed::add);
    }

    @BeforeEach
    void join(TestInfo test) {
        game = host.newGame(runDir.resolve(test.getTestMethod().orElseThrow().getName()), printed::add);
        game.startServer();
        console = host.console(game);
        run("join Steve");
    }

    @AfterEach
    void stop() {
        game.stopServer();
    }

    private void run(String... lines) {
        for (String line : lines) console.execute(line);
    }

    /** The open screen as the console shows it, one string. */
    private static String screen() {
        // When no screen is open this returns "(no screen)", which is the string the rules preview
        // test compares against after closing.
        return Screens.current() == null ? "(no screen)" : String.join("\n", Screens.current().lines());
    }

    private static void assertShows(String expected) {
        String shown = screen();
        assertTrue(shown.contains(expected), () -> "expected \"" + expected + "\" in\n" + shown);
    }

    /** The screens and the server drop clicks and requests less than 250 ms apart. */
    private static void pause() {
        try {
            // 300 ms is used, which clears the 250 ms gap with room to spare.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared, so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private BlockPos at(int x, int y, int z) { return new BlockPos(x, y, z); }

    @Test
    void gymControllerOwnerPicksABadge() {
        // Steve places the controller, so Steve is its owner when he opens it.
        run("place brecher_trainers:gym_controller 3 64 3", "use 3 64 3");
        assertShows("Default badge for Unregistered gyms");
        assertShows("Badge  <Gym Badge>  Unavailable");
        run("press 2");
        assertShows("[2] Frontier Badge");
        // The second press 2 picks the Frontier Badge from the list opened by the first; two ticks
        // let the choice reach the server before the registry is read.
        run("press 2", "tick 2");
        GymControllerBlockEntity controller = (GymControllerBlockEntity) game.player().level().getBlockEntity(at(3, 64, 3));
        assertEquals(BadgeDefinitionRegistry.FRONTIER_BADGE, GymRegistrySavedData.get(game.server()).getGymBadgeId(controller.getGymUUID()));
        assertShows("<Frontier Badge>  Frontier Badge");
    }

    @Test
    void gymConfigOwnerSetsTheDifficulty() {
        run("place brecher_trainers:gym_trainer_spawner 3 64 3");
        // Sneaking is set directly on the player, and a sneaking use opens the config screen
        // rather than the rules preview.
        game.player().setShiftKeyDown(true);
        run("use 3 64 3");
        assertShows("LOADING SERVER CONFIG");
        run("tick 2");
        assertShows("AUTOSAVE READY");
        // Option 6 is Hard, as the radio line in the last assertion confirms.
        run("press 6", "tick 2");
        GymTrainerSpawnerBlockEntity spawner = (GymTrainerSpawnerBlockEntity) game.player().level().getBlockEntity(at(3, 64, 3));
        assertEquals(AIDifficulty.HARD, spawner.getBattleConfig().aiDifficulty());
        assertShows("[6] (o) Hard");
    }

    @Test
    void rewardDispenserOwnerEnablesASet() {
        run("place brecher_trainers:gym_reward_dispenser 3 64 3", "give minecraft:diamond 5", "use 3 64 3");
        assertShows("«OWNER»");
        assertShows("Set 1  [3] [ ] Enabled");
        run("press 3", "tick 2");
        GymRewardDispenserBlockEntity dispenser = (GymRewardDispenserBlockEntity) game.player().level().getBlockEntity(at(3, 64, 3));
        // Set 1 on the screen is index 0 on the block entity.
        assertTrue(dispenser.isSetEnabled(0));
        assertShows("Set 1  [3] [x] Enabled");
        // Turning an empty set off shows at once, though its stock and CHECK badge stay as they were.
        pause();
        // Without the pause before it, this second press would fall inside the 250 ms window and
        // be dropped.
        run("press 4", "tick 2");
        assertFalse(dispenser.isSetEnabled(1));
        assertShows("Set 2  [4] [ ] Enabled");
        // Stocking set 1 from the hotbar shows on its badge without reopening; closing releases the viewer on the server.
        run("click 57 shift", "tick");
        assertShows("«5 STOCK»");
        run("press 0");
        // Closing puts the player back in the inventory menu, and the dispenser no longer records
        // a viewer.
        assertEquals(game.player().inventoryMenu, game.player().containerMenu);
        assertEquals(null, dispenser.getActiveViewerUUID());
    }

    @Test
    void leagueShopBuysWithTwoClicks() {
        // The first offer sells 4 diamonds for 30 LP; the second sells 1 emerald for 5 LP and
        // carries the cooldown.
        run("/vendor spawn", "/vendor addtrade diamonds minecraft:diamond 4 30", "/vendor addtrade gems minecraft:emerald 1 5 -1 0.0005");
        Entity vendor = game.player().serverLevel().getEntitiesOfClass(LeagueVendorEntity.class, new AABB(at(0, 64, 0)).inflate(4)).get(0);
        LeaguePlayerData points = Services.playerData().getLeagueData(game.player());
        points.addPoints(100);
        run("useentity " + vendor.getId(), "tick 2");
        assertShows("«100 LP»");
        run("press 1");
        // The first press only asks for confirmation; the second press below, after a pause, buys.
        assertShows("[1] Confirm?");
        pause();
        run("press 1", "tick 2");
        // 100 LP minus the 30 LP price leaves 70.
        assertEquals(70, points.getLeaguePoints());
        assertShows("«70 LP»");
        assertEquals(4, game.player().getInventory().items.stream().filter(stack -> stack.is(Items.DIAMOND)).mapToInt(ItemStack::getCount).sum());
        // An offer's 1.8 s cooldown counts down on the open screen, and it can be bought again once it ends.
        pause();
        run("press 2");
        pause();
        run("press 2", "tick 2");
        // The emerald offer is now cooling down and shows its remaining time.
        assertShows("[2] 0:01");
        // Seven pauses make about 2.1 s, longer than the cooldown, before the next tick.
        for (int i = 0; i < 7; i++) pause();
        run("tick");
        assertShows("[2] Buy • 5 LP");
    }

    @Test
    void gymRulesPreviewShowsWhyTheChallengerIsNotEligible() {
        // Alex joins after Steve placed the spawner, and has no party.
        run("place brecher_trainers:gym_trainer_spawner 3 64 3", "join Alex");
        game.player().setShiftKeyDown(true);
        run("use 3 64 3");
        assertShows("«GYM CHALLENGE»  «INELIGIBLE»");
        assertShows("You have no Pokémon in your party.");
        assertShows("[3] Challenge (disabled)");
        run("press 2");
        // Pressing 2 closes the preview screen.
        assertEquals("(no screen)", screen());
    }

    @Test
    void badgeBoxAsksTheServerAndFilters() {
        run("place brecher_trainers:gym_controller 3 64 3", "give brecher_trainers:badge_box", "hold brecher_trainers:badge_box", "useitem");
        assertShows("Loading league gyms…");
        run("tick 2");
        assertShows("League Points  Record  Unique Clears  Badges");
        assertShows("No registered gyms");
        pause();
        // Option 5 on the badge box is the Frontier League filter, which the following assertion
        // shows as selected.
        run("press 5", "tick 2");
        assertShows("[5] (o) Frontier League");
        // Counts the badge_box_sync payloads the client has received since joining, after both the
        // opening and the filter change.
        assertEquals(3, game.client().receivedPayloads().stream().filter("brecher_trainers:badge_box_sync"::equals).count());
    }

    @Test
    void guideBookTurnsItsPages() {
        run("give brecher_trainers:guide_book", "hold brecher_trainers:guide_book", "useitem");
        // The first page shows five pages in all, and key 2 moves to the next one.
        assertShows("Getting Started  Page 1 / 5  [2] Next →");
        run("press 2");
        assertShows("Page 2 / 5");
        assertShows("Welcome");
    }
}
