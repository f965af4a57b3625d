package net.galvalor.brecher_trainers.shop;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Vendor configuration.
 *
 * @param name the vendor's display name.
 * @param preset the trade preset ID.
 * @param trades custom trade offers (optional, used instead of the preset if non-empty).
 * @param wander wander radius (never negative).
 * @param invulnerable whether the vendor entity cannot be damaged.
 */
public record VendorConfig(
    String name,
    String preset,
    List<TradeOffer> trades,
    int wander,
    boolean invulnerable
) {

    /** Maximum characters for a vendor display name. */
    public static final int MAX_NAME_LENGTH = 128;

    /** Maximum number of custom trades per vendor. */
    public static final int MAX_CUSTOM_TRADES = 256;

    /**
     * Normalises before validating: a null or blank name becomes the default, other names are
     * stripped, a null or blank preset becomes "basic_shop", and negative wander becomes 0.
     */
    public VendorConfig {
        name = name == null || name.isBlank() ? "League Vendor" : name.strip();
        // The length is checked after stripping, so padding around a 128-character name does not
        // make it fail.
        if (name.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("vendor name exceeds " + MAX_NAME_LENGTH + " characters");
        }
        preset = preset == null || preset.isBlank() ? "basic_shop" : preset;
        if (!TradePreset.isValidPresetId(preset)) {
            throw new IllegalArgumentException("preset exceeds " + TradePreset.MAX_ID_LENGTH + " characters");
        }
        // An immutable copy, so the record cannot be changed through the caller's list. A null
        // list means no custom trades.
        trades = trades == null ? List.of() : List.copyOf(trades);
        if (trades.size() > MAX_CUSTOM_TRADES) {
            throw new IllegalArgumentException("custom trade count exceeds " + MAX_CUSTOM_TRADES);
        }
        wander = Math.max(0, wander);
    }

    public static boolean isValidName(String name) {
        return name != null && !name.isBlank() && name.strip().length() <= MAX_NAME_LENGTH;
    }

    /**
     * Unlike the constructor, this truncates to 128 characters instead of throwing, so stored
     * names always load.
     */
    public static String sanitizePersistedName(String name) {
        String fallback = "League Vendor";
        String sanitized = name == null || name.isBlank() ? fallback : name.strip();
        return sanitized.length() <= MAX_NAME_LENGTH ? sanitized : sanitized.substring(0, MAX_NAME_LENGTH);
    }

    /**
     * Absent fields take the same values as defaults(). A preset that is present but invalid fails
     * in ID_CODEC before the constructor runs.
     */
    public static final Codec<VendorConfig> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            Codec.STRING.validate(VendorConfig::checkName)
                .optionalFieldOf("name", "League Vendor").forGetter(VendorConfig::name),
            TradePreset.ID_CODEC.optionalFieldOf("preset", "basic_shop").forGetter(VendorConfig::preset),
            TradeOffer.CODEC.listOf().validate(VendorConfig::checkTrades)
                .optionalFieldOf("trades", List.of()).forGetter(VendorConfig::trades),
            Codec.INT.optionalFieldOf("wander", 5).forGetter(VendorConfig::wander),
            Codec.BOOL.optionalFieldOf("invulnerable", true).forGetter(VendorConfig::invulnerable)
        ).apply(instance, VendorConfig::new)
    );

    private static DataResult<String> checkName(String name) {
        return name.isBlank() || isValidName(name)
            ? DataResult.success(name)
            : DataResult.error(() -> "vendor name exceeds " + MAX_NAME_LENGTH + " characters");
    }

    private static DataResult<List<TradeOffer>> checkTrades(List<TradeOffer> trades) {
        return trades.size() <= MAX_CUSTOM_TRADES
            ? DataResult.success(trades)
            : DataResult.error(() -> "custom trade count exceeds " + MAX_CUSTOM_TRADES);
    }

    /**
     * Create a default vendor configuration.
     */
    public static VendorConfig defaults() {
        return new VendorConfig("League Vendor", "basic_shop", List.of(), 5, true);
    }

    /**
     * Check that all custom trades are valid, or, without custom trades, that the preset exists.
     */
    public boolean isValid() {
        // Non-empty custom trades replace the preset, so the preset's existence is checked only
        // when there are none.
        if (!trades.isEmpty()) {
            return trades.stream().allMatch(TradeOffer::isValid);
        }
        return ShopConfig.get().hasPreset(preset);
    }
}
