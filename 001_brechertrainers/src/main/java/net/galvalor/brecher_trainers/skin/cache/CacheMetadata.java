package net.galvalor.brecher_trainers.skin.cache;

/**
 * Metadata for a cached skin.
 *
 * <p>
 * Stores information about when and how the skin was cached.
 * </p>
 */
public record CacheMetadata(
                /** Player UUID. */
                String uuid,
                /** Player username. */
                String username,
                /** When the skin was downloaded. */
                long downloadedAt,
                /** Whether the skin uses slim arms. */
                boolean slim,
                /** The URL the skin was downloaded from. */
                String skinUrl) {
        /**
         * Checks if this cache entry has expired.
         *
         * @param ttlMillis TTL in milliseconds
         * @return true if expired
         */
        public boolean isExpired(long ttlMillis) {
                // An entry is expired only when the elapsed time is strictly greater than the TTL.
                // At exactly the TTL it still counts as fresh.
                return System.currentTimeMillis() - downloadedAt > ttlMillis;
        }

        /**
         * Creates metadata for a freshly downloaded skin.
         */
        public static CacheMetadata create(String uuid, String username, boolean slim, String skinUrl) {
                // The timestamp is taken here, so call this after the download completes, not
                // before.
                return new CacheMetadata(uuid, username, System.currentTimeMillis(), slim, skinUrl);
        }
}
