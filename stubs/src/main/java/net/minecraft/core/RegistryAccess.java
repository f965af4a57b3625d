// Stand-in for Minecraft's RegistryAccess: the registry lookups of a running game (the stand-in's registries are the static built-in ones).
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = new Frozen() { };

    interface Frozen extends RegistryAccess {
    }
}
