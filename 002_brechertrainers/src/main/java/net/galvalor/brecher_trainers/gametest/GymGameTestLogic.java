/*
 * Server-side regression checks for the trainers mod: gym blocks and their links, trainer spawners
 * and entities, temporary Pokemon copies, reward dispensers, vendors and league assignment. Each
 * public static method is one test taking the helper. Most tests place blocks at the three shared
 * relative positions and fetch their block entities through requireBlockEntity. They wire those
 * entities together through GymLinkingOperations or direct one-sided calls, then compare
 * block-state properties and entity fields with the outcome named in each failure message. Tests
 * that touch shared state (pending teleports, tracked clones, the league catalog, the gym
 * registry, reset epochs) undo it in finally blocks so later tests start from a known state.
 */
package net.galvalor.brecher_trainers.gametest;

import com.cobblemon.mod.common.api.drop.DropTable;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonServerDelegate;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.properties.UncatchableProperty;
import com.cobblemon.mod.common.world.gamerules.CobblemonGameRules;
import com.mojang.brigadier.CommandDispatcher;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1657;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1934;
import net.minecraft.class_2168;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_4516;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.battle.GymEligibilityValidator;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.AbstractLockedGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.GymResetEmitterBlock;
import net.galvalor.brecher_trainers.block.GymResetTriggerBlock;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.entity.CompletionTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymAnchorBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymPuzzleBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetEmitterBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymResetTriggerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.command.LeagueCatalogCommands;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.GymSessionSavedData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.event.CommonEntityEvents;
import net.galvalor.brecher_trainers.league.GymRegistrationService;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueDefinition;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.shop.VendorConfig;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.trainer.LegacyTrainerDataReader;
import net.galvalor.brecher_trainers.trainer.SimpleJavaBattleAi;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.trainer.TrainerTemplate;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.ModGson;

import org.spongepowered.asm.mixin.MixinEnvironment;

public final class GymGameTestLogic {
    static final String BATCH = "gym_blocks";

    /**
     * Relative fixture cells reused across tests. The names only describe the most common
     * occupant: some tests put a puzzle, trigger or second controller in these cells. For example,
     * spawnerAndPuzzlePruneOneSidedOutputs puts a puzzle at CONTROLLER, and
     * relinkingChildMovesItBetweenControllers puts a second controller at SECONDARY. Gym code
     * receives the absolute positions (the ...Absolute variables), not these relative ones.
     */
    private static final class_2338 CONTROLLER = new class_2338(1, 2, 1);
    private static final class_2338 SPAWNER = new class_2338(3, 2, 1);
    private static final class_2338 SECONDARY = new class_2338(1, 2, 3);

    private GymGameTestLogic() {}

    /**
     * Checks that each of the eight Services accessors used here returns a provider, then creates
     * a trainer through the platform provider and checks how the skin provider normalizes
     * emptiness. Skin data that was never set and an explicitly stored TrainerSkinData.empty()
     * must both read back as null, and the explicit empty value must not count as present. The
     * provider checks come first because the later steps call methods on the platform and skin
     * providers.
     */
    public static void platformServiceProvidersAreDiscoverable(class_4516 helper) {
        helper.method_46226(Services.platform() != null, "platform service provider missing");
        helper.method_46226(Services.network() != null, "network service provider missing");
        helper.method_46226(Services.playerData() != null, "player-data service provider missing");
        helper.method_46226(Services.trainerRegistry() != null, "trainer registry provider missing");
        helper.method_46226(Services.trainerEntities() != null, "trainer entity resolver missing");
        helper.method_46226(Services.trainerBattle() != null, "trainer battle provider missing");
        helper.method_46226(Services.trainerDialogue() != null, "trainer dialogue provider missing");
        helper.method_46226(Services.trainerSkin() != null, "trainer skin provider missing");
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.method_35943());
        helper.method_46226(trainer != null, "platform could not create native trainer");
        helper.method_46226(Services.trainerSkin().getSkinData(trainer) == null,
                "missing trainer skin must normalize to null");
        // A plain setSkinData of the empty value must normalize to null here. Compare the next
        // test: a reset through SkinAssignmentCoordinator must instead leave a non-null empty
        // record carrying a revision.
        Services.trainerSkin().setSkinData(trainer, TrainerSkinData.empty());
        helper.method_46226(Services.trainerSkin().getSkinData(trainer) == null,
                "explicit empty trainer skin must normalize to null");
        helper.method_46226(!Services.trainerSkin().hasSkinData(trainer),
                "explicit empty trainer skin must not be reported present");
        helper.method_36036();
    }

    /**
     * Walks one trainer through assign, reset and re-assign via SkinAssignmentCoordinator and
     * checks that loader storage keeps every step. First comes a ready assignment. Next comes a
     * non-null empty tombstone whose revision is above the assignment's. Last comes the re-added
     * spec with a revision above the tombstone's. Only strict growth of the revision is required,
     * not a particular step size, so the revisions could go 1, 2, 3 or 4, 9, 10.
     */
    public static void trainerSkinResetRevisionSurvivesLoaderStorage(class_4516 helper) {
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.method_35943());
        helper.method_46226(trainer != null, "platform could not create trainer skin fixture");
        helper.method_46226(Services.trainerSkin().getSkinData(trainer) == null,
                "never-assigned trainer skin must expose no state");

        // Both skins come from the built-in RCT provider with different inputs ("first" and
        // "readded"). This lets the re-added spec be matched by equality against what storage
        // returns, rather than merely checking that some skin is present.
        var first = SkinProviderRegistry.builtIns()
                .require(SkinProviderRegistry.RCT).parse("first");
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, first);
        var assigned = Services.trainerSkin().getSkinData(trainer);
        helper.method_46226(assigned != null && assigned.isReady(),
                "loader did not retain initial trainer skin assignment");
        helper.method_46226(Services.trainerSkin().hasSkinData(trainer),
                "visible trainer skin assignment was not reported present");

        // A null template is the reset path. It must leave an empty but non-null record that
        // hasSkinData does not report as visible, unlike the plain empty write in the previous
        // test, which reads back as null.
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, null);
        var reset = Services.trainerSkin().getSkinData(trainer);
        helper.method_46226(reset != null && reset.isEmpty(),
                "loader erased explicit trainer skin reset tombstone");
        helper.method_46226(reset.revision() > assigned.revision(),
                "trainer skin reset did not advance its assignment revision");
        helper.method_49994(Services.trainerSkin().hasSkinData(trainer),
                "empty trainer skin reset was reported as a visible assignment");

        var readdedSpec = SkinProviderRegistry.builtIns()
                .require(SkinProviderRegistry.RCT).parse("readded");
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, readdedSpec);
        var readded = Services.trainerSkin().getSkinData(trainer);
        helper.method_46226(readded != null && readdedSpec.equals(readded.spec()),
                "loader did not retain re-added trainer skin");
        helper.method_46226(readded.revision() > reset.revision(),
                "re-added trainer skin did not advance past reset tombstone");

        helper.method_36036();
    }

    /**
     * Registers a pending teleport prompt (timeout value 30_000) for a mock player, runs the
     * living-death handler for that player and expects the prompt to be gone afterwards. The
     * finally block clears the player's entry whether or not the check passed, because the manager
     * is obtained from a static get() and a leftover prompt could otherwise outlive this test.
     */
    public static void playerLifecycleClearsResetConsent(class_4516 helper) {
        class_1657 player =
                helper.method_36021(class_1934.field_9215);
        UUID gymId = UUID.randomUUID();
        var teleports = net.galvalor.brecher_trainers.teleport.PendingTeleportManager.get();
        teleports.registerPrompt(
                player.method_5667(), gymId, helper.method_36052(CONTROLLER), 30_000L);
        try {
            CommonEntityEvents.onLivingDeath(player);
            helper.method_49994(teleports.hasPending(player.method_5667()),
                    "player death retained pre-death reset consent");
        } finally {
            teleports.clear(player.method_5667());
        }
        helper.method_36036();
    }

    /**
     * Places the eleven registered gym blocks, one per cell. placeRegisteredBlock checks each
     * block's registry path under the brecher_trainers namespace and the class of the block entity
     * it creates. The four spawner variants all create GymTrainerSpawnerBlockEntity, so this test
     * cannot tell them apart; challengePacketsTargetOnlyPlainGymSpawners checks how they differ.
     */
    public static void registeredBlocksCreateExpectedBlockEntities(class_4516 helper) {
        placeRegisteredBlock(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get(), "gym_controller", GymControllerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(2, 2, 1), ModRegistries.TRAINER_SPAWNER_BLOCK.get(), "trainer_spawner", GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(3, 2, 1), ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get(), "gym_trainer_spawner", GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(4, 2, 1), ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get(), "locked_gym_trainer_spawner", GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(1, 2, 2), ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get(), "gym_leader_spawner", GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(2, 2, 2), ModRegistries.COMPLETION_TRIGGER_BLOCK.get(), "completion_trigger", CompletionTriggerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(3, 2, 2), ModRegistries.GYM_RESET_BLOCK.get(), "gym_reset_block", GymResetEmitterBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(4, 2, 2), ModRegistries.GYM_PUZZLE_BLOCK.get(), "gym_puzzle_block", GymPuzzleBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(1, 2, 3), ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get(), "gym_reward_dispenser", GymRewardDispenserBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(2, 2, 3), ModRegistries.GYM_RESET_TRIGGER_BLOCK.get(), "gym_reset_trigger", GymResetTriggerBlockEntity.class);
        placeRegisteredBlock(helper, new class_2338(3, 2, 3), ModRegistries.GYM_ANCHOR_BLOCK.get(), "gym_anchor", GymAnchorBlockEntity.class);
        helper.method_36036();
    }

    /**
     * Uses the linkedSpawner fixture and checks both halves of the link: the spawner's stored
     * controller position and the controller's TRAINER_SPAWNER entry for the spawner. It then
     * unlinks through GymLinkingOperations and requires that the unlink is accepted, that the
     * spawner forgets the controller and that the controller drops the entry.
     */
    public static void controllerLinkIsBidirectionalAndUnlinksCleanly(class_4516 helper) {
        LinkFixture fixture = linkedSpawner(helper);
        helper.method_56606(fixture.spawner().getLinkedController(), fixture.controllerAbsolute(), "spawner controller position");
        assertControllerLink(helper, fixture, true);

        boolean unlinked = GymLinkingOperations.unlinkBlockFromController(
                helper.method_35943(), fixture.controller(), fixture.spawnerAbsolute(), null);
        helper.method_46226(unlinked, "valid controller unlink was rejected");
        helper.method_46226(fixture.spawner().getLinkedController() == null, "spawner retained its controller after unlink");
        assertControllerLink(helper, fixture, false);
        helper.method_36036();
    }

    /**
     * Puts the leader spawner into its after-loss state by hand, with no battle: the entity is
     * marked defeated and the block is powered. Only then does the controller sync that one
     * position. The first completion check shows that a freshly linked leader in waiting state
     * does not finish the gym. The later checks show that syncBlockStatus alone is enough to move
     * the controller to completed, both in isGymCompleted and in the GYM_STATE block property.
     */
    public static void reconciledLeaderDefeatCompletesGym(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity leader = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        // The controller is initialised before anything is linked to it. linkedSpawner and
        // relinkingChildMovesItBetweenControllers link without this step.
        controller.initializeGym(null);
        class_2338 leaderAbsolute = helper.method_36052(SPAWNER);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, leaderAbsolute,
                        GymLinkedBlock.BlockType.LEADER_SPAWNER, null),
                "leader link was rejected");

        helper.method_49994(controller.isGymCompleted(), "waiting leader completed the gym");
        leader.setTrainerDefeated(true);
        AbstractLockedGymSpawnerBlock.setPowered(helper.method_35943(), leaderAbsolute, true);
        controller.syncBlockStatus(leaderAbsolute);
        helper.method_46226(controller.isGymCompleted(),
                "reconciled defeated leader did not complete the gym");
        helper.method_35987(CONTROLLER, GymControllerBlock.GYM_STATE,
                net.galvalor.brecher_trainers.api.GymState.COMPLETED);
        helper.method_36036();
    }

    /**
     * Builds a link that exists only on the spawner side by calling spawner.linkToController
     * directly instead of GymLinkingOperations, so the controller's list is left untouched.
     * reconcileLoadedControllerLink must report failure and drop the stored controller position,
     * so the spawner does not keep pointing at a controller that does not list it.
     */
    public static void spawnerRejectsOneSidedControllerLink(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        controller.initializeGym(null);
        helper.method_46226(spawner.linkToController(helper.method_36052(CONTROLLER)),
                "could not create one-sided spawner fixture");
        helper.method_49994(spawner.reconcileLoadedControllerLink(GymLinkedBlock.BlockType.TRAINER_SPAWNER),
                "one-sided spawner link was accepted");
        helper.method_46226(spawner.getLinkedController() == null,
                "one-sided spawner link survived reconciliation");
        helper.method_36036();
    }

    /**
     * Links a reset emitter and a puzzle to one controller and solves the puzzle; needsReset is
     * checked first, so resetGym is called on a gym that has something to reset. Right after the
     * reset, the puzzle must be unsolved and the emitter powered with signal 15 on the side
     * queried. In the callback scheduled with delay 2, the emitter must be off and give signal 0,
     * so the reset output is a short pulse rather than a held signal.
     */
    public static void controllerResetPulsesEmitterForOneTick(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        controller.initializeGym(null);
        class_2338 emitterAbsolute = helper.method_36052(SPAWNER);
        class_2338 puzzleAbsolute = helper.method_36052(SECONDARY);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, emitterAbsolute,
                        GymLinkedBlock.BlockType.RESET_BLOCK, null),
                "reset emitter link was rejected");
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        helper.method_46226(controller.needsReset(), "solved puzzle did not make gym resettable");

        helper.method_46226(controller.resetGym(), "controller reset was rejected");
        helper.method_35987(SECONDARY, GymPuzzleBlock.SOLVED, false);
        helper.method_35987(SPAWNER, GymResetEmitterBlock.POWERED, true);
        helper.method_56606(helper.method_35943().method_8320(emitterAbsolute)
                        .method_26195(helper.method_35943(), emitterAbsolute, class_2350.field_11034),
                15, "reset emitter output during pulse");
        // The completion call sits inside this delayed callback, so the test finishes only after
        // the check that the pulse has ended.
        helper.method_36003(2L, () -> {
            helper.method_35987(SPAWNER, GymResetEmitterBlock.POWERED, false);
            helper.method_56606(helper.method_35943().method_8320(emitterAbsolute)
                            .method_26195(helper.method_35943(), emitterAbsolute, class_2350.field_11034),
                    0, "reset emitter output after pulse");
            helper.method_36036();
        });
    }

    /**
     * Holds a reset epoch for the gym through GymRegistrySavedData.beginReset before the trigger
     * is powered, so the trigger's own reset request is expected to be refused. The puzzle staying
     * solved shows that no reset ran, and getLastTriggerTime staying 0 shows that a refused reset
     * does not start the trigger's cooldown. The epoch is released in finally so the registry does
     * not keep the gym marked as resetting after the test.
     */
    public static void resetTriggerDoesNotCooldownWhenResetIsRejected(class_4516 helper) {
        // Neighbouring cell of the trigger. The block placed here later is what powers the
        // trigger, as the POWERED check right after placing it shows.
        class_2338 powerPos = SPAWNER.method_10078();
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_TRIGGER_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        GymResetTriggerBlockEntity trigger = requireBlockEntity(
                helper, SPAWNER, GymResetTriggerBlockEntity.class);
        controller.initializeGym(null);
        class_2338 triggerAbsolute = helper.method_36052(SPAWNER);
        class_2338 puzzleAbsolute = helper.method_36052(SECONDARY);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, triggerAbsolute,
                        GymLinkedBlock.BlockType.RESET_TRIGGER, null),
                "reset trigger link was rejected");
        // A two-sided link made through GymLinkingOperations also sets the trigger's LINKED
        // property. resetTriggerRejectsOneSidedControllerLink later relies on this property
        // turning false.
        helper.method_35987(SPAWNER, GymResetTriggerBlock.LINKED, true);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);

        GymRegistrySavedData manager = GymRegistrySavedData.get(helper.method_35943());
        // A negative epoch means beginReset would not start a reset. A non-negative value means
        // this test now holds the reset that the trigger will collide with.
        long epoch = manager.beginReset(controller.getGymUUID());
        helper.method_46226(epoch >= 0L, "could not acquire reset epoch for fixture");
        try {
            place(helper, powerPos, class_2246.field_10002.method_9564());
            helper.method_35987(SPAWNER, GymResetTriggerBlock.POWERED, true);
            helper.method_35987(SECONDARY, GymPuzzleBlock.SOLVED, true);
            helper.method_56606(trigger.getLastTriggerTime(), 0L,
                    "rejected reset incorrectly started trigger cooldown");
        } finally {
            manager.endReset(controller.getGymUUID(), epoch);
        }
        helper.method_36036();
    }

    /**
     * Links the trigger to the controller from the trigger side only and confirms that the
     * controller does not list it. A solved puzzle is linked properly and the trigger is then
     * powered. On activation the trigger must detect the missing back-link. It drops its
     * controller reference and LINKED turns false. The puzzle stays solved because no reset ran,
     * and the last trigger time stays 0, so no cooldown starts.
     */
    public static void resetTriggerRejectsOneSidedControllerLink(class_4516 helper) {
        class_2338 powerPos = SPAWNER.method_10078();
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_TRIGGER_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(
                helper, CONTROLLER, GymControllerBlockEntity.class);
        GymResetTriggerBlockEntity trigger = requireBlockEntity(
                helper, SPAWNER, GymResetTriggerBlockEntity.class);
        controller.initializeGym(null);
        class_2338 controllerAbsolute = helper.method_36052(CONTROLLER);
        class_2338 triggerAbsolute = helper.method_36052(SPAWNER);
        class_2338 puzzleAbsolute = helper.method_36052(SECONDARY);

        helper.method_46226(trigger.linkToController(controllerAbsolute),
                "could not create one-sided reset-trigger fixture");
        // LINKED is forced true on the block here so that the later false value can only come from
        // the trigger's own check during activation, not from the fixture.
        helper.method_35987(SPAWNER, GymResetTriggerBlock.LINKED, true);
        helper.method_49994(hasControllerLink(controller, triggerAbsolute),
                "one-sided fixture unexpectedly mutated the controller");
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        place(helper, powerPos, class_2246.field_10002.method_9564());

        helper.method_35987(SPAWNER, GymResetTriggerBlock.POWERED, true);
        helper.method_35987(SPAWNER, GymResetTriggerBlock.LINKED, false);
        helper.method_35987(SECONDARY, GymPuzzleBlock.SOLVED, true);
        helper.method_46226(trigger.getLinkedController() == null,
                "stale reset-trigger controller reference survived activation");
        helper.method_56606(trigger.getLastTriggerTime(), 0L,
                "rejected one-sided link incorrectly started cooldown");
        helper.method_36036();
    }

    /**
     * TRAINER_SPAWNER_BLOCK is the standalone variant. The linking operation must refuse it even
     * when asked to link it as TRAINER_SPAWNER type, and the controller's linked list must stay
     * empty.
     */
    public static void standaloneSpawnerCannotLinkToController(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        boolean linked = GymLinkingOperations.linkBlockToController(
                helper.method_35943(), controller, helper.method_36052(SPAWNER),
                GymLinkedBlock.BlockType.TRAINER_SPAWNER, null);
        helper.method_49994(linked, "standalone spawner was accepted as a gym component");
        helper.method_46226(controller.getLinkedBlocks().isEmpty(), "rejected standalone link mutated the controller");
        helper.method_36036();
    }

    /**
     * clearActiveTrainerIfOwned clears the spawner's linkage only for the exact pair of trainer ID
     * and mob UUID that the spawner holds. A call with the right ID but a different UUID, or a
     * null UUID, stands for a battle ending for an older trainer after a replacement was linked.
     * Both calls must return false and leave ID and UUID intact. The exact pair then clears both
     * fields.
     */
    public static void staleBattleCleanupPreservesReplacementTrainer(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        // Builds an ID of the form gym_trainer:x_y_z from the spawner's absolute coordinates, for
        // example gym_trainer:103_2_51. The test only needs the same string to be passed back to
        // the cleanup calls.
        String replacementId = "gym_trainer:" + helper.method_36052(SPAWNER).method_10263()
                + "_" + helper.method_36052(SPAWNER).method_10264()
                + "_" + helper.method_36052(SPAWNER).method_10260();
        UUID replacementUuid = UUID.randomUUID();
        spawner.setLinkedTrainerId(replacementId);
        spawner.setLinkedTrainerMobUUID(replacementUuid);

        helper.method_49994(spawner.clearActiveTrainerIfOwned(replacementId, UUID.randomUUID()),
                "stale trainer UUID cleared replacement linkage");
        helper.method_49994(spawner.clearActiveTrainerIfOwned(replacementId, null),
                "missing trainer UUID cleared replacement linkage");
        helper.method_56606(spawner.getLinkedTrainerId(), replacementId,
                "replacement trainer ID after stale cleanup");
        helper.method_56606(spawner.getLinkedTrainerMobUUID(), replacementUuid,
                "replacement trainer UUID after stale cleanup");

        helper.method_46226(spawner.clearActiveTrainerIfOwned(replacementId, replacementUuid),
                "current trainer cleanup was rejected");
        helper.method_46226(spawner.getLinkedTrainerId() == null,
                "current trainer ID survived cleanup");
        helper.method_46226(spawner.getLinkedTrainerMobUUID() == null,
                "current trainer UUID survived cleanup");
        helper.method_36036();
    }

    /**
     * tryReserveSpawn works as a single-slot latch. On an idle spawner the first call succeeds and
     * a second fails until clearSpawnReservation. The defeated flag and a linked trainer ID then
     * each block a reservation on their own. Each condition is undone before the next one is set,
     * so every refusal can be traced to one cause. The final reservation is cleared so the spawner
     * ends idle.
     */
    public static void trainerSpawnReservationHonorsLifecycleLatches(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);

        helper.method_46226(spawner.tryReserveSpawn(), "idle spawner rejected its first spawn reservation");
        helper.method_49994(spawner.tryReserveSpawn(), "spawner accepted two simultaneous spawn reservations");
        spawner.clearSpawnReservation();

        spawner.setTrainerDefeated(true);
        helper.method_49994(spawner.tryReserveSpawn(),
                "defeated spawner reserved a replacement before cooldown/reset");
        spawner.setTrainerDefeated(false);

        spawner.setLinkedTrainerId("standalone_trainer_0_0_0_1");
        helper.method_49994(spawner.tryReserveSpawn(),
                "linked spawner reserved a second active trainer");
        // clearActiveTrainer removes the linked ID set above, which is what makes the spawner
        // reservable again in the next check.
        spawner.clearActiveTrainer();

        helper.method_46226(spawner.tryReserveSpawn(),
                "cleared spawner did not become reservable again");
        spawner.clearSpawnReservation();
        helper.method_36036();
    }

    /**
     * The spawner is already linked to a replacement trainer (suffix _2) when
     * cleanupOnStandaloneDefeat reports a victory for an older trainer (suffix _1). Because the
     * reported ID does not match the linked one, the spawner must not become defeated, must not
     * start its standalone cooldown and must keep the replacement's ID and UUID. The stale trainer
     * entity itself is still expected to be removed.
     */
    public static void staleStandaloneVictoryPreservesReplacementTrainer(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        String replacementId = "standalone_trainer_3_2_1_2";
        UUID replacementUuid = UUID.randomUUID();
        spawner.setLinkedTrainerId(replacementId);
        spawner.setLinkedTrainerMobUUID(replacementUuid);

        var staleTrainer = net.galvalor.brecher_trainers.registry.ModRegistries
                .BRECHER_TRAINER_ENTITY.get().method_5883(helper.method_35943());
        helper.method_46226(staleTrainer != null, "could not create stale trainer fixture");
        String staleId = "standalone_trainer_3_2_1_1";
        staleTrainer.setTrainerId(staleId);

        net.galvalor.brecher_trainers.trainer.TrainerLifecycle.cleanupOnStandaloneDefeat(
                helper.method_35943(), staleId, staleTrainer, spawner);

        helper.method_49994(spawner.isTrainerDefeated(),
                "stale standalone victory defeated the replacement spawner");
        helper.method_49994(spawner.isStandaloneCooldownActive(),
                "stale standalone victory started the replacement cooldown");
        helper.method_56606(spawner.getLinkedTrainerId(), replacementId,
                "stale standalone victory cleared replacement trainer ID");
        helper.method_56606(spawner.getLinkedTrainerMobUUID(), replacementUuid,
                "stale standalone victory cleared replacement trainer UUID");
        helper.method_46226(staleTrainer.method_31481(),
                "stale standalone victory left its old trainer entity alive");
        helper.method_36036();
    }

    /**
     * The spawner's stored mob UUID points at a live trainer whose trainer ID differs from the
     * spawner's linked ID, a linkage that does not agree with itself. reset must clear both
     * linkage fields but leave that trainer in the level, because the UUID alone does not make the
     * trainer the spawner's own. The fixture trainer was really added to the level, so it is
     * discarded before completion.
     */
    public static void staleResetLinkPreservesUnrelatedTrainer(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        var unrelatedTrainer = net.galvalor.brecher_trainers.registry.ModRegistries
                .BRECHER_TRAINER_ENTITY.get().method_5883(helper.method_35943());
        helper.method_46226(unrelatedTrainer != null, "could not create unrelated trainer fixture");
        unrelatedTrainer.setTrainerId("standalone_trainer_8_8_8_1");
        unrelatedTrainer.method_5814(helper.method_36052(SECONDARY).method_10263() + 0.5d,
                helper.method_36052(SECONDARY).method_10264(),
                helper.method_36052(SECONDARY).method_10260() + 0.5d);
        helper.method_46226(helper.method_35943().method_8649(unrelatedTrainer),
                "could not add unrelated trainer fixture");

        spawner.setLinkedTrainerId("standalone_trainer_3_2_1_2");
        spawner.setLinkedTrainerMobUUID(unrelatedTrainer.method_5667());
        spawner.reset();

        helper.method_49994(unrelatedTrainer.method_31481(),
                "reset discarded a trainer not owned by the spawner linkage");
        helper.method_46226(spawner.getLinkedTrainerId() == null,
                "reset retained corrupt trainer ID linkage");
        helper.method_46226(spawner.getLinkedTrainerMobUUID() == null,
                "reset retained corrupt trainer UUID linkage");
        unrelatedTrainer.method_31472();
        helper.method_36036();
    }

    /**
     * heldItems is read as a priority list. The first registered candidate wins, a bare id is read
     * in the cobblemon namespace, and with no registered candidate the Pokemon holds nothing,
     * which heldItemOf returns as "". In the first case, mega_showdown:audinite is skipped and
     * leftovers is chosen; the third case shows that audinite is not registered in this
     * environment.
     */
    public static void trainerHeldItemsResolveLikeRct(class_4516 helper) {
        helper.method_56606(heldItemOf(List.of("mega_showdown:audinite", "leftovers")), "cobblemon:leftovers",
                "first registered fallback");
        helper.method_56606(heldItemOf(List.of("life_orb")), "cobblemon:life_orb",
                "bare id defaults to cobblemon");
        helper.method_56606(heldItemOf(List.of("mega_showdown:audinite")), "",
                "no registered candidate holds nothing");
        helper.method_36036();
    }

    /**
     * Makes a battle copy of the item-holding Magikarp and hands it to a
     * BrecherTrainerBattleActor. Death drops then run on three Pokemon: the copy's original, its
     * effected Pokemon, and a fresh copy of the effected one. Each runs twice, once with the
     * overriding one-item table and once with the species table. The copies must still hold their
     * item, yet no held, override or species loot may appear, so the marking has to carry over
     * even to a copy of a copy.
     */
    public static void trainerPokemonNeverDropBattleLoot(class_4516 helper) {
        Pokemon pokemon = lootTestPokemon();
        BattlePokemon battlePokemon = BattlePokemon.Companion.safeCopyOf(pokemon);
        var trainer = (net.galvalor.brecher_trainers.entity.BrecherTrainerEntity)
                Services.platform().createTrainerEntity(helper.method_35943());
        // The actor is built and not stored. The checks below rely on what its construction does
        // to the battle Pokemon.
        new net.galvalor.brecher_trainers.trainer.BrecherTrainerBattleActor(trainer,
                List.of(battlePokemon), new SimpleJavaBattleAi(GymBattleConfig.defaults()));
        for (Pokemon copy : List.of(battlePokemon.getOriginalPokemon(),
                battlePokemon.getEffectedPokemon(),
                BattlePokemon.Companion.safeCopyOf(battlePokemon.getEffectedPokemon()).getEffectedPokemon())) {
            helper.method_49994(copy.heldItem().method_7960(), "trainer lost its battle held item");
            invokePokemonDeathDrops(helper, copy, true);
            invokePokemonDeathDrops(helper, copy, false);
        }
        helper.method_56606(lootTestItemCount(helper, class_1802.field_8477), 0, "trainer Pokemon dropped its held item");
        helper.method_56606(lootTestItemCount(helper, class_1802.field_8687), 0, "trainer Pokemon dropped overridden wild loot");
        helper.method_56606(lootTestItemCount(helper, class_1802.field_8209), 0, "trainer Pokemon dropped species loot");
        helper.method_36036();
    }

    /**
     * Control case for the trainer test. Two fresh, unmarked Magikarp run death drops, one with
     * the override table and one with the species table. Each drops its held item, giving a count
     * of 2. Only the override run adds the single override item, giving 1. Species loot must be
     * non-zero. Without this case, the zero counts in the trainer test would also pass if death
     * drops failed for every Pokemon.
     */
    public static void wildPokemonStillDropHeldItemsAndLoot(class_4516 helper) {
        invokePokemonDeathDrops(helper, lootTestPokemon(), true);
        invokePokemonDeathDrops(helper, lootTestPokemon(), false);

        helper.method_56606(lootTestItemCount(helper, class_1802.field_8477), 2,
                "wild Pokemon did not drop its held item");
        helper.method_56606(lootTestItemCount(helper, class_1802.field_8687), 1,
                "wild Pokemon did not drop overridden wild loot");
        helper.method_46226(lootTestItemCount(helper, class_1802.field_8209) > 0,
                "wild Magikarp did not drop its guaranteed species loot");
        helper.method_36036();
    }

    /**
     * Scales a level-80 party Pokemon to 50 and requires a distinct object flagged as a battle
     * clone. Problems are collected in a list and compared with an empty list once, so a failure
     * reports every broken protection together instead of stopping at the first. The original is
     * checked last: its capture flag, level 80 and held item must be unchanged, showing that the
     * scaler worked on a copy.
     */
    public static void scaledPlayerCopiesCannotBeCapturedOrDropLoot(class_4516 helper) {
        Pokemon original = ownedLootTestPokemon(UUID.randomUUID());
        Pokemon scaled = net.galvalor.brecher_trainers.battle.PokemonScaler
                .scaleToLevel(original, 50, helper.method_35943().method_30349());
        helper.method_46226(scaled != original && scaled.isBattleClone(), "fixture was not scaled");

        var entity = lootTestEntity(helper, scaled);
        var problems = new java.util.ArrayList<String>();
        if (UncatchableProperty.INSTANCE.isCatchable(entity)) {
            problems.add("scaled player copy is catchable");
        }
        // Only the overriding-drop run is made here, so the species-loot count is not part of this
        // test.
        invokePokemonDeathDrops(helper, scaled, true);
        if (lootTestItemCount(helper, class_1802.field_8477) != 0) {
            problems.add("scaled player copy drops its duplicated held item");
        }
        if (lootTestItemCount(helper, class_1802.field_8687) != 0) {
            problems.add("scaled player copy drops wild loot");
        }
        helper.method_56606(problems, List.of(), "scaled player copy protections");

        helper.method_49994(original.isUncatchable(), "scaling changed the original capture flag");
        helper.method_56606(original.getLevel(), 80, "scaling changed the original level");
        helper.method_46226(original.heldItem().method_31574(class_1802.field_8477),
                "original lost its held item");
        helper.method_36036();
    }

    /**
     * For a trainer battle copy and a scaled player copy, both directions of persistence are
     * checked. The copy's entity must not be savable, and an ordinary entity that loads the copy's
     * NBT must end up removed. A plain safeCopyOf clone that neither an actor nor the scaler has
     * touched must still be savable. This shows that the block depends on this mod's marking, not
     * on clone status alone.
     */
    public static void temporaryPokemonNeverSaveOrLoad(class_4516 helper) {
        BattlePokemon trainerPokemon = BattlePokemon.Companion.safeCopyOf(lootTestPokemon());
        var trainer = (net.galvalor.brecher_trainers.entity.BrecherTrainerEntity)
                Services.platform().createTrainerEntity(helper.method_35943());
        new net.galvalor.brecher_trainers.trainer.BrecherTrainerBattleActor(trainer,
                List.of(trainerPokemon), new SimpleJavaBattleAi(GymBattleConfig.defaults()));
        Pokemon scaled = net.galvalor.brecher_trainers.battle.PokemonScaler
                .scaleToLevel(ownedLootTestPokemon(UUID.randomUUID()), 50,
                        helper.method_35943().method_30349());

        var problems = new java.util.ArrayList<String>();
        for (Pokemon pokemon : List.of(trainerPokemon.getEffectedPokemon(), scaled)) {
            String side = pokemon == scaled ? "scaled player" : "trainer";
            var entity = lootTestEntity(helper, pokemon);
            entity.method_5971();
            if (entity.method_31746()) {
                problems.add(side + " copy can save to the world");
            }
            // The tag is written from the copy even though saving is refused, and is then loaded
            // into a fresh unmarked Magikarp entity. Any removal after loading can therefore only
            // come from data carried in the tag.
            var tag = new class_2487();
            entity.method_5647(tag);

            var loaded = lootTestEntity(helper, lootTestPokemon());
            loaded.method_5651(tag);
            if (!loaded.method_31481()) {
                problems.add(side + " copy survives loading from disk");
            }
            // The loading entity is discarded after the check so it does not outlive the loop
            // iteration.
            loaded.method_31472();
        }

        var foreignClone = lootTestEntity(helper,
                BattlePokemon.Companion.safeCopyOf(lootTestPokemon()).getEffectedPokemon());
        foreignClone.method_5971();
        helper.method_46226(foreignClone.method_31746(),
                "blocked another mod's unmarked clone");
        helper.method_56606(problems, List.of(), "temporary Pokemon persistence protections");
        helper.method_36036();
    }

    /**
     * Scaling leaves the copy with no owner UUID, which the first check confirms, so disconnect
     * cleanup has to work from the UUID registered through registerClones. After registration and
     * adding the entity to the level, the tracked count must be exactly two above the starting
     * count. onPlayerTransientCloneCleanup must then remove the entity and bring the count back to
     * the start. The finally block discards the entity and clears the player's clones even when a
     * check fails.
     */
    public static void ownerlessScaledCopiesAreRemovedOnDisconnect(class_4516 helper) {
        var player = helper.method_36021(class_1934.field_9215);
        Pokemon original = ownedLootTestPokemon(player.method_5667());
        Pokemon scaled = net.galvalor.brecher_trainers.battle.PokemonScaler
                .scaleToLevel(original, 50, helper.method_35943().method_30349());
        helper.method_46226(scaled.getOwnerUUID() == null,
                "fixture unexpectedly retained Cobblemon storage ownership");
        var entity = lootTestEntity(helper, scaled);
        // The starting count is read first so the checks measure only this test's entries,
        // whatever other tests left tracked.
        int before = CommonCobblemonEvents.getTrackedCloneCount();
        try {
            CommonCobblemonEvents.registerClones(player.method_5667(), java.util.Set.of(scaled.getUuid()));
            helper.method_35943().method_8649(entity);
            var problems = new java.util.ArrayList<String>();
            if (CommonCobblemonEvents.getTrackedCloneCount() != before + 2) {
                problems.add("ownerless clone entity was not tracked on join");
            }
            CommonCobblemonEvents.onPlayerTransientCloneCleanup(player);
            if (!entity.method_31481()) {
                problems.add("disconnect left the scaled clone entity alive");
            }
            helper.method_56606(problems, List.of(), "scaled player disconnect cleanup");
            helper.method_56606(CommonCobblemonEvents.getTrackedCloneCount(), before,
                    "disconnect retained tracking entries");
        } finally {
            entity.method_31472();
            CommonCobblemonEvents.clearClones(player.method_5667());
        }
        helper.method_36036();
    }

    /**
     * Level-80 Magikarp loot subject added to a new PlayerPartyStore for the given UUID. The
     * scaling tests use the level 80 to show that scaling to 50 did not touch the original.
     */
    private static Pokemon ownedLootTestPokemon(UUID owner) {
        Pokemon pokemon = lootTestPokemon();
        pokemon.setLevel(80);
        new PlayerPartyStore(owner).add(pokemon);
        return pokemon;
    }

    /**
     * Uses a Miltank with the forced mooshtank aspect, which reacts to the item the player holds.
     * A trainer battle copy, given a battle ID and a busy lock, must leave the player's hand item
     * unchanged; the message calls the blocked result soup. A wild Mooshtank with the same setup
     * must still convert the hand item. This shows that the interaction works in this environment
     * and that the refusal is specific to the battle copy.
     */
    public static void temporaryPokemonCannotYieldInteractionItems(class_4516 helper) {
        Pokemon original = new net.galvalor.brecher_trainers.trainer.TrainerPokemon(
                "cobblemon:miltank", 50, null, null, List.of(), Map.of(), (String) null).create(null);
        original.setForcedAspects(java.util.Set.of("mooshtank"));
        BattlePokemon copy = BattlePokemon.Companion.safeCopyOf(original);
        var trainer = (net.galvalor.brecher_trainers.entity.BrecherTrainerEntity)
                Services.platform().createTrainerEntity(helper.method_35943());
        new net.galvalor.brecher_trainers.trainer.BrecherTrainerBattleActor(
                trainer, List.of(copy), new SimpleJavaBattleAi(GymBattleConfig.defaults()));
        var entity = lootTestEntity(helper, copy.getEffectedPokemon());
        // The battle ID and the busy lock make the copy look engaged in a battle, so the
        // interaction is tried on an active battle copy rather than an idle one.
        entity.setBattleId(UUID.randomUUID());
        entity.getBusyLocks().add(UUID.randomUUID());

        var player = helper.method_36021(class_1934.field_9215);
        player.method_6122(class_1268.field_5808, new class_1799(class_1802.field_8428));
        entity.method_5992(player, class_1268.field_5808);
        helper.method_46226(player.method_6047().method_31574(class_1802.field_8428),
                "trainer battle copy produced soup through a world interaction");

        Pokemon wildPokemon = new net.galvalor.brecher_trainers.trainer.TrainerPokemon(
                "cobblemon:miltank", 50, null, null, List.of(), Map.of(), (String) null).create(null);
        wildPokemon.setForcedAspects(java.util.Set.of("mooshtank"));
        var wild = lootTestEntity(helper, wildPokemon);
        wild.method_5992(player, class_1268.field_5808);
        helper.method_46226(player.method_6047().method_31574(class_1802.field_8208),
                "ordinary wild Mooshtank interaction was blocked");
        helper.method_36036();
    }

    /**
     * Wraps a Pokemon in a Cobblemon PokemonEntity positioned at relative cell (2,2,2) without
     * adding it to the level; callers that need it in the level add it themselves. The loot,
     * persistence and interaction tests all build their subjects here.
     */
    private static PokemonEntity lootTestEntity(class_4516 helper, Pokemon pokemon) {
        var entity = new PokemonEntity(helper.method_35943(), pokemon,
                com.cobblemon.mod.common.CobblemonEntities.POKEMON);
        entity.method_33574(class_243.method_24953(helper.method_36052(new class_2338(2, 2, 2))));
        return entity;
    }

    /**
     * Level-5 Magikarp holding minecraft:diamond, built through TrainerPokemon.create(null). The
     * held item is what the drop counts look for, and the species is one whose species loot the
     * wild test requires to be non-empty.
     */
    private static Pokemon lootTestPokemon() {
        return new net.galvalor.brecher_trainers.trainer.TrainerPokemon(
                "cobblemon:magikarp", 5, null, null, List.of(),
                Map.of(), "minecraft:diamond").create(null);
    }

    /**
     * Runs the server delegate's death-drop routine directly on a fresh entity instead of killing
     * it, so no damage or battle code is involved. The Pokemon loot game rule is checked first:
     * with it off, nothing would drop, and the zero-drop checks in the trainer tests would pass
     * for the wrong reason. With overrideDrops, a table with one entry of quantity 1 at 100
     * percent replaces the species drops.
     */
    private static void invokePokemonDeathDrops(class_4516 helper,
                                                 Pokemon pokemon,
                                                 boolean overrideDrops) {
        helper.method_46226(helper.method_35943().method_8450().method_8355(
                        CobblemonGameRules.DO_POKEMON_LOOT),
                "Pokemon loot must be enabled for the regression fixture");
        PokemonEntity entity = lootTestEntity(helper, pokemon);
        if (overrideDrops) {
            DropTable drops = new DropTable();
            var entry = new com.cobblemon.mod.common.api.drop.ItemDropEntry();
            entry.setItem(class_7923.field_41178.method_10221(class_1802.field_8687));
            entry.setPercentage(100.0f);
            entry.setQuantity(1);
            drops.getEntries().add(entry);
            entity.setDrops(drops);
        }

        // The delegate is cast to the server implementation because doDeathDrops is called on it
        // directly, and the test runs on the server level.
        PokemonServerDelegate delegate = (PokemonServerDelegate) (Object) entity.getDelegate();
        delegate.doDeathDrops();
    }

    /**
     * Sums stack counts, not entity counts, over matching item stacks. Two drops of one item and
     * one drop of a two-item stack both give 2.
     */
    private static int lootTestItemCount(class_4516 helper, class_1792 item) {
        return helper.method_56208(class_1299.field_6052).stream()
                .map(class_1542::method_6983)
                .filter(stack -> stack.method_31574(item))
                .mapToInt(class_1799::method_7947)
                .sum();
    }

    /**
     * Builds a level-50 Pikachu with the given heldItems list and returns the registry id of the
     * item it ends up holding, or "" when it holds nothing, so callers compare plain strings.
     */
    private static String heldItemOf(java.util.List<String> heldItems) {
        var pokemon = new net.galvalor.brecher_trainers.trainer.TrainerPokemon(
                "cobblemon:pikachu", 50, null, null, null, null, java.util.List.of(),
                java.util.Map.of(), java.util.Map.of(), heldItems, java.util.Set.of()).create(null);
        return pokemon.heldItem().method_7960() ? ""
                : class_7923.field_41178
                        .method_10221(pokemon.heldItem().method_7909()).toString();
    }

    /**
     * saveRecoveryData writes roster, name, battle config and spawner position into the trainer's
     * persistent data. Three keys are read back: the schema version must be 2, the stored battle
     * config must decode through GymBattleConfig.fromNbt to a config equal to the original, and
     * the team JSON must mention garchomp. The config uses non-default bag settings (MAX_3 mode,
     * two hyper potions), so the equality fails if either is lost on save.
     */
    public static void dynamicTrainerRecoverySnapshotPreservesRules(class_4516 helper) {
        var trainer = (net.galvalor.brecher_trainers.entity.BrecherTrainerEntity)
                net.galvalor.brecher_trainers.registry.ModRegistries.BRECHER_TRAINER_ENTITY.get()
                        .method_5883(helper.method_35943());
        helper.method_46226(trainer != null, "could not create trainer recovery fixture");
        var config = GymBattleConfig.competitive()
                .withBagItemMode(net.galvalor.brecher_trainers.config.BagItemMode.MAX_3)
                .withBagItems(List.of(BagItemEntry.of("cobblemon:hyper_potion", 2)));
        var roster = List.of(new net.galvalor.brecher_trainers.trainer.TrainerPokemon(
                "cobblemon:garchomp", 50, null, null, List.of("earthquake"),
                Map.of("atk", 252), "cobblemon:choicescarf"));

        GymTrainerSpawner.saveRecoveryData(
                trainer, roster, "Restarted Trainer", config, helper.method_36052(SPAWNER));

        var data = Services.platform().getEntityPersistentData(trainer);
        helper.method_56606(data.method_10550("brecher_trainers_schema_version"), 2,
                "dynamic trainer recovery schema");
        helper.method_56606(GymBattleConfig.fromNbt(
                        data.method_10562("brecher_trainers_battle_config")),
                config, "dynamic trainer recovery battle config");
        helper.method_46226(data.method_10558("brecher_trainers_team_json").contains("garchomp"),
                "dynamic trainer recovery roster was not persisted");
        helper.method_36036();
    }

    /**
     * Starts from a locked spawner whose block state is both POWERED and UNLOCKED and whose entity
     * records incoming redstone and a defeated trainer. reset must clear all four. The two block
     * properties and the two entity flags are set separately because they are kept in different
     * places, and the test requires reset to clear both places.
     */
    public static void lockedSpawnerResetClearsEveryRedstoneLatch(class_4516 helper) {
        var latchedState = ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get().method_9564()
                .method_11657(AbstractGymSpawnerBlock.POWERED, true)
                .method_11657(AbstractLockedGymSpawnerBlock.UNLOCKED, true);
        place(helper, SPAWNER, latchedState);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        spawner.setReceivingRedstonePower(true);
        spawner.setTrainerDefeated(true);

        spawner.reset();

        helper.method_35987(SPAWNER, AbstractGymSpawnerBlock.POWERED, false);
        helper.method_35987(SPAWNER, AbstractLockedGymSpawnerBlock.UNLOCKED, false);
        helper.method_49994(spawner.isReceivingRedstonePower(),
                "reset retained the incoming-redstone latch");
        helper.method_49994(spawner.isTrainerDefeated(), "reset retained the defeated latch");
        helper.method_36036();
    }

    /**
     * isChallengePacketTarget is tested on the default state of four spawner variants. Only the
     * plain gym trainer spawner qualifies; the standalone, locked and leader variants are refused.
     */
    public static void challengePacketsTargetOnlyPlainGymSpawners(class_4516 helper) {
        helper.method_46226(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564()),
                "plain gym spawner was rejected as a challenge target");
        helper.method_49994(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.TRAINER_SPAWNER_BLOCK.get().method_9564()),
                "standalone spawner accepted the gym challenge packet");
        helper.method_49994(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get().method_9564()),
                "locked spawner accepted the gym challenge packet");
        helper.method_49994(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get().method_9564()),
                "leader spawner accepted the gym challenge packet");
        helper.method_36036();
    }

    /**
     * A Pending preview records the trainer UUID, an id string, the spawner position, the
     * dimension and Long.MAX_VALUE. resolvePreviewedTrainer must return the trainer only when the
     * requester is close enough (2 blocks away passes, 20 fails), the UUID names a trainer in the
     * level, a spawner stands at the recorded position (SECONDARY has none) and the trainer has
     * not been discarded. Each refusal case changes exactly one of these from the passing case.
     */
    public static void previewedChallengeResolvesOnlyAPresentTrainerInReach(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        requireBlockEntity(helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        class_3218 level = helper.method_35943();
        var trainer = net.galvalor.brecher_trainers.registry.ModRegistries.BRECHER_TRAINER_ENTITY
                .get().method_5883(level);
        helper.method_46226(trainer != null, "could not create trainer fixture");
        class_243 trainerPos = helper.method_35978(new class_243(3.5, 2.0, 3.5));
        trainer.method_24203(trainerPos.field_1352, trainerPos.field_1351, trainerPos.field_1350);
        level.method_8649(trainer);
        class_2960 dimension = level.method_27983().method_29177();
        // Requester position 2 blocks from the trainer along one axis, for the passing case; the
        // out-of-reach case adds 20 along another axis instead.
        class_243 near = trainerPos.method_1031(0.0, 0.0, 2.0);
        var previewed = new net.galvalor.brecher_trainers.trainer.PreviewedChallenges.Pending(
                trainer.method_5667(), "id", helper.method_36052(SPAWNER), dimension, Long.MAX_VALUE);

        var resolved = GymTrainerSpawner.resolvePreviewedTrainer(level, near, previewed);
        helper.method_46226(resolved != null && resolved.trainer().getUuid().equals(trainer.method_5667()),
                "locked-spawner trainer in reach was not resolved");
        helper.method_46226(GymTrainerSpawner.resolvePreviewedTrainer(
                        level, trainerPos.method_1031(20.0, 0.0, 0.0), previewed) == null,
                "out-of-reach trainer was resolved");
        helper.method_46226(GymTrainerSpawner.resolvePreviewedTrainer(level, near,
                        new net.galvalor.brecher_trainers.trainer.PreviewedChallenges.Pending(
                                UUID.randomUUID(), "id", helper.method_36052(SPAWNER),
                                dimension, Long.MAX_VALUE)) == null,
                "missing trainer was resolved");
        helper.method_46226(GymTrainerSpawner.resolvePreviewedTrainer(level, near,
                        new net.galvalor.brecher_trainers.trainer.PreviewedChallenges.Pending(
                                trainer.method_5667(), "id", helper.method_36052(SECONDARY),
                                dimension, Long.MAX_VALUE)) == null,
                "trainer was resolved without a spawner at the previewed position");
        trainer.method_31472();
        helper.method_46226(GymTrainerSpawner.resolvePreviewedTrainer(level, near, previewed) == null,
                "discarded trainer was resolved");
        helper.method_36036();
    }

    /**
     * Gives a puzzle and a gym spawner output links to a completion trigger and a reward dispenser
     * from the source side only, then fires each notification. Since the targets never recorded
     * these sources, each notify call must drop its link instead of delivering to it. All four
     * output lists end empty, the trigger stays unpowered and the dispenser stays READY.
     */
    public static void spawnerAndPuzzlePruneOneSidedOutputs(class_4516 helper) {
        class_2338 puzzlePos = CONTROLLER;
        class_2338 spawnerPos = SPAWNER;
        class_2338 triggerPos = SECONDARY;
        class_2338 dispenserPos = new class_2338(3, 2, 3);
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        place(helper, spawnerPos, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        place(helper, triggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, dispenserPos, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());

        GymPuzzleBlockEntity puzzle = requireBlockEntity(
                helper, puzzlePos, GymPuzzleBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, spawnerPos, GymTrainerSpawnerBlockEntity.class);
        class_2338 triggerAbsolute = helper.method_36052(triggerPos);
        class_2338 dispenserAbsolute = helper.method_36052(dispenserPos);
        helper.method_46226(puzzle.linkToCompletionTrigger(triggerAbsolute),
                "could not create puzzle one-sided trigger fixture");
        helper.method_46226(puzzle.linkToDispenser(dispenserAbsolute),
                "could not create puzzle one-sided dispenser fixture");
        helper.method_46226(spawner.linkToCompletionTrigger(triggerAbsolute),
                "could not create spawner one-sided trigger fixture");
        helper.method_46226(spawner.linkToDispenser(dispenserAbsolute),
                "could not create spawner one-sided dispenser fixture");

        puzzle.notifyCompletionTriggers(true);
        puzzle.notifyLinkedDispensers(true);
        spawner.notifyLinkedCompletionTriggers();
        spawner.notifyLinkedDispensers();

        helper.method_46226(puzzle.getLinkedCompletionTriggers().isEmpty(),
                "puzzle retained one-sided trigger output");
        helper.method_46226(puzzle.getLinkedDispensers().isEmpty(),
                "puzzle retained one-sided dispenser output");
        helper.method_46226(spawner.getLinkedCompletionTriggers().isEmpty(),
                "spawner retained one-sided trigger output");
        helper.method_46226(spawner.getLinkedDispensers().isEmpty(),
                "spawner retained one-sided dispenser output");
        helper.method_35987(triggerPos, CompletionTriggerBlock.POWERED, false);
        helper.method_35987(dispenserPos, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.method_36036();
    }

    /**
     * Two triggers share the same two sources, a puzzle and a gym spawner. The first is in its
     * default mode, which behaves as ANY below; the second is placed in ALL mode. Only the first
     * is linked to a controller, so its controller status can be watched as its mode changes.
     * Later steps check output sides, a late source added to a satisfied ALL trigger, and a new
     * trigger linked to an already solved source.
     */
    public static void completionTriggerModesRequireExpectedSources(class_4516 helper) {
        class_2338 anyTriggerPos = new class_2338(2, 2, 1);
        class_2338 allTriggerPos = new class_2338(2, 2, 3);
        class_2338 controllerPos = new class_2338(4, 2, 4);
        place(helper, anyTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, allTriggerPos,
                ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564()
                        .method_11657(CompletionTriggerBlock.MODE,
                                CompletionTriggerBlock.TriggerMode.ALL));
        place(helper, controllerPos, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        class_2338 firstSourcePos = new class_2338(1, 2, 2);
        class_2338 secondSourcePos = new class_2338(3, 2, 2);
        place(helper, firstSourcePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        place(helper, secondSourcePos, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());

        CompletionTriggerBlockEntity anyTrigger = requireBlockEntity(
                helper, anyTriggerPos, CompletionTriggerBlockEntity.class);
        CompletionTriggerBlockEntity allTrigger = requireBlockEntity(
                helper, allTriggerPos, CompletionTriggerBlockEntity.class);
        GymControllerBlockEntity controller = requireBlockEntity(
                helper, controllerPos, GymControllerBlockEntity.class);
        class_2338 anyTriggerAbsolute = helper.method_36052(anyTriggerPos);
        class_2338 firstSource = helper.method_36052(firstSourcePos);
        class_2338 secondSource = helper.method_36052(secondSourcePos);
        addSources(helper, anyTrigger, firstSource, secondSource);
        addSources(helper, allTrigger, firstSource, secondSource);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, anyTriggerAbsolute,
                        GymLinkedBlock.BlockType.COMPLETION_TRIGGER, null),
                "completion-trigger controller link was rejected");

        // Starting point after linking: the first trigger shows LINKED and neither trigger is
        // powered, since no source has completed.
        helper.method_35987(anyTriggerPos, CompletionTriggerBlock.LINKED, true);
        helper.method_35987(anyTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.method_35987(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        // In ANY mode one of two sources is enough: the count is 1, the trigger is powered and the
        // controller records its entry as DEFEATED.
        anyTrigger.notifySourceCompleted(firstSource);
        helper.method_35987(anyTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.method_56606(anyTrigger.getCompletedCount(), 1,
                "ANY-mode completed source count");
        helper.method_56606(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED,
                "controller status after ANY trigger completion");
        // The powered state is queried on three sides. Full strength 15 is expected only on the
        // side the message calls upward, 0 on the other two, and the block must not conduct
        // neighbouring redstone, so the signal leaves in one direction only.
        class_2680 anyPoweredState = helper.method_35943().method_8320(anyTriggerAbsolute);
        helper.method_56606(anyPoweredState.method_26195(helper.method_35943(),
                        anyTriggerAbsolute, class_2350.field_11033),
                15, "completion-trigger upward output");
        helper.method_56606(anyPoweredState.method_26195(helper.method_35943(),
                        anyTriggerAbsolute, class_2350.field_11036),
                0, "completion-trigger downward output");
        helper.method_56606(anyPoweredState.method_26195(helper.method_35943(),
                        anyTriggerAbsolute, class_2350.field_11034),
                0, "completion-trigger horizontal output");
        helper.method_49994(anyPoweredState.method_26212(helper.method_35943(), anyTriggerAbsolute),
                "completion trigger unexpectedly conducts neighboring redstone");
        // Switching to ALL with 1 of 2 sources complete must unpower the trigger and put the
        // controller entry back to WAITING. Switching back to ANY restores power and DEFEATED with
        // no new completion, so the recorded completions outlast mode changes.
        CompletionTriggerBlock.setMode(helper.method_35943(), anyTriggerAbsolute,
                CompletionTriggerBlock.TriggerMode.ALL);
        helper.method_35987(anyTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.method_56606(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.WAITING,
                "controller status after stricter trigger mode");
        CompletionTriggerBlock.setMode(helper.method_35943(), anyTriggerAbsolute,
                CompletionTriggerBlock.TriggerMode.ANY);
        helper.method_35987(anyTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.method_56606(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED,
                "controller status after permissive trigger mode");

        // ALL mode: 1 of 2 completed sources leaves the trigger unpowered, and 2 of 2 powers it.
        allTrigger.notifySourceCompleted(firstSource);
        helper.method_35987(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.method_56606(allTrigger.getCompletedCount(), 1,
                "ALL-mode completed source count after first source");
        allTrigger.notifySourceCompleted(secondSource);
        helper.method_35987(allTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.method_56606(allTrigger.getCompletedCount(), 2,
                "ALL-mode completed source count after every source");
        // Linking a third, uncompleted source to the satisfied ALL trigger must drop its power,
        // since 2 of 3 sources are now complete. Completing the late source powers it again.
        class_2338 lateSourcePos = new class_2338(4, 2, 2);
        place(helper, lateSourcePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        class_2338 lateSource = helper.method_36052(lateSourcePos);
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), allTrigger, lateSource, null),
                "late trigger source was rejected");
        helper.method_35987(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        allTrigger.notifySourceCompleted(lateSource);
        helper.method_35987(allTriggerPos, CompletionTriggerBlock.POWERED, true);

        // The first source is solved before the new trigger exists, so the trigger can only learn
        // of it through the link. It must power as soon as it is linked, reading the source's
        // current state instead of waiting for another transition.
        GymPuzzleBlock.setSolved(helper.method_35943(), firstSource, true);
        class_2338 initializedTriggerPos = new class_2338(2, 3, 2);
        place(helper, initializedTriggerPos,
                ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        CompletionTriggerBlockEntity initializedTrigger = requireBlockEntity(
                helper, initializedTriggerPos, CompletionTriggerBlockEntity.class);
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), initializedTrigger, firstSource, null),
                "completed source was rejected by new trigger");
        helper.method_35987(initializedTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.method_36036();
    }

    /**
     * A trigger can feed other triggers and dispensers. Here its outputs to a second trigger and
     * to a dispenser are set from its side only, while its input from a puzzle is linked through
     * GymLinkingOperations. Completing the puzzle powers the source trigger. Passing that
     * completion on must drop both one-sided outputs, leaving the second trigger unpowered and the
     * dispenser READY.
     */
    public static void completionTriggerPrunesOneSidedOutputs(class_4516 helper) {
        class_2338 sourceTriggerPos = CONTROLLER;
        class_2338 dependentTriggerPos = SPAWNER;
        class_2338 dispenserPos = SECONDARY;
        class_2338 puzzlePos = new class_2338(2, 2, 2);
        place(helper, sourceTriggerPos,
                ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, dependentTriggerPos,
                ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, dispenserPos,
                ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());

        CompletionTriggerBlockEntity sourceTrigger = requireBlockEntity(
                helper, sourceTriggerPos, CompletionTriggerBlockEntity.class);
        class_2338 dependentAbsolute = helper.method_36052(dependentTriggerPos);
        class_2338 dispenserAbsolute = helper.method_36052(dispenserPos);
        class_2338 puzzleAbsolute = helper.method_36052(puzzlePos);
        helper.method_46226(sourceTrigger.linkToCompletionTrigger(dependentAbsolute),
                "could not create one-sided dependent-trigger fixture");
        helper.method_46226(sourceTrigger.linkToDispenser(dispenserAbsolute),
                "could not create one-sided dispenser fixture");
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), sourceTrigger, puzzleAbsolute, null),
                "puzzle-to-source-trigger link was rejected");

        sourceTrigger.notifySourceCompleted(puzzleAbsolute);
        helper.method_35987(sourceTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.method_49994(
                sourceTrigger.getLinkedCompletionTriggers().contains(dependentAbsolute),
                "source trigger retained one-sided dependent link");
        helper.method_49994(
                sourceTrigger.getLinkedDispensers().contains(dispenserAbsolute),
                "source trigger retained one-sided dispenser link");
        helper.method_35987(dependentTriggerPos,
                CompletionTriggerBlock.POWERED, false);
        helper.method_35987(dispenserPos, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.method_36036();
    }

    /**
     * Picks a source position offset (512, 0, 0) from the trigger and first confirms that its
     * chunk is not loaded. linkSourceToTrigger must refuse the position without loading that chunk
     * and without recording a source. The second load check catches a validation step that loads
     * the chunk only to reject the link.
     */
    public static void triggerLinkingDoesNotLoadRemoteSources(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(
                helper, CONTROLLER, CompletionTriggerBlockEntity.class);
        class_2338 remoteSource = helper.method_36052(CONTROLLER).method_10069(512, 0, 0);
        helper.method_49994(helper.method_35943().method_8477(remoteSource),
                "remote-source fixture chunk was unexpectedly loaded");

        helper.method_49994(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, remoteSource, null),
                "unloaded remote source was accepted");
        helper.method_49994(helper.method_35943().method_8477(remoteSource),
                "trigger link attempt force-loaded the remote source chunk");
        helper.method_46226(trigger.getSourceBlocks().isEmpty(),
                "rejected remote source mutated trigger links");
        helper.method_36036();
    }

    /**
     * Overwrites the linked spawner cell with a different block state and makes no unlink call.
     * The controller entry must disappear anyway, so removing the block alone has to reach the
     * controller.
     */
    public static void removingLinkedSpawnerCleansController(class_4516 helper) {
        LinkFixture fixture = linkedSpawner(helper);
        assertControllerLink(helper, fixture, true);
        helper.method_35986(SPAWNER, class_2246.field_10124.method_9564());
        assertControllerLink(helper, fixture, false);
        helper.method_36036();
    }

    /**
     * Linking a spawner that already belongs to the first controller to a second controller is
     * accepted as a transfer. The first controller loses its entry, the second gains it, and the
     * spawner stores the second controller's position. Without the removal from the first
     * controller, both would list the same child.
     */
    public static void relinkingChildMovesItBetweenControllers(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymControllerBlockEntity first = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        GymControllerBlockEntity second = requireBlockEntity(helper, SECONDARY, GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        class_2338 spawnerAbsolute = helper.method_36052(SPAWNER);
        class_2338 secondAbsolute = helper.method_36052(SECONDARY);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), first, spawnerAbsolute,
                        GymLinkedBlock.BlockType.TRAINER_SPAWNER, null),
                "initial controller link was rejected");

        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), second, spawnerAbsolute,
                        GymLinkedBlock.BlockType.TRAINER_SPAWNER, null),
                "controller transfer was rejected");
        helper.method_49994(hasControllerLink(first, spawnerAbsolute),
                "previous controller retained a stale link after transfer");
        helper.method_46226(hasControllerLink(second, spawnerAbsolute),
                "new controller did not record transferred child");
        helper.method_56606(spawner.getLinkedController(), secondAbsolute,
                "transferred child controller position");
        helper.method_36036();
    }

    /**
     * A controller is not a valid trigger source; it is refused without changing the trigger. A
     * gym trainer spawner is accepted and the link is stored on both sides: the trigger lists it
     * as a source, and the spawner lists the trigger among its completion-trigger outputs.
     * unlinkSourceFromTrigger must remove both halves.
     */
    public static void triggerSourcesValidateAndUnlinkBidirectionally(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(
                helper, CONTROLLER, CompletionTriggerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        class_2338 triggerAbsolute = helper.method_36052(CONTROLLER);
        class_2338 spawnerAbsolute = helper.method_36052(SPAWNER);

        helper.method_49994(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, helper.method_36052(SECONDARY), null),
                "unsupported controller was accepted as a trigger source");
        helper.method_46226(trigger.getSourceBlocks().isEmpty(), "rejected trigger source mutated the target");
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, spawnerAbsolute, null),
                "valid trigger source was rejected");
        helper.method_46226(trigger.getSourceBlocks().contains(spawnerAbsolute), "trigger did not record source");
        helper.method_46226(spawner.getLinkedCompletionTriggers().contains(triggerAbsolute),
                "source did not record trigger back-reference");

        helper.method_46226(GymLinkingOperations.unlinkSourceFromTrigger(
                        helper.method_35943(), trigger, spawnerAbsolute, null),
                "valid trigger source unlink was rejected");
        helper.method_49994(trigger.getSourceBlocks().contains(spawnerAbsolute), "trigger retained source after unlink");
        helper.method_49994(spawner.getLinkedCompletionTriggers().contains(triggerAbsolute),
                "source retained trigger back-reference after unlink");
        helper.method_36036();
    }

    /**
     * One puzzle feeds both a trigger and a dispenser. Removing the puzzle block must drop it from
     * the source lists of both targets, not just one.
     */
    public static void removingSourceCleansTriggerAndDispenser(class_4516 helper) {
        class_2338 puzzlePos = CONTROLLER;
        class_2338 triggerPos = SPAWNER;
        class_2338 dispenserPos = SECONDARY;
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        place(helper, triggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().method_9564());
        place(helper, dispenserPos, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(
                helper, triggerPos, CompletionTriggerBlockEntity.class);
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(
                helper, dispenserPos, GymRewardDispenserBlockEntity.class);
        class_2338 puzzleAbsolute = helper.method_36052(puzzlePos);
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, puzzleAbsolute, null),
                "puzzle-to-trigger link was rejected");
        helper.method_46226(GymLinkingOperations.linkSourceToDispenser(
                        helper.method_35943(), dispenser, puzzleAbsolute, null),
                "puzzle-to-dispenser link was rejected");

        helper.method_35986(puzzlePos, class_2246.field_10124.method_9564());
        helper.method_49994(trigger.getSourceBlocks().contains(puzzleAbsolute), "trigger retained removed puzzle source");
        helper.method_49994(dispenser.getSourceBlocks().contains(puzzleAbsolute), "dispenser retained removed puzzle source");
        helper.method_36036();
    }

    /**
     * A power block placed in the input cell solves the puzzle at power 15. The output is 15 on
     * the side the message calls horizontal and 0 on the vertical one. After reset the puzzle is
     * unsolved at power 0 even though the input is still present, so reset does not immediately
     * re-solve from a steady input. Removing and re-placing the input makes a new rising edge that
     * solves it again. Removing the input afterwards leaves SOLVED true at POWER 0: the solved
     * flag latches, while the power follows the input.
     */
    public static void puzzleBottomInputLatchesAndResetClearsOutput(class_4516 helper) {
        class_2338 puzzlePos = new class_2338(2, 2, 2);
        class_2338 inputPos = puzzlePos.method_10074();
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        GymPuzzleBlockEntity puzzle = requireBlockEntity(helper, puzzlePos, GymPuzzleBlockEntity.class);

        place(helper, inputPos, class_2246.field_10002.method_9564());
        helper.method_35987(puzzlePos, GymPuzzleBlock.SOLVED, true);
        helper.method_35987(puzzlePos, GymPuzzleBlock.POWER, 15);
        class_2338 puzzleAbsolute = helper.method_36052(puzzlePos);
        class_2680 poweredState = helper.method_35943().method_8320(puzzleAbsolute);
        helper.method_56606(poweredState.method_26195(helper.method_35943(), puzzleAbsolute, class_2350.field_11034),
                15, "puzzle horizontal output");
        helper.method_56606(poweredState.method_26195(helper.method_35943(), puzzleAbsolute, class_2350.field_11036),
                0, "puzzle vertical output");

        puzzle.reset();
        helper.method_35987(puzzlePos, GymPuzzleBlock.SOLVED, false);
        helper.method_35987(puzzlePos, GymPuzzleBlock.POWER, 0);
        helper.method_56606(helper.method_35943().method_8320(puzzleAbsolute)
                        .method_26195(helper.method_35943(), puzzleAbsolute, class_2350.field_11034),
                0, "puzzle output after reset");

        place(helper, inputPos, class_2246.field_10124.method_9564());
        place(helper, inputPos, class_2246.field_10002.method_9564());
        helper.method_35987(puzzlePos, GymPuzzleBlock.SOLVED, true);
        place(helper, inputPos, class_2246.field_10124.method_9564());
        helper.method_35987(puzzlePos, GymPuzzleBlock.SOLVED, true);
        helper.method_35987(puzzlePos, GymPuzzleBlock.POWER, 0);
        helper.method_36036();
    }

    /**
     * setSolved(true) moves the controller's entry for the puzzle to DEFEATED, and
     * setSolved(false) moves it back to WAITING, with no separate sync call, so the controller
     * follows the puzzle in both directions.
     */
    public static void puzzleStateTransitionsSyncController(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        class_2338 puzzleAbsolute = helper.method_36052(SPAWNER);
        helper.method_46226(GymLinkingOperations.linkBlockToController(
                        helper.method_35943(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle-to-controller link was rejected");

        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        helper.method_56606(linkedStatus(controller, puzzleAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED,
                "controller status after puzzle solve");
        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, false);
        helper.method_56606(linkedStatus(controller, puzzleAbsolute),
                GymLinkedBlock.TrainerStatus.WAITING,
                "controller status after puzzle reset");
        helper.method_36036();
    }

    /**
     * The dispenser hands out one item per activation from set 0 only (sets 1 and 2 are off) in
     * infinite mode, so stock is not used up and any extra dispense shows in the dispense
     * inventory. The first solve makes it AVAILABLE, and claiming empties it and sets CLAIMED.
     * setSolved(true) on an already solved puzzle must not dispense again. A real false-to-true
     * transition must dispense, giving AVAILABLE with one item in slot 0.
     */
    public static void repeatedPuzzleSolveDoesNotRetriggerReward(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_PUZZLE_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(
                helper, SECONDARY, GymRewardDispenserBlockEntity.class);
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        dispenser.setItemsPerActivation(0, 1);
        dispenser.getStockInventory().method_5447(0, new class_1799(class_1802.field_8477));
        dispenser.setInfiniteMode(true);
        class_2338 puzzleAbsolute = helper.method_36052(CONTROLLER);
        helper.method_46226(GymLinkingOperations.linkSourceToDispenser(
                        helper.method_35943(), dispenser, puzzleAbsolute, null),
                "puzzle-to-dispenser link was rejected");

        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        helper.method_35987(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        var player = helper.method_36021(class_1934.field_9215);
        helper.method_46226(dispenser.claimAllRewards(player), "mock player could not claim puzzle reward");
        helper.method_35987(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.CLAIMED);
        helper.method_46226(dispenser.getDispenseInventory().method_5442(),
                "claimed reward remained in the dispenser");

        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        helper.method_35987(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.CLAIMED);
        helper.method_46226(dispenser.getDispenseInventory().method_5442(),
                "unchanged solved state dispensed a duplicate reward");

        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, false);
        GymPuzzleBlock.setSolved(helper.method_35943(), puzzleAbsolute, true);
        helper.method_35987(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        helper.method_56606(dispenser.getDispenseInventory().method_5438(0).method_7947(), 1,
                "reward after a new puzzle transition");
        helper.method_36036();
    }

    /**
     * Mirror of removingSourceCleansTriggerAndDispenser: removing the target dispenser must drop
     * the back-reference held by its source spawner.
     */
    public static void removingDispenserCleansSourceBackReference(class_4516 helper) {
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, SECONDARY, GymRewardDispenserBlockEntity.class);
        class_2338 spawnerAbsolute = helper.method_36052(SPAWNER);
        class_2338 dispenserAbsolute = helper.method_36052(SECONDARY);
        helper.method_46226(GymLinkingOperations.linkSourceToDispenser(
                        helper.method_35943(), dispenser, spawnerAbsolute, null),
                "spawner-to-dispenser link was rejected");

        helper.method_35986(SECONDARY, class_2246.field_10124.method_9564());
        helper.method_49994(spawner.getLinkedDispensers().contains(dispenserAbsolute),
                "source retained removed dispenser back-reference");
        helper.method_36036();
    }

    /**
     * Set 0 asks for 2 items per activation while the stock holds a single-item stack. In normal
     * mode the whole dispense is refused: the state is ERROR, stock stays 1 and nothing moves, so
     * no partial reward is handed out. In infinite mode the same request gives 2 items while the
     * stock stays 1, acting as a template. reset must then empty the dispense inventory without
     * adding those 2 items to stock, which would turn 1 into 3.
     */
    public static void rewardDispenserValidatesAndPreservesStock(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(
                helper, CONTROLLER, GymRewardDispenserBlockEntity.class);
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        dispenser.setItemsPerActivation(0, 2);
        dispenser.getStockInventory().method_5447(0, new class_1799(class_1802.field_8477));

        dispenser.triggerDispense();
        helper.method_35987(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.ERROR);
        helper.method_56606(dispenser.getStockInventory().method_5438(0).method_7947(), 1,
                "stock after rejected partial dispense");
        helper.method_46226(dispenser.getDispenseInventory().method_5442(),
                "rejected partial dispense moved a reward");

        dispenser.setInfiniteMode(true);
        dispenser.triggerDispense();
        helper.method_35987(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        helper.method_56606(dispenser.getDispenseInventory().method_5438(0).method_7947(), 2,
                "infinite dispense count");
        helper.method_56606(dispenser.getStockInventory().method_5438(0).method_7947(), 1,
                "infinite dispense consumed its template");

        dispenser.reset();
        helper.method_35987(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.method_56606(dispenser.getStockInventory().method_5438(0).method_7947(), 1,
                "infinite reset duplicated returned rewards");
        helper.method_46226(dispenser.getDispenseInventory().method_5442(),
                "reset retained an infinite reward");
        helper.method_36036();
    }

    /**
     * An owner mock player triggers a dispense, which starts an active cycle. The owner's menu
     * must then lock stock slot (0,0): inactive, no pickup and no insertion. Clone clicks on menu
     * slot 0 (stock) and slot 27 (a dispensed reward, per the message) must leave the cursor
     * empty, so neither can be copied during the cycle. After reset the same slot object must
     * become active and editable again; the menu is closed at the end.
     */
    public static void rewardDispenserLocksStockDuringActiveCycle(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(
                helper, CONTROLLER, GymRewardDispenserBlockEntity.class);
        var owner = helper.method_36021(class_1934.field_9220);
        dispenser.setOwner(owner);
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        dispenser.getStockInventory().method_5447(0, new class_1799(class_1802.field_8477, 2));

        dispenser.triggerDispense();
        var menu = (net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu)
                dispenser.createMenu(1, owner.method_31548(), owner);
        helper.method_46226(menu != null && menu.isOwner(), "owner menu was not created");
        var stockSlot = menu.getStockSlot(0, 0);
        helper.method_46226(stockSlot != null, "owner stock slot was not created");
        helper.method_49994(stockSlot.method_7682(),
                "stock slot remained active while a reward cycle was available");
        helper.method_49994(stockSlot.method_7674(owner),
                "owner could remove stock while a reward cycle was available");
        helper.method_49994(stockSlot.method_7680(new class_1799(class_1802.field_8477)),
                "owner could insert stock while a reward cycle was available");
        menu.method_7593(0, 0, class_1713.field_7796, owner);
        helper.method_46226(menu.method_34255().method_7960(),
                "creative clone copied stock during an active reward cycle");
        menu.method_7593(27, 0, class_1713.field_7796, owner);
        helper.method_46226(menu.method_34255().method_7960(),
                "creative clone copied a dispensed reward");

        dispenser.reset();
        helper.method_46226(stockSlot.method_7682(), "stock slot did not unlock after cycle reset");
        helper.method_46226(stockSlot.method_7674(owner),
                "owner could not edit stock after cycle reset");
        menu.method_7595(owner);
        helper.method_36036();
    }

    /**
     * An infinite dispenser with a one-item template that dispensed 2 items must drop exactly 1
     * when removed: the template, not the 2 generated copies. A normal dispenser with 2 in stock
     * that dispensed both must drop 2, so removing it loses none of the moved items. The two use
     * different cells and different items, so each count sees only its own dispenser's drops.
     */
    public static void rewardDispenserRemovalDropsOnlyStockBackedRewards(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymRewardDispenserBlockEntity infiniteDispenser = requireBlockEntity(
                helper, CONTROLLER, GymRewardDispenserBlockEntity.class);
        infiniteDispenser.setSetEnabled(1, false);
        infiniteDispenser.setSetEnabled(2, false);
        infiniteDispenser.setItemsPerActivation(0, 2);
        infiniteDispenser.getStockInventory().method_5447(0, new class_1799(class_1802.field_8477));
        infiniteDispenser.setInfiniteMode(true);
        infiniteDispenser.triggerDispense();

        helper.method_35986(CONTROLLER, class_2246.field_10124.method_9564());
        int droppedDiamonds = helper.method_56208(class_1299.field_6052).stream()
                .filter(entity -> entity.method_6983().method_31574(class_1802.field_8477))
                .mapToInt(entity -> entity.method_6983().method_7947())
                .sum();
        helper.method_56606(droppedDiamonds, 1,
                "infinite dispenser removal dropped synthetic rewards");

        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().method_9564());
        GymRewardDispenserBlockEntity normalDispenser = requireBlockEntity(
                helper, SECONDARY, GymRewardDispenserBlockEntity.class);
        normalDispenser.setSetEnabled(1, false);
        normalDispenser.setSetEnabled(2, false);
        normalDispenser.setItemsPerActivation(0, 2);
        normalDispenser.getStockInventory().method_5447(0, new class_1799(class_1802.field_8687, 2));
        normalDispenser.triggerDispense();

        helper.method_35986(SECONDARY, class_2246.field_10124.method_9564());
        int droppedEmeralds = helper.method_56208(class_1299.field_6052).stream()
                .filter(entity -> entity.method_6983().method_31574(class_1802.field_8687))
                .mapToInt(entity -> entity.method_6983().method_7947())
                .sum();
        helper.method_56606(droppedEmeralds, 2,
                "normal dispenser removal lost stock-backed rewards");
        helper.method_36036();
    }

    /**
     * Shared fixture: a controller at CONTROLLER and a gym trainer spawner at SPAWNER, linked as
     * TRAINER_SPAWNER through linkBlockToController. It returns both block entities and both
     * absolute positions. Unlike the reset and leader tests, it links without calling
     * initializeGym first.
     */
    private static LinkFixture linkedSpawner(class_4516 helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().method_9564());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().method_9564());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER, GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(
                helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        class_2338 controllerAbsolute = helper.method_36052(CONTROLLER);
        class_2338 spawnerAbsolute = helper.method_36052(SPAWNER);
        boolean linked = GymLinkingOperations.linkBlockToController(
                helper.method_35943(), controller, spawnerAbsolute, GymLinkedBlock.BlockType.TRAINER_SPAWNER, null);
        helper.method_46226(linked, "valid gym spawner link was rejected");
        return new LinkFixture(controller, spawner, controllerAbsolute, spawnerAbsolute);
    }

    /**
     * Links two sources to one trigger through the two-sided operation, failing the test if either
     * link is refused, so both trigger-mode fixtures start with the same source set.
     */
    private static void addSources(class_4516 helper, CompletionTriggerBlockEntity trigger,
                                     class_2338 firstSource, class_2338 secondSource) {
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, firstSource, null),
                "first source was rejected");
        helper.method_46226(GymLinkingOperations.linkSourceToTrigger(
                        helper.method_35943(), trigger, secondSource, null),
                "second source was rejected");
    }

    /**
     * Matches on both the spawner's absolute position and the TRAINER_SPAWNER type, so an entry of
     * another type at that position counts as absent.
     */
    private static void assertControllerLink(class_4516 helper, LinkFixture fixture, boolean expected) {
        boolean present = fixture.controller().getLinkedBlocks().stream()
                .anyMatch(link -> link.pos.equals(fixture.spawnerAbsolute())
                        && link.type == GymLinkedBlock.BlockType.TRAINER_SPAWNER);
        helper.method_56606(present, expected, "controller link membership");
    }

    /**
     * Position-only check of the controller's list, matching an entry of any type. It is used
     * where the test itself fixes the child's type.
     */
    private static boolean hasControllerLink(GymControllerBlockEntity controller, class_2338 childPos) {
        return controller.getLinkedBlocks().stream().anyMatch(link -> link.pos.equals(childPos));
    }

    /**
     * Throws AssertionError naming the position when the controller has no entry for it, so a
     * missing link fails with that position instead of a status compared against nothing.
     */
    private static GymLinkedBlock.TrainerStatus linkedStatus(
            GymControllerBlockEntity controller, class_2338 childPos) {
        return controller.getLinkedBlocks().stream()
                .filter(link -> link.pos.equals(childPos))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Missing controller link for " + childPos))
                .getStatus();
    }

    private static void place(class_4516 helper, class_2338 relativePos, class_2680 state) {
        helper.method_35986(relativePos, state);
    }

    /**
     * Compares the block's registry id with brecher_trainers:expectedPath before placing, so a
     * misregistered block is reported by id. It then places the default state and requires the
     * given block-entity class.
     */
    private static <T extends class_2586> void placeRegisteredBlock(
            class_4516 helper,
            class_2338 relativePos,
            class_2248 block,
            String expectedPath,
            Class<T> blockEntityType) {
        class_2960 expectedId = class_2960.method_60655("brecher_trainers", expectedPath);
        class_2960 actualId = class_7923.field_41175.method_10221(block);
        helper.method_46226(expectedId.equals(actualId),
                "Expected " + expectedPath + " registry ID to be " + expectedId + ", got " + actualId);
        helper.method_35986(relativePos, block.method_9564());
        requireBlockEntity(helper, relativePos, blockEntityType);
    }

    /**
     * The failure message names the expected class, the relative position and the actual class or
     * null. type.cast returns null for a missing entity and throws ClassCastException for one of
     * another class.
     */
    private static <T extends class_2586> T requireBlockEntity(
            class_4516 helper, class_2338 relativePos, Class<T> type) {
        class_2586 blockEntity = helper.method_36014(relativePos);
        helper.method_46226(type.isInstance(blockEntity),
                "Expected " + type.getSimpleName() + " at " + relativePos
                        + ", got " + (blockEntity == null ? "null" : blockEntity.getClass().getSimpleName()));
        return type.cast(blockEntity);
    }

    /**
     * Two trainers created from the same template id and added to the level must get different
     * entity UUIDs while keeping the same trainer id. This shows that the template id is not used
     * as the entity's identity and that one template can be live twice at once.
     */
    public static void nativeTrainerSupportsConcurrentTemplateInstances(class_4516 helper) {
        var firstEntity = ModRegistries.BRECHER_TRAINER_ENTITY.get().method_5883(helper.method_35943());
        var secondEntity = ModRegistries.BRECHER_TRAINER_ENTITY.get().method_5883(helper.method_35943());
        helper.method_46226(firstEntity instanceof BrecherTrainerEntity,
                "native trainer entity type did not create BrecherTrainerEntity");
        helper.method_46226(secondEntity instanceof BrecherTrainerEntity,
                "second native trainer entity was not created");
        BrecherTrainerEntity first = (BrecherTrainerEntity) firstEntity;
        BrecherTrainerEntity second = (BrecherTrainerEntity) secondEntity;

        first.setTrainerId("brecher_trainers:test_template");
        second.setTrainerId("brecher_trainers:test_template");
        first.method_33574(helper.method_36052(CONTROLLER).method_46558());
        second.method_33574(helper.method_36052(SECONDARY).method_46558());
        helper.method_35943().method_8649(first);
        helper.method_35943().method_8649(second);

        helper.method_49994(first.method_5667().equals(second.method_5667()), "same-template native trainers shared an entity UUID");
        helper.method_56606(first.getTrainerId(), second.getTrainerId(),
                "same-template native trainers did not retain the shared template id");

        first.method_31472();
        second.method_31472();
        helper.method_36036();
    }

    /**
     * Uses TrainerEntityRef on a real trainer added to the level. Its trainer id, UUID, entity id,
     * name, level, block position and liveness are compared with the values set or with the
     * underlying mob's own values. discardEntity must then mark the trainer removed.
     * setOpponent(null) is called during setup, so the test also covers a null opponent.
     */
    public static void trainerEntityRefLinksEveryMethod(class_4516 helper) {
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.method_35943());
        helper.method_46226(trainer != null, "platform could not create native trainer");
        class_2338 pos = helper.method_36052(CONTROLLER);
        trainer.asMob().method_33574(pos.method_46558());
        trainer.setTrainerId("brecher_trainers:test_template");
        trainer.setHomePos(pos);
        trainer.setPersistent(true);
        trainer.setOpponent(null);
        helper.method_35943().method_8649(trainer.asMob());

        helper.method_56606(trainer.getTrainerId(), "brecher_trainers:test_template",
                "trainer id did not round-trip");
        helper.method_56606(trainer.getUuid(), trainer.asMob().method_5667(), "trainer UUID mismatch");
        helper.method_56606(trainer.getEntityId(), trainer.asMob().method_5628(), "trainer entity id mismatch");
        helper.method_46226(trainer.method_5476() != null, "trainer display name missing");
        helper.method_46226(trainer.method_37908() == helper.method_35943(), "trainer level mismatch");
        helper.method_56606(trainer.method_24515(), pos, "trainer block position mismatch");
        helper.method_46226(trainer.method_5805() && !trainer.isEntityRemoved(), "fresh trainer is not alive");

        trainer.discardEntity();
        helper.method_46226(trainer.isEntityRemoved(), "discardEntity did not remove the trainer");
        helper.method_36036();
    }

    /**
     * Runs the Mixin audit over the current environment; the test completes only if the audit
     * returns without throwing.
     */
    public static void pendingMixinTargetsApply(class_4516 helper) {
        MixinEnvironment.getCurrentEnvironment().audit();
        helper.method_36036();
    }

    /**
     * Each assertTrainerForm row gives a species id, aspects, the expected base species path and
     * the expected form name, checked on the created Pokemon and on its battle copy. Rows cover
     * ids with a form suffix (vulpixalola, rotomwash) resolving to base species plus form. Aspects
     * select regional, gender, letter, cream, wing-pattern, style, Therian and sea forms. Geodude
     * with no aspects stays Normal.
     */
    public static void trainerFormsResolveAndSurviveBattleCloning(class_4516 helper) {
        assertTrainerForm(helper, "cobblemon:vulpixalola", Set.of("alolan"), "vulpix", "Alola");
        assertTrainerForm(helper, "cobblemon:vulpixalola", Set.of(), "vulpix", "Alola");
        assertTrainerForm(helper, "cobblemon:ninetales", Set.of("alolan"), "ninetales", "Alola");
        assertTrainerForm(helper, "cobblemon:ponyta", Set.of("galarian"), "ponyta", "Galar");
        assertTrainerForm(helper, "cobblemon:zoroark", Set.of("hisuian"), "zoroark", "Hisui");
        assertTrainerForm(helper, "cobblemon:rotomwash", Set.of(), "rotom", "Wash");
        assertTrainerForm(helper, "cobblemon:rotom", Set.of("wash-appliance"), "rotom", "Wash");
        assertTrainerForm(helper, "cobblemon:meowstic", Set.of("female"), "meowstic", "F");
        assertTrainerForm(helper, "cobblemon:unown", Set.of("character-q"), "unown", "Q");
        assertTrainerForm(helper, "cobblemon:unown", Set.of("character-b"), "unown", "B");
        assertTrainerForm(helper, "cobblemon:alcremie", Set.of("cream-ruby"), "alcremie", "Ruby-Cream");
        assertTrainerForm(helper, "cobblemon:vivillon", Set.of("vivillon-wings-poke-ball"), "vivillon", "Pokeball");
        assertTrainerForm(helper, "cobblemon:alcremie", Set.of("cream-matcha"), "alcremie", "Matcha-Cream");
        assertTrainerForm(helper, "cobblemon:urshifu", Set.of("rapid_strike"), "urshifu", "Rapid-Strike");
        assertTrainerForm(helper, "cobblemon:landorus", Set.of("therian"), "landorus", "Therian");
        assertTrainerForm(helper, "cobblemon:shellos", Set.of("east_sea"), "shellos", "East");
        assertTrainerForm(helper, "cobblemon:geodude", Set.of(), "geodude", "Normal");

        // Typing follows the form: Alolan Ninetales must be Ice, showing that the form's own data
        // is used, not the base species'.
        Pokemon ninetales = trainerEntry("cobblemon:ninetales", Set.of("alolan")).create(null);
        helper.method_56606(ninetales.getForm().getPrimaryType().getName().toLowerCase(java.util.Locale.ROOT),
                "ice", "Alolan Ninetales did not keep its Ice typing");

        // An unknown species must make create throw IllegalArgumentException instead of producing
        // a placeholder Pokemon.
        boolean unknownRejected;
        try {
            trainerEntry("cobblemon:notapokemon", Set.of()).create(null);
            unknownRejected = false;
        } catch (IllegalArgumentException expected) {
            unknownRejected = true;
        }
        helper.method_46226(unknownRejected, "an unknown species was created instead of rejected");
        // previewId names the saved form for suffixed ids (vulpixalola becomes
        // cobblemon:vulpix_alola) but leaves standard forms alone.
        helper.method_56606(TrainerSpecies.previewId(
                        trainerEntry("cobblemon:vulpixalola", Set.of())),
                "cobblemon:vulpix_alola",
                "preview did not name the saved form");
        helper.method_56606(TrainerSpecies.previewId(
                        trainerEntry("cobblemon:geodude", Set.of())),
                "cobblemon:geodude",
                "preview renamed a standard form");

        // Converting a created Alolan Vulpix back to a TrainerPokemon must store the base species
        // and keep the alolan aspect, so create restores the Alola form from those two parts.
        TrainerPokemon saved = GymTrainerSpawner.convertToTrainerPokemon(
                trainerEntry("cobblemon:vulpix", Set.of("alolan")).create(null));
        helper.method_56606(saved.species(), "cobblemon:vulpix",
                "owner save did not store the base species");
        helper.method_46226(saved.aspects().contains("alolan"),
                "owner save dropped the form aspect");
        helper.method_56606(saved.create(null).getForm().getName(), "Alola",
                "owner save did not restore its form");
        helper.method_36036();
    }

    /**
     * Sets friendship, hyper training, tera type, Gigantamax factor, Dynamax level, alpha, caught
     * ball and PP Ups on a Charizard. It then sends the Pokemon through convertToTrainerPokemon,
     * JSON through ModGson.PLAIN, LegacyTrainerDataReader.readRoster and create, then checks each
     * trait on the recreated Pokemon and on a battle copy of it. The raw Attack IV starts at 0 and
     * is hyper-trained to 31, so the checks can tell the raw value 0 from the effective battle
     * value 31.
     */
    public static void ownerSaveKeepsBattleTraits(class_4516 helper) {
        Pokemon owner = new TrainerPokemon("cobblemon:charizard", 50, null, null, "adamant", null,
                List.of("flamethrower", "dragonclaw"),
                Map.of("hp", 31, "atk", 0, "def", 31, "spa", 31, "spd", 31, "spe", 30),
                Map.of(), List.of(), Set.of()).create(null);
        owner.setFriendship(37, false);
        owner.hyperTrainIV(Stats.ATTACK, 31);
        owner.setTeraType(TeraTypes.get("dragon"));
        owner.setGmaxFactor(true);
        owner.setDmaxLevel(7);
        owner.setAlpha(true);
        owner.setCaughtBall(PokeBalls.getPokeBall(class_2960.method_60654("cobblemon:ultra_ball")));
        owner.getMoveSet().get(0).setRaisedPpStages(3);

        TrainerPokemon saved = GymTrainerSpawner.convertToTrainerPokemon(owner);
        TrainerPokemon stored = LegacyTrainerDataReader
                .readRoster(ModGson.PLAIN.toJson(List.of(saved))).get(0);
        Pokemon recreated = stored.create(null);
        Pokemon cloned = BattlePokemon.Companion.safeCopyOf(recreated).getEffectedPokemon();

        for (Pokemon pokemon : List.of(recreated, cloned)) {
            String where = pokemon == cloned ? " after battle cloning" : "";
            helper.method_56606(pokemon.getFriendship(), 37, "friendship" + where);
            // Hyper Training must use the original raw IV, not preserve the trained value as raw.
            helper.method_56606(pokemon.getIvs().get(Stats.ATTACK), 0, "raw Attack IV" + where);
            helper.method_56606(pokemon.getIvs().getEffectiveBattleIV(Stats.ATTACK), 31, "hyper-trained Attack IV" + where);
            helper.method_56606(pokemon.getTeraType(), owner.getTeraType(), "tera type" + where);
            helper.method_46226(pokemon.getGmaxFactor(), "Gigantamax factor" + where);
            helper.method_56606(pokemon.getDmaxLevel(), 7, "Dynamax level" + where);
            helper.method_46226(pokemon.isAlpha(), "alpha" + where);
            helper.method_56606(pokemon.getCaughtBall(), owner.getCaughtBall(), "Poke Ball" + where);
            var move = pokemon.getMoveSet().get(0);
            helper.method_56606(move.getRaisedPpStages(), 3, "PP Ups" + where);
            // Besides keeping 3 PP Ups, the recreated move must start with current PP equal to its
            // raised maximum, not the unraised one.
            helper.method_56606(move.getCurrentPp(), move.getMaxPp(), "PP not full" + where);
        }
        helper.method_36036();
    }

    /**
     * CobblemonTemplateCheck.problems returns problem strings, and an empty list means the
     * template passed. The valid Pikachu fills in most optional fields with valid values. Each
     * rejected case differs from a valid baseline in one field, so the failure can be traced to
     * that field. With the legacy flag set, the unknown ability, unsupported gmax factor and
     * unknown bag item all yield no problems.
     */
    public static void trainerTemplatesAreCheckedAgainstCobblemon(class_4516 helper) {
        var check = net.galvalor.brecher_trainers.trainer.CobblemonTemplateCheck.INSTANCE;
        // Without loaded Cobblemon registries every lookup would fail and the rejection checks
        // would pass for the wrong reason, so availability is required first.
        helper.method_46226(check.available(), "Cobblemon registries were not loaded");

        // A valid template reports no problems.
        var valid = templateOf(new TrainerPokemon(
                "cobblemon:pikachu", 30, null, null, "modest", "cobblemon:static",
                List.of("thunderbolt", "cobblemon:quick_attack"), Map.of(), Map.of(),
                List.of(), java.util.Set.of(), 200, Map.of(), "electric", true, 10,
                true, "ultra_ball", Map.of("thunderbolt", 3)));
        helper.method_56606(check.problems(valid, false), List.<String>of(),
                "a valid template");

        assertRejected(helper, check, entry("cobblemon:notapokemon", List.of("tackle"), null, null),
                false, "unknown species");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("notamove"), null, null),
                false, "unknown move");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("tackle"), "notanability", null),
                false, "unknown native ability");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("tackle"), null, true),
                false, "gmax_factor on a line without Gigantamax");

        // Legacy templates are checked leniently.
        helper.method_56606(check.problems(entry("cobblemon:geodude", List.of("tackle"),
                        "notanability", true), true), List.<String>of(),
                "legacy leniency");

        // Bag items are checked as well.
        assertRejected(helper, check, withBag(valid, "cobblemon:notanitem"), false,
                "unknown bag item");
        assertRejected(helper, check, withBag(valid, "cobblemon:poke_ball"), false,
                "non-battle bag item");
        helper.method_56606(check.problems(withBag(valid, "cobblemon:full_restore"), false),
                List.<String>of(), "a medicine bag item");
        helper.method_56606(check.problems(withBag(valid, "cobblemon:notanitem"), true),
                List.<String>of(), "legacy bag leniency");
        helper.method_36036();
    }

    /**
     * Rebuilds the template with a single bag entry of quantity 1 in its battle rules, copying
     * every other component unchanged, so only the bag item can change the check's result.
     */
    private static TrainerTemplate withBag(TrainerTemplate template, String item) {
        var rules = template.battleRules().withBagItems(List.of(BagItemEntry.of(item, 1)));
        return new TrainerTemplate(template.schemaVersion(), template.id(),
                template.displayName(), template.roster(), template.dialogue(), rules,
                template.aiDifficulty(), template.appearance(), template.behavior());
    }

    /**
     * Minimal level-30 template with the given species, moves, ability and gmax flag. Other
     * optional fields are null or empty, so only the varied field can raise a problem.
     */
    private static TrainerTemplate entry(String species, List<String> moves, String ability,
                                         Boolean gmax) {
        return templateOf(new TrainerPokemon(species, 30, null, null, null, ability, moves,
                Map.of(), Map.of(), List.of(), java.util.Set.of(), null, Map.of(), null, gmax,
                null, null, null, Map.of()));
    }

    /**
     * Wraps one Pokemon in a schema-1 template with id gametest:checked, default battle rules and
     * their AI difficulty, no appearance and default behavior.
     */
    private static TrainerTemplate templateOf(TrainerPokemon pokemon) {
        return new TrainerTemplate(1, class_2960.method_60655(
                "gametest", "checked"), "Checked", List.of(pokemon), Map.of(),
                GymBattleConfig.defaults(), GymBattleConfig.defaults().aiDifficulty(), null,
                TrainerTemplate.Behavior.DEFAULT);
    }

    private static void assertRejected(class_4516 helper,
                                       net.galvalor.brecher_trainers.trainer.CobblemonTemplateCheck check,
                                       TrainerTemplate template, boolean legacy, String what) {
        helper.method_49994(check.problems(template, legacy).isEmpty(), what + " was not rejected");
    }

    /**
     * Level-30 entry with only species and aspects set; everything else is null or empty, so the
     * form comes from these two inputs alone.
     */
    private static TrainerPokemon trainerEntry(String species, Set<String> aspects) {
        return new TrainerPokemon(
                species, 30, null, null, null, null, List.of(), Map.of(), Map.of(), List.of(), aspects);
    }

    /**
     * Joins species path and form name as path/form, for example vulpix/Alola. The battle copy's
     * message adds " after battle cloning", so a failure tells which of the two Pokemon differs.
     */
    private static void assertTrainerForm(class_4516 helper, String species, Set<String> aspects,
                                          String expectedSpecies, String expectedForm) {
        Pokemon created = trainerEntry(species, aspects).create(null);
        Pokemon cloned = BattlePokemon.Companion.safeCopyOf(created).getEffectedPokemon();
        for (Pokemon pokemon : List.of(created, cloned)) {
            String actual = pokemon.getSpecies().getResourceIdentifier().method_12832()
                    + "/" + pokemon.getForm().getName();
            helper.method_56606(actual, expectedSpecies + "/" + expectedForm,
                    species + " " + aspects + (pokemon == cloned ? " after battle cloning" : ""));
        }
    }

    /**
     * With only the EVASION clause on, a Sandshrew with Sand Veil must fail validation and one
     * with Sand Rush must pass. Species, level and move are the same, so the ability alone decides
     * the outcome.
     */
    public static void constructedTrainerTeamEnforcesEvasionAbilities(class_4516 helper) {
        var config = GymBattleConfig.defaults()
                .withClauses(java.util.EnumSet.of(net.galvalor.brecher_trainers.config.BattleClause.EVASION));
        Pokemon sandVeil = new TrainerPokemon("cobblemon:sandshrew", 20, null, "sandveil",
                List.of("scratch"), Map.of(), null).create(null);
        Pokemon sandRush = new TrainerPokemon("cobblemon:sandshrew", 20, null, "sandrush",
                List.of("scratch"), Map.of(), null).create(null);

        helper.method_49994(GymEligibilityValidator.validateConstructedTrainerTeam(List.of(sandVeil), config).passed(),
                "Sand Veil passed Evasion Clause");
        helper.method_46226(GymEligibilityValidator.validateConstructedTrainerTeam(List.of(sandRush), config).passed(),
                "Sand Rush failed Evasion Clause");
        helper.method_36036();
    }

    /**
     * Three vendor entities. The first gets three offers, including two with id "stone"; the
     * second gets only the original; the third later loads the first's NBT. Duplicates collapse to
     * 2 trades keeping the first offer's cost of 10. Vendors with custom trades get distinct
     * purchase-scope ids. The config applied must turn damage immunity off, and trades and that
     * setting must survive an NBT save and load.
     */
    public static void leagueVendorTradesRoundTripWithStableIdentity(class_4516 helper) {
        var first = ModRegistries.LEAGUE_VENDOR_ENTITY.get().method_5883(helper.method_35943());
        var second = ModRegistries.LEAGUE_VENDOR_ENTITY.get().method_5883(helper.method_35943());
        var reloaded = ModRegistries.LEAGUE_VENDOR_ENTITY.get().method_5883(helper.method_35943());
        helper.method_46226(first != null && second != null && reloaded != null,
                "league vendor entity type did not create all test vendors");

        // The first occurrence of a duplicate trade ID wins.
        TradeOffer original = TradeOffer.unlimited("stone", "minecraft:stone", 1, 10);
        TradeOffer duplicate = TradeOffer.unlimited("stone", "minecraft:stone", 2, 20);
        TradeOffer limited = TradeOffer.limited("diamond", "minecraft:diamond", 1, 50, 1);
        first.setCustomTrades(List.of(original, duplicate, limited));
        second.setCustomTrades(List.of(original));

        helper.method_56606(first.getTrades().size(), 2,
                "duplicate custom trade IDs were not collapsed");
        helper.method_56606(first.getTrades().get(0).lpCost(), 10,
                "duplicate normalization did not retain the first displayed offer");
        helper.method_49994(first.getPurchaseScopeId().equals(second.getPurchaseScopeId()),
                "unrelated custom vendors shared a purchase-history scope");

        first.applyConfig(new VendorConfig("Damageable Vendor", "", first.getTrades(), 0, false));
        helper.method_49994(first.isVendorInvulnerable(),
                "vendor config did not disable damage immunity");

        var saved = new class_2487();
        first.method_5652(saved);
        reloaded.method_5749(saved);
        helper.method_56606(reloaded.getTrades(), first.getTrades(),
                "custom vendor trades did not round-trip through entity NBT");
        helper.method_49994(reloaded.isVendorInvulnerable(),
                "vendor damage-immunity setting did not round-trip through entity NBT");

        // A malformed persisted preset ID falls back to the default preset.
        saved.method_10582("PresetId", "x".repeat(257));
        // Reloads from the same tag with only PresetId replaced by a 257-character value, so any
        // change in the result comes from that key alone.
        reloaded.method_5749(saved);
        helper.method_56606(reloaded.getPresetId(), "basic_shop",
                "malformed persisted preset ID was retained in synced vendor state");
        helper.method_36036();
    }

    /**
     * Installs a copy of the league catalog with one extra league and registers the league
     * commands on a private dispatcher. It then checks that an owner-derived source is refused
     * where the server source succeeds, that badge names follow the catalog, that re-registering
     * keeps membership, that short ids resolve, that an owner cannot remove membership and that an
     * active session blocks changes. The finally block unregisters the gym and reinstalls the
     * original catalog, since the catalog is global and other tests read it.
     */
    public static void namedLeaguesEnforceRegistrationAndKeepMembership(class_4516 helper) {
        helper.method_35984(CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get());
        GymControllerBlockEntity gym = (GymControllerBlockEntity) helper.method_36014(CONTROLLER);
        var owner = helper.method_36021(class_1934.field_9215);
        gym.initializeGym(null);
        gym.setOwner(owner);

        MinecraftServer server = helper.method_35943().method_8503();
        GymRegistrySavedData registry = GymRegistrySavedData.get(server);
        Map<class_2960, LeagueDefinition> original = LeagueCatalog.all();
        class_2960 id = class_2960.method_60654(
                "brecher_trainers:gametest_regional");
        LinkedHashMap<class_2960, LeagueDefinition> candidate =
                new LinkedHashMap<>(original);
        candidate.put(id, new LeagueDefinition(
                id, "GameTest Regional League", LeagueType.TINKER, false));
        var source = server.method_3739();
        // Source derived from the server source for the owner mock player; the refusals below show
        // that it lacks the rights the server source has.
        var ownerSource = source.method_9232(owner).method_9206(0);
        try {
            LeagueCatalog.install(candidate);
            CommandDispatcher<class_2168> dispatcher =
                    new CommandDispatcher<>();
            LeagueCatalogCommands.register(dispatcher);
            LeagueCatalogCommands.registerGymAssignment(dispatcher);
            // Parsing only checks the registered grammar; the executions below check the assignment itself.
            helper.method_46226(dispatcher.parse(
                            "league rename brecher_trainers:official Test League", source)
                            .getReader().getRemainingLength() == 0,
                    "namespaced league command argument did not parse");
            helper.method_46226(dispatcher.parse(
                            "gym admin league set \"Renamed Regional Gym\" brecher_trainers:gametest_regional",
                            source).getReader().getRemainingLength() == 0,
                    "namespaced assignment argument did not parse");
            helper.method_49994(dispatcher.parse("league remove example:regional:extra", source)
                            .getReader().getRemainingLength() == 0,
                    "malformed league ID was accepted");

            // Exceptions are caught and turned into flags, so a refusal counts as the expected
            // outcome while any other exception still fails the test.
            boolean denied = false;
            try {
                GymRegistrationService.assign(gym, id, ownerSource);
            } catch (IllegalArgumentException expected) {
                denied = true;
            }
            helper.method_46226(denied, "owner assigned an official league without operator permission");
            GymRegistrationService.assign(gym, id, source);
            helper.method_56606(gym.getLeagueId(), id, "controller membership");

            var badgeId = net.galvalor.brecher_trainers.badge
                    .BadgeDefinitionRegistry.TINKER_BADGE;
            net.galvalor.brecher_trainers.badge.BadgeDefinition definition =
                    net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry
                            .get(badgeId).orElseThrow();
            net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot grant =
                    new net.galvalor.brecher_trainers.badge.BadgeGrantSnapshot(
                            gym.getGymUUID(), "Regional Gym", badgeId, 1,
                            owner.method_5667(), "Owner", 100L, id);
            // The badge is minted while the league is called GameTest Regional League, and the
            // league is then renamed in the catalog. The badge name must follow the rename, so the
            // name is derived from the league id in the grant at display time rather than stored
            // on the stack.
            class_1799 earned =
                    net.galvalor.brecher_trainers.item.GymBadgeItem.mint(definition, grant);
            helper.method_56606(earned.method_7964().getString(),
                    "GameTest Regional League Badge",
                    "physical badge did not use its earning league");
            candidate.put(id, new LeagueDefinition(
                    id, "Renamed Regional League", LeagueType.TINKER, false));
            LeagueCatalog.install(candidate);
            helper.method_56606(earned.method_7964().getString(),
                    "Renamed Regional League Badge",
                    "physical badge name was frozen in ITEM_NAME");
            gym.setLeagueDisplayName("Renamed Regional Gym");
            // Re-registering the gym after a display-name change must keep its league id in the
            // registry record.
            registry.registerGym(gym);
            helper.method_56606(registry.getGym(
                            gym.getGymUUID()).leagueId(), id,
                    "metadata update lost membership");
            // "unofficial" with no namespace must resolve to LeagueCatalog.UNOFFICIAL, and
            // "gametest_regional" to the brecher_trainers league id, each returning 1 from
            // execute.
            helper.method_56606(dispatcher.execute(
                            "gym admin league set \"Renamed Regional Gym\" unofficial", source),
                    1, "short default league assignment failed");
            helper.method_56606(gym.getLeagueId(), LeagueCatalog.UNOFFICIAL,
                    "short unofficial ID resolved to the wrong namespace");
            helper.method_56606(dispatcher.execute(
                            "gym admin league set \"Renamed Regional Gym\" gametest_regional", source),
                    1, "short custom league assignment failed");
            helper.method_56606(gym.getLeagueId(), id,
                    "short custom league ID changed membership identity");

            denied = false;
            try {
                GymRegistrationService.assign(gym, null, ownerSource);
            } catch (IllegalArgumentException expected) {
                denied = true;
            }
            helper.method_46226(denied, "owner removed official membership");

            // A stored session for the owner on this gym must block membership changes even from
            // the server source. The session is then invalidated and removed from the stored map,
            // so the following assignment is not blocked by it.
            GymSessionSavedData sessions = GymSessionSavedData.get(server);
            var session = new net.galvalor.brecher_trainers.league.PlayerGymSession(
                    owner.method_5667(), gym.getGymUUID(),
                    new net.galvalor.brecher_trainers.league.LPBudgetCalculator.LPBudget(
                            0, Map.of(), 0, 0, 0));
            sessions.storeSession(session);
            denied = false;
            try {
                GymRegistrationService.assign(gym, LeagueCatalog.UNOFFICIAL, source);
            } catch (IllegalArgumentException expected) {
                denied = true;
            }
            helper.method_46226(denied, "active session allowed membership change");
            session.invalidate();
            sessions.getSessions().get(owner.method_5667()).remove(gym.getGymUUID());
            sessions.method_80();

            // Moving the gym to the unofficial league must set its type to REGISTERED. The badge
            // minted earlier must still name the renamed regional league, since its grant keeps
            // the league it was earned in.
            GymRegistrationService.assign(gym, LeagueCatalog.UNOFFICIAL, source);
            helper.method_56606(gym.getGymType(),
                    net.galvalor.brecher_trainers.api.GymType.REGISTERED,
                    "unofficial assignment did not update classification");
            helper.method_56606(earned.method_7964().getString(),
                    "Renamed Regional League Badge",
                    "moving a gym changed an old badge's earning league");
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException invalid) {
            throw new IllegalStateException("league assignment command failed", invalid);
        } finally {
            registry.unregisterGym(gym.getGymUUID());
            LeagueCatalog.install(original);
        }
        helper.method_36036();
    }

    /**
     * Both block entities and their absolute positions from linkedSpawner, so tests can check each
     * side of the link without looking them up again.
     */
    private record LinkFixture(
            GymControllerBlockEntity controller,
            GymTrainerSpawnerBlockEntity spawner,
            class_2338 controllerAbsolute,
            class_2338 spawnerAbsolute) {}
}
