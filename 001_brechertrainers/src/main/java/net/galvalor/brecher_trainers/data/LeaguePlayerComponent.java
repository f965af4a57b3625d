/*
 * Wraps a single LeaguePlayerData as a component and hands NBT loading and saving to that data
 * object.
 */
package net.galvalor.brecher_trainers.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;

import org.ladysnake.cca.api.v3.component.Component;

public class LeaguePlayerComponent implements Component {
    /**
     * Final and returned by getData, so callers change this one object in place and those changes
     * are what gets saved.
     */
    private final LeaguePlayerData data = new LeaguePlayerData();
    
    public LeaguePlayerData getData() {
        return data;
    }
    
    public void readFromNbt(CompoundTag nbt, HolderLookup.Provider wrapperLookup) {
        data.deserializeNBT(wrapperLookup, nbt);
    }
    
    public void writeToNbt(CompoundTag nbt, HolderLookup.Provider wrapperLookup) {
        CompoundTag saved = data.serializeNBT(wrapperLookup);
        // The supplied tag must be filled rather than replaced, so each top-level key of the
        // serialized result is copied in, overwriting any same-named entry.
        for (String key : saved.getAllKeys()) {
            nbt.put(key, saved.get(key));
        }
    }
}
