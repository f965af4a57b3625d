package net.galvalor.brecher_trainers.registry;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Creative Mode Tabs for Brecher's Trainers
 * 
 * Organizes mod content (blocks, wands, items) into a dedicated creative tab
 * with a gym-themed icon and logical grouping of related functionality.
 */
public class ModCreativeTabs {
    
    /**
     * This register has to be attached to the mod event bus like the others, or the tab never
     * appears. Its title comes from the "itemGroup.brecher_trainers" translation key.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS = 
            DeferredRegister.create(net.minecraft.core.registries.Registries.CREATIVE_MODE_TAB, "brecher_trainers");
    
    /**
     * Main Brecher's Trainers Creative Tab
     * Contains all blocks, wands, and items organized logically
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BRECHER_TRAINERS_TAB = 
            CREATIVE_MODE_TABS.register("brecher_trainers", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.brecher_trainers"))
                    .icon(() -> new ItemStack(ModBlocks.GYM_CONTROLLER.get())) // Gym controller as icon
                    .displayItems((parameters, output) -> {
                        // Core Functional Blocks
                        output.accept(ModBlocks.TRAINER_SPAWNER.get());
                        // Entries appear in the tab in the order they are accepted here. A block
                        // is accepted through its registered BlockItem.
                        output.accept(ModBlocks.GYM_TRAINER_SPAWNER.get());
                        output.accept(ModBlocks.LOCKED_GYM_TRAINER_SPAWNER.get());
                        output.accept(ModBlocks.GYM_LEADER_SPAWNER.get());
                        output.accept(ModBlocks.GYM_CONTROLLER.get());
                        
                        // Gym System Blocks
                        output.accept(ModBlocks.GYM_ANCHOR.get());
                        output.accept(ModBlocks.COMPLETION_TRIGGER.get());
                        output.accept(ModBlocks.GYM_RESET_BLOCK.get());
                        output.accept(ModBlocks.GYM_RESET_TRIGGER.get());
                        output.accept(ModBlocks.GYM_PUZZLE_BLOCK.get());
                        output.accept(ModBlocks.GYM_REWARD_DISPENSER.get());
                        
                        // Tool Items & Wands
                        output.accept(ModBlocks.GYM_LINKER.get());
                        // These entries are plain items from ModBlocks.ITEMS, not blocks, and
                        // share the same ordering rule.
                        output.accept(ModBlocks.RESET_WAND.get());
                        output.accept(ModBlocks.OGREPON_MASK.get());
                        output.accept(ModBlocks.BADGE_BOX.get());
                        output.accept(ModBlocks.MASQUERADE_VISOR.get());

                        output.accept(ModBlocks.LEAGUE_WAND.get());
                        output.accept(ModBlocks.CONFIG_WAND.get());
                        
                        // Spawn Eggs
                        output.accept(ModBlocks.LEAGUE_VENDOR_SPAWN_EGG.get());
                        
                    })
                    .build()
            );
}
