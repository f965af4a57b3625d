// Stand-in for Cobblemon's PokemonStoreManager: hands out each player's party, made empty on first use.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        return parties.computeIfAbsent(player.getUUID(), PlayerPartyStore::new);
    }

    /** Drops every party, as a fresh server would start. */
    public void clear() { parties.clear(); }
}
