package net.galvalor.brecher_trainers.skin;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Capability passed to providers for Mojang profile lookups. */
public interface SkinProviderContext {
    /**
     * The built-in Mojang providers delegate profile lookups here and return these futures
     * unchanged.
     */
    CompletableFuture<SkinProviderResult> resolveMojangName(SkinSpec spec, String username);

    CompletableFuture<SkinProviderResult> resolveMojangUuid(SkinSpec spec, UUID playerId);
}
