/*
 * Holds one trainer's skin assignment: a SkinSpec, its resolution status, a revision counter and
 * at most one resolved payload, either a local texture key or a signed profile property. The
 * compact constructor rejects every inconsistent combination, so the factories, with-methods and
 * fromNbt can only yield valid states. toNbt and fromNbt round-trip the record as a CompoundTag
 * carrying schema version 2, writing only the fields that are present.
 */
package net.galvalor.brecher_trainers.skin;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public record TrainerSkinData(@Nullable SkinSpec spec, ResolutionStatus status, long revision,
                              @Nullable String localTextureKey,
                              @Nullable SignedProfileProperty profileProperty) {

    /**
     * fromNbt rejects any other version, including a tag with no Version key, which reads as 0.
     */
    public static final int SCHEMA_VERSION = 2;

    /**
     * Rules kept: status present, revision non-negative, EMPTY carries nothing while every other
     * status needs a spec, and only READY may carry a payload, never both kinds at once. A READY
     * remote spec may still have no property.
     */
    public TrainerSkinData {
        if (status == null) throw new IllegalArgumentException("Skin resolution status is required");
        if (revision < 0) throw new IllegalArgumentException("Skin assignment revision cannot be negative");
        if (status == ResolutionStatus.EMPTY) {
            if (spec != null || localTextureKey != null || profileProperty != null) {
                throw new IllegalArgumentException("Empty skin data cannot contain a source");
            }
        } else if (spec == null) {
            throw new IllegalArgumentException("Non-empty skin data requires a SkinSpec");
        }
        // Because the key must also equal the spec input below, it is 1 to MAX_INPUT_LENGTH
        // characters long.
        if (localTextureKey != null && (localTextureKey.isEmpty()
                || localTextureKey.length() > SkinSpec.MAX_INPUT_LENGTH)) {
            throw new IllegalArgumentException("Invalid local texture key");
        }
        if (localTextureKey != null && profileProperty != null) {
            throw new IllegalArgumentException("Skin data cannot contain local and Mojang payloads");
        }
        if (status != ResolutionStatus.READY && (localTextureKey != null || profileProperty != null)) {
            throw new IllegalArgumentException("Only READY skin data may contain a resolved payload");
        }
        // RCT and RESOURCE_LOCATION are the local providers, whose payload is the texture key; any
        // other provider may carry only a profile property, and only with a canonical UUID.
        if (spec != null) {
            boolean localProvider = spec.providerId().equals(SkinProviderRegistry.RCT)
                    || spec.providerId().equals(SkinProviderRegistry.RESOURCE_LOCATION);
            if (localTextureKey != null && !localProvider) {
                throw new IllegalArgumentException("Remote provider cannot contain a local texture key");
            }
            if (profileProperty != null && localProvider) {
                throw new IllegalArgumentException("Local provider cannot contain a profile property");
            }
            if (profileProperty != null && spec.canonicalUuid() == null) {
                throw new IllegalArgumentException("Signed profile property requires a canonical UUID");
            }
            if (status == ResolutionStatus.READY && localProvider && localTextureKey == null) {
                throw new IllegalArgumentException("Ready local provider requires a texture key");
            }
            if (localTextureKey != null && !localTextureKey.equals(spec.inputValue())) {
                throw new IllegalArgumentException("Local texture key must match its provider input");
            }
        }
    }

    /**
     * Local providers need no lookup, so they are READY at once with the input as texture key;
     * others start PENDING.
     */
    public static TrainerSkinData assigned(SkinSpec spec, long revision) {
        boolean local = spec.providerId().equals(SkinProviderRegistry.RCT)
                || spec.providerId().equals(SkinProviderRegistry.RESOURCE_LOCATION);
        return new TrainerSkinData(spec, local ? ResolutionStatus.READY : ResolutionStatus.PENDING, revision,
                local ? spec.inputValue() : null, null);
    }

    /**
     * For remote specs; a local spec throws here, because READY local data needs a texture key.
     */
    public static TrainerSkinData resolved(SkinSpec spec, long revision, @Nullable SignedProfileProperty property) {
        return new TrainerSkinData(spec, ResolutionStatus.READY, revision, null, property);
    }

    /**
     * Only the two failure statuses pass; READY, PENDING or EMPTY throw before construction.
     */
    public static TrainerSkinData failed(SkinSpec spec, long revision, ResolutionStatus status) {
        if (status != ResolutionStatus.NOT_FOUND && status != ResolutionStatus.TRANSIENT_FAILURE) {
            throw new IllegalArgumentException("Invalid failure status: " + status);
        }
        return new TrainerSkinData(spec, status, revision, null, null);
    }

    public static TrainerSkinData empty() { return empty(0); }
    public static TrainerSkinData empty(long revision) {
        return new TrainerSkinData(null, ResolutionStatus.EMPTY, revision, null, null);
    }

    public TrainerSkinData withRevision(long newRevision) {
        return new TrainerSkinData(spec, status, newRevision, localTextureKey, profileProperty);
    }

    /**
     * Payloads are dropped unless the new status is READY; moving to EMPTY with a spec set, or to
     * READY for a local spec without a key, still throws.
     */
    public TrainerSkinData withStatus(ResolutionStatus newStatus) {
        return new TrainerSkinData(spec, newStatus, revision,
                newStatus == ResolutionStatus.READY ? localTextureKey : null,
                newStatus == ResolutionStatus.READY ? profileProperty : null);
    }

    public boolean isEmpty() {
        return status == ResolutionStatus.EMPTY;
    }

    /**
     * Separates the default empty() from an empty state with a later revision, such as empty(3).
     */
    public boolean isBaselineEmpty() {
        return isEmpty() && revision == 0L;
    }

    public boolean isPending() {
        return status == ResolutionStatus.PENDING;
    }

    public boolean hasFailed() {
        return status == ResolutionStatus.NOT_FOUND || status == ResolutionStatus.TRANSIENT_FAILURE;
    }

    public boolean isReady() {
        return status == ResolutionStatus.READY;
    }

    public boolean hasRemoteSkin() {
        return spec != null &&
                (spec.providerId().equals(SkinProviderRegistry.MOJANG_NAME)
                        || spec.providerId().equals(SkinProviderRegistry.MOJANG_UUID));
    }

    public boolean isRct() {
        return spec != null && spec.providerId().equals(SkinProviderRegistry.RCT);
    }

    public boolean isResourceLocation() {
        return spec != null && spec.providerId().equals(SkinProviderRegistry.RESOURCE_LOCATION);
    }

    /**
     * Absent values are omitted rather than written blank; the UUID uses putUUID, which fromNbt
     * reads back with hasUUID and getUUID.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", SCHEMA_VERSION);
        tag.putLong("Revision", revision);
        tag.putString("Status", status.name());
        if (spec != null) {
            tag.putString("Provider", spec.providerId().toString());
            tag.putString("Input", spec.inputValue());
            if (spec.canonicalUuid() != null) tag.putUUID("CanonicalUuid", spec.canonicalUuid());
        }
        if (localTextureKey != null) tag.putString("LocalTextureKey", localTextureKey);
        if (profileProperty != null) {
            tag.putString("TextureProperty", profileProperty.value());
            tag.putString("TextureSignature", profileProperty.signature());
        }
        return tag;
    }

    public static TrainerSkinData fromNbt(CompoundTag tag) {
        // No tag means no assignment: the result is the baseline empty state, not an error.
        if (tag == null || tag.isEmpty()) return empty();

        int version = tag.getInt("Version");
        if (version != SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported trainer skin schema version: " + version);
        }

        // A negative stored revision is clamped to 0 rather than failing the constructor check.
        long revision = Math.max(0L, tag.getLong("Revision"));
        ResolutionStatus status = parseStatus(tag.getString("Status"));
        if (status == ResolutionStatus.EMPTY) return empty(revision);

        ResourceLocation providerId = ResourceLocation.tryParse(tag.getString("Provider"));
        if (providerId == null || !SkinProviderRegistry.builtIns().contains(providerId)) {
            throw new IllegalArgumentException("Unknown skin provider in persisted data");
        }

        String input = tag.getString("Input");
        UUID canonical = tag.hasUUID("CanonicalUuid") ? tag.getUUID("CanonicalUuid") : null;
        // The input is reparsed by its built-in provider and the parsed inputValue is kept. For
        // MOJANG_UUID a stored canonical UUID must equal the parsed one; for other providers a
        // stored one overrides the parsed one.
        SkinSpec parsed = SkinProviderRegistry.builtIns().require(providerId).parse(input);
        if (providerId.equals(SkinProviderRegistry.MOJANG_UUID) && canonical != null
                && !canonical.equals(parsed.canonicalUuid())) {
            throw new IllegalArgumentException("UUID provider input does not match canonical UUID");
        }
        SkinSpec spec = new SkinSpec(providerId, parsed.inputValue(),
                canonical != null ? canonical : parsed.canonicalUuid());

        String local = tag.contains("LocalTextureKey") ? tag.getString("LocalTextureKey") : null;
        SignedProfileProperty property = null;
        // Either key alone is enough to build a property; the missing one reads as an empty
        // string.
        if (tag.contains("TextureProperty") || tag.contains("TextureSignature")) {
            property = new SignedProfileProperty(tag.getString("TextureProperty"), tag.getString("TextureSignature"));
        }
        // The constructor rechecks all rules, so a stored combination such as a local key under a
        // Mojang provider throws here.
        return new TrainerSkinData(spec, status, revision, local, property);
    }

    private static ResolutionStatus parseStatus(String value) {
        try {
            // Locale.ROOT keeps upper-casing independent of the default locale; an unknown name,
            // including the empty string read for a missing Status, becomes an
            // IllegalArgumentException.
            return ResolutionStatus.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (Exception invalid) {
            throw new IllegalArgumentException("Invalid trainer skin resolution status: " + value);
        }
    }
}
