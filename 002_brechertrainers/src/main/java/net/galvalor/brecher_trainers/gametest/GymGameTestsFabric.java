/*
 * Registers the gym test suite with the Fabric game test runner. Each public method takes the
 * runner's class_4516 helper and passes it straight to the static method of the same name in
 * GymGameTestLogic, where all test steps and assertions live. Each class_6302 annotation carries
 * the same two values: the Fabric game test API's empty structure id and the string gym_blocks.
 * The class holds no fields, so it keeps no state between tests, and control always runs from the
 * runner, through a method here, into the shared logic.
 */
package net.galvalor.brecher_trainers.gametest;

import net.fabricmc.fabric.api.gametest.v1.FabricGameTest;
import net.minecraft.class_4516;
import net.minecraft.class_6302;

/**
 * Exposes {@link GymGameTestLogic} to the Fabric game test runner through {@code @class_6302} methods.
 */
public class GymGameTestsFabric implements FabricGameTest {

    /**
     * The empty structure id means the runner supplies no prebuilt blocks for the test. Every
     * block a test needs has to be placed by the shared logic, working in coordinates relative to
     * this test's space through the helper.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void platformServiceProvidersAreDiscoverable(final class_4516 helper) {
        // The helper is forwarded unchanged, so the shared logic acts in this test's own space and
        // reports its result through it. An exception thrown inside GymGameTestLogic propagates
        // out of this method and fails the test.
        GymGameTestLogic.platformServiceProvidersAreDiscoverable(helper);
    }


    /**
     * Methods here are matched to GymGameTestLogic only by the explicit call in each body, not by
     * their names. Renaming one side alone still compiles but breaks the one-to-one naming the
     * file keeps.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerSkinResetRevisionSurvivesLoaderStorage(final class_4516 helper) {
        GymGameTestLogic.trainerSkinResetRevisionSurvivesLoaderStorage(helper);
    }


    /**
     * No timeout attribute is set on any annotation here, so the annotation's default applies.
     * Logic that schedules work over many ticks must finish within that default, or the runner
     * reports a timeout failure.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void playerLifecycleClearsResetConsent(final class_4516 helper) {
        GymGameTestLogic.playerLifecycleClearsResetConsent(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void nativeTrainerSupportsConcurrentTemplateInstances(final class_4516 helper) {
        GymGameTestLogic.nativeTrainerSupportsConcurrentTemplateInstances(helper);
    }


    /**
     * gym_blocks is repeated word for word on every test. A new test that copies both annotation
     * values lands in the same group as the rest, while a typo in either string silently puts it
     * somewhere else.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerEntityRefLinksEveryMethod(final class_4516 helper) {
        GymGameTestLogic.trainerEntityRefLinksEveryMethod(helper);
    }


    /**
     * The method returns void and the runner reads nothing back. Pass or fail comes only from what
     * the shared logic does through the helper or from an exception escaping this call.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerFormsResolveAndSurviveBattleCloning(final class_4516 helper) {
        GymGameTestLogic.trainerFormsResolveAndSurviveBattleCloning(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void ownerSaveKeepsBattleTraits(final class_4516 helper) {
        GymGameTestLogic.ownerSaveKeepsBattleTraits(helper);
    }


    /**
     * The runner finds these methods by the annotation and calls each with the helper as its
     * single argument. Each must therefore stay public and keep exactly this one parameter, or the
     * call cannot be made.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerTemplatesAreCheckedAgainstCobblemon(final class_4516 helper) {
        GymGameTestLogic.trainerTemplatesAreCheckedAgainstCobblemon(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void constructedTrainerTeamEnforcesEvasionAbilities(final class_4516 helper) {
        GymGameTestLogic.constructedTrainerTeamEnforcesEvasionAbilities(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void pendingMixinTargetsApply(final class_4516 helper) {
        GymGameTestLogic.pendingMixinTargetsApply(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void leagueVendorTradesRoundTripWithStableIdentity(final class_4516 helper) {
        GymGameTestLogic.leagueVendorTradesRoundTripWithStableIdentity(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void registeredBlocksCreateExpectedBlockEntities(final class_4516 helper) {
        GymGameTestLogic.registeredBlocksCreateExpectedBlockEntities(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void controllerLinkIsBidirectionalAndUnlinksCleanly(final class_4516 helper) {
        GymGameTestLogic.controllerLinkIsBidirectionalAndUnlinksCleanly(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void reconciledLeaderDefeatCompletesGym(final class_4516 helper) {
        GymGameTestLogic.reconciledLeaderDefeatCompletesGym(helper);
    }


    /**
     * These are instance methods, but the instance carries nothing, so running them in any order
     * cannot leak state through this class. Anything tests share must live in GymGameTestLogic or
     * in the world itself.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void spawnerRejectsOneSidedControllerLink(final class_4516 helper) {
        GymGameTestLogic.spawnerRejectsOneSidedControllerLink(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void controllerResetPulsesEmitterForOneTick(final class_4516 helper) {
        GymGameTestLogic.controllerResetPulsesEmitterForOneTick(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void resetTriggerDoesNotCooldownWhenResetIsRejected(final class_4516 helper) {
        GymGameTestLogic.resetTriggerDoesNotCooldownWhenResetIsRejected(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void resetTriggerRejectsOneSidedControllerLink(final class_4516 helper) {
        GymGameTestLogic.resetTriggerRejectsOneSidedControllerLink(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void standaloneSpawnerCannotLinkToController(final class_4516 helper) {
        GymGameTestLogic.standaloneSpawnerCannotLinkToController(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleBattleCleanupPreservesReplacementTrainer(final class_4516 helper) {
        GymGameTestLogic.staleBattleCleanupPreservesReplacementTrainer(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerSpawnReservationHonorsLifecycleLatches(final class_4516 helper) {
        GymGameTestLogic.trainerSpawnReservationHonorsLifecycleLatches(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleStandaloneVictoryPreservesReplacementTrainer(final class_4516 helper) {
        GymGameTestLogic.staleStandaloneVictoryPreservesReplacementTrainer(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void staleResetLinkPreservesUnrelatedTrainer(final class_4516 helper) {
        GymGameTestLogic.staleResetLinkPreservesUnrelatedTrainer(helper);
    }


    /**
     * As with every forward here, this body adds no setup of its own. Any preconditions the test
     * depends on are established inside the matching GymGameTestLogic method, not in this class.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerHeldItemsResolveLikeRct(final class_4516 helper) {
        GymGameTestLogic.trainerHeldItemsResolveLikeRct(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void trainerPokemonNeverDropBattleLoot(final class_4516 helper) {
        GymGameTestLogic.trainerPokemonNeverDropBattleLoot(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void wildPokemonStillDropHeldItemsAndLoot(final class_4516 helper) {
        GymGameTestLogic.wildPokemonStillDropHeldItemsAndLoot(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void scaledPlayerCopiesCannotBeCapturedOrDropLoot(final class_4516 helper) {
        GymGameTestLogic.scaledPlayerCopiesCannotBeCapturedOrDropLoot(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void temporaryPokemonNeverSaveOrLoad(final class_4516 helper) {
        GymGameTestLogic.temporaryPokemonNeverSaveOrLoad(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void ownerlessScaledCopiesAreRemovedOnDisconnect(final class_4516 helper) {
        GymGameTestLogic.ownerlessScaledCopiesAreRemovedOnDisconnect(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void temporaryPokemonCannotYieldInteractionItems(final class_4516 helper) {
        GymGameTestLogic.temporaryPokemonCannotYieldInteractionItems(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void dynamicTrainerRecoverySnapshotPreservesRules(final class_4516 helper) {
        GymGameTestLogic.dynamicTrainerRecoverySnapshotPreservesRules(helper);
    }


    /**
     * Changing what this test checks means editing only the GymGameTestLogic method. The
     * annotation and forward here stay the same unless the structure or group should change.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void lockedSpawnerResetClearsEveryRedstoneLatch(final class_4516 helper) {
        GymGameTestLogic.lockedSpawnerResetClearsEveryRedstoneLatch(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void challengePacketsTargetOnlyPlainGymSpawners(final class_4516 helper) {
        GymGameTestLogic.challengePacketsTargetOnlyPlainGymSpawners(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void previewedChallengeResolvesOnlyAPresentTrainerInReach(final class_4516 helper) {
        GymGameTestLogic.previewedChallengeResolvesOnlyAPresentTrainerInReach(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void spawnerAndPuzzlePruneOneSidedOutputs(final class_4516 helper) {
        GymGameTestLogic.spawnerAndPuzzlePruneOneSidedOutputs(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void completionTriggerModesRequireExpectedSources(final class_4516 helper) {
        GymGameTestLogic.completionTriggerModesRequireExpectedSources(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void completionTriggerPrunesOneSidedOutputs(final class_4516 helper) {
        GymGameTestLogic.completionTriggerPrunesOneSidedOutputs(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void triggerLinkingDoesNotLoadRemoteSources(final class_4516 helper) {
        GymGameTestLogic.triggerLinkingDoesNotLoadRemoteSources(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingLinkedSpawnerCleansController(final class_4516 helper) {
        GymGameTestLogic.removingLinkedSpawnerCleansController(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void relinkingChildMovesItBetweenControllers(final class_4516 helper) {
        GymGameTestLogic.relinkingChildMovesItBetweenControllers(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void triggerSourcesValidateAndUnlinkBidirectionally(final class_4516 helper) {
        GymGameTestLogic.triggerSourcesValidateAndUnlinkBidirectionally(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingSourceCleansTriggerAndDispenser(final class_4516 helper) {
        GymGameTestLogic.removingSourceCleansTriggerAndDispenser(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void puzzleBottomInputLatchesAndResetClearsOutput(final class_4516 helper) {
        GymGameTestLogic.puzzleBottomInputLatchesAndResetClearsOutput(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void puzzleStateTransitionsSyncController(final class_4516 helper) {
        GymGameTestLogic.puzzleStateTransitionsSyncController(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void repeatedPuzzleSolveDoesNotRetriggerReward(final class_4516 helper) {
        GymGameTestLogic.repeatedPuzzleSolveDoesNotRetriggerReward(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void removingDispenserCleansSourceBackReference(final class_4516 helper) {
        GymGameTestLogic.removingDispenserCleansSourceBackReference(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserValidatesAndPreservesStock(final class_4516 helper) {
        GymGameTestLogic.rewardDispenserValidatesAndPreservesStock(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserLocksStockDuringActiveCycle(final class_4516 helper) {
        GymGameTestLogic.rewardDispenserLocksStockDuringActiveCycle(helper);
    }


    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void rewardDispenserRemovalDropsOnlyStockBackedRewards(final class_4516 helper) {
        GymGameTestLogic.rewardDispenserRemovalDropsOnlyStockBackedRewards(helper);
    }


    /**
     * To add a test, copy an annotation and forward pair like this one, keep both attribute
     * values, and add a public static method of the same name in GymGameTestLogic that takes a
     * class_4516. The forward compiles only once that static method exists.
     */
    @class_6302(method_35936 = "fabric-gametest-api-v1:empty", method_35933 = "gym_blocks")
    public void namedLeaguesEnforceRegistrationAndKeepMembership(final class_4516 helper) {
        GymGameTestLogic.namedLeaguesEnforceRegistrationAndKeepMembership(helper);
    }
}
