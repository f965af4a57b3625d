/*
 * Assembles the Badge Box sync packet for a player from their league data, the showcase state and
 * the gym registry, then filters, sorts and pages the gym list. Each player's last accepted query
 * (filter, sort, page, request id) is kept in a shared concurrent map. handleRequest accepts only
 * ids newer than the stored one, builds the packet and sends it. sendToPlayer pushes a fresh
 * packet using the stored query. Both store the page index actually served, which may be lower
 * than the one asked for, so later pushes reuse a valid page.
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

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.league.DeploymentPolicy;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.LPBudgetCalculator;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Handles data collection and synchronization for the Trainer's Badge Box.
 *
 * Gathers data from various sources and assembles it into packets for client display.
 * Includes: player stats, gym list with completion status, showcase info.
 */
public class BadgeBoxDataHandler {
    /**
     * Latest accepted query per player UUID. A missing entry means the defaults from
     * QueryState.initial() apply. An entry stays until cleanupPlayer or clearQueries removes it.
     */
    private static final Map<UUID, QueryState> QUERIES = new ConcurrentHashMap<>();

    private record QueryState(BadgeBoxFilter filter, BadgeBoxSort sort, int pageIndex, long requestId) {
        /**
         * The defaults are all gyms, sorted by name, first page, request id 1. The default is only
         * stored once sendToPlayer runs. Until then a player has no entry, and any request id is
         * accepted.
         */
        static QueryState initial() {
            return new QueryState(BadgeBoxFilter.ALL, BadgeBoxSort.NAME, 0, 1L);
        }
    }

    /**
     * Build a complete sync packet for a player using their current query state.
     */
    public static BadgeBoxSyncPacket buildPacket(ServerPlayer player) {
        // Reads the stored query but does not write it back, unlike sendToPlayer and
        // handleRequest.
        return buildPacket(player, QUERIES.getOrDefault(player.getUUID(), QueryState.initial()));
    }

    private static BadgeBoxSyncPacket buildPacket(ServerPlayer player, QueryState query) {
        MinecraftServer server = player.getServer();
        // Without a server, the packet is all zeros and empty lists. It still echoes the query's
        // filter, sort and request id, so the client can match it to its request.
        if (server == null) {
            Constants.LOG.warn("Cannot build Badge Box packet: server is null");
            return createEmptyPacket(query);
        }

        // Get player league data
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);

        // Get showcase info
        ShowcaseSavedData showcaseData = DeploymentPolicy.isWorldAuthority()
                ? ShowcaseSavedData.get(server) : null;
        // Off the world authority there is no showcase data. The showcased gym id is null and the
        // remaining time is 0, which also makes showcase completions 0.
        UUID showcasedGymUUID = showcaseData == null ? null : showcaseData.getCurrentShowcaseGymUUID();
        long showcaseRemainingMs = showcaseData == null
                ? 0L : showcaseData.getRemainingShowcaseTime();

        // Calculate showcase completions for this player (0 if no gym is showcased)
        int showcaseCompletions = calculateShowcaseCompletions(player, showcasedGymUUID);

        // Build player stats
        BadgeBoxPlayerStats playerStats = BadgeBoxPlayerStats.fromPlayerData(
                playerData, showcaseCompletions);

        // Build gym list
        List<BadgeBoxGymData> gymDataList = DeploymentPolicy.isWorldAuthority()
                ? buildGymDataList(player, playerData, server, showcasedGymUUID) : List.of();

        // Find showcased gym data
        BadgeBoxGymData showcasedGym = gymDataList.stream()
                .filter(gym -> gym.gymUUID().equals(showcasedGymUUID))
                .findFirst()
                .orElse(null);

        // Paging works on the filtered, sorted list. The showcased gym was picked from the full
        // list, so it is still sent when it falls outside the current page or filter.
        Page page = paginate(gymDataList, query.filter(), query.sort(), query.pageIndex());

        // The packet carries both counts: gymDataList.size() is every gym that built successfully,
        // while totalMatches counts only those passing the filter.
        return new BadgeBoxSyncPacket(
                playerStats, showcasedGym, showcaseRemainingMs,
                query.filter(), query.sort(), gymDataList.size(),
                page.entries(), page.totalMatches(), page.pageIndex(),
                query.requestId());
    }

    record Page(List<BadgeBoxGymData> entries, int totalMatches, int pageIndex) {}

    /**
     * Validates the page index, filters and sorts, then clamps the index to the last non-empty
     * page. Worked example, assuming a page size of 50: 120 matches gives lastPageIndex = 119 / 50
     * = 2. A request for page 5 serves page 2, with start 100 and end 120, so 20 entries. With no
     * matches, lastPageIndex is 0 and start equals end, so the page is an empty list.
     */
    static Page paginate(List<BadgeBoxGymData> gyms, BadgeBoxFilter filter, BadgeBoxSort sort, int pageIndex) {
        // This exception is the rejection signal: handleRequest catches IllegalArgumentException,
        // logs it and refuses the request.
        if (pageIndex < 0 || pageIndex > BadgeBoxRefreshPacket.MAX_PAGE_INDEX) {
            throw new IllegalArgumentException("Invalid Badge Box page index " + pageIndex);
        }
        List<BadgeBoxGymData> matches = gyms.stream()
                .filter(gym -> matchesFilter(gym, filter))
                .sorted(comparator(sort))
                .toList();
        // Pages hold 50 gyms each
        int lastPageIndex = matches.isEmpty()
                ? 0 : (matches.size() - 1) / BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE;
        int effectivePageIndex = Math.min(pageIndex, lastPageIndex);
        int start;
        try {
            // multiplyExact turns int overflow into an exception instead of a wrapped negative
            // offset. It is rethrown as IllegalArgumentException so it takes the same rejection
            // path.
            start = Math.multiplyExact(effectivePageIndex, BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Badge Box page offset overflow", e);
        }
        int end = Math.min(matches.size(), start + BadgeBoxSyncPacket.DEFAULT_PAGE_SIZE);
        // copyOf keeps the page from holding a view into the full sorted list.
        List<BadgeBoxGymData> entries = start < end
                ? List.copyOf(matches.subList(start, end))
                : List.of();
        return new Page(entries, matches.size(), effectivePageIndex);
    }

    /**
     * Cooldowns come from remainingCooldownSeconds, which never returns a negative value, so
     * READY_ONLY matches exactly the gyms with 0 seconds left.
     */
    private static boolean matchesFilter(BadgeBoxGymData gym, BadgeBoxFilter filter) {
        return switch (filter) {
            case ALL -> true;
            case TINKER -> gym.leagueType() == LeagueType.TINKER;
            case FRONTIER -> gym.leagueType() == LeagueType.FRONTIER;
            case READY_ONLY -> gym.gymCooldownRemainingSeconds() <= 0L;
        };
    }

    /**
     * Every sort ends with case-insensitive name, then UUID, giving a total order. That way equal
     * names or values keep the same order on every request, and gyms don't jump between pages.
     * LP_REWARD sorts highest first; COOLDOWN sorts shortest first, so ready gyms lead.
     */
    private static Comparator<BadgeBoxGymData> comparator(BadgeBoxSort sort) {
        Comparator<BadgeBoxGymData> tieBreak = Comparator
                .comparing(BadgeBoxGymData::displayName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(BadgeBoxGymData::gymUUID);
        return switch (sort) {
            case NAME -> tieBreak;
            case LP_REWARD -> Comparator.<BadgeBoxGymData>comparingInt(BadgeBoxGymData::effectiveLP)
                    .reversed()
                    .thenComparing(tieBreak);
            case COOLDOWN -> Comparator.<BadgeBoxGymData>comparingLong(BadgeBoxGymData::gymCooldownRemainingSeconds)
                    .thenComparing(tieBreak);
        };
    }

    /**
     * Build the list of all gym data for a player.
     */
    private static List<BadgeBoxGymData> buildGymDataList(
            ServerPlayer player,
            LeaguePlayerData playerData,
            MinecraftServer server,
            UUID showcasedGymUUID) {

        GymRegistrySavedData gymRegistry = GymRegistrySavedData.get(server);
        List<GymRegistrySavedData.GymEntry> registeredGyms = gymRegistry.getRegisteredGyms();

        List<BadgeBoxGymData> gymDataList = new ArrayList<>(registeredGyms.size());

        // A gym that throws while building is logged and left out, so one bad registry entry can't
        // blank the whole list. The list may therefore be shorter than the registry.
        for (GymRegistrySavedData.GymEntry entry : registeredGyms) {
            try {
                BadgeBoxGymData gymData = buildGymData(
                        entry, player, playerData, server, showcasedGymUUID);
                gymDataList.add(gymData);
            } catch (Exception e) {
                Constants.LOG.warn("Failed to build gym data for {}: {}",
                        entry.gymUUID(), e.getMessage());
            }
        }

        return gymDataList;
    }

    /**
     * Build data for a single gym.
     */
    private static BadgeBoxGymData buildGymData(
            GymRegistrySavedData.GymEntry entry,
            ServerPlayer player,
            LeaguePlayerData playerData,
            MinecraftServer server,
            UUID showcasedGymUUID) {

        UUID gymUUID = entry.gymUUID();
        boolean isShowcased = gymUUID.equals(showcasedGymUUID);

        // Player-specific data
        boolean isFirstClear = playerData.isFirstClear(gymUUID);
        int playerCompletions = playerData.getGymCompletionCount(gymUUID);

        // Cooldown data
        GymRegistrySavedData gymRegistry = GymRegistrySavedData.get(server);
        // Cooldown is per gym and per player, converted from milliseconds to whole seconds rounded
        // up, so any time left counts as on cooldown.
        long cooldownRemainingSeconds = remainingCooldownSeconds(
                gymRegistry.getRemainingCooldownMs(gymUUID, player.getUUID()));
        boolean isOnCooldown = cooldownRemainingSeconds > 0;

        // League type
        LeagueType leagueType = entry.gymType().getLeagueType();

        // Only FRONTIER gyms use the ranking multiplier; every other league type gets 1.0. The
        // showcase flag also feeds into the reward pool, so effectiveLP can differ from baseLP.
        float rankingMultiplier = leagueType == LeagueType.FRONTIER
                ? GymRankingSystem.getGymMultiplier(gymUUID, server) : 1.0f;
        int baseLP = LPBudgetCalculator.getBaseReward(leagueType);
        int effectiveLP = LPBudgetCalculator.calculateRewardPool(
                leagueType, rankingMultiplier, isShowcased);

        // Owner name resolution
        String ownerName = resolveOwnerName(entry, server);

        // Anchor data for teleportation
        GymRegistrySavedData.AnchorInfo anchorInfo = gymRegistry.getAnchorForGym(gymUUID);
        // teleportCost is set only when an anchor exists. Gyms without one keep whatever the
        // builder uses by default.
        boolean hasAnchor = anchorInfo != null;

        BadgeBoxGymData.Builder builder = BadgeBoxGymData.builder()
                .gymUUID(gymUUID)
                .displayName(entry.displayName())
                .ownerName(ownerName)
                .gymType(entry.gymType())
                .leagueType(entry.gymType().getLeagueType())
                .hasAnchor(hasAnchor)
                .isOnGymCooldown(isOnCooldown)
                .gymCooldownRemainingSeconds(cooldownRemainingSeconds)
                .isShowcased(isShowcased)
                .baseLP(baseLP)
                .effectiveLP(effectiveLP)
                .isFirstClear(isFirstClear)
                .playerCompletions(playerCompletions);

        if (hasAnchor) {
            builder.teleportCost(anchorInfo.teleportCost());
        }

        return builder.build();
    }

    /**
     * Resolve the owner name for a gym.
     */
    private static String resolveOwnerName(
            GymRegistrySavedData.GymEntry entry,
            MinecraftServer server) {

        // Name lookup order is the online player, then the server's profile cache. A null owner,
        // or one found in neither, shows as "Unknown".
        UUID ownerUUID = entry.ownerUUID();
        if (ownerUUID == null) {
            return "Unknown";
        }

        // Try to get online player name
        ServerPlayer owner = server.getPlayerList().getPlayer(ownerUUID);
        if (owner != null) {
            return owner.getGameProfile().getName();
        }

        // Try cached name
        GameProfileCache profileCache = server.getProfileCache();
        if (profileCache != null) {
            Optional<GameProfile> cached = profileCache.get(ownerUUID);
            if (cached.isPresent()) {
                return cached.get().getName();
            }
        }

        return "Unknown";
    }

    static long remainingCooldownSeconds(long remainingMs) {
        if (remainingMs <= 0) {
            return 0L;
        }
        // Ceiling division from milliseconds to seconds, written as (ms - 1) / 1000 + 1 so no
        // large addend can overflow. Examples: 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms gives 2
        // s. Zero or negative input gives 0.
        return ((remainingMs - 1L) / 1000L) + 1L;
    }

    /**
     * Calculate showcase completions for a player on the showcased gym.
     */
    private static int calculateShowcaseCompletions(ServerPlayer player, UUID showcasedGymUUID) {
        // A null showcase id means nothing is showcased, so there are no completions to count.
        if (showcasedGymUUID == null) {
            return 0;
        }
        LeaguePlayerData playerData = Services.playerData().getLeagueData(player);
        return playerData.getGymCompletionCount(showcasedGymUUID);
    }

    /**
     * Create an empty packet for when the server is unavailable.
     */
    private static BadgeBoxSyncPacket createEmptyPacket(QueryState query) {
        // The stats record is zero-filled with an empty string and false, and there is no
        // showcased gym. Totals, entries and page index are all zero or empty.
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
                query.requestId());
    }

    /**
     * Handle a refresh request from the client.
     */
    public static boolean handleRequest(ServerPlayer player, BadgeBoxRefreshPacket request) {
        QueryState previous = QUERIES.get(player.getUUID());
        // Request ids must strictly increase per player. For example, with 5 stored, requests 4
        // and 5 are dropped and 6 is processed. This discards replies to requests the client has
        // already superseded.
        if (previous != null && request.requestId() <= previous.requestId()) {
            Constants.LOG.debug("Rejected stale Badge Box request {} from {} (latest {})",
                    request.requestId(), player.getName().getString(), previous.requestId());
            return false;
        }
        QueryState candidate = new QueryState(
                request.filter(), request.sort(), request.pageIndex(), request.requestId());
        try {
            BadgeBoxSyncPacket response = buildPacket(player, candidate);
            // State is saved only after the packet builds without error, so a rejected request
            // leaves the previous query and id in place. The stored page index is the clamped one
            // from the response.
            QUERIES.put(player.getUUID(), new QueryState(
                    candidate.filter(), candidate.sort(),
                    response.pageIndex(), candidate.requestId()));
            Services.network().sendToPlayer(player, response);
            return true;
        } catch (IllegalArgumentException e) {
            Constants.LOG.warn("Rejected Badge Box request {} from {}: {}",
                    request.requestId(), player.getName().getString(), e.getMessage());
            return false;
        }
    }

    /**
     * Send a sync packet to a player.
     */
    public static void sendToPlayer(ServerPlayer player) {
        // Server-initiated push. It reuses the stored request id unchanged, so the client's next
        // request must still exceed it. It also creates the default entry, id 1, for a player who
        // had none.
        QueryState query = QUERIES.getOrDefault(player.getUUID(), QueryState.initial());
        BadgeBoxSyncPacket packet = buildPacket(player, query);
        QUERIES.put(player.getUUID(), new QueryState(query.filter(), query.sort(),
                packet.pageIndex(), query.requestId()));
        Services.network().sendToPlayer(player, packet);
    }

    /**
     * Clear stored query state for a player.
     */
    public static void cleanupPlayer(UUID playerUUID) {
        // Removes only this player's query. Their next packet falls back to the defaults, and any
        // request id is accepted again.
        QUERIES.remove(playerUUID);
    }

    /**
     * Clear all query state.
     */
    public static void clearQueries() {
        QUERIES.clear();
    }
}
