/*
 * Sets up the client side of the mod on Fabric by wiring client-only pieces into the platform in
 * one pass. It installs a ClientPacketHandler into ClientPacketInvoker before registering the
 * client packet receivers and protocol version tracking. It then registers renderers, menu screens
 * and cutout layers for blocks and entities from ModRegistries. It adds two client resource reload
 * listeners, one clearing skin texture path caches and one loading guide book content, plus the
 * guide book page renderers. Finally it forwards entity unload, disconnect and tick events to
 * CommonClientEvents and GymTypeParticleHandler.
 */
package net.galvalor.brecher_trainers;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.galvalor.brecher_trainers.book.FabricGuideBookLoader;
import net.galvalor.brecher_trainers.client.ClientPacketHandler;
import net.galvalor.brecher_trainers.client.GymTypeParticleHandler;
import net.galvalor.brecher_trainers.client.SkinTextureManager;
import net.galvalor.brecher_trainers.client.renderer.BrecherTrainerRenderer;
import net.galvalor.brecher_trainers.client.renderer.GymTrainerSpawnerRenderer;
import net.galvalor.brecher_trainers.client.renderer.LeagueVendorRenderer;
import net.galvalor.brecher_trainers.event.CommonClientEvents;
import net.galvalor.brecher_trainers.network.ClientPacketInvoker;
import net.galvalor.brecher_trainers.network.FabricPackets;
import net.galvalor.brecher_trainers.network.FabricProtocolGate;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.screen.TrainerScreens;
import net.galvalor.brecher_trainers.screen.pages.CraftingHintRenderer;
import net.galvalor.brecher_trainers.screen.pages.ImagePageRenderer;
import net.galvalor.brecher_trainers.screen.pages.ItemShowcaseRenderer;
import net.galvalor.brecher_trainers.screen.pages.PageRendererRegistry;
import net.galvalor.brecher_trainers.screen.pages.TableOfContentsRenderer;
import net.galvalor.brecher_trainers.screen.pages.TextPageRenderer;

/**
 * Fabric calls onInitializeClient once, only on the physical client, after the main initializer
 * has run, so the registry entries read through ModRegistries here are expected to exist already.
 */
public class BrecherTrainersFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Register the client packet handler with the invoker
        ClientPacketInvoker.setHandler(new ClientPacketHandler());
        Constants.LOG.info("ClientPacketInvoker handler registered for Fabric");
        
        // Register S2C packet receivers for client
        FabricPackets.registerClientReceivers();
        
        // Register client-side protocol version tracking
        FabricProtocolGate.initClient();
        
        // Register block entity renderer for the GymTrainerSpawner
        BlockEntityRenderers.register(
                ModRegistries.GYM_TRAINER_SPAWNER_BE.get(),
                GymTrainerSpawnerRenderer::new);

        Constants.LOG.info("Registered GymTrainerSpawner block entity renderer");

        // Register entity renderer for the LeagueVendor
        EntityRendererRegistry.register(ModRegistries.LEAGUE_VENDOR_ENTITY.get(), LeagueVendorRenderer::new);
        // Renderers are given as constructor references, so the platform builds each renderer
        // itself with its rendering context whenever it needs one, rather than receiving a shared
        // instance created here.
        EntityRendererRegistry.register(ModRegistries.BRECHER_TRAINER_ENTITY.get(), BrecherTrainerRenderer::new);
        Constants.LOG.info("Registered LeagueVendor entity renderer");
        
        // Register menu screens for all menu types
        MenuScreens.register(ModRegistries.GYM_CONTROLLER_MENU.get(), 
            (menu, inventory, title) -> TrainerScreens.controller(menu, inventory, title));
        // Each lambda adapts the (menu, inventory, title) screen constructor shape to a
        // TrainerScreens factory; the menu type on the left decides which factory the client uses
        // when the server opens that menu.
        MenuScreens.register(ModRegistries.GYM_REWARD_DISPENSER_MENU.get(), 
            (menu, inventory, title) -> TrainerScreens.reward(menu, inventory, title));
        MenuScreens.register(ModRegistries.LEAGUE_SHOP_MENU.get(), 
            (menu, inventory, title) -> TrainerScreens.shop(menu, inventory, title));
        MenuScreens.register(ModRegistries.GYM_CONFIG_MENU.get(), 
            (menu, inventory, title) -> TrainerScreens.config(menu, inventory, title));
        Constants.LOG.info("Registered menu screens: GymController, GymRewardDispenser, LeagueShop, GymConfig");
        
        // Register cutout render layers for transparent blocks
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.GYM_TRAINER_SPAWNER_BLOCK.get(), RenderType.cutout());
        // The cutout layer discards fully transparent texture pixels instead of drawing them, so
        // these blocks show see-through gaps rather than solid faces where their textures are
        // empty.
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.GYM_LEADER_SPAWNER_BLOCK.get(), RenderType.cutout());
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.LOCKED_GYM_TRAINER_SPAWNER_BLOCK.get(), RenderType.cutout());
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.COMPLETION_TRIGGER_BLOCK.get(), RenderType.cutout());
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.GYM_PUZZLE_BLOCK.get(), RenderType.cutout());
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.GYM_RESET_TRIGGER_BLOCK.get(), RenderType.cutout());
        BlockRenderLayerMap.INSTANCE.putBlock(ModRegistries.GYM_RESET_BLOCK.get(), RenderType.cutout());
        Constants.LOG.info("Registered render layers for transparent blocks");
        
        // Clear skin texture path caches when client resources reload
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public ResourceLocation getFabricId() {
                        // Fabric identifies each reload listener by this id, so it has to stay
                        // unique among the registered listeners.
                        return ResourceLocation.fromNamespaceAndPath("brecher_trainers", "skin_cache_reload");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager resourceManager) {
                        // Runs synchronously on every client resource reload, including resource
                        // pack changes, so texture paths cached before the reload are dropped and
                        // looked up again.
                        SkinTextureManager.clearTexturePathCaches();
                        Constants.LOG.debug("Cleared legacy trainer and ResourceLocation texture caches on resource reload");
                    }
                }
        );

        // Load guide book content on client resource reload
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(new FabricGuideBookLoader());
        Constants.LOG.info("Registered SkinCacheReloadListener");
        Constants.LOG.info("Registered GuideBookLoader");
        
        // Register page renderers for the guide book
        PageRendererRegistry.register(new TextPageRenderer());
        // Every guide book page renderer is registered once here at startup, alongside the text
        // page renderer above.
        PageRendererRegistry.register(new ItemShowcaseRenderer());
        PageRendererRegistry.register(new CraftingHintRenderer());
        PageRendererRegistry.register(new TableOfContentsRenderer());
        PageRendererRegistry.register(new ImagePageRenderer());
        Constants.LOG.info("Registered guide book page renderers");
        
        // Register common client event handlers
        // Entity unloading for cleanup
        ClientEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            // Fires when an entity is removed from a client world; only the entity is passed on,
            // and the world argument is ignored.
            CommonClientEvents.onEntityLeaveClientLevel(entity);
        });
        
        // Disconnect from server for cleanup
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The handler and client arguments are not used; the shared handler does its cleanup
            // without them.
            CommonClientEvents.onClientDisconnect();
        });
        
        // Client tick at end of each client tick
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Runs after every client tick, whether or not a world is loaded, whereas the world
            // tick hook below runs only while a client level is ticking and receives that level.
            CommonClientEvents.onClientTick();
        });
        
        // Client level tick for gym type particles
        ClientTickEvents.END_WORLD_TICK.register(GymTypeParticleHandler::onClientLevelTick);
    }
}
