// Stand-in for Cobblemon's Cobblemon object: the mod's storage, and the running server it looks players up on.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

import net.minecraft.server.MinecraftServer;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();

    private final PokemonStoreManager storage = new PokemonStoreManager();
    private MinecraftServer server;

    private Cobblemon() {}

    public PokemonStoreManager getStorage() { return storage; }

    /** Cobblemon captures the server when it starts; a host sets it here (null once it stops). */
    public MinecraftServer getServer() { return server; }

    public void setServer(MinecraftServer server) { this.server = server; }
}
