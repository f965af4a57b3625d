/*
 * Backs a gym controller screen on both sides: on the server it reads live state from the
 * GymControllerBlockEntity and GymRegistrySavedData, while on the client it reads cached fields.
 * On the server each method_7623 call rebuilds the linked-block list and compares it, along with
 * the completion, cooldown, league and badge values, against a stored snapshot. Only when
 * something differs does it send a GymControllerSyncPacket built from this menu to the owning
 * player and refresh the snapshot. The client applies that data through updateFromServer and bumps
 * a revision counter, while reset and cooldown requests travel to the server as packets keyed by
 * blockPos.
 */
package net.galvalor.brecher_trainers.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3914;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.block.entity.GymControllerBlockEntity;
import net.galvalor.brecher_trainers.block.entity.component.GymLinkedBlock;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.network.GymControllerSyncPacket;
import net.galvalor.brecher_trainers.network.GymCooldownPacket;
import net.galvalor.brecher_trainers.network.GymResetPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;

public class GymControllerMenu extends class_1703 {
    private final GymControllerBlockEntity blockEntity;
    private final class_3914 levelAccess;
    private final class_2338 blockPos; // Store position for both client and server
    private final class_1657 player;

    /**
     * Snapshot of the links. On the server syncLinkedBlocks clears and refills this same list; on
     * the client updateFromServer swaps in a new copy, and getLinkedBlocks hands out a read-only
     * view.
     */
    private List<LinkedBlockData> linkedBlocks = new ArrayList<>();

    // === OPTIMIZATION: Cache previous state for change detection ===
    private List<LinkedBlockData> previousBlocks = new ArrayList<>();

    /**
     * These previous values start equal to the cached client defaults below, so a controller still
     * at those defaults triggers no packet and the client already shows the same values.
     */
    private boolean previousGymCompleted = false;
    private int previousCooldownMinutes = 0;
    private String previousBadgeId = "";
    private int previousBadgeGeneration = 1;
    private String previousResolvedBadgeId = "";
    private boolean previousDefinitionMissing = false;

    // === OPTIMIZATION: Reuse collections to avoid allocations ===
    private final Map<class_2338, LinkedBlockData> currentBlockMap = new HashMap<>();
    /**
     * Both maps are keyed by position and are cleared and refilled on every comparison in
     * hasDataChanged; duplicate positions in a list collapse to the last entry.
     */
    private final Map<class_2338, LinkedBlockData> previousBlockMap = new HashMap<>();

    // === CLIENT-SIDE STATE ===
    private boolean cachedGymCompleted = false;
    private int cachedCooldownMinutes = 0;
    private String cachedBadgeId = "";
    private int cachedBadgeGeneration = 1;
    private String cachedResolvedBadgeId = "";
    private boolean cachedDefinitionMissing = false;
    /**
     * Incremented by every updateFromServer, so client code can tell new server data arrived by
     * comparing revisions.
     */
    private int clientSyncRevision = 0;

    public String getLeagueId() {
        // On the client, or when no controller block entity was found, the value comes from
        // cachedLeagueId, which only updateLeagueId writes; updateFromServer leaves it alone.
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedLeagueId;
        }
        class_2960 id = blockEntity.getLeagueId();
        return id == null ? "" : id.toString();
    }

    public void updateLeagueId(String value) {
        cachedLeagueId = value;
    }

    private String cachedLeagueId = "";
    private String previousLeagueId = "";

    // CLIENT-SIDE CONSTRUCTOR
    public GymControllerMenu(int containerId, class_1661 playerInventory, class_2540 extraData) {
        // Reads the controller position from the opening buffer and reuses the position
        // constructor, so both sides look up the block entity the same way.
        this(containerId, playerInventory, extraData.method_10811());
    }

    // SERVER-SIDE CONSTRUCTOR
    public GymControllerMenu(int containerId, class_1661 playerInventory, class_2338 pos) {
        super(ModRegistries.GYM_CONTROLLER_MENU.get(), containerId);
        this.player = playerInventory.field_7546;
        this.blockPos = pos;
        this.levelAccess = class_3914.method_17392(playerInventory.field_7546.method_37908(), pos);

        // If no GymControllerBlockEntity sits at pos, blockEntity stays null, every getter falls
        // back to its cached field and method_7623 sends nothing.
        class_2586 be = playerInventory.field_7546.method_37908().method_8321(pos);
        if (be instanceof GymControllerBlockEntity) {
            this.blockEntity = (GymControllerBlockEntity) be;
            syncLinkedBlocks();
        } else {
            this.blockEntity = null;
        }
    }

    /**
     * A link counts as defeated only when its status is DEFEATED; any other status gives false.
     * Nothing happens when blockEntity is null.
     */
    private void syncLinkedBlocks() {
        if (blockEntity != null) {
            linkedBlocks.clear();
            for (GymControllerBlockEntity.LinkedBlock block : blockEntity.getLinkedBlocks()) {
                linkedBlocks.add(new LinkedBlockData(block.pos, block.type,
                        block.getStatus() == GymLinkedBlock.TrainerStatus.DEFEATED));
            }
        }
    }

    public List<LinkedBlockData> getLinkedBlocks() { return Collections.unmodifiableList(linkedBlocks); }
    public GymControllerBlockEntity getBlockEntity() { return blockEntity; }
    public class_2338 getBlockPos() { return blockPos; }

    public void resetGym() {
        // Only sends the request; the client's cached state changes only when a later
        // updateFromServer arrives.
        Services.network().sendToServer(new GymResetPacket(blockPos));
    }

    /**
     * Get the current completion status (server-side calls BE, client-side uses cache)
     */
    public boolean isGymCompleted() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedGymCompleted;
        }
        return blockEntity.isGymCompleted();
    }

    /**
     * Get the current cooldown in minutes (server-side calls BE, client-side uses cache)
     */
    public int getCooldownMinutes() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedCooldownMinutes;
        }
        return cooldownMinutesFromTicks(blockEntity.getCooldownTicks());
    }

    static int cooldownMinutesFromTicks(long ticks) {
        // Negative ticks clamp to zero, the division floors, then the result is capped at
        // Integer.MAX_VALUE: 3000 ticks gives 2 minutes, -50 gives 0.
        long minutes = Math.max(0L, ticks) / 1200L;
        return (int)Math.min(Integer.MAX_VALUE, minutes);
    }

    /**
     * Request a new cooldown in minutes from the server
     */
    public void setCooldownMinutes(int minutes) {
        // No local state is touched here; the cached cooldown changes only through
        // updateFromServer.
        Services.network().sendToServer(new GymCooldownPacket(blockPos, minutes));
    }

    /**
     * Get the current badge ID (server-side reads the gym registry, client-side uses cache)
     */
    public String getBadgeId() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedBadgeId;
        }
        // Without a gym UUID the registry cannot be queried, so the cached value is returned; on
        // the server that is still its initial value, since only updateFromServer writes it.
        if (blockEntity.getGymUUID() == null)
            return cachedBadgeId;
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.method_37908());
        class_2960 badgeId = registry.getGymBadgeId(blockEntity.getGymUUID());
        return badgeId == null ? "" : badgeId.toString();
    }

    public int getBadgeGeneration() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedBadgeGeneration;
        }
        if (blockEntity.getGymUUID() == null)
            return cachedBadgeGeneration;
        return GymRegistrySavedData.get(player.method_37908()).getBadgeGeneration(blockEntity.getGymUUID());
    }

    public String getResolvedBadgeId() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedResolvedBadgeId;
        }
        if (blockEntity.getGymUUID() == null)
            return cachedResolvedBadgeId;
        GymRegistrySavedData registry = GymRegistrySavedData.get(player.method_37908());
        class_2960 explicitBadge = registry.getGymBadgeId(blockEntity.getGymUUID());
        // The explicit registry badge, possibly null, is resolved together with the gym type; a
        // null result becomes an empty string.
        class_2960 resolved = BadgeDefinitionRegistry.resolveLogicalId(explicitBadge, blockEntity.getGymType());
        return resolved == null ? "" : resolved.toString();
    }

    public boolean isBadgeDefinitionMissing() {
        if (player.method_37908().field_9236 || blockEntity == null) {
            return cachedDefinitionMissing;
        }
        if (blockEntity.getGymUUID() == null)
            return cachedDefinitionMissing;
        class_2960 explicitBadge = GymRegistrySavedData.get(player.method_37908())
                .getGymBadgeId(blockEntity.getGymUUID());
        // Uses the same inputs as getResolvedBadgeId, asking instead whether the badge definition
        // is missing.
        return BadgeDefinitionRegistry.isDefinitionMissing(explicitBadge, blockEntity.getGymType());
    }

    @Override
    public boolean method_7597(class_1657 player) {
        // Validity is checked against levelAccess and the controller block, not the block entity,
        // so it still works when blockEntity is null.
        return method_17695(levelAccess, player, ModRegistries.GYM_CONTROLLER_BLOCK.get());
    }

    /**
     * OPTIMIZED: Server-side sync using change detection with reused collections
     */
    @Override
    public void method_7623() {
        super.method_7623();

        // === SERVER-SIDE ONLY ===
        if (blockEntity == null || blockEntity.method_10997().field_9236) {
            return;
        }

        // Rebuilds linkedBlocks first so the comparison sees the block entity's current links.
        syncLinkedBlocks();

        // Determine whether state changed compared to last snapshot
        boolean dataChanged = hasDataChanged();

        // === OPTIMIZATION: Only send packet when state changed ===
        if (dataChanged) {
            sendSyncPacketToViewers();
            // Must follow the send: without it the snapshot stays stale and a packet goes out on
            // every call.
            updatePreviousState(); // Update snapshot after change
        }
    }

    /**
     * OPTIMIZED: Fast change detection using reused collections
     */
    private boolean hasDataChanged() {
        // Checks return at the first difference, so the registry lookups for badges run only when
        // the league, links, completion and cooldown all match.
        String currentLeagueId = getLeagueId();
        if (!currentLeagueId.equals(previousLeagueId)) {
            return true;
        }
        // A different count already means a link was added or removed, so the maps are not built.
        if (linkedBlocks.size() != previousBlocks.size())
            return true;

        // Reuse collections instead of creating new ones
        currentBlockMap.clear();
        for (LinkedBlockData block : linkedBlocks) {
            currentBlockMap.put(block.pos, block);
        }

        previousBlockMap.clear();
        for (LinkedBlockData block : previousBlocks) {
            previousBlockMap.put(block.pos, block);
        }

        // Check each block
        for (Map.Entry<class_2338, LinkedBlockData> entry : currentBlockMap.entrySet()) {
            class_2338 pos = entry.getKey();
            LinkedBlockData current = entry.getValue();
            // Example: previous holds pos A undefeated and current holds A defeated; the flags
            // differ and the method returns true. A position absent from previous also counts as a
            // change.
            LinkedBlockData previous = previousBlockMap.get(pos);

            if (previous == null || current.type != previous.type || current.isDefeated != previous.isDefeated) {
                return true;
            }
        }

        // Catches positions that existed before but are gone now, which the loop above misses when
        // both lists have the same length.
        for (class_2338 pos : previousBlockMap.keySet()) {
            if (!currentBlockMap.containsKey(pos)) {
                return true;
            }
        }

        // Check gym completion + cooldown + badge state
        if (isGymCompleted() != previousGymCompleted) {
            return true;
        }
        if (getCooldownMinutes() != previousCooldownMinutes) {
            return true;
        }
        if (!getBadgeId().equals(previousBadgeId)
            || getBadgeGeneration() != previousBadgeGeneration
            || !getResolvedBadgeId().equals(previousResolvedBadgeId)
            || isBadgeDefinitionMissing() != previousDefinitionMissing) {
            return true;
        }

        return false;
    }

    private void updatePreviousState() {
        // A copy is required because syncLinkedBlocks clears and refills linkedBlocks in place;
        // sharing the list would make every later comparison match itself. A shallow copy suffices
        // because LinkedBlockData fields are final.
        previousBlocks = new ArrayList<>(linkedBlocks);
        previousGymCompleted = isGymCompleted();
        previousCooldownMinutes = getCooldownMinutes();
        previousLeagueId = getLeagueId();
        previousBadgeId = getBadgeId();
        previousBadgeGeneration = getBadgeGeneration();
        previousResolvedBadgeId = getResolvedBadgeId();
        previousDefinitionMissing = isBadgeDefinitionMissing();
    }

    private void sendSyncPacketToViewers() {
        GymControllerSyncPacket packet = GymControllerSyncPacket.fromMenu(this);
        // Only this menu's own player receives the packet, and only when it is a class_3222;
        // otherwise nothing is sent, yet the snapshot is still updated afterwards.
        if (this.player instanceof class_3222 serverPlayer) {
            Services.network().sendToPlayer(serverPlayer, packet);
        }
    }

    /**
     * Update from server packet (client-side only)
     */
    public void updateFromServer(List<LinkedBlockData> blocks, boolean gymCompleted,
                                 int cooldownMinutes, String badgeId, int badgeGeneration,
                                 String resolvedBadgeId, boolean definitionMissing) {
        // The incoming list is copied, so later changes to the caller's list do not reach this
        // menu; the league id is not part of this update.
        this.linkedBlocks = new ArrayList<>(blocks);
        this.cachedGymCompleted = gymCompleted;
        this.cachedCooldownMinutes = cooldownMinutes;
        this.cachedBadgeId = badgeId;
        this.cachedBadgeGeneration = badgeGeneration;
        this.cachedResolvedBadgeId = resolvedBadgeId;
        this.cachedDefinitionMissing = definitionMissing;
        clientSyncRevision++;
    }

    public int getClientSyncRevision() { return clientSyncRevision; }

    @Override
    public class_1799 method_7601(class_1657 player, int index) { return class_1799.field_8037; }

    /**
     * Immutable per-link view used both for server snapshots and client display; isDefeated
     * doubles as the solved or triggered flag depending on type.
     */
    public static class LinkedBlockData {
        public final class_2338 pos;
        public final GymLinkedBlock.BlockType type;
        public final boolean isDefeated;

        public LinkedBlockData(class_2338 pos, GymLinkedBlock.BlockType type, boolean isDefeated) {
            this.pos = pos;
            this.type = type;
            this.isDefeated = isDefeated;
        }

        public String getTypeName() {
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
            // The color follows isDefeated alone, so types whose text is always Ready still change
            // color with that flag.
            return isDefeated ? 0x55FF55 : 0xFF5555;
        }

        public String getStatusText() {
            return switch (type) {
                case TRAINER_SPAWNER, LOCKED_TRAINER_SPAWNER, LEADER_SPAWNER -> isDefeated ? "Defeated" : "Active";
                case PUZZLE_BLOCK -> isDefeated ? "Solved" : "Unsolved";
                case REWARD_DISPENSER, RESET_BLOCK, RESET_TRIGGER, GYM_ANCHOR -> "Ready";
                case COMPLETION_TRIGGER -> isDefeated ? "Triggered" : "Waiting";
            };
        }
    }
}
