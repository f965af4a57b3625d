package net.galvalor.brecher_trainers.block.entity;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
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
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.GymDataMigration;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymMetrics;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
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
 * This is the brain of the gym - it tracks linked blocks and manages gym state.
 *
 * <p><b>Implements:</b>
 * <ul>
 *     <li>{@link MenuProvider} - GUI menu for gym controls</li>
 *     <li>{@link OwnableBlockEntity} - Owner-based permissions</li>
 *     <li>{@link GymLinkerInteractable} - Mass linking via linker tool</li>
 *     <li>{@link BlockEntityCallbacks} - Callbacks used by gym helpers</li>
 * </ul>
 *
 * <p>Linked-block bookkeeping is delegated to {@link GymLinkManager}, league data to
 * {@link LeagueData}, and the auto-reset campaign to {@link ControllerResetLifecycle}.
 */
public class GymControllerBlockEntity extends SyncedBlockEntity implements MenuProvider, OwnableBlockEntity,
        GymLinkerInteractable, BlockEntityCallbacks {

    private UUID gymUUID; // Unique identifier for this gym
    private final GymLinkManager linkManager = new GymLinkManager(this, new GymLinkManager.LinkManagerContext() {
        @Override
        @Nullable
        public ServerLevel getServerLevel() {
            // This returns null on the client, where the link manager cannot reach the registry.
            return level instanceof ServerLevel sl ? sl : null;
        }

        @Override
        public BlockPos getControllerPos() {
            return worldPosition;
        }

        @Override
        @Nullable
        public UUID getGymUUID() {
            return gymUUID;
        }

        @Override
        @Nullable
        public GymLinkedBlock.TrainerStatus queryBlockStatus(BlockPos pos, GymLinkedBlock.BlockType type) {
            return GymControllerBlockEntity.this.queryBlockStatus(pos, type);
        }

        @Override
        public void onStructureChanged() {
            // Every structure change pushes the full position set to the registry, replacing the
            // previous set.
            syncLinkedBlocksToRegistry();
        }

        @Override
        public void onLinkedStateUpdated(BlockPos pos, GymLinkedBlock.BlockType type, boolean linked) {
            // Only update if chunk is loaded
            if (level == null || !level.isLoaded(pos)) {
                return;
            }

            // When unlinking, leave blocks alone that are linked to a different controller
            if (!linked
                    && level.getBlockEntity(pos) instanceof ControllerLinkable child) {
                BlockPos activeController = child.getLinkedController();
                if (activeController != null && !worldPosition.equals(activeController)) {
                    // Another controller owns this — only that controller clears it
                    return;
                }
            }

            if (type == GymLinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER) {
                LockedGymTrainerSpawnerBlock.setLinked(level, pos, linked);
            } else if (type == GymLinkedBlock.BlockType.LEADER_SPAWNER) {
                GymLeaderSpawnerBlock.setLinked(level, pos, linked);
            }
        }

        @Override
        public void resetLinkedBlock(BlockPos pos, LinkedBlock block) {
            if (level instanceof ServerLevel sl) {
                resetLinkedBlockInternal(block, sl);
            }
        }
    }); // Gym structure: linked blocks, snapshot, reset logic
    private boolean isGymCompleted = false;

    /**
     * Any positive value is an explicit override in ticks. Zero or below selects the type default.
     */
    private long cooldownTicks = 0; // 0 = use type-based default from LeagueConfig

    /**
     * This is true for a newly placed controller, so it never migrates. loadAdditional overwrites
     * it from the save.
     */
    private boolean cooldownsMigrated = true;
    /**
     * This holds the raw legacy list until a migration pass completes with no malformed entries.
     * saveAdditional writes it back meanwhile.
     */
    private transient ListTag legacyCompletionsRaw = null;

    // Owner tracking
    private UUID ownerUUID;
    private String ownerName = "";
    private final LeagueData leagueData = new LeagueData(this); // League identity, legacy metrics, run tracking

    private final ControllerResetLifecycle resetLifecycle = new ControllerResetLifecycle(this); // Scheduling + safe-position + player prompts

    // Gym timer display
    private UUID timerDisplayUUID; // UUID of the spawned timer display entity

    // Deferred status sync flag - set on load, cleared after first tick
    // This allows other block entities time to initialize before we query them
    private boolean needsStatusSync = false;

    // Deferred persistence flag - set after post-load data migration, cleared on the
    // next server tick, which marks the block entity dirty so the result is saved.
    private boolean needsLoadPersistence = false;

    public GymControllerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistries.GYM_CONTROLLER_BE.get(), pos, state);
    }

    /**
     * {@link BlockEntityCallbacks#markDirty()} — delegates to Minecraft's setChanged().
     */
    @Override
    public void markDirty() {
        setChanged();
    }

    /**
     * Called when the block entity is loaded (world load, chunk load, or placement).
     * Status sync is deferred to the server tick to allow other block entities time to initialize.
     *
     * <p>Also ensures the gym is registered, imports legacy block-stored metrics into the
     * registry, and fires the one-time legacy cooldown migration.
     */
    public void onBlockEntityLoad() {
        if (level instanceof ServerLevel serverLevel) {
            // Only the server defers a status sync. The client never queries linked blocks.
            needsStatusSync = true; // Will be processed on first server tick

            // A controller with no gymUUID yet does no registry work. initializeGym assigns the
            // UUID on placement.
            if (gymUUID != null) {
                GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel);
                GymRegistrySavedData.GymEntry entry = registry.getGym(gymUUID);
                // Metrics are captured before the legacy import so the ranking refresh below runs
                // only when the import actually changed something.
                GymMetrics metricsBeforeRecovery = registry.getMetrics(gymUUID);

                // Registration must happen before the legacy cooldown migration below, which
                // returns early until the registry has an entry for this gym.
                if (entry == null) {
                    // First time loading this gym - register it
                    registry.updateGymMetadata(
                            gymUUID, ownerUUID, leagueData.getLeagueDisplayName(),
                            leagueData.getGymType(),
                            serverLevel.dimension().location(), worldPosition);
                } else {
                    // Ensure owner is synced from registry to block entity
                    ownerUUID = entry.ownerUUID();
                    // For a known gym the registry wins over block NBT for owner, type and display
                    // name.
                    leagueData.hydrateIdentity(entry.gymType(), entry.displayName());
                }

                // Import metrics still stored on the block entity into the registry
                registry.importLegacyBlockMetrics(
                        gymUUID,
                        leagueData.getCompletionsThisWeek(),
                        leagueData.getUniquePlayersThisWeek(),
                        leagueData.getTotalLeagueCompletions(),
                        leagueData.getLastLeagueCompletionTime(),
                        leagueData.getCreatorEarningsAwarded());

                GymMetrics metricsAfterRecovery = registry.getMetrics(gymUUID);
                // Rankings are recomputed only for a newly registered gym or when the import
                // changed metrics, not on every chunk load.
                if (entry == null || !Objects.equals(metricsBeforeRecovery, metricsAfterRecovery)) {
                    GymRankingSystem.updateGymInRankings(gymUUID, serverLevel.getServer());
                }

                // Fire one-time legacy cooldown migration at load time
                tryMigrateLegacyCooldowns(serverLevel, registry);
                needsLoadPersistence = true;
            }
        }
    }

    // Tick counter for timer display updates (every 20 ticks = 1 second)
    private transient int tickCounter = 0;

    /**
     * Server tick method - called every tick.
     * Handles deferred status sync, pending resets, and periodic timer display updates (every 20 ticks).
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GymControllerBlockEntity controller) {
        // Only the world authority ticks gym controllers
        if (!DeploymentPolicy.isWorldAuthority()) {
            return;
        }

        // Persist deferred post-load migrations
        if (controller.needsLoadPersistence) {
            // setChanged is deferred to the tick because marking dirty during load does not
            // reliably persist the migrated data.
            controller.needsLoadPersistence = false;
            controller.setChanged();
        }

        // Deferred status sync - run once after first tick to allow other block entities to initialize
        if (controller.needsStatusSync) {
            controller.needsStatusSync = false;
            // Links are reconciled against the loaded world before statuses are synced, so the
            // status loop only walks the reconciled set. The cast assumes serverTick is only
            // registered for a ServerLevel.
            controller.linkManager.reconcileLoadedLinks((ServerLevel) level);
            // Sync all loaded blocks' statuses
            for (LinkedBlock block : controller.linkManager.getLinkedBlocks()) {
                controller.syncBlockStatus(block.pos);
            }
            Constants.LOG.debug("GymController at {} completed deferred status sync for {} blocks",
                    pos, controller.linkManager.getLinkedBlockCount());
        }

        // Process pending resets and status syncs queued for unloaded chunks
        if (controller.linkManager.hasPendingWork()) {
            ServerLevel serverLevel = (ServerLevel) level;
            boolean anyProcessed = controller.linkManager.processPendingResets(serverLevel);
            // The |= operator, rather than ||, makes sure the pending status syncs are processed
            // even when pending resets already did work on this tick.
            anyProcessed |= controller.linkManager.processPendingStatusSyncs(serverLevel);
            if (anyProcessed) {
                // Re-check gym completion after processing any pending block triggers
                controller.checkGymCompletion();
                controller.setChanged();
            }
        }

        controller.tickCounter++;

        // Update timer display every second (20 ticks)
        if (controller.tickCounter >= 20) {
            controller.tickCounter = 0;
            controller.updateTimerDisplay();

            // Process teleport prompt timeouts every second on the server only
            if (!level.isClientSide) {
                PendingTeleportManager.get().processTimeouts(level.getGameTime());
            }
        }
    }

    /**
     * Update the gym timer display entity.
     * Called every second from serverTick.
     */
    private void updateTimerDisplay() {
        if (level == null || level.isClientSide || timerDisplayUUID == null) {
            return;
        }

        UUID gymUUID = getGymUUID();
        if (gymUUID == null) {
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        long remainingMs = registry.getTimeUntilReset(gymUUID);

        // Once the registry reports no time left, the display entity is removed instead of showing
        // zero.
        if (remainingMs <= 0) {
            // Timer expired, remove display
            removeTimerDisplay();
        } else {
            // Update existing display
            spawnOrUpdateTimerDisplay(remainingMs);
        }
    }

    // ===========================================
    // LINKED BLOCK CLASS
    // ===========================================

    /**
     * Represents a linked block with its state. Thin subclass of {@link GymLinkedBlock}.
     */
    public static class LinkedBlock extends GymLinkedBlock {
        public LinkedBlock(BlockPos pos, BlockType type) {
            super(pos, type);
        }

        /**
         * Creates LinkedBlock from NBT.
         */
        @Nullable
        public static LinkedBlock fromNbt(CompoundTag tag) {
            GymLinkedBlock parsed = GymLinkedBlock.fromNbt(tag);
            if (parsed == null) {
                return null;
            }
            LinkedBlock block = new LinkedBlock(parsed.pos, parsed.type);
            // GymLinkedBlock.fromNbt yields the base type, so the stored status is copied onto the
            // subclass instance.
            block.setStatus(parsed.getStatus());
            return block;
        }
    }

    // ===========================================
    // LINKED BLOCKS MANAGEMENT
    // ===========================================

    /**
     * Delegates to {@link GymLinkManager#linkBlock(BlockPos, LinkedBlock.BlockType)}.
     *
     * @param pos  The position of the block to link
     * @param type The type of block being linked
     * @return true if successfully linked, false if already linked
     */
    public boolean linkBlock(BlockPos pos, LinkedBlock.BlockType type) {
        return linkManager.linkBlock(pos, type);
    }

    /**
     * Delegates to {@link GymLinkManager#unlinkBlock(BlockPos)}.
     *
     * @param pos The position of the block to unlink
     * @return true if the block was previously linked
     */
    public boolean unlinkBlock(BlockPos pos) {
        return linkManager.unlinkBlock(pos);
    }

    /**
     * Delegates to {@link GymLinkManager#unlinkAll()}.
     */
    public void unlinkAll() {
        linkManager.unlinkAll();
    }

    /**
     * Delegates to {@link GymLinkManager#getLinkedBlocks()}.
     */
    public Set<LinkedBlock> getLinkedBlocks() {
        return linkManager.getLinkedBlocks();
    }

    /**
     * Delegates to {@link GymLinkManager#getOrCreateSnapshot(BlockEntityCallbacks)}.
     */
    public GymStructureSnapshot getOrCreateSnapshot() {
        return linkManager.getOrCreateSnapshot(this);
    }

    /**
     * Delegates to {@link GymLinkManager#invalidateSnapshot()}.
     */
    public void invalidateSnapshot() {
        linkManager.invalidateSnapshot();
    }

    /**
     * Syncs the current linked block positions to the GymRegistrySavedData registry.
     * Called by the link manager whenever the gym structure changes.
     */
    private void syncLinkedBlocksToRegistry() {
        // An unregistered gym or a client level has no registry entry to update.
        if (gymUUID == null || level == null || level.isClientSide()) {
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            return;
        }

        // Extract just the positions from linkedBlocks
        Set<BlockPos> positions = linkManager.getLinkedBlocks().stream()
                .map(block -> block.pos)
                .collect(Collectors.toSet());

        registry.updateLinkedBlocks(gymUUID, positions);
    }

    // ===========================================
    // GYM RESET LOGIC
    // ===========================================

    /**
     * Resets the entire gym to its initial state for the given reset epoch.
     * Resets linked blocks, clears runs and pending teleport prompts, and emits
     * pulses from reset-emitter blocks. A stale epoch is skipped as a logged no-op.
     */
    public void resetGym(long epoch) {
        if (level == null || level.isClientSide) return;
        ServerLevel serverLevel = (ServerLevel) level;
        UUID gymUUID = getGymUUID();
        GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel);
        // A reset reaches the body only for the epoch the registry currently considers live. An
        // older epoch arriving late is logged and ignored.
        if (registry == null || !registry.isResetCurrent(gymUUID, epoch)) {
            Constants.LOG.info("[Gym Reset] Skipping stale reset for gym {} (epoch={})", gymUUID, epoch);
            return;
        }

        // Reset all linked blocks via the link manager
        linkManager.resetAllLinkedBlocks(serverLevel);

        // Reset gym completion state
        isGymCompleted = false;

        // Clear all tracked runs and notify the session manager that the gym was abandoned
        leagueData.clearAllRuns();
        if (gymUUID != null) {
            GymSessionManager.get().notifyGymAbandoned(gymUUID, serverLevel.getServer());
        }

        // Cancel any pending teleport prompts for this gym
        cancelPendingTeleportPrompts();

        // Emit pulses from reset-emitter blocks
        triggerResetBlocks(serverLevel);

        // Clear idle-activity tracking after a completed reset
        registry.clearIdleActivity(gymUUID);

        // A reset gym has nothing left to auto-reset: disarm the timer and remove its display
        registry.disarmAutoReset(gymUUID);
        removeTimerDisplay();

        setChanged();
        Constants.LOG.info("Gym at {} has been reset", getBlockPos());
    }

    public boolean resetGym() {
        // A null literal cannot bind to the primitive long overload, so this call resolves to
        // resetGym(BooleanSupplier) and runs a full epoch with no gate.
        return resetGym(null);
    }

    /**
     * Epoch-lifecycle wrapper around {@link #resetGym(long)}. Begins a reset epoch, runs the
     * optional gate and the reset body, and always ends the epoch and syncs clients,
     * even if the body throws.
     *
     * @param beforeReset optional gate; a false result aborts the reset
     * @return true only when an epoch was won and the reset body ran
     */
    boolean resetGym(@Nullable BooleanSupplier beforeReset) {
        if (level == null || level.isClientSide) {
            return false;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        UUID gymUUID = getGymUUID();
        if (gymUUID == null) {
            return false;
        }
        GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel);
        if (registry == null) {
            return false;
        }
        long epoch = registry.beginReset(gymUUID);
        // A negative epoch means the registry granted no reset, for example because one is already
        // running. Nothing is touched in that case.
        if (epoch < 0L) {
            return false; // No reset epoch granted
        }
        // The finally block always ends the epoch and resyncs clients. This covers a gate
        // returning false, a stale-epoch skip, or an exception from the reset body, so the
        // registry never stays in reset-in-progress.
        try {
            if (beforeReset != null && !beforeReset.getAsBoolean()) {
                return false;
            }
            resetGym(epoch);
        } finally {
            registry.endReset(gymUUID, epoch);
            syncToClients();
        }
        return true;
    }

    /**
     * Cancels any pending teleport prompts for this gym.
     * Called during gym reset to prevent stuck teleport state.
     */
    public void cancelPendingTeleportPrompts() {
        UUID gymUUID = getGymUUID();
        // Without a gymUUID there are no prompts keyed to this gym.
        if (gymUUID == null) return;

        PendingTeleportManager teleportManager = PendingTeleportManager.get();
        Set<UUID> affectedPlayers = teleportManager.getPlayersWithPendingPrompts(gymUUID);

        // Players who are offline are not notified, but their prompts are still cleared.
        if (!affectedPlayers.isEmpty() && level instanceof ServerLevel serverLevel) {
            // Notify affected players that their teleport was cancelled
            for (UUID playerUUID : affectedPlayers) {
                ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    player.sendSystemMessage(
                            Component.translatable("message.brecher_trainers.teleport_prompt_cancelled")
                                    .withStyle(ChatFormatting.YELLOW));
                }
            }

            Constants.LOG.debug("[Gym Reset] Cleared {} pending teleport prompts for gym {}",
                    affectedPlayers.size(), gymUUID);
        }

        // Clear all prompts for this gym
        teleportManager.clearForGym(gymUUID);
    }

    /**
     * Resets a single linked block.
     * Delegates to block-specific reset methods for proper state management.
     */
    private void resetLinkedBlockInternal(LinkedBlock linked, ServerLevel level) {
        BlockEntity be = level.getBlockEntity(linked.pos);

        boolean success = false;
        switch (linked.type) {
            case TRAINER_SPAWNER:
            case LOCKED_TRAINER_SPAWNER:
            case LEADER_SPAWNER:
                if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                    spawner.reset();
                    success = true;
                }
                break;
            case REWARD_DISPENSER:
                if (be instanceof GymRewardDispenserBlockEntity dispenser) {
                    dispenser.returnItemsToStock();
                    dispenser.resetTriggerState();
                    success = true;
                }
                break;
            case PUZZLE_BLOCK:
                if (be instanceof GymPuzzleBlockEntity puzzle) {
                    puzzle.reset();
                    success = true;
                }
                break;
            case COMPLETION_TRIGGER:
                if (be instanceof CompletionTriggerBlockEntity trigger) {
                    trigger.reset();
                    success = true;
                }
                break;
            case RESET_BLOCK:
                // Resetting a single RESET_BLOCK fires its pulse immediately, since an emitter has
                // no stored state to clear.
                GymResetEmitterBlock.emitPulse(level, linked.pos);
                success = true;
                break;
            case RESET_TRIGGER:
            case GYM_ANCHOR:
                // No internal state to reset
                success = true;
                break;
            default:
                break;
        }

        // Only block types with a trackable status go back to WAITING, and only when their block
        // entity was found and reset. A missing block entity keeps its cached status.
        if (success && (linked.type == LinkedBlock.BlockType.TRAINER_SPAWNER
                || linked.type == LinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER
                || linked.type == LinkedBlock.BlockType.LEADER_SPAWNER
                || linked.type == LinkedBlock.BlockType.PUZZLE_BLOCK
                || linked.type == LinkedBlock.BlockType.COMPLETION_TRIGGER)) {
            linked.setStatus(GymLinkedBlock.TrainerStatus.WAITING);
        }
    }

    /**
     * Triggers reset-emitter blocks after a gym reset.
     *
     * If a reset-emitter is in an unloaded chunk, its pulse is queued via
     * {@link GymLinkManager#queuePendingReset(BlockPos)} for processing when the
     * chunk loads via {@link GymLinkManager#processPendingResets(ServerLevel)}.
     */
    private void triggerResetBlocks(ServerLevel level) {
        linkManager.getLinkedBlocks().stream()
                .filter(block -> block.type == LinkedBlock.BlockType.RESET_BLOCK)
                .forEach(block -> {
                    // An emitter in an unloaded chunk is queued, and serverTick's pending-work
                    // pass fires it once the chunk loads.
                    if (level.isLoaded(block.pos)) {
                        GymResetEmitterBlock.emitPulse(level, block.pos);
                    } else {
                        // Queue for later processing when chunk loads
                        linkManager.queuePendingReset(block.pos);
                        Constants.LOG.warn("Queued reset-emitter pulse for unloaded chunk at {} - will fire when loaded",
                                block.pos);
                    }
                });
    }

    // ===========================================
    // BLOCK STATUS TRACKING
    // ===========================================

    /**
     * Reads current status from the world directly based on block type.
     * This is the authoritative source - does NOT rely on cached status.
     *
     * <p>Returns null if the chunk is not loaded so that existing status is not overwritten
     * with WAITING. The caller should preserve existing status in this case.
     *
     * @param pos  position of the block to query
     * @param type type of linked block
     * @return current TrainerStatus, or null if chunk not loaded (preserves existing status)
     */
    public GymLinkedBlock.TrainerStatus queryBlockStatus(BlockPos pos, GymLinkedBlock.BlockType type) {
        if (level == null) {
            return GymLinkedBlock.TrainerStatus.WAITING;
        }

        // Don't overwrite cached status if chunk isn't loaded
        if (!level.isLoaded(pos)) {
            Constants.LOG.warn("Cannot query block status at {} - chunk not loaded. Preserving existing status.", pos);
            // Null tells the link manager to keep its cached status. Returning WAITING here would
            // make an unloaded, defeated leader look undefeated.
            return null;
        }

        // Use linkManager to check spawner types (single source of truth)
        if (linkManager.isSpawnerType(type)) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A spawner-type link whose block entity is gone falls through and reports WAITING.
            if (blockEntity instanceof GymTrainerSpawnerBlockEntity spawner) {
                // Defeat is checked before an active trainer, so a spawner that reports both
                // counts as DEFEATED.
                if (spawner.isTrainerDefeated()) {
                    return GymLinkedBlock.TrainerStatus.DEFEATED;
                }
                if (spawner.hasActiveTrainer()) {
                    return GymLinkedBlock.TrainerStatus.SPAWNED;
                }
                return GymLinkedBlock.TrainerStatus.WAITING;
            }
            // Spawner type but BE not found - fall through to return WAITING
        }

        // Check puzzle block state
        if (type == LinkedBlock.BlockType.PUZZLE_BLOCK) {
            BlockState state = level.getBlockState(pos);
            // The property check covers a linked position that now holds a different block, which
            // reports WAITING.
            if (state.hasProperty(GymPuzzleBlock.SOLVED)) {
                boolean solved = state.getValue(GymPuzzleBlock.SOLVED);
                return solved ? GymLinkedBlock.TrainerStatus.DEFEATED : GymLinkedBlock.TrainerStatus.WAITING;
            }
        }

        // Check completion trigger state
        if (type == LinkedBlock.BlockType.COMPLETION_TRIGGER) {
            BlockState state = level.getBlockState(pos);
            if (state.hasProperty(CompletionTriggerBlock.POWERED)) {
                boolean powered = state.getValue(CompletionTriggerBlock.POWERED);
                return powered ? GymLinkedBlock.TrainerStatus.DEFEATED : GymLinkedBlock.TrainerStatus.WAITING;
            }
        }

        // Default for other types or if BE not found
        return GymLinkedBlock.TrainerStatus.WAITING;
    }

    /**
     * Syncs the cached status of a linked block with its actual current state,
     * then re-checks gym completion.
     *
     * @param pos position of the block to sync
     */
    public void syncBlockStatus(BlockPos pos) {
        linkManager.syncBlockStatus(pos);
        checkGymCompletion();
    }

    /**
     * Updates the status of a linked block.
     * Also checks if the gym completion conditions are met.
     *
     * @param pos    position of the block
     * @param status new status
     */
    public void updateBlockStatus(BlockPos pos, GymLinkedBlock.TrainerStatus status) {
        linkManager.updateBlockStatus(pos, status);
        recordActivity();

        // Only a DEFEATED transition can complete the gym. Every other status change still counts
        // as activity for the idle auto-reset.
        if (status == GymLinkedBlock.TrainerStatus.DEFEATED) {
            checkGymCompletion();
        }
    }

    /**
     * Records gym activity for auto-reset tracking.
     * Called when any trainer in the gym changes state.
     */
    public void recordActivity() {
        UUID gymUUID = getGymUUID();
        if (gymUUID == null || level == null || level.isClientSide()) return;

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        registry.updateActivity(gymUUID);
    }

    /**
     * Marks the gym as completed once a linked leader spawner is DEFEATED.
     * Regular trainers do not count toward completion.
     */
    private void checkGymCompletion() {
        // Only a linked leader spawner counts toward completion, so a gym without one is never
        // completed by this check.
        boolean leaderDefeated = linkManager.getLinkedBlocks().stream()
                .anyMatch(block -> block.type == GymLinkedBlock.BlockType.LEADER_SPAWNER &&
                        block.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED);

        // The flag latches, so onGymCompleted and the auto-reset timer fire once per completion
        // until resetGym clears it.
        if (leaderDefeated && !isGymCompleted) {
            isGymCompleted = true;
            setChanged();
            onGymCompleted();
            syncToClients();
        }
    }

    /**
     * Called when the gym is completed.
     * Arms the auto-reset timer if enabled.
     */
    private void onGymCompleted() {
        Constants.LOG.info("Gym at {} has been completed!", getBlockPos());

        if (level instanceof ServerLevel serverLevel) {
            armAutoResetTimer(serverLevel, "completion");
        }
    }

    /**
     * Arms the automatic reset timer for this gym and spawns the timer display.
     *
     * @param serverLevel server level holding the gym registry
     * @param reason      reason key, e.g. "completion"
     */
    private void armAutoResetTimer(ServerLevel serverLevel, String reason) {
        LeagueConfigSnapshot config = LeagueConfig.get();

        // Check if auto-reset on completion is enabled
        if ("completion".equals(reason) && !config.isAutoResetOnCompletion()) {
            return;
        }

        int resetMinutes = config.getGymAutoResetMinutes();
        if (resetMinutes <= 0) {
            return;
        }

        UUID gymUUID = getGymUUID();
        if (gymUUID == null) {
            return;
        }

        // Minutes become ms; for example, 30 minutes gives 1,800,000 ms.
        long delayMs = resetMinutes * 60 * 1000L;
        GymRegistrySavedData registry = GymRegistrySavedData.get(serverLevel);

        registry.armAutoReset(gymUUID, delayMs);

        // Spawn timer display when auto-reset is armed
        spawnOrUpdateTimerDisplay(delayMs);

        Constants.LOG.info("[AutoReset] Armed {} reset timer for gym {} - {} minutes",
                reason, gymUUID, resetMinutes);
    }

    // ===========================================
    // COOLDOWN MANAGEMENT (Delegated to GymRegistry)
    // ===========================================

    /**
     * Checks if a player can challenge this gym again.
     * Delegates to GymRegistry as the authoritative source for cooldown data.
     *
     * @param playerUUID the player's UUID
     * @return true if the player can challenge the gym
     */
    public boolean canPlayerChallenge(UUID playerUUID) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return true; // No tracking if not properly initialized
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            return true;
        }
        return !registry.hasCooldown(gymUUID, playerUUID);
    }

    /**
     * Records a player's completion of this gym.
     * Sets their cooldown and, for tracked gym types, records league stats.
     *
     * @param playerUUID the player's UUID
     */
    public void recordPlayerCompletion(UUID playerUUID) {
        if (level == null || level.isClientSide() || gymUUID == null) {
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            return;
        }

        // Set cooldown via registry (authoritative source)
        registry.setCooldown(gymUUID, playerUUID, resolveCooldownMs());

        // Record league stats for tracked gym types
        if (getGymType().shouldTrackStats()) {
            recordLeagueCompletion(playerUUID);

            // Frontier gyms also refresh their ranking entry
            if (getGymType().getLeagueType() == LeagueType.FRONTIER && level instanceof ServerLevel serverLevel) {
                GymRankingSystem.updateGymInRankings(this, serverLevel.getServer());
            }
        }

        setChanged();
    }

    /**
     * Gets the remaining cooldown time for a player in seconds.
     *
     * @param playerUUID the player's UUID
     * @return the remaining cooldown in seconds, or 0 if no cooldown
     */
    public long getRemainingCooldown(UUID playerUUID) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return 0;
        }

        // Read cooldown from authoritative source (GymRegistry)
        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            return 0;
        }
        long remainingMs = registry.getRemainingCooldownMs(gymUUID, playerUUID);
        // Integer division truncates, so 1,999 ms shows as 1 second.
        return remainingMs / 1000; // Convert to seconds for display
    }

    /**
     * Sets the cooldown duration for this gym.
     *
     * @param minutes cooldown in minutes
     */
    public void setCooldownMinutes(int minutes) {
        // Convert minutes to game ticks (20 ticks per second, 60 seconds per minute)
        this.cooldownTicks = minutes * 60L * 20L;
        setChanged();
    }

    /**
     * Resolves this gym's effective cooldown duration in milliseconds.
     *
     * @return cooldown in ms — the per-gym override if set, else the type-based default
     */
    private long resolveCooldownMs() {
        if (cooldownTicks > 0) {
            // At 50 ms per tick, 6,000 ticks gives 300,000 ms.
            return cooldownTicks * 50L; // explicit per-gym override
        }

        LeagueConfigSnapshot config = LeagueConfig.get();
        return switch (getGymType()) {
            // Hours become ms at 3,600,000 per hour, so 24 hours gives 86,400,000 ms. Every type
            // other than SANCTIONED uses the registered duration.
            case SANCTIONED -> config.cooldownSanctionedHours * 60L * 60 * 1000;
            case REGISTERED -> config.cooldownRegisteredHours * 60L * 60 * 1000;
            default -> config.cooldownRegisteredHours * 60L * 60 * 1000; // Registered default
        };
    }

    /**
     * Clears a player's cooldown for this gym.
     *
     * @param playerUUID the player's UUID
     */
    public void clearCooldown(UUID playerUUID) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            return;
        }
        registry.clearCooldown(gymUUID, playerUUID);
        setChanged();
    }

    // =========================================================================
    // GymLinkerInteractable — mass-linking via the linker tool
    // =========================================================================

    @Override
    public String getLinkerBufferKey() {
        return "linker.brecher_trainers.added_controller";
    }

    @Override
    public void handleLinkerLink(GymLinkerInteractable.LinkerContext ctx) {
        if (ctx.buffer().isEmpty()) {
            ctx.player().displayClientMessage(
                    Component.translatable(
                            "linker.brecher_trainers.no_blocks_to_link")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        int linked = 0;
        for (BlockPos bufferedPos : ctx.buffer()) {
            BlockEntity bufferedBe = ctx.level().getBlockEntity(bufferedPos);
            // Only a block entity that reports its own linkable type can be linked. A buffered
            // controller reports null and is skipped.
            var type = bufferedBe instanceof GymLinkerInteractable interactable
                    ? interactable.getLinkableBlockType() : null;
            if (type == null) {
                continue; // Not a linkable block type
            }
            boolean success = GymLinkingOperations.linkBlockToController(
                    ctx.level(), this, bufferedPos, type, ctx.player());
            if (success) {
                linked++;
            }
        }
        ctx.player().displayClientMessage(
                Component.translatable(
                        "linker.brecher_trainers.linked_blocks",
                        linked)
                        .withStyle(ChatFormatting.GREEN), true);
    }

    @Override
    public void handleLinkerUnlink(GymLinkerInteractable.LinkerContext ctx) {
        GymLinkingOperations.unlinkAllFromController(
                ctx.level(), this, ctx.player());
        ctx.player().displayClientMessage(
                Component.translatable(
                        "linker.brecher_trainers.unlinked_all")
                        .withStyle(ChatFormatting.YELLOW), true);
    }

    @Override
    @Nullable
    public GymLinkedBlock.BlockType getLinkableBlockType() {
        // Reporting null keeps a controller from being linked into another controller.
        return null; // The controller itself is not linked to anything
    }

    // ===========================================
    // LEGACY COOLDOWN MIGRATION INFRASTRUCTURE
    // ===========================================

    /**
     * Attempts to migrate legacy gym-local cooldown data to the global GymRegistry.
     * The source data is kept if any entries are malformed or the migration fails,
     * so that it can be retried.
     *
     * @param serverLevel at-load ServerLevel
     * @param registry    GymRegistry to write cooldowns to
     */
    private void tryMigrateLegacyCooldowns(ServerLevel serverLevel, GymRegistrySavedData registry) {
        // An empty or missing payload means nothing to migrate. A completed migration never
        // re-runs.
        if (cooldownsMigrated || legacyCompletionsRaw == null || legacyCompletionsRaw.isEmpty()) {
            return; // Nothing to do
        }
        if (gymUUID == null) {
            return; // Cannot migrate without a resolved gymUUID
        }

        // Ensure the gym is registered in GymRegistry before writing cooldowns
        if (registry.getGym(gymUUID) == null) {
            Constants.LOG.debug(
                    "[GymController] Legacy cooldown migration waiting for gym {} registration at {}",
                    gymUUID, getBlockPos());
            return; // Gym not yet registered — will retry on next load
        }

        try {
            LegacyCooldownMigrationResult result =
                    migrateLegacyCooldownEntries(
                            legacyCompletionsRaw,
                            gymUUID,
                            registry,
                            serverLevel.getGameTime(),
                            resolveCooldownMs());
            // Valid entries have already been written at this point. Keeping the source means the
            // next load retries only the malformed ones, because the players that were written now
            // report hasCooldown and are dropped.
            if (result.malformed() > 0) {
                // Keep the source payload until the malformed entries are repaired
                setChanged();
                Constants.LOG.warn(
                        "[GymController] Migrated {} legacy cooldowns for gym {} at {}, "
                                + "but retained the source because {} malformed entries still require repair",
                        result.migrated(), gymUUID, getBlockPos(), result.malformed());
                return;
            }
            cooldownsMigrated = true;
            legacyCompletionsRaw = null;
            setChanged();
            Constants.LOG.info(
                    "[GymController] Migrated {} legacy cooldowns "
                            + "({} already-expired or duplicate entries dropped, "
                            + "{} malformed entries skipped) to GymRegistry "
                            + "for gym {} at {}",
                    result.migrated(), result.dropped(), result.malformed(),
                    gymUUID, getBlockPos());
        } catch (RuntimeException migrationFailure) {
            // Only runtime failures are caught. Any cooldowns already written stay in the
            // registry, and the retry drops them as duplicates.
            Constants.LOG.error(
                    "[GymController] Legacy cooldown migration failed for gym {} at {}; "
                            + "preserving source data for retry: {}",
                    gymUUID, getBlockPos(), migrationFailure.getMessage());
        }
    }

    /**
     * Internal helper: iterates over the raw completions ListTag and writes each
     * entry as a cooldown entry in GymRegistry. Entries whose elapsed time already
     * exceeds the cooldown window, or whose player already has a cooldown, are dropped.
     *
     * @param completionList raw ListTag in the old format (TAG_Compound entries)
     * @param gymUUID        the gym's runtime UUID
     * @param registry       target GymRegistry
     * @param nowGameTime    server game-time at migration
     * @param cooldownMs     the gym's resolved cooldown in milliseconds
     * @return counts for diagnostics, including malformed source entries requiring repair
     */
    static LegacyCooldownMigrationResult migrateLegacyCooldownEntries(
            ListTag completionList,
            UUID gymUUID,
            GymRegistrySavedData registry,
            long nowGameTime,
            long cooldownMs) {
        int migrated = 0;
        int dropped = 0;
        int malformed = 0;

        for (int i = 0; i < completionList.size(); i++) {
            CompoundTag entry = completionList.getCompound(i);
            UUID playerUUID;
            long lastCompletion;
            // Any exception while reading the Player UUID or Time counts the entry as malformed.
            // The loop continues so the remaining entries can still migrate.
            try {
                playerUUID = entry.getUUID("Player");
                lastCompletion = entry.getLong("Time");
            } catch (Exception invalid) {
                malformed++;
                Constants.LOG.warn(
                        "[GymController] Skipping malformed legacy completion entry at gym {}: {}",
                        gymUUID, invalid.getMessage());
                continue;
            }

            // If the stored completion time is ahead of the current game time, elapsed time is
            // clamped to zero, so the full cooldown applies rather than a longer one.
            long elapsedTicks = Math.max(0, nowGameTime - lastCompletion);
            // Convert ticks to ms (50ms per tick), saturating instead of overflowing
            long approxElapsedMs =
                    elapsedTicks > Long.MAX_VALUE / 50L
                            ? Long.MAX_VALUE
                            : elapsedTicks * 50L;

            // Only write the cooldown if it hasn't expired yet
            long remainingMs = Math.max(0, cooldownMs - approxElapsedMs);
            // An existing registry cooldown takes precedence over the legacy value. Expired
            // entries and duplicates are both counted as dropped, not malformed, so they never
            // block completion of the migration.
            if (remainingMs <= 0 || registry.hasCooldown(gymUUID, playerUUID)) {
                dropped++;
                continue;
            }

            registry.setCooldown(gymUUID, playerUUID, remainingMs);
            // Reading the cooldown back confirms the registry stored it. The exception is caught
            // in tryMigrateLegacyCooldowns, which keeps the source list. Players already written
            // in this pass will count as dropped duplicates on the retry, so a retry never writes
            // a cooldown twice.
            if (!registry.hasCooldown(gymUUID, playerUUID)) {
                // The registry did not accept the cooldown
                throw new IllegalStateException(
                        "GymRegistry rejected cooldown for player " + playerUUID);
            }
            migrated++;
        }

        return new LegacyCooldownMigrationResult(migrated, dropped, malformed);
    }

    record LegacyCooldownMigrationResult(int migrated, int dropped, int malformed) {
    }

    // ===========================================
    // SAVE/LOAD
    // ===========================================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        // Save outer container version for future migrations
        tag.putInt("Version", GymDataMigration.CURRENT_VERSION);

        // Save gym identity
        if (gymUUID != null) {
            tag.putUUID("GymUUID", gymUUID);
        }

        // Save linked blocks via the link manager
        linkManager.saveToNbt(tag);

        // Save legacy-cooldown migration marker and any unconsumed source payload.
        tag.putBoolean("CooldownsMigrated", cooldownsMigrated);
        // Once migrated, or when the list is empty, the Completions key is omitted, so the legacy
        // payload disappears on the next save.
        if (!cooldownsMigrated && legacyCompletionsRaw != null && !legacyCompletionsRaw.isEmpty()) {
            tag.put("Completions", legacyCompletionsRaw.copy());
        }

        // Save gym state
        tag.putBoolean("GymCompleted", isGymCompleted);
        tag.putLong("Cooldown", cooldownTicks);

        // Save owner tracking
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);

        // Save timer display UUID
        if (timerDisplayUUID != null) {
            tag.putUUID("TimerDisplayUUID", timerDisplayUUID);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        // Load gym identity
        if (tag.hasUUID("GymUUID")) {
            gymUUID = tag.getUUID("GymUUID");
        }

        // Load linked blocks via the link manager
        linkManager.loadFromNbt(tag);

        // Load legacy-cooldown staging BEFORE the migration handoff decision below.
        cooldownsMigrated = tag.getBoolean("CooldownsMigrated");
        // This is cleared on every load so a previous load's payload cannot leak into this one
        // when the tag has no Completions.
        legacyCompletionsRaw = null; // Always reset on load; re-populated below if needed
        // A negative stored cooldown is clamped to 0, which selects the type-based default in
        // resolveCooldownMs.
        cooldownTicks = Math.max(0L, tag.getLong("Cooldown"));
        // A save without the CooldownsMigrated key reads as false. The field's initial true
        // therefore applies only to freshly placed controllers, and only a saved Completions list
        // can start a migration.
        if (!cooldownsMigrated && tag.contains("Completions",
                net.minecraft.nbt.Tag.TAG_LIST)) {
            ListTag completionList = tag.getList("Completions",
                    net.minecraft.nbt.Tag.TAG_COMPOUND);
            if (!completionList.isEmpty()) {
                // Copy raw data so the migration can be retried later
                legacyCompletionsRaw = completionList.copy();
                // The level is often not attached yet during loadAdditional. When it is missing,
                // the copied payload waits for onBlockEntityLoad to retry the migration.
                if (gymUUID != null && level instanceof ServerLevel sl) {
                    GymRegistrySavedData registry = GymRegistrySavedData.get(sl);
                    if (registry == null) {
                        Constants.LOG.warn(
                                "[GymController] Legacy cooldown migration deferred "
                                        + "(GymRegistry unavailable) for gym {} at {}",
                                gymUUID, getBlockPos());
                    } else {
                        tryMigrateLegacyCooldowns(sl, registry);
                    }
                } else {
                    Constants.LOG.debug(
                            "[GymController] Legacy completions present but migration "
                                    + "preconditions unmet at {}",
                            getBlockPos());
                }
            }
        }

        // Load gym state
        isGymCompleted = tag.getBoolean("GymCompleted");

        // Migration: Load isGymCompleted from old format and convert to new system
        // by marking the leader (or, without a leader, the trainer spawners) as defeated
        if (tag.contains("isGymCompleted") && tag.getBoolean("isGymCompleted")) {
            // Gym was marked complete - ensure leader is marked defeated
            boolean foundLeader = false;
            // This must run after linkManager.loadFromNbt, since it edits the statuses of the
            // blocks that call just restored.
            for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                if (block.type == LinkedBlock.BlockType.LEADER_SPAWNER) {
                    if (block.getStatus() != GymLinkedBlock.TrainerStatus.DEFEATED) {
                        block.setStatus(GymLinkedBlock.TrainerStatus.DEFEATED);
                        Constants.LOG.info("Migrated gym completion state: marked leader as DEFEATED at {}", block.pos);
                    }
                    foundLeader = true;
                }
            }
            // If no leader found but gym was complete, mark the trainer spawners as defeated
            if (!foundLeader) {
                for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                    if (block.type == LinkedBlock.BlockType.TRAINER_SPAWNER ||
                            block.type == LinkedBlock.BlockType.LOCKED_TRAINER_SPAWNER) {
                        if (block.getStatus() != GymLinkedBlock.TrainerStatus.DEFEATED) {
                            block.setStatus(GymLinkedBlock.TrainerStatus.DEFEATED);
                        }
                    }
                }
                Constants.LOG.info("Migrated leaderless gym completion state at {}", getBlockPos());
            }
        }

        // Load owner tracking
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }
        // A missing OwnerName reads as an empty string.
        ownerName = tag.getString("OwnerName");

        // League fields are read here for migration into the registry
        leagueData.loadFromNbt(tag);

        // Load timer display UUID
        if (tag.hasUUID("TimerDisplayUUID")) {
            timerDisplayUUID = tag.getUUID("TimerDisplayUUID");
        } else {
            // This is cleared explicitly so a display UUID from earlier state does not survive a
            // load without one.
            timerDisplayUUID = null;
        }

        // Do NOT sync block statuses in loadAdditional(): other block entities may not
        // have been loaded yet. Status sync is deferred to the first server tick.

        // Post-load data migration
        int storedVersion = tag.getInt("Version");
        GymDataMigration.migrateOnLoad(this, storedVersion);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.brecher_trainers.gym_controller");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GymControllerMenu(containerId, playerInventory, getBlockPos());
    }

    /**
     * Syncs state to clients via block update packet.
     * Updates the visual state of the block to match current gym state.
     */
    @Override
    public void syncToClients() {
        if (level != null && !level.isClientSide) {
            // Update block visual state
            GymControllerBlock.updateVisualState(
                    level, worldPosition, getGymState());

            // Send block entity update packet for any additional data
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    // Sync tag serialization - client receives only owner/league/completion data

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // A fresh tag is used so that only owner, league and completion fields reach clients.
        // Links, cooldowns and migration data stay server-side.
        CompoundTag tag = new CompoundTag();
        writeClientSyncTag(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        readClientSyncTag(tag);
    }

    private void writeClientSyncTag(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);

        leagueData.writeClientSync(tag);

        tag.putBoolean("GymCompleted", isGymCompleted);
    }

    private void readClientSyncTag(CompoundTag tag) {
        // A missing OwnerUUID clears the client's owner rather than keeping a stale one.
        ownerUUID = tag.hasUUID("OwnerUUID") ? tag.getUUID("OwnerUUID") : null;
        ownerName = tag.getString("OwnerName");

        leagueData.readClientSync(tag);

        isGymCompleted = tag.getBoolean("GymCompleted");
        // Note: linkedBlocks are NOT synced to client
        // Note: cooldownTicks are server-only
    }

    // ===========================================
    // GETTER/SETTER METHODS
    // ===========================================

    public boolean isGymCompleted() {
        return isGymCompleted;
    }

    public long getCooldownTicks() {
        return cooldownTicks;
    }

    public int getCooldownMinutes() {
        // 1,200 ticks make a minute, and the value truncates, so 1,500 ticks gives 1.
        return (int) (cooldownTicks / 1200);
    }

    /**
     * Gets the current state of the gym using the GymState enum.
     * Includes RESET_PENDING which blocks challenges during reset.
     * <p>
     * Priority order:
     * 1. RESET_PENDING - if reset is in progress (all challenges blocked)
     * 2. COMPLETED - if gym has been completed
     * 3. ACTIVE - if any trackable block has been spawned or defeated
     * 4. PRISTINE - otherwise (ready to challenge)
     *
     * @return the current GymState
     */
    public GymState getGymState() {
        // RESET_PENDING takes precedence - blocks all challenges during reset
        UUID gymUUID = getGymUUID();
        // RESET_PENDING is only visible server-side. On the client this method starts from the
        // completion flag.
        if (gymUUID != null && level instanceof ServerLevel sl) {
            GymRegistrySavedData registry = GymRegistrySavedData.get(sl);
            if (registry != null && registry.isResetInProgress(gymUUID)) {
                return GymState.RESET_PENDING;
            }
        }

        if (isGymCompleted) {
            return GymState.COMPLETED;
        }

        // Check if any trackable-status block is active (spawned or defeated)
        boolean hasActiveTrainers = linkManager.getLinkedBlocks().stream()
                .filter(block -> linkManager.hasTrackableStatus(block.type))
                .anyMatch(block -> block.getStatus() == GymLinkedBlock.TrainerStatus.SPAWNED ||
                        block.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED);

        return hasActiveTrainers ? GymState.ACTIVE : GymState.PRISTINE;
    }

    /**
     * Checks if the gym is in PRISTINE state (ready for challenge).
     *
     * @return true if the gym is ready for a challenge
     */
    public boolean isPristine() {
        return getGymState() == GymState.PRISTINE;
    }

    /**
     * Checks if the gym needs a reset (has active trainers or is completed).
     * Also checks if reward dispensers are in a non-READY state.
     *
     * @return true if the gym needs to be reset
     */
    public boolean needsReset() {
        // If gym state is not pristine, it needs reset
        if (!isPristine()) {
            return true;
        }

        // Check if any loaded reward dispensers are in a non-READY state
        if (level != null) {
            for (LinkedBlock block : linkManager.getLinkedBlocks()) {
                if (block.type == LinkedBlock.BlockType.REWARD_DISPENSER) {
                    // Dispensers in unloaded chunks are not inspected and cannot force a reset.
                    if (level.isLoaded(block.pos)) {
                        BlockState state = level.getBlockState(block.pos);
                        if (state.hasProperty(GymRewardDispenserBlock.STATE)) {
                            GymRewardDispenserBlock.DispenserState dispenserState =
                                    state.getValue(GymRewardDispenserBlock.STATE);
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

    // Gym identity management

    /**
     * Gets the unique UUID for this gym structure.
     *
     * @return the gym UUID, or null if not yet initialized
     */
    public UUID getGymUUID() {
        return gymUUID;
    }

    /**
     * Registers or reclaims this gym in the GymRegistry and claims it for the owner.
     *
     * @param placer the player who placed the block, or null
     */
    public void initializeGym(@Nullable ServerPlayer placer) {
        if (level == null || level.isClientSide()) {
            return;
        }

        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        if (registry == null) {
            Constants.LOG.error("[GymController] Failed to get GymRegistry at {}", worldPosition);
            return;
        }

        // Register the gym and get its UUID (handles both new placement and reclaim)
        gymUUID = registry.registerOrReclaimGym(worldPosition, level.dimension(),
                placer != null ? placer.getUUID() : ownerUUID);

        // Sync owner from registry (GymRegistry is authoritative after registerOrReclaimGym)
        GymRegistrySavedData.GymEntry entry = registry.getGym(gymUUID);
        // The registry is authoritative after registration, so the local owner and identity are
        // overwritten from its entry.
        if (entry != null) {
            ownerUUID = entry.ownerUUID();
            leagueData.hydrateIdentity(entry.gymType(), entry.displayName());
        }

        setChanged();
        syncToClients();

        Constants.LOG.info("[GymController] Initialized gym {} at {}", gymUUID, worldPosition);
    }

    // OwnableBlockEntity implementation

    @Override
    public UUID getOwnerUUID() {
        // GymRegistry is the authoritative source for owner once registered
        if (gymUUID != null && level != null && !level.isClientSide()) {
            GymRegistrySavedData registry = GymRegistrySavedData.get(level);
            GymRegistrySavedData.GymEntry entry = registry.getGym(gymUUID);
            if (entry != null) {
                return entry.ownerUUID();
            }
        }
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        // Publish the new owner to the registry
        publishRegistryMetadata(null, null);
        setChanged();
    }

    @Override
    public void setOwner(Player player) {
        setOwner(player.getUUID(), player.getGameProfile().getName());
    }

    @Override
    public boolean isOwner(UUID uuid) {
        // An ownerless controller has no owner; this compares the local field, not the registry
        // entry.
        return ownerUUID != null && ownerUUID.equals(uuid);
    }

    // Gym type and league settings

    /**
     * Gets the gym type.
     */
    public GymType getGymType() {
        // GymRegistry is the authoritative source for metadata once registered
        if (gymUUID != null && level != null && !level.isClientSide()) {
            GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(level).getGym(gymUUID);
            if (entry != null) {
                return entry.gymType();
            }
        }
        return leagueData.getGymType();
    }

    /**
     * Sets the gym type from preset.
     */
    public void setGymType(GymType newGymType) {
        GymType oldType = leagueData.getGymType();
        // Without a level, 0 is passed as the game time.
        long gameTime = (level != null) ? level.getGameTime() : 0;

        // Delegate to LeagueData for field state management
        leagueData.setGymType(newGymType, gameTime, () -> {
            UUID gUUID = getGymUUID();
            // Publish and update rankings if the gym type changed
            if (level != null && !level.isClientSide && oldType != newGymType && gUUID != null) {
                publishRegistryMetadata(newGymType, null);
                GymRankingSystem.updateGymInRankings(this, level.getServer());
            }
        });
    }

    /**
     * Gets the thematic league name for this gym.
     */
    public String getLeagueDisplayName() {
        // GymRegistry is authoritative once this gym has been registered.
        if (gymUUID != null && level != null && !level.isClientSide()) {
            GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(level).getGym(gymUUID);
            if (entry != null) {
                return entry.displayName();
            }
        }
        return leagueData.getLeagueDisplayName();
    }

    /**
     * Sets the thematic league name.
     */
    public void setLeagueDisplayName(String name) {
        leagueData.setLeagueDisplayName(name);
        // Publishing is skipped client-side and before registration. The local value still
        // changes.
        if (level instanceof ServerLevel && getGymUUID() != null) {
            publishRegistryMetadata(null, name);
        }
    }

    /**
     * This returns null on the client or before registration. Every caller maps that to zero.
     */
    private GymMetrics canonicalMetrics() {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return null;
        }
        return GymRegistrySavedData.get(level).getMetrics(gymUUID);
    }

    // League statistics delegation methods

    /**
     * Gets weekly completions for this gym.
     *
     * @return number of completions this week
     */
    public int getCompletionsThisWeek() {
        GymMetrics metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.weeklyCompletions();
    }

    /**
     * Gets unique players who completed this gym this week.
     *
     * @return number of unique players this week
     */
    public int getUniquePlayersThisWeek() {
        GymMetrics metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.weeklyUniquePlayers();
    }

    /**
     * Gets total league completions for this gym.
     *
     * @return total completions
     */
    public int getTotalLeagueCompletions() {
        GymMetrics metrics = canonicalMetrics();
        return metrics == null ? 0 : metrics.totalCompletions();
    }

    /**
     * Gets the number of days since this gym's last completion.
     *
     * @return days since last completion, or Long.MAX_VALUE if never completed
     */
    public long getDaysSinceLastCompletion() {
        GymMetrics metrics = canonicalMetrics();
        // A lastCompletionAt of 0 or less means the gym has never been completed.
        if (metrics != null && metrics.lastCompletionAt() > 0) {
            long ts = metrics.lastCompletionAt();
            // Whole days truncate, so 3 days 23 hours gives 3. A timestamp ahead of the system
            // clock counts as 0 days.
            return Math.max(0, System.currentTimeMillis() - ts) / (1000L * 60 * 60 * 24);
        }
        return Long.MAX_VALUE;
    }

    /**
     * Records a league completion for this gym in the GymRegistry.
     *
     * @param playerUUID the player who completed this gym
     */
    public void recordLeagueCompletion(UUID playerUUID) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return;
        }
        GymRegistrySavedData.get(level).recordCompletion(gymUUID, playerUUID);
    }

    /**
     * Gets total creator earnings awarded for this gym.
     *
     * @return total creator points awarded
     */
    public int getCreatorEarningsAwarded() {
        if (gymUUID == null || level == null || level.isClientSide()) return 0;
        return GymRegistrySavedData.get(level).getCreatorEarningsGenerated(gymUUID);
    }

    /**
     * Gets total accumulated creator earnings.
     *
     * @return total creator points earned from completions
     */
    public int getCreatorEarningsTotal() {
        return getCreatorEarningsAwarded();
    }

    /**
     * Adds creator earnings for this gym in the GymRegistry.
     *
     * @param points the points to add
     */
    public void addCreatorEarningsAwarded(int points) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return;
        }
        GymRegistrySavedData.get(level).addCreatorEarningsGenerated(gymUUID, points);
    }

    // ===========================================
    // REGISTRY METADATA PUBLICATION
    // ===========================================

    /**
     * Publishes this gym's identity metadata to the registry.
     * Passing {@code null} for an override means "use the current value," not "clear it".
     */
    private void publishRegistryMetadata(@Nullable GymType typeOverride,
                                          @Nullable String nameOverride) {
        if (gymUUID == null || level == null || level.isClientSide()) {
            return;
        }
        GymRegistrySavedData registry = GymRegistrySavedData.get(level);
        GymRegistrySavedData.GymEntry current = registry.getGym(gymUUID);
        // Each field resolves in this order: explicit override, then the registry entry, then
        // local league data.
        GymType type = typeOverride != null ? typeOverride
                : current != null ? current.gymType() : leagueData.getGymType();
        String name = nameOverride != null ? nameOverride
                : current != null ? current.displayName() : leagueData.getLeagueDisplayName();
        registry.updateGymMetadata(gymUUID, ownerUUID, name, type,
                level.dimension().location(), worldPosition);
    }

    // ===========================================
    // LEAGUE RUN TRACKING
    // ===========================================

    /**
     * Records that a player started a league run on this gym.
     *
     * @param playerUUID the player's UUID
     */
    public void recordRunStart(UUID playerUUID) {
        leagueData.recordRunStart(playerUUID);
    }

    /**
     * Checks if a player has an active run on this gym.
     *
     * @param playerUUID the player's UUID
     * @return true if the player has started but not completed a run
     */
    public boolean isTrackingRun(UUID playerUUID) {
        return leagueData.isTrackingRun(playerUUID);
    }

    /**
     * Gets the start time of a player's active run.
     *
     * @param playerUUID the player's UUID
     * @return the start time, or null if not tracking
     */
    public Long getRunStartTime(UUID playerUUID) {
        return leagueData.getRunStartTime(playerUUID);
    }

    /**
     * Gets the duration of a player's active run.
     *
     * @param playerUUID the player's UUID
     * @return run duration in milliseconds
     */
    public long getRunDurationMs(UUID playerUUID) {
        return leagueData.getRunDurationMs(playerUUID);
    }

    /**
     * Clears run tracking for a player.
     *
     * @param playerUUID the player's UUID
     */
    public void clearRunTracking(UUID playerUUID) {
        leagueData.clearRunTracking(playerUUID);
    }

    /**
     * Gets all players currently tracking a run on this gym.
     *
     * @return set of player UUIDs
     */
    public Set<UUID> getPlayersWithActiveRuns() {
        return leagueData.getPlayersWithActiveRuns();
    }

    // ===========================================
    // GYM TIMER DISPLAY
    // ===========================================

    /**
     * Spawns or updates the timer display entity showing time until reset.
     *
     * @param remainingMs milliseconds until reset
     */
    public void spawnOrUpdateTimerDisplay(long remainingMs) {
        if (level == null || level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Try to update existing display
        if (timerDisplayUUID != null) {
            // Updating fails when the display entity no longer exists. A new one is then spawned,
            // and its UUID is saved so it can be found again after reload.
            if (TimerDisplayHelper.updateTimerDisplay(serverLevel, timerDisplayUUID, remainingMs)) {
                return; // Successfully updated
            }
            // Failed to update, clear UUID and respawn
            timerDisplayUUID = null;
        }

        // Spawn new display entity
        timerDisplayUUID = TimerDisplayHelper.spawnTimerDisplay(serverLevel, worldPosition, remainingMs);
        // The new entity's UUID must persist, or after a reload the controller would lose track of
        // the display and spawn another.
        setChanged();
    }

    /**
     * Removes the timer display entity for this gym.
     */
    public void removeTimerDisplay() {
        if (timerDisplayUUID != null && level instanceof ServerLevel serverLevel) {
            TimerDisplayHelper.removeTimerDisplay(serverLevel, timerDisplayUUID);
            timerDisplayUUID = null;
            setChanged();
        }
    }

    // ===========================================
    // AUTO-RESET CAMPAIGN (delegates to ControllerResetLifecycle)
    // ===========================================

    /** Initiates an auto-reset campaign. */
    public void initiateAutoReset(String reason) {
        resetLifecycle.initiate(reason);
    }

    /** Prompts players for teleport. */
    public int promptPlayersForTeleport() {
        return resetLifecycle.promptPlayers();
    }

    /** Finds a safe position for teleporting players. */
    @Nullable
    public BlockPos findSafePosition() {
        return resetLifecycle.findSafePosition();
    }

    /**
     * Gets the block position of this block entity.
     *
     * @return the position
     */
    @Override
    public BlockPos getBlockPos() {
        return super.getBlockPos();
    }

    @Override
    @Nullable
    public Level getLevel() {
        return super.getLevel();
    }
}
