package net.galvalor.brecher_trainers.item;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Utility wand for refreshing gym spawner configuration.
 * Part of gym construction workflow.
 */
public class ResetWandItem extends class_1792 {
    
    /**
     * Properties are passed through unchanged. Only the tooltip is defined in this class.
     */
    public ResetWandItem(class_1792.class_1793 properties) {
        super(properties);
    }
    
    
    /**
     * The tooltip lists one control: right-clicking a spawner clears its configuration and
     * despawns the trainer.
     */
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", class_124.field_1054);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Clears spawner configuration and despawns trainer.");
        
        TooltipHelper.addSpacer(tooltip);
        
        // Controls
        TooltipHelper.addControl(tooltip, "Right-Click Spawner", "Clear and Reset");
    }
}
