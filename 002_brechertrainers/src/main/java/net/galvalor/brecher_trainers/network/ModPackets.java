package net.galvalor.brecher_trainers.network;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.galvalor.brecher_trainers.BrecherTrainersMod;

/**
 * Registers all custom network packets for the mod.
 */
@EventBusSubscriber(modid = "brecher_trainers")
public class ModPackets {
    
    /**
     * Client and server must register payloads under the same version string to connect. Change it
     * whenever any payload's encoding or the set of payloads changes.
     */
    public static final String NETWORK_VERSION = "2";

    /**
     * The class annotation subscribes this static method automatically. It must stay static and
     * public so the event bus can call it.
     */
    @SubscribeEvent
    public static void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Every payload below shares this one version. Each registration fixes a direction:
        // playToServer payloads are accepted only from clients, and playToClient payloads are
        // handled only on the client.
        final PayloadRegistrar registrar = event.registrar(NETWORK_VERSION);
        
        // Gym reset packet (client -> server)
        registrar.playToServer(
            GymResetPacket.TYPE,
            GymResetPacket.STREAM_CODEC,
            (packet, context) -> GymResetPacket.handle(packet, context)
        );
        
        // Gym link packet (client -> server)
        registrar.playToServer(
            GymLinkPacket.TYPE,
            GymLinkPacket.STREAM_CODEC,
            (packet, context) -> GymLinkPacket.handle(packet, context)
        );
        
        // Gym cooldown packet (client -> server)
        registrar.playToServer(
            GymCooldownPacket.TYPE,
            GymCooldownPacket.STREAM_CODEC,
            (packet, context) -> GymCooldownPacket.handle(packet, context)
        );
        
        // Gym controller sync packet (server -> client)
        registrar.playToClient(
            GymControllerSyncPacket.TYPE,
            GymControllerSyncPacket.STREAM_CODEC,
            (packet, context) -> GymControllerSyncPacket.handle(packet, context)
        );
        
        // Gym reward dispenser config packet (client -> server)
        registrar.playToServer(
            GymRewardDispenserConfigPacket.TYPE,
            GymRewardDispenserConfigPacket.STREAM_CODEC,
            (packet, context) -> GymRewardDispenserConfigPacket.handle(packet, context)
        );
        
        // Gym reward dispenser decline packet (client -> server)
        registrar.playToServer(
            GymRewardDispenserDeclinePacket.TYPE,
            GymRewardDispenserDeclinePacket.STREAM_CODEC,
            (packet, context) -> GymRewardDispenserDeclinePacket.handle(packet, context)
        );
        
        // Gym reward dispenser claim packet (client -> server)
        registrar.playToServer(
            GymRewardDispenserClaimPacket.TYPE,
            GymRewardDispenserClaimPacket.STREAM_CODEC,
            (packet, context) -> GymRewardDispenserClaimPacket.handle(packet, context)
        );
        
        // Gym config update packet (client -> server)
        registrar.playToServer(
            GymConfigUpdatePacket.TYPE,
            GymConfigUpdatePacket.STREAM_CODEC,
            (packet, context) -> GymConfigUpdatePacket.handle(packet, context)
        );
        
        // Gym config sync packet (server -> client)
        registrar.playToClient(
            GymConfigSyncPacket.TYPE,
            GymConfigSyncPacket.STREAM_CODEC,
            (packet, context) -> GymConfigSyncPacket.handle(packet, context)
        );
        
        // Open gym rules screen packet (server -> client)
        registrar.playToClient(
            OpenGymRulesScreenPacket.TYPE,
            OpenGymRulesScreenPacket.STREAM_CODEC,
            (packet, context) -> OpenGymRulesScreenPacket.handle(packet, context)
        );
        
        // Challenge gym packet (client -> server)
        registrar.playToServer(
            ChallengeGymPacket.TYPE,
            ChallengeGymPacket.STREAM_CODEC,
            (packet, context) -> ChallengeGymPacket.handle(packet, context)
        );
        
        // Trainer skin packet (server -> client)
        registrar.playToClient(
            S2CTrainerSkinPacket.TYPE,
            S2CTrainerSkinPacket.STREAM_CODEC,
            (packet, context) -> packet.handle(context)
        );
        
        // Badge box sync packet (server -> client)
        registrar.playToClient(
            BadgeBoxSyncPacket.TYPE,
            BadgeBoxSyncPacket.STREAM_CODEC,
            (packet, context) -> BadgeBoxSyncPacket.handle(packet, context)
        );
        
        // Teleport request packet (client -> server)
        registrar.playToServer(
            TeleportRequestPacket.TYPE,
            TeleportRequestPacket.STREAM_CODEC,
            (packet, context) -> TeleportRequestPacket.handle(packet, context)
        );
        
        // Badge box refresh packet (client -> server)
        registrar.playToServer(
            BadgeBoxRefreshPacket.TYPE,
            BadgeBoxRefreshPacket.STREAM_CODEC,
            (packet, context) -> BadgeBoxRefreshPacket.handle(packet, context)
        );
        
        // Logged once, after every payload above is registered. A registration call that throws
        // stops the method before this line, so it never logs.
        BrecherTrainersMod.LOGGER.info("Registered network packets for Brecher Trainers");
    }
}
