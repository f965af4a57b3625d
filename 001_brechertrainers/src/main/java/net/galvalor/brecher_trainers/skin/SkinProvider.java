package net.galvalor.brecher_trainers.skin;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

/** A provider-owned strategy for parsing and resolving one skin source family. */
public interface SkinProvider {

    ResourceLocation id();

    /** Case-insensitive input prefixes owned by this provider. */
    Set<String> prefixes();

    /**
     * The built-in implementations throw IllegalArgumentException on invalid input.
     */
    SkinSpec parse(String inputValue);

    CompletableFuture<SkinProviderResult> resolve(SkinProviderContext context, SkinSpec spec);
}
