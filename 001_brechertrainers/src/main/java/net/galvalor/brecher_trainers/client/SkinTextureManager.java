/*
 * Picks the texture and arm model used to draw a trainer from its TrainerSkinData. A skin can come
 * from a local RCT trainer texture, a named resource texture, or a signed remote player skin
 * loaded through the game's skin manager. Local texture lookups are cached in bounded
 * least-recently-used maps. Remote skins move from an in-flight request map into either a ready
 * cache or a rejected set. Remote lookups never wait: they return a UUID-based default skin until
 * a later call finds the loaded skin cached. A generation counter lets clearAll discard results
 * from loads started before the clear.
 */
package net.galvalor.brecher_trainers.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.skin.SignedProfileProperty;
import net.galvalor.brecher_trainers.skin.SkinPaths;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.jetbrains.annotations.Nullable;

public final class SkinTextureManager {

    private static final int MAX_LOCAL_CACHE_ENTRIES = 4096;
    private static final int MAX_NATIVE_CACHE_ENTRIES = 2048;
    public static final ResourceLocation FALLBACK_STEVE = ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png");
    public static final ResourceLocation FALLBACK_ALEX = ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png");
    /**
     * Trainers with an RCT key fall back to the wide Steve texture.
     */
    public static final ResourceLocation RCT_FALLBACK = FALLBACK_STEVE;

    /**
     * Fallback results are cached too, so a texture that was missing is not looked up again until
     * clearTexturePathCaches runs.
     */
    private static final Map<String, ResourceLocation> RCT_CACHE = synchronizedBoundedCache(MAX_LOCAL_CACHE_ENTRIES);
    private static final Map<String, ResourceLocation> RESOURCE_CACHE = synchronizedBoundedCache(MAX_LOCAL_CACHE_ENTRIES);
    /**
     * This map has no eviction; resolvePlayerSkin caps it by refusing new keys once it holds
     * MAX_NATIVE_CACHE_ENTRIES requests.
     */
    private static final Map<NativeSkinKey, CompletableFuture<PlayerSkin>> NATIVE_REQUESTS = new ConcurrentHashMap<>();
    private static final Map<NativeSkinKey, PlayerSkin> NATIVE_SKINS =
        synchronizedBoundedCache(MAX_NATIVE_CACHE_ENTRIES);
    /**
     * A key stays rejected until it is evicted or clearAll runs, so a bad property is not retried
     * on every frame.
     */
    private static final Map<NativeSkinKey, Boolean> REJECTED = synchronizedBoundedCache(MAX_NATIVE_CACHE_ENTRIES);
    private static final AtomicLong CACHE_GENERATION = new AtomicLong();

    private SkinTextureManager() {}

    public static ResourceLocation resolveRctTexture(String trainerId) {
        if (trainerId == null || trainerId.isEmpty()) return RCT_FALLBACK;
        // Lookup order is the SkinPaths group texture first, then
        // rctmod:textures/trainers/<lowercased id>.png, then the fallback. For example, "Alice"
        // with no group texture resolves to rctmod:textures/trainers/alice.png if that file
        // exists.
        return RCT_CACHE.computeIfAbsent(trainerId, id -> {
            ResourceManager resources = Minecraft.getInstance().getResourceManager();
            if (!SkinPaths.isValidTextureName(id)) return RCT_FALLBACK;
            ResourceLocation groupTexture = SkinPaths.toResourceLocation(id);
            if (resources.getResource(groupTexture).isPresent()) return groupTexture;

            ResourceLocation trainerTexture = ResourceLocation.fromNamespaceAndPath(
                "rctmod",
                "textures/trainers/" + id.toLowerCase(Locale.ROOT) + ".png"
            );
            return resources.getResource(trainerTexture).isPresent() ? trainerTexture : RCT_FALLBACK;
        });
    }

    public static ResourceLocation resolveResourceLocation(String value) {
        if (value == null || value.isEmpty()) return FALLBACK_STEVE;
        // Values that fail the SkinPaths check, or name a resource that is not present, map to
        // Steve, and that result is cached.
        return RESOURCE_CACHE.computeIfAbsent(value, path -> {
            ResourceLocation parsed = ResourceLocation.tryParse(path);
            if (!SkinPaths.isValidTextureResource(parsed)) return FALLBACK_STEVE;
            return Minecraft.getInstance().getResourceManager().getResource(parsed).isPresent() ? parsed : FALLBACK_STEVE;
        });
    }

    public static PlayerSkin resolvePlayerSkin(@Nullable TrainerSkinData data) {
        UUID uuid = effectiveUuid(data);
        // The fallback comes from the effective UUID, so the same trainer always shows the same
        // default skin while its remote skin is unavailable.
        PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
        if (data == null || !data.hasRemoteSkin() || !data.isReady()) return fallback;
        if (data.profileProperty() == null) return fallback;

        NativeSkinKey key = nativeCacheKey(data, uuid);
        PlayerSkin ready = NATIVE_SKINS.get(key);
        if (ready != null) return ready;
        if (REJECTED.containsKey(key)) return fallback;
        // New keys are refused once the in-flight cap is reached, but an existing request can
        // still be joined.
        if (NATIVE_REQUESTS.size() >= MAX_NATIVE_CACHE_ENTRIES && !NATIVE_REQUESTS.containsKey(key)) {
            return fallback;
        }

        long generation = CACHE_GENERATION.get();
        // The flag records whether this call created the future. Only the creator attaches the
        // completion handler, so later callers for the same key neither add duplicate handlers nor
        // wait.
        AtomicBoolean created = new AtomicBoolean();
        CompletableFuture<PlayerSkin> request = NATIVE_REQUESTS.computeIfAbsent(key, ignored -> {
            try {
                SignedProfileProperty signed = data.profileProperty();
                Property property = signed.toProperty();
                // Any RuntimeException from building or checking the signed property lands in the
                // catch below and marks the key rejected.
                Minecraft.getInstance().getMinecraftSessionService().getSecurePropertyValue(property);
                GameProfile profile = new GameProfile(uuid, "Trainer");
                profile.getProperties().put("textures", property);
                CompletableFuture<PlayerSkin> future =
                    Minecraft.getInstance().getSkinManager().getOrLoad(profile);
                created.set(true);
                return future;
            } catch (RuntimeException invalid) {
                REJECTED.put(key, Boolean.TRUE);
                Constants.LOG.warn("Rejected malformed trainer skin property for {}", uuid);
                // Returning null from computeIfAbsent stores no mapping, so the caller sees null
                // and returns the fallback.
                return null;
            }
        });
        if (request == null || !created.get()) return fallback;

        request.whenComplete((skin, error) -> {
            // The two-argument remove drops the entry only if it still maps to this exact future.
            NATIVE_REQUESTS.remove(key, request);
            // Results from before a cache clear are discarded
            if (generation != CACHE_GENERATION.get()) return;
            // Only a loaded skin flagged secure is cached; errors, nulls and insecure skins all
            // mark the key rejected.
            if (error == null && skin != null && skin.secure()) {
                NATIVE_SKINS.put(key, skin);
            } else {
                REJECTED.put(key, Boolean.TRUE);
                Constants.LOG.warn("Rejected insecure trainer skin property for {}", uuid);
            }
        });
        // The call that starts a load always gets the fallback; the loaded skin appears on a later
        // call.
        return fallback;
    }

    /**
     * RCT data takes precedence, then resource-location data; anything else, including null, goes
     * through the remote player skin path.
     */
    public static ResourceLocation getTexture(@Nullable TrainerSkinData data) {
        if (data != null && data.isRct()) return resolveRctTexture(data.localTextureKey());
        if (data != null && data.isResourceLocation()) {
            return resolveResourceLocation(data.localTextureKey());
        }
        return resolvePlayerSkin(data).texture();
    }

    /**
     * The model always comes from resolvePlayerSkin. For data without a ready, signed remote skin,
     * it is therefore the model of the UUID-based default skin.
     */
    public static boolean usesSlimModel(@Nullable TrainerSkinData data) {
        return resolvePlayerSkin(data).model() == PlayerSkin.Model.SLIM;
    }

    /**
     * The key is the effective UUID plus a hex hash of the property value and signature. It ends
     * in ":0" when there is no property, and is "empty" when there is no spec.
     */
    public static String getCacheKey(@Nullable TrainerSkinData data) {
        if (data == null || data.spec() == null) return "empty";
        SignedProfileProperty property = data.profileProperty();
        int fingerprint = property == null ? 0 : Objects.hash(property.value(), property.signature());
        return effectiveUuid(data) + ":" + Integer.toUnsignedString(fingerprint, 16);
    }

    /**
     * Only the local texture caches are cleared; remote skin state is left alone.
     */
    public static void clearTexturePathCaches() {
        RCT_CACHE.clear();
        RESOURCE_CACHE.clear();
    }

    public static void clearAll() {
        // The generation is bumped first, so loads still running see a new value on completion and
        // skip writing into the fresh caches.
        CACHE_GENERATION.incrementAndGet();
        clearTexturePathCaches();
        NATIVE_REQUESTS.clear();
        NATIVE_SKINS.clear();
        REJECTED.clear();
    }

    public static void incrementReference(String ignored) {}

    public static void decrementReference(String ignored) {}

    public static void tickCleanup() {}

    /**
     * The tracked count is always reported as 0.
     */
    public static Stats getStats() {
        return new Stats(NATIVE_SKINS.size(), NATIVE_REQUESTS.size(), REJECTED.size(), 0);
    }

    public record Stats(int cached, int downloading, int failed, int tracked) {}

    /**
     * Uses the spec's canonical UUID when present. Otherwise it derives a name-based UUID from
     * "brecher_trainers:" plus the input value, or plus "empty" without a spec, so the same input
     * always yields the same UUID.
     */
    private static UUID effectiveUuid(@Nullable TrainerSkinData data) {
        if (data != null && data.spec() != null && data.spec().canonicalUuid() != null) {
            return data.spec().canonicalUuid();
        }
        String seed = data == null || data.spec() == null ? "empty" : data.spec().inputValue();
        return UUID.nameUUIDFromBytes(("brecher_trainers:" + seed).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Value and signature are part of the key, so a changed property gets a separate cache entry
     * rather than reusing the old skin.
     */
    private static NativeSkinKey nativeCacheKey(TrainerSkinData data, UUID uuid) {
        SignedProfileProperty property = data.profileProperty();
        if (property == null) throw new IllegalArgumentException("Missing signed skin property");
        return new NativeSkinKey(uuid, property.value(), property.signature());
    }

    /**
     * With accessOrder set to true, the LinkedHashMap evicts the least recently read or written
     * entry as soon as size exceeds maxEntries; with a cap of 4096, the 4097th distinct key evicts
     * one. The synchronized wrapper also runs computeIfAbsent under its lock.
     */
    private static <K, V> Map<K, V> synchronizedBoundedCache(int maxEntries) {
        return Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        });
    }

    /**
     * Record equality compares all three fields, so two keys match only when UUID, value and
     * signature are all equal.
     */
    private record NativeSkinKey(UUID uuid, String value, String signature) {}
}
