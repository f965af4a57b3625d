package net.galvalor.brecher_trainers.skin;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

/**
 * Centralized path utilities for RCT trainer skin textures.
 * <p>
 * Consolidates path string manipulation to ensure consistent
 * handling of the rctmod:textures/groups/ prefix.
 */
public final class SkinPaths {

    /** Default namespace for trainer skin textures. */
    public static final String RCT_NAMESPACE = "rctmod";

    /** Base path for trainer skin textures within the RCT namespace. */
    public static final String GROUPS_PATH = "textures/groups/";

    /** PNG file extension. */
    public static final String TEXTURE_EXTENSION = ".png";

    private SkinPaths() {}

    /**
     * Converts a texture name to a full resource string path.
     * <p>
     * Example: "rct_aether" becomes "rctmod:textures/groups/rct_aether.png"
     *
     * @param textureName the texture name (without path or extension)
     * @return full resource string suitable for ResourceLocation
     */
    public static String toResourceString(final String textureName) {
        // Lowercasing uses Locale.ROOT, so the result does not depend on the default locale.
        // Example: "RCT_Aether" becomes "rctmod:textures/groups/rct_aether.png".
        return RCT_NAMESPACE + ":" + GROUPS_PATH + textureName.toLowerCase(java.util.Locale.ROOT) + TEXTURE_EXTENSION;
    }

    /**
     * Converts a texture name to a ResourceLocation.
     * <p>
     * Example: "rct_aether" becomes ResourceLocation("rctmod", "textures/groups/rct_aether.png")
     *
     * @param textureName the texture name (without path or extension)
     * @return ResourceLocation for the texture
     */
    public static ResourceLocation toResourceLocation(final String textureName) {
        return ResourceLocation.fromNamespaceAndPath(RCT_NAMESPACE,
            GROUPS_PATH + textureName.toLowerCase(java.util.Locale.ROOT) + TEXTURE_EXTENSION);
    }

    /**
     * Converts a texture name to an asset path (for file existence checks).
     * <p>
     * Example: "rct_aether" becomes "assets/rctmod/textures/groups/rct_aether.png"
     *
     * @param textureName the texture name (without path or extension)
     * @return asset path suitable for ClassLoader resource lookup
     */
    public static String toAssetPath(final String textureName) {
        // The same lowercasing as the other converters keeps the existence check and the texture
        // lookup on the same file name.
        return "assets/" + RCT_NAMESPACE + "/" + GROUPS_PATH + textureName.toLowerCase(java.util.Locale.ROOT) + TEXTURE_EXTENSION;
    }

    /**
     * Validates that a texture name matches the expected RCT pattern.
     * <p>
     * Accepts a provider-local asset name, not the complete
     * {@code rctmod:...} form. Rejects malformed input and traversal attempts.
     *
     * @param name the texture name to validate
     * @return true if the name is valid
     */
    public static boolean isValidTextureName(final String name) {
        // Names may contain inner slashes, e.g. "a/b". Any ".." is rejected, even inside a segment
        // like "a..b".
        if (name == null || name.isEmpty()) {
            return false;
        }
        // Reject path traversal attempts
        if (name.contains("..")) {
            return false;
        }
        // Reject leading or trailing path separators
        if (name.startsWith("/") || name.endsWith("/")) {
            return false;
        }
        // The full resource string must parse (e.g., "brock", "rct_aether", "gym-leader")
        return ResourceLocation.tryParse(toResourceString(name)) != null;
    }

    /**
     * Returns whether a resource location is a traversal-free
     * {@code textures/...png} path usable as a local skin texture.
     */
    public static boolean isValidTextureResource(final ResourceLocation resource) {
        if (resource == null) {
            return false;
        }
        final String path = resource.getPath();
        if (!path.startsWith("textures/") || !path.endsWith(TEXTURE_EXTENSION)) {
            return false;
        }
        // The -1 limit keeps trailing empty strings, so a doubled slash such as "textures//a.png"
        // yields an empty component and is rejected.
        for (final String component : path.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
