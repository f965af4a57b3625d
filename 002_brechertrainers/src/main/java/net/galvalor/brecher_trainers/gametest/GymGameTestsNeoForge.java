/*
 * Registers the mod's game tests with NeoForge and builds the small template they all run in. On
 * server start, prepareStructure copies a 5×5×5 block region of the overworld into the template
 * brecher_trainers:empty, but only when game tests are enabled. Each annotated method names that
 * template and the gym_blocks batch, so the framework places a copy of the region for the test and
 * passes its helper in; the method forwards that helper to the GymGameTestLogic method of the same
 * name. register must receive the registration event for any test here to be found, and
 * prepareStructure must run before a test places its template.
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

/**
 * The holder value is the namespace the framework gives the template names below, and disabling
 * the class-name prefix keeps the template string as plain "empty", so each test looks up
 * brecher_trainers:empty, the same id as EMPTY_STRUCTURE.
 */
@GameTestHolder("brecher_trainers")
@PrefixGameTestTemplate(false)
public class GymGameTestsNeoForge {
    /**
     * Template id shared by every test in this class; it must stay equal to the holder namespace
     * plus the annotation's template string, or the framework would not find the template that
     * prepareStructure fills.
     */
    private static final ResourceLocation EMPTY_STRUCTURE =
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "empty");

    public static void register(RegisterGameTestsEvent event) {
        event.register(GymGameTestsNeoForge.class);
    }

    public static void prepareStructure(ServerStartingEvent event) {
        // Returns before touching any level on servers where game tests are off, so ordinary
        // servers never build the template.
        if (!GameTestHooks.isGametestEnabled()) {
            return;
        }

        // The region is read from the overworld only.
        ServerLevel level = event.getServer().overworld();
        // The origin sits at x=0, z=0, eight blocks below the maximum build height, so the 5-high
        // box ends three blocks under that limit. With a maximum of 320, the box spans y 312
        // through 316.
        BlockPos airSpace = new BlockPos(0, level.getMaxBuildHeight() - 8, 0);
        // getOrCreate returns the template already stored under the id or a new blank one, and
        // fillFromWorld then replaces its size and blocks with the region, so each server start
        // refreshes the same template. The false argument leaves entities out, and Structure Void
        // blocks in the region are skipped rather than stored.
        level.getStructureManager()
                .getOrCreate(EMPTY_STRUCTURE)
                .fillFromWorld(level, airSpace, new Vec3i(5, 5, 5), false, Blocks.STRUCTURE_VOID);
    }

    /**
     * Every wrapper uses the same template and batch, so the framework groups all these tests into
     * one batch; each test still gets its own placed copy of the template, and positions given
     * through the helper are relative to that copy.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void platformServiceProvidersAreDiscoverable(final GameTestHelper helper) {
        // The test body lives in the shared logic method; this wrapper only adds the annotation
        // the NeoForge framework scans for and passes the helper through unchanged.
        GymGameTestLogic.platformServiceProvidersAreDiscoverable(helper);
    }

    /**
     * The method name becomes the test's name in the framework, so it should stay identical to the
     * logic method it calls, which keeps failures easy to trace.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerSkinResetRevisionSurvivesLoaderStorage(final GameTestHelper helper) {
        GymGameTestLogic.trainerSkinResetRevisionSurvivesLoaderStorage(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void playerLifecycleClearsResetConsent(final GameTestHelper helper) {
        GymGameTestLogic.playerLifecycleClearsResetConsent(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void registeredBlocksCreateExpectedBlockEntities(final GameTestHelper helper) {
        GymGameTestLogic.registeredBlocksCreateExpectedBlockEntities(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void controllerLinkIsBidirectionalAndUnlinksCleanly(final GameTestHelper helper) {
        GymGameTestLogic.controllerLinkIsBidirectionalAndUnlinksCleanly(helper);
    }

    /**
     * No timeout is given, so the annotation's default tick limit applies to whatever the logic
     * method waits for before it finishes.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void reconciledLeaderDefeatCompletesGym(final GameTestHelper helper) {
        GymGameTestLogic.reconciledLeaderDefeatCompletesGym(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void spawnerRejectsOneSidedControllerLink(final GameTestHelper helper) {
        GymGameTestLogic.spawnerRejectsOneSidedControllerLink(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void controllerResetPulsesEmitterForOneTick(final GameTestHelper helper) {
        GymGameTestLogic.controllerResetPulsesEmitterForOneTick(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void resetTriggerDoesNotCooldownWhenResetIsRejected(final GameTestHelper helper) {
        GymGameTestLogic.resetTriggerDoesNotCooldownWhenResetIsRejected(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void resetTriggerRejectsOneSidedControllerLink(final GameTestHelper helper) {
        GymGameTestLogic.resetTriggerRejectsOneSidedControllerLink(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void standaloneSpawnerCannotLinkToController(final GameTestHelper helper) {
        GymGameTestLogic.standaloneSpawnerCannotLinkToController(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleBattleCleanupPreservesReplacementTrainer(final GameTestHelper helper) {
        GymGameTestLogic.staleBattleCleanupPreservesReplacementTrainer(helper);
    }

    /**
     * The required flag is left at its default, so a failure here counts against the whole test
     * run, not just as an optional test.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerSpawnReservationHonorsLifecycleLatches(final GameTestHelper helper) {
        GymGameTestLogic.trainerSpawnReservationHonorsLifecycleLatches(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleStandaloneVictoryPreservesReplacementTrainer(final GameTestHelper helper) {
        GymGameTestLogic.staleStandaloneVictoryPreservesReplacementTrainer(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void staleResetLinkPreservesUnrelatedTrainer(final GameTestHelper helper) {
        GymGameTestLogic.staleResetLinkPreservesUnrelatedTrainer(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerHeldItemsResolveLikeRct(final GameTestHelper helper) {
        GymGameTestLogic.trainerHeldItemsResolveLikeRct(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerPokemonNeverDropBattleLoot(final GameTestHelper helper) {
        GymGameTestLogic.trainerPokemonNeverDropBattleLoot(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void wildPokemonStillDropHeldItemsAndLoot(final GameTestHelper helper) {
        GymGameTestLogic.wildPokemonStillDropHeldItemsAndLoot(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void scaledPlayerCopiesCannotBeCapturedOrDropLoot(final GameTestHelper helper) {
        GymGameTestLogic.scaledPlayerCopiesCannotBeCapturedOrDropLoot(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void temporaryPokemonNeverSaveOrLoad(final GameTestHelper helper) {
        GymGameTestLogic.temporaryPokemonNeverSaveOrLoad(helper);
    }

    /**
     * No setup ticks are requested, so the logic method starts working as soon as the framework
     * has placed the template copy.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void ownerlessScaledCopiesAreRemovedOnDisconnect(final GameTestHelper helper) {
        GymGameTestLogic.ownerlessScaledCopiesAreRemovedOnDisconnect(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void temporaryPokemonCannotYieldInteractionItems(final GameTestHelper helper) {
        GymGameTestLogic.temporaryPokemonCannotYieldInteractionItems(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void dynamicTrainerRecoverySnapshotPreservesRules(final GameTestHelper helper) {
        GymGameTestLogic.dynamicTrainerRecoverySnapshotPreservesRules(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void lockedSpawnerResetClearsEveryRedstoneLatch(final GameTestHelper helper) {
        GymGameTestLogic.lockedSpawnerResetClearsEveryRedstoneLatch(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void challengePacketsTargetOnlyPlainGymSpawners(final GameTestHelper helper) {
        GymGameTestLogic.challengePacketsTargetOnlyPlainGymSpawners(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void previewedChallengeResolvesOnlyAPresentTrainerInReach(final GameTestHelper helper) {
        GymGameTestLogic.previewedChallengeResolvesOnlyAPresentTrainerInReach(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void spawnerAndPuzzlePruneOneSidedOutputs(final GameTestHelper helper) {
        GymGameTestLogic.spawnerAndPuzzlePruneOneSidedOutputs(helper);
    }

    /**
     * A new test needs both a logic method and a wrapper like this one; a logic method without an
     * annotated wrapper in this class is never run on this loader.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void completionTriggerModesRequireExpectedSources(final GameTestHelper helper) {
        GymGameTestLogic.completionTriggerModesRequireExpectedSources(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void completionTriggerPrunesOneSidedOutputs(final GameTestHelper helper) {
        GymGameTestLogic.completionTriggerPrunesOneSidedOutputs(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void triggerLinkingDoesNotLoadRemoteSources(final GameTestHelper helper) {
        GymGameTestLogic.triggerLinkingDoesNotLoadRemoteSources(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingLinkedSpawnerCleansController(final GameTestHelper helper) {
        GymGameTestLogic.removingLinkedSpawnerCleansController(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void relinkingChildMovesItBetweenControllers(final GameTestHelper helper) {
        GymGameTestLogic.relinkingChildMovesItBetweenControllers(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void triggerSourcesValidateAndUnlinkBidirectionally(final GameTestHelper helper) {
        GymGameTestLogic.triggerSourcesValidateAndUnlinkBidirectionally(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingSourceCleansTriggerAndDispenser(final GameTestHelper helper) {
        GymGameTestLogic.removingSourceCleansTriggerAndDispenser(helper);
    }

    /**
     * Changing the template string on any wrapper also requires a matching template id and
     * matching setup in prepareStructure, because only brecher_trainers:empty is built here.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void puzzleBottomInputLatchesAndResetClearsOutput(final GameTestHelper helper) {
        GymGameTestLogic.puzzleBottomInputLatchesAndResetClearsOutput(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void puzzleStateTransitionsSyncController(final GameTestHelper helper) {
        GymGameTestLogic.puzzleStateTransitionsSyncController(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void repeatedPuzzleSolveDoesNotRetriggerReward(final GameTestHelper helper) {
        GymGameTestLogic.repeatedPuzzleSolveDoesNotRetriggerReward(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void removingDispenserCleansSourceBackReference(final GameTestHelper helper) {
        GymGameTestLogic.removingDispenserCleansSourceBackReference(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserValidatesAndPreservesStock(final GameTestHelper helper) {
        GymGameTestLogic.rewardDispenserValidatesAndPreservesStock(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserLocksStockDuringActiveCycle(final GameTestHelper helper) {
        GymGameTestLogic.rewardDispenserLocksStockDuringActiveCycle(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void rewardDispenserRemovalDropsOnlyStockBackedRewards(final GameTestHelper helper) {
        GymGameTestLogic.rewardDispenserRemovalDropsOnlyStockBackedRewards(helper);
    }

    /**
     * Tests in the same batch are placed side by side in the world, so a logic method should keep
     * its blocks and entities inside its own template copy.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void nativeTrainerSupportsConcurrentTemplateInstances(final GameTestHelper helper) {
        GymGameTestLogic.nativeTrainerSupportsConcurrentTemplateInstances(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerEntityRefLinksEveryMethod(final GameTestHelper helper) {
        GymGameTestLogic.trainerEntityRefLinksEveryMethod(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerFormsResolveAndSurviveBattleCloning(final GameTestHelper helper) {
        GymGameTestLogic.trainerFormsResolveAndSurviveBattleCloning(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void ownerSaveKeepsBattleTraits(final GameTestHelper helper) {
        GymGameTestLogic.ownerSaveKeepsBattleTraits(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void trainerTemplatesAreCheckedAgainstCobblemon(final GameTestHelper helper) {
        GymGameTestLogic.trainerTemplatesAreCheckedAgainstCobblemon(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void constructedTrainerTeamEnforcesEvasionAbilities(final GameTestHelper helper) {
        GymGameTestLogic.constructedTrainerTeamEnforcesEvasionAbilities(helper);
    }

    /**
     * The helper is the only object handed over; any level, player or position the logic method
     * uses has to be reached through it.
     */
    @GameTest(template = "empty", batch = "gym_blocks")
    public void pendingMixinTargetsApply(final GameTestHelper helper) {
        GymGameTestLogic.pendingMixinTargetsApply(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void leagueVendorTradesRoundTripWithStableIdentity(final GameTestHelper helper) {
        GymGameTestLogic.leagueVendorTradesRoundTripWithStableIdentity(helper);
    }

    @GameTest(template = "empty", batch = "gym_blocks")
    public void namedLeaguesEnforceRegistrationAndKeepMembership(final GameTestHelper helper) {
        // Last wrapper in the batch; when adding a test, keep the same template and batch values
        // so it shares the setup that prepareStructure provides.
        GymGameTestLogic.namedLeaguesEnforceRegistrationAndKeepMembership(helper);
    }
}
