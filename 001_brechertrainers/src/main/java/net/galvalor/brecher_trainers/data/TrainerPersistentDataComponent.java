package net.galvalor.brecher_trainers.data;

import net.minecraft.class_2487;
import net.minecraft.class_7225;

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
    private class_2487 tag = new class_2487();

    /**
     * Get the persistent data tag.
     */
    public class_2487 getTag() {
        return this.tag;
    }

    /**
     * Read component data from NBT (persistence restore).
     */
    @Override
    public void readFromNbt(class_2487 holder, class_7225.class_7874 provider) {
        // 10 = compound tag type
        if (holder.method_10573(SUBKEY, 10)) {
            this.tag = holder.method_10562(SUBKEY).method_10553();
        } else {
            this.tag = new class_2487();
        }
    }

    /**
     * Write component data to NBT (persistence).
     */
    @Override
    public void writeToNbt(class_2487 holder, class_7225.class_7874 provider) {
        // When method_33133() holds, no SUBKEY entry is written, and readFromNbt then falls back
        // to a new empty tag.
        if (!this.tag.method_33133()) {
            holder.method_10566(SUBKEY, this.tag.method_10553());
        }
    }
}
