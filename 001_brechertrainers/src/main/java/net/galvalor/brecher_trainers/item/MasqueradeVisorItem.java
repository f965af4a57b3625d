/*
 * Item for Gym Construction whose only behaviour here is its tooltip, which names its category,
 * describes it and shows its offhand control. It overrides no use or tick method, so any effect of
 * holding it comes from other code that checks for the item.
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
 * Visual masquerade item that toggles "challenger perspective"
 * on Gym blocks when held in the offhand.
 */
public class MasqueradeVisorItem extends Item {
    
    public MasqueradeVisorItem(Item.Properties properties) {
        super(properties);
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", ChatFormatting.YELLOW);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Simulates challenger perspective on Gym blocks.");
        
        // The spacer separates the description from the control line, in the same order as the
        // other Gym Construction items.
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Hold in Offhand", "Toggle visitor mode");
    }
}
