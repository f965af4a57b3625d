package net.galvalor.brecher_trainers.config;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Represents a single item entry in the competition bag.
 *
 * This is an immutable record that represents a specific quantity of an item.
 */
public record BagItemEntry(
    String itemId,   // Full item ID, e.g., "cobblemon:premier_ball"
    int quantity     // Number of this item
) {
    /**
     * Maximum length for item IDs, also used as the string limit of the network codec.
     */
    public static final int MAX_ITEM_ID_LENGTH = 256;

    /**
     * Stream codec for network serialization.
     */
    public static final StreamCodec<ByteBuf, BagItemEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_ITEM_ID_LENGTH),
            BagItemEntry::itemId,
            ByteBufCodecs.VAR_INT,
            BagItemEntry::quantity,
            BagItemEntry::new
    );

    /** Only items from the cobblemon mod are allowed in competition bags. */
    private static final String ALLOWED_NAMESPACE = "cobblemon";

    /**
     * Compact constructor that validates the item ID length, format, namespace and quantity.
     *
     * @param itemId the item identifier to validate
     * @param quantity the quantity to validate
     * @throws IllegalArgumentException if itemId or quantity is invalid
     */
    public BagItemEntry {
        // Null, empty and over-long IDs are rejected before parsing. The 256 limit is shared with
        // the stream codec, so every entry that passes here also fits the codec's string limit.
        if (itemId == null || itemId.isEmpty() || itemId.length() > MAX_ITEM_ID_LENGTH) {
            throw new IllegalArgumentException("Item ID must contain 1-" + MAX_ITEM_ID_LENGTH
                    + " characters");
        }
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        // Require an explicit namespace. tryParse() accepts a bare path like
        // "premier_ball" (defaulting to "minecraft"), so the ":" check rejects it here.
        if (location == null || !itemId.contains(":")) {
            throw new IllegalArgumentException("Invalid item ID format: " + itemId
                    + " (expected an explicit lowercase namespace:path resource ID)");
        }
        String namespace = location.getNamespace();
        // The namespace must match exactly, so "cobblemon:premier_ball" passes and
        // "minecraft:stone" fails.
        if (!namespace.equals(ALLOWED_NAMESPACE)) {
            throw new IllegalArgumentException("Only " + ALLOWED_NAMESPACE + " items allowed, got namespace: " + namespace);
        }
        // The range is inclusive on both ends, so an entry always stands for 1 to 99 items and
        // never an empty stack.
        if (quantity < 1 || quantity > 99) {
            throw new IllegalArgumentException("Quantity must be between 1 and 99, got: " + quantity);
        }
    }

    /**
     * Creates a BagItemEntry with validation.
     *
     * @param itemId the item identifier (e.g., "cobblemon:premier_ball")
     * @param quantity the quantity (1-99)
     * @return the validated BagItemEntry
     * @throws IllegalArgumentException if parameters are invalid
     */
    public static BagItemEntry of(String itemId, int quantity) {
        return new BagItemEntry(itemId, quantity);
    }

    /**
     * Saves this entry to an NBT CompoundTag.
     */
    public void toNbt(CompoundTag tag, String key) {
        // Both keys derive from the prefix, so several entries can share one tag under different
        // prefixes. fromNbt must be given the same prefix.
        tag.putString(key + "_id", itemId);
        tag.putInt(key + "_qty", quantity);
    }

    /**
     * Loads an entry from an NBT CompoundTag.
     *
     * @param tag the tag containing the data
     * @param key the key prefix used when saving
     * @return the loaded entry
     * @throws IllegalArgumentException if the loaded data is invalid (e.g., corrupted data)
     */
    public static BagItemEntry fromNbt(CompoundTag tag, String key) {
        // A missing key reads back as "" or 0. The constructor then throws instead of producing a
        // placeholder entry.
        String id = tag.getString(key + "_id");
        int qty = tag.getInt(key + "_qty");
        return new BagItemEntry(id, qty);
    }

    /**
     * Checks if this entry's item ID is valid and registered in the game.
     *
     * @return true if the item exists in the registry
     */
    public boolean isValid() {
        // Format and namespace were already enforced at construction, so this mostly checks
        // registration. Any parse failure yields false rather than an exception.
        try {
            ResourceLocation location = ResourceLocation.parse(itemId);
            return BuiltInRegistries.ITEM.containsKey(location);
        } catch (Exception e) {
            return false;
        }
    }

}
