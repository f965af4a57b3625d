package net.galvalor.brecher_trainers.skin;

import java.util.Set;

/**
 * Type of skin an NPC can use.
 * Stored as part of the combined skin string (e.g., "player:&lt;name&gt;").
 *
 * <p>Skins fall into two categories:
 * <ul>
 *   <li><b>Client-rendered:</b></li>
 *   <ul>
 *     <li>rct - RCT trainer type (e.g., "battle_girl")</li>
 *     <li>resource_location - Direct texture path (e.g., Cobbreeding assets)</li>
 *   </ul>
 *   <li><b>Remote (resolved asynchronously):</b></li>
 *   <ul>
 *     <li>player - Skin looked up by username</li>
 *     <li>uuid - Skin looked up by UUID</li>
 *   </ul>
 * </ul>
 */
public enum SkinType {
    /** @deprecated Old type for backwards compatibility */
    @Deprecated LOCAL,
    /** RCT trainer type (e.g., "battle_girl", "ace_trainer") */
    RCT,
    /** @deprecated Old type for backwards compatibility */
    @Deprecated DATA,
    /** Self-skin - inherits from player's own Minecraft skin */
    SELF,
    /** Remote player skin by username */
    PLAYER,
    /** Remote player skin by UUID */
    UUID,
    /** Reset to default */
    RESET,
    /** @deprecated Old type for backwards compatibility */
    @Deprecated TEXTURE,
    /** Direct resource location skin (e.g., "cobbreeding:textures/entity/lovebirds/idle.png") */
    RESOURCE_LOCATION;

    /** Reserved skin type prefixes */
    public static final Set<String> RESERVED_PREFIXES = Set.of("rct", "player", "uuid");

    /** Check if a string is a reserved prefix name */
    public static boolean isReservedPrefix(String name) {
        // The match is case-insensitive, so 'Player' and 'RCT' are reserved. 'resource_location'
        // is not in the set, and a null name throws.
        return RESERVED_PREFIXES.contains(name.toLowerCase());
    }

    /** Check if this is a remote skin type (PLAYER or UUID) */
    public boolean isRemote() {
        // Only PLAYER and UUID count; SELF is not treated as remote here.
        return this == PLAYER || this == UUID;
    }

    /** Check if this is an RCT trainer type skin */
    public boolean isRct() {
        return this == RCT;
    }

    /** Check if this is a resource location skin (direct texture path) */
    public boolean isResourceLocation() {
        return this == RESOURCE_LOCATION;
    }

    /** Check if this uses RCT-based resolution (RCT or LOCAL) */
    @Deprecated
    public boolean isRctBased() {
        return this == RCT || this == LOCAL;
    }

    /** Check if this is a legacy data skin */
    @Deprecated
    public boolean isData() {
        return this == DATA;
    }

    /** Check if this is a legacy texture reference */
    @Deprecated
    public boolean isTexture() {
        // This includes RCT, so a current RCT skin also counts as a legacy texture type.
        return this == TEXTURE || this == RCT || this == DATA || this == LOCAL;
    }

    /** Alias of isRctBased. */
    @Deprecated
    public boolean isLocal() {
        return isRctBased();
    }
}
