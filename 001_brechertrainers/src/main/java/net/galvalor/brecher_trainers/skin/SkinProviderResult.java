/*
 * Holds the finished outcome of resolving a skin spec, carrying at most one payload: a local
 * texture key or a signed profile property. The compact constructor rejects invalid combinations
 * with IllegalArgumentException, and the factory methods build the valid shapes: local and ready
 * give READY, while notFound and transientFailure carry no payload.
 */
package net.galvalor.brecher_trainers.skin;

import org.jetbrains.annotations.Nullable;

/** Provider-neutral completed resolution result. */
public record SkinProviderResult(
        ResolutionStatus status,
        SkinSpec spec,
        @Nullable String localTextureKey,
        @Nullable SignedProfileProperty profileProperty
) {
    public SkinProviderResult {
        if (status == null || spec == null) {
            throw new IllegalArgumentException("Missing provider result state");
        }
        // Any status other than these three terminal ones is rejected.
        if (status != ResolutionStatus.READY && status != ResolutionStatus.NOT_FOUND
                && status != ResolutionStatus.TRANSIENT_FAILURE) {
            throw new IllegalArgumentException("Invalid terminal provider result status: " + status);
        }
        if (localTextureKey != null && profileProperty != null) {
            throw new IllegalArgumentException("A provider result cannot contain two payload kinds");
        }
        // The cap is SkinSpec.MAX_INPUT_LENGTH, so a key taken from inputValue by local()
        // always passes.
        if (localTextureKey != null && (localTextureKey.isEmpty()
                || localTextureKey.length() > SkinSpec.MAX_INPUT_LENGTH)) {
            throw new IllegalArgumentException("Invalid local texture key");
        }
        // NOT_FOUND and TRANSIENT_FAILURE results must stay empty, so a payload can appear only on
        // READY.
        if (status != ResolutionStatus.READY && (localTextureKey != null || profileProperty != null)) {
            throw new IllegalArgumentException("Failed provider result cannot contain a payload");
        }
    }

    /**
     * The key must be non-empty and within SkinSpec.MAX_INPUT_LENGTH, or the constructor throws.
     */
    public static SkinProviderResult local(SkinSpec spec, String key) {
        return new SkinProviderResult(ResolutionStatus.READY, spec, key, null);
    }

    /**
     * The property may be null, so ready(spec, null) passes every check and yields a READY result
     * with no payload.
     */
    public static SkinProviderResult ready(SkinSpec spec, @Nullable SignedProfileProperty property) {
        return new SkinProviderResult(ResolutionStatus.READY, spec, null, property);
    }

    public static SkinProviderResult notFound(SkinSpec spec) {
        return new SkinProviderResult(ResolutionStatus.NOT_FOUND, spec, null, null);
    }

    public static SkinProviderResult transientFailure(SkinSpec spec) {
        return new SkinProviderResult(ResolutionStatus.TRANSIENT_FAILURE, spec, null, null);
    }
}
