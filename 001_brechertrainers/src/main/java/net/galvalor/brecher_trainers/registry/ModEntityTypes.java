package net.galvalor.brecher_trainers.registry;

import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Entity Types Registry for Brecher's Trainers
 * 
 * This is separate from the main ModBlocks registry.
 */
public class ModEntityTypes {

    /**
     * The League Vendor spawn egg supplier refers to LEAGUE_VENDOR, so this register must fire
     * before items are built. A hitbox of 0.6 by 1.95 matches a villager, and a tracking range of
     * 10 is counted in chunks, which is 160 blocks.
     */
    public static final DeferredRegister<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPES = 
            DeferredRegister.create(net.minecraft.core.registries.Registries.ENTITY_TYPE, "brecher_trainers");
    
    /**
     * League Vendor Entity Type
     * Non-enemy spawn egg accessible entity for purchasing items with league tokens
     */
    public static final DeferredHolder<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.entity.EntityType<net.galvalor.brecher_trainers.entity.LeagueVendorEntity>> LEAGUE_VENDOR = 
            ENTITY_TYPES.register("league_vendor", () -> net.minecraft.world.entity.EntityType.Builder.of(
                            net.galvalor.brecher_trainers.entity.LeagueVendorEntity::new, net.minecraft.world.entity.MobCategory.MISC)
                    .sized(0.6f, 1.95f)                             // Humanoid size
                    .clientTrackingRange(10)                        // Good tracking range for visibility
                    .build(net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("brecher_trainers", "league_vendor").toString())
            );
}
