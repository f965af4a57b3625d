package net.galvalor.brecher_trainers.badge;

import net.galvalor.brecher_trainers.data.LeaguePlayerData;

/** Pure generation-retry decision for badge awards. */
public final class BadgeAwardDecision {
    private BadgeAwardDecision() {}

    /** Award if absent or older than the grant's generation. */
    public static boolean shouldAward(LeaguePlayerData.EarnedBadge existing, int grantGeneration) {
        // A missing record or a lower stored generation awards: stored 2 with grant 3 awards,
        // while equal generations do not.
        return existing == null || existing.generation() < grantGeneration;
    }
}
