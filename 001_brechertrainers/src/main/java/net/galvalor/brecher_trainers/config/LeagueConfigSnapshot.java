/*
 * Holds an immutable copy of the league settings taken from a LeagueConfig at construction,
 * covering eligibility minimums, reward multipliers, cooldowns, teleport and auto-reset options,
 * and a tier ladder. Tier thresholds and names live in private arrays that are exposed only
 * through indexed accessors or fresh copies, so callers can never change the snapshot.
 * tierCatalogHash builds a length-prefixed canonical string from the schema version, catalog
 * identity, enabled flag and each tier, then digests it with SHA-256. acceptsPreviousCatalog
 * compares a player's stored hash against a single configured prior hash.
 */
package net.galvalor.brecher_trainers.config;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Immutable view of operator league settings.
 */
public final class LeagueConfigSnapshot {

    public final int schemaVersion;
    public final DeploymentMode deploymentMode;
    public final String catalogIdentity;
    public final String acceptedPreviousCatalogHash;

    public final boolean leagueEnabled;
    public final int minTrainers;
    public final int minPokemon;
    public final int minAverageLevel;
    public final int minUniqueSpecies;
    public final boolean requireLeader;

    public final double firstClearMultiplier;
    public final double creatorDividend;
    public final double maxMultiplier;
    public final int tinkerBaseReward;
    public final int frontierBaseReward;
    public final double frontierMinMultiplier;
    public final double frontierMaxMultiplier;

    public final float topTierMultiplier;
    public final float upperMidMultiplier;
    public final float middleMultiplier;
    public final float lowerMidMultiplier;
    public final float bottomTierMultiplier;

    public final int sessionTimeoutMinutes;
    public final int maxLPPerHourPerGym;
    public final int cooldownRegisteredHours;
    public final int cooldownSanctionedHours;
    public final int speedClearThresholdSeconds;
    public final int lowQualityThresholdSeconds;

    public final int defaultTeleportCost;
    public final int defaultTeleportCooldownMinutes;
    public final int gymAutoResetMinutes;
    public final int gymIdleTimeoutMinutes;
    public final boolean autoResetOnCompletion;
    public final boolean autoResetOnIdle;
    public final boolean autoResetTeleportEnabled;
    public final boolean teleportRequireConsent;
    public final int teleportConsentTimeoutSeconds;
    public final int autoResetWarningSeconds;

    public final int tierCount;
    private final int[] tierMinEarned;
    private final int[] tierMinUniqueClears;
    private final int[] tierMinWins;
    private final String[] tierNames;

    /**
     * Package-private, so snapshots are only built from a LeagueConfig in this package; scalar
     * fields are read once, and each array is copied so that later edits to the source config
     * never reach this snapshot.
     */
    LeagueConfigSnapshot(LeagueConfig source) {
        schemaVersion = source.schemaVersion;
        deploymentMode = source.deploymentMode;
        catalogIdentity = source.catalogIdentity;
        acceptedPreviousCatalogHash = source.acceptedPreviousCatalogHash;
        leagueEnabled = source.leagueEnabled;
        minTrainers = source.minTrainers;
        minPokemon = source.minPokemon;
        minAverageLevel = source.minAverageLevel;
        minUniqueSpecies = source.minUniqueSpecies;
        requireLeader = source.requireLeader;
        firstClearMultiplier = source.firstClearMultiplier;
        creatorDividend = source.creatorDividend;
        maxMultiplier = source.maxMultiplier;
        tinkerBaseReward = source.tinkerBaseReward;
        frontierBaseReward = source.frontierBaseReward;
        frontierMinMultiplier = source.frontierMinMultiplier;
        frontierMaxMultiplier = source.frontierMaxMultiplier;
        topTierMultiplier = source.topTierMultiplier;
        upperMidMultiplier = source.upperMidMultiplier;
        middleMultiplier = source.middleMultiplier;
        lowerMidMultiplier = source.lowerMidMultiplier;
        bottomTierMultiplier = source.bottomTierMultiplier;
        sessionTimeoutMinutes = source.sessionTimeoutMinutes;
        maxLPPerHourPerGym = source.maxLPPerHourPerGym;
        cooldownRegisteredHours = source.cooldownRegisteredHours;
        cooldownSanctionedHours = source.cooldownSanctionedHours;
        speedClearThresholdSeconds = source.speedClearThresholdSeconds;
        lowQualityThresholdSeconds = source.lowQualityThresholdSeconds;
        defaultTeleportCost = source.defaultTeleportCost;
        defaultTeleportCooldownMinutes = source.defaultTeleportCooldownMinutes;
        gymAutoResetMinutes = source.gymAutoResetMinutes;
        gymIdleTimeoutMinutes = source.gymIdleTimeoutMinutes;
        autoResetOnCompletion = source.autoResetOnCompletion;
        autoResetOnIdle = source.autoResetOnIdle;
        autoResetTeleportEnabled = source.autoResetTeleportEnabled;
        teleportRequireConsent = source.teleportRequireConsent;
        teleportConsentTimeoutSeconds = source.teleportConsentTimeoutSeconds;
        autoResetWarningSeconds = source.autoResetWarningSeconds;
        // tierCount is copied separately from the array lengths, and tierCatalogHash indexes every
        // array from 0 to tierCount - 1, so each array must hold at least tierCount entries or
        // hashing throws ArrayIndexOutOfBoundsException.
        tierCount = source.tierCount;
        tierMinEarned = Arrays.copyOf(source.tierMinEarned, source.tierMinEarned.length);
        tierMinUniqueClears = Arrays.copyOf(source.tierMinUniqueClears, source.tierMinUniqueClears.length);
        tierMinWins = Arrays.copyOf(source.tierMinWins, source.tierMinWins.length);
        // The source array is named tierName, while the field here is tierNames.
        tierNames = Arrays.copyOf(source.tierName, source.tierName.length);
    }

    public int getTierCount() { return tierCount; }

    public int getGymAutoResetMinutes() { return gymAutoResetMinutes; }

    public int getGymIdleTimeoutMinutes() { return gymIdleTimeoutMinutes; }

    public boolean isAutoResetOnCompletion() { return autoResetOnCompletion; }

    public boolean isAutoResetOnIdle() { return autoResetOnIdle; }

    public boolean isAutoResetTeleportEnabled() { return autoResetTeleportEnabled; }

    public boolean isTeleportRequireConsent() { return teleportRequireConsent; }

    public int getTeleportConsentTimeoutSeconds() { return teleportConsentTimeoutSeconds; }

    public int getAutoResetWarningSeconds() { return autoResetWarningSeconds; }

    /**
     * These three accessors take a zero-based index with no bounds check, so an index outside the
     * arrays throws ArrayIndexOutOfBoundsException.
     */
    public int tierMinEarnedAt(int zeroBased) { return tierMinEarned[zeroBased]; }

    public int tierMinUniqueClearsAt(int zeroBased) { return tierMinUniqueClears[zeroBased]; }

    public int tierMinWinsAt(int zeroBased) { return tierMinWins[zeroBased]; }

    /**
     * Each array getter returns a new copy, so callers that modify the result leave the snapshot
     * unchanged.
     */
    public int[] tierMinEarned() { return Arrays.copyOf(tierMinEarned, tierMinEarned.length); }

    public int[] tierMinUniqueClears() { return Arrays.copyOf(tierMinUniqueClears, tierMinUniqueClears.length); }

    public int[] tierMinWins() { return Arrays.copyOf(tierMinWins, tierMinWins.length); }

    public String[] tierNames() { return Arrays.copyOf(tierNames, tierNames.length); }

    /**
     * Takes a one-based tier number: tierNameAt(1) returns tierNames[0], while 0, negative values
     * and values past the array length all return an empty string.
     */
    public String tierNameAt(int oneBased) {
        return oneBased > 0 && oneBased <= tierNames.length ? tierNames[oneBased - 1] : "";
    }

    /** Canonical, deterministic SHA-256 identity of the tier ladder. */
    public String tierCatalogHash() {
        // Every value is written as its length, a colon and the text, so field boundaries cannot
        // be confused: "ab" followed by "c" gives "2:ab1:c", but "a" followed by "bc" gives
        // "1:a2:bc".
        StringBuilder canonical = new StringBuilder();
        append(canonical, Integer.toString(schemaVersion));
        append(canonical, catalogIdentity);
        append(canonical, Boolean.toString(leagueEnabled));
        append(canonical, Integer.toString(tierCount));
        // Only the first tierCount tiers are hashed, and reward, cooldown, teleport and deployment
        // settings are left out, so changing any of those leaves the hash the same.
        for (int i = 0; i < tierCount; i++) {
            append(canonical, Integer.toString(tierMinEarned[i]));
            append(canonical, Integer.toString(tierMinUniqueClears[i]));
            append(canonical, Integer.toString(tierMinWins[i]));
            append(canonical, tierNames[i]);
        }
        try {
            // HexFormat.of() produces lowercase hex, so the result is always 64 lowercase
            // characters, and two equal ladders always give equal strings.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch only guards the
            // checked exception.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    /** Accepts exactly one configured prior ladder hash for the same schema version. */
    public boolean acceptsPreviousCatalog(int playerSchemaVersion, String playerHash) {
        // All three conditions must hold: the schema versions must match, the configured hash must
        // be non-empty (an empty string turns the feature off), and the strings must be equal,
        // which is false when playerHash is null.
        return playerSchemaVersion == schemaVersion
                && !acceptedPreviousCatalogHash.isEmpty()
                && acceptedPreviousCatalogHash.equals(playerHash);
    }

    /**
     * Appends one field in the length-prefixed form used by tierCatalogHash; for example, "Gold"
     * becomes "4:Gold".
     */
    private static void append(StringBuilder target, String value) {
        target.append(value.length()).append(':').append(value);
    }

    /** Whether the deployment mode owns the world state. */
    public boolean ownsWorldState() {
        // Delegates to the DeploymentMode captured at construction.
        return deploymentMode.ownsWorldState();
    }
}
