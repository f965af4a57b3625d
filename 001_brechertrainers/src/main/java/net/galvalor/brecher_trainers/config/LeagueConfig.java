/*
 * Reads league.yaml with a small line parser that accepts flat `key: value` pairs, quoted strings
 * and comments. `fromMap` turns the parsed map into a mutable `LeagueConfig`, and `validateKeys`
 * plus `validationErrors` collect every key and value problem before anything is installed.
 * Startup `load` and live `reload` both go through the synchronized `install`. It writes default
 * or migrated files atomically, rejects unsafe live changes, and only then publishes a
 * `LeagueConfigSnapshot` in the volatile `INSTANCE` that `get()` returns. Every failure is
 * returned as a `ReloadResult` that carries the snapshot still in force; `load` turns such a
 * result into an exception.
 */
package net.galvalor.brecher_trainers.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.galvalor.brecher_trainers.Constants;

/**
 * Configuration for the League System, read from and written to league.yaml.
 */
public class LeagueConfig {
    /**
     * Files whose schema is lower than this are migrated: `install` backs them up and rewrites
     * them. Files whose schema is higher are rejected outright. A file with no `schema_version`
     * key is treated as schema 1.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;

    /**
     * Every top-level key that `validateKeys` accepts without the tier pattern; any other non-tier
     * key is reported as "unknown setting". The set includes the retired keys, which
     * `warnRetiredSettings` only warns about and `fromMap` never reads. It also includes
     * `base_reward_registered` and `base_reward_sanctioned`, which `fromMap` uses as fallbacks for
     * the frontier and tinker base rewards.
     */
    private static final Set<String> FIXED_KEYS = Set.of(
            "schema_version", "deployment_mode", "catalog_identity",
            "accepted_previous_catalog_hash", "league_enabled", "min_trainers",
            "min_pokemon", "min_average_level", "min_unique_species",
            "require_leader", "first_clear_multiplier", "creator_dividend",
            "max_multiplier", "tinker_base_reward", "frontier_base_reward",
            "base_reward_registered", "base_reward_sanctioned",
            "frontier_min_multiplier", "frontier_max_multiplier",
            "top_tier_multiplier", "upper_mid_multiplier",
            "middle_multiplier", "lower_mid_multiplier",
            "bottom_tier_multiplier", "session_timeout_minutes",
            "max_lp_per_hour_per_gym", "cooldown_registered_hours",
            "cooldown_sanctioned_hours", "speed_clear_threshold_seconds",
            "low_quality_threshold_seconds", "default_teleport_cost",
            "default_teleport_cooldown_minutes", "gym_auto_reset_minutes",
            "gym_idle_timeout_minutes", "auto_reset_on_completion",
            "auto_reset_on_idle", "auto_reset_teleport_enabled",
            "teleport_require_consent", "teleport_consent_timeout_seconds",
            "auto_reset_warning_seconds", "tier_count", "frontier_auto_enroll",
            "frontier_min_trainers", "completion_trigger_search_radius",
            "settle_sessions_on_logout");
    /**
     * Applied with `matches()`, so the whole key must fit. Group 1 is the digit run and group 2 is
     * the field, e.g. `tier_3_min_wins` gives index "3" and field "min_wins". `validateKeys` then
     * checks that index for leading zeroes and for its range.
     */
    private static final Pattern TIER_KEY = Pattern.compile(
            "tier_(\\d+)_(min_earned|min_unique_clears|min_wins|name)");

    /**
     * The snapshot currently in force. It is volatile so reader threads see a newly installed
     * snapshot without locking. It is only assigned inside the synchronized `install` or inside
     * `get()`'s double-checked block.
     */
    private static volatile LeagueConfigSnapshot INSTANCE;
    /**
     * Becomes true only once `install` has put a file-backed or freshly written default snapshot
     * in place. A lazy default created by `get()` leaves it false, so `validateLiveTransition`
     * does not treat that default as an installed configuration.
     */
    private static volatile boolean loaded = false;

    // ==================== General Settings ====================
    int schemaVersion = CURRENT_SCHEMA_VERSION;
    /**
     * Set to null by `fromMap` when the file's value cannot be parsed, so the problem is reported
     * by `validationErrors` along with the other errors instead of aborting parsing.
     */
    DeploymentMode deploymentMode = DeploymentMode.STANDALONE;
    /**
     * `validationErrors` rejects the literal "default" in proxy modes, so proxy deployments must
     * name their catalog explicitly.
     */
    String catalogIdentity = "default";
    /**
     * Empty means no hash is accepted. Otherwise `fromMap` lowercases it and `validationErrors`
     * requires exactly 8 or 64 lowercase hex characters.
     */
    String acceptedPreviousCatalogHash = "";
    public boolean leagueEnabled = true;

    // ==================== Registration Requirements ====================
    public int minTrainers = 2;
    /**
     * `validationErrors` bounds these inclusively: trainers 1..10000, Pokemon 1..100000, average
     * level 1..100, and unique species 1..100000.
     */
    public int minPokemon = 12;
    public int minAverageLevel = 30;
    public int minUniqueSpecies = 8;
    public boolean requireLeader = true;

    // ==================== Rewards ====================
    public double firstClearMultiplier = 2.0;
    /**
     * Validated as finite and within 0..0.5, so the default of 0.10 sits well inside the allowed
     * band.
     */
    public double creatorDividend = 0.10;
    /**
     * Validated as finite and within 1..100; a cap below 1 is rejected.
     */
    public double maxMultiplier = 5.0;

    // ==================== League-Specific Settings ====================
    /** Fixed base LP for Tinker's League gyms (official league) */
    public int tinkerBaseReward = 1000;

    /** Base LP for Frontier gyms (unofficial league) */
    public int frontierBaseReward = 100;

    /** Minimum allowed unofficial league multiplier. */
    public double frontierMinMultiplier = 0.8;

    /** Maximum allowed unofficial league multiplier. */
    public double frontierMaxMultiplier = 1.2;

    /** Percentile tier multipliers for unofficial gyms (20% brackets) */
    public float topTierMultiplier = 1.2f;     // Top 20% (percentile 0.8-1.0)
    public float upperMidMultiplier = 1.1f;    // Upper-mid (percentile 0.6-0.8)
    public float middleMultiplier = 1.0f;      // Middle (percentile 0.4-0.6)
    public float lowerMidMultiplier = 0.9f;    // Lower-mid (percentile 0.2-0.4)
    public float bottomTierMultiplier = 0.8f;  // Bottom 20% (percentile 0.0-0.2)

    // ==================== Session Settings ====================
    public int sessionTimeoutMinutes = 30;
    /**
     * Must be within 0..10000 inclusive.
     */
    public int maxLPPerHourPerGym = 500;

    // ==================== Cooldowns (hours) ====================
    public int cooldownRegisteredHours = 12;
    /**
     * Both cooldowns are bounded to 0..168 hours, so this default already sits at the maximum.
     */
    public int cooldownSanctionedHours = 168; // 1 week

    // ==================== Anti-Exploit ====================
    public int speedClearThresholdSeconds = 60;
    /**
     * Both thresholds only need to be non-negative; validation does not require this one to be
     * above the speed-clear threshold.
     */
    public int lowQualityThresholdSeconds = 120;

    // ==================== Teleportation ====================
    public int defaultTeleportCost = 10;
    /**
     * Cost and cooldown accept any non-negative int.
     */
    public int defaultTeleportCooldownMinutes = 5;

    // ==================== Auto-Reset ====================
    public int gymAutoResetMinutes = 15;
    /**
     * Both auto-reset durations are bounded to 0..1440 minutes.
     */
    public int gymIdleTimeoutMinutes = 30;
    public boolean autoResetOnCompletion = true;
    public boolean autoResetOnIdle = true;

    // ==================== Teleport Safety ====================
    public boolean autoResetTeleportEnabled = true;
    public boolean teleportRequireConsent = true;
    /**
     * Must be within 10..120 seconds, and the warning time within 5..60 seconds; a file outside
     * either range fails validation.
     */
    public int teleportConsentTimeoutSeconds = 30;
    public int autoResetWarningSeconds = 10;

    // ==================== Player Tiers ====================
    /** Maximum number of progression tiers an operator may configure. */
    public static final int MAX_TIERS = 10;
    /** Display/storage boundary for operator-defined tier names. */
    public static final int MAX_TIER_NAME_LENGTH = 48;

    /** Number of tiers configured, 0..{@link #MAX_TIERS}. */
    public int tierCount = 0;

    /** Per-tier minimum lifetime LP earned (0-based index). {@code [tierCount]}. */
    public int[] tierMinEarned = new int[0];
    /** Per-tier minimum unique gym clears. {@code [tierCount]}. */
    public int[] tierMinUniqueClears = new int[0];
    /** Per-tier minimum total wins. {@code [tierCount]}. */
    public int[] tierMinWins = new int[0];
    /** Per-tier display name. {@code [tierCount]}. */
    public String[] tierName = new String[0];

    // ==================== Accessors ====================

    public int getGymAutoResetMinutes() {
        return gymAutoResetMinutes;
    }

    public int getGymIdleTimeoutMinutes() {
        return gymIdleTimeoutMinutes;
    }

    public boolean isAutoResetOnCompletion() {
        return autoResetOnCompletion;
    }

    public boolean isAutoResetOnIdle() {
        return autoResetOnIdle;
    }

    public boolean isAutoResetTeleportEnabled() {
        return autoResetTeleportEnabled;
    }

    public boolean isTeleportRequireConsent() {
        return teleportRequireConsent;
    }

    public int getTeleportConsentTimeoutSeconds() {
        return teleportConsentTimeoutSeconds;
    }

    public int getAutoResetWarningSeconds() {
        return autoResetWarningSeconds;
    }

    public int getTierCount() {
        return tierCount;
    }

    /**
     * Uses a 1-based index and returns an empty string instead of throwing when out of range. With
     * three tiers, indexes 1..3 return names, while 0 or 4 return "".
     */
    public String tierNameAt(int idx1Based) {
        return (idx1Based > 0 && idx1Based <= tierName.length) ? tierName[idx1Based - 1] : "";
    }

    // ==================== Singleton & File I/O ====================

    private LeagueConfig() {
    }

    /**
     * Returns the immutable installed league configuration snapshot.
     * Returns a default instance if not yet loaded.
     */
    public static LeagueConfigSnapshot get() {
        // Double-checked lazy creation of a default snapshot, which is correct because `INSTANCE`
        // is volatile. This path does not set `loaded`, so `isLoaded()` stays false until
        // `install` succeeds.
        if (INSTANCE == null) {
            synchronized (LeagueConfig.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LeagueConfigSnapshot(new LeagueConfig());
                }
            }
        }
        return INSTANCE;
    }

    /** Returns true if config has been explicitly loaded from disk. */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads league configuration from the given config directory, migrating
     * older schemas to the current one. Throws if the config cannot be installed.
     */
    public static ReloadResult load(Path configDir) {
        // Runs with `startup` set to true, which skips every live-transition check; the
        // online-players flag is therefore irrelevant here.
        ReloadResult result = install(configDir, true, false);
        if (!result.installed()) {
            // On failure nothing new was installed, and the caller receives the result's summary
            // as the exception message.
            throw new IllegalStateException(result.summary());
        }
        return result;
    }

    /**
     * Validates and installs league.yaml. Any fatal error leaves the previous
     * snapshot in force. Players are assumed to be online, so proxy catalog
     * changes are rejected.
     */
    public static ReloadResult reload(Path configDir) {
        // Passes true for online players, so a proxy-mode reload that changes the tier catalog
        // hash is always refused through this overload.
        return install(configDir, false, true);
    }

    /** Reloads using the caller's knowledge of whether any players are online. */
    public static ReloadResult reload(Path configDir, boolean hasOnlinePlayers) {
        // The online-players flag only affects the proxy catalog hash comparison; deployment mode
        // changes are refused either way.
        return install(configDir, false, hasOnlinePlayers);
    }

    /**
     * Synchronized so that two loads or reloads cannot interleave their file writes, backups and
     * assignments to `INSTANCE`. The order is: locate the file, parse it, check the schema, build
     * and validate a candidate, check the live transition, write any migration, and only then
     * publish.
     */
    private static synchronized ReloadResult install(Path configDir, boolean startup,
            boolean hasOnlinePlayers) {
        // May be replaced by the legacy file path when moving the legacy file fails, in which case
        // all later reads and writes target that legacy file.
        Path configFile = configDir.resolve("league.yaml");
        try {
            configFile = migrateFromOldLocation(configDir, configFile);
            // A missing file installs defaults, but only after the live check. For example, if a
            // proxy-mode server deletes the file and reloads, the STANDALONE defaults fail the
            // mode check and nothing is written.
            if (!Files.exists(configFile)) {
                LeagueConfigSnapshot defaults = new LeagueConfigSnapshot(new LeagueConfig());
                ReloadResult transitionFailure = validateLiveTransition(
                        configFile, defaults, startup, hasOnlinePlayers);
                if (transitionFailure != null) return transitionFailure;
                // The file is written before `INSTANCE` is assigned, so a write failure reaches
                // the catch block while the previous snapshot stays in force.
                writeSnapshot(configFile, defaults);
                INSTANCE = defaults;
                Constants.LOG.info("Created default league config at {}", configFile);
                // Set after `INSTANCE` is assigned; both fields are volatile, so a thread that
                // sees `loaded` as true also sees the new snapshot.
                loaded = true;
                logInstalled(INSTANCE);
                return ReloadResult.success(configFile, INSTANCE, false);
            }

            // Syntax errors surface as an `IOException` whose message names the file and line; the
            // catch block turns it into a single-error failure.
            Map<String, Object> data = parseSimpleYaml(configFile);
            warnRetiredSettings(data);
            // A missing version counts as 1 and a non-integer value counts as -1. For example,
            // `schema_version: 2.0` parses as a Double, yields -1 and is rejected as "must be a
            // positive integer".
            int inputSchema = schemaVersion(data);
            // Checked before `fromMap`, so a newer file's unfamiliar keys are not reported one by
            // one as unknown settings.
            if (inputSchema > CURRENT_SCHEMA_VERSION) {
                return failure(configFile, "schema_version",
                        "unsupported future schema " + inputSchema + " (maximum "
                                + CURRENT_SCHEMA_VERSION + ")", startup, null);
            }
            if (inputSchema < 1) {
                return failure(configFile, "schema_version",
                        "must be a positive integer", startup, null);
            }

            // A wrongly typed value, e.g. `min_trainers: ten`, makes a `getX` helper throw, which
            // ends in the catch block as a single error. Range and key problems are instead
            // gathered together, so the operator sees them all at once.
            LeagueConfig candidate = fromMap(data);
            // Passes the raw `tier_count` so that tier keys at or beyond the declared count are
            // flagged, even when the count itself is out of range.
            List<String> errors = validateKeys(configFile, data, candidate.tierCount);
            errors.addAll(candidate.validationErrors(configFile));
            if (!errors.isEmpty()) {
                return failure(configFile, null, null, startup, errors);
            }

            // Computed from the file's version before the candidate is stamped with the current
            // one, so the snapshot and any rewritten file both carry the current schema.
            boolean migrated = inputSchema < CURRENT_SCHEMA_VERSION;
            candidate.schemaVersion = CURRENT_SCHEMA_VERSION;
            LeagueConfigSnapshot snapshot = new LeagueConfigSnapshot(candidate);
            // Runs after validation but before any backup or rewrite, so a rejected live reload
            // leaves the file exactly as the operator wrote it.
            ReloadResult transitionFailure = validateLiveTransition(
                    configFile, snapshot, startup, hasOnlinePlayers);
            if (transitionFailure != null) return transitionFailure;

            if (migrated) {
                // For example, a schema-1 `league.yaml` is backed up as
                // `league.yaml.schema-1.bak`. An existing backup is never overwritten, so the
                // first copy taken from that schema survives repeated migrations.
                Path backup = configFile.resolveSibling(
                        configFile.getFileName() + ".schema-" + inputSchema + ".bak");
                if (!Files.exists(backup)) {
                    Files.copy(configFile, backup, StandardCopyOption.COPY_ATTRIBUTES);
                }
                // Replaces the operator's layout and comments with the generated template. This
                // happens only when migrating; a current-schema file is never rewritten by
                // `install`.
                writeSnapshot(configFile, snapshot);
                Constants.LOG.warn("[LeagueConfig] Migrated {} from schema {} to {}; backup: {}",
                        configFile, inputSchema, CURRENT_SCHEMA_VERSION, backup);
            }
            INSTANCE = snapshot;
            loaded = true;
            Constants.LOG.info("Loaded league config from {}", configFile);
            logInstalled(INSTANCE);
            return ReloadResult.success(configFile, INSTANCE, migrated);
        } catch (Exception e) {
            Constants.LOG.error("Failed to install league config from {}", configFile, e);
            // Covers parse errors, type errors from the `getX` helpers and I/O errors during
            // backup or writing. The result carries `get()`, the snapshot still in force, or a
            // lazily created default if nothing was ever installed.
            return ReloadResult.failure(configFile, get(),
                    List.of(configFile + ": " + e.getClass().getSimpleName() + ": "
                            + safeMessage(e)));
        }
    }

    /**
     * Returns null when the candidate may be installed. Checks are skipped at startup and when
     * nothing has been loaded yet. A deployment mode change is always refused live. A tier catalog
     * hash change is refused only when players are online and the candidate is in a proxy mode.
     */
    private static ReloadResult validateLiveTransition(Path configFile,
            LeagueConfigSnapshot candidate, boolean startup, boolean hasOnlinePlayers) {
        // A default made lazily by `get()` does not count as installed, so the first successful
        // reload after a failed start is not compared against it.
        LeagueConfigSnapshot installed = loaded ? INSTANCE : null;
        if (startup || installed == null) return null;
        if (candidate.deploymentMode != installed.deploymentMode) {
            return failure(configFile, "deployment_mode",
                    "cannot change from " + installed.deploymentMode + " to "
                            + candidate.deploymentMode
                            + " during live reload; restart the server", false, null);
        }
        // Compares the `tierCatalogHash` values computed by the two snapshots; a standalone
        // candidate skips this comparison.
        if (hasOnlinePlayers && candidate.deploymentMode.isProxy()
                && !candidate.tierCatalogHash().equals(installed.tierCatalogHash())) {
            return failure(configFile, "tier_catalog", "cannot change proxy catalog "
                    + "identity, enabled state, tiers, or thresholds while players are "
                    + "online; retry after all players disconnect", false, null);
        }
        return null;
    }

    /**
     * Uses the supplied error list when given; otherwise it builds one error in the form `file:
     * key: detail`, e.g. "league.yaml: schema_version: must be a positive integer". Each error is
     * logged, and the result keeps the snapshot currently in force.
     */
    private static ReloadResult failure(Path file, String key, String detail,
            boolean startup, List<String> supplied) {
        List<String> errors = supplied != null ? supplied
                : List.of(file + ": " + key + ": " + detail);
        for (String error : errors) {
            Constants.LOG.error("[LeagueConfig] {}", error);
        }
        return ReloadResult.failure(file, get(), errors);
    }

    private static String safeMessage(Exception error) {
        String message = error.getMessage();
        // Guarantees a readable error line when an exception carries no message or only
        // whitespace.
        return message == null || message.isBlank()
                ? "no detail" : message;
    }

    private static void logInstalled(LeagueConfigSnapshot snapshot) {
        // Prints "none" instead of an empty string when no previous catalog hash is accepted.
        Constants.LOG.info("[LeagueConfig] Installed schema {}, mode {}, catalog '{}' / {} "
                + "({} tier(s)); accepted previous hash: {}",
                snapshot.schemaVersion, snapshot.deploymentMode, snapshot.catalogIdentity,
                snapshot.tierCatalogHash(), snapshot.tierCount,
                snapshot.acceptedPreviousCatalogHash.isEmpty()
                        ? "none" : snapshot.acceptedPreviousCatalogHash);
    }

    private static int schemaVersion(Map<String, Object> data) {
        if (!data.containsKey("schema_version")) return 1;
        Object value = data.get("schema_version");
        // Only an Integer is a valid version; any other parsed type maps to -1 so that `install`
        // reports it as not a positive integer.
        return value instanceof Integer integer ? integer : -1;
    }

    /**
     * Moves the legacy brecher_trainers-league.yaml from the parent of the config
     * directory into the config directory as league.yaml, if the new file does not
     * exist yet. If the move fails, the legacy file is used in place.
     *
     * @param configDir directory where the league config should live
     * @return the config file path to use (old path if migration failed)
     */
    private static Path migrateFromOldLocation(Path configDir, Path newConfigFile) {
        // With no parent directory there is nowhere to look for the legacy file, so the new path
        // is used as is.
        Path parent = configDir.getParent();
        if (parent == null) {
            return newConfigFile;
        }
        Path oldConfigFile = parent.resolve("brecher_trainers-league.yaml");

        // The move happens only when the legacy file exists and the new one does not; if both
        // exist, the new file wins and the legacy file is left untouched.
        if (Files.exists(oldConfigFile) && !Files.exists(newConfigFile)) {
            try {
                // Needed because `Files.move` does not create missing parent directories for its
                // target.
                Files.createDirectories(configDir);
                Files.move(oldConfigFile, newConfigFile);
                Constants.LOG.info("Migrated league config from {} to {}", oldConfigFile, newConfigFile);
                return newConfigFile;
            } catch (IOException e) {
                // Migration failed - use old location in place
                Constants.LOG.warn("Failed to move legacy league config from {} to {}; using the legacy file in place: {}",
                        oldConfigFile, newConfigFile, e.getMessage());
                // From here on `install` reads from this legacy file and writes any migration back
                // into it.
                return oldConfigFile;
            }
        }
        return newConfigFile;
    }

    /**
     * Handles only flat `key: value` lines; there is no nesting, no lists and no multi-line
     * values. The `LinkedHashMap` keeps file order, so `validateKeys` reports problems in the
     * order they appear.
     */
    private static Map<String, Object> parseSimpleYaml(Path file) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Trimming ignores indentation, so an indented line is read as an ordinary
                // top-level key.
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                // The line is split at the first colon, so keys cannot contain ':' but unquoted
                // values can. A line that starts with ':' or has no colon at all falls through to
                // the "expected 'key: value'" error.
                int colonIdx = line.indexOf(':');
                if (colonIdx > 0) {
                    String key = line.substring(0, colonIdx).trim();
                    String valueStr = line.substring(colonIdx + 1).trim();
                    if (key.isEmpty()) throw parseError(file, lineNumber, "key must not be blank");
                    // Duplicates are an error rather than last-one-wins, so two conflicting values
                    // for one setting are never silently merged.
                    if (result.containsKey(key)) {
                        throw parseError(file, lineNumber, "duplicate key '" + key + "'");
                    }
                    // A quoted value always stays a String and keeps '#' characters. A digit-only
                    // tier name therefore needs quoting: unquoted `tier_0_name: 007` parses as
                    // Integer 7 and becomes the name "7".
                    if (!valueStr.isEmpty() && (valueStr.charAt(0) == '"' || valueStr.charAt(0) == '\'')) {
                        try {
                            result.put(key, parseQuotedValue(valueStr));
                        } catch (IllegalArgumentException invalid) {
                            throw parseError(file, lineNumber, key + ": " + invalid.getMessage());
                        }
                        continue;
                    }
                    // Remove inline comments
                    int commentIdx = valueStr.indexOf('#');
                    if (commentIdx >= 0) {
                        valueStr = valueStr.substring(0, commentIdx).trim();
                    }
                    Object value = parseValue(valueStr);
                    result.put(key, value);
                } else {
                    throw parseError(file, lineNumber, "expected 'key: value'");
                }
            }
        }
        return result;
    }

    /**
     * Formats errors as `file:line: detail`, using the 1-based line count kept by the parse loop.
     */
    private static IOException parseError(Path file, int lineNumber, String detail) {
        return new IOException(file + ":" + lineNumber + ": " + detail);
    }

    /**
     * These keys are still in `FIXED_KEYS`, so they pass key validation; they are only warned
     * about, and `fromMap` never reads them.
     */
    private static void warnRetiredSettings(Map<String, Object> data) {
        for (String key : new String[] {
                "frontier_auto_enroll", "frontier_min_trainers",
                "completion_trigger_search_radius", "settle_sessions_on_logout" }) {
            if (data.containsKey(key)) {
                Constants.LOG.warn("[LeagueConfig] '{}' is retired and ignored; "
                        + "remove it from league.yaml", key);
            }
        }
    }

    /**
     * Parses a single- or double-quoted value. Only a comment may follow the
     * closing quote, so '#' inside the quotes is kept as text.
     */
    private static String parseQuotedValue(String value) {
        // Scans from just after the opening quote. In single quotes a doubled quote is a literal
        // apostrophe, e.g. `'It''s'` gives It's. In double quotes only `\\` and `\"` are escapes,
        // e.g. `"a\"b"` gives a"b. The first unescaped closing quote ends the value.
        char quote = value.charAt(0);
        StringBuilder parsed = new StringBuilder();
        for (int i = 1; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current == quote) {
                if (quote == '\'' && i + 1 < value.length() && value.charAt(i + 1) == '\'') {
                    parsed.append('\'');
                    i++;
                    continue;
                }
                // After the closing quote only whitespace or a comment may follow: `"Gold"  # top`
                // gives Gold, while `"Gold" x` is rejected.
                String trailing = value.substring(i + 1).trim();
                if (!trailing.isEmpty() && !trailing.startsWith("#")) {
                    throw new IllegalArgumentException("unexpected content after closing quote");
                }
                return parsed.toString();
            }
            if (quote == '"' && current == '\\' && i + 1 < value.length()) {
                char escaped = value.charAt(++i);
                if (escaped != '\\' && escaped != '"') {
                    throw new IllegalArgumentException("unsupported escape sequence \\" + escaped);
                }
                parsed.append(escaped);
                continue;
            }
            parsed.append(current);
        }
        // Reached when the input ends without a closing quote, including when the input ends with
        // a lone backslash.
        throw new IllegalArgumentException("unterminated quoted value");
    }

    /**
     * Fixed keys pass unchecked. A tier key needs a canonical index below both `MAX_TIERS` and
     * `tier_count`. With `tier_count: 2`, `tier_02_name` fails for its leading zero, `tier_2_name`
     * fails for being outside tier_count 2, and `tier_12_name` fails for being outside [0, 9].
     */
    private static List<String> validateKeys(Path file, Map<String, Object> data, int tierCount) {
        List<String> errors = new ArrayList<>();
        for (String key : data.keySet()) {
            if (FIXED_KEYS.contains(key)) continue;
            Matcher matcher = TIER_KEY.matcher(key);
            if (!matcher.matches()) {
                add(errors, file, key, "unknown setting");
                continue;
            }
            int index;
            try {
                // A digit run too long for an int throws here and is reported as "tier index is
                // too large" rather than crashing the scan.
                index = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException overflow) {
                add(errors, file, key, "tier index is too large");
                continue;
            }
            // Rebuilding the key from the parsed number exposes leading zeroes: `tier_01_name`
            // parses to 1, so its canonical form `tier_1_name` no longer matches.
            String canonical = "tier_" + index + "_" + matcher.group(2);
            if (!key.equals(canonical)) {
                add(errors, file, key, "tier index must not contain leading zeroes");
            } else if (index >= MAX_TIERS) {
                add(errors, file, key, "tier index must be in [0, " + (MAX_TIERS - 1) + "]");
            } else if (index >= Math.max(0, tierCount)) {
                add(errors, file, key, "tier index is outside tier_count " + tierCount);
            }
        }
        return errors;
    }

    /**
     * Tries each type in order: case-insensitive booleans, then int, then double, then the raw
     * string. For example, "3000000000" overflows int and becomes a Double, which `getInt` then
     * rejects. "NaN" and "Infinity" also parse as doubles and are later refused by `finite`.
     */
    private static Object parseValue(String str) {
        // An empty value stays an empty String; `getString` accepts it, while every numeric and
        // boolean getter rejects it.
        if (str.isEmpty()) return "";
        if (str.equalsIgnoreCase("true")) return true;
        if (str.equalsIgnoreCase("false")) return false;
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(str);
            } catch (NumberFormatException e2) {
                return str;
            }
        }
    }

    /**
     * Writes the current snapshot, which may be a lazy default, directly to `league.yaml` without
     * checking for the legacy location. Write errors are logged, not thrown.
     */
    public static void save(Path configDir) {
        Path configFile = configDir.resolve("league.yaml");
        try {
            writeSnapshot(configFile, get());
            Constants.LOG.info("Saved league config to {}", configFile);
        } catch (IOException e) {
            Constants.LOG.error("Failed to save league config", e);
        }
    }

    /**
     * Writes to a `.tmp` sibling first and then moves it over the target, so the config file is
     * never left half written. If the file system cannot move atomically, it falls back to a plain
     * replacing move.
     */
    private static void writeSnapshot(Path configFile, LeagueConfigSnapshot snapshot)
            throws IOException {
        Path parent = configFile.getParent();
        if (parent != null) Files.createDirectories(parent);
        Path temporary = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            out.write(generateYamlWithComments(snapshot).getBytes(StandardCharsets.UTF_8));
        }
        try {
            Files.move(temporary, configFile, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, configFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Emits exactly the keys the parser reads, so the output can be read back by `install`.
     * Trailing `# ...` notes rely on the parser's comment handling: unquoted values are cut at
     * '#', and quoted values allow a comment after the closing quote.
     */
    private static String generateYamlWithComments(LeagueConfigSnapshot cfg) {
        StringBuilder sb = new StringBuilder();
        sb.append("# Brecher Trainers - League System Configuration\n");
        sb.append("# Edit this file to customize the league system behavior.\n");
        sb.append("# Invalid reloads are rejected and the currently installed snapshot is retained.\n\n");
        sb.append("schema_version: ").append(cfg.schemaVersion).append("\n");
        sb.append("deployment_mode: ").append(cfg.deploymentMode.name()).append("\n");
        // Quoted and escaped with the same two escapes that `parseQuotedValue` understands, so an
        // identity containing '#', quotes or backslashes reads back unchanged.
        sb.append("catalog_identity: \"").append(escapeQuoted(cfg.catalogIdentity)).append("\"\n\n");
        sb.append("accepted_previous_catalog_hash: \"").append(cfg.acceptedPreviousCatalogHash)
          .append("\"  # Temporary: allow one intentional proxy catalog migration (legacy CRC32 or SHA-256)\n\n");

        sb.append("# ===================\n");
        sb.append("# General Settings\n");
        sb.append("# ===================\n");
        sb.append("league_enabled: ").append(cfg.leagueEnabled).append("  # Enable player tiers and tier-gated offers\n\n");

        sb.append("# ===================\n");
        sb.append("# Registration Requirements\n");
        sb.append("# ===================\n");
        sb.append("min_trainers: ").append(cfg.minTrainers).append("  # Minimum trainer spawners required for registration\n");
        sb.append("min_pokemon: ").append(cfg.minPokemon).append("  # Minimum total Pokemon across all trainers\n");
        sb.append("min_average_level: ").append(cfg.minAverageLevel).append("  # Minimum average Pokemon level\n");
        sb.append("min_unique_species: ").append(cfg.minUniqueSpecies).append("  # Minimum unique Pokemon species\n");
        sb.append("require_leader: ").append(cfg.requireLeader).append("  # Require a leader spawner for registration\n\n");

        sb.append("# ===================\n");
        sb.append("# Rewards\n");
        sb.append("# ===================\n");
        // Appending a double uses `Double.toString`, e.g. 0.1 becomes "0.1" and a large value
        // becomes something like "1.0E7"; `parseValue` reads both forms back as a Double.
        sb.append("first_clear_multiplier: ").append(cfg.firstClearMultiplier).append("  # Reward multiplier for first clear\n");
        sb.append("creator_dividend: ").append(cfg.creatorDividend).append("  # Percentage of reward given to gym creator (0.0 - 0.5)\n");
        sb.append("max_multiplier: ").append(cfg.maxMultiplier).append("  # Maximum total reward multiplier cap\n\n");

        sb.append("# ===================\n");
        sb.append("# League-Specific Settings\n");
        sb.append("# ===================\n");
        sb.append("# Official leagues: OP-curated gyms with fixed rewards; names are in leagues.json\n");
        sb.append("# Unofficial league: player-created gyms with dynamic scaling\n");
        sb.append("tinker_base_reward: ").append(cfg.tinkerBaseReward).append("  # Fixed LP for official league gyms\n");
        sb.append("frontier_base_reward: ").append(cfg.frontierBaseReward).append("  # Base LP for unofficial league gyms\n");
        sb.append("frontier_min_multiplier: ").append(cfg.frontierMinMultiplier).append("  # Minimum allowed unofficial league multiplier\n");
        sb.append("frontier_max_multiplier: ").append(cfg.frontierMaxMultiplier).append("  # Maximum allowed unofficial league multiplier\n");
        sb.append("\n");
        sb.append("# Percentile Tier Multipliers (for unofficial gyms)\n");
        sb.append("top_tier_multiplier: ").append(cfg.topTierMultiplier).append("  # Top 20% (percentile 0.8-1.0)\n");
        sb.append("upper_mid_multiplier: ").append(cfg.upperMidMultiplier).append("  # Upper-mid (percentile 0.6-0.8)\n");
        sb.append("middle_multiplier: ").append(cfg.middleMultiplier).append("  # Middle (percentile 0.4-0.6)\n");
        sb.append("lower_mid_multiplier: ").append(cfg.lowerMidMultiplier).append("  # Lower-mid (percentile 0.2-0.4)\n");
        sb.append("bottom_tier_multiplier: ").append(cfg.bottomTierMultiplier).append("  # Bottom 20% (percentile 0.0-0.2)\n\n");

        sb.append("# ===================\n");
        sb.append("# Session Settings\n");
        sb.append("# ===================\n");
        sb.append("session_timeout_minutes: ").append(cfg.sessionTimeoutMinutes).append("  # Session expires after this duration\n");
        sb.append("max_lp_per_hour_per_gym: ").append(cfg.maxLPPerHourPerGym).append("  # Anti-farming: max LP per gym per hour\n");
        sb.append("# Active sessions always settle before logout persistence.\n\n");

        sb.append("# ===================\n");
        sb.append("# Cooldowns\n");
        sb.append("# ===================\n");
        sb.append("cooldown_registered_hours: ").append(cfg.cooldownRegisteredHours).append("  # Cooldown for registered gyms (hours)\n");
        sb.append("cooldown_sanctioned_hours: ").append(cfg.cooldownSanctionedHours).append("  # Cooldown for sanctioned gyms (hours)\n\n");

        sb.append("# ===================\n");
        sb.append("# Anti-Exploit\n");
        sb.append("# ===================\n");
        sb.append("speed_clear_threshold_seconds: ").append(cfg.speedClearThresholdSeconds).append("  # Completions faster than this are blocked\n");
        sb.append("low_quality_threshold_seconds: ").append(cfg.lowQualityThresholdSeconds).append("  # Completions faster than this get reduced rewards\n\n");

        sb.append("# ===================\n");
        sb.append("# Teleportation\n");
        sb.append("# ===================\n");
        sb.append("default_teleport_cost: ").append(cfg.defaultTeleportCost).append("  # Default LP cost to teleport to a gym anchor\n");
        sb.append("default_teleport_cooldown_minutes: ").append(cfg.defaultTeleportCooldownMinutes).append("  # Default cooldown between teleports (minutes)\n\n");

        sb.append("# ===================\n");
        sb.append("# Auto-Reset Settings\n");
        sb.append("# ===================\n");
        sb.append("gym_auto_reset_minutes: ").append(cfg.gymAutoResetMinutes).append("  # Minutes after gym completion before auto-reset (0 = disabled)\n");
        sb.append("gym_idle_timeout_minutes: ").append(cfg.gymIdleTimeoutMinutes).append("  # Minutes of inactivity before auto-reset (0 = disabled)\n");
        sb.append("auto_reset_on_completion: ").append(cfg.autoResetOnCompletion).append("  # Enable timer after gym completion\n");
        sb.append("auto_reset_on_idle: ").append(cfg.autoResetOnIdle).append("  # Enable timer after inactivity timeout\n\n");

        sb.append("# ===================\n");
        sb.append("# Teleport Safety Settings\n");
        sb.append("# ===================\n");
        sb.append("# These settings control how players are handled during gym auto-reset\n");
        sb.append("auto_reset_teleport_enabled: ").append(cfg.autoResetTeleportEnabled).append("  # Master switch: teleport players before reset (false = no teleport ever)\n");
        sb.append("teleport_require_consent: ").append(cfg.teleportRequireConsent).append("  # Require player consent via clickable Yes/No prompt\n");
        sb.append("teleport_consent_timeout_seconds: ").append(cfg.teleportConsentTimeoutSeconds).append("  # Seconds to wait for consent before the prompt expires\n");
        sb.append("auto_reset_warning_seconds: ").append(cfg.autoResetWarningSeconds).append("  # Warning time before teleport/reset (seconds)\n\n");

        sb.append("# ===================\n");
        sb.append("# Player Progression Tiers\n");
        sb.append("# ===================\n");
        sb.append("tier_count: ").append(cfg.tierCount)
                .append("  # Number of progression tiers (0 = disabled, max ").append(MAX_TIERS).append(")\n");
        // With no tiers the examples are written commented out, because live `tier_0_*` keys would
        // fail `validateKeys` against a `tier_count` of 0.
        if (cfg.tierCount <= 0) {
            sb.append("# Example (uncomment and adjust to enable tiers):\n");
            sb.append("# tier_0_min_earned: 500\n");
            sb.append("# tier_0_min_unique_clears: 3\n");
            sb.append("# tier_0_min_wins: 5\n");
            sb.append("# tier_0_name: \"Bronze\"\n");
        } else {
            for (int i = 0; i < cfg.tierCount; i++) {
                sb.append("tier_").append(i).append("_min_earned: ").append(cfg.tierMinEarnedAt(i))
                        .append("  # Minimum lifetime LP earned for tier ").append(i + 1).append("\n");
                sb.append("tier_").append(i).append("_min_unique_clears: ").append(cfg.tierMinUniqueClearsAt(i))
                        .append("  # Minimum unique gyms completed for tier ").append(i + 1).append("\n");
                sb.append("tier_").append(i).append("_min_wins: ").append(cfg.tierMinWinsAt(i))
                        .append("  # Minimum battles won for tier ").append(i + 1).append("\n");
                // Names are always quoted so that digit-only names stay strings and '#' in a name
                // is not taken as a comment when the file is read back.
                sb.append("tier_").append(i).append("_name: \"")
                        .append(escapeQuoted(cfg.tierNameAt(i + 1))).append("\"  # Display name for tier ").append(i + 1)
                        .append(" (keep quoted: protects '#' and digit-only names)\n");
            }
        }

        return sb.toString();
    }

    private static String escapeQuoted(String value) {
        // Backslashes are escaped first so the backslashes added for quotes are not doubled again;
        // for example, `a"b\c` becomes `a\"b\\c`.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    // ==================== Parsing ====================

    private static LeagueConfig fromMap(Map<String, Object> data) {
        // Starts from the field defaults, so any key absent from the file keeps its default. Wrong
        // value types throw `IllegalArgumentException` from the `getX` helpers, while out-of-range
        // values are left for `validationErrors` to report.
        LeagueConfig cfg = new LeagueConfig();
        if (data == null) return cfg;
        cfg.schemaVersion = schemaVersion(data);
        try {
            cfg.deploymentMode = DeploymentMode.parse(getString(
                    data, "deployment_mode", cfg.deploymentMode.name()));
        } catch (IllegalArgumentException ignored) {
            // Recorded as null so the bad mode appears among the other validation errors instead
            // of aborting the parse.
            cfg.deploymentMode = null;
        }
        cfg.catalogIdentity = getString(data, "catalog_identity", cfg.catalogIdentity).trim();
        // Lowercasing makes the comparison against the hex pattern case-insensitive, so a hash
        // such as "ABCDEF12" is accepted.
        cfg.acceptedPreviousCatalogHash = getString(
                data, "accepted_previous_catalog_hash", "").trim()
                .toLowerCase(Locale.ROOT);

        cfg.leagueEnabled = getBoolean(data, "league_enabled", cfg.leagueEnabled);

        cfg.minTrainers = getInt(data, "min_trainers", cfg.minTrainers);
        cfg.minPokemon = getInt(data, "min_pokemon", cfg.minPokemon);
        cfg.minAverageLevel = getInt(data, "min_average_level", cfg.minAverageLevel);
        cfg.minUniqueSpecies = getInt(data, "min_unique_species", cfg.minUniqueSpecies);
        cfg.requireLeader = getBoolean(data, "require_leader", cfg.requireLeader);

        cfg.firstClearMultiplier = getDouble(data, "first_clear_multiplier", cfg.firstClearMultiplier);
        cfg.creatorDividend = getDouble(data, "creator_dividend", cfg.creatorDividend);
        cfg.maxMultiplier = getDouble(data, "max_multiplier", cfg.maxMultiplier);

        // The new key wins, then the legacy key, then the default of 1000. The legacy lookup is
        // evaluated in every case, so a wrongly typed legacy key throws even when the new key is
        // present.
        cfg.tinkerBaseReward = getInt(data, "tinker_base_reward",
                getInt(data, "base_reward_sanctioned", cfg.tinkerBaseReward));
        cfg.frontierBaseReward = getInt(data, "frontier_base_reward",
                getInt(data, "base_reward_registered", cfg.frontierBaseReward));
        cfg.frontierMinMultiplier = getDouble(data, "frontier_min_multiplier",
                cfg.frontierMinMultiplier);
        cfg.frontierMaxMultiplier = getDouble(data, "frontier_max_multiplier",
                cfg.frontierMaxMultiplier);
        cfg.topTierMultiplier = getFloat(data, "top_tier_multiplier", cfg.topTierMultiplier);
        cfg.upperMidMultiplier = getFloat(data, "upper_mid_multiplier", cfg.upperMidMultiplier);
        cfg.middleMultiplier = getFloat(data, "middle_multiplier", cfg.middleMultiplier);
        cfg.lowerMidMultiplier = getFloat(data, "lower_mid_multiplier", cfg.lowerMidMultiplier);
        cfg.bottomTierMultiplier = getFloat(data, "bottom_tier_multiplier", cfg.bottomTierMultiplier);

        cfg.sessionTimeoutMinutes = getInt(data, "session_timeout_minutes", cfg.sessionTimeoutMinutes);
        cfg.maxLPPerHourPerGym = getInt(data, "max_lp_per_hour_per_gym", cfg.maxLPPerHourPerGym);

        cfg.cooldownRegisteredHours = getInt(data, "cooldown_registered_hours", cfg.cooldownRegisteredHours);
        cfg.cooldownSanctionedHours = getInt(data, "cooldown_sanctioned_hours", cfg.cooldownSanctionedHours);

        cfg.speedClearThresholdSeconds = getInt(data, "speed_clear_threshold_seconds",
                cfg.speedClearThresholdSeconds);
        cfg.lowQualityThresholdSeconds = getInt(data, "low_quality_threshold_seconds",
                cfg.lowQualityThresholdSeconds);

        cfg.defaultTeleportCost = getInt(data, "default_teleport_cost", cfg.defaultTeleportCost);
        cfg.defaultTeleportCooldownMinutes = getInt(data, "default_teleport_cooldown_minutes",
                cfg.defaultTeleportCooldownMinutes);

        cfg.gymAutoResetMinutes = getInt(data, "gym_auto_reset_minutes", cfg.gymAutoResetMinutes);
        cfg.gymIdleTimeoutMinutes = getInt(data, "gym_idle_timeout_minutes", cfg.gymIdleTimeoutMinutes);
        cfg.autoResetOnCompletion = getBoolean(data, "auto_reset_on_completion", cfg.autoResetOnCompletion);
        cfg.autoResetOnIdle = getBoolean(data, "auto_reset_on_idle", cfg.autoResetOnIdle);

        cfg.autoResetTeleportEnabled = getBoolean(data, "auto_reset_teleport_enabled",
                cfg.autoResetTeleportEnabled);
        cfg.teleportRequireConsent = getBoolean(data, "teleport_require_consent",
                cfg.teleportRequireConsent);
        cfg.teleportConsentTimeoutSeconds = getInt(data, "teleport_consent_timeout_seconds",
                cfg.teleportConsentTimeoutSeconds);
        cfg.autoResetWarningSeconds = getInt(data, "auto_reset_warning_seconds", cfg.autoResetWarningSeconds);

        // The raw count is kept for validation, but the arrays are clamped to 0..`MAX_TIERS`. For
        // example, `tier_count: 12` allocates 10 slots and is then reported as out of range, while
        // -1 allocates none.
        cfg.tierCount = getInt(data, "tier_count", 0);
        int allocatedTierCount = Math.max(0, Math.min(MAX_TIERS, cfg.tierCount));
        cfg.tierMinEarned = new int[allocatedTierCount];
        cfg.tierMinUniqueClears = new int[allocatedTierCount];
        cfg.tierMinWins = new int[allocatedTierCount];
        cfg.tierName = new String[allocatedTierCount];
        for (int i = 0; i < allocatedTierCount; i++) {
            cfg.tierMinEarned[i] = getInt(data, "tier_" + i + "_min_earned", 0);
            cfg.tierMinUniqueClears[i] = getInt(data, "tier_" + i + "_min_unique_clears", 0);
            cfg.tierMinWins[i] = getInt(data, "tier_" + i + "_min_wins", 0);
            cfg.tierName[i] = getString(data, "tier_" + i + "_name", "Tier " + (i + 1));
        }
        // Runs after the names are read and before validation, so every stored name is non-blank
        // and at most `MAX_TIER_NAME_LENGTH` characters long.
        cfg.normalizeTierNames();

        return cfg;
    }

    /**
     * Accepts only parsed booleans, so values such as `yes` or `1` are rejected instead of being
     * guessed at.
     */
    private static boolean getBoolean(Map<String, Object> data, String key, boolean defaultValue) {
        if (!data.containsKey(key)) return defaultValue;
        Object value = data.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        throw new IllegalArgumentException(key + ": expected true or false");
    }

    /**
     * Accepts only an Integer, so `5.0` or an int-overflowing number is rejected rather than
     * truncated.
     */
    private static int getInt(Map<String, Object> data, String key, int defaultValue) {
        if (!data.containsKey(key)) return defaultValue;
        Object value = data.get(key);
        if (value instanceof Integer integer) return integer;
        throw new IllegalArgumentException(key + ": expected an integer");
    }

    /**
     * Any Number is widened, so an integer written without a decimal point, such as `2`, reads as
     * 2.0.
     */
    private static double getDouble(Map<String, Object> data, String key, double defaultValue) {
        if (!data.containsKey(key)) return defaultValue;
        Object value = data.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        throw new IllegalArgumentException(key + ": expected a number");
    }

    private static float getFloat(Map<String, Object> data, String key, float defaultValue) {
        if (!data.containsKey(key)) return defaultValue;
        Object value = data.get(key);
        if (value instanceof Number) return ((Number) value).floatValue();
        throw new IllegalArgumentException(key + ": expected a number");
    }

    /**
     * Performs no type check: whatever `parseValue` produced is turned into text, e.g. Boolean
     * true gives "true" and 1.50 gives "1.5". An absent key yields the default.
     */
    private static String getString(Map<String, Object> data, String key, String def) {
        Object v = data.get(key);
        return v != null ? String.valueOf(v) : def;
    }

    /**
     * Collects every problem instead of stopping at the first one. All bounds are inclusive, and
     * each message names the file and the key.
     */
    private List<String> validationErrors(Path file) {
        List<String> errors = new ArrayList<>();
        if (deploymentMode == null) {
            add(errors, file, "deployment_mode", "expected STANDALONE, PROXY_AUTHORITY, or PROXY_SATELLITE");
        }
        // Checked after trimming, so an identity made only of spaces counts as blank.
        if (catalogIdentity.isBlank() || catalogIdentity.length() > 64) {
            add(errors, file, "catalog_identity", "must contain 1-64 characters");
        }
        if (deploymentMode != null && deploymentMode.isProxy()
                && "default".equals(catalogIdentity)) {
            add(errors, file, "catalog_identity", "must be explicitly named in proxy modes");
        }
        // Requires exactly 8 or exactly 64 lowercase hex characters; because of the earlier
        // lowercasing, uppercase input also passes.
        if (!acceptedPreviousCatalogHash.isEmpty()
                && !acceptedPreviousCatalogHash.matches("(?:[0-9a-f]{8}|[0-9a-f]{64})")) {
            add(errors, file, "accepted_previous_catalog_hash",
                    "must be empty, a legacy 8-character CRC32 hash, or a 64-character "
                    + "SHA-256 hash from /league info");
        }
        range(errors, file, "min_trainers", minTrainers, 1, 10000);
        range(errors, file, "min_pokemon", minPokemon, 1, 100000);
        range(errors, file, "min_average_level", minAverageLevel, 1, 100);
        range(errors, file, "min_unique_species", minUniqueSpecies, 1, 100000);
        finite(errors, file, "first_clear_multiplier", firstClearMultiplier, 0, 100);
        finite(errors, file, "creator_dividend", creatorDividend, 0, 0.5);
        finite(errors, file, "max_multiplier", maxMultiplier, 1, 100);
        range(errors, file, "tinker_base_reward", tinkerBaseReward, 0, Integer.MAX_VALUE);
        range(errors, file, "frontier_base_reward", frontierBaseReward, 0, Integer.MAX_VALUE);
        finite(errors, file, "frontier_min_multiplier", frontierMinMultiplier, 0, 100);
        finite(errors, file, "frontier_max_multiplier", frontierMaxMultiplier, 0, 100);
        // The ordering check runs only when both values are finite, so a NaN or infinite bound
        // produces only the range error and not a second, misleading ordering error.
        if (Double.isFinite(frontierMinMultiplier) && Double.isFinite(frontierMaxMultiplier)
                && frontierMaxMultiplier < frontierMinMultiplier) {
            add(errors, file, "frontier_max_multiplier", "must be >= frontier_min_multiplier");
        }
        finite(errors, file, "top_tier_multiplier", topTierMultiplier, 0, 100);
        finite(errors, file, "upper_mid_multiplier", upperMidMultiplier, 0, 100);
        finite(errors, file, "middle_multiplier", middleMultiplier, 0, 100);
        finite(errors, file, "lower_mid_multiplier", lowerMidMultiplier, 0, 100);
        finite(errors, file, "bottom_tier_multiplier", bottomTierMultiplier, 0, 100);
        range(errors, file, "session_timeout_minutes", sessionTimeoutMinutes, 1, 1440);
        range(errors, file, "max_lp_per_hour_per_gym", maxLPPerHourPerGym, 0, 10000);
        range(errors, file, "cooldown_registered_hours", cooldownRegisteredHours, 0, 168);
        range(errors, file, "cooldown_sanctioned_hours", cooldownSanctionedHours, 0, 168);
        range(errors, file, "speed_clear_threshold_seconds", speedClearThresholdSeconds, 0, Integer.MAX_VALUE);
        range(errors, file, "low_quality_threshold_seconds", lowQualityThresholdSeconds, 0, Integer.MAX_VALUE);
        range(errors, file, "default_teleport_cost", defaultTeleportCost, 0, Integer.MAX_VALUE);
        range(errors, file, "default_teleport_cooldown_minutes", defaultTeleportCooldownMinutes, 0, Integer.MAX_VALUE);
        range(errors, file, "gym_auto_reset_minutes", gymAutoResetMinutes, 0, 1440);
        range(errors, file, "gym_idle_timeout_minutes", gymIdleTimeoutMinutes, 0, 1440);
        range(errors, file, "teleport_consent_timeout_seconds", teleportConsentTimeoutSeconds, 10, 120);
        range(errors, file, "auto_reset_warning_seconds", autoResetWarningSeconds, 5, 60);
        range(errors, file, "tier_count", tierCount, 0, MAX_TIERS);
        // Checked only when the count is in range, because only then do the arrays hold exactly
        // `tier_count` entries.
        if (tierCount >= 0 && tierCount <= MAX_TIERS) {
            monotonic(errors, file, "tier_*_min_earned", tierMinEarned);
            monotonic(errors, file, "tier_*_min_unique_clears", tierMinUniqueClears);
            monotonic(errors, file, "tier_*_min_wins", tierMinWins);
        }
        return errors;
    }

    /**
     * Blank or missing names become "Tier N". Other names have double quotes turned into
     * apostrophes, are trimmed and are cut to 48 characters with a warning. For example, ` Gold
     * "Star" ` becomes `Gold 'Star'`. The length check counts UTF-16 chars.
     */
    private void normalizeTierNames() {
        for (int i = 0; i < tierName.length; i++) {
            if (tierName[i] == null || tierName[i].isBlank()) {
                tierName[i] = "Tier " + (i + 1);
                continue;
            }
            String cleaned = tierName[i].replace('"', '\'').trim();
            if (cleaned.length() > MAX_TIER_NAME_LENGTH) {
                Constants.LOG.warn("[LeagueConfig] tier_{}_name longer than {} chars, truncating",
                        i, MAX_TIER_NAME_LENGTH);
                cleaned = cleaned.substring(0, MAX_TIER_NAME_LENGTH);
            }
            tierName[i] = cleaned;
        }
    }

    /**
     * Each threshold must be non-negative and not lower than the tier before it; the '*' in the
     * key becomes the tier index. For example, min_earned values [100, 50] report that
     * `tier_1_min_earned` must be >= the previous tier threshold.
     */
    private static void monotonic(List<String> errors, Path file, String key, int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                add(errors, file, key.replace("*", Integer.toString(i)), "must be non-negative");
            }
            if (i > 0 && values[i] < values[i - 1]) {
                add(errors, file, key.replace("*", Integer.toString(i)),
                        "must be >= previous tier threshold");
            }
        }
    }

    private static void range(List<String> errors, Path file, String key, int value,
            int min, int max) {
        // Both bounds are inclusive; the message echoes the offending value.
        if (value < min || value > max) {
            add(errors, file, key, "must be in [" + min + ", " + max + "] (was " + value + ")");
        }
    }

    private static void finite(List<String> errors, Path file, String key, double value,
            double min, double max) {
        // Rejects NaN and infinities along with out-of-range values. Float settings are widened to
        // double here, so an error message can show 1.2f as 1.2000000476837158.
        if (!Double.isFinite(value) || value < min || value > max) {
            add(errors, file, key, "must be finite and in [" + min + ", " + max
                    + "] (was " + value + ")");
        }
    }

    private static void add(List<String> errors, Path file, String key, String message) {
        // Every error line has the form `file: key: message`, matching the single-error format
        // that `failure` builds.
        errors.add(file + ": " + key + ": " + message);
    }
}
