/*
 * Registers each custom payload of the mod with NeoForge's payload registrar during
 * RegisterPayloadHandlersEvent, pairing its TYPE with its STREAM_CODEC and a handler. Every
 * handler only schedules work with ctx.enqueueWork, which then calls the matching
 * CommonPacketHandlers method, so packet logic lives outside this class. Server-bound
 * registrations pass the sender cast to ServerPlayer along with the packet; client-bound ones pass
 * just the packet. A new packet type needs its own entry here on the side that receives it.
 */
package net.galvalor.brecher_trainers.network;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.galvalor.brecher_trainers.Constants;

/**
 * NeoForge-based packet registration with full handler wiring.
 */
public final class NeoForgePackets {

    /**
     * Holds only static registration code; the private constructor prevents instances.
     */
    private NeoForgePackets() {}

    /**
     * Called during RegisterPayloadHandlersEvent to register all packets.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Every payload below is registered under this single version string, which NeoForge
        // compares between the two sides of a connection.
        PayloadRegistrar registrar = event.registrar(Constants.NETWORK_PROTOCOL_VERSION);

        // ============ Server-bound packets (C2S) with handlers ============

        registrar.playToServer(
            GymResetPacket.TYPE,
            GymResetPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymReset(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // enqueueWork moves the handler off the network thread onto the main thread, where game
        // state can be touched. The cast holds because playToServer handlers run on the server for
        // a connected ServerPlayer.
        registrar.playToServer(
            GymLinkPacket.TYPE,
            GymLinkPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymLink(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // Registration order has no bearing on dispatch; each incoming payload is routed by its
        // TYPE id.
        registrar.playToServer(
            GymCooldownPacket.TYPE,
            GymCooldownPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymCooldown(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            GymRewardDispenserConfigPacket.TYPE,
            GymRewardDispenserConfigPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymRewardDispenserConfig(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            GymRewardDispenserDeclinePacket.TYPE,
            GymRewardDispenserDeclinePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymRewardDispenserDecline(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            GymRewardDispenserClaimPacket.TYPE,
            GymRewardDispenserClaimPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymRewardDispenserClaim(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // No check on who sent the packet is made here; the sending player is handed to the
        // handler, which has to make any such decision.
        registrar.playToServer(
            GymConfigUpdatePacket.TYPE,
            GymConfigUpdatePacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymConfigUpdate(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // ============ Client-bound packets (S2C) with handlers ============

        registrar.playToClient(
            GymControllerSyncPacket.TYPE,
            GymControllerSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymControllerSync(pkt))
        );

        // Client-bound handlers receive only the decoded packet, with no player argument.
        registrar.playToClient(
            GymConfigSyncPacket.TYPE,
            GymConfigSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymConfigSync(pkt))
        );

        // Decoding finishes before the handler runs, so a malformed OpenGymRulesScreenPacket fails
        // with DecoderException in its codec and handleOpenGymRulesScreen never sees it.
        registrar.playToClient(
            OpenGymRulesScreenPacket.TYPE,
            OpenGymRulesScreenPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleOpenGymRulesScreen(pkt))
        );

        registrar.playToClient(
            S2CTrainerSkinPacket.TYPE,
            S2CTrainerSkinPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleTrainerSkinSync(pkt))
        );

        registrar.playToClient(
            BadgeBoxSyncPacket.TYPE,
            BadgeBoxSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleBadgeBoxSync(pkt))
        );

        // League system packets
        registrar.playToServer(
            ChallengeGymPacket.TYPE,
            ChallengeGymPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleChallengeGym(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // Direction is set only by playToServer versus playToClient, not by the section comment a
        // block sits under.
        registrar.playToServer(
            TeleportRequestPacket.TYPE,
            TeleportRequestPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleTeleportRequest(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            BadgeBoxRefreshPacket.TYPE,
            BadgeBoxRefreshPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleBadgeBoxRefresh(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            ShopBuyPacket.TYPE,
            ShopBuyPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleShopBuy(
                    (ServerPlayer) ctx.player(), pkt))
        );

        registrar.playToServer(
            GymBadgeConfigPacket.TYPE,
            GymBadgeConfigPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleGymBadgeConfig(
                    (ServerPlayer) ctx.player(), pkt))
        );

        // Client-bound league packets
        registrar.playToClient(
            LeagueDataSyncPacket.TYPE,
            LeagueDataSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleLeagueDataSync(pkt))
        );

        registrar.playToClient(
            ShopDataSyncPacket.TYPE,
            ShopDataSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleShopDataSync(pkt))
        );

        registrar.playToClient(
            BadgeDefinitionSyncPacket.TYPE,
            BadgeDefinitionSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() ->
                CommonPacketHandlers.handleBadgeDefinitionSync(pkt))
        );

        registrar.playToClient(
            BadgeLedgerSyncPacket.TYPE,
            BadgeLedgerSyncPacket.STREAM_CODEC,
            (pkt, ctx) -> ctx.enqueueWork(() -> CommonPacketHandlers.handleBadgeLedgerSync(pkt))
        );

        // Logged only after every registration call returns; an exception from any of them skips
        // this line.
        Constants.LOG.info("Registered network packets for Brecher Trainers (NeoForge)");
    }
}
