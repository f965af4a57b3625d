/*
 * Item for Gym Construction whose only behaviour here is its tooltip, which describes clearing a
 * spawner and shows the right-click control. It overrides no use method, so the right-click action
 * must be handled by other code that checks for this item.
 */
package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Utility wand for refreshing gym spawner configuration.
 * Part of gym construction workflow.
 */
public class ResetWandItem extends Item {
    
    public ResetWandItem(Item.Properties properties) {
        super(properties);
    }
    
    
    /**
     * The tooltip shows the category, a description, a spacer, then the control, in that order.
     */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", ChatFormatting.YELLOW);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Clears spawner configuration and despawns trainer.");
        
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Right-Click Spawner", "Clear and Reset");
    }
}
