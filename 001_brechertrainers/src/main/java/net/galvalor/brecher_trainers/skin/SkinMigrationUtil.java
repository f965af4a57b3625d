package net.galvalor.brecher_trainers.skin;

/**
 * Utility for migrating stored skin type keys from legacy texture types
 * to {@code rct} or {@code resource_location}.
 */
public class SkinMigrationUtil {

    private SkinMigrationUtil() {
    }

    /**
     * Migrate a stored legacy texture skin type key.
     *
     * @param storedType The stored type key (may be a legacy texture key)
     * @param storedValue The stored skin value (needed to detect RESOURCE_LOCATION type:path format)
     * @return The migrated type key (same as input if not a legacy texture key)
     */
    public static String migrateRemoteSkinType(String storedType, String storedValue) {
        // A null type stays null.
        if (storedType == null) return null;

        // A legacy key always becomes one of the two current keys. A value containing ':', such as
        // 'mymod:textures/a.png', becomes resource_location. A bare value such as 'battleguy', or
        // a null value, becomes rct.
        if (RemoteSkinTypeKey.isLegacyTexture(storedType)) {
            // If the value looks like a namespaced path (contains ":"), it's RESOURCE_LOCATION
            if (storedValue != null && storedValue.contains(":")) {
                return "resource_location";
            }
            return "rct";
        }

        // Not a legacy type, return as-is
        return storedType;
    }
}
