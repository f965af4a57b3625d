/*
 * Holds, for a fixed number of reward sets, how many items each set gives per activation and
 * whether it is enabled, plus an infinite-mode switch and a flag saying whether the last prepared
 * dispense used up stock. writeClientSync and readClientSync carry the set rules and infinite
 * mode, and saveToNbt and loadFromNbt reuse them while adding the stock flag, which is only stored
 * to disk. Out-of-range set indices are ignored by setters and read back as 1 item and disabled.
 */
package net.galvalor.brecher_trainers.block.entity.component;

import java.util.Arrays;

import net.minecraft.nbt.CompoundTag;
import net.galvalor.brecher_trainers.network.GymRewardDispenserConfigPacket;

/**
 * Tracks configurable reward-dispenser rules and per-activation stock state.
 */
public final class RewardSetConfiguration {

    private final int[] itemsPerActivation;
    private final boolean[] setEnabled;
    private boolean infiniteMode;
    /**
     * Starts true, so a fresh configuration counts as having consumed stock.
     */
    private boolean dispenseStockWasConsumed = true;

    public RewardSetConfiguration(int setCount) {
        this.itemsPerActivation = new int[setCount];
        this.setEnabled = new boolean[setCount];
        resetSetDefaults();
    }

    public boolean isInfiniteMode() {
        return infiniteMode;
    }

    public void setInfiniteMode(boolean infiniteMode) {
        this.infiniteMode = infiniteMode;
    }

    public boolean wasDispenseStockConsumed() {
        return dispenseStockWasConsumed;
    }

    public void markDispensePrepared() {
        // After a dispense is prepared, stock counts as consumed unless infinite mode is on.
        dispenseStockWasConsumed = !infiniteMode;
    }

    public int getItemsPerActivation(int setIndex) {
        return isValidSet(setIndex) ? itemsPerActivation[setIndex] : 1;
    }

    public void setItemsPerActivation(int setIndex, int amount) {
        if (isValidSet(setIndex)) {
            // Values are clamped into the range set by the config packet's MIN and MAX constants.
            itemsPerActivation[setIndex] = Math.max(
                    GymRewardDispenserConfigPacket.MIN_ITEMS_PER_ACTIVATION,
                    Math.min(GymRewardDispenserConfigPacket.MAX_ITEMS_PER_ACTIVATION, amount));
        }
    }

    public boolean isSetEnabled(int setIndex) {
        return isValidSet(setIndex) && setEnabled[setIndex];
    }

    public void setSetEnabled(int setIndex, boolean enabled) {
        if (isValidSet(setIndex)) {
            setEnabled[setIndex] = enabled;
        }
    }

    public void saveToNbt(CompoundTag tag) {
        writeClientSync(tag);
        tag.putBoolean("DispenseStockConsumed", dispenseStockWasConsumed);
    }

    public void loadFromNbt(CompoundTag tag) {
        readClientSync(tag);
        // Without a stored flag the value is derived from infinite mode, which readClientSync has
        // just loaded, so that call must come first.
        dispenseStockWasConsumed = tag.contains("DispenseStockConsumed")
            ? tag.getBoolean("DispenseStockConsumed")
            : !infiniteMode;
    }

    public void writeClientSync(CompoundTag tag) {
        tag.putBoolean("InfiniteMode", infiniteMode);
        // A cloned array is stored, so later changes to the field do not reach the tag.
        tag.putIntArray("ItemsPerActivation", itemsPerActivation.clone());
        int[] enabled = new int[setEnabled.length];
        for (int i = 0; i < setEnabled.length; i++) {
            enabled[i] = setEnabled[i] ? 1 : 0;
        }
        tag.putIntArray("SetEnabled", enabled);
    }

    public void readClientSync(CompoundTag tag) {
        infiniteMode = tag.getBoolean("InfiniteMode");

        // Resetting first means sets missing from a shorter saved array fall back to 1 item and
        // enabled; extra saved entries are ignored.
        resetSetDefaults();

        int[] loadedCounts = tag.getIntArray("ItemsPerActivation");
        for (int i = 0; i < Math.min(itemsPerActivation.length, loadedCounts.length); i++) {
            // Going through the setter clamps loaded values just like values from the config
            // packet.
            setItemsPerActivation(i, loadedCounts[i]);
        }

        int[] loadedEnabled = tag.getIntArray("SetEnabled");
        for (int i = 0; i < Math.min(setEnabled.length, loadedEnabled.length); i++) {
            // Any stored value other than 1, including 0 and out-of-range numbers, reads as
            // disabled.
            setEnabled[i] = loadedEnabled[i] == 1;
        }
    }

    private void resetSetDefaults() {
        Arrays.fill(itemsPerActivation, 1);
        Arrays.fill(setEnabled, true);
    }

    private boolean isValidSet(int setIndex) {
        return setIndex >= 0 && setIndex < itemsPerActivation.length;
    }
}
