package net.galvalor.brecher_trainers.gametest;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Fabric-side entry point for the gym game tests. Each method only passes its helper to the
 * GymGameTestLogic method of the same name, so the test bodies are not tied to one loader. Keep
 * both names matched when adding or renaming a test.
 */
public class GymGameTestsFabric implements FabricGameTest {
    /**
     * Every test uses these same two annotation values. A new test should copy them unchanged so
     * it runs under the same settings as the rest.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void platformServiceProvidersAreDiscoverable(class_4516 helper) {
        GymGameTestLogic.platformServiceProvidersAreDiscoverable(helper);
    }

    /**
     * Nothing in this class holds state between tests. Any setup or cleanup lives in the shared
     * logic, not in the wrappers.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerSkinResetRevisionSurvivesLoaderStorage(class_4516 helper) {
        GymGameTestLogic.trainerSkinResetRevisionSurvivesLoaderStorage(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void playerLifecycleClearsResetConsent(class_4516 helper) {
        GymGameTestLogic.playerLifecycleClearsResetConsent(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void nativeTrainerSupportsConcurrentTemplateInstances(class_4516 helper) {
        GymGameTestLogic.nativeTrainerSupportsConcurrentTemplateInstances(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerEntityRefLinksEveryMethod(class_4516 helper) {
        GymGameTestLogic.trainerEntityRefLinksEveryMethod(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void pendingMixinTargetsApply(class_4516 helper) {
        GymGameTestLogic.pendingMixinTargetsApply(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void leagueVendorTradesRoundTripWithStableIdentity(class_4516 helper) {
        GymGameTestLogic.leagueVendorTradesRoundTripWithStableIdentity(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void registeredBlocksCreateExpectedBlockEntities(class_4516 helper) {
        GymGameTestLogic.registeredBlocksCreateExpectedBlockEntities(helper);
    }

    /**
     * The controller link tests start here. Each one gets its own class_4516 helper, and none
     * relies on blocks placed by another test.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void controllerLinkIsBidirectionalAndUnlinksCleanly(class_4516 helper) {
        GymGameTestLogic.controllerLinkIsBidirectionalAndUnlinksCleanly(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void reconciledLeaderDefeatCompletesGym(class_4516 helper) {
        GymGameTestLogic.reconciledLeaderDefeatCompletesGym(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void spawnerRejectsOneSidedControllerLink(class_4516 helper) {
        GymGameTestLogic.spawnerRejectsOneSidedControllerLink(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void controllerResetPulsesEmitterForOneTick(class_4516 helper) {
        GymGameTestLogic.controllerResetPulsesEmitterForOneTick(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void resetTriggerDoesNotCooldownWhenResetIsRejected(class_4516 helper) {
        GymGameTestLogic.resetTriggerDoesNotCooldownWhenResetIsRejected(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void resetTriggerRejectsOneSidedControllerLink(class_4516 helper) {
        GymGameTestLogic.resetTriggerRejectsOneSidedControllerLink(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void standaloneSpawnerCannotLinkToController(class_4516 helper) {
        GymGameTestLogic.standaloneSpawnerCannotLinkToController(helper);
    }

    /**
     * These stale-state tests pass the helper on unchanged, like every other wrapper. What counts
     * as a replacement or unrelated trainer is decided entirely by the shared logic.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleBattleCleanupPreservesReplacementTrainer(class_4516 helper) {
        GymGameTestLogic.staleBattleCleanupPreservesReplacementTrainer(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerSpawnReservationHonorsLifecycleLatches(class_4516 helper) {
        GymGameTestLogic.trainerSpawnReservationHonorsLifecycleLatches(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleStandaloneVictoryPreservesReplacementTrainer(class_4516 helper) {
        GymGameTestLogic.staleStandaloneVictoryPreservesReplacementTrainer(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleResetLinkPreservesUnrelatedTrainer(class_4516 helper) {
        GymGameTestLogic.staleResetLinkPreservesUnrelatedTrainer(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void dynamicTrainerRecoverySnapshotPreservesRules(class_4516 helper) {
        GymGameTestLogic.dynamicTrainerRecoverySnapshotPreservesRules(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void lockedSpawnerResetClearsEveryRedstoneLatch(class_4516 helper) {
        GymGameTestLogic.lockedSpawnerResetClearsEveryRedstoneLatch(helper);
    }

    /**
     * The challenge, trigger and puzzle tests follow. Their expected behaviour is spelled out only
     * in GymGameTestLogic; this class adds no checks of its own.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void challengePacketsTargetOnlyPlainGymSpawners(class_4516 helper) {
        GymGameTestLogic.challengePacketsTargetOnlyPlainGymSpawners(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void spawnerAndPuzzlePruneOneSidedOutputs(class_4516 helper) {
        GymGameTestLogic.spawnerAndPuzzlePruneOneSidedOutputs(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void completionTriggerModesRequireExpectedSources(class_4516 helper) {
        GymGameTestLogic.completionTriggerModesRequireExpectedSources(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void completionTriggerPrunesOneSidedOutputs(class_4516 helper) {
        GymGameTestLogic.completionTriggerPrunesOneSidedOutputs(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void triggerLinkingDoesNotLoadRemoteSources(class_4516 helper) {
        GymGameTestLogic.triggerLinkingDoesNotLoadRemoteSources(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingLinkedSpawnerCleansController(class_4516 helper) {
        GymGameTestLogic.removingLinkedSpawnerCleansController(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void relinkingChildMovesItBetweenControllers(class_4516 helper) {
        GymGameTestLogic.relinkingChildMovesItBetweenControllers(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void triggerSourcesValidateAndUnlinkBidirectionally(class_4516 helper) {
        GymGameTestLogic.triggerSourcesValidateAndUnlinkBidirectionally(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingSourceCleansTriggerAndDispenser(class_4516 helper) {
        GymGameTestLogic.removingSourceCleansTriggerAndDispenser(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void puzzleBottomInputLatchesAndResetClearsOutput(class_4516 helper) {
        GymGameTestLogic.puzzleBottomInputLatchesAndResetClearsOutput(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void puzzleStateTransitionsSyncController(class_4516 helper) {
        GymGameTestLogic.puzzleStateTransitionsSyncController(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void repeatedPuzzleSolveDoesNotRetriggerReward(class_4516 helper) {
        GymGameTestLogic.repeatedPuzzleSolveDoesNotRetriggerReward(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingDispenserCleansSourceBackReference(class_4516 helper) {
        GymGameTestLogic.removingDispenserCleansSourceBackReference(helper);
    }

    /**
     * The reward dispenser tests close the class. To add one, write the method in GymGameTestLogic
     * first, then add a wrapper here with the same name, annotation values and single class_4516
     * parameter.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserValidatesAndPreservesStock(class_4516 helper) {
        GymGameTestLogic.rewardDispenserValidatesAndPreservesStock(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserLocksStockDuringActiveCycle(class_4516 helper) {
        GymGameTestLogic.rewardDispenserLocksStockDuringActiveCycle(helper);
    }

    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserRemovalDropsOnlyStockBackedRewards(class_4516 helper) {
        GymGameTestLogic.rewardDispenserRemovalDropsOnlyStockBackedRewards(helper);
    }
}
