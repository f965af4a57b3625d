package net.galvalor.brecher_trainers.command;

import java.util.Comparator;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * Shared utilities for vendor management commands.
 */
public final class VendorCommandHelper {
    
    private VendorCommandHelper() {
    }

    /**
     * Returns false instead of throwing when the string does not parse as an id. Otherwise it
     * reports whether field_41178 contains the id.
     */
    public static boolean isValidItemId(String itemId) {
        class_2960 location = class_2960.method_12829(itemId);
        if (location == null) return false;
        return class_7923.field_41178.method_10250(location);
    }

    public static boolean isValidPreset(String presetId) {
        return ShopConfig.get().hasPreset(presetId);
    }

    /**
     * Only the item id is validated. Quantity, cost, purchase limit and cooldown pass through to
     * TradeOffer unchecked.
     */
    public static TradeOffer createTradeOffer(String tradeId, String itemId, int quantity, int lpCost, int maxPurchases, long cooldownMs) {
        if (!isValidItemId(itemId)) {
            throw new IllegalArgumentException("Invalid item: " + itemId);
        }
        return new TradeOffer(tradeId, itemId, quantity, lpCost, maxPurchases, cooldownMs);
    }


    /**
     * Finds the nearest vendor entity to the command source within a radius.
     * 
     * @param source The command source
     * @param radius The search radius in blocks
     * @return The nearest vendor or null if none found
     */
    public static LeagueVendorEntity findNearestVendor(class_2168 source, int radius) {
        // A source without an entity yields null even when vendors are nearby.
        if (source.method_9228() == null) return null;
        
        class_243 pos = source.method_9222();
        class_3218 level = source.method_9225();
        
        // The search region is a cube, not a sphere: radius 32 gives 64 blocks per side. The
        // closest vendor is chosen by method_5707 to the source position.
        var entities = level.method_8390(
            LeagueVendorEntity.class,
            new class_238(pos, pos).method_1014(radius),
            e -> true
        );
        
        return entities.stream()
            .min(Comparator.comparingDouble(e -> e.method_5707(pos)))
            .orElse(null);
    }

    public static LeagueVendorEntity findNearestVendor(class_2168 source) {
        return findNearestVendor(source, 32);
    }


    /**
     * Returns 1 for use as a command result, and the message is not broadcast.
     */
    public static int sendSuccess(class_2168 source, String message) {
        source.method_9226(() -> class_2561.method_43470(message)
            .method_27692(class_124.field_1060), false);
        return 1;
    }

    /**
     * Returns 0 for use as a command result.
     */
    public static int sendError(class_2168 source, String message) {
        source.method_9213(class_2561.method_43470(message)
            .method_27692(class_124.field_1061));
        return 0;
    }

}
