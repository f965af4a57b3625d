/*
 * Server-side GameTest cases that check the mod's gym blocks, trainer entities, Pokémon
 * construction, template checks and league vendors against the running game. Every public static
 * method takes a GameTestHelper, drives the mod's API directly and ends by calling
 * helper.succeed(), either inline or from a delayed lambda. Most build their fixture by placing
 * blocks at the relative positions CONTROLLER, SPAWNER and SECONDARY or at other local
 * coordinates, then convert them with helper.absolutePos wherever the mod's code expects world
 * positions. Private helpers place blocks, fetch typed block entities, build a linked
 * controller-and-spawner pair and read a controller's link list. Other helpers build Pokémon and
 * trainer templates from species, aspects and roster entries.
 */
package net.galvalor.brecher_trainers.gametest;

import com.cobblemon.mod.common.api.moves.Move;
import com.cobblemon.mod.common.api.pokeball.PokeBalls;
import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.tera.TeraTypes;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.galvalor.brecher_trainers.api.GymState;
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
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.BagItemMode;
import net.galvalor.brecher_trainers.config.BattleClause;
import net.galvalor.brecher_trainers.config.GymBattleConfig;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.event.CommonEntityEvents;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.shop.VendorConfig;
import net.galvalor.brecher_trainers.skin.SkinAssignmentCoordinator;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.trainer.CobblemonTemplateCheck;
import net.galvalor.brecher_trainers.trainer.GymTrainerSpawner;
import net.galvalor.brecher_trainers.trainer.LegacyTrainerDataReader;
import net.galvalor.brecher_trainers.trainer.PreviewedChallenges;
import net.galvalor.brecher_trainers.trainer.TrainerLifecycle;
import net.galvalor.brecher_trainers.trainer.TrainerPokemon;
import net.galvalor.brecher_trainers.trainer.TrainerSpecies;
import net.galvalor.brecher_trainers.trainer.TrainerTemplate;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.ModGson;

import org.spongepowered.asm.mixin.MixinEnvironment;

/**
 * Holds only static test bodies and helpers; the GameTestHelper passed in is the only per-test
 * state, and every fixture lives in that helper's structure or in entities spawned into its level.
 */
public final class GymGameTestLogic {

    /**
     * Name of the test batch these cases belong to; it is package-private, so only classes in this
     * package can read it.
     */
    static final String BATCH = "gym_blocks";

    /**
     * Structure-relative block positions reused across tests; helper.absolutePos turns each into
     * the world position that controllers and spawners store in their links.
     */
    private static final BlockPos CONTROLLER = new BlockPos(1, 2, 1);
    /**
     * Second slot in the same row as CONTROLLER; besides spawners, tests put reset emitters, reset
     * triggers and completion triggers here.
     */
    private static final BlockPos SPAWNER = new BlockPos(3, 2, 1);
    /**
     * Third slot, used as a second controller, a puzzle, a dispenser or a position that
     * deliberately holds no spawner, depending on the test.
     */
    private static final BlockPos SECONDARY = new BlockPos(1, 2, 3);

    /**
     * Private so the class cannot be instantiated; the test framework calls the static methods
     * directly.
     */
    private GymGameTestLogic() {}

    /**
     * Fails if any of the eight service accessors returns null, then checks that a freshly created
     * trainer reports no skin, both before any assignment and after an explicit empty one.
     */
    public static void platformServiceProvidersAreDiscoverable(GameTestHelper helper) {
        helper.assertTrue(Services.platform() != null, "platform service provider missing");
        helper.assertTrue(Services.network() != null, "network service provider missing");
        helper.assertTrue(Services.playerData() != null, "player-data service provider missing");
        helper.assertTrue(Services.trainerRegistry() != null, "trainer registry provider missing");
        helper.assertTrue(Services.trainerEntities() != null, "trainer entity resolver missing");
        helper.assertTrue(Services.trainerBattle() != null, "trainer battle provider missing");
        helper.assertTrue(Services.trainerDialogue() != null, "trainer dialogue provider missing");
        helper.assertTrue(Services.trainerSkin() != null, "trainer skin provider missing");

        // A real trainer entity from the platform is needed because skin data is stored on the
        // entity, not in the skin service.
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.getLevel());
        helper.assertTrue(trainer != null, "platform could not create native trainer");
        helper.assertTrue(Services.trainerSkin().getSkinData(trainer) == null,
                "missing trainer skin must normalize to null");
        // Writing TrainerSkinData.empty() must read back as null and must not count as present, so
        // callers see no difference between an empty skin and a skin that was never set.
        Services.trainerSkin().setSkinData(trainer, TrainerSkinData.empty());
        helper.assertTrue(Services.trainerSkin().getSkinData(trainer) == null,
                "explicit empty trainer skin must normalize to null");
        helper.assertTrue(!Services.trainerSkin().hasSkinData(trainer),
                "explicit empty trainer skin must not be reported present");
        helper.succeed();
    }

    /**
     * Walks a trainer through assign, reset and re-assign, checking that a reset is kept as an
     * empty record with its own revision instead of being dropped. That way each later assignment
     * can still order itself after the reset.
     */
    public static void trainerSkinResetRevisionSurvivesLoaderStorage(GameTestHelper helper) {
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.getLevel());
        helper.assertTrue(trainer != null, "platform could not create trainer skin fixture");
        helper.assertTrue(Services.trainerSkin().getSkinData(trainer) == null,
                "never-assigned trainer skin must expose no state");

        // Skin specs come from the built-in provider registry; the strings passed to parse only
        // need to differ so the first and re-added specs can be told apart.
        SkinSpec first = SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse("first");
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, first);
        TrainerSkinData assigned = Services.trainerSkin().getSkinData(trainer);
        helper.assertTrue(assigned != null && assigned.isReady(),
                "loader did not retain initial trainer skin assignment");
        helper.assertTrue(Services.trainerSkin().hasSkinData(trainer),
                "visible trainer skin assignment was not reported present");

        // Passing null as the template spec is the reset path: the stored data must become an
        // empty tombstone (not null) whose revision is strictly greater than the assigned one.
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, null);
        TrainerSkinData reset = Services.trainerSkin().getSkinData(trainer);
        helper.assertTrue(reset != null && reset.isEmpty(),
                "loader erased explicit trainer skin reset tombstone");
        helper.assertTrue(reset.revision() > assigned.revision(),
                "trainer skin reset did not advance its assignment revision");
        // Even though the tombstone is non-null, hasSkinData must report false, so hasSkinData
        // looks at whether the data is empty, not just whether any record exists.
        helper.assertFalse(Services.trainerSkin().hasSkinData(trainer),
                "empty trainer skin reset was reported as a visible assignment");

        // Re-adding after a reset must store the new spec and move the revision past the
        // tombstone; for example, if assign gave revision 1 and reset 2, the re-add must be at
        // least 3.
        SkinSpec readdedSpec = SkinProviderRegistry.builtIns().require(SkinProviderRegistry.RCT).parse("readded");
        SkinAssignmentCoordinator.applyTemplateToTrainer(trainer, readdedSpec);
        TrainerSkinData readded = Services.trainerSkin().getSkinData(trainer);
        helper.assertTrue(readded != null && readdedSpec.equals(readded.spec()),
                "loader did not retain re-added trainer skin");
        helper.assertTrue(readded.revision() > reset.revision(),
                "re-added trainer skin did not advance past reset tombstone");
        helper.succeed();
    }

    /**
     * Registers a pending reset prompt for a mock player, fires the mod's death handler and
     * expects the prompt to be gone, so consent given before a death cannot be used after it.
     */
    public static void playerLifecycleClearsResetConsent(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        UUID gymId = UUID.randomUUID();
        // The manager is obtained from a static accessor rather than built per test, so entries
        // added here are not tied to the fixture's lifetime.
        PendingTeleportManager teleports = PendingTeleportManager.get();

        teleports.registerPrompt(player.getUUID(), gymId, helper.absolutePos(CONTROLLER), 30_000L);
        // The clear call sits in finally so the registered prompt is removed even when the
        // assertion throws.
        try {
            CommonEntityEvents.onLivingDeath(player);
            helper.assertFalse(teleports.hasPending(player.getUUID()),
                    "player death retained pre-death reset consent");
        } finally {
            teleports.clear(player.getUUID());
        }
        helper.succeed();
    }

    /**
     * For each mod block, checks both its registry id under the brecher_trainers namespace and
     * that placing it creates the expected block entity class. The four spawner variants share
     * GymTrainerSpawnerBlockEntity, so they differ only by block and block state.
     */
    public static void registeredBlocksCreateExpectedBlockEntities(GameTestHelper helper) {
        placeRegisteredBlock(helper, CONTROLLER,
                ModRegistries.GYM_CONTROLLER_BLOCK.get(),
                "gym_controller",
                GymControllerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(2, 2, 1),
                ModRegistries.TRAINER_SPAWNER_BLOCK.get(),
                "trainer_spawner",
                GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(3, 2, 1),
                ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get(),
                "gym_trainer_spawner",
                GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(4, 2, 1),
                ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get(),
                "locked_gym_trainer_spawner",
                GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(1, 2, 2),
                ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get(),
                "gym_leader_spawner",
                GymTrainerSpawnerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(2, 2, 2),
                ModRegistries.COMPLETION_TRIGGER_BLOCK.get(),
                "completion_trigger",
                CompletionTriggerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(3, 2, 2),
                ModRegistries.GYM_RESET_BLOCK.get(),
                "gym_reset_block",
                GymResetEmitterBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(4, 2, 2),
                ModRegistries.GYM_PUZZLE_BLOCK.get(),
                "gym_puzzle_block",
                GymPuzzleBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(1, 2, 3),
                ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get(),
                "gym_reward_dispenser",
                GymRewardDispenserBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(2, 2, 3),
                ModRegistries.GYM_RESET_TRIGGER_BLOCK.get(),
                "gym_reset_trigger",
                GymResetTriggerBlockEntity.class);
        placeRegisteredBlock(helper, new BlockPos(3, 2, 3),
                ModRegistries.GYM_ANCHOR_BLOCK.get(),
                "gym_anchor",
                GymAnchorBlockEntity.class);
        helper.succeed();
    }

    /**
     * Links a spawner to a controller through GymLinkingOperations, checks both sides record the
     * link, then unlinks and checks both sides dropped it.
     */
    public static void controllerLinkIsBidirectionalAndUnlinksCleanly(GameTestHelper helper) {
        LinkFixture fixture = linkedSpawner(helper);

        // The spawner stores its controller as an absolute position, so the comparison is against
        // controllerAbsolute rather than the relative CONTROLLER.
        helper.assertValueEqual(fixture.spawner().getLinkedController(), fixture.controllerAbsolute(),
                "spawner controller position");
        assertControllerLink(helper, fixture, true);

        // Unlinking goes through the controller entity and the child's absolute position, as every
        // linking call in this class does with null as its last argument.
        boolean unlinked = GymLinkingOperations.unlinkBlockFromController(
                helper.getLevel(), fixture.controller(), fixture.spawnerAbsolute(), null);

        helper.assertTrue(unlinked, "valid controller unlink was rejected");
        helper.assertTrue(fixture.spawner().getLinkedController() == null,
                "spawner retained its controller after unlink");
        assertControllerLink(helper, fixture, false);
        helper.succeed();
    }

    /**
     * Builds a gym whose only component is a leader spawner and checks that a defeated leader
     * completes it once the controller reconciles that block.
     */
    public static void reconciledLeaderDefeatCompletesGym(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get().defaultBlockState());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity leader = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        // The controller must be initialized before linking; the same call precedes every
        // controller-link fixture that later relies on gym state.
        controller.initializeGym(null);
        BlockPos leaderAbsolute = helper.absolutePos(SPAWNER);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, leaderAbsolute,
                        GymLinkedBlock.BlockType.LEADER_SPAWNER, null),
                "leader link was rejected");
        // A freshly linked leader is still waiting, so the gym must not be complete before the
        // defeat is recorded.
        helper.assertFalse(controller.isGymCompleted(), "waiting leader completed the gym");

        // The defeat is set in three steps: the spawner's defeated flag, then the block's powered
        // state, then syncBlockStatus so the controller re-reads that block. The test expects
        // completion only after the sync.
        leader.setTrainerDefeated(true);
        AbstractLockedGymSpawnerBlock.setPowered(helper.getLevel(), leaderAbsolute, true);
        controller.syncBlockStatus(leaderAbsolute);

        helper.assertTrue(controller.isGymCompleted(),
                "reconciled defeated leader did not complete the gym");
        // Completion must also be visible in the controller's GYM_STATE block property, not only
        // in its block entity.
        helper.assertBlockProperty(CONTROLLER, GymControllerBlock.GYM_STATE, GymState.COMPLETED);
        helper.succeed();
    }

    /**
     * Creates a link that exists only on the spawner side and expects reconciliation against the
     * controller to reject it and clear the spawner's stored controller.
     */
    public static void spawnerRejectsOneSidedControllerLink(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        controller.initializeGym(null);
        // linkToController on the spawner writes only the spawner's field, unlike
        // GymLinkingOperations which updates both sides, so this produces the one-sided state
        // under test.
        helper.assertTrue(spawner.linkToController(helper.absolutePos(CONTROLLER)),
                "could not create one-sided spawner fixture");

        // Reconciliation is expected to return false because the controller has no matching entry
        // of type TRAINER_SPAWNER for this spawner.
        helper.assertFalse(spawner.reconcileLoadedControllerLink(
                        GymLinkedBlock.BlockType.TRAINER_SPAWNER),
                "one-sided spawner link was accepted");
        helper.assertTrue(spawner.getLinkedController() == null,
                "one-sided spawner link survived reconciliation");
        helper.succeed();
    }

    /**
     * Links a reset emitter and a puzzle to a controller, solves the puzzle, resets the gym and
     * checks the emitter gives a full-strength pulse that is gone two ticks later.
     */
    public static void controllerResetPulsesEmitterForOneTick(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());

        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        controller.initializeGym(null);
        BlockPos emitterAbsolute = helper.absolutePos(SPAWNER);
        BlockPos puzzleAbsolute = helper.absolutePos(SECONDARY);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, emitterAbsolute,
                        GymLinkedBlock.BlockType.RESET_BLOCK, null),
                "reset emitter link was rejected");
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        // Without a solved puzzle the gym has nothing to reset, so the solve is what makes
        // needsReset true and lets resetGym succeed.
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);
        helper.assertTrue(controller.needsReset(), "solved puzzle did not make gym resettable");

        helper.assertTrue(controller.resetGym(), "controller reset was rejected");
        // Right after resetGym the puzzle must be unsolved and the emitter powered with strength
        // 15 in the same tick.
        helper.assertBlockProperty(SECONDARY, GymPuzzleBlock.SOLVED, false);
        helper.assertBlockProperty(SPAWNER, GymResetEmitterBlock.POWERED, true);
        helper.assertValueEqual(helper.getLevel().getBlockState(emitterAbsolute)
                        .getSignal(helper.getLevel(), emitterAbsolute, Direction.EAST),
                15, "reset emitter output during pulse");

        // Two ticks is past the pulse's length, so POWERED and the signal must both be back to
        // off; succeed is called inside the lambda so the test cannot pass before this check runs.
        helper.runAfterDelay(2, () -> {
            helper.assertBlockProperty(SPAWNER, GymResetEmitterBlock.POWERED, false);
            helper.assertValueEqual(helper.getLevel().getBlockState(emitterAbsolute)
                            .getSignal(helper.getLevel(), emitterAbsolute, Direction.EAST),
                    0, "reset emitter output after pulse");
            helper.succeed();
        });
    }

    /**
     * Checks that a reset trigger which fires while another reset holds the gym's reset epoch
     * leaves the puzzle solved and does not start its own cooldown.
     */
    public static void resetTriggerDoesNotCooldownWhenResetIsRejected(GameTestHelper helper) {
        // The redstone block east of the trigger is what powers it; placing it is the activation
        // under test.
        BlockPos powerPos = SPAWNER.east();
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());

        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymResetTriggerBlockEntity trigger = requireBlockEntity(helper, SPAWNER,
                GymResetTriggerBlockEntity.class);
        controller.initializeGym(null);
        BlockPos triggerAbsolute = helper.absolutePos(SPAWNER);
        BlockPos puzzleAbsolute = helper.absolutePos(SECONDARY);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, triggerAbsolute,
                        GymLinkedBlock.BlockType.RESET_TRIGGER, null),
                "reset trigger link was rejected");
        // A two-sided link through GymLinkingOperations also sets the trigger's LINKED block
        // property.
        helper.assertBlockProperty(SPAWNER, GymResetTriggerBlock.LINKED, true);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);

        // beginReset claims the gym's reset epoch through the saved registry data, so the
        // trigger's own reset attempt while it is held is expected to be refused.
        GymRegistrySavedData manager = GymRegistrySavedData.get(helper.getLevel());
        long epoch = manager.beginReset(controller.getGymUUID());
        // A negative epoch means the claim failed, in which case the fixture cannot stand for a
        // busy reset.
        helper.assertTrue(epoch >= 0L, "could not acquire reset epoch for fixture");
        // endReset in finally hands back the epoch with the same value it was given, so the gym is
        // not left marked as resetting if an assertion throws.
        try {
            place(helper, powerPos, Blocks.REDSTONE_BLOCK.defaultBlockState());

            helper.assertBlockProperty(SPAWNER, GymResetTriggerBlock.POWERED, true);
            helper.assertBlockProperty(SECONDARY, GymPuzzleBlock.SOLVED, true);
            // A last trigger time of 0 means the cooldown was never started, so a refused reset
            // costs the player nothing.
            helper.assertValueEqual(trigger.getLastTriggerTime(), 0L,
                    "rejected reset incorrectly started trigger cooldown");
        } finally {
            manager.endReset(controller.getGymUUID(), epoch);
        }
        helper.succeed();
    }

    /**
     * Gives a reset trigger a controller reference that the controller does not share, then powers
     * it and expects the trigger to drop the reference and LINKED without resetting anything or
     * starting its cooldown.
     */
    public static void resetTriggerRejectsOneSidedControllerLink(GameTestHelper helper) {
        BlockPos powerPos = SPAWNER.east();
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_RESET_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());

        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymResetTriggerBlockEntity trigger = requireBlockEntity(helper, SPAWNER,
                GymResetTriggerBlockEntity.class);
        controller.initializeGym(null);
        BlockPos controllerAbsolute = helper.absolutePos(CONTROLLER);
        BlockPos triggerAbsolute = helper.absolutePos(SPAWNER);
        BlockPos puzzleAbsolute = helper.absolutePos(SECONDARY);
        // linkToController on the trigger writes only the trigger side; the check after it
        // confirms the controller's list was untouched.
        helper.assertTrue(trigger.linkToController(controllerAbsolute),
                "could not create one-sided reset-trigger fixture");
        helper.assertBlockProperty(SPAWNER, GymResetTriggerBlock.LINKED, true);
        helper.assertFalse(hasControllerLink(controller, triggerAbsolute),
                "one-sided fixture unexpectedly mutated the controller");
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle link was rejected");
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);

        // Powering the trigger is what makes it look up its controller and find the link missing
        // on the other side.
        place(helper, powerPos, Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.assertBlockProperty(SPAWNER, GymResetTriggerBlock.POWERED, true);
        // POWERED follows the redstone input while LINKED drops to false, and the puzzle stays
        // solved because no reset ran.
        helper.assertBlockProperty(SPAWNER, GymResetTriggerBlock.LINKED, false);
        helper.assertBlockProperty(SECONDARY, GymPuzzleBlock.SOLVED, true);
        helper.assertTrue(trigger.getLinkedController() == null,
                "stale reset-trigger controller reference survived activation");
        helper.assertValueEqual(trigger.getLastTriggerTime(), 0L,
                "rejected one-sided link incorrectly started cooldown");
        helper.succeed();
    }

    /**
     * A standalone TRAINER_SPAWNER_BLOCK must be refused as a gym component even when the link
     * type says TRAINER_SPAWNER, and the refusal must leave the controller's list empty.
     */
    public static void standaloneSpawnerCannotLinkToController(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);

        boolean linked = GymLinkingOperations.linkBlockToController(
                helper.getLevel(), controller, helper.absolutePos(SPAWNER),
                GymLinkedBlock.BlockType.TRAINER_SPAWNER, null);

        helper.assertFalse(linked, "standalone spawner was accepted as a gym component");
        helper.assertTrue(controller.getLinkedBlocks().isEmpty(),
                "rejected standalone link mutated the controller");
        helper.succeed();
    }

    /**
     * Checks that clearing a spawner's active trainer requires both the trainer id and the mob
     * UUID to match, so cleanup from an older battle cannot erase a newer trainer.
     */
    public static void staleBattleCleanupPreservesReplacementTrainer(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        // The id follows the gym trainer pattern built from the spawner's absolute coordinates;
        // for a spawner at (103, -59, 1) it would be "gym_trainer:103_-59_1".
        String replacementId = "gym_trainer:"
                + helper.absolutePos(SPAWNER).getX() + "_"
                + helper.absolutePos(SPAWNER).getY() + "_"
                + helper.absolutePos(SPAWNER).getZ();
        UUID replacementUuid = UUID.randomUUID();
        spawner.setLinkedTrainerId(replacementId);
        spawner.setLinkedTrainerMobUUID(replacementUuid);

        // Both a different UUID and a null UUID must be refused with the correct id, and the
        // assertions after them confirm nothing was cleared.
        helper.assertFalse(spawner.clearActiveTrainerIfOwned(replacementId, UUID.randomUUID()),
                "stale trainer UUID cleared replacement linkage");
        helper.assertFalse(spawner.clearActiveTrainerIfOwned(replacementId, null),
                "missing trainer UUID cleared replacement linkage");
        helper.assertValueEqual(spawner.getLinkedTrainerId(), replacementId,
                "replacement trainer ID after stale cleanup");
        helper.assertValueEqual(spawner.getLinkedTrainerMobUUID(), replacementUuid,
                "replacement trainer UUID after stale cleanup");

        // Only the matching id and UUID pair clears both fields and returns true.
        helper.assertTrue(spawner.clearActiveTrainerIfOwned(replacementId, replacementUuid),
                "current trainer cleanup was rejected");
        helper.assertTrue(spawner.getLinkedTrainerId() == null,
                "current trainer ID survived cleanup");
        helper.assertTrue(spawner.getLinkedTrainerMobUUID() == null,
                "current trainer UUID survived cleanup");
        helper.succeed();
    }

    /**
     * Walks one spawner through its reservation rules: one reservation at a time, none while
     * defeated, none while a trainer is linked, and reservable again once cleared.
     */
    public static void trainerSpawnReservationHonorsLifecycleLatches(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);

        helper.assertTrue(spawner.tryReserveSpawn(),
                "idle spawner rejected its first spawn reservation");
        // The second call without clearing must fail, so tryReserveSpawn acts as a single-holder
        // latch.
        helper.assertFalse(spawner.tryReserveSpawn(),
                "spawner accepted two simultaneous spawn reservations");
        spawner.clearSpawnReservation();

        spawner.setTrainerDefeated(true);
        helper.assertFalse(spawner.tryReserveSpawn(),
                "defeated spawner reserved a replacement before cooldown/reset");
        spawner.setTrainerDefeated(false);

        // Any non-null linked trainer id blocks reservation, even though no entity with that id
        // exists in the level.
        spawner.setLinkedTrainerId("standalone_trainer_0_0_0_1");
        helper.assertFalse(spawner.tryReserveSpawn(),
                "linked spawner reserved a second active trainer");
        spawner.clearActiveTrainer();
        helper.assertTrue(spawner.tryReserveSpawn(),
                "cleared spawner did not become reservable again");
        // The reservation is released before finishing so the spawner is not left reserved.
        spawner.clearSpawnReservation();
        helper.succeed();
    }

    /**
     * Sends a defeat for an older trainer to a spawner that has moved on to a different trainer id
     * and expects the spawner to stay untouched while the old entity is removed.
     */
    public static void staleStandaloneVictoryPreservesReplacementTrainer(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        String replacementId = "standalone_trainer_3_2_1_2";
        UUID replacementUuid = UUID.randomUUID();
        spawner.setLinkedTrainerId(replacementId);
        spawner.setLinkedTrainerMobUUID(replacementUuid);

        BrecherTrainerEntity staleTrainer =
                ModRegistries.BRECHER_TRAINER_ENTITY.get().create(helper.getLevel());
        helper.assertTrue(staleTrainer != null, "could not create stale trainer fixture");
        // The stale and replacement ids differ only in their last segment, which is enough for
        // cleanupOnStandaloneDefeat to treat the defeat as belonging to another trainer.
        String staleId = "standalone_trainer_3_2_1_1";
        staleTrainer.setTrainerId(staleId);

        // The stale entity is never added to the level; the test only needs it as the argument
        // that cleanup acts on.
        TrainerLifecycle.cleanupOnStandaloneDefeat(helper.getLevel(), staleId, staleTrainer, spawner);

        helper.assertFalse(spawner.isTrainerDefeated(),
                "stale standalone victory defeated the replacement spawner");
        helper.assertFalse(spawner.isStandaloneCooldownActive(),
                "stale standalone victory started the replacement cooldown");
        helper.assertValueEqual(spawner.getLinkedTrainerId(), replacementId,
                "stale standalone victory cleared replacement trainer ID");
        helper.assertValueEqual(spawner.getLinkedTrainerMobUUID(), replacementUuid,
                "stale standalone victory cleared replacement trainer UUID");
        // The old trainer is still removed even though the spawner ignores its defeat.
        helper.assertTrue(staleTrainer.isRemoved(),
                "stale standalone victory left its old trainer entity alive");
        helper.succeed();
    }

    /**
     * Points a spawner's UUID at a live trainer whose own id differs from the spawner's linked id,
     * and expects reset to clear the spawner's fields without discarding that trainer.
     */
    public static void staleResetLinkPreservesUnrelatedTrainer(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);

        BrecherTrainerEntity unrelatedTrainer =
                ModRegistries.BRECHER_TRAINER_ENTITY.get().create(helper.getLevel());
        helper.assertTrue(unrelatedTrainer != null,
                "could not create unrelated trainer fixture");
        unrelatedTrainer.setTrainerId("standalone_trainer_8_8_8_1");
        // The trainer is placed at SECONDARY's centre in x and z and added to the level, so reset
        // could find it by UUID if it looked.
        unrelatedTrainer.setPos(helper.absolutePos(SECONDARY).getX() + 0.5,
                helper.absolutePos(SECONDARY).getY(),
                helper.absolutePos(SECONDARY).getZ() + 0.5);
        helper.assertTrue(helper.getLevel().addFreshEntity(unrelatedTrainer),
                "could not add unrelated trainer fixture");

        spawner.setLinkedTrainerId("standalone_trainer_3_2_1_2");
        spawner.setLinkedTrainerMobUUID(unrelatedTrainer.getUUID());

        spawner.reset();

        helper.assertFalse(unrelatedTrainer.isRemoved(),
                "reset discarded a trainer not owned by the spawner linkage");
        helper.assertTrue(spawner.getLinkedTrainerId() == null,
                "reset retained corrupt trainer ID linkage");
        helper.assertTrue(spawner.getLinkedTrainerMobUUID() == null,
                "reset retained corrupt trainer UUID linkage");
        // The fixture entity is discarded by the test itself, since reset deliberately left it in
        // the level.
        unrelatedTrainer.discard();
        helper.succeed();
    }

    /**
     * Each case builds a level-50 Pikachu through heldItemOf and compares the registry key of what
     * it ends up holding.
     */
    public static void trainerHeldItemsResolveLikeRct(GameTestHelper helper) {
        // First registered fallback wins, and a bare id means Cobblemon.
        helper.assertValueEqual(heldItemOf(List.of("mega_showdown:audinite", "leftovers")),
                "cobblemon:leftovers", "first registered fallback");
        helper.assertValueEqual(heldItemOf(List.of("life_orb")),
                "cobblemon:life_orb", "bare id defaults to cobblemon");
        // No registered candidate leaves the Pokémon holding nothing.
        helper.assertValueEqual(heldItemOf(List.of("mega_showdown:audinite")), "",
                "no registered candidate holds nothing");
        helper.succeed();
    }

    /**
     * Builds a TrainerPokemon whose only non-empty input is the list of held-item candidates, so
     * the result depends on how create(null) picks from that list alone.
     */
    private static String heldItemOf(List<String> heldItems) {
        Pokemon pokemon = new TrainerPokemon("cobblemon:pikachu", 50, null, null, null, null,
                List.of(), Map.of(), Map.of(), heldItems, Set.of()).create(null);
        // The empty check maps "holds nothing" to "" so the assertion does not depend on the
        // registry key of the empty stack's item.
        return pokemon.heldItem().isEmpty()
                ? "" : BuiltInRegistries.ITEM.getKey(pokemon.heldItem().getItem()).toString();
    }

    /**
     * Saves a roster, a display name and a competitive battle config onto a trainer entity and
     * checks that the entity's persistent data can rebuild the config and still names the species.
     */
    public static void dynamicTrainerRecoverySnapshotPreservesRules(GameTestHelper helper) {
        BrecherTrainerEntity trainer =
                ModRegistries.BRECHER_TRAINER_ENTITY.get().create(helper.getLevel());
        helper.assertTrue(trainer != null, "could not create trainer recovery fixture");
        // The config differs from competitive() in bag mode and bag contents, so an equal config
        // after fromNbt shows both were written.
        GymBattleConfig config = GymBattleConfig.competitive()
                .withBagItemMode(BagItemMode.MAX_3)
                .withBagItems(List.of(BagItemEntry.of("cobblemon:hyper_potion", 2)));
        List<TrainerPokemon> roster = List.of(new TrainerPokemon(
                "cobblemon:garchomp", 50, null, null, List.of("earthquake"),
                Map.of("atk", 252), "cobblemon:choicescarf"));

        // saveRecoveryData writes into the entity's persistent data; the trainer is never added to
        // the level, so nothing else reads or changes that data here.
        GymTrainerSpawner.saveRecoveryData(trainer, roster, "Restarted Trainer", config,
                helper.absolutePos(SPAWNER));

        CompoundTag data = Services.platform().getEntityPersistentData(trainer);
        // The data must carry schema version 2, the battle config as a compound and the roster as
        // JSON under these exact keys.
        helper.assertValueEqual(data.getInt("brecher_trainers_schema_version"), 2,
                "dynamic trainer recovery schema");
        helper.assertValueEqual(GymBattleConfig.fromNbt(
                        data.getCompound("brecher_trainers_battle_config")),
                config, "dynamic trainer recovery battle config");
        // Only a substring check is made on the JSON, so the roster's layout can change without
        // breaking this test.
        helper.assertTrue(data.getString("brecher_trainers_team_json").contains("garchomp"),
                "dynamic trainer recovery roster was not persisted");
        helper.succeed();
    }

    /**
     * Places a locked spawner already powered and unlocked, with its input and defeated flags set
     * on the block entity, and expects reset to clear all four.
     */
    public static void lockedSpawnerResetClearsEveryRedstoneLatch(GameTestHelper helper) {
        BlockState latchedState = ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get()
                .defaultBlockState()
                .setValue(AbstractGymSpawnerBlock.POWERED, true)
                .setValue(AbstractLockedGymSpawnerBlock.UNLOCKED, true);
        place(helper, SPAWNER, latchedState);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        // The incoming-redstone flag lives on the block entity separately from the block's POWERED
        // property, so each needs its own assertion after reset.
        spawner.setReceivingRedstonePower(true);
        spawner.setTrainerDefeated(true);

        spawner.reset();

        helper.assertBlockProperty(SPAWNER, AbstractGymSpawnerBlock.POWERED, false);
        helper.assertBlockProperty(SPAWNER, AbstractLockedGymSpawnerBlock.UNLOCKED, false);
        helper.assertFalse(spawner.isReceivingRedstonePower(),
                "reset retained the incoming-redstone latch");
        helper.assertFalse(spawner.isTrainerDefeated(),
                "reset retained the defeated latch");
        helper.succeed();
    }

    /**
     * Only the plain gym trainer spawner state may receive the gym challenge packet; standalone,
     * locked and leader spawner states must all be refused.
     */
    public static void challengePacketsTargetOnlyPlainGymSpawners(GameTestHelper helper) {
        helper.assertTrue(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState()),
                "plain gym spawner was rejected as a challenge target");
        helper.assertFalse(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.TRAINER_SPAWNER_BLOCK.get().defaultBlockState()),
                "standalone spawner accepted the gym challenge packet");
        helper.assertFalse(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState()),
                "locked spawner accepted the gym challenge packet");
        helper.assertFalse(GymTrainerSpawner.isChallengePacketTarget(
                        ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get().defaultBlockState()),
                "leader spawner accepted the gym challenge packet");
        helper.succeed();
    }

    /**
     * Resolves a previewed challenge against a live trainer and checks that missing reach, an
     * unknown UUID, a position with no spawner or a discarded trainer each make the result null.
     */
    public static void previewedChallengeResolvesOnlyAPresentTrainerInReach(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        requireBlockEntity(helper, SPAWNER, GymTrainerSpawnerBlockEntity.class);
        ServerLevel level = helper.getLevel();
        BrecherTrainerEntity trainer = ModRegistries.BRECHER_TRAINER_ENTITY.get().create(level);
        helper.assertTrue(trainer != null, "could not create trainer fixture");
        // The trainer stands at local (3.5, 2, 3.5); "near" is two blocks further along z and the
        // out-of-reach point is 20 blocks along x.
        Vec3 trainerPos = helper.absoluteVec(new Vec3(3.5, 2, 3.5));
        trainer.moveTo(trainerPos.x, trainerPos.y, trainerPos.z);
        level.addFreshEntity(trainer);

        ResourceLocation dimension = level.dimension().location();
        Vec3 near = trainerPos.add(0, 0, 2);
        // The Pending record holds the trainer UUID, an id string, the spawner position, the
        // dimension and a long; each negative case below changes one of these or the player
        // position.
        PreviewedChallenges.Pending previewed = new PreviewedChallenges.Pending(
                trainer.getUUID(), "id", helper.absolutePos(SPAWNER), dimension, Long.MAX_VALUE);

        GymTrainerSpawner.PreviewedTarget target =
                GymTrainerSpawner.resolvePreviewedTrainer(level, near, previewed);
        helper.assertTrue(target != null && target.trainer().getUuid().equals(trainer.getUUID()),
                "locked-spawner trainer in reach was not resolved");
        helper.assertTrue(GymTrainerSpawner.resolvePreviewedTrainer(level,
                        trainerPos.add(20, 0, 0), previewed) == null,
                "out-of-reach trainer was resolved");
        helper.assertTrue(GymTrainerSpawner.resolvePreviewedTrainer(level, near,
                        new PreviewedChallenges.Pending(UUID.randomUUID(), "id",
                                helper.absolutePos(SPAWNER), dimension, Long.MAX_VALUE)) == null,
                "missing trainer was resolved");
        // SECONDARY holds no spawner in this test, so this case only differs from the accepted one
        // in the previewed position.
        helper.assertTrue(GymTrainerSpawner.resolvePreviewedTrainer(level, near,
                        new PreviewedChallenges.Pending(trainer.getUUID(), "id",
                                helper.absolutePos(SECONDARY), dimension, Long.MAX_VALUE)) == null,
                "trainer was resolved without a spawner at the previewed position");
        // Discarding the trainer and reusing the accepted Pending shows the lookup checks that the
        // entity is still present, not just that its UUID was once valid.
        trainer.discard();
        helper.assertTrue(GymTrainerSpawner.resolvePreviewedTrainer(level, near, previewed) == null,
                "discarded trainer was resolved");
        helper.succeed();
    }

    /**
     * Gives a puzzle and a spawner outgoing links to a trigger and a dispenser that do not link
     * back, then fires their notifications and expects the links dropped and the targets left
     * unchanged.
     */
    public static void spawnerAndPuzzlePruneOneSidedOutputs(GameTestHelper helper) {
        BlockPos puzzlePos = CONTROLLER;
        BlockPos spawnerPos = SPAWNER;
        BlockPos triggerPos = SECONDARY;
        BlockPos dispenserPos = new BlockPos(3, 2, 3);
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        place(helper, spawnerPos, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        place(helper, triggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, dispenserPos, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());

        GymPuzzleBlockEntity puzzle = requireBlockEntity(helper, puzzlePos, GymPuzzleBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, spawnerPos,
                GymTrainerSpawnerBlockEntity.class);
        BlockPos triggerAbsolute = helper.absolutePos(triggerPos);
        BlockPos dispenserAbsolute = helper.absolutePos(dispenserPos);
        // These link calls write only the source side, so neither the trigger nor the dispenser
        // lists the puzzle or spawner as a source.
        helper.assertTrue(puzzle.linkToCompletionTrigger(triggerAbsolute),
                "could not create puzzle one-sided trigger fixture");
        helper.assertTrue(puzzle.linkToDispenser(dispenserAbsolute),
                "could not create puzzle one-sided dispenser fixture");
        helper.assertTrue(spawner.linkToCompletionTrigger(triggerAbsolute),
                "could not create spawner one-sided trigger fixture");
        helper.assertTrue(spawner.linkToDispenser(dispenserAbsolute),
                "could not create spawner one-sided dispenser fixture");

        // The puzzle notifications take a boolean while the spawner's take none; the test calls
        // all four so each sender's pruning is exercised.
        puzzle.notifyCompletionTriggers(true);
        puzzle.notifyLinkedDispensers(true);
        spawner.notifyLinkedCompletionTriggers();
        spawner.notifyLinkedDispensers();

        helper.assertTrue(puzzle.getLinkedCompletionTriggers().isEmpty(),
                "puzzle retained one-sided trigger output");
        helper.assertTrue(puzzle.getLinkedDispensers().isEmpty(),
                "puzzle retained one-sided dispenser output");
        helper.assertTrue(spawner.getLinkedCompletionTriggers().isEmpty(),
                "spawner retained one-sided trigger output");
        helper.assertTrue(spawner.getLinkedDispensers().isEmpty(),
                "spawner retained one-sided dispenser output");
        // The trigger stays unpowered and the dispenser stays READY, so the pruned notifications
        // did not reach them.
        helper.assertBlockProperty(triggerPos, CompletionTriggerBlock.POWERED, false);
        helper.assertBlockProperty(dispenserPos, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.succeed();
    }

    /**
     * Two completion triggers share two sources: one in ANY mode linked to a controller, one in
     * ALL mode. The test checks powering by completed-source count, mode switching, a late third
     * source and a source already solved when linked.
     */
    public static void completionTriggerModesRequireExpectedSources(GameTestHelper helper) {
        BlockPos anyTriggerPos = new BlockPos(2, 2, 1);
        BlockPos allTriggerPos = new BlockPos(2, 2, 3);
        BlockPos controllerPos = new BlockPos(4, 2, 4);
        place(helper, anyTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, allTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState()
                .setValue(CompletionTriggerBlock.MODE, CompletionTriggerBlock.TriggerMode.ALL));
        place(helper, controllerPos, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());

        BlockPos firstSourcePos = new BlockPos(1, 2, 2);
        BlockPos secondSourcePos = new BlockPos(3, 2, 2);
        place(helper, firstSourcePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        place(helper, secondSourcePos, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        CompletionTriggerBlockEntity anyTrigger = requireBlockEntity(helper, anyTriggerPos,
                CompletionTriggerBlockEntity.class);
        CompletionTriggerBlockEntity allTrigger = requireBlockEntity(helper, allTriggerPos,
                CompletionTriggerBlockEntity.class);
        GymControllerBlockEntity controller = requireBlockEntity(helper, controllerPos,
                GymControllerBlockEntity.class);
        BlockPos anyTriggerAbsolute = helper.absolutePos(anyTriggerPos);
        BlockPos firstSource = helper.absolutePos(firstSourcePos);
        BlockPos secondSource = helper.absolutePos(secondSourcePos);

        // Both triggers get the same first and second source through the two-sided link, so their
        // sources also record both triggers.
        addSources(helper, anyTrigger, firstSource, secondSource);
        addSources(helper, allTrigger, firstSource, secondSource);

        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, anyTriggerAbsolute,
                        GymLinkedBlock.BlockType.COMPLETION_TRIGGER, null),
                "completion-trigger controller link was rejected");
        helper.assertBlockProperty(anyTriggerPos, CompletionTriggerBlock.LINKED, true);
        helper.assertBlockProperty(anyTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.assertBlockProperty(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        // In ANY mode one completed source out of two is enough: the trigger powers, counts 1, and
        // the controller marks that link DEFEATED.
        anyTrigger.notifySourceCompleted(firstSource);
        helper.assertBlockProperty(anyTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.assertValueEqual(anyTrigger.getCompletedCount(), 1,
                "ANY-mode completed source count");
        helper.assertValueEqual(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED, "controller status after ANY trigger completion");
        // getSignal's direction points from the asking neighbour toward this block, so DOWN is
        // what the block above receives; the trigger must give 15 there, 0 below and 0 sideways.
        BlockState anyPoweredState = helper.getLevel().getBlockState(anyTriggerAbsolute);
        helper.assertValueEqual(anyPoweredState.getSignal(helper.getLevel(), anyTriggerAbsolute, Direction.DOWN),
                15, "completion-trigger upward output");
        helper.assertValueEqual(anyPoweredState.getSignal(helper.getLevel(), anyTriggerAbsolute, Direction.UP),
                0, "completion-trigger downward output");
        helper.assertValueEqual(anyPoweredState.getSignal(helper.getLevel(), anyTriggerAbsolute, Direction.EAST),
                0, "completion-trigger horizontal output");
        // The trigger must not conduct redstone, so its own output is the only signal it passes
        // on.
        helper.assertFalse(anyPoweredState.isRedstoneConductor(helper.getLevel(), anyTriggerAbsolute),
                "completion trigger unexpectedly conducts neighboring redstone");

        // Switching to ALL with one of two sources done must drop power and put the controller
        // link back to WAITING; switching back to ANY restores both, so the mode change re-checks
        // the stored completed count.
        CompletionTriggerBlock.setMode(helper.getLevel(), anyTriggerAbsolute,
                CompletionTriggerBlock.TriggerMode.ALL);
        helper.assertBlockProperty(anyTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.assertValueEqual(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.WAITING, "controller status after stricter trigger mode");
        CompletionTriggerBlock.setMode(helper.getLevel(), anyTriggerAbsolute,
                CompletionTriggerBlock.TriggerMode.ANY);
        helper.assertBlockProperty(anyTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.assertValueEqual(linkedStatus(controller, anyTriggerAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED, "controller status after permissive trigger mode");

        // The ALL trigger powers only when its count reaches the number of sources: 1 of 2 stays
        // off, 2 of 2 powers.
        allTrigger.notifySourceCompleted(firstSource);
        helper.assertBlockProperty(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.assertValueEqual(allTrigger.getCompletedCount(), 1,
                "ALL-mode completed source count after first source");
        allTrigger.notifySourceCompleted(secondSource);
        helper.assertBlockProperty(allTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.assertValueEqual(allTrigger.getCompletedCount(), 2,
                "ALL-mode completed source count after every source");

        // Adding a third source to the already powered ALL trigger makes it 2 of 3, so it must
        // depower until that new source completes.
        BlockPos lateSourcePos = new BlockPos(4, 2, 2);
        place(helper, lateSourcePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        BlockPos lateSource = helper.absolutePos(lateSourcePos);
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), allTrigger, lateSource, null),
                "late trigger source was rejected");
        helper.assertBlockProperty(allTriggerPos, CompletionTriggerBlock.POWERED, false);
        allTrigger.notifySourceCompleted(lateSource);
        helper.assertBlockProperty(allTriggerPos, CompletionTriggerBlock.POWERED, true);

        // The first source is solved before a new trigger links to it; the link alone must power
        // the new trigger, so linking reads the source's current state.
        GymPuzzleBlock.setSolved(helper.getLevel(), firstSource, true);
        BlockPos initializedTriggerPos = new BlockPos(2, 3, 2);
        place(helper, initializedTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        CompletionTriggerBlockEntity initializedTrigger = requireBlockEntity(helper,
                initializedTriggerPos, CompletionTriggerBlockEntity.class);
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), initializedTrigger, firstSource, null),
                "completed source was rejected by new trigger");
        helper.assertBlockProperty(initializedTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.succeed();
    }

    /**
     * Gives a completion trigger one-sided links to a dependent trigger and a dispenser plus a
     * proper puzzle source, completes the source and expects the trigger to power while pruning
     * both one-sided outputs.
     */
    public static void completionTriggerPrunesOneSidedOutputs(GameTestHelper helper) {
        BlockPos sourceTriggerPos = CONTROLLER;
        BlockPos dependentTriggerPos = SPAWNER;
        BlockPos dispenserPos = SECONDARY;
        BlockPos puzzlePos = new BlockPos(2, 2, 2);
        place(helper, sourceTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, dependentTriggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, dispenserPos, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());

        CompletionTriggerBlockEntity sourceTrigger = requireBlockEntity(helper, sourceTriggerPos,
                CompletionTriggerBlockEntity.class);
        BlockPos dependentAbsolute = helper.absolutePos(dependentTriggerPos);
        BlockPos dispenserAbsolute = helper.absolutePos(dispenserPos);
        BlockPos puzzleAbsolute = helper.absolutePos(puzzlePos);
        // These link calls write only the source trigger's side; the puzzle link after them goes
        // through GymLinkingOperations and is two-sided.
        helper.assertTrue(sourceTrigger.linkToCompletionTrigger(dependentAbsolute),
                "could not create one-sided dependent-trigger fixture");
        helper.assertTrue(sourceTrigger.linkToDispenser(dispenserAbsolute),
                "could not create one-sided dispenser fixture");
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), sourceTrigger, puzzleAbsolute, null),
                "puzzle-to-source-trigger link was rejected");

        // Completing the only source powers the trigger, and its notification pass is where the
        // missing back-references are found and dropped.
        sourceTrigger.notifySourceCompleted(puzzleAbsolute);
        helper.assertBlockProperty(sourceTriggerPos, CompletionTriggerBlock.POWERED, true);
        helper.assertFalse(sourceTrigger.getLinkedCompletionTriggers().contains(dependentAbsolute),
                "source trigger retained one-sided dependent link");
        helper.assertFalse(sourceTrigger.getLinkedDispensers().contains(dispenserAbsolute),
                "source trigger retained one-sided dispenser link");
        // The dependent trigger stays off and the dispenser stays READY, so neither received the
        // completion.
        helper.assertBlockProperty(dependentTriggerPos, CompletionTriggerBlock.POWERED, false);
        helper.assertBlockProperty(dispenserPos, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.succeed();
    }

    /**
     * Tries to link a trigger to a source 512 blocks away in a chunk that is not loaded and
     * expects a refusal that neither loads the chunk nor changes the trigger's source list.
     */
    public static void triggerLinkingDoesNotLoadRemoteSources(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(helper, CONTROLLER,
                CompletionTriggerBlockEntity.class);
        BlockPos remoteSource = helper.absolutePos(CONTROLLER).offset(512, 0, 0);
        // This guard makes sure the fixture really is unloaded before testing, otherwise the
        // rejection would not be about loading at all.
        helper.assertFalse(helper.getLevel().isLoaded(remoteSource),
                "remote-source fixture chunk was unexpectedly loaded");

        helper.assertFalse(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, remoteSource, null),
                "unloaded remote source was accepted");
        helper.assertFalse(helper.getLevel().isLoaded(remoteSource),
                "trigger link attempt force-loaded the remote source chunk");
        helper.assertTrue(trigger.getSourceBlocks().isEmpty(),
                "rejected remote source mutated trigger links");
        helper.succeed();
    }

    /**
     * Replacing a linked spawner with air must remove its entry from the controller, so block
     * removal updates the other side of the link.
     */
    public static void removingLinkedSpawnerCleansController(GameTestHelper helper) {
        LinkFixture fixture = linkedSpawner(helper);
        assertControllerLink(helper, fixture, true);

        helper.setBlock(SPAWNER, Blocks.AIR.defaultBlockState());

        assertControllerLink(helper, fixture, false);
        helper.succeed();
    }

    /**
     * Links one spawner first to one controller and then to another, and expects the first to lose
     * the entry, the second to gain it and the spawner to store the second controller's position.
     */
    public static void relinkingChildMovesItBetweenControllers(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        GymControllerBlockEntity first = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymControllerBlockEntity second = requireBlockEntity(helper, SECONDARY,
                GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);

        BlockPos spawnerAbsolute = helper.absolutePos(SPAWNER);
        BlockPos secondAbsolute = helper.absolutePos(SECONDARY);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), first, spawnerAbsolute,
                        GymLinkedBlock.BlockType.TRAINER_SPAWNER, null),
                "initial controller link was rejected");
        // The second link succeeds without an explicit unlink, so linkBlockToController itself
        // moves the child from its previous controller.
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), second, spawnerAbsolute,
                        GymLinkedBlock.BlockType.TRAINER_SPAWNER, null),
                "controller transfer was rejected");

        helper.assertFalse(hasControllerLink(first, spawnerAbsolute),
                "previous controller retained a stale link after transfer");
        helper.assertTrue(hasControllerLink(second, spawnerAbsolute),
                "new controller did not record transferred child");
        helper.assertValueEqual(spawner.getLinkedController(), secondAbsolute,
                "transferred child controller position");
        helper.succeed();
    }

    /**
     * Checks that a controller is refused as a trigger source with no change to the trigger, and
     * that a spawner source is added and later removed on both sides.
     */
    public static void triggerSourcesValidateAndUnlinkBidirectionally(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(helper, CONTROLLER,
                CompletionTriggerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);

        BlockPos triggerAbsolute = helper.absolutePos(CONTROLLER);
        BlockPos spawnerAbsolute = helper.absolutePos(SPAWNER);
        helper.assertFalse(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, helper.absolutePos(SECONDARY), null),
                "unsupported controller was accepted as a trigger source");
        helper.assertTrue(trigger.getSourceBlocks().isEmpty(),
                "rejected trigger source mutated the target");

        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, spawnerAbsolute, null),
                "valid trigger source was rejected");
        helper.assertTrue(trigger.getSourceBlocks().contains(spawnerAbsolute),
                "trigger did not record source");
        helper.assertTrue(spawner.getLinkedCompletionTriggers().contains(triggerAbsolute),
                "source did not record trigger back-reference");

        // unlinkSourceFromTrigger must clear both the trigger's source entry and the spawner's
        // back-reference, mirroring what the link call wrote.
        helper.assertTrue(GymLinkingOperations.unlinkSourceFromTrigger(
                        helper.getLevel(), trigger, spawnerAbsolute, null),
                "valid trigger source unlink was rejected");
        helper.assertFalse(trigger.getSourceBlocks().contains(spawnerAbsolute),
                "trigger retained source after unlink");
        helper.assertFalse(spawner.getLinkedCompletionTriggers().contains(triggerAbsolute),
                "source retained trigger back-reference after unlink");
        helper.succeed();
    }

    /**
     * Links a puzzle as a source of both a trigger and a dispenser, replaces the puzzle with air
     * and expects both to drop it from their source sets.
     */
    public static void removingSourceCleansTriggerAndDispenser(GameTestHelper helper) {
        BlockPos puzzlePos = CONTROLLER;
        BlockPos triggerPos = SPAWNER;
        BlockPos dispenserPos = SECONDARY;
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        place(helper, triggerPos, ModRegistries.COMPLETION_TRIGGER_BLOCK.get().defaultBlockState());
        place(helper, dispenserPos, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        CompletionTriggerBlockEntity trigger = requireBlockEntity(helper, triggerPos,
                CompletionTriggerBlockEntity.class);
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, dispenserPos,
                GymRewardDispenserBlockEntity.class);
        BlockPos puzzleAbsolute = helper.absolutePos(puzzlePos);
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, puzzleAbsolute, null),
                "puzzle-to-trigger link was rejected");
        helper.assertTrue(GymLinkingOperations.linkSourceToDispenser(
                        helper.getLevel(), dispenser, puzzleAbsolute, null),
                "puzzle-to-dispenser link was rejected");

        helper.setBlock(puzzlePos, Blocks.AIR.defaultBlockState());

        helper.assertFalse(trigger.getSourceBlocks().contains(puzzleAbsolute),
                "trigger retained removed puzzle source");
        helper.assertFalse(dispenser.getSourceBlocks().contains(puzzleAbsolute),
                "dispenser retained removed puzzle source");
        helper.succeed();
    }

    /**
     * Powers a puzzle from the block below and checks it solves with horizontal-only output 15,
     * that reset clears it, and that after a new input pulse it stays solved while POWER falls
     * back to 0.
     */
    public static void puzzleBottomInputLatchesAndResetClearsOutput(GameTestHelper helper) {
        BlockPos puzzlePos = new BlockPos(2, 2, 2);
        BlockPos inputPos = puzzlePos.below();
        place(helper, puzzlePos, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        GymPuzzleBlockEntity puzzle = requireBlockEntity(helper, puzzlePos,
                GymPuzzleBlockEntity.class);

        // The redstone block sits directly below, which is the input side whose power solves the
        // puzzle.
        place(helper, inputPos, Blocks.REDSTONE_BLOCK.defaultBlockState());

        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.SOLVED, true);
        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.POWER, 15);
        BlockPos puzzleAbsolute = helper.absolutePos(puzzlePos);
        BlockState poweredState = helper.getLevel().getBlockState(puzzleAbsolute);
        // The puzzle gives 15 to horizontal neighbours and 0 to the block above.
        helper.assertValueEqual(poweredState.getSignal(helper.getLevel(), puzzleAbsolute, Direction.EAST),
                15, "puzzle horizontal output");
        helper.assertValueEqual(poweredState.getSignal(helper.getLevel(), puzzleAbsolute, Direction.UP),
                0, "puzzle vertical output");

        // Reset runs while the redstone block is still below, yet the puzzle must stay unsolved,
        // so a steady input does not solve it again by itself.
        puzzle.reset();

        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.SOLVED, false);
        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.POWER, 0);
        helper.assertValueEqual(helper.getLevel().getBlockState(puzzleAbsolute)
                        .getSignal(helper.getLevel(), puzzleAbsolute, Direction.EAST),
                0, "puzzle output after reset");

        // Replacing the input with air first makes the next redstone block a new change in input;
        // removing it after the solve shows SOLVED is latched while POWER follows the input.
        place(helper, inputPos, Blocks.AIR.defaultBlockState());
        place(helper, inputPos, Blocks.REDSTONE_BLOCK.defaultBlockState());
        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.SOLVED, true);
        place(helper, inputPos, Blocks.AIR.defaultBlockState());
        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.SOLVED, true);
        helper.assertBlockProperty(puzzlePos, GymPuzzleBlock.POWER, 0);
        helper.succeed();
    }

    /**
     * A puzzle linked to a controller must move that link between DEFEATED and WAITING as it is
     * solved and unsolved, with no other call needed.
     */
    public static void puzzleStateTransitionsSyncController(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        BlockPos puzzleAbsolute = helper.absolutePos(SPAWNER);
        helper.assertTrue(GymLinkingOperations.linkBlockToController(
                        helper.getLevel(), controller, puzzleAbsolute,
                        GymLinkedBlock.BlockType.PUZZLE_BLOCK, null),
                "puzzle-to-controller link was rejected");

        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);
        helper.assertValueEqual(linkedStatus(controller, puzzleAbsolute),
                GymLinkedBlock.TrainerStatus.DEFEATED,
                "controller status after puzzle solve");

        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, false);
        helper.assertValueEqual(linkedStatus(controller, puzzleAbsolute),
                GymLinkedBlock.TrainerStatus.WAITING,
                "controller status after puzzle reset");
        helper.succeed();
    }

    /**
     * Links a puzzle to an infinite one-item dispenser and checks a reward appears only when the
     * puzzle goes from unsolved to solved, not when it is set solved again.
     */
    public static void repeatedPuzzleSolveDoesNotRetriggerReward(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_PUZZLE_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, SECONDARY,
                GymRewardDispenserBlockEntity.class);
        // Sets 1 and 2 are disabled so only set 0 takes part; it hands out one item per activation
        // from a one-diamond stock in infinite mode.
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        dispenser.setItemsPerActivation(0, 1);
        dispenser.getStockInventory().setItem(0, new ItemStack(Items.DIAMOND));
        dispenser.setInfiniteMode(true);

        BlockPos puzzleAbsolute = helper.absolutePos(CONTROLLER);
        helper.assertTrue(GymLinkingOperations.linkSourceToDispenser(
                        helper.getLevel(), dispenser, puzzleAbsolute, null),
                "puzzle-to-dispenser link was rejected");

        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);
        helper.assertBlockProperty(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // A mock survival player claims the reward; afterwards the dispenser is CLAIMED and its
        // dispense inventory is empty.
        helper.assertTrue(dispenser.claimAllRewards(player),
                "mock player could not claim puzzle reward");
        helper.assertBlockProperty(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.CLAIMED);
        helper.assertTrue(dispenser.getDispenseInventory().isEmpty(),
                "claimed reward remained in the dispenser");

        // Setting solved on an already solved puzzle is not a transition, so the dispenser stays
        // CLAIMED with nothing new to take.
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);
        helper.assertBlockProperty(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.CLAIMED);
        helper.assertTrue(dispenser.getDispenseInventory().isEmpty(),
                "unchanged solved state dispensed a duplicate reward");

        // Unsolving and then solving is a full transition, which must make one new diamond
        // available.
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, false);
        GymPuzzleBlock.setSolved(helper.getLevel(), puzzleAbsolute, true);
        helper.assertBlockProperty(SECONDARY, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        helper.assertValueEqual(dispenser.getDispenseInventory().getItem(0).getCount(), 1,
                "reward after a new puzzle transition");
        helper.succeed();
    }

    /**
     * Replacing a linked dispenser with air must remove it from the spawner's dispenser list, the
     * reverse of removing a source.
     */
    public static void removingDispenserCleansSourceBackReference(GameTestHelper helper) {
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());
        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, SECONDARY,
                GymRewardDispenserBlockEntity.class);

        BlockPos spawnerAbsolute = helper.absolutePos(SPAWNER);
        BlockPos dispenserAbsolute = helper.absolutePos(SECONDARY);
        helper.assertTrue(GymLinkingOperations.linkSourceToDispenser(
                        helper.getLevel(), dispenser, spawnerAbsolute, null),
                "spawner-to-dispenser link was rejected");

        helper.setBlock(SECONDARY, Blocks.AIR.defaultBlockState());

        helper.assertFalse(spawner.getLinkedDispensers().contains(dispenserAbsolute),
                "source retained removed dispenser back-reference");
        helper.succeed();
    }

    /**
     * Checks that a dispense needing more stock than exists fails as a whole, that infinite mode
     * copies without using stock, and that resetting an infinite cycle does not add the copies
     * back into stock.
     */
    public static void rewardDispenserValidatesAndPreservesStock(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, CONTROLLER,
                GymRewardDispenserBlockEntity.class);
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        // Set 0 asks for 2 items per activation but stock holds 1 diamond, so the dispense must go
        // to ERROR and move nothing rather than hand out 1.
        dispenser.setItemsPerActivation(0, 2);
        dispenser.getStockInventory().setItem(0, new ItemStack(Items.DIAMOND));

        dispenser.triggerDispense();

        helper.assertBlockProperty(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.ERROR);
        helper.assertValueEqual(dispenser.getStockInventory().getItem(0).getCount(), 1,
                "stock after rejected partial dispense");
        helper.assertTrue(dispenser.getDispenseInventory().isEmpty(),
                "rejected partial dispense moved a reward");

        // In infinite mode the same single diamond acts as a template: 2 copies appear and the
        // stock stays at 1.
        dispenser.setInfiniteMode(true);
        dispenser.triggerDispense();

        helper.assertBlockProperty(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.AVAILABLE);
        helper.assertValueEqual(dispenser.getDispenseInventory().getItem(0).getCount(), 2,
                "infinite dispense count");
        helper.assertValueEqual(dispenser.getStockInventory().getItem(0).getCount(), 1,
                "infinite dispense consumed its template");

        // After reset the state is READY, the dispense inventory is empty and the stock is still
        // 1, so the two copies vanished instead of returning to stock.
        dispenser.reset();

        helper.assertBlockProperty(CONTROLLER, GymRewardDispenserBlock.STATE,
                GymRewardDispenserBlock.DispenserState.READY);
        helper.assertValueEqual(dispenser.getStockInventory().getItem(0).getCount(), 1,
                "infinite reset duplicated returned rewards");
        helper.assertTrue(dispenser.getDispenseInventory().isEmpty(),
                "reset retained an infinite reward");
        helper.succeed();
    }

    /**
     * Opens the owner's menu during an active reward cycle and checks the stock slot is inactive
     * and refuses pickup, placement and creative clone clicks until a reset.
     */
    public static void rewardDispenserLocksStockDuringActiveCycle(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymRewardDispenserBlockEntity dispenser = requireBlockEntity(helper, CONTROLLER,
                GymRewardDispenserBlockEntity.class);
        // The owner is a creative mock player because CLONE clicks only copy items in creative
        // mode, which is the copy the test guards against.
        Player owner = helper.makeMockPlayer(GameType.CREATIVE);
        dispenser.setOwner(owner);
        dispenser.setSetEnabled(1, false);
        dispenser.setSetEnabled(2, false);
        dispenser.getStockInventory().setItem(0, new ItemStack(Items.DIAMOND, 2));
        dispenser.triggerDispense();

        GymRewardDispenserMenu menu = (GymRewardDispenserMenu) dispenser.createMenu(
                1, owner.getInventory(), owner);
        helper.assertTrue(menu != null && menu.isOwner(), "owner menu was not created");
        // getStockSlot(0, 0) is taken once and kept; the same Slot object is checked again after
        // the reset, so its checks read the dispenser's current state.
        Slot stockSlot = menu.getStockSlot(0, 0);
        helper.assertTrue(stockSlot != null, "owner stock slot was not created");
        helper.assertFalse(stockSlot.isActive(),
                "stock slot remained active while a reward cycle was available");
        helper.assertFalse(stockSlot.mayPickup(owner),
                "owner could remove stock while a reward cycle was available");
        helper.assertFalse(stockSlot.mayPlace(new ItemStack(Items.DIAMOND)),
                "owner could insert stock while a reward cycle was available");

        // The second clone click targets menu slot 27, which the assertion message treats as
        // holding a dispensed reward; both must leave the carried stack empty.
        menu.clicked(0, 0, ClickType.CLONE, owner);
        helper.assertTrue(menu.getCarried().isEmpty(),
                "creative clone copied stock during an active reward cycle");
        menu.clicked(27, 0, ClickType.CLONE, owner);
        helper.assertTrue(menu.getCarried().isEmpty(),
                "creative clone copied a dispensed reward");

        dispenser.reset();
        helper.assertTrue(stockSlot.isActive(),
                "stock slot did not unlock after cycle reset");
        helper.assertTrue(stockSlot.mayPickup(owner),
                "owner could not edit stock after cycle reset");
        // The menu is closed through removed so the owner's session ends with the test.
        menu.removed(owner);
        helper.succeed();
    }

    /**
     * Breaks an infinite dispenser and a normal one mid-cycle and counts dropped items: the
     * infinite one must drop only its one stock diamond, the normal one both emeralds it dispensed
     * from stock.
     */
    public static void rewardDispenserRemovalDropsOnlyStockBackedRewards(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymRewardDispenserBlockEntity infiniteDispenser = requireBlockEntity(helper, CONTROLLER,
                GymRewardDispenserBlockEntity.class);
        infiniteDispenser.setSetEnabled(1, false);
        infiniteDispenser.setSetEnabled(2, false);
        infiniteDispenser.setItemsPerActivation(0, 2);
        infiniteDispenser.getStockInventory().setItem(0, new ItemStack(Items.DIAMOND));
        infiniteDispenser.setInfiniteMode(true);
        // With 1 diamond in stock and 2 dispensed copies, a drop of 1 shows the copies were not
        // dropped; counting every diamond item entity would give 3 if they were.
        infiniteDispenser.triggerDispense();

        helper.setBlock(CONTROLLER, Blocks.AIR.defaultBlockState());
        int droppedDiamonds = helper.getEntities(EntityType.ITEM).stream()
                .filter(entity -> entity.getItem().is(Items.DIAMOND))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        helper.assertValueEqual(droppedDiamonds, 1,
                "infinite dispenser removal dropped synthetic rewards");

        place(helper, SECONDARY, ModRegistries.GYM_REWARD_DISPENSER_BLOCK.get().defaultBlockState());
        GymRewardDispenserBlockEntity normalDispenser = requireBlockEntity(helper, SECONDARY,
                GymRewardDispenserBlockEntity.class);
        normalDispenser.setSetEnabled(1, false);
        normalDispenser.setSetEnabled(2, false);
        normalDispenser.setItemsPerActivation(0, 2);
        // Different items keep the two counts apart, since the diamond drops from the first half
        // are still in the level when emeralds are counted.
        normalDispenser.getStockInventory().setItem(0, new ItemStack(Items.EMERALD, 2));
        normalDispenser.triggerDispense();

        helper.setBlock(SECONDARY, Blocks.AIR.defaultBlockState());
        int droppedEmeralds = helper.getEntities(EntityType.ITEM).stream()
                .filter(entity -> entity.getItem().is(Items.EMERALD))
                .mapToInt(entity -> entity.getItem().getCount())
                .sum();
        helper.assertValueEqual(droppedEmeralds, 2,
                "normal dispenser removal lost stock-backed rewards");
        helper.succeed();
    }

    /**
     * Shared fixture for the link tests: places a controller and a gym trainer spawner, links them
     * both ways and returns both entities with their absolute positions.
     */
    private static LinkFixture linkedSpawner(GameTestHelper helper) {
        place(helper, CONTROLLER, ModRegistries.GYM_CONTROLLER_BLOCK.get().defaultBlockState());
        place(helper, SPAWNER, ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get().defaultBlockState());

        GymControllerBlockEntity controller = requireBlockEntity(helper, CONTROLLER,
                GymControllerBlockEntity.class);
        GymTrainerSpawnerBlockEntity spawner = requireBlockEntity(helper, SPAWNER,
                GymTrainerSpawnerBlockEntity.class);
        BlockPos controllerAbsolute = helper.absolutePos(CONTROLLER);
        BlockPos spawnerAbsolute = helper.absolutePos(SPAWNER);

        boolean linked = GymLinkingOperations.linkBlockToController(
                helper.getLevel(), controller, spawnerAbsolute,
                GymLinkedBlock.BlockType.TRAINER_SPAWNER, null);
        helper.assertTrue(linked, "valid gym spawner link was rejected");
        return new LinkFixture(controller, spawner, controllerAbsolute, spawnerAbsolute);
    }

    /**
     * Links two sources to one trigger through the two-sided call and fails the test if either is
     * refused.
     */
    private static void addSources(GameTestHelper helper, CompletionTriggerBlockEntity trigger,
                                   BlockPos firstSource, BlockPos secondSource) {
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, firstSource, null),
                "first source was rejected");
        helper.assertTrue(GymLinkingOperations.linkSourceToTrigger(
                        helper.getLevel(), trigger, secondSource, null),
                "second source was rejected");
    }

    /**
     * A link only counts when both the position and the TRAINER_SPAWNER type match, so a stale
     * entry of another type at the same position would not satisfy expected == true.
     */
    private static void assertControllerLink(GameTestHelper helper, LinkFixture fixture, boolean expected) {
        boolean present = fixture.controller().getLinkedBlocks().stream()
                .anyMatch(link -> link.pos.equals(fixture.spawnerAbsolute())
                        && link.type == GymLinkedBlock.BlockType.TRAINER_SPAWNER);
        helper.assertValueEqual(present, expected, "controller link membership");
    }

    /**
     * Matches by position alone, for checks where the link type does not matter.
     */
    private static boolean hasControllerLink(GymControllerBlockEntity controller, BlockPos childPos) {
        return controller.getLinkedBlocks().stream()
                .anyMatch(link -> link.pos.equals(childPos));
    }

    /**
     * Returns the status of the first link at childPos and throws an AssertionError if there is
     * none, which the test framework reports as a failure.
     */
    private static GymLinkedBlock.TrainerStatus linkedStatus(GymControllerBlockEntity controller,
                                                             BlockPos childPos) {
        return controller.getLinkedBlocks().stream()
                .filter(link -> link.pos.equals(childPos))
                .findFirst()
                .orElseThrow(() -> new AssertionError("Missing controller link for " + childPos))
                .getStatus();
    }

    /**
     * Thin wrapper over setBlock so fixture placement reads the same across tests; the position is
     * relative to the test structure.
     */
    private static void place(GameTestHelper helper, BlockPos relativePos, BlockState state) {
        helper.setBlock(relativePos, state);
    }

    /**
     * Checks the block's registry key against brecher_trainers:expectedPath, then places it and
     * requires a block entity of the given class there; for example "gym_anchor" must map to
     * brecher_trainers:gym_anchor.
     */
    private static <T extends BlockEntity> void placeRegisteredBlock(GameTestHelper helper, BlockPos relativePos,
                                                                     Block block, String expectedPath,
                                                                     Class<T> blockEntityType) {
        ResourceLocation expectedId = ResourceLocation.fromNamespaceAndPath("brecher_trainers", expectedPath);
        ResourceLocation actualId = BuiltInRegistries.BLOCK.getKey(block);
        helper.assertTrue(expectedId.equals(actualId),
                "Expected " + expectedPath + " registry ID to be " + expectedId + ", got " + actualId);

        place(helper, relativePos, block.defaultBlockState());
        requireBlockEntity(helper, relativePos, blockEntityType);
    }

    /**
     * isInstance is false for null, so a missing block entity also fails the assertion, and the
     * message names whatever class was found. The cast after it runs only once the assertion has
     * passed.
     */
    private static <T extends BlockEntity> T requireBlockEntity(GameTestHelper helper, BlockPos relativePos,
                                                                Class<T> type) {
        BlockEntity blockEntity = helper.getBlockEntity(relativePos);
        helper.assertTrue(type.isInstance(blockEntity),
                "Expected " + type.getSimpleName() + " at " + relativePos + ", got "
                        + (blockEntity == null ? "null" : blockEntity.getClass().getSimpleName()));
        return type.cast(blockEntity);
    }

    /**
     * Spawns two native trainers with the same template id and checks they keep that shared id
     * while having different entity UUIDs.
     */
    public static void nativeTrainerSupportsConcurrentTemplateInstances(GameTestHelper helper) {
        BrecherTrainerEntity first =
                ModRegistries.BRECHER_TRAINER_ENTITY.get().create(helper.getLevel());
        BrecherTrainerEntity second =
                ModRegistries.BRECHER_TRAINER_ENTITY.get().create(helper.getLevel());
        // The instanceof checks also fail when create returned null.
        helper.assertTrue(first instanceof BrecherTrainerEntity,
                "native trainer entity type did not create BrecherTrainerEntity");
        helper.assertTrue(second instanceof BrecherTrainerEntity,
                "second native trainer entity was not created");
        first.setTrainerId("brecher_trainers:test_template");
        second.setTrainerId("brecher_trainers:test_template");
        // The two trainers are placed at the centres of different blocks before being added to the
        // level.
        first.setPos(helper.absolutePos(CONTROLLER).getCenter());
        second.setPos(helper.absolutePos(SECONDARY).getCenter());

        helper.getLevel().addFreshEntity(first);
        helper.getLevel().addFreshEntity(second);

        helper.assertFalse(first.getUUID().equals(second.getUUID()),
                "same-template native trainers shared an entity UUID");
        helper.assertValueEqual(first.getTrainerId(), second.getTrainerId(),
                "same-template native trainers did not retain the shared template id");
        first.discard();
        second.discard();
        helper.succeed();
    }

    /**
     * Calls each TrainerEntityRef setter on a platform trainer, adds it to the level and checks
     * that each getter agrees with the underlying mob, then that discardEntity marks it removed.
     */
    public static void trainerEntityRefLinksEveryMethod(GameTestHelper helper) {
        TrainerEntityRef trainer = Services.platform().createTrainerEntity(helper.getLevel());
        helper.assertTrue(trainer != null, "platform could not create native trainer");
        BlockPos pos = helper.absolutePos(CONTROLLER);
        trainer.asMob().setPos(pos.getCenter());
        trainer.setTrainerId("brecher_trainers:test_template");
        trainer.setHomePos(pos);
        trainer.setPersistent(true);
        // The opponent is set to null only so that the setter is called; no getter for it is
        // checked.
        trainer.setOpponent(null);
        helper.getLevel().addFreshEntity(trainer.asMob());

        helper.assertValueEqual(trainer.getTrainerId(), "brecher_trainers:test_template", "trainer id did not round-trip");
        helper.assertValueEqual(trainer.getUuid(), trainer.asMob().getUUID(), "trainer UUID mismatch");
        helper.assertValueEqual(trainer.getEntityId(), trainer.asMob().getId(), "trainer entity id mismatch");
        helper.assertTrue(trainer.getDisplayName() != null, "trainer display name missing");
        helper.assertTrue(trainer.level() == helper.getLevel(), "trainer level mismatch");
        // The mob was placed at the block's centre, so its block position must be that same block.
        helper.assertValueEqual(trainer.blockPosition(), pos, "trainer block position mismatch");
        helper.assertTrue(trainer.isAlive() && !trainer.isEntityRemoved(), "fresh trainer is not alive");
        trainer.discardEntity();
        helper.assertTrue(trainer.isEntityRemoved(), "discardEntity did not remove the trainer");
        helper.succeed();
    }

    /**
     * audit makes Mixin load the configured target classes that are not yet loaded, so a mixin
     * that cannot apply fails this test rather than at some later first use.
     */
    public static void pendingMixinTargetsApply(GameTestHelper helper) {
        MixinEnvironment.getCurrentEnvironment().audit();
        helper.succeed();
    }

    // ---- Form correctness ------------------------------------------------
    //
    // Every authored form is materialized and must survive the copy Cobblemon
    // makes of a Pokémon before a battle.

    /** Each authored form resolves to the expected species and form, also after battle cloning. */
    public static void trainerFormsResolveAndSurviveBattleCloning(GameTestHelper helper) {
        // Regional species, by combined id and by aspect.
        assertTrainerForm(helper, "cobblemon:vulpixalola", Set.of("alolan"), "vulpix", "Alola");
        // With no aspects, the combined species id alone must still pick the Alola form.
        assertTrainerForm(helper, "cobblemon:vulpixalola", Set.of(), "vulpix", "Alola");
        assertTrainerForm(helper, "cobblemon:ninetales", Set.of("alolan"), "ninetales", "Alola");
        assertTrainerForm(helper, "cobblemon:ponyta", Set.of("galarian"), "ponyta", "Galar");
        assertTrainerForm(helper, "cobblemon:zoroark", Set.of("hisuian"), "zoroark", "Hisui");
        // Rotom: the appliance id and its aspects both resolve.
        assertTrainerForm(helper, "cobblemon:rotomwash", Set.of(), "rotom", "Wash");
        // The plain rotom id plus the wash-appliance aspect must land on the same form as the
        // rotomwash id above.
        assertTrainerForm(helper, "cobblemon:rotom", Set.of("wash-appliance"), "rotom", "Wash");
        // Gendered and lettered forms.
        assertTrainerForm(helper, "cobblemon:meowstic", Set.of("female"), "meowstic", "F");
        assertTrainerForm(helper, "cobblemon:unown", Set.of("character-q"), "unown", "Q");
        assertTrainerForm(helper, "cobblemon:unown", Set.of("character-b"), "unown", "B");
        // Decorated and regionless plain forms.
        assertTrainerForm(helper, "cobblemon:alcremie", Set.of("cream-ruby"), "alcremie", "Ruby-Cream");
        assertTrainerForm(helper, "cobblemon:vivillon", Set.of("vivillon-wings-poke-ball"),
                "vivillon", "Pokeball");
        assertTrainerForm(helper, "cobblemon:alcremie", Set.of("cream-matcha"), "alcremie", "Matcha-Cream");
        assertTrainerForm(helper, "cobblemon:urshifu", Set.of("rapid_strike"), "urshifu", "Rapid-Strike");
        assertTrainerForm(helper, "cobblemon:landorus", Set.of("therian"), "landorus", "Therian");
        assertTrainerForm(helper, "cobblemon:shellos", Set.of("east_sea"), "shellos", "East");
        // No recognized aspect leaves the plain form in place.
        assertTrainerForm(helper, "cobblemon:geodude", Set.of(), "geodude", "Normal");

        // A form genuinely carries form-specific data, not just a name: Alolan Ninetales
        // keeps its Ice typing.
        FormData ninetales = trainerEntry("cobblemon:ninetales", Set.of("alolan"))
                .create(null).getForm();
        // The form's primary type is read from FormData and lower-cased with Locale.ROOT so the
        // comparison does not change with the JVM's default locale.
        helper.assertValueEqual(ninetales.getPrimaryType().getName().toLowerCase(Locale.ROOT),
                "ice", "Alolan Ninetales did not keep its Ice typing");

        // An unknown species is an error rather than a silently plain Pokémon.
        boolean unknownRejected;
        // create is expected to throw IllegalArgumentException for an unknown species; reaching
        // the next line means it returned a Pokémon, which fails the check.
        try {
            trainerEntry("cobblemon:notapokemon", Set.of()).create(null);
            unknownRejected = false;
        } catch (IllegalArgumentException expected) {
            unknownRejected = true;
        }
        helper.assertTrue(unknownRejected, "an unknown species was created instead of rejected");

        // The editor's preview names the form it will actually create.
        helper.assertValueEqual(TrainerSpecies.previewId(trainerEntry("cobblemon:vulpixalola", Set.of())),
                "cobblemon:vulpix_alola", "preview did not name the saved form");
        // A species with no form suffix must preview under its own id unchanged.
        helper.assertValueEqual(TrainerSpecies.previewId(trainerEntry("cobblemon:geodude", Set.of())),
                "cobblemon:geodude", "preview renamed a standard form");

        // An owner-supplied Pokémon saves under the base species with its aspects, so an
        // owner rewrite re-materializes the form rather than dropping it.
        TrainerPokemon saved = GymTrainerSpawner.convertToTrainerPokemon(
                trainerEntry("cobblemon:vulpix", Set.of("alolan")).create(null));
        // convertToTrainerPokemon stores the base species plus the aspect, and recreating from
        // that entry must bring back the Alola form.
        helper.assertValueEqual(saved.species(), "cobblemon:vulpix", "owner save did not store the base species");
        helper.assertTrue(saved.aspects().contains("alolan"), "owner save dropped the form aspect");
        helper.assertValueEqual(saved.create(null).getForm().getName(), "Alola",
                "owner save did not restore its form");
        helper.succeed();
    }

    /**
     * Builds a level-30 entry whose only inputs are species and aspects, so the form tests depend
     * on nothing else.
     */
    private static TrainerPokemon trainerEntry(String species, Set<String> aspects) {
        return new TrainerPokemon(species, 30, null, null, null, null, List.of(), Map.of(), Map.of(),
                List.of(), aspects);
    }

    /** Asserts the expected form both on a fresh Pokémon and after the battle clone keeps it. */
    private static void assertTrainerForm(GameTestHelper helper, String species, Set<String> aspects,
                                          String expectedSpecies, String expectedForm) {
        // The created Pokémon goes through BattlePokemon.safeCopyOf, and the loop applies the same
        // species/form check to the original and the copy.
        Pokemon created = trainerEntry(species, aspects).create(null);
        Pokemon cloned = BattlePokemon.Companion.safeCopyOf(created).getEffectedPokemon();
        for (Pokemon pokemon : List.of(created, cloned)) {
            // Species and form are joined as "path/FormName", so the Alolan Vulpix case must read
            // "vulpix/Alola" on both.
            String actual = pokemon.getSpecies().getResourceIdentifier().getPath() + "/"
                    + pokemon.getForm().getName();
            helper.assertValueEqual(actual, expectedSpecies + "/" + expectedForm,
                    species + " " + aspects + (pokemon == cloned ? " after battle cloning" : ""));
        }
    }

    // ---- Constructed-team validation ------------------------------------

    // Under the Evasion Clause, Sand Veil must be rejected while Sand Rush
    // remains eligible by the same rule.
    public static void constructedTrainerTeamEnforcesEvasionAbilities(GameTestHelper helper) {
        // Default rules plus only the Evasion Clause; the two Sandshrew entries differ only in
        // their ability id.
        GymBattleConfig config = GymBattleConfig.defaults()
                .withClauses(EnumSet.of(BattleClause.EVASION));
        Pokemon sandVeil = new TrainerPokemon("cobblemon:sandshrew", 20, null,
                "sandveil", List.of("scratch"), Map.of(), null).create(null);
        Pokemon sandRush = new TrainerPokemon("cobblemon:sandshrew", 20, null,
                "sandrush", List.of("scratch"), Map.of(), null).create(null);

        // The result's passed flag is checked for a one-Pokémon team each time, so the outcome
        // turns on the ability alone.
        helper.assertFalse(GymEligibilityValidator
                        .validateConstructedTrainerTeam(List.of(sandVeil), config).passed(),
                "Sand Veil passed Evasion Clause");
        helper.assertTrue(GymEligibilityValidator
                        .validateConstructedTrainerTeam(List.of(sandRush), config).passed(),
                "Sand Rush failed Evasion Clause");
        helper.succeed();
    }

    // ---- Trainer templates against Cobblemon itself ---------------------

    /**
     * Trainer templates are checked against Cobblemon's loaded registries, so a
     * Pokémon naming a species, move, ability or bag item that Cobblemon does
     * not know is reported as a problem.
     */
    public static void trainerTemplatesAreCheckedAgainstCobblemon(GameTestHelper helper) {
        // The shared check instance must report its Cobblemon data as available, or every later
        // assertion would be about missing data rather than template content.
        CobblemonTemplateCheck check = CobblemonTemplateCheck.INSTANCE;
        helper.assertTrue(check.available(), "Cobblemon registries were not loaded");

        // A template that uses real Cobblemon content passes, namespaced ids
        // included.
        TrainerTemplate valid = templateOf(new TrainerPokemon(
                "cobblemon:pikachu", 30, null, null, "modest", "cobblemon:static",
                List.of("thunderbolt", "cobblemon:quick_attack"),
                Map.of(), Map.of(), List.of(), Set.of(), 200, Map.of(), "electric",
                true, 10, true, "ultra_ball",
                Map.of("thunderbolt", 3)));
        // Uses the full constructor with real content and expects an empty problem list in strict
        // mode, so every field here is one the check accepts.
        helper.assertValueEqual(check.problems(valid, false), List.of(), "a valid template");

        // Each rejected entry changes one thing from an otherwise plain level-30 Geodude with
        // Tackle, so the reported problem can come only from that change.
        assertRejected(helper, check, entry("cobblemon:notapokemon", List.of("tackle"), null, null),
                false, "unknown species");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("notamove"), null, null),
                false, "unknown move");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("tackle"), "notanability", null),
                false, "unknown native ability");
        assertRejected(helper, check, entry("cobblemon:geodude", List.of("tackle"), null, true),
                false, "gmax_factor on a line without Gigantamax");

        // Legacy mode reports none of these problems.
        helper.assertValueEqual(check.problems(
                        entry("cobblemon:geodude", List.of("tackle"), "notanability", true), true),
                List.of(), "legacy leniency");

        // Bag items must be known battle items such as medicine; unknown and
        // non-battle items are rejected.
        assertRejected(helper, check, withBag(valid, "cobblemon:notanitem"),
                false, "unknown bag item");
        // A Poké Ball is a known item but not a battle item, so it must be refused while Full
        // Restore passes.
        assertRejected(helper, check, withBag(valid, "cobblemon:poke_ball"),
                false, "non-battle bag item");
        helper.assertValueEqual(check.problems(
                        withBag(valid, "cobblemon:full_restore"), false), List.of(),
                "a medicine bag item");
        // With legacy true the unknown bag item yields no problems, matching the roster leniency
        // above.
        helper.assertValueEqual(check.problems(
                        withBag(valid, "cobblemon:notanitem"), true), List.of(),
                "legacy bag leniency");

        helper.succeed();
    }

    /**
     * Builds a single-Pokémon template where only species, moves, ability and the Gigantamax flag
     * vary; passing null leaves the other optional fields unset.
     */
    private static TrainerTemplate entry(String species, List<String> moves, String ability,
                                         Boolean gigantamax) {
        return templateOf(new TrainerPokemon(species, 30, null, null, null, ability, moves,
                Map.of(), Map.of(), List.of(), Set.of(), null, Map.of(), null, gigantamax, null,
                null, null, Map.of()));
    }

    /**
     * Wraps one Pokémon in a schema-version-1 template with id gametest:checked, default battle
     * rules and the default AI difficulty.
     */
    private static TrainerTemplate templateOf(TrainerPokemon pokemon) {
        return new TrainerTemplate(1,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("gametest", "checked"),
                "Checked", List.of(pokemon), Map.of(), GymBattleConfig.defaults(),
                GymBattleConfig.defaults().aiDifficulty(), null, TrainerTemplate.Behavior.DEFAULT);
    }

    /** Replaces the template's bag items with a single stack of the given item. */
    private static TrainerTemplate withBag(TrainerTemplate template, String item) {
        // Copies every field of the template except the battle rules, whose bag is replaced by one
        // stack of the given item.
        GymBattleConfig rules = template.battleRules().withBagItems(List.of(BagItemEntry.of(item, 1)));
        return new TrainerTemplate(template.schemaVersion(), template.id(), template.displayName(),
                template.roster(), template.dialogue(), rules, template.aiDifficulty(),
                template.appearance(), template.behavior());
    }

    /**
     * Only checks that at least one problem is reported, not its text, so the message wording can
     * change without breaking these cases.
     */
    private static void assertRejected(GameTestHelper helper, CobblemonTemplateCheck check,
                                       TrainerTemplate template, boolean legacy, String what) {
        helper.assertFalse(check.problems(template, legacy).isEmpty(),
                what + " was not rejected");
    }

    /**
     * Gives a Charizard battle traits that the roster constructor does not take, then sends it
     * through owner save, JSON storage and battle cloning, and checks each trait on the results.
     */
    public static void ownerSaveKeepsBattleTraits(GameTestHelper helper) {
        // The owner save must carry every one of these traits across
        // owner -> TrainerPokemon -> Pokemon.
        Pokemon owner = new TrainerPokemon("cobblemon:charizard", 50, null, null,
                "adamant", null, List.of("flamethrower", "dragonclaw"),
                Map.of("hp", 31, "atk", 0, "def", 31, "spa", 31, "spd", 31, "spe", 30),
                Map.of(), List.of(), Set.of()).create(null);
        // Friendship is set to 37 so the value can only come from this call.
        owner.setFriendship(37, false);
        // The Attack IV is 0 from the IV map while hyper training raises it to 31, so the test can
        // tell the raw IV from the one used in battle.
        owner.hyperTrainIV(Stats.ATTACK, 31);
        owner.setTeraType(TeraTypes.get("dragon"));
        owner.setGmaxFactor(true);
        owner.setDmaxLevel(7);
        owner.setAlpha(true);
        owner.setCaughtBall(PokeBalls.getPokeBall(ResourceLocation.parse("cobblemon:ultra_ball")));
        // Three raised PP stages on the first move must survive as a stored count and still raise
        // that move's max PP.
        owner.getMoveSet().get(0).setRaisedPpStages(3); // a real PP Up application

        // Survive the JSON storage round trip as well as the battle clone.
        TrainerPokemon saved = GymTrainerSpawner.convertToTrainerPokemon(owner);
        // The saved entry is written with ModGson.PLAIN and read back with
        // LegacyTrainerDataReader, so the JSON format itself is part of what is tested.
        TrainerPokemon stored = LegacyTrainerDataReader.readRoster(
                        ModGson.PLAIN.toJson(List.of(saved))).get(0);
        Pokemon recreated = stored.create(null);
        Pokemon cloned = BattlePokemon.Companion.safeCopyOf(recreated).getEffectedPokemon();

        for (Pokemon pokemon : List.of(recreated, cloned)) {
            String where = pokemon == cloned ? " after battle cloning" : "";
            helper.assertValueEqual(pokemon.getFriendship(), 37, "friendship" + where);
            // Raw Attack must still be 0 while the battle IV is 31, so both the base IV and the
            // hyper-training mark survived.
            helper.assertValueEqual(pokemon.getIvs().get(Stats.ATTACK), 0, "raw Attack IV" + where);
            helper.assertValueEqual(pokemon.getIvs().getEffectiveBattleIV(Stats.ATTACK), 31,
                    "hyper-trained Attack IV" + where);
            helper.assertValueEqual(pokemon.getTeraType(), owner.getTeraType(), "tera type" + where);
            helper.assertTrue(pokemon.getGmaxFactor(), "Gigantamax factor" + where);
            helper.assertValueEqual(pokemon.getDmaxLevel(), 7, "Dynamax level" + where);
            helper.assertTrue(pokemon.isAlpha(), "alpha" + where);
            helper.assertValueEqual(pokemon.getCaughtBall(), owner.getCaughtBall(), "Poke Ball" + where);

            // PP must be full and the permanent PP-Up stage must still count toward max PP.
            Move move = pokemon.getMoveSet().get(0);
            helper.assertValueEqual(move.getRaisedPpStages(), 3, "PP Ups" + where);
            // Current PP must equal max PP, which already includes the raised stages, so the move
            // starts at full PP.
            helper.assertValueEqual(move.getCurrentPp(), move.getMaxPp(), "PP not full" + where);
        }
        helper.succeed();
    }

    /**
     * Sets custom trades on vendor entities and checks that duplicate ids collapse, vendors get
     * separate purchase scopes, the invulnerability flag and trades survive NBT, and a malformed
     * preset id is replaced on load.
     */
    public static void leagueVendorTradesRoundTripWithStableIdentity(GameTestHelper helper) {
        LeagueVendorEntity first =
                ModRegistries.LEAGUE_VENDOR_ENTITY.get().create(helper.getLevel());
        LeagueVendorEntity second =
                ModRegistries.LEAGUE_VENDOR_ENTITY.get().create(helper.getLevel());
        LeagueVendorEntity reloaded =
                ModRegistries.LEAGUE_VENDOR_ENTITY.get().create(helper.getLevel());
        helper.assertTrue(first != null && second != null && reloaded != null,
                "league vendor entity type did not create all test vendors");

        // The first two offers share the id "stone", so only one of them may survive; the limited
        // diamond offer has its own id.
        TradeOffer original = TradeOffer.unlimited(
                "stone", "minecraft:stone", 1, 10);
        TradeOffer duplicate = TradeOffer.unlimited(
                "stone", "minecraft:stone", 2, 20);
        TradeOffer limited = TradeOffer.limited(
                "diamond", "minecraft:diamond", 1, 50, 1);
        first.setCustomTrades(List.of(original, duplicate, limited));
        second.setCustomTrades(List.of(original));

        // Three offers become two, and the kept stone offer costs 10, so the first of the
        // duplicates wins.
        helper.assertValueEqual(first.getTrades().size(), 2,
                "duplicate custom trade IDs were not collapsed");
        helper.assertValueEqual(first.getTrades().getFirst().lpCost(), 10,
                "duplicate normalization did not retain the first displayed offer");
        // Two vendors with custom trades, even the same stone offer, must get different purchase
        // scope ids so one vendor's purchase history does not apply to the other.
        helper.assertFalse(first.getPurchaseScopeId().equals(second.getPurchaseScopeId()),
                "unrelated custom vendors shared a purchase-history scope");

        // The config built here is expected to turn damage immunity off, and the trade list is
        // passed back from getTrades so the trades do not change.
        first.applyConfig(new VendorConfig("Damageable Vendor", "", first.getTrades(), 0, false));
        helper.assertFalse(first.isVendorInvulnerable(),
                "vendor config did not disable damage immunity");

        // addAdditionalSaveData and readAdditionalSaveData are called directly into a fresh tag,
        // so the round trip stays off the level's save path.
        CompoundTag saved = new CompoundTag();
        first.addAdditionalSaveData(saved);
        reloaded.readAdditionalSaveData(saved);
        helper.assertValueEqual(reloaded.getTrades(), first.getTrades(),
                "custom vendor trades did not round-trip through entity NBT");
        helper.assertFalse(reloaded.isVendorInvulnerable(),
                "vendor damage-immunity setting did not round-trip through entity NBT");
        // A 257-character PresetId written into the saved tag must be treated as malformed, and
        // loading it must fall back to "basic_shop".
        saved.putString("PresetId", "x".repeat(257));
        reloaded.readAdditionalSaveData(saved);
        helper.assertValueEqual(reloaded.getPresetId(), "basic_shop",
                "malformed persisted preset ID was retained in synced vendor state");
        helper.succeed();
    }

    /**
     * Bundles the two entities from linkedSpawner with their absolute positions so the link
     * assertions can compare stored positions without recomputing them.
     */
    private record LinkFixture(
            GymControllerBlockEntity controller,
            GymTrainerSpawnerBlockEntity spawner,
            BlockPos controllerAbsolute,
            BlockPos spawnerAbsolute
    ) {
    }
}
