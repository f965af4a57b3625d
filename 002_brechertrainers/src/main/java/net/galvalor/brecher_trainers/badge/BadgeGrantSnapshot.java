/*
 * Checks and normalizes one badge grant, then converts it to and from an NBT compound. The compact
 * constructor runs on every creation path, including the one in fromNbt, so invalid data cannot
 * produce a record. It requires the core fields to be non-null, strips both names, bounds the
 * name, ID and generation values, and clamps negative timestamps to zero. fromNbt returns an empty
 * Optional instead of throwing when tags are missing or values fail these checks.
 */
package net.galvalor.brecher_trainers.badge;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Immutable, server-side description of one gym badge grant.
 */
public record BadgeGrantSnapshot(
        UUID gymUUID,
        String gymName,
        class_2960 badgeId,
        int generation,
        UUID playerUUID,
        String playerName,
        long completedAtMs,
        class_2960 leagueId
) {
    /**
     * The limit applies after stripping, so a 65-character player name throws but 64 characters is
     * accepted.
     */
    public static final int MAX_PLAYER_NAME_LENGTH = 64;

    /** Constructor that derives the league from the legacy badge ID. */
    public BadgeGrantSnapshot(UUID gymUUID, String gymName, class_2960 badgeId, int generation,
                              UUID playerUUID, String playerName, long completedAtMs) {
        // legacyLeague returns null for any badge other than the two built-in ones, so custom
        // badges built this way have a null leagueId.
        this(gymUUID, gymName, badgeId, generation, playerUUID, playerName, completedAtMs,
            BadgeLeagueNames.legacyLeague(badgeId));
    }

    public BadgeGrantSnapshot {
        // validate lets null through but throws for a league ID longer than 128 characters; the
        // other fields are checked after it.
        leagueId = BadgeLeagueNames.validate(leagueId);
        Objects.requireNonNull(gymUUID, "gymUUID");
        Objects.requireNonNull(gymName, "gymName");
        Objects.requireNonNull(badgeId, "badgeId");
        Objects.requireNonNull(playerUUID, "playerUUID");
        Objects.requireNonNull(playerName, "playerName");
        // Stripping happens before the emptiness check, so "  Ash  " is stored as "Ash" and a name
        // of only spaces is rejected as empty.
        gymName = gymName.strip();
        playerName = playerName.strip();
        if (gymName.isEmpty() || gymName.length() > 128)
            throw new IllegalArgumentException("Invalid gym name in badge grant");
        if (playerName.isEmpty() || playerName.length() > MAX_PLAYER_NAME_LENGTH)
            throw new IllegalArgumentException("Invalid player name in badge grant");
        if (badgeId.toString().length() > 256)
            throw new IllegalArgumentException("Invalid badge id in badge grant");
        if (generation < 1 || generation > 1000000)
            throw new IllegalArgumentException("Invalid badge generation " + generation);
        // A negative time such as -5 is stored as 0 rather than rejected.
        completedAtMs = Math.max(0, completedAtMs);
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_25927("GymUUID", gymUUID);
        nbt.method_10582("GymName", gymName);
        nbt.method_10582("BadgeId", badgeId.toString());
        nbt.method_10569("Generation", generation);
        nbt.method_25927("PlayerUUID", playerUUID);
        nbt.method_10582("PlayerName", playerName);
        nbt.method_10544("CompletedAt", completedAtMs);
        // A null league writes no LeagueId tag, and on reading fromNbt falls back to the built-in
        // badge mapping.
        if (leagueId != null) {
            nbt.method_10582("LeagueId", leagueId.toString());
        }
        return nbt;
    }

    public static Optional<BadgeGrantSnapshot> fromNbt(class_2487 nbt) {
        try {
            // Tag types: 8 = string, 3 = int, 4 = long
            if (!nbt.method_25928("GymUUID") || !nbt.method_25928("PlayerUUID")
                    || !nbt.method_10573("GymName", 8)
                    || !nbt.method_10573("BadgeId", 8)
                    || !nbt.method_10573("Generation", 3)
                    || !nbt.method_10573("PlayerName", 8)
                    || !nbt.method_10573("CompletedAt", 4)) {
                return Optional.empty();
            }
            class_2960 badgeId = class_2960.method_12829(nbt.method_10558("BadgeId"));
            // A null result means the stored text is not a usable ID, so the whole grant is
            // dropped.
            if (badgeId == null) return Optional.empty();
            return Optional.of(new BadgeGrantSnapshot(nbt.method_25926("GymUUID"),
                nbt.method_10558("GymName"), badgeId, nbt.method_10550("Generation"),
                nbt.method_25926("PlayerUUID"), nbt.method_10558("PlayerName"),
                nbt.method_10537("CompletedAt"),
                nbt.method_10545("LeagueId")
                    ? class_2960.method_60654(nbt.method_10558("LeagueId")) : BadgeLeagueNames.legacyLeague(badgeId)));
        } catch (RuntimeException invalid) {
            // Any runtime failure, including the constructor's validation, becomes an empty result
            // instead of reaching the caller.
            return Optional.empty();
        }
    }
}
