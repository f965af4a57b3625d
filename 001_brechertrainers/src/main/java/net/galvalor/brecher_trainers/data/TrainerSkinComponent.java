package net.galvalor.brecher_trainers.data;

import net.minecraft.class_2487;
import net.minecraft.class_7225;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

import org.ladysnake.cca.api.v3.component.Component;

/**
 * Holds one trainer's skin data. It starts empty and reverts to empty when the persisted data
 * cannot be read.
 */
public class TrainerSkinComponent implements Component {
    private TrainerSkinData data = TrainerSkinData.empty();

    public TrainerSkinData getData() {
        return this.data;
    }

    public void setData(TrainerSkinData data) {
        this.data = data;
    }

    @Override
    public void readFromNbt(class_2487 holder, class_7225.class_7874 provider) {
        try {
            // Any RuntimeException from fromNbt discards the whole persisted skin instead of
            // failing the load.
            this.data = TrainerSkinData.fromNbt(holder);
        } catch (RuntimeException invalid) {
            Constants.LOG.warn("Discarding invalid persisted trainer skin: {}", invalid.getMessage());
            this.data = TrainerSkinData.empty();
        }
    }

    @Override
    public void writeToNbt(class_2487 holder, class_7225.class_7874 provider) {
        // Copy the encoded skin keys straight into the holder tag.
        class_2487 snapshot = this.data.toNbt();
        // Keys are merged into the holder. Same-named keys are overwritten and other holder keys
        // are kept.
        for (String key : snapshot.method_10541()) {
            holder.method_10566(key, snapshot.method_10580(key).method_10707());
        }
    }
}
