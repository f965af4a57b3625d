package net.galvalor.brecher_trainers;

import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.galvalor.brecher_trainers.book.CraftingHintPageData;
import net.galvalor.brecher_trainers.book.GuideBookLoader;
import net.galvalor.brecher_trainers.book.ImagePageData;
import net.galvalor.brecher_trainers.book.ItemShowcasePageData;
import net.galvalor.brecher_trainers.book.TableOfContentsPageData;
import net.galvalor.brecher_trainers.book.TextPageData;
import net.galvalor.brecher_trainers.command.GymCommands;
import net.galvalor.brecher_trainers.command.VendorCommands;
import net.galvalor.brecher_trainers.config.LeagueConfig;
import net.galvalor.brecher_trainers.data.GymDataMigration;
import net.galvalor.brecher_trainers.data.GymGlobalManager;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.data.ModAttachments;
import net.galvalor.brecher_trainers.data.ShowcaseSavedData;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.event.BattleCloneCleanupHandler;
import net.galvalor.brecher_trainers.event.GymBattleEventHandler;
import net.galvalor.brecher_trainers.event.GymBattleFormatEventHandler;
import net.galvalor.brecher_trainers.event.StandaloneTrainerBattleHandler;
import net.galvalor.brecher_trainers.league.BlockLPAwarder;
import net.galvalor.brecher_trainers.league.GymRankingSystem;
import net.galvalor.brecher_trainers.league.GymSessionManager;
import net.galvalor.brecher_trainers.league.ShowcaseManager;
import net.galvalor.brecher_trainers.network.LeagueDataSyncPacket;
import net.galvalor.brecher_trainers.network.ShopBuyPacket;
import net.galvalor.brecher_trainers.network.ShopDataSyncPacket;
import net.galvalor.brecher_trainers.registry.ModBlockEntityTypes;
import net.galvalor.brecher_trainers.registry.ModBlocks;
import net.galvalor.brecher_trainers.registry.ModCreativeTabs;
import net.galvalor.brecher_trainers.registry.ModEntityTypes;
import net.galvalor.brecher_trainers.registry.ModMenuTypes;
import net.galvalor.brecher_trainers.shop.ShopConfig;

import org.slf4j.Logger;

/**
 * Brecher Trainers - Gym League RPG Enhancement
 *
 * Transforms RCT gym battles into a structured competitive league
 * with rankings, consequences, and immersive atmosphere.
 */
@Mod(BrecherTrainersMod.MOD_ID)
public class BrecherTrainersMod {
    public static final String MOD_ID = "brecher_trainers";
    public static final Logger LOGGER = LogUtils.getLogger();

    // Tick counter for periodic tasks
    private int tickCounter = 0;
    // Showcase rotation counter (check every minute = 1200 ticks)
    private int showcaseTickCounter = 0;

    /**
     * Configs are read from this folder under the game config directory; see onServerStarting.
     */
    public static final String CONFIG_SUBDIR = "brecher_trainers";

    /**
     * Runs once at mod construction. Registration, payload and attribute events are mod-bus
     * events, so they go on modEventBus. Gameplay and server events go on NeoForge.EVENT_BUS; a
     * listener on the wrong bus never fires.
     */
    public BrecherTrainersMod(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.info("Initializing Brecher Trainers mod");

        // Register blocks, items, block entities, menus, entities and creative tabs
        ModBlocks.BLOCKS.register(modEventBus);
        ModBlocks.ITEMS.register(modEventBus);
        ModBlockEntityTypes.BLOCK_ENTITY_TYPES.register(modEventBus);
        ModMenuTypes.MENU_TYPES.register(modEventBus);
        ModEntityTypes.ENTITY_TYPES.register(modEventBus);
        ModCreativeTabs.CREATIVE_MODE_TABS.register(modEventBus);

        // Register data attachments
        ModAttachments.register(modEventBus);

        // Register network packets
        modEventBus.addListener(this::onRegisterPayloads);

        // Register entity attributes
        modEventBus.addListener(this::onEntityAttributeCreation);

        // Register event handlers
        GymBattleEventHandler.register();
        GymBattleFormatEventHandler.register();
        BattleCloneCleanupHandler.register();
        StandaloneTrainerBattleHandler.register();

        // Register game events
        NeoForge.EVENT_BUS.addListener(this::onRegisterCommands);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
        NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
        NeoForge.EVENT_BUS.addListener(this::onPlayerChangeDimension);
        NeoForge.EVENT_BUS.addListener(this::onServerTick);
        NeoForge.EVENT_BUS.addListener(this::onServerStarting);
        NeoForge.EVENT_BUS.addListener(this::onServerStarted);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);

        // Register guide book page types
        registerGuideBookPageTypes();

        LOGGER.info("Brecher Trainers mod initialized");
    }

    /**
     * ServerStartingEvent fires before ServerStartedEvent, so both configs are loaded before
     * startup pruning and ranking run. The configs are reloaded on every server start.
     */
    private void onServerStarting(ServerStartingEvent event) {
        // Load configs at server start
        Path configDir = FMLPaths.CONFIGDIR.get().resolve(CONFIG_SUBDIR);
        LeagueConfig.load(configDir);
        ShopConfig.load(configDir);
    }

    /**
     * Pruning runs before the ranking recalculation, so rankings are computed over the gym set
     * left after pruning.
     */
    private void onServerStarted(ServerStartedEvent event) {
        var server = event.getServer();

        // Reset hourly block tracking
        BlockLPAwarder.resetHourlyTracking();

        // Prune expired orphaned gyms on startup
        var globalManager = GymGlobalManager.get(server);
        // The pruned ids, not just their count, are needed to remove matching showcase
        // registrations. An empty result skips the showcase data lookup.
        var prunedIds = globalManager.pruneExpiredOrphansAndGetIds();
        if (!prunedIds.isEmpty()) {
            LOGGER.info("[GymGlobalManager] Pruned {} expired orphaned gyms on startup", prunedIds.size());

            // Also prune their showcase registrations
            var showcaseData = ShowcaseSavedData.get(server);
            for (var gymId : prunedIds) {
                showcaseData.unregisterGym(gymId);
            }
        }

        // Recalculate all gym rankings on startup
        GymRankingSystem.recalculateAllRankings(server);
    }

    /**
     * Register Guide Book data pack loader.
     * Books are JSON files in data/{namespace}/books/{book_id}.json
     */
    private void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new GuideBookLoader());
        LOGGER.info("Registered GuideBookLoader for data/*/books/*.json");
    }

    /**
     * Register Guide Book page types for serialization.
     */
    private void registerGuideBookPageTypes() {
        TextPageData.register();
        ItemShowcasePageData.register();
        CraftingHintPageData.register();
        TableOfContentsPageData.register();
        ImagePageData.register();
        LOGGER.info("Registered guide book page types: text, item_showcase, crafting_hint, table_of_contents, image");
    }

    /**
     * Register entity attributes for custom mobs.
     */
    private void onEntityAttributeCreation(EntityAttributeCreationEvent event) {
        event.put(ModEntityTypes.LEAGUE_VENDOR.get(), LeagueVendorEntity.createAttributes().build());
        LOGGER.info("Registered LeagueVendor entity attributes");
    }

    /**
     * Register server commands.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        GymCommands.register(event.getDispatcher());
        VendorCommands.register(event.getDispatcher());
        LOGGER.info("Registered /gym and /vendor commands");
    }

    /**
     * Register network payloads for client-server communication.
     */
    private void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        // Payloads are registered under protocol version "1.0"; bump it whenever a stream codec
        // below changes so mismatched sides are refused.
        var registrar = event.registrar(MOD_ID).versioned("1.0");

        // Server -> Client: Sync player league data
        registrar.playToClient(
                LeagueDataSyncPacket.TYPE,
                LeagueDataSyncPacket.STREAM_CODEC,
                LeagueDataSyncPacket::handle
        );

        // Server -> Client: Sync shop data
        registrar.playToClient(
                ShopDataSyncPacket.TYPE,
                ShopDataSyncPacket.STREAM_CODEC,
                ShopDataSyncPacket::handle
        );

        // Client -> Server: Buy item from shop
        registrar.playToServer(
                ShopBuyPacket.TYPE,
                ShopBuyPacket.STREAM_CODEC,
                ShopBuyPacket::handle
        );

        LOGGER.info("Registered network payloads");
    }

    /**
     * Only server-side players are handled. Cooldowns are migrated before the full sync, so the
     * client receives the migrated data.
     */
    private void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Migrate player cooldowns
            GymDataMigration.migratePlayerCooldowns(player, player.server);

            // Sync league data to the logging-in player
            LeagueDataSyncPacket.sendFullSync(player);

            // Check for pending earnings from gyms while offline
            var registry = GymRegistrySavedData.get(player.server);
            // Returns the LP owed for offline gym earnings. Only a positive amount is paid,
            // resynced and announced; zero or less leaves the player untouched.
            int pendingEarnings = registry.claimPendingRewards(player.getUUID());

            if (pendingEarnings > 0) {
                // Add earnings to player balance
                LeaguePlayerData data = player.getData(ModAttachments.LEAGUE_DATA);
                // Points are added before sendToPlayer, so the resync carries the updated balance.
                data.addPoints(pendingEarnings);

                // Sync updated data
                LeagueDataSyncPacket.sendToPlayer(player);

                // Notify player
                player.sendSystemMessage(
                        net.minecraft.network.chat.Component.literal("Welcome back! You earned " + pendingEarnings + " LP from your gyms while offline.")
                                .withStyle(net.minecraft.ChatFormatting.GREEN)
                );

                LOGGER.info("Paid {} pending LP to {}", pendingEarnings, player.getName().getString());
            }
        }
    }

    /**
     * Session cleanup runs only for server players, but the debug log runs for every logout event.
     */
    private void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clean up any gym battle sessions for this player
        if (event.getEntity() instanceof ServerPlayer player) {
            GymSessionManager.get().playerLogout(player);
        }
        LOGGER.debug("Player {} logged out", event.getEntity().getName().getString());
    }

    /**
     * League data is resent in full after every dimension change.
     */
    private void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sync league data after dimension change
            LeagueDataSyncPacket.sendFullSync(player);
        }
    }

    /**
     * Runs on the Pre phase, at 20 ticks per second under normal tick rate. Both counters are
     * instance fields, so they restart from zero with each server. The two counters run
     * independently.
     */
    private void onServerTick(ServerTickEvent.Pre event) {
        // tickCounter wraps at 6000, which divides by 20, so the 20-tick auto-reset cadence holds
        // across the wrap. At tick 6000 the modulo check fires first, then the 5-minute block
        // resets the counter.
        tickCounter++;
        showcaseTickCounter++;

        // Every second (20 ticks): check global gym auto-resets
        if (tickCounter % 20 == 0) {
            GymGlobalManager.get(event.getServer()).tickAutoResets(event.getServer());
        }

        // Every minute (1200 ticks): check showcase rotations
        if (showcaseTickCounter >= 1200) {
            showcaseTickCounter = 0;
            ShowcaseManager.checkAndRotate(event.getServer());
        }

        // Every 5 minutes (6000 ticks): prune stuff and update metrics
        if (tickCounter >= 6000) {
            tickCounter = 0;

            // Prune expired cooldowns for connected players
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                LeaguePlayerData data = player.getData(ModAttachments.LEAGUE_DATA);
                data.pruneExpiredCooldowns();
            }

            // Update gym metrics and ratings
            GymRankingSystem.updateAllMetrics(event.getServer());

            // Clean up expired gym sessions
            GymSessionManager.get().cleanupExpiredSessions();

            // Clean up block LP tracking
            BlockLPAwarder.periodicCleanup();
        }
    }
}
