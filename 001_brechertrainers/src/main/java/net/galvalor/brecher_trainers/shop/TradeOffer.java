package net.galvalor.brecher_trainers.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.galvalor.brecher_trainers.Constants;

/**
 * A single trade offer in a League Vendor shop.
 *
 * <p>Defines what item a player can purchase for LP, including quantity,
 * LP cost, purchase limits, and optional cooldown periods.</p>
 *
 */
public record TradeOffer(
    /** Unique identifier for this trade within the preset */
    String tradeId,

    /** Item registry ID to give (e.g., "cobblemon:rare_candy") */
    String itemId,

    /** Number of items to give per purchase */
    int quantity,

    /** LP cost for this trade */
    int lpCost,

    /** Maximum purchases per player (0 or -1 = unlimited) */
    int maxPurchases,

    /** Cooldown between purchases in milliseconds (0 = no cooldown) */
    long cooldownMs,

    /**
     * Minimum player league tier required to purchase this offer.
     * {@code 0} means "no restriction" (the default when the field is absent).
     */
    int minTier
) {
    /**
     * Applies to both tradeId and itemId, in the constructor and in CODEC.
     */
    public static final int MAX_ID_LENGTH = 256;

    private static final Codec<String> ID_CODEC = Codec.STRING.validate(value -> {
        if (value.isBlank()) {
            return DataResult.error(() -> "shop id must not be blank");
        }
        if (value.length() > MAX_ID_LENGTH) {
            return DataResult.error(() -> "shop id exceeds " + MAX_ID_LENGTH + " characters");
        }
        return DataResult.success(value);
    });

    /**
     * Rejects null, blank or over-long ids and a quantity or lpCost of zero or less. It then
     * normalizes the rest: any maxPurchases of 0 or below becomes -1, so -5 and 0 both store -1. A
     * negative cooldownMs or minTier becomes 0.
     */
    public TradeOffer {
        tradeId = validateId(tradeId, "tradeId");
        itemId = validateId(itemId, "itemId");
        if (quantity <= 0) {
            throw new IllegalArgumentException("quantity must be positive");
        }
        if (lpCost <= 0) {
            throw new IllegalArgumentException("lpCost must be positive");
        }
        // Ensure valid values
        maxPurchases = maxPurchases > 0 ? maxPurchases : -1;
        cooldownMs = Math.max(0, cooldownMs);
        minTier = Math.max(0, minTier);
    }

    /**
     * Creates a trade with no tier gate.
     */
    public TradeOffer(String tradeId, String itemId, int quantity, int lpCost,
                      int maxPurchases, long cooldownMs) {
        this(tradeId, itemId, quantity, lpCost, maxPurchases, cooldownMs, 0);
    }

    /**
     * Decoded values still pass through the compact constructor, so max_purchases 0 decodes as -1
     * and a negative min_tier as 0. The cooldown here is in milliseconds, unlike cooldown_hours in
     * shop.yaml.
     */
    public static final Codec<TradeOffer> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            ID_CODEC.fieldOf("trade_id").forGetter(TradeOffer::tradeId),
            ID_CODEC.fieldOf("item").forGetter(TradeOffer::itemId),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("quantity").forGetter(TradeOffer::quantity),
            Codec.intRange(1, Integer.MAX_VALUE).fieldOf("lp_cost").forGetter(TradeOffer::lpCost),
            Codec.INT.optionalFieldOf("max_purchases", -1).forGetter(TradeOffer::maxPurchases),
            Codec.LONG.optionalFieldOf("cooldown_ms", 0L).forGetter(TradeOffer::cooldownMs),
            // min_tier is optional with a 0 "no restriction" default
            Codec.INT.optionalFieldOf("min_tier", 0).forGetter(TradeOffer::minTier)
        ).apply(instance, TradeOffer::new)
    );

    /**
     * Creates an unlimited trade offer (no purchase limit, no cooldown).
     */
    public static TradeOffer unlimited(String tradeId, String itemId, int quantity, int lpCost) {
        return new TradeOffer(tradeId, itemId, quantity, lpCost, -1, 0);
    }

    /**
     * Creates a trade offer with a purchase limit.
     */
    public static TradeOffer limited(String tradeId, String itemId, int quantity, int lpCost, int maxPurchases) {
        return new TradeOffer(tradeId, itemId, quantity, lpCost, maxPurchases, 0);
    }

    /**
     * Creates a trade offer with a cooldown.
     */
    public static TradeOffer withCooldown(String tradeId, String itemId, int quantity, int lpCost, long cooldownMs) {
        return new TradeOffer(tradeId, itemId, quantity, lpCost, -1, cooldownMs);
    }

    /**
     * Gets the Minecraft Item for this trade offer.
     */
    public Item getItem() {
        // Any exception while parsing or looking up the id maps to Items.AIR, the same
        // value that isValid() and createItemStack() test against.
        try {
            ResourceLocation loc = ResourceLocation.parse(itemId);
            return BuiltInRegistries.ITEM.get(loc);
        } catch (Exception e) {
            Constants.LOG.warn("Invalid item ID in trade offer: {}", itemId);
            return Items.AIR;
        }
    }

    /**
     * Creates an ItemStack for giving to the player.
     */
    public ItemStack createItemStack() {
        Item item = getItem();
        // Returns ItemStack.EMPTY instead of a stack built from Items.AIR with
        // this quantity.
        if (item == Items.AIR) {
            return ItemStack.EMPTY;
        }
        return new ItemStack(item, quantity);
    }

    /**
     * Validates that the item ID exists in the registry.
     */
    public boolean isValid() {
        return getItem() != Items.AIR;
    }

    /**
     * Checks if this trade has a purchase limit.
     */
    public boolean hasLimit() {
        // Matches the constructor's normalization, so -1 is the only stored value without a limit.
        return maxPurchases > 0;
    }

    /**
     * Checks if this trade has a cooldown.
     */
    public boolean hasCooldown() {
        return cooldownMs > 0;
    }

    /** Whether this offer is gated behind a minimum league tier. */
    public boolean isTierGated() {
        return minTier > 0;
    }

    private static String validateId(String value, String fieldName) {
        Objects.requireNonNull(value, fieldName);
        if (value.isBlank()) {
            throw new IllegalArgumentException(fieldName + " must not be blank");
        }
        if (value.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException(fieldName + " exceeds " + MAX_ID_LENGTH + " characters");
        }
        return value;
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putString("TradeId", tradeId);
        tag.putString("ItemId", itemId);
        tag.putInt("Quantity", quantity);
        tag.putInt("LPCost", lpCost);
        tag.putInt("MaxPurchases", maxPurchases);
        tag.putLong("CooldownMs", cooldownMs);
        tag.putInt("MinTier", minTier);
        return tag;
    }

    /**
     * Values read back run through the constructor's validation, so a tag with a non-positive
     * Quantity or LPCost throws instead of producing an offer.
     */
    public static TradeOffer fromNbt(CompoundTag tag) {
        return new TradeOffer(
            tag.getString("TradeId"),
            tag.getString("ItemId"),
            tag.getInt("Quantity"),
            tag.getInt("LPCost"),
            tag.getInt("MaxPurchases"),
            tag.getLong("CooldownMs"),
            // A tag without a MinTier key reads as "no restriction".
            tag.contains("MinTier") ? tag.getInt("MinTier") : 0
        );
    }

    @Override
    public String toString() {
        // Leaves out the limit, cooldown and tier gate, so two offers that differ only in those
        // print the same.
        return String.format("TradeOffer[%s: %dx %s for %d LP]", tradeId, quantity, itemId, lpCost);
    }
}
