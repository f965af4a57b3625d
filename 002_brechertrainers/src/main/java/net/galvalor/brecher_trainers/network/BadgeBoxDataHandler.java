/*
 * Builds Badge Box sync packets for server players and keeps each player's last accepted query
 * (filter, sort, page, request id, league selector, ready flag) in a concurrent map keyed by
 * player UUID. Each build reads the player's league data, reads showcase data and registered gyms
 * only when DeploymentPolicy reports world authority, turns every gym into a BadgeBoxGymData, then
 * filters, sorts and slices a page of up to 50 entries. handleRequest checks a client query for a
 * live league and a newer request id, builds the response, and only then stores the query with the
 * clamped page index before sending. sendToPlayer re-sends using the stored or initial query, and
 * cleanupPlayer and clearQueries drop the stored state.
 */
package net.galvalor.brecher_trainers.network;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.LPBudgetCalculator;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueDefinition;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Server-side handler for building Badge Box sync packets.
 */
public class BadgeBoxDataHandler {
    
    /**
     * Last accepted query per player UUID; handleRequest and sendToPlayer write it, and
     * cleanupPlayer and clearQueries remove it.
     */
    private static final Map<UUID, QueryState> QUERIES = new ConcurrentHashMap<>();

    /**
     * requestId orders a player's queries: handleRequest accepts a new one only if its id is
     * strictly greater than the stored one.
     */
    private record QueryState(
            BadgeBoxFilter filter,
            BadgeBoxSort sort,
            int pageIndex,
            long requestId,
            String leagueId,
            boolean readyOnly) {
        /**
         * Because this carries request id 1, once sendToPlayer has stored it, a client request
         * with id 1 is rejected as stale and the next one must use 2 or higher.
         */
        static QueryState initial() {
            return new QueryState(BadgeBoxFilter.ALL, BadgeBoxSort.NAME, 0, 1L, "", false);
        }
    }

    /**
     * Build a complete Badge Box sync packet for a player.
     * Uses the player's last query, or by default all gyms sorted by name, first page.
     */
    public static BadgeBoxSyncPacket buildPacket(class_3222 player) {
        // getOrDefault does not store the default, so this overload never changes QUERIES.
        return buildPacket(player, QUERIES.getOrDefault(player.method_5667(), QueryState.initial()));
    }

    private static BadgeBoxSyncPacket buildPacket(class_3222 player, QueryState query) {
        // Get the server for world-level data
        MinecraftServer server = player.method_5682();
        // The empty packet still echoes the query's filter, sort, request id and selector.
        if (server == null) {
            Constants.LOG.warn("Cannot build Badge Box packet: server is null");
            return createEmptyPacket(query);
        }

        // Get player league data
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);

        // Showcase data is only read on the world authority
        ShowcaseSavedData showcaseData = DeploymentPolicy.isWorldAuthority()
                ? ShowcaseSavedData.get(server) : null;
        // Off the world authority both showcase values stay empty: no UUID and zero remaining
        // time.
        UUID showcasedGymUUID = showcaseData == null ? null
                : showcaseData.getCurrentShowcaseGymUUID();
        long showcaseRemainingMs = showcaseData == null ? 0L
                : showcaseData.getRemainingShowcaseTime();

        
        // Calculate the player's completions of the showcased gym
        int showcaseCompletions = calculateShowcaseCompletions(player, showcasedGymUUID);
        
        // Build player stats
        BadgeBoxPlayerStats playerStats = BadgeBoxPlayerStats.fromPlayerData(playerData, showcaseCompletions);
        
        // Build gym data list (includes cooldown, league, first clear); only the world authority lists gyms
        List<BadgeBoxGymData> gymDataList = DeploymentPolicy.isWorldAuthority()
                ? buildGymDataList(player, playerData, server, showcasedGymUUID) : List.of();
        
        // Find showcased gym data
        BadgeBoxGymData showcasedGym = gymDataList.stream()
                .filter(gym -> gym.gymUUID().equals(showcasedGymUUID))
                .findFirst()
                .orElse(null);

        // Paginate with the requested filter and sort.
        Page page = paginate(gymDataList, query.filter(), query.sort(),
                query.pageIndex(), query.leagueId(), query.readyOnly());
        
        // totalGyms is the size of the full list before filtering, while page.totalMatches()
        // counts only gyms that pass the filters.
        return new BadgeBoxSyncPacket(
                playerStats,
                showcasedGym,
                showcaseRemainingMs,
                query.filter(),
                query.sort(),
                gymDataList.size(),
                page.entries(),
                page.totalMatches(),
                page.pageIndex(),
                query.requestId(),
                query.leagueId(),
                query.readyOnly()
        );
    }

    /**
     * pageIndex is the index actually served, which can be lower than the one requested.
     */
    record Page(
            List<BadgeBoxGymData> entries,
            int totalMatches,
            int pageIndex
    ) {}

    /**
     * No league restriction and no ready-only restriction.
     */
    static Page paginate(
            List<BadgeBoxGymData> gyms,
            BadgeBoxFilter filter,
            BadgeBoxSort sort,
            int pageIndex
    ) {
        return paginate(gyms, filter, sort, pageIndex, "", false);
    }

    static Page paginate(
            List<BadgeBoxGymData> gyms,
            BadgeBoxFilter filter,
            BadgeBoxSort sort,
            int pageIndex,
            String leagueId,
            boolean readyOnly
    ) {
        // Out-of-bounds indices throw rather than clamp; handleRequest catches this exception and
        // rejects the request.
        if (pageIndex < 0 || pageIndex > BadgeBoxRefreshPacket.MAX_PAGE_INDEX) {
            throw new IllegalArgumentException("Invalid Badge Box page index " + pageIndex);
        }
        // An empty leagueId matches every gym; otherwise a gym matches only if its non-null
        // leagueId's string form equals the selector, so gyms without a league are excluded.
        // readyOnly keeps gyms with no remaining cooldown, the same test as the READY_ONLY filter.
        List<BadgeBoxGymData> matches = gyms.stream()
                .filter(gym -> matchesFilter(gym, filter))
                .filter(gym -> leagueId.isEmpty() || gym.leagueId() != null
                        && leagueId.equals(gym.leagueId().toString()))
                .filter(gym -> !readyOnly || gym.gymCooldownRemainingSeconds() <= 0)
                .sorted(comparator(sort))
                .toList();

        // Pages hold 50 entries; out-of-range pages clamp to the last page
        int lastPageIndex = matches.isEmpty() ? 0 : (matches.size() - 1) / 50;
        // Example: 120 matches give last page (119 / 50) = 2, so a request for page 5 serves page
        // 2, start 100, end min(120, 150) = 120, and 20 entries. With no matches the last page is
        // 0, start and end are 0, and the page is empty.
        int effectivePageIndex = Math.min(pageIndex,lastPageIndex);
        int start;
        try {
            // Any overflow here is turned into IllegalArgumentException, so it reaches the same
            // rejection path as a bad page index.
            start = Math.multiplyExact(effectivePageIndex, 50);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Badge Box page offset overflow", e);
        }
        // Caps the final page at the number of matches.
        int end = Math.min(matches.size(), start + 50);
        // The slice is copied, so the page does not keep a view into the matches list.
        List<BadgeBoxGymData> entries = start < end
                ? List.copyOf(matches.subList(start, end))
                : List.of();
        return new Page(entries, matches.size(), effectivePageIndex);
    }

    private static boolean matchesFilter(BadgeBoxGymData gym, BadgeBoxFilter filter) {
        return switch (filter) {
            case ALL -> true;
            // TINKER and FRONTIER test the league type; READY_ONLY tests for zero or negative
            // cooldown seconds.
            case TINKER -> gym.leagueType() == LeagueType.TINKER;
            case FRONTIER -> gym.leagueType() == LeagueType.FRONTIER;
            case READY_ONLY -> gym.gymCooldownRemainingSeconds() <= 0;
        };
    }

    private static Comparator<BadgeBoxGymData> comparator(BadgeBoxSort sort) {
        // Case-insensitive name, then UUID, gives every pair of distinct gyms a fixed order, so
        // page boundaries stay stable between requests.
        Comparator<BadgeBoxGymData> tieBreak = Comparator
                .comparing(BadgeBoxGymData::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BadgeBoxGymData::gymUUID);
        return switch (sort) {
            case NAME -> tieBreak;
            // reversed() applies only to the LP key, so LP is ordered highest first while ties
            // still fall back to ascending name order.
            case LP_REWARD -> Comparator.comparingInt(BadgeBoxGymData::effectiveLP)
                    .reversed()
                    .thenComparing(tieBreak);
            // Shortest remaining cooldown comes first, and ready gyms (0 seconds) lead.
            case COOLDOWN -> Comparator.comparingLong(BadgeBoxGymData::gymCooldownRemainingSeconds)
                    .thenComparing(tieBreak);
        };
    }
    
    /**
     * Build list of all gym data for the Badge Box from the GymRegistry saved data.
     * Includes per-player cooldown, league, and first clear data.
     */
    private static List<BadgeBoxGymData> buildGymDataList(
            class_3222 player,
            LeaguePlayerData playerData,
            MinecraftServer server,
            UUID showcasedGymUUID
    ) {
        // Read from GymRegistry saved data
        GymRegistrySavedData gymRegistry = GymRegistrySavedData.get(server);
        List<GymRegistrySavedData.GymEntry> registeredGyms = gymRegistry.getRegisteredGyms();
        
        // Presized for the registry; it ends up shorter when entries fail.
        List<BadgeBoxGymData> gymDataList = new ArrayList<>(registeredGyms.size());

        for (GymRegistrySavedData.GymEntry entry : registeredGyms) {
            // A failing gym is logged and skipped so it cannot block the whole packet. Skipped
            // gyms are also left out of the totalGyms count.
            try {
                BadgeBoxGymData gymData = buildGymData(
                        entry,
                        player,
                        playerData,
                        server,
                        showcasedGymUUID
                );
                gymDataList.add(gymData);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to build gym data for {}: {}",
                        entry.gymUUID(), e.getMessage());
            }
        }

        return gymDataList;
    }

    /**
     * Build gym data using GymRegistry saved data.
     */
    private static BadgeBoxGymData buildGymData(
            GymRegistrySavedData.GymEntry entry,
            class_3222 player,
            LeaguePlayerData playerData,
            MinecraftServer server,
            UUID showcasedGymUUID
    ) {
        // Each call looks up the registry again from the server instead of receiving the instance
        // held by the caller.
        UUID gymUUID = entry.gymUUID();
        
        // Check if this is the showcased gym
        boolean isShowcased = gymUUID.equals(showcasedGymUUID);
        
        // Check if this is a first clear
        boolean isFirstClear = playerData.isFirstClear(gymUUID);
        
        // Get the player's completion count
        int playerCompletions = playerData.getGymCompletionCount(gymUUID);
        
        // Calculate the player's remaining cooldown from the GymRegistry
        GymRegistrySavedData gymRegistry = GymRegistrySavedData.get(server);
        // Remaining milliseconds for this player and gym, rounded up to whole seconds.
        long cooldownRemainingSeconds = remainingCooldownSeconds(
                gymRegistry.getRemainingCooldownMs(gymUUID, player.method_5667()));
        boolean isOnCooldown = cooldownRemainingSeconds > 0;
        
        // Get Gym League multiplier
        LeagueType leagueType = entry.gymType().getLeagueType();
        // Only FRONTIER gyms use the ranking multiplier; every other league type uses 1.0.
        float rankingMultiplier = (leagueType == LeagueType.FRONTIER)
                ? GymRankingSystem.getGymMultiplier(gymUUID, server) : 1.0f;
        // baseLP ignores both the multiplier and the showcase, while effectiveLP applies both.
        int baseLP = LPBudgetCalculator.getBaseReward(leagueType);
        
        // Calculate effective LP reward
        int effectiveLP = LPBudgetCalculator.calculateRewardPool(
                leagueType, rankingMultiplier, isShowcased);
        
        // Get owner name
        String ownerName = resolveOwnerName(entry, server);

        // Look up anchor info via the GymRegistry.
        GymRegistrySavedData.AnchorInfo anchorInfo = gymRegistry.getAnchorForGym(gymUUID);

        // Build the Badge Box data record
        boolean hasAnchor = anchorInfo != null;

        // leagueType is derived from gymType here, not stored separately on the entry.
        BadgeBoxGymData.Builder builder = BadgeBoxGymData.builder()
                .gymUUID(gymUUID)
                .displayName(entry.displayName())
                .ownerName(ownerName)
                .gymType(entry.gymType())
                .leagueId(entry.leagueId())
                .leagueType(entry.gymType().getLeagueType())
                .hasAnchor(hasAnchor)
                // Cooldown
                .isOnGymCooldown(isOnCooldown)
                .gymCooldownRemainingSeconds(cooldownRemainingSeconds)
                // Showcase
                .isShowcased(isShowcased)
                // League
                .baseLP(baseLP)
                .effectiveLP(effectiveLP)
                // First Clear
                .isFirstClear(isFirstClear)
                .playerCompletions(playerCompletions);
        
        // Add anchor teleport cost
        if (hasAnchor) {
            // Without an anchor, teleportCost is left at whatever the builder uses by default.
            builder.teleportCost(anchorInfo.teleportCost());
        }

        return builder.build();
    }
    
    /**
     * Resolve the owner's display name from the GymEntry.
     * Uses the online player list first, then the profile cache.
     */
    private static String resolveOwnerName(GymRegistrySavedData.GymEntry entry, MinecraftServer server) {
        // Lookup order is the online player list, then the server profile cache; a null owner, or
        // a miss in both, yields "Unknown".
        UUID ownerUUID = entry.ownerUUID();
        
        if (ownerUUID == null) {
            return "Unknown";
        }
        
        // Check online players first
        class_3222 onlinePlayer = server.method_3760().method_14602(ownerUUID);
        if (onlinePlayer != null) {
            return onlinePlayer.method_7334().getName();
        }
        
        // Fall back to the profile cache (for offline players)
        class_3312 profileCache = server.method_3793();
        // The cache reference is null-checked before use, and a missing profile falls through to
        // the default.
        if (profileCache != null) {
            Optional<GameProfile> profile = profileCache.method_14512(ownerUUID);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        
        return "Unknown";
    }

    /**
     * Ceiling division: 1 ms and 1000 ms give 1 second, 1001 ms gives 2, and 0 or negative gives
     * 0. Subtracting first avoids adding 999 to values near Long.MAX_VALUE.
     */
    static long remainingCooldownSeconds(long remainingMs) {
        if (remainingMs <= 0) return 0L;
        return (remainingMs - 1) / 1000L + 1L;
    }

    /**
     * Calculate how many times player has beaten the currently showcased gym.
     */
    private static int calculateShowcaseCompletions(class_3222 player, UUID showcasedGymUUID) {
        // Zero when nothing is showcased, which includes every build made off the world authority.
        if (showcasedGymUUID == null) {
            return 0;
        }
        
        // The league data is fetched again here rather than passed in from buildPacket.
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);
        return playerData.getGymCompletionCount(showcasedGymUUID);
    }
    
    /**
     * Used only when the player has no server; all player stats are zero and no showcased gym is
     * set.
     */
    private static BadgeBoxSyncPacket createEmptyPacket(QueryState query) {
        return new BadgeBoxSyncPacket(
                new BadgeBoxPlayerStats(0, 0, 0, 0, 0, 0, 0, 0, 0, "", false),
                null,
                0L,
                query.filter(),
                query.sort(),
                0,
                List.of(),
                0,
                0,
                query.requestId(),
                query.leagueId(),
                query.readyOnly()
        );
    }
    
    /**
     * Handle a page/filter refresh request from a client (C2S).
     */
    public static boolean handleRequest(class_3222 player, BadgeBoxRefreshPacket request) {
        // An empty selector skips this check; a non-empty one must name a catalog league that is
        // not retired. Failing returns false without touching the stored query.
        if (!request.leagueId().isEmpty()) {
            LeagueDefinition selected = LeagueCatalog.get(class_2960.method_60654(request.leagueId()));
            if (selected == null || selected.retired()) return false;
        }
        QueryState previous = QUERIES.get(player.method_5667());
        // Example: with stored id 7, requests 5 and 7 are rejected and 8 is accepted.
        if (previous != null && request.requestId() <= previous.requestId()) {
            Constants.LOG.debug("Rejected stale Badge Box request {} from {} (latest {})",
                    request.requestId(), player.method_5477().getString(), previous.requestId());
            return false;
        }

        QueryState candidate = new QueryState(
                request.filter(), request.sort(), request.pageIndex(), request.requestId(),
                request.leagueId(), request.readyOnly());
        // The query is stored only after the build succeeds, and it holds the clamped page from
        // the response: a request for page 9 that yields two pages stores page 1.
        try {
            BadgeBoxSyncPacket response = buildPacket(player, candidate);
            QUERIES.put(player.method_5667(), new QueryState(
                    candidate.filter(), candidate.sort(), response.pageIndex(),
                    candidate.requestId(), candidate.leagueId(), candidate.readyOnly()));
            // The state is stored before sending, so a later sendToPlayer reuses this query.
            Services.network().sendToPlayer(player, response);
            return true;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException here comes from paginate (bad index or offset overflow);
            // the stored query stays unchanged.
            Constants.LOG.warn("Rejected Badge Box request {} from {}: {}",
                    request.requestId(), player.method_5477().getString(), e.getMessage());
            return false;
        }
    }
    
    /**
     * Send current Badge Box data to a player using their last query.
     */
    public static void sendToPlayer(class_3222 player) {
        // This keeps the stored request id, so the client sees the id of its last accepted
        // request, or 1 if there is none.
        QueryState query = QUERIES.getOrDefault(player.method_5667(), QueryState.initial());
        BadgeBoxSyncPacket packet = buildPacket(player, query);
        // Also stores the initial query when none existed, which raises the bar for the client's
        // next request id.
        QUERIES.put(player.method_5667(), new QueryState(
                query.filter(), query.sort(), packet.pageIndex(), query.requestId(),
                query.leagueId(), query.readyOnly()));
        Services.network().sendToPlayer(player, packet);
    }
    
    /**
     * Clean up query state for a player.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        // Once removed, the next build uses the initial query again and any positive request id is
        // accepted.
        QUERIES.remove(playerUUID);
    }

    /**
     * Drops every player's stored query at once.
     */
    public static void clearQueries() {
        QUERIES.clear();
    }
}
