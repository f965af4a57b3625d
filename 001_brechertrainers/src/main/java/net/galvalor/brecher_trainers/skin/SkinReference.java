package net.galvalor.brecher_trainers.skin;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Reference to a skin for an NPC.
 * Immutable record type for skin references.
 */
public record SkinReference(
    SkinType type,
    String value,
    @Nullable String resolvedTextureId,
    @Nullable String resolvedUUID,
    @Nullable String skinUrl
) {

    // ────────────────────────────────────────────────────────────────────────
    // Static Factory Methods
    // ────────────────────────────────────────────────────────────────────────

    /** Create RCT trainer type reference */
    public static SkinReference rct(String trainerId) {
        return new SkinReference(SkinType.RCT, trainerId, null, null, null);
    }

    /** Create RCT trainer type reference with pre-resolved texture ID */
    public static SkinReference rct(String trainerId, String resolvedTextureId) {
        return new SkinReference(SkinType.RCT, trainerId, resolvedTextureId, null, null);
    }

    /**
     * Create texture reference (LEGACY).
     * @deprecated Use rct() instead
     */
    @Deprecated
    public static SkinReference data(String textureName) {
        // The legacy DATA and TEXTURE references reuse the name as their resolved texture id.
        return new SkinReference(SkinType.DATA, textureName, textureName, null, null);
    }

    /**
     * Create texture reference (LEGACY).
     * @deprecated Use rct() instead
     */
    @Deprecated
    public static SkinReference texture(String textureName) {
        return new SkinReference(SkinType.TEXTURE, textureName, textureName, null, null);
    }

    /**
     * Create RESOURCE_LOCATION reference (mod-namespaced texture).
     * Value format: "modid:path" (e.g., "cobblemon_trainers:textures/trainer/npc/trainer_show_off.png")
     * Direct texture lookup, no RCT resolution.
     */
    public static SkinReference resourceLocation(String fullPath) {
        return new SkinReference(SkinType.RESOURCE_LOCATION, fullPath, null, null, null);
    }

    /** Create self-skin reference */
    public static SkinReference self(String playerUUID) {
        // The value keeps the form it was given in. resolvedUUID holds the dashless form, so
        // getEffectiveUUID returns that for SELF.
        return new SkinReference(SkinType.SELF, playerUUID, null, normalizeUUID(playerUUID), null);
    }

    /**
     * Create local skin reference (LEGACY - for backwards compatibility).
     * @deprecated Use rct() instead
     */
    @Deprecated
    public static SkinReference local(String skinName) {
        return new SkinReference(SkinType.LOCAL, skinName, null, null, null);
    }

    /**
     * Create local skin reference (LEGACY - for backwards compatibility).
     * @deprecated Use rct() instead
     */
    @Deprecated
    public static SkinReference local(String skinName, String resolvedTextureId) {
        return new SkinReference(SkinType.LOCAL, skinName, resolvedTextureId, null, null);
    }

    /** Create player skin reference by username (legacy bare name format) */
    public static SkinReference player(String username) {
        return new SkinReference(SkinType.PLAYER, username, null, null, null);
    }

    /** Create player skin reference by username with optional resolved UUID and skin URL */
    public static SkinReference player(String username, String uuid, @Nullable String skinUrl) {
        return new SkinReference(SkinType.PLAYER, username, null, uuid, skinUrl);
    }

    /** Create UUID reference (player by UUID only). Stores the normalized UUID as resolvedUUID. */
    public static SkinReference uuid(String uuid) {
        // As with SELF, the value is kept as given and resolvedUUID is the dashless form.
        return new SkinReference(SkinType.UUID, uuid, null, normalizeUUID(uuid), null);
    }

    /** Create UUID reference with pre-resolved skin URL */
    public static SkinReference uuid(String uuid, @Nullable String skinUrl) {
        return new SkinReference(SkinType.UUID, uuid, null, normalizeUUID(uuid), skinUrl);
    }

    /** Create reset reference */
    public static SkinReference reset() {
        // RESET carries a fixed placeholder value, so its value is never null.
        return new SkinReference(SkinType.RESET, "reset", null, null, null);
    }

    // ────────────────────────────────────────────────────────────────────────
    // Convenience methods
    // ────────────────────────────────────────────────────────────────────────

    /** Is this a remote skin (player or uuid) that requires async resolution? */
    public boolean isRemote() {
        return type.isRemote();
    }

    /** Is this an RCT trainer type skin (e.g. "battleguy")? */
    public boolean isRct() {
        return type.isRct();
    }

    /** Is this a resource location skin? */
    public boolean isResourceLocation() {
        return type.isResourceLocation();
    }

    /**
     * Convert to ResourceLocation for RESOURCE_LOCATION type references.
     * @return ResourceLocation, or null if not RESOURCE_LOCATION type or the value cannot be parsed
     */
    @Nullable
    public ResourceLocation toResourceLocation() {
        if (type != SkinType.RESOURCE_LOCATION) return null;
        return ResourceLocation.tryParse(value);
    }

    /**
     * Is this a rctmod RCT-based skin?
     * @deprecated Prefer isRct() for new code
     */
    @Deprecated
    public boolean isLocal() {
        // This is true for RCT as well as LOCAL, not only for LOCAL.
        return type.isRctBased();
    }

    /**
     * Is this a legacy data skin?
     */
    @Deprecated
    public boolean isData() {
        return type == SkinType.DATA;
    }

    /**
     * Is this a legacy texture reference?
     */
    @Deprecated
    public boolean isTexture() {
        // This is true for RCT too, so current RCT references also report as texture references.
        return type.isTexture();
    }

    /** Is this a self-skin? */
    public boolean isSelf() {
        return type == SkinType.SELF;
    }

    /** Is this a reset? */
    public boolean isReset() {
        return type == SkinType.RESET;
    }

    /**
     * Get the effective UUID for this reference.
     * For UUID type, returns the normalized value. Otherwise returns resolvedUUID.
     */
    @Nullable
    public String getEffectiveUUID() {
        if (type == SkinType.UUID) {
            // The value is normalized again rather than read from resolvedUUID. A UUID reference
            // built through the record constructor or withResolved still yields the dashless form.
            return normalizeUUID(value);
        }
        return resolvedUUID;
    }

    /** Create a copy with all resolved fields set */
    public SkinReference withResolved(@Nullable String textureId, @Nullable String uuid, @Nullable String url) {
        // Type and value are kept. All three resolved fields are replaced, and a null argument
        // clears its field.
        return new SkinReference(type, value, textureId, uuid, url);
    }

    /** Normalize a UUID string by removing dashes */
    @Nullable
    private static String normalizeUUID(@Nullable String uuid) {
        if (uuid == null) return null;
        // Only dashes are removed and letter case is kept. For example,
        // '123e4567-e89b-12d3-a456-426614174000' becomes '123e4567e89b12d3a456426614174000'.
        return uuid.replace("-", "");
    }

    /** Human-readable display string for GUI. */
    public String toDisplayString() {
        // The switch is exhaustive over SkinType, so adding a constant fails to compile until a
        // case is added here.
        return switch (type) {
            case LOCAL -> "Local: " + value;
            case RCT -> "RCT Trainer: " + value;
            case DATA -> "Texture: " + value;
            case TEXTURE -> "Texture: " + value;
            case RESOURCE_LOCATION -> "Texture: " + value;
            case SELF -> "Your skin";
            case PLAYER -> "Player: " + value;
            // A value longer than 8 characters is cut to its first 8 plus '...', e.g. 'UUID:
            // 123e4567...'. Values of 8 characters or fewer are shown whole.
            case UUID -> "UUID: " + (value.length() > 8 ? value.substring(0, 8) + "..." : value);
            case RESET -> "Default";
        };
    }
}
