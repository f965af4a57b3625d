/*
 * Holds one badge's presentation data and validates it on construction. CODEC reads the JSON
 * fields but has no id, so it builds the record with a placeholder id. decode parses with CODEC
 * and then rebuilds the record with the caller's id, which runs every check again. The compact
 * constructor strips whitespace and drops a blank description. It rejects an id over 256
 * characters, a schema version other than 1, a display name outside 1 to 64 characters, a
 * description over 256 characters, and custom model data outside 1 to 65535.
 */
package net.galvalor.brecher_trainers.badge;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Data-driven presentation for a leader-specific gym badge token. */
public record BadgeDefinition(
    ResourceLocation id,
    int schemaVersion,
    String displayName,
    Optional<String> description,
    int customModelData) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int MAX_ID_LENGTH = 256;
    public static final int MAX_DISPLAY_NAME_LENGTH = 64;
    public static final int MAX_DESCRIPTION_LENGTH = 256;
    public static final int MIN_CUSTOM_MODEL_DATA = 1;
    public static final int MAX_CUSTOM_MODEL_DATA = 65_535;

    // The file carries no identity of its own; decode binds the resource-derived id.
    private static final ResourceLocation UNBOUND_ID = ResourceLocation.fromNamespaceAndPath(
        "brecher_trainers", "unbound_badge_definition");
    /**
     * Fields use snake_case JSON keys; only description may be absent.
     */
    public static final Codec<BadgeDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.fieldOf("schema_version").forGetter(BadgeDefinition::schemaVersion),
        Codec.STRING.fieldOf("display_name").forGetter(BadgeDefinition::displayName),
        Codec.STRING.optionalFieldOf("description").forGetter(BadgeDefinition::description),
        Codec.INT.fieldOf("custom_model_data").forGetter(BadgeDefinition::customModelData)
    ).apply(instance, (version, name, text, model) ->
        new BadgeDefinition(UNBOUND_ID, version, name, text, model)));

    public BadgeDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(description, "description");
        // Stripping happens before the length check, so "  Boulder  " counts as 7 characters and a
        // name of only spaces is rejected as empty.
        displayName = displayName.strip();
        // A description made only of whitespace ends up empty after strip and is then treated as
        // absent.
        description = description.map(String::strip).filter(value -> !value.isEmpty());
        if (id.toString().length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("badge id must not exceed " + MAX_ID_LENGTH + " characters");
        }
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("schema_version must be " + CURRENT_SCHEMA_VERSION
                + " (found " + schemaVersion + ")");
        }
        if (displayName.isEmpty() || displayName.length() > MAX_DISPLAY_NAME_LENGTH) {
            throw new IllegalArgumentException("display_name must contain 1-" + MAX_DISPLAY_NAME_LENGTH + " characters");
        }
        // Length counts UTF-16 chars, not encoded bytes.
        if (description.isPresent() && description.orElseThrow().length() > MAX_DESCRIPTION_LENGTH) {
            throw new IllegalArgumentException("description must not exceed " + MAX_DESCRIPTION_LENGTH + " characters");
        }
        if (customModelData < MIN_CUSTOM_MODEL_DATA || customModelData > MAX_CUSTOM_MODEL_DATA) {
            throw new IllegalArgumentException("custom_model_data must be between " + MIN_CUSTOM_MODEL_DATA
                + " and " + MAX_CUSTOM_MODEL_DATA);
        }
    }

    /** Decode the JSON file without mutating any process-global identity cache. */
    public static BadgeDefinition decode(ResourceLocation id, JsonElement json) {
        // getOrThrow throws on a missing or mistyped field; the registry's per-file catch turns
        // that into an error entry.
        BadgeDefinition unbound = CODEC.parse(JsonOps.INSTANCE, json).getOrThrow();
        // Rebuilding with the real id re-runs every constructor check, including the id length
        // limit.
        return new BadgeDefinition(id, unbound.schemaVersion(), unbound.displayName(),
            unbound.description(), unbound.customModelData());
    }
}
