package net.galvalor.brecher_trainers.league;

import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Owns the player-facing tier name and the one-shot tier-up chat message.
 */
public final class PlayerLeagueTier {

    private PlayerLeagueTier() {}

    /** A player's league tier: the 1-based tier number, its display name and the next tier. */
    public record TierResult(int tier, String name, int nextTier) {}

    public static int currentTier(LeaguePlayerData data) {
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        if (!cfg.leagueEnabled || cfg.tierCount <= 0) return 0;
        // Scans from the highest tier down and returns the first whose earned points, unique
        // clears and wins are all met, so a player can skip tiers. Returns a 1-based tier, or 0
        // when none is met.
        for (int i = cfg.tierCount - 1; i >= 0; i--) {
            if (data.getTotalPointsEarned() >= cfg.tierMinEarnedAt(i)
                    && data.getUniqueGymsCompleted() >= cfg.tierMinUniqueClearsAt(i)
                    && data.getBattlesWon() >= cfg.tierMinWinsAt(i)) {
                return i + 1; // 1-based
            }
        }
        return 0;
    }

    /** Computes the player's current tier, its name and the next tier. */
    public static TierResult evaluate(LeaguePlayerData data) {
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        if (!cfg.leagueEnabled || cfg.tierCount <= 0) return new TierResult(0, "", 0);
        int cur = currentTier(data);
        String name = cur >= 1 ? cfg.tierNameAt(cur) : "";
        // At the top tier the next tier equals the current one.
        int nextTier = cur < cfg.tierCount ? cur + 1 : cur;
        return new TierResult(cur, name, nextTier);
    }

    /**
     * Announce a tier-up if the player crossed into a new tier since last seen.
     * Idempotent per tier (gated on {@code highestTierNotified}).
     */
    public static void checkAndNotify(ServerPlayer player) {
        checkAndNotify(player, Services.playerData().getLeagueData(player));
    }

    /** Variant for callers that already read the player's league data. */
    public static void checkAndNotify(ServerPlayer player, LeaguePlayerData data) {
        int cur = currentTier(data);
        int marker = data.getHighestTierNotified();
        // A negative marker means no tier was seen yet. The current tier is recorded silently.
        if (marker < 0) {
            // First observation: do not retroactively announce tiers already earned.
            data.setHighestTierNotified(cur);
        } else if (cur > marker) {
            MessageHelper.sendSuccess(player, "message.brecher_trainers.tier_up",
                LeagueConfig.get().tierNameAt(cur));
            data.setHighestTierNotified(cur);
        } else if (cur < marker) {
            data.reseedHighestTierNotified(cur);
        }
    }
}
