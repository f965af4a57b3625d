package net.galvalor.brecher_trainers.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.core.HolderLookup;

import org.ladysnake.cca.api.v3.component.Component;

/**
 * Component storing arbitrary persistent data for trainer entities.
 * 
 * Data is stored under the "data" sub-tag.
 */
public class TrainerPersistentDataComponent implements Component {

    /** Sub-key for storing all persistent data */
    private static final String SUBKEY = "data";

    /**
     * getTag() hands out this field itself, so callers' edits are what writeToNbt persists.
     * readFromNbt replaces the field, so tags obtained earlier stop being the persisted one.
     */
    private CompoundTag tag = new CompoundTag();

    /**
     * Get the persistent data tag.
     */
    public CompoundTag getTag() {
        return this.tag;
    }

    /**
     * Read component data from NBT (persistence restore).
     */
    @Override
    public void readFromNbt(CompoundTag holder, HolderLookup.Provider provider) {
        if (holder.contains(SUBKEY, Tag.TAG_COMPOUND)) {
            this.tag = holder.getCompound(SUBKEY).copy();
        } else {
            this.tag = new CompoundTag();
        }
    }

    /**
     * Write component data to NBT (persistence).
     */
    @Override
    public void writeToNbt(CompoundTag holder, HolderLookup.Provider provider) {
        // When isEmpty() holds, no SUBKEY entry is written, and readFromNbt then falls back
        // to a new empty tag.
        if (!this.tag.isEmpty()) {
            holder.put(SUBKEY, this.tag.copy());
        }
    }
}
