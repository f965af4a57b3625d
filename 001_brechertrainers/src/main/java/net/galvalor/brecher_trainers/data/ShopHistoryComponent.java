package net.galvalor.brecher_trainers.data;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.HolderLookup;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;

import org.ladysnake.cca.api.v3.component.Component;

/**
 * Component for storing player shop history data.
 * Uses Cardinal Components API v3.
 * <p>
 * This component persists purchase history to NBT.
 */
public class ShopHistoryComponent implements Component {

    /**
     * The field is final and readFromNbt fills this same instance, so a reference taken from
     * getData() stays the live one across loads.
     */
    private final PlayerShopHistoryData data;

    public ShopHistoryComponent() {
        this.data = new PlayerShopHistoryData();
    }

    /**
     * Get the shop history data.
     */
    public PlayerShopHistoryData getData() {
        return data;
    }

    /**
     * Read component data from NBT (persistence restore, not cross-side sync).
     */
    @Override
    public void readFromNbt(CompoundTag tag, HolderLookup.Provider registries) {
        data.deserializeNBT(registries, tag);
    }

    /**
     * Write component data to NBT (persistence).
     */
    @Override
    public void writeToNbt(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag serialized = data.serializeNBT(registries);
        // Copy all keys from serialized to the component's tag
        for (String key : serialized.getAllKeys()) {
            tag.put(key, serialized.get(key));
        }
    }
}
