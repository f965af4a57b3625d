/*
 * Exposes the gym GameTests to Fabric's gametest runner: each method hands its GameTestHelper to
 * the static method of the same name in GymGameTestLogic, where the test body lives, and adds no
 * checks of its own. Implementing FabricGameTest lets Fabric invoke the annotated methods once the
 * class is registered through its gametest entrypoint. Every test uses the empty structure from
 * the Fabric gametest API and the shared batch gym_blocks, so they are all placed in one world and
 * run together.
 */
package net.galvalor.brecher_trainers.gametest;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTest;

/**
 * Fabric's default invokeTestMethod calls each annotated method reflectively, so the wrappers must
 * stay public instance methods.
 */
public class GymGameTestsFabric implements FabricGameTest {
    /**
     * No timeoutTicks, setupTicks or required value is set, so the annotation defaults apply: the
     * test is required and fails if the logic has not marked it successful before the default
     * timeout.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void platformServiceProvidersAreDiscoverable(GameTestHelper helper) {
        // The helper is passed on unchanged. Positions the logic uses are relative to this test's
        // own copy of the template, so the wrapper needs no setup.
        GymGameTestLogic.platformServiceProvidersAreDiscoverable(helper);
    }

    /**
     * The runner names each test from the class and method names, so renaming a wrapper changes
     * the name used to select or report that test.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerSkinResetRevisionSurvivesLoaderStorage(GameTestHelper helper) {
        // The empty template comes from the Fabric gametest API's namespace, not this mod's. No
        // structure file is needed here, and each test must place every block it checks.
        GymGameTestLogic.trainerSkinResetRevisionSurvivesLoaderStorage(helper);
    }

    /**
     * Tests that share batch gym_blocks run at the same time. Any static registry or policy state
     * the logic changes is visible to the others while the batch runs.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void playerLifecycleClearsResetConsent(GameTestHelper helper) {
        // An exception thrown by the logic is not caught here; it reaches the runner, which
        // records it as this test's failure.
        GymGameTestLogic.playerLifecycleClearsResetConsent(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void nativeTrainerSupportsConcurrentTemplateInstances(GameTestHelper helper) {
        GymGameTestLogic.nativeTrainerSupportsConcurrentTemplateInstances(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerEntityRefLinksEveryMethod(GameTestHelper helper) {
        GymGameTestLogic.trainerEntityRefLinksEveryMethod(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void pendingMixinTargetsApply(GameTestHelper helper) {
        GymGameTestLogic.pendingMixinTargetsApply(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void leagueVendorTradesRoundTripWithStableIdentity(GameTestHelper helper) {
        GymGameTestLogic.leagueVendorTradesRoundTripWithStableIdentity(helper);
    }

    /**
     * A required test in gym_blocks that fails or times out counts as a failure for the whole run,
     * even though the other tests in the batch keep going.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void registeredBlocksCreateExpectedBlockEntities(GameTestHelper helper) {
        GymGameTestLogic.registeredBlocksCreateExpectedBlockEntities(helper);
    }

    /**
     * The controller link tests start here. Each one gets its own GameTestHelper helper, and none
     * relies on blocks placed by another test.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void controllerLinkIsBidirectionalAndUnlinksCleanly(GameTestHelper helper) {
        // Isolation holds only inside the helper's own structure bounds. Any state kept outside
        // the world is still shared across the batch.
        GymGameTestLogic.controllerLinkIsBidirectionalAndUnlinksCleanly(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void reconciledLeaderDefeatCompletesGym(GameTestHelper helper) {
        // Every wrapper is a one-line call, so a failing test name points straight to the logic
        // method of the same name for the actual steps and assertions.
        GymGameTestLogic.reconciledLeaderDefeatCompletesGym(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void spawnerRejectsOneSidedControllerLink(GameTestHelper helper) {
        GymGameTestLogic.spawnerRejectsOneSidedControllerLink(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void controllerResetPulsesEmitterForOneTick(GameTestHelper helper) {
        GymGameTestLogic.controllerResetPulsesEmitterForOneTick(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void resetTriggerDoesNotCooldownWhenResetIsRejected(GameTestHelper helper) {
        GymGameTestLogic.resetTriggerDoesNotCooldownWhenResetIsRejected(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void resetTriggerRejectsOneSidedControllerLink(GameTestHelper helper) {
        GymGameTestLogic.resetTriggerRejectsOneSidedControllerLink(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void standaloneSpawnerCannotLinkToController(GameTestHelper helper) {
        GymGameTestLogic.standaloneSpawnerCannotLinkToController(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void staleBattleCleanupPreservesReplacementTrainer(GameTestHelper helper) {
        GymGameTestLogic.staleBattleCleanupPreservesReplacementTrainer(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerSpawnReservationHonorsLifecycleLatches(GameTestHelper helper) {
        GymGameTestLogic.trainerSpawnReservationHonorsLifecycleLatches(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void staleStandaloneVictoryPreservesReplacementTrainer(GameTestHelper helper) {
        GymGameTestLogic.staleStandaloneVictoryPreservesReplacementTrainer(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void staleResetLinkPreservesUnrelatedTrainer(GameTestHelper helper) {
        GymGameTestLogic.staleResetLinkPreservesUnrelatedTrainer(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void dynamicTrainerRecoverySnapshotPreservesRules(GameTestHelper helper) {
        GymGameTestLogic.dynamicTrainerRecoverySnapshotPreservesRules(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void lockedSpawnerResetClearsEveryRedstoneLatch(GameTestHelper helper) {
        GymGameTestLogic.lockedSpawnerResetClearsEveryRedstoneLatch(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void challengePacketsTargetOnlyPlainGymSpawners(GameTestHelper helper) {
        GymGameTestLogic.challengePacketsTargetOnlyPlainGymSpawners(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void spawnerAndPuzzlePruneOneSidedOutputs(GameTestHelper helper) {
        GymGameTestLogic.spawnerAndPuzzlePruneOneSidedOutputs(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void completionTriggerModesRequireExpectedSources(GameTestHelper helper) {
        GymGameTestLogic.completionTriggerModesRequireExpectedSources(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void completionTriggerPrunesOneSidedOutputs(GameTestHelper helper) {
        GymGameTestLogic.completionTriggerPrunesOneSidedOutputs(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void triggerLinkingDoesNotLoadRemoteSources(GameTestHelper helper) {
        GymGameTestLogic.triggerLinkingDoesNotLoadRemoteSources(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void removingLinkedSpawnerCleansController(GameTestHelper helper) {
        GymGameTestLogic.removingLinkedSpawnerCleansController(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void relinkingChildMovesItBetweenControllers(GameTestHelper helper) {
        GymGameTestLogic.relinkingChildMovesItBetweenControllers(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void triggerSourcesValidateAndUnlinkBidirectionally(GameTestHelper helper) {
        GymGameTestLogic.triggerSourcesValidateAndUnlinkBidirectionally(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void removingSourceCleansTriggerAndDispenser(GameTestHelper helper) {
        GymGameTestLogic.removingSourceCleansTriggerAndDispenser(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void puzzleBottomInputLatchesAndResetClearsOutput(GameTestHelper helper) {
        // The order of wrappers in this class has no effect on when tests run; the tests in a
        // batch start together.
        GymGameTestLogic.puzzleBottomInputLatchesAndResetClearsOutput(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void puzzleStateTransitionsSyncController(GameTestHelper helper) {
        GymGameTestLogic.puzzleStateTransitionsSyncController(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void repeatedPuzzleSolveDoesNotRetriggerReward(GameTestHelper helper) {
        GymGameTestLogic.repeatedPuzzleSolveDoesNotRetriggerReward(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void removingDispenserCleansSourceBackReference(GameTestHelper helper) {
        GymGameTestLogic.removingDispenserCleansSourceBackReference(helper);
    }

    /**
     * The reward dispenser tests close the class. To add one, write the method in GymGameTestLogic
     * first, then add a wrapper here with the same name, annotation values and single GameTestHelper
     * parameter.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void rewardDispenserValidatesAndPreservesStock(GameTestHelper helper) {
        // A wrapper whose GymGameTestLogic method is missing or has a different signature fails to
        // compile, so both halves must change together.
        GymGameTestLogic.rewardDispenserValidatesAndPreservesStock(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void rewardDispenserLocksStockDuringActiveCycle(GameTestHelper helper) {
        GymGameTestLogic.rewardDispenserLocksStockDuringActiveCycle(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void rewardDispenserRemovalDropsOnlyStockBackedRewards(GameTestHelper helper) {
        GymGameTestLogic.rewardDispenserRemovalDropsOnlyStockBackedRewards(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerHeldItemsResolveLikeRct(GameTestHelper helper) {
        GymGameTestLogic.trainerHeldItemsResolveLikeRct(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void previewedChallengeResolvesOnlyAPresentTrainerInReach(GameTestHelper helper) {
        GymGameTestLogic.previewedChallengeResolvesOnlyAPresentTrainerInReach(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerFormsResolveAndSurviveBattleCloning(GameTestHelper helper) {
        GymGameTestLogic.trainerFormsResolveAndSurviveBattleCloning(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void ownerSaveKeepsBattleTraits(GameTestHelper helper) {
        GymGameTestLogic.ownerSaveKeepsBattleTraits(helper);
    }

    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void trainerTemplatesAreCheckedAgainstCobblemon(GameTestHelper helper) {
        GymGameTestLogic.trainerTemplatesAreCheckedAgainstCobblemon(helper);
    }

    /**
     * New tests go after this one and copy the same template and batch, unless they need a
     * structure of their own or must not run alongside the rest of the batch.
     */
    @GameTest(template = "fabric-gametest-api-v1:empty", batch = "gym_blocks")
    public void constructedTrainerTeamEnforcesEvasionAbilities(GameTestHelper helper) {
        GymGameTestLogic.constructedTrainerTeamEnforcesEvasionAbilities(helper);
    }
}
