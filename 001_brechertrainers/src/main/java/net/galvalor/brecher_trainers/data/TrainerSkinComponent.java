/*
 * Keeps one trainer's skin data as a persisted component, decoding it from NBT on load and
 * encoding it back on save. A failed decode falls back to the empty skin.
 */
package net.galvalor.brecher_trainers.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.ladysnake.cca.api.v3.component.Component;

public class TrainerSkinComponent implements Component {
    /**
     * Starts as the empty skin, so getData never returns null before any NBT is read.
     */
    private TrainerSkinData data = TrainerSkinData.empty();

    public TrainerSkinData getData() {
        return this.data;
    }

    public void setData(TrainerSkinData data) {
        this.data = data;
    }

    @Override
    public void readFromNbt(CompoundTag holder, HolderLookup.Provider provider) {
        try {
            this.data = TrainerSkinData.fromNbt(holder);
        } catch (RuntimeException invalid) {
            // A corrupt saved skin is logged and dropped, so loading continues.
            Constants.LOG.warn("Discarding invalid persisted trainer skin: {}", invalid.getMessage());
            this.data = TrainerSkinData.empty();
        }
    }

    @Override
    public void writeToNbt(CompoundTag holder, HolderLookup.Provider provider) {
        // Copy the encoded skin keys straight into the holder tag.
        CompoundTag snapshot = this.data.toNbt();
        // Keys are merged into the holder without clearing it, so unrelated existing keys stay.
        for (String key : snapshot.getAllKeys()) {
            holder.put(key, snapshot.get(key).copy());
        }
    }
}
