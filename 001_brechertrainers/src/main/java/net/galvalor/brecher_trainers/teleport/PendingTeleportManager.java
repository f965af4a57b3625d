package net.galvalor.brecher_trainers.teleport;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.LeagueConfig;

/**
 * Manages pending teleportation prompts.
 * 
 * <p>When a player is challenged by a trainer, they may be prompted to
 * teleport to a safe location near the gym. This manager tracks these
 * pending prompts until the player responds or times out.
 */
public class PendingTeleportManager {
    
    /**
     * Single shared instance built on the wall clock. The package-private constructor lets a
     * caller supply its own time source instead.
     */
    private static final PendingTeleportManager INSTANCE = new PendingTeleportManager();
    
    /**
     * Represents a pending teleport prompt.
     */
    public record PendingTeleport(
        UUID playerUUID,
        UUID gymUUID,
        BlockPos safePos,
        long promptedAt,
        long expiresAt,
        TeleportDecision decision
    ) {
        /**
         * Check if this prompt has timed out at the current time.
         */
        public boolean isTimedOut() {
            // Reads the wall clock directly, not the manager's time supplier, so it can disagree
            // with a manager built on a different clock.
            return isTimedOut(System.currentTimeMillis());
        }
        
        boolean isTimedOut(long currentTimeMillis) {
            // Expiry is inclusive: a prompt with expiresAt 1000 counts as timed out at exactly
            // 1000.
            return currentTimeMillis >= expiresAt;
        }
        
        /**
         * Create a new PendingTeleport with an updated decision.
         */
        public PendingTeleport withDecision(TeleportDecision newDecision) {
            return new PendingTeleport(playerUUID, gymUUID, safePos, promptedAt, expiresAt, newDecision);
        }
    }

    /**
     * Equality covers both UUIDs, so a player holds at most one prompt per gym. Registering the
     * same pair again replaces the earlier prompt.
     */
    private record PromptKey(UUID playerUUID, UUID gymUUID) {
    }
    
    /**
     * The player's decision on the teleport prompt.
     */
    public enum TeleportDecision {
        /** Player accepted the teleport */
        ACCEPTED,
        /** Player declined the teleport */
        DECLINED,
        /** Prompt timed out */
        TIMEOUT,
        /** Auto-teleport mode - treat as accepted */
        AUTO
    }
    
    // Pending prompts indexed by player/gym; a player may hold prompts for several gyms.
    private final Map<PromptKey, PendingTeleport> pending = new ConcurrentHashMap<>();
    /**
     * Names the prompt that recordDecision, resolve(UUID) and get(UUID) act on. It is the latest
     * one registered, or after that one is removed, the remaining prompt with the largest
     * promptedAt.
     */
    private final Map<UUID, PromptKey> activePromptByPlayer = new ConcurrentHashMap<>();
    private final LongSupplier currentTimeMillis;
    
    // Track last tick processed to avoid double-timeout
    private long lastProcessedGameTime = -1;
    
    private PendingTeleportManager() {
        this(System::currentTimeMillis);
    }

    PendingTeleportManager(LongSupplier currentTimeMillis) {
        this.currentTimeMillis = java.util.Objects.requireNonNull(currentTimeMillis, "currentTimeMillis");
    }
    
    public static PendingTeleportManager get() {
        return INSTANCE;
    }
    
    /**
     * Register a pending teleport prompt.
     * 
     * @param playerUUID Player being prompted
     * @param gymUUID    Gym that issued the challenge
     * @param safePos    Best safe teleport position
     */
    public void registerPrompt(UUID playerUUID, UUID gymUUID, BlockPos safePos) {
        // Converts seconds to milliseconds in long arithmetic, e.g. 30 becomes 30000.
        long timeoutMs = LeagueConfig.get().getTeleportConsentTimeoutSeconds() * 1000L;
        registerPrompt(playerUUID, gymUUID, safePos, timeoutMs);
    }
    
    /**
     * Register a pending teleport prompt with custom timeout.
     */
    public void registerPrompt(
        UUID playerUUID,
        UUID gymUUID,
        BlockPos safePos,
        long timeoutMs
    ) {
        java.util.Objects.requireNonNull(playerUUID, "playerUUID");
        java.util.Objects.requireNonNull(gymUUID, "gymUUID");
        java.util.Objects.requireNonNull(safePos, "safePos");

        long now = currentTimeMillis.getAsLong();
        // A negative timeout is clamped to 0, so the prompt is already timed out when it is
        // registered.
        long boundedTimeoutMs = Math.max(0, timeoutMs);
        // Saturates instead of overflowing. With now = 1000 and a timeout of Long.MAX_VALUE, the
        // plain sum would wrap negative and the prompt would expire at once.
        long expiresAt = boundedTimeoutMs > Long.MAX_VALUE - now
            ? Long.MAX_VALUE
            : now + boundedTimeoutMs;
        // A null decision means undecided. The timeout and decision paths only touch prompts whose
        // decision is still null.
        PendingTeleport prompt = new PendingTeleport(
            playerUUID, gymUUID, safePos, now, expiresAt, null
        );
        PromptKey key = new PromptKey(playerUUID, gymUUID);
        // Replaces any earlier prompt for the same player and gym, including a recorded decision,
        // and makes the new one active.
        pending.put(key, prompt);
        activePromptByPlayer.put(playerUUID, key);

        Constants.LOG.debug("[PendingTeleport] Registered prompt for {} at gym {}", playerUUID, gymUUID);
    }

    /**
     * Registers an already-authorized teleport that never times out.
     */
    public void registerAutomatic(UUID playerUUID, UUID gymUUID, BlockPos safePos) {
        java.util.Objects.requireNonNull(playerUUID, "playerUUID");
        java.util.Objects.requireNonNull(gymUUID, "gymUUID");
        java.util.Objects.requireNonNull(safePos, "safePos");

        long now = currentTimeMillis.getAsLong();
        PromptKey key = new PromptKey(playerUUID, gymUUID);
        // The decision is already AUTO, so recordDecision and processTimeouts leave it alone and
        // resolve never marks it TIMEOUT.
        pending.put(key, new PendingTeleport(
            playerUUID,
            gymUUID,
            safePos,
            now,
            Long.MAX_VALUE,
            TeleportDecision.AUTO
        ));
        activePromptByPlayer.put(playerUUID, key);
    }

    /**
     * Records a player's decision on their active prompt. Returns null if there is
     * no active prompt, it was already decided, or it has timed out.
     */
    public PendingTeleport recordDecision(UUID playerUUID, TeleportDecision decision) {
        java.util.Objects.requireNonNull(playerUUID, "playerUUID");
        java.util.Objects.requireNonNull(decision, "decision");

        // Only the active prompt can be decided here. The player's prompts for other gyms are
        // untouched.
        PromptKey key = activePromptByPlayer.get(playerUUID);
        if (key == null) {
            return null;
        }

        // The lambda cannot assign a local variable, so the result is passed out through this
        // reference. It stays null when the prompt is missing, already decided or timed out.
        java.util.concurrent.atomic.AtomicReference<PendingTeleport> accepted =
            new java.util.concurrent.atomic.AtomicReference<>();
        long now = currentTimeMillis.getAsLong();
        // computeIfPresent is atomic per key on ConcurrentHashMap. When two decisions race, only
        // the first one is recorded.
        pending.computeIfPresent(key, (ignored, prompt) -> {
            if (prompt.decision() != null) {
                return prompt;
            }
            if (prompt.isTimedOut(now)) {
                // The expired prompt is stamped TIMEOUT and kept in the map, while the caller gets
                // null.
                return prompt.withDecision(TeleportDecision.TIMEOUT);
            }
            PendingTeleport resolved = prompt.withDecision(decision);
            accepted.set(resolved);
            return resolved;
        });
        return accepted.get();
    }

    /**
     * Atomically resolves the player's active prompt.
     *
     * @param playerUUID Player UUID
     * @return Resolved prompt, or null if none existed
     */
    public PendingTeleport resolve(UUID playerUUID) {
        PromptKey key = activePromptByPlayer.get(playerUUID);
        return key == null ? null : resolve(key);
    }

    /**
     * Atomically resolves a specific gym prompt for a player.
     */
    public PendingTeleport resolve(UUID playerUUID, UUID gymUUID) {
        return resolve(new PromptKey(playerUUID, gymUUID));
    }

    private PendingTeleport resolve(PromptKey key) {
        // Removing first makes resolve one-shot: a second call for the same key returns null.
        PendingTeleport prompt = pending.remove(key);
        // An undecided prompt that has expired reports TIMEOUT even if processTimeouts has not run
        // yet.
        if (prompt != null && prompt.decision() == null && prompt.isTimedOut(currentTimeMillis.getAsLong())) {
            prompt = prompt.withDecision(TeleportDecision.TIMEOUT);
        }
        // The conditional remove clears the active pointer only if it still names this key.
        // Resolving a non-active gym prompt leaves the active one in place.
        if (activePromptByPlayer.remove(key.playerUUID(), key)) {
            restoreMostRecentPrompt(key.playerUUID());
        }
        return prompt;
    }
    
    /**
     * Check if a player has any pending prompt.
     * 
     * @param playerUUID Player UUID
     * @return True if there's a pending prompt
     */
    public boolean hasPending(UUID playerUUID) {
        // Decided and timed-out prompts count too, since they stay in the map until resolved or
        // cleared.
        return pending.keySet().stream().anyMatch(key -> key.playerUUID().equals(playerUUID));
    }
    
    /**
     * Get the active pending teleport for a player without removing it.
     * 
     * @param playerUUID Player UUID
     * @return The active pending teleport, or null if none exists
     */
    public PendingTeleport get(UUID playerUUID) {
        PromptKey key = activePromptByPlayer.get(playerUUID);
        if (key == null) {
            return null;
        }
        PendingTeleport prompt = pending.get(key);
        // The conditional remove lets only one caller clear a stale key. It also keeps an active
        // key that another thread has just replaced.
        if (prompt == null && activePromptByPlayer.remove(playerUUID, key)) {
            // Active key is stale; fall back to the most recent remaining prompt.
            restoreMostRecentPrompt(playerUUID);
            PromptKey restored = activePromptByPlayer.get(playerUUID);
            return restored == null ? null : pending.get(restored);
        }
        return prompt;
    }

    /**
     * Gets a specific gym prompt for a player without changing which prompt is active.
     */
    public PendingTeleport get(UUID playerUUID, UUID gymUUID) {
        return pending.get(new PromptKey(playerUUID, gymUUID));
    }

    public boolean hasPromptsForGym(UUID gymUUID) {
        return pending.keySet().stream().anyMatch(key -> key.gymUUID().equals(gymUUID));
    }
    
    /**
     * Process timeouts for all pending prompts.
     * Should be called periodically (e.g., from a server tick).
     * 
     * @param gameTime Current game time (for deduplication)
     * @return Number of prompts that timed out this call
     */
    public int processTimeouts(long gameTime) {
        // Prevent double-processing in the same tick
        if (gameTime == lastProcessedGameTime) {
            return 0;
        }
        lastProcessedGameTime = gameTime;
        
        java.util.concurrent.atomic.AtomicInteger timedOut = new java.util.concurrent.atomic.AtomicInteger();
        // Expiry is judged by the time supplier. gameTime only guards against repeated calls.
        long now = currentTimeMillis.getAsLong();

        // Iteration is weakly consistent. Recomputing each key uses its current value, so a
        // concurrent decision is not overwritten and a removed entry is skipped.
        for (Map.Entry<PromptKey, PendingTeleport> entry : pending.entrySet()) {
            pending.computeIfPresent(entry.getKey(), (key, prompt) -> {
                // Timed-out prompts are stamped, not removed. Each one is counted once, because
                // its decision is no longer null afterwards.
                if (prompt.decision() == null && prompt.isTimedOut(now)) {
                    timedOut.incrementAndGet();
                    Constants.LOG.debug("[PendingTeleport] Player {} prompt timed out for gym {}",
                        key.playerUUID(), prompt.gymUUID());
                    return prompt.withDecision(TeleportDecision.TIMEOUT);
                }
                return prompt;
            });
        }

        return timedOut.get();
    }
    
    /**
     * Clear all pending prompts for a gym.
     * 
     * @param gymUUID Gym UUID
     */
    public void clearForGym(UUID gymUUID) {
        // Removing while iterating a ConcurrentHashMap key set does not throw.
        for (PromptKey key : pending.keySet()) {
            if (!key.gymUUID().equals(gymUUID)) {
                continue;
            }
            pending.remove(key);
            if (activePromptByPlayer.remove(key.playerUUID(), key)) {
                restoreMostRecentPrompt(key.playerUUID());
            }
        }
    }
    
    /**
     * Get all players with pending prompts for a gym.
     * 
     * @param gymUUID Gym UUID
     * @return Set of player UUIDs
     */
    public Set<UUID> getPlayersWithPendingPrompts(UUID gymUUID) {
        return pending.entrySet().stream()
            .filter(entry -> entry.getKey().gymUUID().equals(gymUUID))
            .map(entry -> entry.getKey().playerUUID())
            .collect(java.util.stream.Collectors.toSet());
    }
    
    /**
     * Clear pending state for a player.
     * 
     * @param playerUUID Player UUID
     */
    public void clear(UUID playerUUID) {
        // Drops the player's prompts for every gym, so there is nothing left to restore as active.
        pending.keySet().removeIf(key -> key.playerUUID().equals(playerUUID));
        activePromptByPlayer.remove(playerUUID);
    }
    
    /**
     * Reset all state.
     */
    public void reset() {
        pending.clear();
        activePromptByPlayer.clear();
        // Lets the next processTimeouts call run even for a game time it has already seen.
        lastProcessedGameTime = -1;
    }

    /**
     * Ties on promptedAt go to whichever entry the unordered stream meets last. With no remaining
     * prompt, the player is left with no active key.
     */
    private void restoreMostRecentPrompt(UUID playerUUID) {
        pending.entrySet().stream()
            .filter(entry -> entry.getKey().playerUUID().equals(playerUUID))
            .max(Comparator.comparingLong(entry -> entry.getValue().promptedAt()))
            .ifPresent(entry -> activePromptByPlayer.put(playerUUID, entry.getKey()));
    }
}
