/*
 * Declares the mod's four Cardinal Components keys and attaches a component factory to each. Each
 * key is built from a "brecher_trainers" resource location when the class loads, so the keys exist
 * before CCA calls registerEntityComponentFactories. That method puts the league and shop-history
 * components on every player with ALWAYS_COPY, so their data is copied into the new player object
 * on respawn. It puts the skin and persistent-data components on BrecherTrainerEntity. Every
 * factory ignores its entity argument and returns a fresh default instance, so a component only
 * holds data once something writes to it.
 */
package net.galvalor.brecher_trainers.data;

import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;

import org.ladysnake.cca.api.v3.component.ComponentKey;
import org.ladysnake.cca.api.v3.component.ComponentRegistry;
import org.ladysnake.cca.api.v3.entity.EntityComponentFactoryRegistry;
import org.ladysnake.cca.api.v3.entity.EntityComponentInitializer;
import org.ladysnake.cca.api.v3.entity.RespawnCopyStrategy;

/**
 * Central Component Registry for all CCA components.
 *
 * Type-specific components use EntityComponentInitializer.
 */
public final class FabricComponentRegistry implements EntityComponentInitializer {

    // =========================================================================
    // TYPE-SPECIFIC COMPONENTS - Use CCA with EntityComponentInitializer
    // =========================================================================

    /**
     * League data - player competition statistics.
     */
    public static final ComponentKey<LeaguePlayerComponent> LEAGUE_DATA =
            ComponentRegistry.getOrCreate(
                    ResourceLocation.fromNamespaceAndPath("brecher_trainers", "league_data"),
                    LeaguePlayerComponent.class
            );

    /**
     * Shop history - player purchase tracking.
     * Uses CCA for persistence across death/respawn.
     */
    public static final ComponentKey<ShopHistoryComponent> SHOP_HISTORY =
            ComponentRegistry.getOrCreate(
                    ResourceLocation.fromNamespaceAndPath("brecher_trainers", "shop_history"),
                    ShopHistoryComponent.class
            );

    /**
     * Trainer NPC skin component.
     */
    public static final ComponentKey<TrainerSkinComponent> TRAINER_SKIN =
            ComponentRegistry.getOrCreate(
                    ResourceLocation.fromNamespaceAndPath("brecher_trainers", "trainer_skin"),
                    TrainerSkinComponent.class
            );

    /**
     * Trainer persistent data component.
     */
    public static final ComponentKey<TrainerPersistentDataComponent> TRAINER_PERSISTENT_DATA =
            ComponentRegistry.getOrCreate(
                    ResourceLocation.fromNamespaceAndPath("brecher_trainers", "trainer_persistent_data"),
                    TrainerPersistentDataComponent.class
            );

    // =========================================================================
    // REGISTER ENTITY COMPONENTS
    // =========================================================================

    @Override
    public void registerEntityComponentFactories(EntityComponentFactoryRegistry registry) {
        // Player components (persist through death)
        registry.registerForPlayers(
                LEAGUE_DATA,
                player -> new LeaguePlayerComponent(),
                RespawnCopyStrategy.ALWAYS_COPY
        );

        // Shop history is set up the same way as league data, so a player keeps their purchase
        // record after death instead of starting over with an empty component.
        registry.registerForPlayers(
                SHOP_HISTORY,
                player -> new ShopHistoryComponent(),
                RespawnCopyStrategy.ALWAYS_COPY
        );

        // NPC components
        registry.registerFor(
                BrecherTrainerEntity.class,
                TRAINER_SKIN,
                entity -> new TrainerSkinComponent()
        );

        // Each trainer entity gets its own new TrainerPersistentDataComponent in its default
        // state. These registrations give no respawn copy strategy because that option belongs to
        // player registrations only.
        registry.registerFor(
                BrecherTrainerEntity.class,
                TRAINER_PERSISTENT_DATA,
                entity -> new TrainerPersistentDataComponent()
        );
    }
}
