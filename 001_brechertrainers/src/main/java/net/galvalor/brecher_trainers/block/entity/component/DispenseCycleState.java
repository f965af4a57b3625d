package net.galvalor.brecher_trainers.block.entity.component;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Manages reward dispense cycle state within a gym controller.
 *
 * State:
 * - activeViewerUUID + ownerIsEditing track the player currently in the editor
 * - finalizedByUUID records who completed the current dispense.
 *   Null = anyone may claim; non-null = only that player may claim.
 */
public class DispenseCycleState {

    /**
     * Context for gym state queries
     */
    public interface CycleContext {
        /**
         * Check if the dispenser is available for configuration/dispensing.
         */
        boolean isDispenserAvailable();
    }

    private final BlockEntityCallbacks callbacks;
    private final CycleContext context;

    /** Has this dispense cycle been viewed/claimed */
    private boolean hasBeenViewed = false;

    /** Was this dispense cycle declined */
    private boolean wasDeclined = false;

    /** UUID of the player who claimed/declined this dispense. null until dispense completes. */
    @Nullable
    private UUID finalizedByUUID = null;

    /**
     * UUID of the player currently in the editor.
     * Not persisted to NBT.
     */
    @Nullable
    private UUID activeViewerUUID = null;

    /**
     * True when activeViewerUUID is the gym owner.
     */
    private boolean ownerIsEditing = false;

    public DispenseCycleState(BlockEntityCallbacks callbacks, CycleContext context) {
        this.callbacks = callbacks;
        this.context = context;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // STATE QUERIES
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Check if player can claim the dispenser for a dispense.
     * True if no dispense has finalized yet, OR this player already finalized.
     */
    public boolean canClaim(Player player) {
        return canClaim(player.getUUID());
    }

    /**
     * Check if a UUID can claim the dispenser (no Player object required).
     */
    public boolean canClaim(UUID playerUUID) {
        // A claim needs an available dispenser. A null finalizer means nobody has finished this
        // dispense, so anyone may claim; otherwise only the finalizer may come back to it.
        return context.isDispenserAvailable()
            && (finalizedByUUID == null || finalizedByUUID.equals(playerUUID));
    }

    /**
     * Check if a UUID is explicitly reserved for a DIFFERENT player.
     * Returns true only when another player has already claimed the entry — this player
     * is blocked. Returns false when no reservation exists (claimable) or when the player
     * is the one who reserved it (allowed to manage it).
     */
    public boolean isReservedForAnother(UUID playerUUID) {
        // This is not the same as !canClaim. When the dispenser is unavailable, both methods
        // return false.
        return context.isDispenserAvailable()
            && finalizedByUUID != null
            && !finalizedByUUID.equals(playerUUID);
    }

    /**
     * Check if rewards can be configured.
     * Only possible while the dispenser is not available.
     */
    public boolean canConfigureRewards() {
        // This is the exact opposite of the availability check in canClaim. Configuring rewards
        // and claiming them can therefore never both be allowed at once.
        return !context.isDispenserAvailable();
    }

    public void resetCycle() {
        // Only the per-dispense record is reset. The active viewer and owner-editing flag are left
        // untouched.
        this.hasBeenViewed = false;
        this.wasDeclined = false;
        this.finalizedByUUID = null;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // STATE TRANSITIONS
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Finalize the dispense: record who completed it and whether rewards were declined.
     *
     * @param playerUUID UUID of the player who finalized the dispense
     * @param declined   true if the player walked away without claiming rewards
     */
    public void finalize(UUID playerUUID, boolean declined) {
        // This overwrites any earlier finalizer. From now on only this UUID passes canClaim.
        this.finalizedByUUID = playerUUID;
        this.wasDeclined = declined;
        callbacks.markDirty();
    }

    public void markViewed() {
        // Set viewed flag only while the dispenser is available
        if (!hasBeenViewed && context.isDispenserAvailable()) {
            hasBeenViewed = true;
            callbacks.markDirty();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // GETTERS
    // ═══════════════════════════════════════════════════════════════════════

    public boolean hasBeenViewed() {
        return hasBeenViewed;
    }

    public boolean wasDeclined() {
        return wasDeclined;
    }

    /** UUID of the player who finalized the current dispense, or null if not yet dispensed. */
    @Nullable
    public UUID getFinalizedByUUID() {
        return finalizedByUUID;
    }

    /**
     * True if the owner is allowed to open the editor.
     * Blocked when someone is in the editor while the dispenser is available.
     */
    public boolean canOwnerAccess() {
        if (activeViewerUUID == null) return true;
        // Someone is in the editor — block the owner while the dispenser is available.
        if (context.isDispenserAvailable()) return false;
        // With the dispenser unavailable, the owner may enter even while another viewer is
        // recorded.
        return true;
    }

    /**
     * True if this specific player is allowed to open the editor.
     * Blocked if the owner is in the editor, or if the player cannot claim.
     */
    public boolean canPlayerAccess(Player player) {
        // While the owner is editing, every other player is blocked, including one who already
        // finalized.
        if (ownerIsEditing) return false;
        return canClaim(player);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // ACTIVE VIEWER TRACKING  (in-memory only - not persisted to NBT)
    // ═══════════════════════════════════════════════════════════════════════

    /**
     * Records the player who opened the editor.
     */
    public void setActiveViewer(UUID viewerUUID, boolean isOwner) {
        this.activeViewerUUID = viewerUUID;
        this.ownerIsEditing = isOwner;
        // The viewer fields are not written by saveToNbt, so after a reload nobody is recorded as
        // being in the editor.
        callbacks.markDirty();
    }

    /**
     * Clears the active viewer when they leave the editor.
     * No-op if the given UUID is not the active viewer.
     */
    public void clearActiveViewer(UUID viewerUUID) {
        // The argument is the receiver, so it must not be null. A null active viewer simply fails
        // the check. A close from an earlier viewer cannot clear a newer viewer's entry.
        if (!viewerUUID.equals(activeViewerUUID)) return;
        this.activeViewerUUID = null;
        this.ownerIsEditing   = false;
        callbacks.markDirty();
    }

    public boolean hasActiveViewer() {
        return activeViewerUUID != null;
    }

    /** UUID of the player currently in the editor, or null if nobody is. */
    @Nullable
    public UUID getActiveViewerUUID() {
        return activeViewerUUID;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // PERSISTENCE
    // ═══════════════════════════════════════════════════════════════════════

    public void saveToNbt(CompoundTag tag) {
        // The key is written only when set. loadFromNbt reads a missing key as null, meaning
        // anyone may claim.
        if (finalizedByUUID != null) {
            tag.putUUID("FinalizedBy", finalizedByUUID);
        }
        tag.putBoolean("HasBeenViewed", hasBeenViewed);
        tag.putBoolean("WasDeclined", wasDeclined);
    }

    public void loadFromNbt(CompoundTag tag) {
        // "FinalizedBy" is the current key.
        // "ClaimingPlayer" is the legacy key — migrate it so older saves keep their claim record.
        if (tag.hasUUID("FinalizedBy")) {
            finalizedByUUID = tag.getUUID("FinalizedBy");
        } else if (tag.hasUUID("ClaimingPlayer")) {
            // The current key takes precedence when both keys are present.
            finalizedByUUID = tag.getUUID("ClaimingPlayer");
        } else {
            finalizedByUUID = null;
        }
        // getBoolean returns false for missing keys, so saves without these flags load as not
        // viewed and not declined.
        hasBeenViewed = tag.getBoolean("HasBeenViewed");
        wasDeclined = tag.getBoolean("WasDeclined");
    }
}
