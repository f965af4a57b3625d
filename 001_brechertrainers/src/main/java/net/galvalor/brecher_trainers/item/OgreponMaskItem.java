package net.galvalor.brecher_trainers.item;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.network.chat.Component;
import net.minecraft.core.component.DataComponents;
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
public class OgreponMaskItem extends Item {
    
    public OgreponMaskItem(Item.Properties properties) {
        super(properties);
    }
    
    @Override
    public boolean isFoil(ItemStack stack) {
        // Show enchantment glint once a custom name is set
        return stack.has(DataComponents.CUSTOM_NAME);
    }
    
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Category tag
        TooltipHelper.addCategoryTag(tooltip, "Gym Construction", ChatFormatting.YELLOW);
        
        // Description
        TooltipHelper.addDescription(tooltip, "Sets Trainer appearance on Gym Spawners.");
        TooltipHelper.addDescription(tooltip, "Rename in anvil to configure.");
        
        TooltipHelper.addSpacer(tooltip);
        
        // Check current configuration
        Component customName = stack.get(DataComponents.CUSTOM_NAME);
        
        // With no name set, the format hint is shown instead of a state line.
        if (customName != null) {
            String skinInput = customName.getString();
            String skinType = parseSkinTypeDisplay(skinInput);
            TooltipHelper.addState(tooltip, "Configured", skinType, ChatFormatting.GREEN);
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
