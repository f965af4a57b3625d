/*
 * Packs a player's league point totals, gym record and tier into one payload for the Badge Box.
 * fromPlayerData gathers the counters from LeaguePlayerData, gets the tier from PlayerLeagueTier,
 * and reads the league config to set tiersEnabled. write and read share a fixed order: nine ints,
 * then the tier name, then the flag. The constructor checks only that the tier name is non-null
 * and within LeagueConfig.MAX_TIER_NAME_LENGTH; the counters are not range-checked.
 */
package net.galvalor.brecher_trainers.network.data;

import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.config.LeagueConfigSnapshot;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;

/**
 * Bounded server-to-client personal summary for the Badge Box.
 */
public record BadgeBoxPlayerStats(int currentLP, int totalEarned, int totalSpent,
                                  int totalGymsCompleted, int uniqueGymsCompleted,
                                  int gymWins, int gymLosses,
                                  int showcaseGymCompletions,
                                  int currentTier, String tierName,
                                  boolean tiersEnabled) {

    public BadgeBoxPlayerStats {
        Objects.requireNonNull(tierName, "tierName");
        if (tierName.length() > LeagueConfig.MAX_TIER_NAME_LENGTH) {
            throw new IllegalArgumentException("tier name exceeds 48");
        }
    }

    public static BadgeBoxPlayerStats fromPlayerData(LeaguePlayerData data,
                                                      int showcaseCompletions) {
        // tiersEnabled is true only when the league is enabled and at least one tier is
        // configured.
        LeagueConfigSnapshot cfg = LeagueConfig.get();
        // The evaluated tier name has to fit the length limit, or the constructor throws.
        PlayerLeagueTier.TierResult t = PlayerLeagueTier.evaluate(data);
        return new BadgeBoxPlayerStats(
                data.getLeaguePoints(),
                data.getTotalPointsEarned(),
                data.getTotalPointsSpent(),
                data.getTotalGymsCompleted(),
                data.getUniqueGymsCompleted(),
                data.getBattlesWon(),
                data.getBattlesLost(),
                showcaseCompletions,
                t.tier(), t.name(),
                cfg.leagueEnabled && cfg.getTierCount() > 0
        );
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeInt(currentLP);
        buf.writeInt(totalEarned);
        buf.writeInt(totalSpent);
        buf.writeInt(totalGymsCompleted);
        buf.writeInt(uniqueGymsCompleted);
        buf.writeInt(gymWins);
        buf.writeInt(gymLosses);
        buf.writeInt(showcaseGymCompletions);
        buf.writeInt(currentTier);
        buf.writeUtf(tierName, LeagueConfig.MAX_TIER_NAME_LENGTH);
        buf.writeBoolean(tiersEnabled);
    }

    public static BadgeBoxPlayerStats read(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the nine readInt calls fill the fields in the
        // order write sent them.
        return new BadgeBoxPlayerStats(
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt(),
                buf.readUtf(LeagueConfig.MAX_TIER_NAME_LENGTH), buf.readBoolean()
        );
    }

    /**
     * For example, 5 wins and 2 losses give "5W / 2L".
     */
    public String getFormattedRecord() {
        return gymWins + "W / " + gymLosses + "L";
    }

    /**
     * The caller supplies the total, so 3 unique gyms out of 8 gives "3/8".
     */
    public String getFormattedUnique(int totalGyms) {
        return uniqueGymsCompleted + "/" + totalGyms;
    }
}
