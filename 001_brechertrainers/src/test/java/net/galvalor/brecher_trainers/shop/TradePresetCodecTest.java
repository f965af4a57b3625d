/*
 * Decodes TradePreset and TradeOffer from JSON through their Codecs with JsonOps, checking the
 * values filled in for fields left out and the refusal of a zero cost.
 */
package net.galvalor.brecher_trainers.shop;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TradePresetCodecTest {
    @Test
    void presetDecodesFromJsonWithOfferDefaults() {
        TradePreset preset = TradePreset.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("""
            {"preset_id": "gems", "display_name": "Gems",
             "trades": [{"trade_id": "d", "item": "minecraft:diamond", "quantity": 1, "lp_cost": 100, "max_purchases": 0}]}
            """)).getOrThrow();

        assertEquals("gems", preset.getPresetId());
        TradeOffer offer = preset.getTrades().getFirst();
        // A max_purchases of 0 in the JSON comes back as -1.
        assertEquals(-1, offer.maxPurchases());
        // cooldown and minimum tier are absent from the JSON and decode as 0.
        assertEquals(0L, offer.cooldownMs());
        assertEquals(0, offer.minTier());
        assertTrue(offer.isValid());
    }

    @Test
    void offerWithZeroCostIsRefused() {
        var result = TradeOffer.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(
            "{\"trade_id\": \"d\", \"item\": \"minecraft:diamond\", \"quantity\": 1, \"lp_cost\": 0}"));
        // A zero lp_cost shows up as an error in the DataResult, not as a thrown exception.
        assertTrue(result.error().isPresent());
    }
}
