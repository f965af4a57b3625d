// Stand-in for Cobblemon's BagItems: items that become bag actions through a BagItemLike rather than through their own class.
package com.cobblemon.mod.common.battles;

import com.cobblemon.mod.common.item.battle.BagItemLike;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.ItemStack;

public final class BagItems {
    public static final BagItems INSTANCE = new BagItems();

    private static final List<BagItemLike> BAG_ITEMS = new CopyOnWriteArrayList<>();

    private BagItems() {}

    public static List<BagItemLike> getBagItems() { return BAG_ITEMS; }

    /** The first registered convertible that turns this stack into a bag item. */
    public static BagItemLike getConvertibleForStack(ItemStack stack) {
        for (BagItemLike convertible : BAG_ITEMS) {
            if (convertible.getBagItem(stack) != null) return convertible;
        }
        return null;
    }
}
