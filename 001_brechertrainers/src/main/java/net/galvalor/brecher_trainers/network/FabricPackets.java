/*
 * Registers the mod's network payloads with Fabric and routes each received payload to a shared
 * handler in CommonPacketHandlers. registerCommon must run first: it binds every payload TYPE to
 * its STREAM_CODEC, split into twelve client-to-server and nine server-to-client types. After
 * that, registerServerReceivers attaches a global receiver for each of the twelve client-to-server
 * types, and registerClientReceivers does the same for the nine server-to-client types. Each
 * receiver is a one-line lambda, so the handling logic itself lives in CommonPacketHandlers rather
 * than here.
 */
package net.galvalor.brecher_trainers.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.galvalor.brecher_trainers.Constants;

/**
 * Registers Fabric packet types and wires up the C2S and S2C payload receivers.
 *
 * <p>Fabric uses {@link PayloadTypeRegistry} for type registration and
 * {@link ServerPlayNetworking}/{@link ClientPlayNetworking} for receiver
 * registration.
 */
public final class FabricPackets {

    /**
     * The private constructor leaves the class with only its static registration methods and
     * prevents instances.
     */
    private FabricPackets() {}

    /**
     * Registers all Brecher packet types, both C2S and S2C.
     */
    public static void registerCommon() {
        // Each client-to-server payload is registered as its TYPE together with its STREAM_CODEC,
        // which encodes and decodes that payload. Fabric refuses to attach a receiver to a payload
        // type that was never registered. A new client-to-server payload therefore needs a line in
        // this group as well as a receiver in registerServerReceivers.
        PayloadTypeRegistry.playC2S().register(GymResetPacket.TYPE, GymResetPacket.STREAM_CODEC);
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
        // The server-to-client group mirrors the client-to-server group: each TYPE listed here
        // needs a matching receiver in registerClientReceivers. Without that receiver, the client
        // has nothing to handle the payload when it arrives.
        PayloadTypeRegistry.playS2C().register(GymControllerSyncPacket.TYPE, GymControllerSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(GymConfigSyncPacket.TYPE, GymConfigSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(OpenGymRulesScreenPacket.TYPE, OpenGymRulesScreenPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(S2CTrainerSkinPacket.TYPE, S2CTrainerSkinPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BadgeBoxSyncPacket.TYPE, BadgeBoxSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(LeagueDataSyncPacket.TYPE, LeagueDataSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(ShopDataSyncPacket.TYPE, ShopDataSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BadgeDefinitionSyncPacket.TYPE, BadgeDefinitionSyncPacket.STREAM_CODEC);
        PayloadTypeRegistry.playS2C().register(BadgeLedgerSyncPacket.TYPE, BadgeLedgerSyncPacket.STREAM_CODEC);
        // The counts in this message are typed in by hand and do not follow the register calls
        // above. They must be updated whenever a payload is added to or removed from either group.
        Constants.LOG.info("Registered packet types for Brecher Trainers (Fabric): 12 C2S, 9 S2C");
    }

    /**
     * Registers C2S receivers on the server.
     */
    public static void registerServerReceivers() {
        // Each server receiver passes the player who sent the payload, taken from the context by
        // ctx.player(), along with the decoded payload. The matching handler can then act on
        // behalf of that player. This section has one receiver for each of the twelve
        // client-to-server types registered in registerCommon.
        ServerPlayNetworking.registerGlobalReceiver(GymResetPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymReset(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymLinkPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymLink(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymCooldownPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymCooldown(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserConfigPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymRewardDispenserConfig(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserDeclinePacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymRewardDispenserDecline(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymRewardDispenserClaimPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymRewardDispenserClaim(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymConfigUpdatePacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymConfigUpdate(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(ChallengeGymPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleChallengeGym(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(TeleportRequestPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleTeleportRequest(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(BadgeBoxRefreshPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleBadgeBoxRefresh(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(ShopBuyPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleShopBuy(ctx.player(), pkt)
        );
        ServerPlayNetworking.registerGlobalReceiver(GymBadgeConfigPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymBadgeConfig(ctx.player(), pkt)
        );
        // This message is logged once, after all twelve server receivers have been attached.
        Constants.LOG.info("Registered server packet receivers for Brecher Trainers (Fabric)");
    }

    /**
     * Registers S2C receivers on the client.
     */
    public static void registerClientReceivers() {
        // Client receivers pass only the decoded payload to their handler and discard the context.
        // These payloads come from the server, so no sending player is passed on. This section
        // covers all nine server-to-client types registered in registerCommon.
        ClientPlayNetworking.registerGlobalReceiver(GymControllerSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymControllerSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(GymConfigSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleGymConfigSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(OpenGymRulesScreenPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleOpenGymRulesScreen(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(S2CTrainerSkinPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleTrainerSkinSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(BadgeBoxSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleBadgeBoxSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(LeagueDataSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleLeagueDataSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(ShopDataSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleShopDataSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(BadgeDefinitionSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleBadgeDefinitionSync(pkt)
        );
        ClientPlayNetworking.registerGlobalReceiver(BadgeLedgerSyncPacket.TYPE, (pkt, ctx) ->
            CommonPacketHandlers.handleBadgeLedgerSync(pkt)
        );
        // This message is logged after the ninth and last client receiver is attached, so it
        // appears only once client-side registration is complete.
        Constants.LOG.info("Registered client packet receivers for Brecher Trainers (Fabric)");
    }
}
