/*
 * Loads and reloads ShopConfig from shop.yaml in a temp dir: the first load writes a default file,
 * a custom preset is added on top of the built-ins, and a bad value fails the reload.
 * ShopConfig.get() returns a shared instance, so each test calls load before reading it.
 */
package net.galvalor.brecher_trainers.shop;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ShopConfigTest {
    @TempDir
    Path dir;

    @Test
    void defaultsAreWrittenAndCustomPresetsReadBack() throws Exception {
        ShopConfig.load(dir);
        assertTrue(Files.exists(dir.resolve("shop.yaml")));
        assertTrue(ShopConfig.get().shopsEnabled);
        // Counting the built-ins first lets the later check avoid depending on how many there are.
        int builtIns = ShopConfig.get().getPresetIds().size();

        // The whole file is replaced: shops turned off and one custom preset with one trade.
        Files.writeString(dir.resolve("shop.yaml"), """
            shops_enabled: false
            custom_presets:
              candy_corner:
                display_name: Candy Corner
                trades:
                  - trade_id: candy
                    item: minecraft:diamond
                    quantity: 2
                    lp_cost: 50
                    max_purchases: 3
            """);
        ShopConfig.ReloadResult result = ShopConfig.reload(dir);

        assertTrue(result.success(), result.errorMessage());
        assertEquals(1, result.customPresets());
        assertFalse(ShopConfig.get().shopsEnabled);
        // The custom preset is added to the built-ins, not in place of them.
        assertEquals(builtIns + 1, ShopConfig.get().getPresetIds().size());
        TradeOffer offer = ShopConfig.get().getPreset("candy_corner").getTrades().getFirst();
        assertEquals(2, offer.quantity());
        assertEquals(50, offer.lpCost());
        assertEquals(3, offer.maxPurchases());
    }

    @Test
    void badValueFailsTheReloadAndKeepsTheActiveConfig() throws Exception {
        ShopConfig.load(dir);
        ShopConfig active = ShopConfig.get();
        // "maybe" is not a boolean, so the reload must fail.
        Files.writeString(dir.resolve("shop.yaml"), "shops_enabled: maybe\n");

        ShopConfig.ReloadResult result = ShopConfig.reload(dir);

        assertFalse(result.success());
        assertTrue(result.errorMessage().contains("shops_enabled"));
        // The very object that was active stays installed, not a rebuilt copy.
        assertSame(active, ShopConfig.get());
    }
}
