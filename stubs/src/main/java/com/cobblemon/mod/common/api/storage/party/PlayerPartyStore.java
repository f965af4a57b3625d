// Stand-in for Cobblemon's PlayerPartyStore: a player's six party slots; iterating skips empty ones.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class PlayerPartyStore implements Iterable<Pokemon> {
    public static final int SLOTS = 6;

    private final UUID playerUUID;
    private final Pokemon[] slots = new Pokemon[SLOTS];

    public PlayerPartyStore(UUID playerUUID) { this.playerUUID = playerUUID; }

    public UUID getPlayerUUID() { return playerUUID; }

    public UUID getUuid() { return playerUUID; }

    /** The number of slots, filled or not. */
    public int size() { return SLOTS; }

    public Pokemon get(int index) { return index >= 0 && index < SLOTS ? slots[index] : null; }

    /** Puts the Pokémon in the slot (null empties it) and makes this player its owner. */
    public void set(int index, Pokemon pokemon) {
        slots[index] = pokemon;
        if (pokemon != null) pokemon.setOwnerUUID(playerUUID);
    }

    /** Puts the Pokémon in the first empty slot; false when the party is full. */
    public boolean add(Pokemon pokemon) {
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == null) {
                set(i, pokemon);
                return true;
            }
        }
        return false;
    }

    public boolean remove(Pokemon pokemon) {
        for (int i = 0; i < SLOTS; i++) {
            if (slots[i] == pokemon) {
                slots[i] = null;
                return true;
            }
        }
        return false;
    }

    public int occupied() { return toList().size(); }

    public List<Pokemon> toList() {
        List<Pokemon> list = new ArrayList<>();
        for (Pokemon pokemon : slots) if (pokemon != null) list.add(pokemon);
        return list;
    }

    @Override
    public Iterator<Pokemon> iterator() { return toList().iterator(); }

    /** Writes each filled slot as Slot0..Slot5. */
    public CompoundTag saveToNBT(CompoundTag nbt, RegistryAccess registryAccess) {
        for (int i = 0; i < SLOTS; i++) if (slots[i] != null) nbt.put("Slot" + i, slots[i].saveToNBT(registryAccess, new CompoundTag()));
        return nbt;
    }

    /** Fills the slots from what saveToNBT wrote. */
    public PlayerPartyStore loadFromNBT(CompoundTag nbt, RegistryAccess registryAccess) {
        for (int i = 0; i < SLOTS; i++) set(i, nbt.contains("Slot" + i) ? new Pokemon().loadFromNBT(registryAccess, nbt.getCompound("Slot" + i)) : null);
        return this;
    }
}
