/*
 * Runs the mod's commands end to end on a booted Fabric host. One server is started for the whole
 * class: a player joins, league.yaml's registration thresholds are lowered, and a one-trainer gym
 * is built and linked. Each test types console lines, collects what the host printed since those
 * lines began, and checks both the printed text and the resulting state in saved data and
 * entities. The tests run in a fixed order because each builds on earlier ones; the first
 * registers the gym and renames it Stone Gym, and later tests find it by that name or as the
 * owner's first gym.
 */
package net.galvalor.brecher_trainers.host.fabric;

import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import standin.host.console.Console;
import standin.host.fabric.FabricHostMain;
import standin.host.game.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;
import java.util.stream.StreamSupport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod's commands typed on the Fabric host's console by a joined player (an operator unless deopped): answers and effects. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsHostTest {
    /**
     * Static so the one run folder lasts for the whole class, as the single server does.
     */
    @TempDir
    static Path runDir;
    /**
     * Host and game both append every printed line here. The list is never cleared; run reads only
     * the slice added since it started.
     */
    static final List<String> printed = new CopyOnWriteArrayList<>();
    static Game game;
    static Console console;
    static final BlockPos CONTROLLER = new BlockPos(3, 64, 3);

    /** Boots, joins, lowers league.yaml's registration thresholds to one trainer and builds a one-trainer gym with the linker. */
    @BeforeAll
    static void boot() throws IOException {
        // The host and the game report into the same list, so console output and game messages
        // stay in print order.
        FabricHostMain host = FabricHostMain.boot(runDir, printed::add);
        game = host.newGame(runDir, printed::add);
        game.startServer();
        console = host.console(game);
        // Each replace needs the default text exactly, or it does nothing. The edits take effect
        // only through the /league reload run next.
        editLeagueYaml(yaml -> yaml.replace("min_trainers: 2", "min_trainers: 1").replace("min_pokemon: 12", "min_pokemon: 1")
            .replace("min_unique_species: 8", "min_unique_species: 1").replace("require_leader: true", "require_leader: false"));
        // The controller goes at 3 64 3 and the spawner at 6 64 3; these are the positions the
        // linker uses below.
        run("join Steve", "/league reload", "place brecher_trainers:gym_controller 3 64 3", "place brecher_trainers:gym_trainer_spawner 6 64 3");
        ((GymTrainerSpawnerBlockEntity) game.server().overworld().getBlockEntity(new BlockPos(6, 64, 3)))
            .setSavedParty(List.of(new TrainerPokemon("charmander", 35, null, null, List.of("ember"), Map.of(), null)));
        run("give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker");
        // The linker is sneak-used on the spawner, then used normally on the controller, which
        // prints the link message. Shift is released before that second use.
        game.player().setShiftKeyDown(true);
        run("use 6 64 3");
        game.player().setShiftKeyDown(false);
        assertTrue(run("use 3 64 3").contains("[actionbar] Linked 1 blocks"));
    }

    @AfterAll
    static void stop() {
        // Stops the one server shared by every test.
        game.stopServer();
    }

    static void editLeagueYaml(UnaryOperator<String> edit) throws IOException {
        // The file lives under the game's config folder, in the mod's own subfolder.
        Path yaml = game.configDir().resolve("brecher_trainers/league.yaml");
        Files.writeString(yaml, edit.apply(Files.readString(yaml)));
    }

    /** Runs the console lines and returns what they printed. */
    static List<String> run(String... lines) {
        // Remembering the size first limits the result to lines printed by these commands. The
        // copy keeps later prints from changing the returned list.
        int from = printed.size();
        for (String line : lines) console.execute(line);
        return List.copyOf(printed.subList(from, printed.size()));
    }

    static GymRegistrySavedData.GymEntry gym() {
        // Takes the owner's first gym; the tests build only one.
        return GymRegistrySavedData.get(game.server()).getGymsByOwner(game.player().getUUID()).getFirst();
    }

    static <T extends Entity> List<T> entities(Class<T> type) {
        // Scans every loaded overworld entity and keeps those of the given class, in iteration
        // order.
        return StreamSupport.stream(game.server().overworld().getAllEntities().spliterator(), false)
            .filter(type::isInstance).map(type::cast).toList();
    }

    @Test
    @Order(1)
    void gymRegistersRenamesAndUnregistersTheOwnersGym() {
        // Registers and renames in one run; the later commands' output is then checked for the
        // status, the LP balance and the tp answer.
        List<String> out = run("/gym register Rock Gym", "/gym rename Stone Gym", "/gym info", "/gym list", "/gym points", "/gym showcase", "/gym tp Stone Gym");
        assertEquals(GymType.REGISTERED, gym().gymType());
        assertEquals("Stone Gym", gym().displayName());
        assertTrue(out.contains("[chat] Status: Registered"), out::toString);
        assertTrue(out.contains("[chat] Current: 0 LP"));
        // /gym tp answers with a pointer to the Gym Anchor block.
        assertTrue(out.contains("[chat] Use a Gym Anchor block to teleport to gyms."));

        // Unregistering keeps the gym with its owner, so it can be registered again under the same
        // name.
        run("/gym unregister");
        assertEquals(GymType.UNREGISTERED, gym().gymType());
        run("/gym register Stone Gym");
        assertEquals(GymType.REGISTERED, gym().gymType());
    }

    @Test
    @Order(2)
    void gymAdminSetsBadgesAndTiersAndChecksTheRegistry() {
        GymRegistrySavedData registry = GymRegistrySavedData.get(game.server());
        // Sets a badge, bumps it once and prints its info; the registry then reports generation 2
        // and the info line shows the definition loaded.
        List<String> out = run("/gym admin badge set \"Stone Gym\" brecher_trainers:tinker_badge", "/gym admin badge bump \"Stone Gym\"",
            "/gym admin badge info \"Stone Gym\"");
        assertEquals("brecher_trainers:tinker_badge", registry.getGymBadgeId(gym().gymUUID()).toString());
        assertEquals(2, registry.getBadgeGeneration(gym().gymUUID()));
        assertTrue(out.contains("[chat] Badge for Stone Gym: brecher_trainers:tinker_badge (resolved: brecher_trainers:tinker_badge, generation 2, definition loaded)"), out::toString);
        // Clearing removes the badge id. Reissuing to a player who never earned the badge only
        // prints a message.
        out = run("/gym admin badge clear \"Stone Gym\"", "/gym admin badge reissue Steve Stone Gym");
        assertEquals(null, registry.getGymBadgeId(gym().gymUUID()));
        assertTrue(out.contains("[chat] Steve has no earned badge for Stone Gym"), out::toString);

        // Promotion makes the gym sanctioned. Demotion followed by set-type leaves it registered
        // for the later tests.
        run("/gym admin promote \"Stone Gym\"");
        assertEquals(GymType.SANCTIONED, gym().gymType());
        run("/gym admin demote \"Stone Gym\"", "/gym admin set-type \"Stone Gym\" registered");
        assertEquals(GymType.REGISTERED, gym().gymType());

        // Runs the registry and showcase maintenance commands together; only their summary lines
        // are checked.
        out = run("/gym admin registry stats", "/gym admin registry validate", "/gym admin purge-clones",
            "/gym admin showcase set \"Stone Gym\"", "/gym admin showcase rotate", "/gym admin showcase prune", "/gym admin showcase");
        assertTrue(out.containsAll(List.of("[chat]   Registered: 1", "[chat] No orphaned battle clones found - system is clean!",
            "[chat] Pruned 0 stale showcase tracking entries.")), out::toString);
        // Only the start is compared, since the rest of the validation line is not fixed.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[chat] Validation complete: 1 valid, 0 missing")), out::toString);
    }

    @Test
    @Order(3)
    void gymDebugShowsSessionsRankingAndBudget() {
        // Debug output lists no sessions, ranks the gym as "[Frontier]" and shows one linked
        // trainer with one allocated block.
        List<String> out = run("/gym debug session", "/gym debug ranking", "/gym debug budget \"Stone Gym\"");
        assertTrue(out.containsAll(List.of("[chat] Active Sessions: None", "[chat] Registered Gyms: 1", "[chat] #1: Stone Gym [Frontier]",
            "[chat] Structure: 1 trainers (0 locked), 0 puzzles, no leader", "[chat] Allocations: 1 blocks")), out::toString);
    }

    @Test
    @Order(4)
    void gymAcceptRecordsTheTeleportDecision() {
        // Declining with no prompt pending only prints a message.
        assertEquals(List.of("[chat] You have no pending teleport."), run("/gym:decline"));
        // The prompt is registered straight in the manager, so /gym:accept has a decision to
        // record.
        PendingTeleportManager.get().registerPrompt(game.player().getUUID(), gym().gymUUID(), new BlockPos(3, 65, 1));
        assertEquals(List.of("[chat] Teleport accepted."), run("/gym:accept"));
        assertEquals(PendingTeleportManager.TeleportDecision.ACCEPTED, PendingTeleportManager.get().get(game.player().getUUID()).decision());
    }

    @Test
    @Order(5)
    void leagueReloadInstallsTheEditedTiers() throws IOException {
        // Swaps tier_count 0 for one tier, Bronze, whose thresholds are all zero, so every player
        // qualifies for it.
        editLeagueYaml(yaml -> yaml.replace("tier_count: 0", "tier_count: 1\ntier_0_min_earned: 0\ntier_0_min_unique_clears: 0\ntier_0_min_wins: 0\ntier_0_name: \"Bronze\""));
        List<String> out = run("/league reload", "/league info", "/league tier Steve", "/league tiers");
        assertTrue(out.containsAll(List.of("[chat]   Tier 1 'Bronze': >= 0 LP earned, >= 0 unique clears, >= 0 wins",
            "[chat] Steve: Tier 1 'Bronze' (earned 0 LP, unique clears 0, wins 0; notified marker 1)", "[chat]   Tier 1 'Bronze': 1")), out::toString);
        // The reload summary is accepted as either of the first two printed lines.
        assertTrue(out.getFirst().startsWith("[chat] Reloaded league config: 1 tier(s)") || out.get(1).startsWith("[chat] Reloaded league config: 1 tier(s)"), out::toString);
    }

    @Test
    @Order(6)
    void vendorCommandsSpawnAndEditAVendorAndItsTrades() {
        // Spawns a vendor as Rita with rare_shop, then switches it to battle_shop, renames it Rosa
        // and gives it one trade named gems.
        List<String> out = run("/vendor spawn 10 64 10 rare_shop Rita", "/vendor preset battle_shop", "/vendor name Rosa",
            "/vendor addtrade gems minecraft:diamond 3 5 2 1", "/vendor settier gems 2", "/vendor listtrades", "/vendor info");
        LeagueVendorEntity rosa = entities(LeagueVendorEntity.class).getFirst();
        assertEquals("Rosa", rosa.getVendorName());
        assertEquals("battle_shop", rosa.getPresetId());
        // The stored offer carries quantity 3, cost 5 and max 2, as the listtrades line shows.
        // settier leaves 2 in its last field.
        assertEquals(List.of(new TradeOffer("gems", "minecraft:diamond", 3, 5, 2, 3_600_000L, 2)), rosa.getTrades());
        assertTrue(out.contains("[chat]   [gems] 3x minecraft:diamond for 5 LP (max 2) [custom]"), out::toString);

        // Removes and clears trades and changes wander through one alias. Then, through the other
        // alias, replaces the trade list with one entry d and summons a second vendor, Bob.
        run("/vendor removetrade gems", "/vendor cleartrades", "/vendor list", "/vendor reload",
            "/brecher vendor modify @e[type=brecher_trainers:league_vendor,limit=1] wander 5",
            "/brecher_trainers vendor modify @e[type=brecher_trainers:league_vendor,limit=1] settrades [{trade_id:\"d\",item:\"minecraft:diamond\",quantity:1,lp_cost:3}]",
            "/brecher_trainers vendor summon 20 64 20 {name:\"Bob\",preset:\"basic_shop\"}");
        // settrades replaced the whole list, which now holds only d.
        assertEquals(List.of("d"), rosa.getTrades().stream().map(TradeOffer::tradeId).toList());
        // A list with one misnamed field is refused whole, so no entry is dropped without a word.
        out = run("/brecher_trainers vendor modify @e[type=brecher_trainers:league_vendor,limit=1] settrades [{trade_id:\"e\",item:\"minecraft:diamond\",quantity:1,lp_cost:3},{trade_id:\"f\",item:\"minecraft:diamond\",quantity:1,cost:3}]");
        // The failed parse left the trades exactly as they were.
        assertEquals(List.of("[chat] Failed to parse trades. Check field names: trade_id, item, quantity, lp_cost"), out);
        assertEquals(List.of("d"), rosa.getTrades().stream().map(TradeOffer::tradeId).toList());
        // A name over 128 characters is refused as an invalid config, not by an exception out of the codec.
        assertEquals(List.of("[chat] Invalid vendor config: vendor name exceeds 128 characters"),
            run("/brecher_trainers vendor summon 20 64 20 {name:\"" + "N".repeat(129) + "\"}"));
        // The refused summon created no vendor, so only Rosa and Bob exist.
        assertEquals(List.of("Rosa", "Bob"), entities(LeagueVendorEntity.class).stream().map(LeagueVendorEntity::getVendorName).toList());
        // /vendor remove acted on Rosa, leaving Bob.
        assertTrue(run("/vendor remove").getFirst().startsWith("[chat] Removed vendor \"Rosa\""));
        assertEquals(List.of("Bob"), entities(LeagueVendorEntity.class).stream().map(LeagueVendorEntity::getVendorName).toList());
    }

    @Test
    @Order(7)
    void trainerSpawnsATemplateTrainerAndSkinsRefreshIt() {
        // The migration report counts one template and nothing migrated or malformed.
        List<String> out = run("/trainer spawn brecher_trainers:test_template", "/trainer migration report");
        BrecherTrainerEntity trainer = entities(BrecherTrainerEntity.class).getFirst();
        assertEquals("brecher_trainers:test_template", trainer.getTrainerId());
        assertTrue(out.getFirst().startsWith("[chat] Spawned trainer template brecher_trainers:test_template as entity " + trainer.getUUID()), out::toString);
        assertEquals("[chat] Trainer migration: templates=1, migrated spawners=0, malformed rosters=0, unresolved templates=0, loaded legacy-backed entities=0",
            out.get(1));
        // Checks skin status, reloads the skin policy and refreshes the spawned trainer through
        // both the brecher_trainers and the brecher roots.
        out = run("/brecher_trainers skins status", "/brecher skins reload", "/brecher skins refresh @e[type=brecher_trainers:brecher_trainer,limit=1]");
        assertTrue(out.getFirst().startsWith("[chat] Trainer skins: cache=0, in-flight=0"), out::toString);
        assertEquals(List.of("[chat] Reloaded trainer skin policy; pending work will resume from persisted assignments.",
            "[chat] Target has no refreshable skin assignment."), out.subList(1, 3));
    }

    @Test
    @Order(8)
    void aPlayerWhoIsNoOperatorIsRefusedTheOperatorCommands() {
        // Steve is made an operator again in finally, so a failed assertion cannot leave later
        // tests without operator rights.
        run("deop Steve");
        try {
            List<String> out = run("/gym admin registry stats", "/league info", "/vendor list", "/gym list");
            // Each refused line prints an error and a context line. /gym stays visible but its
            // admin branch is refused, the league and vendor trees are unknown altogether, and
            // /gym list still works without operator rights.
            assertEquals(List.of("[chat] Incorrect argument for command", "[chat] gym <--[HERE]", "[chat] Unknown or incomplete command", "[chat] <--[HERE]",
                "[chat] Unknown or incomplete command", "[chat] <--[HERE]", "[chat] === Your Gyms ===", "[chat] - Stone Gym [Registered] at 3, 64, 3"), out);
        } finally {
            run("op Steve");
        }
    }

    @Test
    @Order(9)
    void aMalformedLineIsRefusedAndChangesNothing() {
        // Spawns a vendor with no preset or name, as a target for the malformed addtrade.
        run("/vendor spawn 30 64 30");
        List<String> out = run("/vendor addtrade x minecraft:diamond 0 5", "/gym bogus");
        // A quantity of 0 is refused by argument parsing, whose minimum is 1. The unknown /gym
        // word is refused the same way.
        assertEquals(List.of("[chat] Integer must not be less than 1, found 0", "[chat] ...t:diamond <--[HERE]",
            "[chat] Incorrect argument for command", "[chat] gym <--[HERE]"), out);
        // No vendor ended up with a trade named x.
        assertTrue(entities(LeagueVendorEntity.class).stream().allMatch(v -> v.getTrades().stream().noneMatch(t -> t.tradeId().equals("x"))));
    }
}
