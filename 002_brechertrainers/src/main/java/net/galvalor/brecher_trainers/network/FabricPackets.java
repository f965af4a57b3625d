/*
 * Registers this mod's play-phase payload types with Fabric and binds each one to a receiver.
 * registerCommon pairs each TYPE with its STREAM_CODEC under one direction. The receiver methods
 * then key their handlers by those same TYPE values, so registerCommon should run before either of
 * them. Server receivers pass the sending player and the payload into CommonPacketHandlers. Client
 * receivers pass only the payload, except the league catalog, which is handed to
 * ClientLeagueCatalog on the client thread.
 */
package net.galvalor.brecher_trainers.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.galvalor.brecher_trainers.Constants;

/**
 * Fabric-specific packet registration.
 * 
 * <p>Fabric uses {@link PayloadTypeRegistry} to register packet types
 * and {@link ServerPlayNetworking}/{@link ClientPlayNetworking} for
 * receiving packets.
 */
public final class FabricPackets {

    /**
     * The private constructor blocks instantiation, since every member is static and the class
     * holds no state.
     */
    private FabricPackets() {
        // Utility class
    }

    /**
     * Register all packet types with the PayloadTypeRegistry.
     */
    public static void registerCommon() {
        // Client -> Server packets (C2S) - register with playC2S
        PayloadTypeRegistry.playC2S().register(GymResetPacket.TYPE, GymResetPacket.STREAM_CODEC);
        // Client-to-server types go under playC2S only, so each of these can travel from client to
        // server but not back; the codec given here is what decodes the bytes before the matching
        // server receiver runs.
        PayloadTypeRegistry.playC2S().register(GymLinkPacket.TYPE, GymLinkPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymCooldownPacket.TYPE, GymCooldownPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymRewardDispenserConfigPacket.TYPE, GymRewardDispenserConfigPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymRewardDispenserDeclinePacket.TYPE, GymRewardDispenserDeclinePacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymRewardDispenserClaimPacket.TYPE, GymRewardDispenserClaimPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymConfigUpdatePacket.TYPE, GymConfigUpdatePacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ChallengeGymPacket.TYPE, ChallengeGymPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(TeleportRequestPacket.TYPE, TeleportRequestPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(BadgeBoxRefreshPacket.TYPE, BadgeBoxRefreshPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(ShopBuyPacket.TYPE, ShopBuyPacket.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(GymBadgeConfigPacket.TYPE, GymBadgeConfigPacket.STREAM_CODEC);

        // Server -> Client packets (S2C) - register with playS2C
        PayloadTypeRegistry.playS2C().register(GymControllerSyncPacket.TYPE, GymControllerSyncPacket.STREAM_CODEC);
        // Server-to-client types go under playS2C, so the server can send them and
        // registerClientReceivers can bind handlers for them; a type registered only under playC2S
        // could not be sent in this direction.
        PayloadTypeRegistry.playS2C().register(GymConfigSyncPacket.TYPE, GymConfigSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(OpenGymRulesScreenPacket.TYPE, OpenGymRulesScreenPacket.STREAM_CODEC);
        // Trainer Skin sync packet
        PayloadTypeRegistry.playS2C().register(S2CTrainerSkinPacket.TYPE, S2CTrainerSkinPacket.STREAM_CODEC);
        // Badge & League System packets
        PayloadTypeRegistry.playS2C().register(BadgeBoxSyncPacket.TYPE, BadgeBoxSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(LeagueCatalogSyncPacket.TYPE, LeagueCatalogSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(LeagueDataSyncPacket.TYPE, LeagueDataSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ShopDataSyncPacket.TYPE, ShopDataSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BadgeDefinitionSyncPacket.TYPE, BadgeDefinitionSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BadgeLedgerSyncPacket.TYPE, BadgeLedgerSyncPacket.STREAM_CODEC);

        // The counts in this message are typed by hand and match the twelve playC2S and ten
        // playS2C registrations above, so adding or removing a packet means editing this string
        // too.
        Constants.LOG.info("Registered packet types for Brecher Trainers (Fabric): 12 C2S, 10 S2C");
    }

    /**
     * Register server-side packet receivers.
     */
    public static void registerServerReceivers() {
        // Each server lambda reads the sender from ctx.player() and forwards it with the payload,
        // so handlers in CommonPacketHandlers can act on the player who sent the packet without
        // trusting any player data inside the payload.
        ServerPlayNetworking.registerGlobalReceiver(GymResetPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymReset(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymLinkPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymLink(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymCooldownPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymCooldown(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserConfigPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymRewardDispenserConfig(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserDeclinePacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymRewardDispenserDecline(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserClaimPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymRewardDispenserClaim(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymConfigUpdatePacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymConfigUpdate(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(ChallengeGymPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleChallengeGym(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(TeleportRequestPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleTeleportRequest(ctx.player(), payload));

        // Badge & League System receivers
        ServerPlayNetworking.registerGlobalReceiver(BadgeBoxRefreshPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleBadgeBoxRefresh(ctx.player(), payload));
        // Shop purchases and badge configuration follow the same pattern as the gym receivers:
        // player plus payload, with no extra work in the lambda.
        ServerPlayNetworking.registerGlobalReceiver(ShopBuyPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleShopBuy(ctx.player(), payload));
        ServerPlayNetworking.registerGlobalReceiver(GymBadgeConfigPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymBadgeConfig(ctx.player(), payload));

        // Logged only after every server receiver has been bound, so seeing this line means all
        // twelve registerGlobalReceiver calls above returned.
        Constants.LOG.info("Registered server packet receivers for Brecher Trainers (Fabric)");
    }

    /**
     * Register client-side packet receivers.
     * Must be called on the client side only.
     */
    public static void registerClientReceivers() {
        // Client lambdas ignore ctx and pass only the payload, because the client-side handlers
        // act on local client state rather than on a sending player.
        ClientPlayNetworking.registerGlobalReceiver(GymControllerSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymControllerSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(GymConfigSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleGymConfigSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(OpenGymRulesScreenPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleOpenGymRulesScreen(payload));
        // Trainer Skin sync receiver
        ClientPlayNetworking.registerGlobalReceiver(S2CTrainerSkinPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleTrainerSkinSync(payload));

        // Badge & League System receivers
        ClientPlayNetworking.registerGlobalReceiver(BadgeBoxSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleBadgeBoxSync(payload));
        // League catalog sync, installed on the client thread.
        ClientPlayNetworking.registerGlobalReceiver(LeagueCatalogSyncPacket.TYPE,
            (payload, ctx) -> ctx.client().execute(() -> ClientLeagueCatalog.install(payload)));
        // Unlike the catalog receiver just above, which schedules ClientLeagueCatalog.install
        // through ctx.client().execute, the remaining client receivers call CommonPacketHandlers
        // directly from the lambda.
        ClientPlayNetworking.registerGlobalReceiver(LeagueDataSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleLeagueDataSync(payload));
        ClientPlayNetworking.registerGlobalReceiver(ShopDataSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleShopDataSync(payload));
        // Badge definition sync receiver.
        ClientPlayNetworking.registerGlobalReceiver(BadgeDefinitionSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleBadgeDefinitionSync(payload));
        // Badge ledger sync receiver.
        ClientPlayNetworking.registerGlobalReceiver(BadgeLedgerSyncPacket.TYPE,
            (payload, ctx) -> CommonPacketHandlers.handleBadgeLedgerSync(payload));

        // Logged after all ten server-to-client receivers are bound; since this method uses
        // ClientPlayNetworking, it belongs in client-only setup.
        Constants.LOG.info("Registered client packet receivers for Brecher Trainers (Fabric)");
    }
}
