package net.galvalor.brecher_trainers.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.network.GymControllerSyncPacket;
import net.galvalor.brecher_trainers.network.GymCooldownPacket;
import net.galvalor.brecher_trainers.network.GymResetPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;

/**
 * Container menu for the gym controller block.
 * Displays all linked blocks and their status for a gym.
 * Syncs data from server to client via GymControllerSyncPacket.
 */
public class GymControllerMenu extends AbstractContainerMenu {

    private final GymControllerBlockEntity blockEntity;
    private final ContainerLevelAccess levelAccess;
    private final BlockPos blockPos;
    private final Player player;

    // Linked block data: refreshed from the block entity on the server, set from sync packets on the client
    private List<LinkedBlockData> linkedBlocks = new ArrayList<>();

    // Track previous state for change detection
    private List<LinkedBlockData> previousBlocks = new ArrayList<>();
    private boolean previousGymCompleted = false;
    private int previousCooldownMinutes = 0;
    private String previousBadgeId = "";
    /**
     * The starting previous* values match the client's cached* defaults. A gym whose state equals
     * those defaults needs no first packet, and the client is already correct.
     */
    private int previousBadgeGeneration = 1;
    private String previousResolvedBadgeId = "";
    private boolean previousDefinitionMissing = false;

    // Maps reused across hasDataChanged() calls
    private final Map<BlockPos, LinkedBlockData> currentBlockMap = new HashMap<>();
    private final Map<BlockPos, LinkedBlockData> previousBlockMap = new HashMap<>();

    // Client-side values received from the server
    private boolean cachedGymCompleted = false;
    private int cachedCooldownMinutes = 0;
    private String cachedBadgeId = "";
    /**
     * Generation defaults to 1, the same as previousBadgeGeneration, so an unsynced client agrees
     * with the server's starting baseline.
     */
    private int cachedBadgeGeneration = 1;
    private String cachedResolvedBadgeId = "";
    private boolean cachedDefinitionMissing = false;

    // Client sync revision counter, incremented on each server update
    private int clientSyncRevision = 0;

    /**
     * Client-side constructor called from network.
     */
    public GymControllerMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory, extraData.readBlockPos());
    }

    /**
     * Server-side constructor.
     * Note: Cooldown data sync is handled via GymControllerSyncPacket, not ContainerData.
     */
    public GymControllerMenu(int containerId, Inventory playerInventory, BlockPos pos) {
        super(ModRegistries.GYM_CONTROLLER_MENU.get(), containerId);
        this.player = playerInventory.player;
        this.blockPos = pos;
        this.levelAccess = ContainerLevelAccess.create(playerInventory.player.level(), pos);

        // Get block entity from level
        BlockEntity be = playerInventory.player.level().getBlockEntity(pos);
        if (be instanceof GymControllerBlockEntity controller) {
            this.blockEntity = controller;
            // Also runs on the client if its level has the block entity. Those local values show
            // until the first sync packet replaces them.
            syncLinkedBlocks();
        } else {
            this.blockEntity = null;
        }
    }

    private void syncLinkedBlocks() {
        if (blockEntity != null) {
            // Rebuilt in place, so previousBlocks must always be a separate list (see
            // updatePreviousState).
            linkedBlocks.clear();
            for (GymControllerBlockEntity.LinkedBlock block : blockEntity.getLinkedBlocks()) {
                linkedBlocks.add(new LinkedBlockData(
                        block.pos,
                        block.type,
                        block.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED
                ));
            }
        }
    }

    /**
     * Get the list of linked blocks.
     */
    public List<LinkedBlockData> getLinkedBlocks() {
        // A live read-only view. On the server it changes when syncLinkedBlocks() runs. On the
        // client a view taken earlier keeps the old list, because updateFromServer() swaps in a
        // new one.
        return Collections.unmodifiableList(linkedBlocks);
    }

    /**
     * Get the block entity (may be null on client side).
     */
    public GymControllerBlockEntity getBlockEntity() {
        return blockEntity;
    }

    /**
     * Get the block position.
     */
    public BlockPos getBlockPos() {
        return blockPos;
    }

    /**
     * Reset all trainers in the gym.
     * Sends a network packet to the server.
     */
    public void resetGym() {
        Services.network().sendToServer(new GymResetPacket(blockPos));
    }

    /**
     * Check if the gym is completed.
     * On server side, reads directly from block entity.
     * On client side, returns cached synced value.
     */
    public boolean isGymCompleted() {
        // A server menu without a block entity falls through to the cached default (false), the
        // same for the getters below.
        if (!player.level().isClientSide) {
            // Server-side: read directly from block entity
            if (blockEntity != null) {
                return blockEntity.isGymCompleted();
            }
        }
        // Client-side: return synced value
        return cachedGymCompleted;
    }

    /**
     * Get the current gym completion cooldown remaining in minutes.
     * Returns 0 if no cooldown is active.
     */
    public int getCooldownMinutes() {
        if (!player.level().isClientSide) {
            // Server-side: read directly from block entity
            if (blockEntity != null) {
                return cooldownMinutesFromTicks(blockEntity.getCooldownTicks());
            }
        }
        // Client-side: return synced value
        return cachedCooldownMinutes;
    }

    static int cooldownMinutesFromTicks(long cooldownTicks) {
        // 1200 ticks per minute (20 per second), rounded down: 3599 ticks gives 2, and negative
        // ticks give 0. The result is capped at Integer.MAX_VALUE before the int cast.
        long cooldownMinutes = Math.max(0L, cooldownTicks) / 1200L;
        return (int) Math.min(Integer.MAX_VALUE, cooldownMinutes);
    }

    /**
     * Set the gym completion cooldown.
     * @param minutes Minutes until the gym becomes available again
     */
    public void setCooldownMinutes(int minutes) {
        Services.network().sendToServer(new GymCooldownPacket(blockPos, minutes));
    }

    /**
     * Get the current badge ID awarded on gym completion.
     * Returns empty string if not set.
     */
    public String getBadgeId() {
        if (!player.level().isClientSide) {
            // Without a gym UUID there is no registry entry, so the server reports the cached "".
            if (blockEntity != null && blockEntity.getGymUUID() != null) {
                ResourceLocation id = GymRegistrySavedData.get(player.level()).getGymBadgeId(blockEntity.getGymUUID());
                return id == null ? "" : id.toString();
            }
        }
        return cachedBadgeId;
    }

    /**
     * Get the badge generation counter (server-side registry value).
     * On client side, returns cached synced value.
     */
    public int getBadgeGeneration() {
        if (!player.level().isClientSide) {
            if (blockEntity != null && blockEntity.getGymUUID() != null) {
                return GymRegistrySavedData.get(player.level()).getBadgeGeneration(blockEntity.getGymUUID());
            }
        }
        return cachedBadgeGeneration;
    }

    public String getResolvedBadgeId() {
        if (!player.level().isClientSide) {
            if (blockEntity != null && blockEntity.getGymUUID() != null) {
                GymRegistrySavedData registry = GymRegistrySavedData.get(player.level());
                ResourceLocation explicit = registry.getGymBadgeId(blockEntity.getGymUUID());
                // The explicit badge may be null; the gym type is passed as well for the
                // resolution.
                ResourceLocation resolved = BadgeDefinitionRegistry.resolveLogicalId(explicit, blockEntity.getGymType());
                return resolved == null ? "" : resolved.toString();
            }
        }
        return cachedResolvedBadgeId;
    }

    public boolean isBadgeDefinitionMissing() {
        if (!player.level().isClientSide) {
            if (blockEntity != null && blockEntity.getGymUUID() != null) {
                ResourceLocation explicit = GymRegistrySavedData.get(player.level()).getGymBadgeId(blockEntity.getGymUUID());
                return BadgeDefinitionRegistry.isDefinitionMissing(explicit, blockEntity.getGymType());
            }
        }
        return cachedDefinitionMissing;
    }

    @Override
    public boolean stillValid(Player player) {
        return stillValid(levelAccess, player, ModRegistries.GYM_CONTROLLER_BLOCK.get());
    }

    /**
     * Server-side: refreshes linked block status and sends a sync packet to the
     * player when anything has changed.
     */
    @Override
    public void broadcastChanges() {
        // Vanilla slot and data syncing runs first; the packet-based sync below is extra.
        super.broadcastChanges();

        // Server-side: refresh linked blocks and check for changes
        if (blockEntity != null && !blockEntity.getLevel().isClientSide) {
            // Refresh linked blocks from server
            syncLinkedBlocks();

            // Check if any data has actually changed
            boolean dataChanged = hasDataChanged();

            // A packet goes out only on change, and the baseline moves only after sending, so a
            // skipped send is retried on the next tick.
            if (dataChanged) {
                // Send sync packet to the player viewing this menu
                sendSyncPacketToViewers();
                // Update previous state for next comparison
                updatePreviousState();
            }
        }
    }

    /**
     * Check if any syncable data has changed since last broadcast.
     * Reuses the member maps.
     */
    private boolean hasDataChanged() {
        // Check if block count changed
        if (linkedBlocks.size() != previousBlocks.size()) {
            return true;
        }

        // Rebuild current map (reusing pre-allocated map)
        currentBlockMap.clear();
        // Compared by position, so reordering alone triggers no sync. A repeated position keeps
        // only its last entry.
        for (LinkedBlockData block : linkedBlocks) {
            currentBlockMap.put(block.pos, block);
        }

        // Rebuild previous map (reusing pre-allocated map)
        previousBlockMap.clear();
        for (LinkedBlockData block : previousBlocks) {
            previousBlockMap.put(block.pos, block);
        }

        // Check each block's status
        for (Map.Entry<BlockPos, LinkedBlockData> entry : currentBlockMap.entrySet()) {
            BlockPos pos = entry.getKey();
            LinkedBlockData current = entry.getValue();
            LinkedBlockData previous = previousBlockMap.get(pos);

            // A new position, a changed type or a changed defeated flag each count as a change.
            if (previous == null || current.type != previous.type || current.isDefeated != previous.isDefeated) {
                return true;
            }
        }

        // Check if any positions were removed
        for (BlockPos pos : previousBlockMap.keySet()) {
            if (!currentBlockMap.containsKey(pos)) {
                return true;
            }
        }

        // Check if completion, cooldown or badge state changed.
        if (isGymCompleted() != previousGymCompleted) {
            return true;
        }
        if (getCooldownMinutes() != previousCooldownMinutes) {
            return true;
        }
        if (!getBadgeId().equals(previousBadgeId)) {
            return true;
        }
        if (getBadgeGeneration() != previousBadgeGeneration) {
            return true;
        }
        if (!getResolvedBadgeId().equals(previousResolvedBadgeId)) {
            return true;
        }
        if (isBadgeDefinitionMissing() != previousDefinitionMissing) {
            return true;
        }

        return false;
    }

    /**
     * Update previous state for next change detection comparison.
     */
    private void updatePreviousState() {
        // A copy is required: syncLinkedBlocks() clears and refills linkedBlocks in place, and
        // sharing that list would make every comparison equal. A shallow copy is enough because
        // LinkedBlockData is immutable.
        previousBlocks = new ArrayList<>(linkedBlocks);
        previousGymCompleted = isGymCompleted();
        previousCooldownMinutes = getCooldownMinutes();
        previousBadgeId = getBadgeId();
        previousBadgeGeneration = getBadgeGeneration();
        previousResolvedBadgeId = getResolvedBadgeId();
        previousDefinitionMissing = isBadgeDefinitionMissing();
    }

    /**
     * Send sync packet to the player viewing this menu.
     */
    private void sendSyncPacketToViewers() {
        GymControllerSyncPacket packet = GymControllerSyncPacket.fromMenu(this);
        // Only this menu's player receives it; every other viewer has a menu instance of their
        // own.
        if (this.player instanceof ServerPlayer serverPlayer) {
            Services.network().sendToPlayer(serverPlayer, packet);
        }
    }

    /**
     * Called on the client side when a sync packet is received from the server.
     * Updates the linked blocks data from the server.
     */
    public void updateFromServer(List<LinkedBlockData> blocks, boolean gymCompleted, int cooldownMinutes, String badgeId, int badgeGeneration, String resolvedBadgeId, boolean definitionMissing) {
        // Copied so that later changes to the caller's list do not alter this menu.
        this.linkedBlocks = new ArrayList<>(blocks);
        this.cachedGymCompleted = gymCompleted;
        this.cachedCooldownMinutes = cooldownMinutes;
        this.cachedBadgeId = badgeId;
        this.cachedBadgeGeneration = badgeGeneration;
        this.cachedResolvedBadgeId = resolvedBadgeId;
        this.cachedDefinitionMissing = definitionMissing;
        // Incremented on every packet, even one with unchanged values, so a screen can compare
        // revisions to know when to rebuild.
        this.clientSyncRevision++;
    }

    /**
     * Get the client-side sync revision counter.
     */
    public int getClientSyncRevision() {
        return this.clientSyncRevision;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Data class representing a linked block for display purposes.
     */
    public static class LinkedBlockData {
        public final BlockPos pos;
        public final GymLinkedBlock.BlockType type;
        public final boolean isDefeated;

        public LinkedBlockData(BlockPos pos, GymLinkedBlock.BlockType type, boolean isDefeated) {
            this.pos = pos;
            this.type = type;
            this.isDefeated = isDefeated;
        }

        public String getTypeName() {
            // A switch expression over the enum without a default, so adding a BlockType constant
            // stops compilation until it is handled here and in getStatusText().
            return switch (type) {
                case TRAINER_SPAWNER -> "Trainer Spawner";
                case LOCKED_TRAINER_SPAWNER -> "Locked Trainer Spawner";
                case LEADER_SPAWNER -> "Leader Spawner";
                case PUZZLE_BLOCK -> "Puzzle Block";
                case REWARD_DISPENSER -> "Reward Dispenser";
                case RESET_BLOCK -> "Reset Block";
                case RESET_TRIGGER -> "Reset Trigger";
                case COMPLETION_TRIGGER -> "Completion Trigger";
                case GYM_ANCHOR -> "Gym Anchor";
            };
        }

        public int getStatusColor() {
            // Green when defeated, red otherwise, for every type, including those whose status
            // text is always "Ready".
            return isDefeated ? 0x55FF55 /* Green */ : 0xFF5555 /* Red/Active */;
        }

        public String getStatusText() {
            return switch (type) {
                case TRAINER_SPAWNER, LOCKED_TRAINER_SPAWNER, LEADER_SPAWNER ->
                        isDefeated ? "Defeated" : "Active";
                case PUZZLE_BLOCK -> isDefeated ? "Solved" : "Unsolved";
                // These types always read "Ready", whatever isDefeated holds.
                case REWARD_DISPENSER, RESET_BLOCK, RESET_TRIGGER, GYM_ANCHOR -> "Ready";
                case COMPLETION_TRIGGER -> isDefeated ? "Triggered" : "Waiting";
            };
        }
    }
}
