package net.galvalor.brecher_trainers.command;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.BuiltInRegistries;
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
     * reports whether ITEM contains the id.
     */
    public static boolean isValidItemId(String itemId) {
        ResourceLocation location = ResourceLocation.tryParse(itemId);
        if (location == null) return false;
        return BuiltInRegistries.ITEM.containsKey(location);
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
    public static LeagueVendorEntity findNearestVendor(CommandSourceStack source, int radius) {
        // A source without an entity yields null even when vendors are nearby.
        if (source.getEntity() == null) return null;
        
        Vec3 pos = source.getPosition();
        ServerLevel level = source.getLevel();
        
        // The search region is a cube, not a sphere: radius 32 gives 64 blocks per side. The
        // closest vendor is chosen by distanceToSqr to the source position.
        var entities = level.getEntitiesOfClass(
            LeagueVendorEntity.class,
            new AABB(pos, pos).inflate(radius),
            e -> true
        );
        
        return entities.stream()
            .min(Comparator.comparingDouble(e -> e.distanceToSqr(pos)))
            .orElse(null);
    }

    public static LeagueVendorEntity findNearestVendor(CommandSourceStack source) {
        return findNearestVendor(source, 32);
    }


    /**
     * Returns 1 for use as a command result, and the message is not broadcast.
     */
    public static int sendSuccess(CommandSourceStack source, String message) {
        source.sendSuccess(() -> Component.literal(message)
            .withStyle(ChatFormatting.GREEN), false);
        return 1;
    }

    /**
     * Returns 0 for use as a command result.
     */
    public static int sendError(CommandSourceStack source, String message) {
        source.sendFailure(Component.literal(message)
            .withStyle(ChatFormatting.RED));
        return 0;
    }

}
