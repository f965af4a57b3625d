/*
 * Wires the mod's client-side rendering, menu screens and resource reload listeners into
 * NeoForge's mod event bus. register must be called with the mod bus, or none of the four handlers
 * below ever runs; each one then runs when NeoForge fires its event during client loading. The
 * renderer, screen and reload handlers pass factories or listener objects to their events, and the
 * game calls these later. onClientSetup installs the client packet handler at once, but defers
 * render layer and guide page renderer registration to the client main thread through enqueueWork.
 */
package net.galvalor.brecher_trainers.event;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.book.GuideBookLoader;
import net.galvalor.brecher_trainers.client.ClientPacketHandler;
import net.galvalor.brecher_trainers.client.SkinCacheReloadListener;
import net.galvalor.brecher_trainers.client.renderer.BrecherTrainerRenderer;
import net.galvalor.brecher_trainers.client.renderer.GymTrainerSpawnerRenderer;
import net.galvalor.brecher_trainers.client.renderer.LeagueVendorRenderer;
import net.galvalor.brecher_trainers.network.ClientPacketInvoker;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.screen.TrainerScreens;
import net.galvalor.brecher_trainers.screen.pages.CraftingHintRenderer;
import net.galvalor.brecher_trainers.screen.pages.ImagePageRenderer;
import net.galvalor.brecher_trainers.screen.pages.ItemShowcaseRenderer;
import net.galvalor.brecher_trainers.screen.pages.PageRendererRegistry;
import net.galvalor.brecher_trainers.screen.pages.TableOfContentsRenderer;
import net.galvalor.brecher_trainers.screen.pages.TextPageRenderer;

/**
 * Registry and lifecycle event handlers for the trainers mod on the
 * NeoForge client load path.
 *
 * <p>Handles the mod-bus events
 * {@link EntityRenderersEvent.RegisterRenderers}/
 * {@link RegisterMenuScreensEvent}/
 * {@link RegisterClientReloadListenersEvent}/{@link FMLClientSetupEvent}.
 */
public final class NeoForgeClientSetup {

    /**
     * Static-only holder: it is never instantiated.
     */
    private NeoForgeClientSetup() {}

    /**
     * Subscribes the mod-bus client event handlers.
     *
     * @param modEventBus the NeoForge mod event bus
     */
    public static void register(IEventBus modEventBus) {
        // NeoForge infers which event each listener receives from the parameter type of the
        // referenced method, so changing a handler's signature silently changes the event it
        // listens to.
        modEventBus.addListener(NeoForgeClientSetup::onRegisterRenderers);
        modEventBus.addListener(NeoForgeClientSetup::onRegisterMenuScreens);
        modEventBus.addListener(NeoForgeClientSetup::onRegisterReloadListeners);
        modEventBus.addListener(NeoForgeClientSetup::onClientSetup);
    }

    /**
     * Registers block-entity and entity renderers.
     *
     * @param event the renderer-registration event
     */
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The get() calls resolve deferred registry entries, so the block entity and entity types
        // must already be registered when this event fires. The constructor reference is a
        // provider that the game calls with its renderer context when it builds renderers, not
        // here.
        event.registerBlockEntityRenderer(
                ModRegistries.GYM_TRAINER_SPAWNER_BE.get(),
                GymTrainerSpawnerRenderer::new);
        Constants.LOG.info("Registered GymTrainerSpawner block entity renderer");

        // Each entity type maps to one renderer factory; both entity registrations go through the
        // same event.
        event.registerEntityRenderer(
                ModRegistries.LEAGUE_VENDOR_ENTITY.get(),
                LeagueVendorRenderer::new);

        event.registerEntityRenderer(
                ModRegistries.BRECHER_TRAINER_ENTITY.get(),
                BrecherTrainerRenderer::new);
        Constants.LOG.info("Registered LeagueVendor entity renderer");
    }

    /**
     * Registers menu screens for all trainer containers.
     *
     * @param event the menu-screen registration event
     */
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // Each menu type is bound to a lambda that forwards the menu, player inventory and title
        // to a TrainerScreens factory. The game calls it each time a menu of that type opens on
        // the client.
        event.register(ModRegistries.GYM_CONTROLLER_MENU.get(),
                (menu, inventory, title) -> TrainerScreens.controller(menu, inventory, title));
        event.register(ModRegistries.GYM_REWARD_DISPENSER_MENU.get(),
                (menu, inventory, title) -> TrainerScreens.reward(menu, inventory, title));
        event.register(ModRegistries.LEAGUE_SHOP_MENU.get(),
                (menu, inventory, title) -> TrainerScreens.shop(menu, inventory, title));
        event.register(ModRegistries.GYM_CONFIG_MENU.get(),
                (menu, inventory, title) -> TrainerScreens.config(menu, inventory, title));
        Constants.LOG.info("Registered menu screens: GymController, GymRewardDispenser, LeagueShop, GymConfig");
    }

    /**
     * Registers the client reload listeners (skin cache + guide book).
     *
     * @param event the reload-listener registration event
     */
    public static void onRegisterReloadListeners(RegisterClientReloadListenersEvent event) {
        // Both listeners join the client resource reload cycle, so they run on the initial load
        // and again whenever client resources reload, for example after a resource pack change.
        event.registerReloadListener(new SkinCacheReloadListener());
        event.registerReloadListener(new GuideBookLoader());
        Constants.LOG.info("Registered SkinCacheReloadListener");
        Constants.LOG.info("Registered GuideBookLoader");
    }

    /**
     * Registers the {@link ClientPacketInvoker} handler and block render
     * layers, then the guide book page renderers.
     *
     * @param event the client-setup event
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Register the client-side packet handler.
        ClientPacketInvoker.setHandler(new ClientPacketHandler());
        // The handler is set outside enqueueWork, so it is installed on the thread that fires the
        // setup event, before any of the queued work below runs.
        Constants.LOG.info("ClientPacketInvoker handler registered for NeoForge");

        // Render-layer (cutout) registration, queued to run on the client main thread.
        event.enqueueWork(() -> {
            // The cutout layer stops fully transparent texture pixels from being drawn. Without
            // it, these blocks would render on the default solid layer with their transparent
            // areas filled in.
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.COMPLETION_TRIGGER_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.GYM_PUZZLE_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.GYM_RESET_TRIGGER_BLOCK.get(), RenderType.cutout());
            ItemBlockRenderTypes.setRenderLayer(ModRegistries.GYM_RESET_BLOCK.get(), RenderType.cutout());
            Constants.LOG.info("Registered render layers for transparent blocks");

            // Register guide book page renderers.
            PageRendererRegistry.register(new TextPageRenderer());
            // These page renderers are registered inside the same queued task, after the render
            // layers, so they are added only when the main thread runs this work.
            PageRendererRegistry.register(new ItemShowcaseRenderer());
            PageRendererRegistry.register(new CraftingHintRenderer());
            PageRendererRegistry.register(new TableOfContentsRenderer());
            PageRendererRegistry.register(new ImagePageRenderer());
            Constants.LOG.info("Registered guide book page renderers");
        });
    }
}
