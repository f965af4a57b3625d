package net.galvalor.brecher_trainers.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_9334;
import net.galvalor.brecher_trainers.util.TooltipHelper;

/**
 * Ogrepon Mask item for gym spawner configuration.
 * Players configure the mask by renaming it in an anvil with format:
 * - "rct:" followed by RCT trainer ID
 * - "uuid:" followed by player UUID
 * - "player:" followed by player name
 * - "namespace:path" for a texture
 * - "texture:", "data:" and "local:" (deprecated)
 * 
 * Part of gym construction workflow.
 */
public class OgreponMaskItem extends class_1792 {
    
    public OgreponMaskItem(class_1792.class_1793 properties) {
        super(properties);
    }
    
    @Override
    public boolean method_7886(class_1799 stack) {
        // Show enchantment glint once a custom name is set
        return stack.method_57826(class_9334.field_49631);
    }
    
    @Override
    public void method_7851(class_1799 stack, class_1792.class_9635 context, List<class_2561> tooltip, class_1836 flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", class_124.field_1054);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Sets Trainer appearance on Gym Spawners.");
        TooltipHelper.addDescription(tooltip, "Rename in anvil to configure.");
        
        TooltipHelper.addSpacer(tooltip);
        
        // Check current configuration
        class_2561 customName = stack.method_57824(class_9334.field_49631);
        
        // With no name set, the format hint is shown instead of a state line.
        if (customName != null) {
            String skinInput = customName.getString();
            String skinType = parseSkinTypeDisplay(skinInput);
            TooltipHelper.addState(tooltip, "Configured", skinType, class_124.field_1060);
        } else {
            TooltipHelper.addHint(tooltip, "Formats: rct:trainer, namespace:textures/entity/skin.png, player:name");
        }
    }
    
    /**
     * Parse skin input and return a user-friendly display string for tooltips.
     */
    private String parseSkinTypeDisplay(String input) {
        // Whitespace-only input is not caught here. It trims to "" and ends up as "Player: ".
        if (input == null || input.isEmpty()) {
            return "Empty";
        }
        
        String trimmed = input.trim();
        // Prefixes are matched case-insensitively, but values are cut from the trimmed text so
        // they keep their case.
        String lowercaseInput = trimmed.toLowerCase(Locale.ROOT);
        
        // The reset words are tested before any prefix, so they never display as a player name.
        if (lowercaseInput.equals("reset") || lowercaseInput.equals("clear") || 
            lowercaseInput.equals("none") || lowercaseInput.equals("default")) {
            return "Reset to default";
        }
        
        // RCT trainer skin (rct:)
        if (lowercaseInput.startsWith("rct:")) {
            // 4 is the length of "rct:". "player:" below is 7 and "uuid:" is 5.
            String trainerId = trimmed.substring(4).trim(); // Keep original case for ID
            return "RCT Trainer: " + trainerId;
        }
        
        // Player username lookup (player:)
        if (lowercaseInput.startsWith("player:")) {
            String username = trimmed.substring(7).trim();
            return "Player: " + username;
        }
        
        // Player UUID skin (uuid:)
        if (lowercaseInput.startsWith("uuid:")) {
            String uuid = trimmed.substring(5).trim();
            // Example: "uuid:0123456789ab" displays as "UUID: 01234567...".
            if (uuid.length() > 8) {
                uuid = uuid.substring(0, 8) + "...";
            }
            return "UUID: " + uuid;
        }
        
        // Deprecated formats (still show but indicate deprecation)
        if (lowercaseInput.startsWith("texture:")) {
            return "texture: deprecated, use rct:";
        }
        if (lowercaseInput.startsWith("data:")) {
            return "data: deprecated, use rct:";
        }
        if (lowercaseInput.startsWith("local:")) {
            return "local: deprecated, use rct:";
        }
        
        // Default: treat as player username or texture path
        if (trimmed.indexOf(':') > 0) {
            return "Texture: " + trimmed;
        }
        
        return "Player: " + trimmed;
    }
}
