package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Visual masquerade item that toggles "challenger perspective"
 * on Gym blocks when held in the offhand.
 */
public class MasqueradeVisorItem extends class_1792 {
    
    /**
     * Only the tooltip is defined in this class. Holding the item adds no use behaviour of its own
     * here.
     */
    public MasqueradeVisorItem(class_1792.class_1793 properties) {
        super(properties);
    }
    
    @Override
    @SuppressWarnings("deprecation")
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", class_124.field_1054);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Simulates challenger perspective on Gym blocks.");
        
        // Blank line between the description and the control hint.
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Hold in Offhand", "Toggle visitor mode");
    }
}
