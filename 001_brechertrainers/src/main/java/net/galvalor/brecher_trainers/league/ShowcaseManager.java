/*
 * Chooses and tracks the showcased frontier gym, whose completions earn SHOWCASE_MULTIPLIER LP. A
 * rotation happens when ShowcaseSavedData says it is due, or on an admin request. It first prunes
 * saved showcase history down to the currently eligible gyms, then gives each eligible gym a
 * ticket weight from its completion rate and showcase history. It draws one gym in proportion to
 * those tickets, stores it and announces it to the online players. A gym is eligible when it is
 * registered with the FRONTIER league type; tickets are built only for eligible gyms that also
 * have ranking metrics. The remaining methods read the stored showcase to answer multiplier and
 * status queries.
 */
package net.galvalor.brecher_trainers.league;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.data.GlobalGymRankings;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;

/**
 * Selects and manages the showcased frontier gym, with tickets favoring
 * quality, gym variety, and long gaps since the previous showcase.
 */
public class ShowcaseManager {

    /** LP multiplier awarded by the showcased gym. */
    public static final float SHOWCASE_MULTIPLIER = 2.0f;

    /**
     * Ticket parts add up: a gym can hold at most 1 + 2 + 5 + 10 = 18 tickets and always holds at
     * least 1.
     */
    private static final float BASE_TICKETS = 1.0f;
    private static final float QUALITY_BONUS = 2.0f;
    private static final float NOT_RECENT_BONUS = 5.0f;
    private static final float BAD_LUCK_PER_DAY = 0.5f;
    private static final float BAD_LUCK_CAP = 10.0f;
    private static final float QUALITY_THRESHOLD = 0.5f;

    private ShowcaseManager() {}

    /**
     * Checks if rotation is needed and performs it.
     * Stale showcase tracking is pruned before a new gym is selected.
     */
    public static void checkAndRotate(MinecraftServer server) {
        ShowcaseSavedData data = ShowcaseSavedData.get(server);

        // If no gym is eligible, nothing is stored or broadcast, and the previous showcase stays
        // recorded.
        if (data.shouldRotate()) {
            UUID previousShowcase = data.getCurrentShowcaseGymUUID();
            // Pruning runs before selection so history for removed or non-frontier gyms is gone
            // before the weights read it.
            pruneStaleShowcaseTracking(server);
            UUID newShowcase = selectNextShowcase(server);

            if (newShowcase != null) {
                data.setShowcasedGym(newShowcase);
                broadcastShowcaseChange(server, newShowcase);
                Constants.LOG.info("[ShowcaseManager] Rotated showcase from {} to {}",
                        previousShowcase, newShowcase);
            }
        }
    }

    /**
     * Removes showcase history for gym UUIDs that no longer belong to eligible frontier gyms.
     */
    public static int pruneStaleShowcaseTracking(MinecraftServer server) {
        ShowcaseSavedData showcaseData = ShowcaseSavedData.get(server);

        return showcaseData.pruneStaleGyms(getEligibleGymIds(server));
    }

    /**
     * Selects the next showcase gym via weighted random selection.
     * Gyms with a high completion rate that haven't been showcased recently have better odds.
     *
     * @return The selected gym UUID, or null if no eligible gyms
     */
    public static UUID selectNextShowcase(MinecraftServer server) {
        Map<UUID, Float> tickets = calculateTickets(server);

        if (tickets.isEmpty()) {
            Constants.LOG.debug("[ShowcaseManager] No eligible gyms for showcase");
            return null;
        }

        // Exclude the current showcase when alternatives exist.
        ShowcaseSavedData data = ShowcaseSavedData.get(server);
        UUID currentShowcase = data.getCurrentShowcaseGymUUID();
        // Removing the current gym only when others remain means a lone eligible gym can be
        // showcased again. If the current gym is not in the map, the removal changes nothing.
        if (currentShowcase != null && tickets.size() > 1) {
            tickets.remove(currentShowcase);
        }

        float totalTickets = tickets.values().stream().reduce(0f, Float::sum);
        // A non-positive total would break the weighted draw, so the code falls back to a uniform
        // pick among the candidates.
        if (totalTickets <= 0) {
            List<UUID> gymList = new ArrayList<>(tickets.keySet());
            return gymList.get(ThreadLocalRandom.current().nextInt(gymList.size()));
        }

        // Weighted draw example: with A = 8 and B = 3 the total is 11. A roll of 5.2 lands within
        // A's cumulative 8 and a roll of 9.0 lands in B's range up to 11. HashMap iteration order
        // changes which range comes first but not the odds.
        float random = ThreadLocalRandom.current().nextFloat() * totalTickets;
        float cumulative = 0;

        for (Map.Entry<UUID, Float> entry : tickets.entrySet()) {
            cumulative += entry.getValue();
            if (random <= cumulative) {
                return entry.getKey();
            }
        }

        // Fallback to first entry (shouldn't reach here)
        return tickets.keySet().iterator().next();
    }

    /**
     * Calculates ticket weights for all frontier gyms.
     *
     * @return Map of gym UUID to ticket weight (higher = better odds)
     */
    public static Map<UUID, Float> calculateTickets(MinecraftServer server) {
        Map<UUID, Float> tickets = new HashMap<>();

        GlobalGymRankings rankings = GlobalGymRankings.get(server);
        ShowcaseSavedData showcaseData = ShowcaseSavedData.get(server);

        Map<UUID, GymMetrics> allMetrics = rankings.getAllMetrics();
        Set<UUID> eligibleGymIds = getEligibleGymIds(server);

        // The loop iterates over ranking metrics, so a registered frontier gym with no metrics
        // entry receives no tickets.
        for (Map.Entry<UUID, GymMetrics> entry : allMetrics.entrySet()) {
            UUID gymUUID = entry.getKey();
            if (!eligibleGymIds.contains(gymUUID)) {
                continue;
            }
            GymMetrics metrics = entry.getValue();

            tickets.put(gymUUID, calculateTicketWeight(
                    metrics.completionRate(),
                    showcaseData.wasShowcasedRecently(gymUUID),
                    showcaseData.getDaysSinceShowcased(gymUUID)
            ));
        }

        return tickets;
    }

    /**
     * Example: a completion rate of 0.7, not recent and 30 days since the last showcase gives 1 +
     * 2 + 5 + min(15, 10) = 18. A rate of exactly 0.5 or NaN earns no quality bonus, and negative
     * day counts are treated as 0.
     */
    static float calculateTicketWeight(float completionRate, boolean showcasedRecently, int daysSinceShowcased) {
        float tickets = BASE_TICKETS;

        // Quality bonus - strong completion
        if (Float.isFinite(completionRate) && completionRate > QUALITY_THRESHOLD) {
            tickets += QUALITY_BONUS;
        }

        // Not recently showcased bonus
        if (!showcasedRecently) {
            tickets += NOT_RECENT_BONUS;
        }

        // Bad luck bonus - more tickets the longer it's been since this gym was showcased.
        float badLuckBonus = Math.min(Math.max(0, daysSinceShowcased) * BAD_LUCK_PER_DAY, BAD_LUCK_CAP);
        tickets += badLuckBonus;

        return tickets;
    }

    /**
     * The set is rebuilt from the registry on every call; nothing is cached between calls.
     */
    private static Set<UUID> getEligibleGymIds(MinecraftServer server) {
        Set<UUID> eligible = new HashSet<>();
        for (GymRegistrySavedData.GymEntry gym : GymRegistrySavedData.get(server).getRegisteredGyms()) {
            if (gym.gymType().getLeagueType() == LeagueType.FRONTIER) {
                eligible.add(gym.gymUUID());
            }
        }
        return eligible;
    }

    private static boolean isEligibleGym(UUID gymUUID, MinecraftServer server) {
        // A null UUID is rejected here before the registry lookup.
        return gymUUID != null && getEligibleGymIds(server).contains(gymUUID);
    }

    /**
     * Checks if a gym is currently showcased.
     */
    public static boolean isShowcased(UUID gymUUID, MinecraftServer server) {
        // With no server the gym is never showcased, so getShowcaseMultiplier returns 1.0.
        if (server == null) return false;
        ShowcaseSavedData data = ShowcaseSavedData.get(server);
        return data.isShowcased(gymUUID);
    }

    /**
     * Returns the LP multiplier for a completion.
     */
    public static float getShowcaseMultiplier(UUID gymUUID, MinecraftServer server) {
        if (isShowcased(gymUUID, server)) {
            return SHOWCASE_MULTIPLIER;
        }
        return 1.0f;
    }

    /**
     * Broadcasts showcase change to all players.
     */
    private static void broadcastShowcaseChange(MinecraftServer server, UUID newGym) {
        if (newGym == null) return;

        String gymName = getGymDisplayName(server, newGym);

        // The "2x LP" text is a literal and matches SHOWCASE_MULTIPLIER only while that constant
        // stays 2.0.
        Component message = Component.literal("")
                .append(Component.literal("[Gym Showcase] ").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(gymName).withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD))
                .append(Component.literal(" is today's featured gym and awards ").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal("2x LP").withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD))
                .append(Component.literal("!").withStyle(ChatFormatting.YELLOW));

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Forces a specific showcase (admin command).
     */
    public static boolean forceSetShowcase(UUID gymUUID, MinecraftServer server) {
        // Only registered frontier gyms can be forced. The refusal is logged and reported as false
        // without touching saved data.
        if (!isEligibleGym(gymUUID, server)) {
            Constants.LOG.warn("[ShowcaseManager] Refused to showcase ineligible gym {}", gymUUID);
            return false;
        }

        ShowcaseSavedData data = ShowcaseSavedData.get(server);
        // A forced showcase skips the ticket draw and the exclusion of the current gym, so it can
        // re-set the gym already showcased.
        data.setShowcasedGym(gymUUID);
        broadcastShowcaseChange(server, gymUUID);

        Constants.LOG.info("[ShowcaseManager] Admin forced showcase to {}", gymUUID);
        return true;
    }

    /**
     * Forces rotation (admin command).
     */
    public static UUID forceRotate(MinecraftServer server) {
        ShowcaseSavedData data = ShowcaseSavedData.get(server);

        UUID previous = data.getCurrentShowcaseGymUUID();
        // Unlike checkAndRotate this ignores shouldRotate, and it logs and returns null when no
        // eligible gym exists.
        pruneStaleShowcaseTracking(server);
        UUID newShowcase = selectNextShowcase(server);

        if (newShowcase != null) {
            data.setShowcasedGym(newShowcase);
            broadcastShowcaseChange(server, newShowcase);
        }

        Constants.LOG.info("[ShowcaseManager] Admin forced rotation from {} to {}", previous, newShowcase);
        return newShowcase;
    }

    /**
     * Gets the current showcase info for display.
     */
    public static Component getShowcaseInfo(MinecraftServer server) {
        ShowcaseSavedData data = ShowcaseSavedData.get(server);
        UUID currentGym = data.getCurrentShowcaseGymUUID();

        if (currentGym == null) {
            return Component.literal("No gym is currently showcased.")
                    .withStyle(ChatFormatting.GRAY);
        }

        long remainingMs = data.getRemainingShowcaseTime();
        // Example: 9,000,000 ms remaining shows as 2h 30m; leftover seconds are dropped.
        long hours = remainingMs / (1000 * 60 * 60);
        long minutes = (remainingMs / (1000 * 60)) % 60;

        return Component.literal("")
                .append(Component.literal("[Showcase] ").withStyle(ChatFormatting.GOLD))
                .append(Component.literal(getGymDisplayName(server, currentGym)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(String.format(" | Time remaining: %dh %dm", hours, minutes))
                        .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Gets display name for a gym.
     */
    private static String getGymDisplayName(MinecraftServer server, UUID gymUUID) {
        GymRegistrySavedData.GymEntry entry = GymRegistrySavedData.get(server).getGym(gymUUID);
        if (entry != null && entry.displayName() != null && !entry.displayName().isBlank()) {
            return entry.displayName();
        }
        // Without a usable display name the gym shows as the first 8 characters of its UUID
        // followed by "...".
        return gymUUID.toString().substring(0, 8) + "...";
    }
}
