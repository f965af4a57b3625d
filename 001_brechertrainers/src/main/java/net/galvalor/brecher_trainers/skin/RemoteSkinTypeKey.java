/*
 * Groups the string keys for remote skin types in two spellings: lower-case storage keys and
 * upper-case DATA_TYPE_ forms. It also offers case-insensitive tests against the lower-case keys.
 * Because every test uses equalsIgnoreCase, "PLAYER" and "player" both satisfy isPlayer, and a
 * null type yields false.
 */
package net.galvalor.brecher_trainers.skin;

/** Canonical lower-case remote skin type values used by the storage layer. */
public final class RemoteSkinTypeKey {
    public static final String RCT = "rct";
    public static final String RESOURCE_LOCATION = "resource_location";
    public static final String PLAYER = "player";
    public static final String UUID = "uuid";

    // Legacy aliases.
    public static final String TEXTURE = "texture";
    public static final String DATA = "data";
    public static final String LOCAL = "local";

    /**
     * Only RESET has no lower-case key or test method in this class.
     */
    public static final String DATA_TYPE_RCT = "RCT";
    public static final String DATA_TYPE_RESOURCE_LOCATION = "RESOURCE_LOCATION";
    public static final String DATA_TYPE_PLAYER = "PLAYER";
    public static final String DATA_TYPE_UUID = "UUID";
    public static final String DATA_TYPE_RESET = "RESET";
    public static final String DATA_TYPE_TEXTURE = "TEXTURE";
    public static final String DATA_TYPE_DATA = "DATA";
    public static final String DATA_TYPE_LOCAL = "LOCAL";

    /**
     * The class has only static members, so it is never instantiated.
     */
    private RemoteSkinTypeKey() {
    }

    public static boolean isRct(String type) {
        return RCT.equalsIgnoreCase(type);
    }

    public static boolean isResourceLocation(String type) {
        return RESOURCE_LOCATION.equalsIgnoreCase(type);
    }

    public static boolean isPlayer(String type) {
        return PLAYER.equalsIgnoreCase(type);
    }

    public static boolean isUuid(String type) {
        return UUID.equalsIgnoreCase(type);
    }

    /**
     * The three legacy aliases count as one kind; for example, "LOCAL" returns true.
     */
    public static boolean isLegacyTexture(String type) {
        return TEXTURE.equalsIgnoreCase(type) || DATA.equalsIgnoreCase(type) || LOCAL.equalsIgnoreCase(type);
    }
}
