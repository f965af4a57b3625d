/*
 * Keeps an immutable map from badge id to BadgeDefinition, loaded from JSON files under
 * brecher_trainers/badges. reload decodes the files in sorted order into a candidate map and
 * collects per-file errors instead of stopping. It also rejects duplicate custom model data, more
 * than 512 files, and an estimated total encoded size over 256 KiB. The candidate replaces the
 * live map only when no error was recorded; otherwise the previous definitions stay in place.
 * Readers use get and all on a volatile field, while reload and clearForServerStop are
 * synchronized so that swaps cannot interleave.
 */
package net.galvalor.brecher_trainers.badge;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.GymType;

/** Immutable, JSON-data-backed registry of installed Gym Badge definitions. */
public final class BadgeDefinitionRegistry {
    public static final String PATH = "brecher_trainers/badges";
    public static final int MAX_DEFINITIONS = 512;
    public static final int MAX_ENCODED_BYTES = 256 * 1024;

    public static final ResourceLocation FRONTIER_BADGE = ResourceLocation.fromNamespaceAndPath(
        "brecher_trainers", "frontier_badge");
    public static final ResourceLocation TINKER_BADGE = ResourceLocation.fromNamespaceAndPath(
        "brecher_trainers", "tinker_badge");
    /**
     * Only REGISTERED and SANCTIONED have default ids here; any other gym type looks up to null.
     */
    public static final Map<GymType, ResourceLocation> DEFAULT_IDS;
    static {
        EnumMap<GymType, ResourceLocation> defaults = new EnumMap<>(GymType.class);
        defaults.put(GymType.REGISTERED, FRONTIER_BADGE);
        defaults.put(GymType.SANCTIONED, TINKER_BADGE);
        DEFAULT_IDS = Collections.unmodifiableMap(defaults);
    }

    /**
     * Replaced as a whole and never mutated, so a reader sees either the old snapshot or the new
     * one.
     */
    private static volatile Map<ResourceLocation, BadgeDefinition> definitions = Map.of();

    private BadgeDefinitionRegistry() {
    }

    public static Optional<BadgeDefinition> get(ResourceLocation id) {
        // A null id returns empty instead of being passed to the map lookup.
        return id == null ? Optional.empty() : Optional.ofNullable(definitions.get(id));
    }

    /**
     * Returns the current read-only snapshot; a later reload replaces the field and leaves this
     * map as it was.
     */
    public static Map<ResourceLocation, BadgeDefinition> all() {
        return definitions;
    }

    public static synchronized void clearForServerStop() {
        definitions = Map.of();
    }

    /** The explicit id if set, otherwise the gym type's built-in default (which may be null). */
    public static ResourceLocation resolveLogicalId(ResourceLocation explicitId, GymType gymType) {
        return explicitId != null ? explicitId : DEFAULT_IDS.get(gymType);
    }

    public static boolean isDefinitionMissing(ResourceLocation explicitId, GymType gymType) {
        ResourceLocation resolved = resolveLogicalId(explicitId, gymType);
        // False when no id resolves at all. True only when an id resolves but has no installed
        // definition; for example, a null explicit id with REGISTERED resolves to frontier_badge
        // and is missing if no such file loaded.
        return resolved != null && get(resolved).isEmpty();
    }

    public static synchronized ReloadSummary reload(ResourceManager resources) {
        Map<ResourceLocation, BadgeDefinition> previous = definitions;
        // Keyed by string form, so iteration, and therefore the installed map, follow id string
        // order.
        Map<ResourceLocation, BadgeDefinition> candidate = new TreeMap<>(
            Comparator.comparing(ResourceLocation::toString));
        Map<String, String> errors = new TreeMap<>();
        // Remembers which badge claimed each custom model data value, so a second claimant can be
        // named in its error.
        Map<Integer, ResourceLocation> modelDataOwners = new TreeMap<>();

        try {
            List<Map.Entry<ResourceLocation, Resource>> entries = resources.listResources(
                PATH, resource -> resource.getPath().endsWith(".json")).entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .toList();
            // An over-count is recorded but the files are still decoded, so per-file errors are
            // reported as well.
            if (entries.size() > MAX_DEFINITIONS) {
                errors.put("<registry>", "badge definition count exceeds " + MAX_DEFINITIONS);
            }
            for (Map.Entry<ResourceLocation, Resource> entry : entries) {
                // A path outside PATH throws here, outside the per-file catch, and ends the loop
                // through the outer catch.
                ResourceLocation badgeId = badgeId(entry.getKey());
                try (Reader reader = entry.getValue().openAsReader()) {
                    BadgeDefinition definition = BadgeDefinition.decode(badgeId,
                        JsonParser.parseReader(reader));
                    // putIfAbsent returns the earlier owner; since entries are sorted, the file
                    // with the smaller id keeps the value and the later file is rejected.
                    ResourceLocation existing = modelDataOwners.putIfAbsent(
                        definition.customModelData(), badgeId);
                    if (existing != null) {
                        throw new IllegalArgumentException("custom_model_data "
                            + definition.customModelData() + " is already used by " + existing);
                    }
                    candidate.put(badgeId, definition);
                } catch (Exception invalid) {
                    // Keyed by badge id, so each rejected file keeps its own reason.
                    errors.put(badgeId.toString(), describe(invalid));
                    Constants.LOG.error("Rejected badge definition {}: {}", entry.getKey(), describe(invalid));
                }
            }
        } catch (RuntimeException unavailable) {
            // When listing fails, the candidate stays empty or partial and the failure is recorded
            // under "<registry>".
            errors.put("<registry>", describe(unavailable));
        }

        // The estimate counts the UTF-8 bytes of id, name and description plus 32 per definition;
        // for example, a 30-byte id, a 10-byte name and no description count 72 bytes.
        int encodedBytes = candidate.values().stream()
            .mapToInt(BadgeDefinitionRegistry::estimatedEncodedBytes)
            .sum();
        if (encodedBytes > MAX_ENCODED_BYTES) {
            errors.put("<registry>", "badge registry encoded size " + encodedBytes
                + " exceeds " + MAX_ENCODED_BYTES + " bytes");
        }
        // A single error rejects the whole reload, and the returned count is the candidate size,
        // not the installed size.
        if (!errors.isEmpty()) {
            Constants.LOG.error("Rejected badge-definition reload with {} error(s); retaining {} installed definition(s): {}",
                errors.size(), previous.size(), errors);
            return new ReloadSummary(candidate.size(), errors.size(), false);
        }

        // Copied into a LinkedHashMap to keep the sorted order before it is wrapped read-only.
        definitions = Collections.unmodifiableMap(new LinkedHashMap<>(candidate));
        Constants.LOG.info("Loaded {} gym badge definition(s)", definitions.size());
        return new ReloadSummary(definitions.size(), 0, true);
    }

    /**
     * Strips the folder prefix and the .json suffix:
     * brecher_trainers:brecher_trainers/badges/frontier_badge.json becomes
     * brecher_trainers:frontier_badge, and subfolders stay in the path.
     */
    private static ResourceLocation badgeId(ResourceLocation resourceId) {
        String prefix = PATH + "/";
        String path = resourceId.getPath();
        if (!path.startsWith(prefix) || !path.endsWith(".json")) {
            throw new IllegalArgumentException("Badge resource is outside " + PATH + ": "
                + resourceId);
        }
        return ResourceLocation.fromNamespaceAndPath(resourceId.getNamespace(),
            path.substring(prefix.length(), path.length() - ".json".length()));
    }

    private static int estimatedEncodedBytes(BadgeDefinition definition) {
        return utf8(definition.id().toString())
            + utf8(definition.displayName())
            + definition.description().map(BadgeDefinitionRegistry::utf8).orElse(0)
            + 32;
    }

    private static int utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Falls back to the exception's simple class name when its message is null or blank.
     */
    private static String describe(Throwable failure) {
        String message = failure.getMessage();
        return message != null && !message.isBlank() ? message : failure.getClass().getSimpleName();
    }

    /** @param installed true only when the whole candidate snapshot was accepted. */
    public record ReloadSummary(int loaded, int errors, boolean installed) {
    }
}
