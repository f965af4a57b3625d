/*
 * Keeps player skins and username-to-UUID lookups under the game directory, both on disk and in
 * memory. Usernames map to UUIDs in one JSON file that is mirrored in memory with per-entry
 * timestamps. Each skin is a PNG plus a JSON metadata file, with the metadata mirrored in memory.
 * The lazily built singleton creates the skins folder and reloads both stores before serving
 * lookups. cacheSkin writes the PNG and metadata, records the username mapping, then prunes by age
 * and count, while removeSkin and clearAll delete files and in-memory entries together.
 */
package net.galvalor.brecher_trainers.skin.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.skin.api.SkinData;

/**
 * Disk-based cache for player skins and UUID mappings.
 *
 * <p>
 * Provides:
 * </p>
 * <ul>
 * <li>Username → UUID caching</li>
 * <li>Skin PNG file storage</li>
 * <li>Metadata tracking for cache management</li>
 * </ul>
 *
 * <p>
 * Cache location: {@code config/brecher_trainers/skin_cache/}
 * </p>
 */
public class SkinCache {

        /**
         * One Gson instance serves both the UUID mapping file and every metadata file; pretty
         * printing only changes the layout of the written JSON.
         */
        private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
        /**
         * The TypeToken keeps the generic Map<String, String> type so Gson reads the mapping file
         * back as a string-to-string map.
         */
        private static final Type UUID_MAP_TYPE = new TypeToken<Map<String, String>>() {
        }.getType();

        // Default TTL values
        private static final long DEFAULT_SKIN_TTL_MILLIS = TimeUnit.HOURS.toMillis(24);
        /**
         * The UUID TTL of one hour is far shorter than the 24-hour skin TTL, and it is checked
         * only in getCachedUUID, so stale mappings stay in memory and in the file.
         */
        private static final long DEFAULT_UUID_TTL_MILLIS = TimeUnit.HOURS.toMillis(1);
        /**
         * The limit counts metadata entries, not PNG files on disk, and is enforced only when
         * pruneIfNeeded runs.
         */
        private static final int DEFAULT_MAX_SKINS = 100;

        /**
         * skinsDir sits inside cacheDir and holds one <uuid>.png and <uuid>.json pair per skin,
         * and the mapping file sits beside it.
         */
        private final Path cacheDir;
        private final Path skinsDir;
        private final Path uuidMappingFile;

        // In-memory caches
        private final ConcurrentHashMap<String, String> uuidCache = new ConcurrentHashMap<>(); // username -> uuid
        /**
         * Keys are the same lowercased usernames as uuidCache; mappings loaded from disk all get
         * the mapping file's modification time here.
         */
        private final ConcurrentHashMap<String, Long> uuidCachedAt = new ConcurrentHashMap<>(); // username -> cached time
        /**
         * Keyed by dashless UUID, and it drives pruning and hasCachedSkin, so a PNG with no entry
         * here counts as not cached.
         */
        private final ConcurrentHashMap<String, CacheMetadata> metadataCache = new ConcurrentHashMap<>();

        // Configuration
        private long skinTtlMillis = DEFAULT_SKIN_TTL_MILLIS;
        private long uuidTtlMillis = DEFAULT_UUID_TTL_MILLIS;
        private int maxSkins = DEFAULT_MAX_SKINS;

        private static SkinCache instance;

        /**
         * Gets the singleton instance.
         */
        public static SkinCache getInstance() {
                // The first call builds the cache, which creates folders and reads every metadata
                // file on the calling thread.
                if (instance == null) {
                        instance = new SkinCache();
                }
                return instance;
        }

        private SkinCache() {
                // For example, the skins end up in <game
                // dir>/config/brecher_trainers/skin_cache/skins.
                Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
                this.cacheDir = gameDir.resolve("config").resolve("brecher_trainers").resolve("skin_cache");
                this.skinsDir = cacheDir.resolve("skins");
                this.uuidMappingFile = cacheDir.resolve("uuid_mapping.json");

                // Runs last because loading needs skinsDir and uuidMappingFile to be set.
                initialize();
        }

        // =====================================================================
        // Initialization
        // =====================================================================

        private void initialize() {
                try {
                        // This also creates cacheDir as a parent and does not fail if the folders
                        // exist; if it throws, both loads are skipped and the cache starts empty.
                        Files.createDirectories(skinsDir);
                        loadUuidMapping();
                        loadMetadataCache();
                        Constants.LOG.info("Skin cache initialized at {}", cacheDir);
                } catch (IOException e) {
                        Constants.LOG.error("Failed to initialize skin cache: {}", e.getMessage());
                }
        }

        private void loadUuidMapping() {
                if (Files.exists(uuidMappingFile)) {
                        try {
                                String json = Files.readString(uuidMappingFile);
                                // Gson yields null for empty content, which the check below treats
                                // as no mappings.
                                Map<String, String> loaded = GSON.fromJson(json, UUID_MAP_TYPE);
                                if (loaded != null) {
                                        // The file stores no per-entry times, so every mapping
                                        // takes the file time; a file written two hours ago loads
                                        // only mappings that are already past the one-hour TTL.
                                        long cachedAt = Files.getLastModifiedTime(uuidMappingFile).toMillis();
                                        loaded.keySet().forEach(name -> uuidCachedAt.put(name, cachedAt));
                                        uuidCache.putAll(loaded);
                                        Constants.LOG.debug("Loaded {} UUID mappings from cache",
                                                        loaded.size());
                                }
                        } catch (Exception e) {
                                // Catching Exception also covers malformed JSON from Gson, leaving
                                // the UUID cache empty.
                                Constants.LOG.warn("Failed to load UUID mapping: {}", e.getMessage());
                        }
                }
        }

        private void saveUuidMapping() {
                try {
                        // A HashMap snapshot of the concurrent map is serialised, and the whole
                        // file is rewritten each time; timestamps are not saved.
                        String json = GSON.toJson(new HashMap<>(uuidCache));
                        Files.writeString(uuidMappingFile, json);
                } catch (IOException e) {
                        Constants.LOG.warn("Failed to save UUID mapping: {}", e.getMessage());
                }
        }

        /**
         * The key comes from the uuid field inside each file, not from its file name.
         */
        private void loadMetadataCache() {
                try (Stream<Path> stream = Files.list(skinsDir)) {
                        // Only metadata files are read; PNGs are ignored here.
                        stream.filter(p -> p.toString().endsWith(".json"))
                                        .forEach(metaFile -> {
                                                try {
                                                        String json = Files.readString(metaFile);
                                                        // A file that fails to parse is logged and skipped,
                                                        // and the rest still load.
                                                        CacheMetadata meta = GSON.fromJson(json, CacheMetadata.class);
                                                        if (meta != null) {
                                                                metadataCache.put(meta.uuid(), meta);
                                                        }
                                                } catch (Exception e) {
                                                        Constants.LOG.warn("Failed to load metadata {}: {}",
                                                                        metaFile, e.getMessage());
                                                }
                                        });
                        Constants.LOG.debug("Loaded {} skin metadata entries", metadataCache.size());
                } catch (IOException e) {
                        Constants.LOG.warn("Failed to scan skin cache: {}", e.getMessage());
                }
        }

        // =====================================================================
        // UUID Caching
        // =====================================================================

        /**
         * Gets a cached UUID for a username.
         *
         * @param username Player username
         * @return UUID string or empty if not cached
         */
        public Optional<String> getCachedUUID(String username) {
                // Lowercasing makes lookups case-insensitive and matches the key written by
                // cacheUUID.
                String key = username.toLowerCase();
                String uuid = uuidCache.get(key);
                Long cachedAt = uuidCachedAt.get(key);
                // Expired entries are reported as absent but not removed, and a mapping with no
                // timestamp never expires; for example, one cached at 0 and read at 3,600,001 ms
                // returns empty.
                if (cachedAt != null && System.currentTimeMillis() - cachedAt > uuidTtlMillis) {
                        return Optional.empty();
                }
                // Empty when the username was never cached.
                return Optional.ofNullable(uuid);
        }

        /**
         * Caches a UUID for a username.
         *
         * @param username Player username
         * @param uuid     Player UUID
         */
        public void cacheUUID(String username, String uuid) {
                String key = username.toLowerCase();
                // Every call rewrites the full mapping file, so its cost grows with the number of
                // known names.
                uuidCachedAt.put(key, System.currentTimeMillis());
                uuidCache.put(key, uuid);
                saveUuidMapping();
        }

        // =====================================================================
        // Skin Caching
        // =====================================================================

        /**
         * Checks if a skin is cached and not expired.
         *
         * @param uuid Player UUID
         * @return true if valid cached skin exists
         */
        public boolean hasCachedSkin(String uuid) {
                // Stripping dashes lets dashed and undashed forms of one UUID share a file name
                // and metadata key, matching cacheSkin.
                String normalizedUuid = uuid.replace("-", "");
                Path skinFile = skinsDir.resolve(normalizedUuid + ".png");

                // Both the PNG and a metadata entry are required; a skin downloaded 25 hours ago
                // then fails the 24-hour TTL check below.
                if (!Files.exists(skinFile)) {
                        return false;
                }

                CacheMetadata meta = metadataCache.get(normalizedUuid);
                if (meta == null) {
                        return false;
                }

                return !meta.isExpired(skinTtlMillis);
        }

        /**
         * Gets cache metadata for a skin.
         *
         * @param uuid Player UUID
         * @return Metadata or empty if not cached
         */
        public Optional<CacheMetadata> getCachedMetadata(String uuid) {
                // The metadata is returned even if it is expired or its PNG is gone.
                String normalizedUuid = uuid.replace("-", "");
                return Optional.ofNullable(metadataCache.get(normalizedUuid));
        }

        /**
         * Gets the local file path for a cached skin.
         *
         * @param uuid Player UUID
         * @return File path or empty if not cached
         */
        public Optional<Path> getCachedSkinPath(String uuid) {
                String normalizedUuid = uuid.replace("-", "");
                Path skinFile = skinsDir.resolve(normalizedUuid + ".png");
                // No TTL check is made, so the path of an expired skin can still be returned.
                if (Files.exists(skinFile)) {
                        return Optional.of(skinFile);
                }
                return Optional.empty();
        }

        /**
         * Caches a skin after it has been downloaded.
         *
         * @param skinData Skin data
         * @param pngBytes Raw PNG bytes
         */
        public void cacheSkin(SkinData skinData, byte[] pngBytes) {
                String normalizedUuid = skinData.uuid().replace("-", "");

                try {
                        // Write skin PNG
                        Path skinFile = skinsDir.resolve(normalizedUuid + ".png");
                        // The PNG is written first; if writing the metadata then fails, the PNG
                        // stays on disk with no memory entry and hasCachedSkin reports false.
                        Files.write(skinFile, pngBytes);

                        // Write metadata
                        CacheMetadata meta = CacheMetadata.create(
                                        normalizedUuid,
                                        skinData.username(),
                                        skinData.slim(),
                                        skinData.skinUrl());
                        Path metaFile = skinsDir.resolve(normalizedUuid + ".json");
                        // The metadata stores the dashless UUID, which loadMetadataCache later
                        // uses as the map key.
                        Files.writeString(metaFile, GSON.toJson(meta));

                        // Update in-memory cache
                        metadataCache.put(normalizedUuid, meta);

                        // Also cache the UUID mapping
                        cacheUUID(skinData.username(), normalizedUuid);

                        // The username now maps to the dashless UUID, and the new entry has the
                        // newest time, so the count-based pruning that follows removes it last.
                        Constants.LOG.debug("Cached skin for {} ({})", skinData.username(), normalizedUuid);

                        // Prune expired or excess skins
                        pruneIfNeeded();

                } catch (IOException e) {
                        Constants.LOG.error("Failed to cache skin for {}: {}",
                                        skinData.username(), e.getMessage());
                }
        }

        // =====================================================================
        // Cache Management
        // =====================================================================

        /**
         * Prunes expired or excess skins from the cache.
         */
        public void pruneIfNeeded() {
                // Remove expired entries
                List<String> expiredUuids = metadataCache.entrySet().stream()
                                .filter(e -> e.getValue().isExpired(skinTtlMillis))
                                .map(Map.Entry::getKey)
                                .toList();

                // Keys are gathered into a list first, so removeSkin changes the map only after
                // the stream has finished.
                for (String uuid : expiredUuids) {
                        removeSkin(uuid);
                }

                // If still over max, remove oldest
                if (metadataCache.size() > maxSkins) {
                        // Entries sort oldest first and only the excess is taken; with 103 entries
                        // and a limit of 100, the three oldest are removed.
                        List<String> oldest = metadataCache.entrySet().stream()
                                        .sorted((a, b) -> Long.compare(a.getValue().downloadedAt(),
                                                        b.getValue().downloadedAt()))
                                        .limit(metadataCache.size() - maxSkins)
                                        .map(Map.Entry::getKey)
                                        .toList();

                        // Each removal deletes both files and the memory entry.
                        for (String uuid : oldest) {
                                removeSkin(uuid);
                        }
                }
        }

        /**
         * Removes a skin from the cache.
         *
         * @param uuid Player UUID
         */
        public void removeSkin(String uuid) {
                String normalizedUuid = uuid.replace("-", "");
                try {
                        // Missing files are not an error; if a delete throws, the memory entry
                        // below stays.
                        Files.deleteIfExists(skinsDir.resolve(normalizedUuid + ".png"));
                        Files.deleteIfExists(skinsDir.resolve(normalizedUuid + ".json"));
                        // The entry is dropped only after both deletions succeed.
                        metadataCache.remove(normalizedUuid);
                        Constants.LOG.debug("Removed cached skin {}", normalizedUuid);
                } catch (IOException e) {
                        Constants.LOG.warn("Failed to remove skin {}: {}", normalizedUuid, e.getMessage());
                }
        }

        /**
         * Clears all cached skins and UUID mappings.
         */
        public void clearAll() {
                // Every file in skinsDir is deleted, not only skin pairs, and each failure is
                // silently skipped.
                try (Stream<Path> stream = Files.list(skinsDir)) {
                        stream.forEach(file -> {
                                try {
                                        Files.delete(file);
                                } catch (IOException ignored) {
                                }
                        });
                } catch (IOException ignored) {
                }

                // The memory is cleared whatever happened on disk.
                metadataCache.clear();
                uuidCache.clear();
                uuidCachedAt.clear();
                // The mapping file is rewritten as an empty JSON object rather than deleted.
                saveUuidMapping();

                Constants.LOG.info("Cleared skin cache");
        }

        /**
         * Gets cache statistics.
         */
        public CacheStats getStats() {
                // The counts come from the in-memory maps, not from files, and ttlMillis reports
                // the skin TTL, not the UUID TTL.
                return new CacheStats(
                                metadataCache.size(),
                                uuidCache.size(),
                                maxSkins,
                                skinTtlMillis);
        }

        /**
         * Cache statistics record.
         */
        public record CacheStats(
                        int skinCount,
                        int uuidMappings,
                        int maxSkins,
                        long ttlMillis) {
        }
}
