package net.galvalor.brecher_trainers.skin.api;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a player's skin data from Mojang's servers.
 */
public record SkinData(
    String uuid,        // Player UUID (without dashes)
    String username,    // Player username
    String skinUrl,     // Direct URL to skin PNG
    @Nullable String capeUrl,     // Direct URL to cape PNG (nullable)
    boolean slim        // true = slim arms (Alex), false = wide arms (Steve)
) {
    /**
     * This is for capeless skins: capeUrl is set to null, so hasCape() is false.
     */
    public static SkinData of(String uuid, String username, String skinUrl, boolean slim) {
        return new SkinData(uuid, username, skinUrl, null, slim);
    }

    public boolean hasCape() {
        // An empty URL counts as no cape, the same as null.
        return capeUrl != null && !capeUrl.isEmpty();
    }

    public String getModelType() {
        // Wide arms map to "default", not "wide".
        return slim ? "slim" : "default";
    }

    @Nullable
    public String capeUrl() {
        return capeUrl;
    }
}
