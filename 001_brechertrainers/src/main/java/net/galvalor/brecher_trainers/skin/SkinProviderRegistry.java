/*
 * Maps provider ids to SkinProvider strategies, and lowercase input prefixes to provider ids. A
 * prefixed value is parsed by the provider that owns its prefix, and a SkinSpec is resolved by the
 * provider named in its providerId. The shared built-in table is built once during class
 * initialisation with four providers: RCT texture names, namespaced texture resources (no prefix,
 * so reachable only by id), Mojang usernames and Mojang UUIDs. Registration and lookups lock the
 * registry, but resolve releases the lock before the provider runs.
 */
package net.galvalor.brecher_trainers.skin;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/** Provider table used for both parsing and resolution dispatch. */
public final class SkinProviderRegistry {

    public static final ResourceLocation RCT = id("rct");
    public static final ResourceLocation RESOURCE_LOCATION = id("resource_location");
    public static final ResourceLocation MOJANG_NAME = id("mojang_name");
    public static final ResourceLocation MOJANG_UUID = id("mojang_uuid");

    /**
     * This field must stay below the id constants, because static fields are initialised in
     * textual order and createBuiltIns would otherwise register null ids.
     */
    private static final SkinProviderRegistry BUILT_INS = createBuiltIns();

    /**
     * Insertion order is kept, so providers() lists providers in the order they were registered.
     */
    private final Map<ResourceLocation, SkinProvider> providers = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> prefixes = new LinkedHashMap<>();

    public static SkinProviderRegistry builtIns() {
        return BUILT_INS;
    }

    public synchronized void register(final SkinProvider provider) {
        if (providers.containsKey(provider.id())) {
            throw new IllegalArgumentException("Duplicate skin provider id: " + provider.id());
        }
        // Every prefix is checked before anything is stored, so a rejected provider leaves no
        // partial entries in either map.
        for (final String rawPrefix : provider.prefixes()) {
            final String prefix = normalizePrefix(rawPrefix);
            final ResourceLocation existing = prefixes.get(prefix);
            if (existing != null) {
                throw new IllegalArgumentException("Skin prefix '" + prefix + "' is already owned by " + existing);
            }
        }
        providers.put(provider.id(), provider);
        for (final String rawPrefix : provider.prefixes()) {
            prefixes.put(normalizePrefix(rawPrefix), provider.id());
        }
    }

    public synchronized SkinProvider require(final ResourceLocation id) {
        final SkinProvider provider = providers.get(id);
        if (provider == null) {
            throw new IllegalArgumentException("Unknown skin provider: " + id);
        }
        return provider;
    }

    public synchronized boolean contains(final ResourceLocation id) {
        return providers.containsKey(id);
    }

    public synchronized Collection<SkinProvider> providers() {
        // A copy is returned, so callers can iterate without holding the lock while registration
        // continues.
        return List.copyOf(providers.values());
    }

    public synchronized SkinSpec parsePrefixed(final String prefix, final String value) {
        // An unknown prefix throws, and a provider's own parse failures also reach the caller as
        // IllegalArgumentException.
        final ResourceLocation providerId = prefixes.get(normalizePrefix(prefix));
        if (providerId == null) {
            throw new IllegalArgumentException("Unknown skin provider prefix: " + prefix);
        }
        return require(providerId).parse(value);
    }

    public synchronized boolean hasPrefix(final String prefix) {
        return prefixes.containsKey(normalizePrefix(prefix));
    }

    public CompletableFuture<SkinProviderResult> resolve(final SkinProviderContext context,
                                                         final SkinSpec spec) {
        return require(spec.providerId()).resolve(context, spec);
    }

    private static SkinProviderRegistry createBuiltIns() {
        final SkinProviderRegistry registry = new SkinProviderRegistry();
        registry.register(new SimpleProvider(RCT, Set.of("rct"), inputValue -> {
            // RCT names are trimmed and lowercased before validation, and resolve completes at
            // once with a local texture keyed by that name.
            final String normalized = inputValue.trim().toLowerCase(java.util.Locale.ROOT);
            if (!SkinPaths.isValidTextureName(normalized)) {
                throw new IllegalArgumentException("Invalid RCT trainer id");
            }
            return new SkinSpec(RCT, normalized, null);
        }, (context, spec) ->
            CompletableFuture.completedFuture(SkinProviderResult.local(spec, spec.inputValue()))));
        registry.register(new SimpleProvider(RESOURCE_LOCATION, Set.of(), inputValue -> {
            // tryParse may return null for a malformed input, and isValidTextureResource rejects
            // null, so the later toString cannot fail.
            final ResourceLocation parsed = ResourceLocation.tryParse(inputValue.trim());
            if (!SkinPaths.isValidTextureResource(parsed)) {
                throw new IllegalArgumentException(
                    "Texture resource must be a traversal-free namespace:textures/...png path");
            }
            return new SkinSpec(RESOURCE_LOCATION, parsed.toString(), null);
        }, (context, spec) ->
            CompletableFuture.completedFuture(SkinProviderResult.local(spec, spec.inputValue()))));
        registry.register(new SimpleProvider(MOJANG_NAME, Set.of("player"), inputValue -> {
            final String name = inputValue.trim();
            if (!SkinParser.isValidUsername(name)) {
                throw new IllegalArgumentException("Invalid Minecraft username");
            }
            return new SkinSpec(MOJANG_NAME, name, null);
        }, (context, spec) -> spec.canonicalUuid() != null
            ? context.resolveMojangUuid(spec, spec.canonicalUuid())
            : context.resolveMojangName(spec, spec.inputValue())));
        registry.register(new SimpleProvider(MOJANG_UUID, Set.of("uuid"), inputValue -> {
            final UUID uuid = parseUuid(inputValue.trim());
            // The UUID is stored in both the input and the canonical field, so its cache identity
            // is the same whichever form was typed.
            return new SkinSpec(MOJANG_UUID, uuid.toString(), uuid);
        }, (context, spec) -> context.resolveMojangUuid(spec,
            spec.canonicalUuid() != null ? spec.canonicalUuid() : parseUuid(spec.inputValue()))));
        return registry;
    }

    /** Parse an undashed or dashed UUID without falling back to name lookup. */
    public static UUID parseUuid(final String value) {
        // All dashes are stripped before checking for 32 hex digits, and then reinserted in
        // 8-4-4-4-12 groups. For example, "0123456789abcdef0123456789abcdef" becomes
        // "01234567-89ab-cdef-0123-456789abcdef".
        final String compact = value.replace("-", "");
        if (!compact.matches("[0-9a-fA-F]{32}")) {
            throw new IllegalArgumentException("Invalid UUID");
        }
        return UUID.fromString(
            compact.substring(0, 8) + "-" + compact.substring(8, 12) + "-"
                + compact.substring(12, 16) + "-" + compact.substring(16, 20) + "-"
                + compact.substring(20));
    }

    private static String normalizePrefix(final String prefix) {
        // Null, blank and colon-containing prefixes throw; the rest are lowercased, so "Player"
        // and "player" count as the same prefix.
        if (prefix == null || prefix.isBlank() || prefix.indexOf(':') >= 0) {
            throw new IllegalArgumentException("Invalid skin provider prefix");
        }
        return prefix.toLowerCase(java.util.Locale.ROOT);
    }

    private static ResourceLocation id(final String path) {
        return ResourceLocation.fromNamespaceAndPath("brecher_trainers", path);
    }

    /**
     * The record's id and prefixes components supply the interface accessors, and parse and
     * resolve delegate to the lambdas given at registration.
     */
    private record SimpleProvider(ResourceLocation id,
                                  Set<String> prefixes,
                                  Parser parser,
                                  Resolver resolver) implements SkinProvider {

        @Override
        public SkinSpec parse(final String inputValue) {
            return parser.parse(inputValue);
        }

        @Override
        public CompletableFuture<SkinProviderResult> resolve(final SkinProviderContext context,
                                                             final SkinSpec spec) {
            return resolver.resolve(context, spec);
        }
    }

    @FunctionalInterface
    private interface Parser { SkinSpec parse(String inputValue); }

    @FunctionalInterface
    private interface Resolver {
        CompletableFuture<SkinProviderResult> resolve(SkinProviderContext context, SkinSpec spec);
    }
}
