// Stand-in for Cobblemon's PokemonStoreManager: hands out each player's party, read from its file in the world folder on first use (made empty when there is none), and writes the parties back with the world.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(ServerPlayer player) {
        return parties.computeIfAbsent(player.getUUID(), uuid -> {
            PlayerPartyStore party = new PlayerPartyStore(uuid);
            Path file = partyFile(player.server, uuid);
            if (file == null || !Files.isRegularFile(file)) return party;
            try {
                return party.loadFromNBT(NbtIo.readCompressed(file), player.server.registryAccess());
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read party " + file, e);
            }
        });
    }

    /** Writes every party to its file in the server's world folder (none for a world kept in memory). */
    public void save(MinecraftServer server) {
        parties.forEach((uuid, party) -> {
            Path file = partyFile(server, uuid);
            if (file == null) return;
            try {
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(party.saveToNBT(new CompoundTag(), server.registryAccess()), file);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not save party " + file, e);
            }
        });
    }

    /** Drops every party, as a fresh server would start. */
    public void clear() { parties.clear(); }

    /** Where Cobblemon keeps a player's party: <world>/pokemon/playerpartystore/<first two of the UUID>/<UUID>.dat. */
    private static Path partyFile(MinecraftServer server, UUID uuid) {
        Path root = server == null ? null : server.getWorldPath(LevelResource.ROOT);
        return root == null ? null : root.resolve("pokemon").resolve("playerpartystore").resolve(uuid.toString().substring(0, 2)).resolve(uuid + ".dat");
    }
}
