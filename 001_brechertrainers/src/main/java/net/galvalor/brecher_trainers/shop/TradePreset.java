/*
 * Holds a named, fixed list of trade offers under a checked ID that a Codec can read and write,
 * plus four factories that build the built-in presets. The ID rule in isValidPresetId is shared by
 * ID_CODEC for decoding and by the constructor, so a decoded preset and one built in code pass the
 * same check. sanitizePersistedPresetId applies that rule to stored values and falls back to the
 * basic shop ID. The trade list is copied on construction and handed out only as a read-only view.
 */
package net.galvalor.brecher_trainers.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named collection of trade offers that can be applied to vendors.
 */
public class TradePreset {

    /**
     * Inclusive upper bound on ID length, measured with String.length(), so it counts UTF-16 chars
     * rather than code points.
     */
    public static final int MAX_ID_LENGTH = 256;

    /**
     * Rejects bad IDs during decoding with a DataResult error instead of letting the constructor
     * throw; for example, a 257-character ID fails here. VendorConfig reuses this codec for its
     * preset field.
     */
    static final Codec<String> ID_CODEC = Codec.STRING.validate(value -> isValidPresetId(value)
            ? DataResult.success(value)
            : DataResult.error(() -> "preset ID must contain 1-" + MAX_ID_LENGTH + " characters"));

    /**
     * Maps preset_id, display_name and trades onto the constructor's three arguments. All three
     * fields are required, and encoding reads them back through the getters.
     */
    public static final Codec<TradePreset> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ID_CODEC.fieldOf("preset_id").forGetter(TradePreset::getPresetId),
            Codec.STRING.fieldOf("display_name").forGetter(TradePreset::getDisplayName),
            TradeOffer.CODEC.listOf().fieldOf("trades").forGetter(TradePreset::getTrades)
    ).apply(instance, TradePreset::new));

    private final String presetId;
    private final String displayName;
    private final List<TradeOffer> trades;

    public TradePreset(String presetId, String displayName, List<TradeOffer> trades) {
        if (!isValidPresetId(presetId)) {
            throw new IllegalArgumentException("presetId must contain 1-" + MAX_ID_LENGTH + " characters");
        }
        this.presetId = presetId;
        this.displayName = displayName;
        // Copying means later changes to the caller's list do not reach this preset; a null list
        // throws here.
        this.trades = new ArrayList<>(trades);
    }

    /**
     * True for 1 to 256 characters with at least one non-whitespace character. "   " fails as
     * blank, and null is caught before any method is called on it.
     */
    public static boolean isValidPresetId(String presetId) {
        return presetId != null && !presetId.isBlank() && presetId.length() <= MAX_ID_LENGTH;
    }

    /**
     * Lenient counterpart to the constructor check: a null, blank or overlong stored ID becomes
     * basic_shop instead of throwing.
     */
    public static String sanitizePersistedPresetId(String presetId) {
        return isValidPresetId(presetId) ? presetId : "basic_shop";
    }

    public String getPresetId() {
        return presetId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * A new read-only view on each call; trying to add or remove through it throws
     * UnsupportedOperationException.
     */
    public List<TradeOffer> getTrades() {
        return Collections.unmodifiableList(trades);
    }

    public int getTradeCount() {
        return trades.size();
    }

    /**
     * Create the default basic shop preset.
     */
    public static TradePreset createBasicShop() {
        var trades = new ArrayList<TradeOffer>();
        
        trades.add(TradeOffer.unlimited("pokeball", "cobblemon:poke_ball", 5, 10));
        trades.add(TradeOffer.unlimited("greatball", "cobblemon:great_ball", 3, 25));
        trades.add(TradeOffer.unlimited("ultraball", "cobblemon:ultra_ball", 1, 50));
        trades.add(TradeOffer.unlimited("potion", "cobblemon:potion", 3, 15));
        trades.add(TradeOffer.unlimited("superpotion", "cobblemon:super_potion", 2, 30));
        trades.add(TradeOffer.unlimited("revive", "cobblemon:revive", 1, 75));
        
        // This ID matches the fallback in sanitizePersistedPresetId and VendorConfig's default
        // preset.
        return new TradePreset("basic_shop", "Basic Shop", trades);
    }

    /**
     * Create a rare items preset with limited stock.
     */
    public static TradePreset createRareShop() {
        var trades = new ArrayList<TradeOffer>();
        
        trades.add(TradeOffer.limited("masterball", "cobblemon:master_ball", 1, 2000, 1));
        trades.add(TradeOffer.limited("timerball", "cobblemon:timer_ball", 3, 100, 5));
        trades.add(TradeOffer.limited("duskball", "cobblemon:dusk_ball", 3, 100, 5));
        trades.add(TradeOffer.limited("hyperpotion", "cobblemon:hyper_potion", 5, 100, 10));
        trades.add(TradeOffer.limited("maxrevive", "cobblemon:max_revive", 1, 200, 3));
        trades.add(TradeOffer.limited("fullrestore", "cobblemon:full_restore", 1, 150, 5));
        
        return new TradePreset("rare_shop", "Rare Items", trades);
    }

    /**
     * Create an evolution items preset with cooldowns.
     */
    public static TradePreset createEvolutionShop() {
        var trades = new ArrayList<TradeOffer>();
        
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week. It is passed as the last argument to
        // withCooldown for every stone.
        long weekMs = 7L * 24 * 60 * 60 * 1000;
        trades.add(TradeOffer.withCooldown("firestone", "cobblemon:fire_stone", 1, 500, weekMs));
        trades.add(TradeOffer.withCooldown("waterstone", "cobblemon:water_stone", 1, 500, weekMs));
        trades.add(TradeOffer.withCooldown("thunderstone", "cobblemon:thunder_stone", 1, 500, weekMs));
        trades.add(TradeOffer.withCooldown("leafstone", "cobblemon:leaf_stone", 1, 500, weekMs));
        trades.add(TradeOffer.withCooldown("moonstone", "cobblemon:moon_stone", 1, 500, weekMs));
        trades.add(TradeOffer.withCooldown("sunstone", "cobblemon:sun_stone", 1, 500, weekMs));
        
        return new TradePreset("evolution_shop", "Evolution Items", trades);
    }

    /**
     * Create a battle supplies preset with status cures and X items.
     */
    public static TradePreset createBattleShop() {
        var trades = new ArrayList<TradeOffer>();
        
        // Status heals
        trades.add(TradeOffer.unlimited("antidote", "cobblemon:antidote", 3, 20));
        trades.add(TradeOffer.unlimited("burnheal", "cobblemon:burn_heal", 3, 20));
        trades.add(TradeOffer.unlimited("iceheal", "cobblemon:ice_heal", 3, 20));
        trades.add(TradeOffer.unlimited("awakening", "cobblemon:awakening", 3, 20));
        trades.add(TradeOffer.unlimited("paralyzeheal", "cobblemon:paralyze_heal", 3, 20));
        trades.add(TradeOffer.unlimited("fullheal", "cobblemon:full_heal", 1, 50));
        
        // X items (limited stock)
        trades.add(TradeOffer.limited("xattack", "cobblemon:x_attack", 3, 100, 10));
        trades.add(TradeOffer.limited("xdefense", "cobblemon:x_defense", 3, 100, 10));
        trades.add(TradeOffer.limited("xspeed", "cobblemon:x_speed", 3, 100, 10));
        
        return new TradePreset("battle_shop", "Battle Items", trades);
    }

    @Override
    public String toString() {
        // For example, createBasicShop() prints as TradePreset[basic_shop: Basic Shop (6 trades)].
        return String.format("TradePreset[%s: %s (%d trades)]", presetId, displayName, trades.size());
    }
}
