/*
 * Loads, validates and holds the limits used for trainer skin profile lookups: cache lifetimes,
 * request concurrency, queue and cache sizes, timeouts and retries. load records the directory and
 * either writes a default skins.yaml or parses the existing one, falling back to defaults on any
 * error. reload depends on load having run first, and it keeps the current policy when parsing
 * fails. Both methods are synchronized and publish the result through a volatile static field that
 * get reads. Every value passes an inclusive range check in the compact constructor, so no
 * out-of-range config can exist.
 */
package net.galvalor.brecher_trainers.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.galvalor.brecher_trainers.Constants;

/**
 * Operator-tunable limits for trainer skin profile resolution.
 */
public record SkinConfig(
        int profileCacheMinutes,
        int notFoundCacheSeconds,
        int maxConcurrentRequests,
        int maxPendingRequests,
        int maxCacheEntries,
        int resolutionTimeoutSeconds,
        int maxRetryAttempts,
        int retryBaseDelaySeconds
) {
    /**
     * The size is checked before reading, so an oversized file is rejected without being parsed.
     */
    private static final long MAX_CONFIG_BYTES = 64L * 1024L;
    private static final Set<String> KNOWN_KEYS = Set.of(
            "profile_cache_minutes",
            "not_found_cache_seconds",
            "max_concurrent_requests",
            "max_pending_requests",
            "max_cache_entries",
            "resolution_timeout_seconds",
            "max_retry_attempts",
            "retry_base_delay_seconds"
    );

    /**
     * Starts at the defaults, so get returns a valid policy even before load runs; the volatile
     * field means readers see a whole record once it has been replaced.
     */
    private static volatile SkinConfig instance = defaults();
    private static volatile Path configDirectory;

    /**
     * Each range check throws IllegalArgumentException, so a file value such as
     * max_concurrent_requests: 20 makes read fail rather than produce a clamped value.
     */
    public SkinConfig {
        profileCacheMinutes = range("profile_cache_minutes", profileCacheMinutes, 1, 1440);
        notFoundCacheSeconds = range("not_found_cache_seconds", notFoundCacheSeconds, 10, 3600);
        maxConcurrentRequests = range("max_concurrent_requests", maxConcurrentRequests, 1, 16);
        maxPendingRequests = range("max_pending_requests", maxPendingRequests, 1, 4096);
        maxCacheEntries = range("max_cache_entries", maxCacheEntries, 16, 65536);
        resolutionTimeoutSeconds = range("resolution_timeout_seconds", resolutionTimeoutSeconds, 5, 60);
        maxRetryAttempts = range("max_retry_attempts", maxRetryAttempts, 0, 5);
        retryBaseDelaySeconds = range("retry_base_delay_seconds", retryBaseDelaySeconds, 1, 30);
    }

    public static SkinConfig defaults() {
        return new SkinConfig(5, 60, 4, 256, 4096, 15, 3, 2);
    }

    public static SkinConfig get() {
        return instance;
    }

    public static Path configDirectory() {
        return configDirectory;
    }

    /** Loads or creates the skin limits. Invalid files fall back to safe defaults. */
    public static synchronized SkinConfig load(Path directory) {
        configDirectory = directory;
        Path file = directory.resolve("skins.yaml");
        try {
            Files.createDirectories(directory);
            if (!Files.exists(file)) {
                instance = defaults();
                writeDefaults(file);
            } else {
                instance = read(file);
            }
            Constants.LOG.info("Loaded trainer skin policy from {}", file);
        } catch (Exception e) {
            Constants.LOG.error("Failed to load skins.yaml; using safe defaults", e);
            instance = defaults();
        }
        return instance;
    }

    /** Reloads the existing skins.yaml, keeping the current policy on failure. */
    public static synchronized ReloadResult reload() {
        if (configDirectory == null) {
            return new ReloadResult(false, instance, "Skin configuration has not been initialized");
        }
        Path file = configDirectory.resolve("skins.yaml");
        try {
            SkinConfig candidate = read(file);
            instance = candidate;
            return new ReloadResult(true, candidate, null);
        } catch (Exception e) {
            return new ReloadResult(false, instance, e.getMessage());
        }
    }

    /**
     * Parses a flat, line-based "key: integer" format rather than full YAML, so nesting, quotes
     * and lists are all rejected as malformed or unknown.
     */
    private static SkinConfig read(Path file) throws IOException {
        if (Files.size(file) > MAX_CONFIG_BYTES) {
            throw new IllegalArgumentException("skins.yaml exceeds the 64 KiB limit");
        }

        Map<String, Integer> values = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(file)) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and whole-line # comments are skipped.
                if (line.isEmpty() || line.startsWith("#")) continue;
                int colon = line.indexOf(':');
                // A line with no colon, or one that starts with a colon (and so has an empty key),
                // rejects the whole file.
                if (colon <= 0) throw new IllegalArgumentException("Malformed skins.yaml line: " + line);
                String key = line.substring(0, colon).trim();
                String raw = line.substring(colon + 1).trim();
                // Strips a trailing comment: "max_retry_attempts: 3 # fewer" leaves "3".
                int comment = raw.indexOf('#');
                if (comment >= 0) raw = raw.substring(0, comment).trim();
                if (!KNOWN_KEYS.contains(key)) throw new IllegalArgumentException("Unknown skins.yaml key: " + key);
                // A non-integer value makes Integer.parseInt throw NumberFormatException, and a
                // key seen twice fails instead of the last value winning.
                if (values.putIfAbsent(key, Integer.parseInt(raw)) != null) {
                    throw new IllegalArgumentException("Duplicate skins.yaml key: " + key);
                }
            }
        }

        // Keys absent from the file take default values; for example, a file holding only
        // "max_retry_attempts: 0" gives 0 retries with every other limit at its default.
        SkinConfig defaults = defaults();
        return new SkinConfig(
                values.getOrDefault("profile_cache_minutes", defaults.profileCacheMinutes),
                values.getOrDefault("not_found_cache_seconds", defaults.notFoundCacheSeconds),
                values.getOrDefault("max_concurrent_requests", defaults.maxConcurrentRequests),
                values.getOrDefault("max_pending_requests", defaults.maxPendingRequests),
                values.getOrDefault("max_cache_entries", defaults.maxCacheEntries),
                values.getOrDefault("resolution_timeout_seconds", defaults.resolutionTimeoutSeconds),
                values.getOrDefault("max_retry_attempts", defaults.maxRetryAttempts),
                values.getOrDefault("retry_base_delay_seconds", defaults.retryBaseDelaySeconds)
        );
    }

    private static void writeDefaults(Path file) throws IOException {
        // The written values mirror defaults(), so a freshly created file reads back as the same
        // policy; change both together.
        Files.writeString(file, """
                # Trainer skin profile resolution policy
                profile_cache_minutes: 5
                not_found_cache_seconds: 60
                max_concurrent_requests: 4
                max_pending_requests: 256
                max_cache_entries: 4096
                resolution_timeout_seconds: 15
                max_retry_attempts: 3
                retry_base_delay_seconds: 2
                """);
    }

    /**
     * Both bounds are inclusive: max_retry_attempts accepts 0 through 5, and 6 fails with
     * "max_retry_attempts must be between 0 and 5".
     */
    private static int range(String key, int value, int min, int max) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " must be between " + min + " and " + max);
        }
        return value;
    }

    /**
     * Nested type, separate from the package's league ReloadResult; on failure, config holds the
     * policy that stays in force.
     */
    public record ReloadResult(boolean success, SkinConfig config, String errorMessage) {}
}
