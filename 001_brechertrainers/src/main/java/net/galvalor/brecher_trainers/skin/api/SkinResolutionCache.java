/*
 * Resolves trainer skin specs off the server thread, caching outcomes and merging concurrent
 * lookups of the same key. resolve answers fresh cache hits at once; otherwise callers share one
 * in-flight future per key, whose task runs on a bounded request pool, retries transient failures
 * with backoff and waits with a timeout on a second pool that calls the provider registry through
 * MojangContext. Each caller gets its own view rebased onto the spec it asked with. One
 * RuntimeState owns cache, pools and counters, and reconfigure or clearForServerStop swap it and
 * shut the old one down.
 */
package net.galvalor.brecher_trainers.skin.api;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTextures;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.config.SkinConfig;
import net.galvalor.brecher_trainers.skin.ResolutionStatus;
import net.galvalor.brecher_trainers.skin.SignedProfileProperty;
import net.galvalor.brecher_trainers.skin.SkinProviderContext;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinProviderResult;
import net.galvalor.brecher_trainers.skin.SkinSpec;

public final class SkinResolutionCache {

    /**
     * Volatile so a swap is seen by all threads; each call reads it once, so a request in progress
     * keeps using the executors and cache of the state it started with.
     */
    private static volatile RuntimeState state = new RuntimeState(SkinConfig.defaults());

    private SkinResolutionCache() {}

    public static CompletableFuture<SkinProviderResult> resolve(MinecraftServer server, SkinSpec spec,
                                                                boolean forceRefresh) {
        RuntimeState current = state;
        CacheKey key = CacheKey.of(spec);
        // Drops cached entries matching this spec so the lookup below misses, unless a resolution
        // for the key is already in flight.
        if (forceRefresh) current.invalidate(spec);

        CacheEntry cached = current.cache.get(key);
        long now = System.nanoTime();
        // nanoTime values are only compared with each other, so expiry follows elapsed time.
        if (cached != null && cached.expiresAtNanos > now) {
            return CompletableFuture.completedFuture(rebase(cached.result, spec));
        }
        // Removes only this exact expired entry, so a newer entry written concurrently under the
        // key survives.
        if (cached != null) current.cache.remove(key, cached);

        // While a future stays in inFlight, callers with the same key share it through
        // computeIfAbsent instead of starting another task.
        CompletableFuture<SkinProviderResult> future = current.inFlight.computeIfAbsent(key, ignored -> {
            CompletableFuture<SkinProviderResult> exposed = new CompletableFuture<>();
            try {
                // If requestExecutor's bounded queue is full, AbortPolicy throws
                // RejectedExecutionException and the caller receives a transient failure at once.
                CompletableFuture.supplyAsync(() -> resolveWithRetry(current, server, spec), current.requestExecutor)
                        .whenComplete((result, error) -> {
                            if (error == null && result != null) {
                                // NOT_FOUND lives notFoundCacheSeconds, READY lives
                                // profileCacheMinutes (30 minutes gives 1800 seconds), and a
                                // transient failure gets 0, so it is never cached and the next
                                // request resolves again.
                                long ttlSeconds = result.status() == ResolutionStatus.NOT_FOUND
                                        ? current.config.notFoundCacheSeconds()
                                        : result.status() == ResolutionStatus.READY
                                                ? Duration.ofMinutes(current.config.profileCacheMinutes()).toSeconds()
                                                : 0L;
                                if (ttlSeconds > 0) {
                                    long expires = System.nanoTime() + TimeUnit.SECONDS.toNanos(ttlSeconds);
                                    current.cacheResult(key, result, expires);
                                    // Also cache under the canonical UUID so name and UUID lookups share the result
                                    UUID canonical = result.spec().canonicalUuid();
                                    if (canonical != null) {
                                        // Example: a MOJANG_NAME result with canonical UUID U is
                                        // stored under its own key, under (MOJANG_NAME, U) and
                                        // under (MOJANG_UUID, U), all with one expiry; every write
                                        // counts toward the cache limit.
                                        current.cacheResult(new CacheKey(result.spec().providerId(),
                                                canonical.toString()), result, expires);
                                        if (result.spec().providerId().equals(SkinProviderRegistry.MOJANG_NAME)) {
                                            current.cacheResult(new CacheKey(SkinProviderRegistry.MOJANG_UUID,
                                                    canonical.toString()), result, expires);
                                        } else if (result.spec().providerId().equals(SkinProviderRegistry.MOJANG_UUID)) {
                                            current.cacheResult(new CacheKey(SkinProviderRegistry.MOJANG_NAME,
                                                    canonical.toString()), result, expires);
                                        }
                                    }
                                }
                                // Caching happens before completion, so a caller that sees the
                                // result and asks again finds it cached.
                                exposed.complete(result);
                            } else {
                                exposed.completeExceptionally(error != null ? error
                                        : new IllegalStateException("Skin provider returned no result"));
                            }
                        });
                // Counts only accepted tasks; a rejection counts under rejected instead.
                current.submitted.incrementAndGet();
            } catch (RejectedExecutionException saturated) {
                current.rejected.incrementAndGet();
                exposed.complete(SkinProviderResult.transientFailure(spec));
            }
            return exposed;
        });

        // Removes only if the key still maps to this future, so a newer one is kept; on rejection
        // the future is already complete and is removed at once.
        future.whenComplete((result, error) -> current.inFlight.remove(key, future));
        // Each caller gets a separate view, so cancelling one view leaves the shared future and
        // other callers untouched.
        return callerView(future, spec);
    }

    /**
     * Synchronized with clearForServerStop so swaps cannot interleave. The new state is published
     * before the old one shuts down, so new requests reach new executors while the old in-flight
     * futures are cancelled.
     */
    public static synchronized void reconfigure(SkinConfig config) {
        RuntimeState previous = state;
        state = new RuntimeState(config);
        previous.shutdown();
        Constants.LOG.info("Replaced trainer skin resolver policy: concurrency={}, queue={}, cache={}, timeout={}s, retries={}",
                config.maxConcurrentRequests(), config.maxPendingRequests(), config.maxCacheEntries(),
                config.resolutionTimeoutSeconds(), config.maxRetryAttempts());
    }

    public static void invalidate(SkinSpec spec) {
        state.invalidate(spec);
    }

    /**
     * Keeps the current executors and config; it empties the cache and cancels the shared futures,
     * which cancels every caller view built on them.
     */
    public static void clearAll() {
        RuntimeState current = state;
        current.clearCache();
        current.inFlight.values().forEach(future -> future.cancel(true));
        current.inFlight.clear();
    }

    /**
     * Rebuilds from SkinConfig.get() rather than the previous config, then shuts the old state
     * down as reconfigure does.
     */
    public static synchronized void clearForServerStop() {
        RuntimeState previous = state;
        state = new RuntimeState(SkinConfig.get());
        previous.shutdown();
        Constants.LOG.info("Cancelled pending trainer skin work and cleared process-local state");
    }

    /**
     * Each figure is read separately, so together they are not one atomic snapshot.
     */
    public static Stats stats() {
        RuntimeState current = state;
        return new Stats(current.cache.size(), current.inFlight.size(), current.submitted.get(),
                current.completed.get(), current.requestExecutor.getQueue().size(),
                current.rejected.get(), current.config);
    }

    /**
     * Makes maxRetryAttempts + 1 attempts and returns the first result that is not a transient
     * failure, or the last one. An interrupt before an attempt or during the sleep ends the task
     * with CancellationException.
     */
    private static SkinProviderResult resolveWithRetry(RuntimeState runtime, MinecraftServer server, SkinSpec spec) {
        int maxAttempts = runtime.config.maxRetryAttempts() + 1;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            if (Thread.currentThread().isInterrupted()) throw new CancellationException();
            SkinProviderResult result = resolveAttempt(runtime, server, spec);
            if (result.status() != ResolutionStatus.TRANSIENT_FAILURE || attempt + 1 >= maxAttempts) {
                runtime.completed.incrementAndGet();
                return result;
            }

            // Exponential backoff, capped at 30 seconds
            long delay = Math.min(30L, (long) runtime.config.retryBaseDelaySeconds() << Math.min(attempt, 4));
            try {
                TimeUnit.SECONDS.sleep(delay);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
        }
        return SkinProviderResult.transientFailure(spec);
    }

    /**
     * The provider call runs on ioExecutor so this thread can stop waiting after
     * resolutionTimeoutSeconds and interrupt it. Rejection, timeout and any provider exception
     * become a transient failure that the retry loop may retry; only an interrupt of this thread
     * escapes, as CancellationException.
     */
    private static SkinProviderResult resolveAttempt(RuntimeState runtime, MinecraftServer server, SkinSpec spec) {
        Future<SkinProviderResult> io;
        try {
            io = runtime.ioExecutor.submit(() ->
                    SkinProviderRegistry.builtIns().resolve(new MojangContext(server), spec).get());
        } catch (RejectedExecutionException saturated) {
            runtime.rejected.incrementAndGet();
            return SkinProviderResult.transientFailure(spec);
        }

        try {
            return io.get(runtime.config.resolutionTimeoutSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            io.cancel(true);
            Constants.LOG.warn("Timed out resolving trainer skin {}", spec.inputValue());
            return SkinProviderResult.transientFailure(spec);
        } catch (InterruptedException interrupted) {
            io.cancel(true);
            Thread.currentThread().interrupt();
            throw new CancellationException();
        } catch (ExecutionException failure) {
            Constants.LOG.warn("Transient trainer skin resolution failure for {}: {}", spec.inputValue(),
                    rootMessage(failure));
            return SkinProviderResult.transientFailure(spec);
        }
    }

    /**
     * Returns the deepest cause's message, or its simple class name when the message is null, so
     * logs show the underlying error rather than the wrapper.
     */
    private static String rootMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) current = current.getCause();
        return current.getMessage() == null ? current.getClass().getSimpleName() : current.getMessage();
    }

    /**
     * Re-labels a result with the caller's provider and input, keeping the result's canonical UUID
     * if set and the requested one otherwise, so a result shared or cached under another key
     * answers this request. Statuses other than the three outcomes throw.
     */
    private static SkinProviderResult rebase(SkinProviderResult result, SkinSpec requested) {
        UUID canonicalUuid = result.spec().canonicalUuid() != null
                ? result.spec().canonicalUuid() : requested.canonicalUuid();
        SkinSpec rebased = new SkinSpec(requested.providerId(), requested.inputValue(), canonicalUuid);
        return switch (result.status()) {
            case READY -> new SkinProviderResult(ResolutionStatus.READY, rebased,
                    result.localTextureKey(), result.profileProperty());
            case NOT_FOUND -> SkinProviderResult.notFound(rebased);
            case TRANSIENT_FAILURE -> SkinProviderResult.transientFailure(rebased);
            default -> throw new IllegalStateException("Unexpected provider result status: " + result.status());
        };
    }

    /**
     * Cancellation of the shared future cancels the view; other errors pass through, and a
     * successful result is rebased for this caller.
     */
    private static CompletableFuture<SkinProviderResult> callerView(
            CompletableFuture<SkinProviderResult> shared, SkinSpec requested) {
        CompletableFuture<SkinProviderResult> view = new CompletableFuture<>();
        shared.whenComplete((result, error) -> {
            if (shared.isCancelled() || error instanceof CancellationException) {
                view.cancel(true);
            } else if (error != null) {
                view.completeExceptionally(error);
            } else {
                view.complete(rebase(result, requested));
            }
        });
        return view;
    }

    /**
     * Lookups key on normalizedCacheValue; the extra entries written after resolution key on the
     * canonical UUID string.
     */
    private record CacheKey(ResourceLocation providerId, String value) {
        private static CacheKey of(SkinSpec spec) {
            return new CacheKey(spec.providerId(), spec.normalizedCacheValue());
        }
    }

    private record CacheEntry(SkinProviderResult result, long expiresAtNanos) {}
    /**
     * Pairs a key with the exact entry inserted, so eviction can remove that entry without
     * deleting a newer value under the same key.
     */
    private record CacheReference(CacheKey key, CacheEntry entry) {}

    private static final class RuntimeState {
        private final SkinConfig config;
        private final ThreadPoolExecutor requestExecutor;
        private final ThreadPoolExecutor ioExecutor;
        private final Map<CacheKey, CacheEntry> cache = new ConcurrentHashMap<>();
        private final ConcurrentLinkedQueue<CacheReference> cacheOrder = new ConcurrentLinkedQueue<>();
        private final Map<CacheKey, CompletableFuture<SkinProviderResult>> inFlight = new ConcurrentHashMap<>();
        private final AtomicInteger cacheOrderSize = new AtomicInteger();
        private final AtomicInteger submitted = new AtomicInteger();
        private final AtomicInteger completed = new AtomicInteger();
        private final AtomicInteger rejected = new AtomicInteger();

        private RuntimeState(SkinConfig config) {
            this.config = config;
            // Both pools are fixed at maxConcurrentRequests threads with bounded queues and
            // AbortPolicy, so overload is a rejection instead of blocking; the request queue holds
            // maxPendingRequests, the IO queue maxConcurrentRequests. Daemon threads do not keep
            // the JVM alive.
            this.requestExecutor = new ThreadPoolExecutor(config.maxConcurrentRequests(),
                    config.maxConcurrentRequests(), 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(config.maxPendingRequests()),
                    runnable -> daemonThread(runnable, "Brecher-Skin-Resolver"),
                    new ThreadPoolExecutor.AbortPolicy());
            this.ioExecutor = new ThreadPoolExecutor(config.maxConcurrentRequests(),
                    config.maxConcurrentRequests(), 0, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<>(config.maxConcurrentRequests()),
                    runnable -> daemonThread(runnable, "Brecher-Skin-IO"),
                    new ThreadPoolExecutor.AbortPolicy());
        }

        private void cacheResult(CacheKey key, SkinProviderResult result, long expiresAtNanos) {
            CacheEntry entry = new CacheEntry(result, expiresAtNanos);
            cache.put(key, entry);
            cacheOrder.add(new CacheReference(key, entry));
            int orderSize = cacheOrderSize.incrementAndGet();
            // Evict oldest insertions; the order queue may hold stale references, so it is bounded separately
            int maxOrderEntries = config.maxCacheEntries() * 2;
            // Polls oldest insertions until the map is within maxCacheEntries and the queue within
            // twice that. A stale reference is still polled and counted, but remove(key, entry)
            // leaves a newer value alone; with a limit of 100, a 101st key evicts the oldest
            // reference that still matches its map entry.
            while (cache.size() > config.maxCacheEntries() || orderSize > maxOrderEntries) {
                CacheReference oldest = cacheOrder.poll();
                if (oldest == null) break;
                orderSize = cacheOrderSize.decrementAndGet();
                cache.remove(oldest.key(), oldest.entry());
            }
        }

        /**
         * Removes entries with the same provider and case-insensitively equal input, entries whose
         * result has the same canonical UUID under any provider, and the entry under this spec's
         * key; their queue references stay until eviction polls them.
         */
        private void invalidate(SkinSpec spec) {
            UUID canonical = spec.canonicalUuid();
            cache.forEach((key, entry) -> {
                SkinSpec cachedSpec = entry.result().spec();
                boolean sameInput = key.providerId().equals(spec.providerId())
                        && cachedSpec.inputValue().equalsIgnoreCase(spec.inputValue());
                boolean sameCanonical = canonical != null && canonical.equals(cachedSpec.canonicalUuid());
                if (sameInput || sameCanonical || key.equals(CacheKey.of(spec))) {
                    cache.remove(key, entry);
                }
            });
        }

        private void clearCache() {
            cache.clear();
            cacheOrder.clear();
            cacheOrderSize.set(0);
        }

        /**
         * Cancels shared futures first so callers' views cancel, then clears the cache and
         * interrupts both pools; sleeping retries and waiting io.get calls then end with
         * CancellationException.
         */
        private void shutdown() {
            inFlight.values().forEach(future -> future.cancel(true));
            inFlight.clear();
            clearCache();
            requestExecutor.shutdownNow();
            ioExecutor.shutdownNow();
        }

        private static Thread daemonThread(Runnable runnable, String name) {
            Thread thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        }
    }

    /**
     * Both lookups run synchronously and return completed futures, so blocking work happens on the
     * calling thread.
     */
    private static final class MojangContext implements SkinProviderContext {
        private final MinecraftServer server;
        private MojangContext(MinecraftServer server) { this.server = server; }

        @Override
        public CompletableFuture<SkinProviderResult> resolveMojangName(SkinSpec spec, String username) {
            return CompletableFuture.completedFuture(resolveName(spec, username));
        }

        @Override
        public CompletableFuture<SkinProviderResult> resolveMojangUuid(SkinSpec spec, UUID uuid) {
            return CompletableFuture.completedFuture(resolveUuid(spec, uuid));
        }

        /**
         * Maps the username to a profile through the server's profile cache, blocking for the
         * answer; an unknown name is NOT_FOUND, otherwise the profile's UUID becomes canonical and
         * the UUID lookup gives the result.
         */
        private SkinProviderResult resolveName(SkinSpec spec, String username) {
            try {
                Optional<GameProfile> cached = server.getProfileCache().getAsync(username).get();
                if (cached.isEmpty()) return SkinProviderResult.notFound(spec);
                GameProfile profile = cached.get();
                return resolveUuid(spec.withCanonicalUuid(profile.getId()), profile.getId());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CancellationException();
            } catch (ExecutionException failure) {
                throw new IllegalStateException("Profile cache lookup failed", failure);
            }
        }

        /**
         * Fetches the profile requiring signatures and takes its first textures property. No
         * profile is NOT_FOUND; no property or no skin texture is READY without a property; an
         * unsigned property, or one SignedProfileProperty rejects, is a transient failure.
         */
        private SkinProviderResult resolveUuid(SkinSpec spec, UUID uuid) {
            MinecraftSessionService sessions = server.getSessionService();
            ProfileResult result = sessions.fetchProfile(uuid, true);
            if (result == null || result.profile() == null) return SkinProviderResult.notFound(spec);
            GameProfile profile = result.profile();
            SkinSpec canonical = spec.withCanonicalUuid(profile.getId());
            Property property = profile.getProperties().get("textures").stream().findFirst().orElse(null);
            if (property == null) return SkinProviderResult.ready(canonical, null);
            if (!property.hasSignature()) {
                Constants.LOG.warn("Rejected unsigned Mojang textures property for {}", uuid);
                return SkinProviderResult.transientFailure(canonical);
            }
            sessions.getSecurePropertyValue(property);
            MinecraftProfileTextures textures = sessions.unpackTextures(property);
            if (textures.skin() == null) return SkinProviderResult.ready(canonical, null);
            try {
                return SkinProviderResult.ready(canonical, new SignedProfileProperty(property.value(), property.signature()));
            } catch (IllegalArgumentException oversized) {
                Constants.LOG.warn("Rejected oversized Mojang textures property for {}", uuid);
                return SkinProviderResult.transientFailure(canonical);
            }
        }
    }

    public record Stats(int cachedEntries, int inFlightRequests, int submittedRequests, int completedRequests,
                        int queuedRequests, int rejectedRequests, SkinConfig config) {}
}
