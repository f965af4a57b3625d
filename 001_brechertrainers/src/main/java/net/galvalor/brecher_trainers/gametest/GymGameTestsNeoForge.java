/*
 * Registers the mod's gym game tests with NeoForge and prepares the structure template they all
 * run in. register passes this class to RegisterGameTestsEvent so the framework scans it for
 * @GameTest methods, and prepareStructure, on server start, captures a 5x5x5 block region into the
 * structure manager under brecher_trainers:empty. Every test names template "empty" in batch
 * "gym_blocks", so that template must exist before any test is placed, which ServerStartingEvent
 * provides by firing before tests run. Each test method only forwards its GameTestHelper to the
 * static method of the same name in GymGameTestLogic.
 */
package net.galvalor.brecher_trainers.gametest;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("brecher_trainers")
@PrefixGameTestTemplate(false)
public class GymGameTestsNeoForge {

    /**
     * Shared id between the capture in prepareStructure and the template name used by every test;
     * both must stay in sync.
     */
    private static final ResourceLocation EMPTY_STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "empty");

    /**
     * Takes effect only once added as a listener for RegisterGameTestsEvent; registering the class
     * rather than instances lets the framework create the test object and find every annotated
     * method.
     */
    public static void register(RegisterGameTestsEvent event) {
        event.register(GymGameTestsNeoForge.class);
    }

    /** Captures a small empty air space as the "empty" template once the server is starting. */
    public static void prepareStructure(ServerStartingEvent event) {
        // Skips the capture when game tests are disabled, so ordinary server starts never create
        // or overwrite the empty template.
        if (!GameTestHooks.isGametestEnabled()) return;
        // Always captures from the overworld, whatever dimension the tests later run in; the
        // template is just a block snapshot and carries no dimension.
        ServerLevel level = event.getServer().overworld();
        // High in the air so the captured snapshot is guaranteed empty.
        BlockPos airSpace = new BlockPos(0, level.getMaxBuildHeight() - 8, 0);
        // getOrCreate returns the existing template or a new one for the id, and fillFromWorld
        // overwrites its contents with the 5x5x5 box starting at airSpace; false leaves entities
        // out, and STRUCTURE_VOID is passed as the block to skip. For a default overworld build
        // height of 320, airSpace is y=312, so the box spans y=312 to 316 and stays under the top
        // limit of 319; a box taller than 8 would reach past it.
        level.getStructureManager().getOrCreate(EMPTY_STRUCTURE)
                .fillFromWorld(level, airSpace, new Vec3i(5, 5, 5), false, Blocks.STRUCTURE_VOID);
    }

    /**
     * Each test method has the same shape: the annotation registers it, and the body hands the
     * helper to GymGameTestLogic, where the checks and the succeed or fail calls on the helper are
     * made; this class holds no test state of its own.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void platformServiceProvidersAreDiscoverable(GameTestHelper helper) { GymGameTestLogic.platformServiceProvidersAreDiscoverable(helper); }
    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerSkinResetRevisionSurvivesLoaderStorage(GameTestHelper helper) { GymGameTestLogic.trainerSkinResetRevisionSurvivesLoaderStorage(helper); }
    @GameTest(template = "empty", batch = "gym_blocks")
    public void playerLifecycleClearsResetConsent(GameTestHelper helper) { GymGameTestLogic.playerLifecycleClearsResetConsent(helper); }
    @GameTest(template = "empty", batch = "gym_blocks")
    public void registeredBlocksCreateExpectedBlockEntities(GameTestHelper helper) { GymGameTestLogic.registeredBlocksCreateExpectedBlockEntities(helper); }

    /**
     * The method name here only mirrors the delegate's name; the framework registers the test from
     * this method's name, so renaming either side alone still compiles but makes reports and
     * delegate harder to match.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void controllerLinkIsBidirectionalAndUnlinksCleanly(GameTestHelper helper) { GymGameTestLogic.controllerLinkIsBidirectionalAndUnlinksCleanly(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void reconciledLeaderDefeatCompletesGym(GameTestHelper helper) { GymGameTestLogic.reconciledLeaderDefeatCompletesGym(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void spawnerRejectsOneSidedControllerLink(GameTestHelper helper) { GymGameTestLogic.spawnerRejectsOneSidedControllerLink(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void controllerResetPulsesEmitterForOneTick(GameTestHelper helper) { GymGameTestLogic.controllerResetPulsesEmitterForOneTick(helper); }

    /**
     * All tests share batch "gym_blocks", so the framework groups them into one batch of
     * placements rather than running each in its own.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void resetTriggerDoesNotCooldownWhenResetIsRejected(GameTestHelper helper) { GymGameTestLogic.resetTriggerDoesNotCooldownWhenResetIsRejected(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void resetTriggerRejectsOneSidedControllerLink(GameTestHelper helper) { GymGameTestLogic.resetTriggerRejectsOneSidedControllerLink(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void standaloneSpawnerCannotLinkToController(GameTestHelper helper) { GymGameTestLogic.standaloneSpawnerCannotLinkToController(helper); }

    /**
     * Tests are placed in fresh copies of the empty template, so any blocks or entities a test
     * needs must be set up by the delegate through the helper.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleBattleCleanupPreservesReplacementTrainer(GameTestHelper helper) { GymGameTestLogic.staleBattleCleanupPreservesReplacementTrainer(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerSpawnReservationHonorsLifecycleLatches(GameTestHelper helper) { GymGameTestLogic.trainerSpawnReservationHonorsLifecycleLatches(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleStandaloneVictoryPreservesReplacementTrainer(GameTestHelper helper) { GymGameTestLogic.staleStandaloneVictoryPreservesReplacementTrainer(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleResetLinkPreservesUnrelatedTrainer(GameTestHelper helper) { GymGameTestLogic.staleResetLinkPreservesUnrelatedTrainer(helper); }

    /**
     * The helper is passed through unchanged; positions the delegate uses are relative to the
     * placed template, not to the captured airSpace.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerHeldItemsResolveLikeRct(GameTestHelper helper) { GymGameTestLogic.trainerHeldItemsResolveLikeRct(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void dynamicTrainerRecoverySnapshotPreservesRules(GameTestHelper helper) { GymGameTestLogic.dynamicTrainerRecoverySnapshotPreservesRules(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void lockedSpawnerResetClearsEveryRedstoneLatch(GameTestHelper helper) { GymGameTestLogic.lockedSpawnerResetClearsEveryRedstoneLatch(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void challengePacketsTargetOnlyPlainGymSpawners(GameTestHelper helper) { GymGameTestLogic.challengePacketsTargetOnlyPlainGymSpawners(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void previewedChallengeResolvesOnlyAPresentTrainerInReach(GameTestHelper helper) { GymGameTestLogic.previewedChallengeResolvesOnlyAPresentTrainerInReach(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void spawnerAndPuzzlePruneOneSidedOutputs(GameTestHelper helper) { GymGameTestLogic.spawnerAndPuzzlePruneOneSidedOutputs(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void completionTriggerModesRequireExpectedSources(GameTestHelper helper) { GymGameTestLogic.completionTriggerModesRequireExpectedSources(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void completionTriggerPrunesOneSidedOutputs(GameTestHelper helper) { GymGameTestLogic.completionTriggerPrunesOneSidedOutputs(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void triggerLinkingDoesNotLoadRemoteSources(GameTestHelper helper) { GymGameTestLogic.triggerLinkingDoesNotLoadRemoteSources(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingLinkedSpawnerCleansController(GameTestHelper helper) { GymGameTestLogic.removingLinkedSpawnerCleansController(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void relinkingChildMovesItBetweenControllers(GameTestHelper helper) { GymGameTestLogic.relinkingChildMovesItBetweenControllers(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void triggerSourcesValidateAndUnlinkBidirectionally(GameTestHelper helper) { GymGameTestLogic.triggerSourcesValidateAndUnlinkBidirectionally(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingSourceCleansTriggerAndDispenser(GameTestHelper helper) { GymGameTestLogic.removingSourceCleansTriggerAndDispenser(helper); }

    /**
     * Because every template here is the same 5x5x5 box, a test needing more room would need a
     * larger capture in prepareStructure or its own template.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void puzzleBottomInputLatchesAndResetClearsOutput(GameTestHelper helper) { GymGameTestLogic.puzzleBottomInputLatchesAndResetClearsOutput(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void puzzleStateTransitionsSyncController(GameTestHelper helper) { GymGameTestLogic.puzzleStateTransitionsSyncController(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void repeatedPuzzleSolveDoesNotRetriggerReward(GameTestHelper helper) { GymGameTestLogic.repeatedPuzzleSolveDoesNotRetriggerReward(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingDispenserCleansSourceBackReference(GameTestHelper helper) { GymGameTestLogic.removingDispenserCleansSourceBackReference(helper); }

    /**
     * The framework creates an instance of this class to call these non-static methods, which is
     * why they are instance methods even though they keep no state.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserValidatesAndPreservesStock(GameTestHelper helper) { GymGameTestLogic.rewardDispenserValidatesAndPreservesStock(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserLocksStockDuringActiveCycle(GameTestHelper helper) { GymGameTestLogic.rewardDispenserLocksStockDuringActiveCycle(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserRemovalDropsOnlyStockBackedRewards(GameTestHelper helper) { GymGameTestLogic.rewardDispenserRemovalDropsOnlyStockBackedRewards(helper); }

    /**
     * Tests that wait over ticks keep running inside their own placement until the delegate
     * reports success or the framework's default timeout ends the test.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void nativeTrainerSupportsConcurrentTemplateInstances(GameTestHelper helper) { GymGameTestLogic.nativeTrainerSupportsConcurrentTemplateInstances(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerEntityRefLinksEveryMethod(GameTestHelper helper) { GymGameTestLogic.trainerEntityRefLinksEveryMethod(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerFormsResolveAndSurviveBattleCloning(GameTestHelper helper) { GymGameTestLogic.trainerFormsResolveAndSurviveBattleCloning(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void ownerSaveKeepsBattleTraits(GameTestHelper helper) { GymGameTestLogic.ownerSaveKeepsBattleTraits(helper); }

    /**
     * Any failure thrown by the delegate is reported under this method's name, which the framework
     * derives from the method.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerTemplatesAreCheckedAgainstCobblemon(GameTestHelper helper) { GymGameTestLogic.trainerTemplatesAreCheckedAgainstCobblemon(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void constructedTrainerTeamEnforcesEvasionAbilities(GameTestHelper helper) { GymGameTestLogic.constructedTrainerTeamEnforcesEvasionAbilities(helper); }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void pendingMixinTargetsApply(GameTestHelper helper) { GymGameTestLogic.pendingMixinTargetsApply(helper); }

    /**
     * Last test in the batch; new tests go below it with the same template and batch values so
     * they pick up the same prepared structure.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void leagueVendorTradesRoundTripWithStableIdentity(GameTestHelper helper) { GymGameTestLogic.leagueVendorTradesRoundTripWithStableIdentity(helper); }
}
