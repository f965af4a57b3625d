/*
 * Connects the mod's client-only pieces to the game through three mod-bus events, each handled
 * once at startup. One handler registers a renderer for the gym trainer spawner block entity and
 * one for the league vendor entity. Another gives four menu types the factories that build their
 * screens. Client setup then sets the cutout render layer for seven blocks and registers the guide
 * book page renderers. The three handlers share no state; each fills a separate registry.
 */
package net.galvalor.brecher_trainers.event;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.client.renderer.GymTrainerSpawnerRenderer;
import net.galvalor.brecher_trainers.client.renderer.LeagueVendorRenderer;
import net.galvalor.brecher_trainers.registry.ModBlockEntityTypes;
import net.galvalor.brecher_trainers.registry.ModBlocks;
import net.galvalor.brecher_trainers.registry.ModEntityTypes;
import net.galvalor.brecher_trainers.registry.ModMenuTypes;
import net.galvalor.brecher_trainers.screen.GymConfigScreen;
import net.galvalor.brecher_trainers.screen.GymControllerScreen;
import net.galvalor.brecher_trainers.screen.GymRewardDispenserScreen;
import net.galvalor.brecher_trainers.screen.LeagueShopScreen;
import net.galvalor.brecher_trainers.screen.pages.CraftingHintRenderer;
import net.galvalor.brecher_trainers.screen.pages.ImagePageRenderer;
import net.galvalor.brecher_trainers.screen.pages.ItemShowcaseRenderer;
import net.galvalor.brecher_trainers.screen.pages.PageRendererRegistry;
import net.galvalor.brecher_trainers.screen.pages.TableOfContentsRenderer;
import net.galvalor.brecher_trainers.screen.pages.TextPageRenderer;

/**
 * Client-side event handler for renderers, menu screens and client setup.
 */
@EventBusSubscriber(modid = "brecher_trainers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public class ClientEventHandler {

    /**
     * The constructor references act as factories, so the game builds each renderer later with its
     * own context. The registry .get() calls only work once deferred registration has finished.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Register the Gym Trainer Spawner renderer
        event.registerBlockEntityRenderer(
            ModBlockEntityTypes.GYM_TRAINER_SPAWNER.get(),
            GymTrainerSpawnerRenderer::new
        );
        BrecherTrainersMod.LOGGER.info("Registered GymTrainerSpawner block entity renderer");

        // Register the League Vendor renderer
        event.registerEntityRenderer(
            ModEntityTypes.LEAGUE_VENDOR.get(),
            LeagueVendorRenderer::new
        );
        BrecherTrainersMod.LOGGER.info("Registered LeagueVendor entity renderer");
    }

    @SubscribeEvent
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // When the client opens one of these menu types, the matching lambda receives the menu,
        // the player's inventory and the title, and builds the screen. A menu type with no entry
        // here gets no screen on the client.
        event.register(
            ModMenuTypes.GYM_CONTROLLER.get(),
            (menu, inventory, title) -> new GymControllerScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.GYM_REWARD_DISPENSER.get(),
            (menu, inventory, title) -> new GymRewardDispenserScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.LEAGUE_SHOP.get(),
            (menu, inventory, title) -> new LeagueShopScreen(menu, inventory, title)
        );
        event.register(
            ModMenuTypes.GYM_CONFIG.get(),
            (menu, inventory, title) -> new GymConfigScreen(menu, inventory, title)
        );
        // These four log lines run only after all four register calls have returned, so they
        // report the whole batch rather than each call.
        BrecherTrainersMod.LOGGER.info("Registered Gym Controller screen");
        BrecherTrainersMod.LOGGER.info("Registered Gym Reward Dispenser screen");
        BrecherTrainersMod.LOGGER.info("Registered League Shop screen");
        BrecherTrainersMod.LOGGER.info("Registered Gym Config screen");
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork moves this lambda onto the main thread, so the render-layer and
        // page-renderer registrations do not run at the same time as other mods' parallel setup
        // work.
        event.enqueueWork(() -> {
            // With the cutout layer, each texture pixel is drawn either fully or not at all.
            // Without it, the see-through parts of these seven blocks' textures would render as
            // solid.
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GYM_TRAINER_SPAWNER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GYM_LEADER_SPAWNER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.LOCKED_GYM_TRAINER_SPAWNER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.COMPLETION_TRIGGER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GYM_PUZZLE_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GYM_RESET_TRIGGER.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModBlocks.GYM_RESET_BLOCK.get(), RenderType.cutout());
            BrecherTrainersMod.LOGGER.info("Registered render layers for transparent blocks");

            // Register guide book page renderers
            PageRendererRegistry.register(new TextPageRenderer());
            PageRendererRegistry.register(new ItemShowcaseRenderer());
            PageRendererRegistry.register(new CraftingHintRenderer());
            PageRendererRegistry.register(new TableOfContentsRenderer());
            PageRendererRegistry.register(new ImagePageRenderer());
            BrecherTrainersMod.LOGGER.info(
                "Registered guide book page renderers: text, item_showcase, crafting_hint, table_of_contents, image"
            );
        });
    }
}
