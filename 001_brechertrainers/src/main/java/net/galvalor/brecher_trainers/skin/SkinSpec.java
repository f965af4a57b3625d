package net.galvalor.brecher_trainers.skin;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Identifies one trainer skin by its provider and provider input.
 *
 * @param providerId      mod-qualified registry id such as {@code brecher_trainers:rct}
 * @param inputValue      non-empty provider input, at most 256 characters
 * @param canonicalUuid   Mojang UUID, when known
 */
public record SkinSpec(
    ResourceLocation providerId,
    String inputValue,
    @Nullable UUID canonicalUuid
) {

    public static final int MAX_INPUT_LENGTH = 256;

    public SkinSpec {
        if (providerId == null) {
            throw new IllegalArgumentException("providerId is required");
        }
        // Null or empty input is rejected, and the length cap counts UTF-16 chars.
        if (inputValue == null || inputValue.isEmpty() || inputValue.length() > MAX_INPUT_LENGTH) {
            throw new IllegalArgumentException("Invalid skin provider input");
        }
    }

    public SkinSpec withCanonicalUuid(final UUID uuid) {
        // The provider and input are kept. Because the UUID is a record component, the new spec is
        // not equal to the old one.
        return new SkinSpec(providerId, inputValue, uuid);
    }

    /** Cache identity: the canonical UUID when known, otherwise the lowercased input. */
    public String normalizedCacheValue() {
        // The provider id is not part of this value. Specs sharing a UUID share a cache identity,
        // and names differing only in case share one too.
        return canonicalUuid != null
            ? canonicalUuid.toString()
            : inputValue.toLowerCase(java.util.Locale.ROOT);
    }

    @Nullable
    public UUID canonicalUuid() {
        return canonicalUuid;
    }
}
