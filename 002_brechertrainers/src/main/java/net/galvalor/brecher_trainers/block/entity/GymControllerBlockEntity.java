/*
 * Coordinates a gym built from linked blocks. It keeps the gym's identity, owner, per-block
 * cooldown override and completion flag, and hands most structure work to a GymLinkManager, whose
 * context callbacks call back into this class for block status queries, link visuals and per-block
 * resets. On the server, the GymRegistrySavedData registry is authoritative for owner, type,
 * display name, league id, metrics and cooldowns; local fields are fallbacks when no gym UUID,
 * level or registry entry is available. Loading defers registry recovery to onBlockEntityLoad and
 * then to the first serverTick, which reconciles links, syncs statuses and processes queued
 * resets. The gym completes when a linked leader spawner reaches DEFEATED, and resetGym brackets
 * its work in a registry epoch so stale resets are skipped.
 */
package net.galvalor.brecher_trainers.block.entity;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_7225;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymState;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.block.CompletionTriggerBlock;
import net.galvalor.brecher_trainers.block.GymControllerBlock;
import net.galvalor.brecher_trainers.block.GymLeaderSpawnerBlock;
import net.galvalor.brecher_trainers.block.GymPuzzleBlock;
import net.galvalor.brecher_trainers.block.GymResetEmitterBlock;
import net.galvalor.brecher_trainers.block.GymRewardDispenserBlock;
import net.galvalor.brecher_trainers.block.LockedGymTrainerSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.component.BlockEntityCallbacks;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkManager;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.block.entity.component.LeagueData;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymDataMigration;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.GymRegistrationService;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.GymStructureSnapshot;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.teleport.PendingTeleportManager;
import net.galvalor.brecher_trainers.util.GymLinkingOperations;
import net.galvalor.brecher_trainers.util.OwnableBlockEntity;
import net.galvalor.brecher_trainers.util.TimerDisplayHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Gym Controller block.
 *
 * <p>Manages gym configuration including:
 * <ul>
 *   <li>Gym UUID for persistent storage in GymRegistry</li>
 *   <li>Cooldown timer (time before gym can be challenged again)</li>
 *   <li>Owner information</li>
 *   <li>Gym completion status</li>
 *   <li>Linked blocks (gym structure)</li>
 * </ul>
 *
 * <p>The controller serves as the hub for linking all gym structure blocks:
 * trainer spawners, the leader spawner, reward dispensers, and reset blocks.
 * When a challenger defeats the gym leader, the completion state is tracked here.
 *
 * @see GymTrainerSpawnerBlockEntity
 */
public class GymControllerBlockEntity extends SyncedBlockEntity implements class_3908, OwnableBlockEntity, GymLinkerInteractable, BlockEntityCallbacks {

    /**
     * Identity key for every registry lookup. It is null until initializeGym assigns it or a saved
     * tag supplies it, and while it is null most registry-backed methods return defaults or do
     * nothing.
     */
    private UUID gymUUID;

    /**
     * The context gives the link manager this controller's level, position and gym UUID and routes
     * its callbacks back here; getServerLevel yields null whenever field_11863 is not a
     * class_3218.
     */
    private final GymLinkManager linkManager = new GymLinkManager(this, new GymLinkManager.LinkManagerContext() {
        @Override
        @Nullable
        public class_3218 getServerLevel() {
            return field_11863 instanceof class_3218 serverLevel ? serverLevel : null;
        }

        @Override
        public class_2338 getControllerPos() {
            return field_11867;
        }

        @Override
        @Nullable
        public UUID getGymUUID() {
            return gymUUID;
        }

        @Override
        @Nullable
        public GymLinkedBlock.TrainerStatus queryBlockStatus(class_2338 pos, GymLinkedBlock.BlockType type) {
            return GymControllerBlockEntity.this.queryBlockStatus(pos, type);
        }

        @Override
        public void onStructureChanged() {
            GymControllerBlockEntity.this.syncLinkedBlocksToManager();
        }

        @Override
        public void onLinkedStateUpdated(class_2338 pos, GymLinkedBlock.BlockType type, boolean linked) {
            if (field_11863 == null || !field_11863.method_8477(pos)) {
                return;
            }
            // On unlink, a block that now reports a different controller is left alone, so
            // detaching it from this gym cannot clear a linked flag another controller set; a null
            // getLinkedController still proceeds.
            if (!linked && (field_11863.method_8321(pos) instanceof ControllerLinkable linkable)) {
                class_2338 activeController = linkable.getLinkedController();
                if (activeController != null && !field_11867.equals(activeController)) {
                    return;
                }
            }
            // Only locked trainer spawners and leader spawners get their linked flag set here;
            // other block types get no update.
            if (type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER) {
                LockedGymTrainerSpawnerBlock.setLinked(field_11863, pos, linked);
            } else if (type == GymLinkedBlock.BlockType.LEADER_SPAWNER) {
                GymLeaderSpawnerBlock.setLinked(field_11863, pos, linked);
            }
        }

        // Resets run only with a class_3218 level; otherwise the request is ignored without any
        // message.
        @Override
        public void resetLinkedBlock(class_2338 pos, LinkedBlock block) {
            if (field_11863 instanceof class_3218 serverLevel) {
                resetLinkedBlockInternal(block, serverLevel);
            }
        }
    });

    /**
     * Latched true by checkGymCompletion and cleared only by resetGym(long) or by loading a tag;
     * it drives the COMPLETED gym state.
     */
    private boolean isGymCompleted = false;

    /**
     * Per-block cooldown override in ticks. Zero or less makes resolveCooldownMs fall back to the
     * configured hours for the gym type.
     */
    private long cooldownTicks = 0;

    /**
     * Defaults to true so a freshly placed controller never attempts migration; method_11014
     * overwrites it from the tag. The raw list is transient and kept only while migration is
     * pending.
     */
    private boolean cooldownsMigrated = true;
    private transient class_2499 legacyCompletionsRaw = null;

    private UUID ownerUUID;
    private String ownerName = "";

    /**
     * Local copy of league identity, legacy counters and run timing; on the server most getters
     * prefer the registry and use this only as a fallback.
     */
    private final LeagueData leagueData = new LeagueData(this);

    private final ControllerResetLifecycle resetLifecycle = new ControllerResetLifecycle(this);

    /**
     * Persisted so the timer display can be found again after reload; cleared when an update fails
     * or the display is removed.
     */
    private UUID timerDisplayUUID;

    /**
     * Set by onBlockEntityLoad and consumed on the next serverTick, which is where link
     * reconciliation and the method_5431 call actually happen.
     */
    private boolean needsStatusSync = false;
    private boolean needsLoadPersistence = false;

    public GymControllerBlockEntity(class_2338 pos, class_2680 state) {
        super(ModRegistries.GYM_CONTROLLER_BE.get(), pos, state);
    }

    @Override
    public void markDirty() {
        method_5431();
    }

    /**
     * Acts only for a class_3218 level and a known gym UUID. A missing registry entry is recreated
     * from this block's local fields; an existing entry instead overwrites the local owner, type,
     * name and league id, so the registry wins.
     */
    public void onBlockEntityLoad() {
        if (field_11863 instanceof class_3218 serverLevel) {
            needsStatusSync = true;
            if (gymUUID != null) {
                var registry = GymRegistrySavedData.get(serverLevel);
                var entry = registry.getGym(gymUUID);

                var metricsBeforeRecovery = registry.getMetrics(gymUUID);

                if (entry == null) {
                    registry.updateGymMetadata(
                        gymUUID,
                        ownerUUID,
                        leagueData.getLeagueDisplayName(),
                        leagueData.getGymType(),
                        serverLevel.method_27983().method_29177(),
                        field_11867
                    );
                } else {
                    ownerUUID = entry.ownerUUID();
                    leagueData.hydrateIdentity(entry.gymType(), entry.displayName());
                    leagueData.setLeagueId(entry.leagueId());
                }

                // Legacy counters held in leagueData are offered to the registry. Comparing the
                // metrics before and after shows whether the import changed anything, and rankings
                // are refreshed only then or when the entry had to be recreated.
                registry.importLegacyBlockMetrics(
                    gymUUID,
                    leagueData.getCompletionsThisWeek(),
                    leagueData.getUniquePlayersThisWeek(),
                    leagueData.getTotalLeagueCompletions(),
                    leagueData.getLastLeagueCompletionTime(),
                    leagueData.getCreatorEarningsAwarded()
                );

                var metricsAfterRecovery = registry.getMetrics(gymUUID);

                if (entry == null || !Objects.equals(metricsBeforeRecovery, metricsAfterRecovery)) {
                    GymRankingSystem.updateGymInRankings(gymUUID, serverLevel.method_8503());
                }

                // The registry entry exists at this point, so a migration that method_11014
                // deferred for lack of registration can now proceed.
                tryMigrateLegacyCooldowns(serverLevel, registry);

                // The save request is deferred to the first serverTick instead of being issued
                // during load.
                needsLoadPersistence = true;
            }
        }
    }

    /**
     * Counts ticks toward the every-20-ticks timer update; transient, so it restarts at zero after
     * each load.
     */
    private transient int tickCounter = 0;

    /**
     * Does nothing unless DeploymentPolicy reports world authority. The class_3218 cast for the
     * status sync matches onBlockEntityLoad, which sets needsStatusSync only when field_11863 is a
     * class_3218.
     */
    public static void serverTick(class_1937 level, class_2338 pos, class_2680 state,
                                  GymControllerBlockEntity controller) {
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }
        if (controller.needsLoadPersistence) {
            controller.needsLoadPersistence = false;
            controller.method_5431();
        }
        if (controller.needsStatusSync) {
            controller.needsStatusSync = false;
            // Links are reconciled first so the loop below walks the corrected set. Each
            // syncBlockStatus also runs checkGymCompletion, so a leader that is already DEFEATED
            // in the world completes the gym here.
            controller.linkManager.reconcileLoadedLinks((class_3218) level);

            for (var block : controller.linkManager.getLinkedBlocks()) {
                controller.syncBlockStatus(block.pos);
            }
            Constants.LOG.debug("GymController at {} completed deferred status sync for {} blocks",
                pos, controller.linkManager.getLinkedBlockCount());
        }

        if (controller.linkManager.hasPendingWork()) {
            class_3218 serverLevel = (class_3218) level;
            boolean anyProcessed = controller.linkManager.processPendingResets(serverLevel);

            // The compound |= always evaluates its right side, so status syncs run even when
            // resets were processed; a short-circuit || would skip them.
            anyProcessed |= controller.linkManager.processPendingStatusSyncs(serverLevel);

            // Completion is re-checked only when something was processed, because a queued status
            // sync may have turned the leader DEFEATED.
            if (anyProcessed) {
                controller.checkGymCompletion();
                controller.method_5431();
            }
        }

        // With a threshold of 20, the display refresh and the teleport timeout scan run on every
        // 20th tick, for example ticks 20, 40 and 60 after load.
        controller.tickCounter++;
        if (controller.tickCounter >= 20) {
            controller.tickCounter = 0;
            controller.updateTimerDisplay();

            // Each loaded controller makes this call on its own 20-tick cycle, passing its level's
            // method_8510 value.
            if (!level.field_9236) {
                PendingTeleportManager.get()
                    .processTimeouts(level.method_8510());
            }
        }
    }

    /**
     * Only refreshes an existing display: with no timerDisplayUUID it returns before touching the
     * registry. A remaining time of zero or less removes the display; any positive value updates
     * it.
     */
    private void updateTimerDisplay() {
        if (field_11863 == null || field_11863.field_9236) return;

        if (timerDisplayUUID == null) return;

        UUID gymUUID = getGymUUID();
        if (gymUUID == null) return;

        var registry = GymRegistrySavedData.get(field_11863);
        long remainingMs = registry.getTimeUntilReset(gymUUID);

        if (remainingMs <= 0) {
            removeTimerDisplay();
        } else {
            spawnOrUpdateTimerDisplay(remainingMs);
        }
    }

    /**
     * Subclass of GymLinkedBlock used as the element type of the link manager's set.
     */
    public static class LinkedBlock extends GymLinkedBlock {
        public LinkedBlock(class_2338 pos, BlockType type) {
            super(pos, type);
        }

        @Nullable
        public static LinkedBlock fromNbt(class_2487 tag) {
            // A null parse result is passed through so callers can skip the entry; otherwise the
            // parsed position, type and status are copied into this subclass.
            GymLinkedBlock parsed = GymLinkedBlock.fromNbt(tag);
            if (parsed == null) {
                return null;
            }
            LinkedBlock block = new LinkedBlock(parsed.pos, parsed.type);
            block.setStatus(parsed.getStatus());
            return block;
        }
    }

    public boolean linkBlock(class_2338 pos, GymLinkedBlock.BlockType type) {
        return linkManager.linkBlock(pos, type);
    }

    public boolean unlinkBlock(class_2338 pos) {
        return linkManager.unlinkBlock(pos);
    }

    public void unlinkAll() {
        linkManager.unlinkAll();
    }

    public Set<LinkedBlock> getLinkedBlocks() {
        return linkManager.getLinkedBlocks();
    }

    public GymStructureSnapshot getOrCreateSnapshot() {
        return linkManager.getOrCreateSnapshot(this);
    }

    public void invalidateSnapshot() {
        linkManager.invalidateSnapshot();
    }

    /**
     * Mirrors the linked positions into the registry as a plain position set; block types and
     * statuses are not sent. It runs on every structure change the link manager reports and is
     * skipped without a gym UUID or level, or when method_8608 is true.
     */
    private void syncLinkedBlocksToManager() {
        if (gymUUID == null || field_11863 == null || field_11863.method_8608()) {
            return;
        }

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) return;

        Set<class_2338> positions = linkManager.getLinkedBlocks().stream()
            .map(b -> b.pos)
            .collect(Collectors.toSet());
        manager.updateLinkedBlocks(gymUUID, positions);
    }

    /**
     * The isResetCurrent check comes first, so an epoch the registry no longer treats as current
     * changes nothing, not even the linked blocks.
     */
    public void resetGym(long epoch) {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }

        class_3218 serverLevel = (class_3218) field_11863;
        UUID gymUUID = getGymUUID();
        GymRegistrySavedData manager = GymRegistrySavedData.get(serverLevel);
        if (manager == null || !manager.isResetCurrent(gymUUID, epoch)) {
            Constants.LOG.info("[Gym Reset] Skipping stale reset for gym {} (epoch={})", gymUUID, epoch);
            return;
        }

        // Linked blocks are reset before the completion flag is cleared, and clearAllRuns then
        // drops every player's run timing.
        linkManager.resetAllLinkedBlocks(serverLevel);

        isGymCompleted = false;
        leagueData.clearAllRuns();

        // End any active session for this gym.
        if (gymUUID != null) {
            GymSessionManager.get().notifyGymAbandoned(gymUUID,
                    ((class_3218) field_11863).method_8503());
        }

        // Prompts are cancelled after the session is ended, and reset emitters pulse only after
        // the gym's own state has been cleared.
        cancelPendingTeleportPrompts();

        triggerResetBlocks(serverLevel);

        // Clearing idle activity and then calling method_5431 records the reset in both the
        // registry and this block.
        manager.clearIdleActivity(gymUUID);

        method_5431();

        Constants.LOG.info("Gym at {} has been reset", method_11016());
    }

    /**
     * The null argument binds to the BooleanSupplier overload, since a long parameter cannot take
     * null, so the reset runs with no veto.
     */
    public boolean resetGym() {
        return resetGym(null);
    }

    /**
     * Wraps resetGym(long) in a registry reset window; a negative value from beginReset means the
     * registry refused and nothing happens. Once an epoch is obtained, endReset and syncToClients
     * run in the finally block whether the veto returns false, the reset completes or it throws.
     * Example: beginReset returns 7 and beforeReset returns false; endReset(gym, 7) still runs and
     * the method returns false.
     */
    boolean resetGym(@Nullable BooleanSupplier beforeReset) {
        if (field_11863 == null || field_11863.field_9236) {
            return false;
        }

        class_3218 serverLevel = (class_3218) field_11863;
        UUID gymUUID = getGymUUID();
        if (gymUUID == null) {
            return false;
        }
        GymRegistrySavedData manager = GymRegistrySavedData.get(serverLevel);
        if (manager == null) {
            return false;
        }
        long epoch = manager.beginReset(gymUUID);
        if (epoch < 0) {
            return false;
        }

        try {
            if (beforeReset != null && !beforeReset.getAsBoolean()) {
                return false;
            }
            resetGym(epoch);
        } finally {
            manager.endReset(gymUUID, epoch);
            syncToClients();
        }
        return true;
    }

    /**
     * Players are messaged only if the level is a class_3218, but clearForGym runs whenever the
     * gym UUID is known. A player the lookup does not find gets no message yet loses the prompt
     * too.
     */
    public void cancelPendingTeleportPrompts() {
        UUID gymUUID = getGymUUID();
        if (gymUUID == null) return;

        var prompter = PendingTeleportManager.get();

        Set<UUID> affectedPlayers = prompter.getPlayersWithPendingPrompts(gymUUID);

        if (!affectedPlayers.isEmpty() && field_11863 instanceof class_3218 serverLevel) {
            for (UUID playerUUID : affectedPlayers) {
                class_3222 player = serverLevel.method_8503().method_3760().method_14602(playerUUID);
                if (player != null) {
                    player.method_43496(
                        class_2561.method_43471("message.brecher_trainers.teleport_prompt_cancelled")
                            .method_27692(class_124.field_1054)
                    );
                }
            }
            Constants.LOG.debug("[Gym Reset] Cleared {} pending teleport prompts for gym {}", affectedPlayers.size(), gymUUID);
        }

        prompter.clearForGym(gymUUID);
    }

    /**
     * A block entity of the wrong class, or none at the position, leaves success false and the
     * status untouched. Reset blocks pulse without any entity check, and reset triggers and
     * anchors need no work.
     */
    private void resetLinkedBlockInternal(LinkedBlock block, class_3218 level) {
        class_2586 be = level.method_8321(block.pos);
        boolean success = false;

        switch (block.type) {
            case TRAINER_SPAWNER, LOCKED_TRAINER_SPAWNER, LEADER_SPAWNER -> {
                if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                    spawner.reset();
                    success = true;
                }
            }
            case REWARD_DISPENSER -> {
                if (be instanceof GymRewardDispenserBlockEntity dispenser) {
                    dispenser.returnItemsToStock();
                    dispenser.resetTriggerState();
                    success = true;
                }
            }
            case PUZZLE_BLOCK -> {
                if (be instanceof GymPuzzleBlockEntity puzzle) {
                    puzzle.reset();
                    success = true;
                }
            }
            case COMPLETION_TRIGGER -> {
                if (be instanceof CompletionTriggerBlockEntity trigger) {
                    trigger.reset();
                    success = true;
                }
            }
            case RESET_BLOCK -> {
                GymResetEmitterBlock.emitPulse(level, block.pos);
                success = true;
            }
            case RESET_TRIGGER, GYM_ANCHOR -> {
                success = true;
            }
            default -> {
            }
        }

        // Only block types that track a challenge status go back to WAITING; reward dispensers,
        // reset blocks, reset triggers and anchors keep whatever status they had.
        if (success && (block.type == GymLinkedBlock.BlockType.TRAINER_SPAWNER ||
                        block.type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER ||
                        block.type == GymLinkedBlock.BlockType.LEADER_SPAWNER ||
                        block.type == GymLinkedBlock.BlockType.PUZZLE_BLOCK ||
                        block.type == GymLinkedBlock.BlockType.COMPLETION_TRIGGER)) {
            block.setStatus(GymLinkedBlock.TrainerStatus.WAITING);
        }
    }

    /**
     * An emitter whose position method_8477 rejects is queued in the link manager instead, and
     * processPendingResets fires it on a later serverTick.
     */
    private void triggerResetBlocks(class_3218 level) {
        linkManager.getLinkedBlocks().stream()
            .filter(b -> b.type == GymLinkedBlock.BlockType.RESET_BLOCK)
            .forEach(block -> {
                if (level.method_8477(block.pos)) {
                    GymResetEmitterBlock.emitPulse(level, block.pos);
                } else {
                    linkManager.queuePendingReset(block.pos);
                    Constants.LOG.warn("Queued reset-emitter pulse for unloaded chunk at {} - will fire when loaded", block.pos);
                }
            });
    }

    /**
     * Derives a status from the world for the link manager. A null level yields WAITING, while a
     * position method_8477 rejects yields null, which the log describes as preserving the stored
     * status. For spawners DEFEATED is checked before an active trainer, so a defeated spawner
     * never reads as SPAWNED.
     */
    public GymLinkedBlock.TrainerStatus queryBlockStatus(class_2338 pos, GymLinkedBlock.BlockType type) {
        if (field_11863 == null) {
            return GymLinkedBlock.TrainerStatus.WAITING;
        }

        if (!field_11863.method_8477(pos)) {
            Constants.LOG.warn("Cannot query block status at {} - chunk not loaded. Preserving existing status.", pos);
            return null;
        }

        if (linkManager.isSpawnerType(type)) {
            class_2586 be = field_11863.method_8321(pos);
            if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                if (spawner.isTrainerDefeated()) {
                    return GymLinkedBlock.TrainerStatus.DEFEATED;
                } else if (spawner.hasActiveTrainer()) {
                    return GymLinkedBlock.TrainerStatus.SPAWNED;
                } else {
                    return GymLinkedBlock.TrainerStatus.WAITING;
                }
            }
        }

        // Puzzle blocks and completion triggers map a true SOLVED or POWERED property to DEFEATED.
        // Any type without a matching entity or property, including a spawner type whose entity is
        // not a spawner, ends as WAITING.
        if (type == GymLinkedBlock.BlockType.PUZZLE_BLOCK) {
            class_2680 state = field_11863.method_8320(pos);
            if (state.method_28498(GymPuzzleBlock.SOLVED)) {
                boolean solved = state.method_11654(GymPuzzleBlock.SOLVED);
                return solved ? GymLinkedBlock.TrainerStatus.DEFEATED : GymLinkedBlock.TrainerStatus.WAITING;
            }
        }

        if (type == GymLinkedBlock.BlockType.COMPLETION_TRIGGER) {
            class_2680 state = field_11863.method_8320(pos);
            if (state.method_28498(CompletionTriggerBlock.POWERED)) {
                boolean powered = state.method_11654(CompletionTriggerBlock.POWERED);
                return powered ? GymLinkedBlock.TrainerStatus.DEFEATED : GymLinkedBlock.TrainerStatus.WAITING;
            }
        }

        return GymLinkedBlock.TrainerStatus.WAITING;
    }

    /**
     * Refreshes one block from the world through the link manager and then re-checks completion.
     */
    public void syncBlockStatus(class_2338 pos) {
        linkManager.syncBlockStatus(pos);
        checkGymCompletion();
    }

    /**
     * Every status change counts as activity in the registry, but completion is re-checked only
     * for DEFEATED, the one status checkGymCompletion looks for.
     */
    public void updateBlockStatus(class_2338 pos, GymLinkedBlock.TrainerStatus newStatus) {
        linkManager.updateBlockStatus(pos, newStatus);
        recordActivity();
        if (newStatus == GymLinkedBlock.TrainerStatus.DEFEATED) {
            checkGymCompletion();
        }
    }

    public void recordActivity() {
        UUID gymUUID = getGymUUID();
        if (gymUUID != null && field_11863 != null && !field_11863.field_9236) {
            GymRegistrySavedData.get(field_11863).updateActivity(gymUUID);
        }
    }

    /**
     * Completion needs a linked LEADER_SPAWNER marked DEFEATED, so a gym with no linked leader
     * never completes here. The isGymCompleted guard means later calls do not re-arm the timer or
     * resend updates.
     */
    private void checkGymCompletion() {
        boolean leaderDefeated = linkManager.getLinkedBlocks().stream()
            .anyMatch(b -> b.type == GymLinkedBlock.BlockType.LEADER_SPAWNER &&
                          b.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED);

        if (leaderDefeated && !isGymCompleted) {
            isGymCompleted = true;
            method_5431();
            // Order matters: the flag is saved, completion side effects run, and then the new
            // COMPLETED visual state is pushed.
            onGymCompleted();
            syncToClients();
        }
    }

    private void onGymCompleted() {
        Constants.LOG.info("Gym at {} has been completed!", method_11016());

        if (field_11863 instanceof class_3218 serverLevel) {
            armAutoResetTimer(serverLevel, "completion");
        }
    }

    /**
     * For the "completion" reason, the config's auto-reset-on-completion switch must be on; any
     * other reason skips that check. A configured value of zero or less disables the timer.
     * Example: 30 minutes gives 30 * 60 * 1000 = 1,800,000 ms, which arms the registry reset and
     * starts the display at that value.
     */
    private void armAutoResetTimer(class_3218 serverLevel, String reason) {
        var config = LeagueConfig.get();
        if ("completion".equals(reason) && !config.isAutoResetOnCompletion()) {
            return;
        }

        int resetMinutes = config.getGymAutoResetMinutes();
        if (resetMinutes <= 0) {
            return;
        }

        UUID gymUUID = getGymUUID();
        if (gymUUID == null) return;

        long delayMs = resetMinutes * 60 * 1000L;
        GymRegistrySavedData.get(serverLevel).armAutoReset(gymUUID, delayMs);

        spawnOrUpdateTimerDisplay(delayMs);

        Constants.LOG.info("[AutoReset] Armed {} reset timer for gym {} - {} minutes",
            reason, gymUUID, resetMinutes);
    }

    /**
     * Allows the challenge by default. With no gym UUID, no level, method_8608 true or no registry
     * it returns true; only an active registry cooldown blocks.
     */
    public boolean canPlayerChallenge(UUID playerUUID) {
        if (gymUUID == null || field_11863 == null || field_11863.method_8608()) {
            return true;
        }

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) return true;

        return !manager.hasCooldown(gymUUID, playerUUID);
    }

    /**
     * The cooldown is set on every completion. League stats are recorded only for gym types whose
     * shouldTrackStats is true, and rankings are refreshed only for FRONTIER league gyms.
     */
    public void recordPlayerCompletion(UUID playerUUID) {
        if (field_11863 == null || field_11863.method_8608() || gymUUID == null) {
            return;
        }

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) return;

        manager.setCooldown(gymUUID, playerUUID, resolveCooldownMs());

        if (getGymType().shouldTrackStats()) {
            recordLeagueCompletion(playerUUID);

            if (getGymType().getLeagueType() == LeagueType.FRONTIER) {
                if (field_11863 instanceof class_3218 serverLevel) {
                    GymRankingSystem.updateGymInRankings(this, serverLevel.method_8503());
                }
            }
        }

        method_5431();
    }

    /**
     * Returns seconds, truncating the registry's milliseconds: 1,999 ms becomes 1, and anything
     * under 1,000 ms becomes 0, the same value returned when there is no gym or registry.
     */
    public long getRemainingCooldown(UUID playerUUID) {
        if (gymUUID == null || field_11863 == null || field_11863.method_8608()) {
            return 0;
        }

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) return 0;

        return manager.getRemainingCooldownMs(gymUUID, playerUUID) / 1000L;
    }

    /**
     * Stored in ticks at 20 per second; the 60L literal keeps the product in long arithmetic.
     * Example: 30 minutes gives 30 * 60 * 20 = 36,000 ticks.
     */
    public void setCooldownMinutes(int minutes) {
        this.cooldownTicks = minutes * 60L * 20L;
        method_5431();
    }

    /**
     * A positive tick override wins and is converted at 50 ms per tick, so 36,000 ticks give
     * 1,800,000 ms. Otherwise the configured hours apply: SANCTIONED gyms use the sanctioned value
     * and every other type uses the registered one. Example: 24 hours gives 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private long resolveCooldownMs() {
        if (cooldownTicks > 0) {
            return cooldownTicks * 50L;
        }

        var config = LeagueConfig.get();
        return switch (getGymType()) {
            case SANCTIONED -> config.cooldownSanctionedHours * 60L * 60L * 1000L;
            case REGISTERED -> config.cooldownRegisteredHours * 60L * 60L * 1000L;
            default -> config.cooldownRegisteredHours * 60L * 60L * 1000L;
        };
    }

    /**
     * Removes one player's registry cooldown; the per-block tick override is not changed.
     */
    public void clearCooldown(UUID playerUUID) {
        if (gymUUID == null || field_11863 == null || field_11863.method_8608()) {
            return;
        }

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) return;

        manager.clearCooldown(gymUUID, playerUUID);
        method_5431();
    }

    @Override
    public String getLinkerBufferKey() {
        return "linker.brecher_trainers.added_controller";
    }

    /**
     * Links each buffered position whose block entity implements GymLinkerInteractable and reports
     * a non-null type. Other positions, including another controller, are skipped without a
     * message, and the reported count includes only links GymLinkingOperations accepted.
     */
    @Override
    public void handleLinkerLink(LinkerContext ctx) {
        if (ctx.buffer().isEmpty()) {
            ctx.player().method_7353(
                class_2561.method_43471("linker.brecher_trainers.no_blocks_to_link")
                    .method_27692(class_124.field_1061),
                true
            );
            return;
        }

        int linked = 0;
        for (class_2338 bufferedPos : ctx.buffer()) {
            class_2586 bufferedBe = ctx.level().method_8321(bufferedPos);
            GymLinkedBlock.BlockType type = bufferedBe instanceof GymLinkerInteractable interactable
                ? interactable.getLinkableBlockType()
                : null;
            if (type != null) {
                boolean success = GymLinkingOperations.linkBlockToController(
                    ctx.level(), this, bufferedPos, type, ctx.player()
                );
                if (success) {
                    linked++;
                }
            }
        }
        ctx.player().method_7353(
            class_2561.method_43469("linker.brecher_trainers.linked_blocks", linked)
                .method_27692(class_124.field_1060),
            true
        );
    }

    /**
     * Unlinks everything through GymLinkingOperations and reports success without checking how
     * many blocks were removed.
     */
    @Override
    public void handleLinkerUnlink(LinkerContext ctx) {
        GymLinkingOperations.unlinkAllFromController(ctx.level(), this, ctx.player());
        ctx.player().method_7353(
            class_2561.method_43471("linker.brecher_trainers.unlinked_all")
                .method_27692(class_124.field_1054),
            true
        );
    }

    /**
     * Null makes a controller in a linker buffer count as unlinkable, so handleLinkerLink skips
     * it.
     */
    @Nullable
    @Override
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        return null;
    }

    /**
     * Runs only while migration is pending with a non-empty list and a gym UUID. Without a
     * registry entry it waits, leaving the list in place; it is attempted from method_11014 and
     * again from onBlockEntityLoad.
     */
    private void tryMigrateLegacyCooldowns(class_3218 serverLevel, GymRegistrySavedData manager) {
        if (cooldownsMigrated ||
                legacyCompletionsRaw == null
                || legacyCompletionsRaw.isEmpty() || gymUUID == null) {
            return;
        }
        if (manager.getGym(gymUUID) == null) {
            Constants.LOG.debug(
                "[GymController] Legacy cooldown migration waiting for gym {} registration at {}",
                gymUUID, method_11016());
            return;
        }
        try {
            LegacyCooldownMigrationResult result = migrateLegacyCooldownEntries(
                legacyCompletionsRaw,
                gymUUID,
                manager,
                serverLevel.method_8510(),
                resolveCooldownMs());
            // With malformed entries the list is kept and the flag left false, so the next attempt
            // re-reads it. Cooldowns already moved then count as dropped through the hasCooldown
            // check rather than migrating twice.
            if (result.malformed() > 0) {
                method_5431();
                Constants.LOG.warn(
                    "[GymController] Migrated {} legacy cooldowns for gym {} at {}, but retained the source because {} malformed entries still require repair",
                    result.migrated(),
                    gymUUID,
                    method_11016(),
                    result.malformed());
                return;
            }
            // Only a pass with no malformed entries marks migration done and discards the list,
            // after which method_11007 stops writing Completions.
            cooldownsMigrated = true;
            legacyCompletionsRaw = null;
            method_5431();
            Constants.LOG.info(
                "[GymController] Migrated {} legacy cooldowns ({} already-expired or duplicate entries dropped, {} malformed entries skipped) to GymRegistry for gym {} at {}",
                result.migrated(), result.dropped(), result.malformed(), gymUUID, method_11016());
        } catch (RuntimeException migrationFailure) {
            // Any runtime failure, including the IllegalStateException thrown when the registry
            // does not keep a cooldown, leaves the flag and list untouched for a later retry.
            Constants.LOG.error(
                "[GymController] Legacy cooldown migration failed for gym {} at {}; preserving source data for retry: {}",
                gymUUID, method_11016(), migrationFailure.getMessage());
        }
    }

    /**
     * Turns each Player and Time entry into a remaining registry cooldown, depending only on its
     * parameters. Elapsed ticks are clamped at zero, so a Time later than nowGameTime yields the
     * full cooldown. Example: now 10,000 and Time 4,000 give 6,000 ticks, or 300,000 ms; with a
     * 3,600,000 ms cooldown the player gets 3,300,000 ms.
     */
    static LegacyCooldownMigrationResult migrateLegacyCooldownEntries(
            class_2499 completionList,
            UUID gymUUID,
            GymRegistrySavedData manager,
            long nowGameTime,
            long cooldownMs) {
        int migrated = 0;
        int dropped = 0;
        int malformed = 0;
        for (int i = 0; i < completionList.size(); i++) {
            class_2487 entry = completionList.method_10602(i);
            UUID playerUUID;
            long lastCompletion;
            // An entry whose Player or Time cannot be read counts as malformed and is skipped; the
            // loop continues with the rest.
            try {
                playerUUID = entry.method_25926("Player");
                lastCompletion = entry.method_10537("Time");
            } catch (Exception invalid) {
                malformed++;
                Constants.LOG.warn(
                    "[GymController] Skipping malformed legacy completion entry at gym {}: {}",
                    gymUUID,
                    invalid.getMessage());
                continue;
            }
            long elapsedTicks = Math.max(0L, nowGameTime - lastCompletion);
            // Multiplying by 50 could overflow a long, so tick counts above Long.MAX_VALUE / 50
            // map straight to Long.MAX_VALUE, which makes remainingMs zero.
            long approxElapsedMs = elapsedTicks > Long.MAX_VALUE / 50L
                ? Long.MAX_VALUE
                : elapsedTicks * 50L;
            long remainingMs = Math.max(0L, cooldownMs - approxElapsedMs);
            // Expired entries and players who already hold a registry cooldown are dropped, so an
            // existing registry value is never overwritten and a retry does not migrate the same
            // player again.
            if (remainingMs <= 0 || manager.hasCooldown(gymUUID, playerUUID)) {
                dropped++;
                continue;
            }
            manager.setCooldown(gymUUID, playerUUID, remainingMs);
            // The cooldown is read back after setting; if the registry does not report it, the
            // whole pass aborts with an exception.
            if (!manager.hasCooldown(gymUUID, playerUUID)) {
                throw new IllegalStateException(
                    "GymRegistry rejected cooldown for player " + playerUUID);
            }
            migrated++;
        }
        return new LegacyCooldownMigrationResult(migrated, dropped, malformed);
    }

    /**
     * Counts of entries moved, of entries dropped as expired or already present, and of unreadable
     * entries.
     */
    record LegacyCooldownMigrationResult(int migrated, int dropped, int malformed) {
    }

    /**
     * Writes the full server-side state; Version is read back on load and handed to
     * GymDataMigration.
     */
    @Override
    protected void method_11007(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11007(tag, registries);

        tag.method_10569("Version", 2);

        if (gymUUID != null) {
            tag.method_25927("GymUUID", gymUUID);
        }

        linkManager.saveToNbt(tag);

        tag.method_10556("CooldownsMigrated", cooldownsMigrated);
        // The legacy list is written back only while migration is pending, so its entries survive
        // saving and reloading until a complete pass succeeds.
        if (!cooldownsMigrated && legacyCompletionsRaw != null
                && !legacyCompletionsRaw.isEmpty()) {
            tag.method_10566("Completions", legacyCompletionsRaw.method_10612());
        }

        tag.method_10556("GymCompleted", isGymCompleted);
        tag.method_10544("Cooldown", cooldownTicks);

        if (ownerUUID != null) {
            tag.method_25927("OwnerUUID", ownerUUID);
        }
        tag.method_10582("OwnerName", ownerName);

        if (timerDisplayUUID != null) {
            tag.method_25927("TimerDisplayUUID", timerDisplayUUID);
        }
    }

    /**
     * GymUUID is read before the link manager and the migration because the migration
     * preconditions need it. A missing GymUUID or OwnerUUID key leaves the current field value in
     * place.
     */
    @Override
    protected void method_11014(class_2487 tag, class_7225.class_7874 registries) {
        super.method_11014(tag, registries);

        if (tag.method_25928("GymUUID")) {
            gymUUID = tag.method_25926("GymUUID");
        }

        linkManager.loadFromNbt(tag);

        // The list field is reset before reading, so a reload without Completions does not keep a
        // list from an earlier load; negative Cooldown values are clamped to zero.
        cooldownsMigrated = tag.method_10577("CooldownsMigrated");
        legacyCompletionsRaw = null;
        cooldownTicks = Math.max(0L, tag.method_10537("Cooldown"));

        // 9 = list tag, 10 = compound tag
        if (!cooldownsMigrated && tag.method_10573("Completions", 9)) {
            class_2499 completionList =
                tag.method_10554("Completions", 10);
            if (!completionList.isEmpty()) {
                legacyCompletionsRaw = completionList.method_10612();
                // Migrating here needs the level already set as a class_3218 and a gym UUID;
                // otherwise onBlockEntityLoad tries again after registry recovery.
                if (gymUUID != null
                        && field_11863 instanceof class_3218 serverLevel) {
                    GymRegistrySavedData manager =
                        GymRegistrySavedData.get(serverLevel);
                    if (manager == null) {
                        Constants.LOG.warn(
                            "[GymController] Legacy cooldown migration deferred (GymRegistry unavailable) for gym {} at {}",
                            gymUUID, method_11016());
                    } else {
                        tryMigrateLegacyCooldowns(serverLevel, manager);
                    }
                } else {
                    Constants.LOG.debug(
                        "[GymController] Legacy completions present but migration preconditions unmet at {}",
                        method_11016());
                }
            }
        }

        isGymCompleted = tag.method_10577("GymCompleted");

        if (tag.method_25928("OwnerUUID")) {
            ownerUUID = tag.method_25926("OwnerUUID");
        }
        ownerName = tag.method_10558("OwnerName");

        leagueData.loadFromNbt(tag);

        // Unlike the owner fields, the timer UUID is cleared when its key is absent, so no stale
        // display id is kept.
        if (tag.method_25928("TimerDisplayUUID")) {
            timerDisplayUUID = tag.method_25926("TimerDisplayUUID");
        } else {
            timerDisplayUUID = null;
        }

        // A tag with isGymCompleted set, a key method_11007 never writes, is converted into
        // linked-block statuses. Every linked leader becomes DEFEATED, and if there is no leader,
        // every trainer and locked trainer spawner becomes DEFEATED instead.
        if (tag.method_10545("isGymCompleted") && tag.method_10577("isGymCompleted")) {
            boolean foundLeader = false;
            for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                if (block.type == GymLinkedBlock.BlockType.LEADER_SPAWNER) {
                    if (block.getStatus() != GymLinkedBlock.TrainerStatus.DEFEATED) {
                        block.setStatus(GymLinkedBlock.TrainerStatus.DEFEATED);
                        Constants.LOG.info("Migrated gym completion state: marked leader as DEFEATED at {}", block.pos);
                    }
                    foundLeader = true;
                }
            }

            if (!foundLeader) {
                for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                    if ((block.type == GymLinkedBlock.BlockType.TRAINER_SPAWNER ||
                         block.type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER) &&
                        block.getStatus() != GymLinkedBlock.TrainerStatus.DEFEATED) {
                        block.setStatus(GymLinkedBlock.TrainerStatus.DEFEATED);
                    }
                }
                Constants.LOG.info("Migrated leaderless gym completion state at {}", method_11016());
            }
        }

        // Data migration runs last, after every field above has been populated.
        int storedVersion = tag.method_10550("Version");
        GymDataMigration.migrateOnLoad(this, storedVersion);
    }

    @Override
    public class_2561 method_5476() {
        return class_2561.method_43471("container.brecher_trainers.gym_controller");
    }

    /**
     * The menu receives only the container id, the player inventory and this block's position.
     */
    @Override
    @Nullable
    public class_1703 createMenu(int containerId, class_1661 playerInventory, class_1657 player) {
        return new GymControllerMenu(containerId, playerInventory, method_11016());
    }

    /**
     * The gym state is computed first so the block's visual state matches the data sent
     * afterwards; does nothing without a level or when field_9236 is set.
     */
    @Override
    public void syncToClients() {
        if (field_11863 == null || field_11863.field_9236) {
            return;
        }

        GymControllerBlock.updateVisualState(field_11863, field_11867, getGymState());
        field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
    }

    /**
     * The sync tag carries only owner, league sync data and the completion flag; links, cooldowns,
     * the legacy list and the timer UUID are not included.
     */
    @Override
    public class_2487 method_16887(class_7225.class_7874 registries) {
        class_2487 tag = new class_2487();
        writeClientSyncTag(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(class_2487 tag, class_7225.class_7874 registries) {
        readClientSyncTag(tag);
    }

    private void writeClientSyncTag(class_2487 tag) {
        if (ownerUUID != null) {
            tag.method_25927("OwnerUUID", ownerUUID);
        }
        tag.method_10582("OwnerName", ownerName);

        leagueData.writeClientSync(tag);

        tag.method_10556("GymCompleted", isGymCompleted);
    }

    /**
     * Unlike method_11014, a missing OwnerUUID clears the field here, so removing the owner
     * reaches the receiving side.
     */
    private void readClientSyncTag(class_2487 tag) {
        ownerUUID = tag.method_25928("OwnerUUID") ? tag.method_25926("OwnerUUID") : null;
        ownerName = tag.method_10558("OwnerName");

        leagueData.readClientSync(tag);

        isGymCompleted = tag.method_10577("GymCompleted");
    }

    public boolean isGymCompleted() {
        return isGymCompleted;
    }

    public long getCooldownTicks() {
        return cooldownTicks;
    }

    /**
     * Truncates to whole minutes at 1,200 ticks each: 36,000 ticks give 30, and 1,500 ticks give
     * 1.
     */
    public int getCooldownMinutes() {
        return (int) (cooldownTicks / 1200);
    }

    /**
     * Precedence is RESET_PENDING, then COMPLETED, then ACTIVE, then PRISTINE, and the registry
     * check needs a class_3218 level. ACTIVE means some linked block with a trackable status is
     * SPAWNED or DEFEATED, so progress held only in untracked types leaves the gym PRISTINE.
     */
    public GymState getGymState() {
        UUID gymUUID = getGymUUID();
        if (gymUUID != null && field_11863 instanceof class_3218 serverLevel) {
            var registry = GymRegistrySavedData.get(serverLevel);
            if (registry != null && registry.isResetInProgress(gymUUID)) {
                return GymState.RESET_PENDING;
            }
        }

        if (isGymCompleted) {
            return GymState.COMPLETED;
        }

        boolean hasActivity = linkManager.getLinkedBlocks().stream()
            .filter(b -> linkManager.hasTrackableStatus(b.type))
            .anyMatch(b -> b.getStatus() == GymLinkedBlock.TrainerStatus.SPAWNED ||
                          b.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED);

        return hasActivity ? GymState.ACTIVE : GymState.PRISTINE;
    }

    public boolean isPristine() {
        return getGymState() == GymState.PRISTINE;
    }

    /**
     * A gym that is not pristine always needs a reset. A pristine one still does if a linked
     * reward dispenser at a position method_8477 accepts has a STATE other than READY; other
     * dispensers are not counted.
     */
    public boolean needsReset() {
        if (!isPristine()) {
            return true;
        }

        if (field_11863 != null) {
            for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                if (block.type == GymLinkedBlock.BlockType.REWARD_DISPENSER) {
                    if (field_11863.method_8477(block.pos)) {
                        class_2680 state = field_11863.method_8320(block.pos);
                        if (state.method_28498(GymRewardDispenserBlock.STATE)) {
                            GymRewardDispenserBlock.DispenserState dispenserState =
                                state.method_11654(GymRewardDispenserBlock.STATE);
                            if (dispenserState != GymRewardDispenserBlock.DispenserState.READY) {
                                Constants.LOG.debug("Reward dispenser at {} is in {} state - gym needs reset",
                                    block.pos, dispenserState);
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public UUID getGymUUID() {
        return gymUUID;
    }

    /**
     * Asks registerOrReclaimGym for a UUID using this position, the level's method_27983 value and
     * an owner: the placer's UUID, or the stored owner when no placer is given. The registry entry
     * then overwrites owner, type, name and league id.
     */
    public void initializeGym(@Nullable class_3222 placer) {
        if (field_11863 == null || field_11863.method_8608()) return;

        GymRegistrySavedData manager = GymRegistrySavedData.get(field_11863);
        if (manager == null) {
            Constants.LOG.error("[GymController] Failed to get GymRegistry at {}", field_11867);
            return;
        }

        this.gymUUID = manager.registerOrReclaimGym(
            field_11867,
            field_11863.method_27983(),
            placer != null ? placer.method_5667() : ownerUUID
        );

        var entry = manager.getGym(this.gymUUID);
        if (entry != null) {
            this.ownerUUID = entry.ownerUUID();
            leagueData.hydrateIdentity(entry.gymType(), entry.displayName());
            leagueData.setLeagueId(entry.leagueId());
        }

        method_5431();
        syncToClients();
        Constants.LOG.info("[GymController] Initialized gym {} at {}", this.gymUUID, field_11867);
    }

    /**
     * On the server the registry entry's owner wins over the local field; otherwise, or when no
     * entry exists, the local value is returned. isOwner below compares only the local field.
     */
    @Override
    public UUID getOwnerUUID() {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            var entry = GymRegistrySavedData.get(field_11863).getGym(gymUUID);
            if (entry != null) {
                return entry.ownerUUID();
            }
        }
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Publishes the new owner together with the registry's current type and name, since both
     * overrides are null.
     */
    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        publishRegistryMetadata(null, null);
        method_5431();
    }

    @Override
    public void setOwner(class_1657 player) {
        setOwner(player.method_5667(), player.method_7334().getName());
    }

    @Override
    public boolean isOwner(UUID playerUUID) {
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    /**
     * Type, league id and display name share this pattern: the registry entry on the server, else
     * the local leagueData value.
     */
    public GymType getGymType() {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            var entry = GymRegistrySavedData.get(field_11863).getGym(gymUUID);
            if (entry != null) {
                return entry.gymType();
            }
        }
        return leagueData.getGymType();
    }

    public class_2960 getLeagueId() {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            var entry = GymRegistrySavedData.get(field_11863).getGym(gymUUID);
            if (entry != null) {
                return entry.leagueId();
            }
        }
        return leagueData.getLeagueId();
    }

    /**
     * Updates only the local league id and notifies the level; nothing is published to the
     * registry.
     */
    public void hydrateLeagueMembership(class_2960 id) {
        leagueData.setLeagueId(id);
        method_5431();
        if (field_11863 != null) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }

    /**
     * On the server, a change to a different type first goes through
     * GymRegistrationService.requireIdle. The callback compares the local type captured before the
     * change with the new one, and only when they differ publishes the new type and refreshes
     * rankings.
     */
    public void setGymType(GymType newGymType) {
        if (field_11863 != null && !field_11863.method_8608() && getGymType() != newGymType) {
            GymRegistrationService.requireIdle(this);
        }
        GymType oldType = leagueData.getGymType();
        // With no level, the game time passed is 0.
        long gameTime = field_11863 != null ? field_11863.method_8510() : 0;
        leagueData.setGymType(newGymType, gameTime, () -> {
            UUID gUUID = getGymUUID();
            if (field_11863 != null && !field_11863.field_9236 && oldType != newGymType && gUUID != null) {
                publishRegistryMetadata(newGymType, null);

                GymRankingSystem.updateGymInRankings(this, field_11863.method_8503());
            }
        });
    }

    public String getLeagueDisplayName() {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            var entry = GymRegistrySavedData.get(field_11863).getGym(gymUUID);
            if (entry != null) {
                return entry.displayName();
            }
        }
        return leagueData.getLeagueDisplayName();
    }

    /**
     * The local name is always set; registry publication also needs a class_3218 level and a gym
     * UUID.
     */
    public void setLeagueDisplayName(String name) {
        leagueData.setLeagueDisplayName(name);

        if (field_11863 instanceof class_3218 && getGymUUID() != null) {
            publishRegistryMetadata(null, name);
        }
    }

    /**
     * Returns null when registry metrics are unavailable, and each getter below turns that into 0.
     */
    private GymMetrics canonicalMetrics() {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            return GymRegistrySavedData.get(field_11863).getMetrics(gymUUID);
        }
        return null;
    }

    public int getCompletionsThisWeek() {
        var metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.weeklyCompletions();
    }

    public int getUniquePlayersThisWeek() {
        var metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.weeklyUniquePlayers();
    }

    public int getTotalLeagueCompletions() {
        var metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.totalCompletions();
    }

    /**
     * Whole days since the last completion, using wall-clock milliseconds at 86,400,000 per day,
     * so 259,200,000 ms elapsed gives 3. A clock behind the stored time gives 0, and no recorded
     * completion gives Long.MAX_VALUE, larger than any real result.
     */
    public long getDaysSinceLastCompletion() {
        var metrics = canonicalMetrics();
        if (metrics != null && metrics.lastCompletionAt() > 0) {
            return Math.max(0L, System.currentTimeMillis() - metrics.lastCompletionAt()) / 86_400_000L;
        }
        return Long.MAX_VALUE;
    }

    public void recordLeagueCompletion(UUID playerUUID) {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            GymRegistrySavedData.get(field_11863).recordCompletion(gymUUID, playerUUID);
        }
    }

    /**
     * Zero without a gym UUID or level, or when method_8608 is true.
     */
    public int getCreatorEarningsAwarded() {
        return gymUUID == null || field_11863 == null || field_11863.method_8608()
            ? 0
            : GymRegistrySavedData.get(field_11863).getCreatorEarningsGenerated(gymUUID);
    }

    /**
     * Returns the same figure as getCreatorEarningsAwarded.
     */
    public int getCreatorEarningsTotal() {
        return getCreatorEarningsAwarded();
    }

    public void addCreatorEarningsAwarded(int points) {
        if (gymUUID != null && field_11863 != null && !field_11863.method_8608()) {
            GymRegistrySavedData.get(field_11863).addCreatorEarningsGenerated(gymUUID, points);
        }
    }

    /**
     * Type and name come from the override if given, else the registry entry, else leagueData. The
     * owner always comes from the local field, so setOwner assigns ownerUUID before publishing.
     */
    private void publishRegistryMetadata(@Nullable GymType typeOverride, @Nullable String nameOverride) {
        if (gymUUID == null || field_11863 == null || field_11863.method_8608()) {
            return;
        }
        var registry = GymRegistrySavedData.get(field_11863);
        var current = registry.getGym(gymUUID);
        GymType type = typeOverride != null
            ? typeOverride
            : (current != null ? current.gymType() : leagueData.getGymType());
        String name = nameOverride != null
            ? nameOverride
            : (current != null ? current.displayName() : leagueData.getLeagueDisplayName());
        registry.updateGymMetadata(
            gymUUID,
            ownerUUID,
            name,
            type,
            field_11863.method_27983().method_29177(),
            field_11867);
    }

    /**
     * Run timing lives only in leagueData, and resetGym(long) clears it for every player.
     */
    public void recordRunStart(UUID playerUUID) {
        leagueData.recordRunStart(playerUUID);
    }

    public boolean isTrackingRun(UUID playerUUID) {
        return leagueData.isTrackingRun(playerUUID);
    }

    public Long getRunStartTime(UUID playerUUID) {
        return leagueData.getRunStartTime(playerUUID);
    }

    public long getRunDurationMs(UUID playerUUID) {
        return leagueData.getRunDurationMs(playerUUID);
    }

    public void clearRunTracking(UUID playerUUID) {
        leagueData.clearRunTracking(playerUUID);
    }

    public Set<UUID> getPlayersWithActiveRuns() {
        return leagueData.getPlayersWithActiveRuns();
    }

    /**
     * Updates the existing display first. If the update reports failure, the id is dropped and a
     * new display is spawned at this controller's position and its id saved; a successful update
     * needs no method_5431 call because the id is unchanged.
     */
    public void spawnOrUpdateTimerDisplay(long remainingMs) {
        if (field_11863 == null || field_11863.field_9236) return;

        if (field_11863 instanceof class_3218 serverLevel) {
            if (timerDisplayUUID != null) {
                if (TimerDisplayHelper.updateTimerDisplay(serverLevel, timerDisplayUUID, remainingMs)) {
                    return;
                }
                timerDisplayUUID = null;
            }

            timerDisplayUUID = TimerDisplayHelper.spawnTimerDisplay(serverLevel, field_11867, remainingMs);
            method_5431();
        }
    }

    /**
     * The id is cleared only when the level is a class_3218; otherwise it is kept.
     */
    public void removeTimerDisplay() {
        if (timerDisplayUUID == null) return;

        if (field_11863 instanceof class_3218 serverLevel) {
            TimerDisplayHelper.removeTimerDisplay(serverLevel, timerDisplayUUID);
            timerDisplayUUID = null;
            method_5431();
        }
    }

    /**
     * Auto-reset, teleport prompting and the safe-position search are all handled by
     * ControllerResetLifecycle.
     */
    public void initiateAutoReset(String reason) {
        resetLifecycle.initiate(reason);
    }

    public int promptPlayersForTeleport() {
        return resetLifecycle.promptPlayers();
    }

    @Nullable
    public class_2338 findSafePosition() {
        return resetLifecycle.findSafePosition();
    }

    @Override
    public class_2338 method_11016() {
        return super.method_11016();
    }

    @Override
    @Nullable
    public class_1937 method_10997() {
        return super.method_10997();
    }
}
