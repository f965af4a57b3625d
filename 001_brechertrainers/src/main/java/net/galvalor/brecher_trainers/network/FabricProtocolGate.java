package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.galvalor.brecher_trainers.Constants;

/**
 * Network protocol version gate for Fabric. NeoForge refuses a peer of another version through its
 * payload registrar; Fabric has no such check, so this class does it.
 *
 * <p>When a player joins, the server sends its {@link Constants#NETWORK_PROTOCOL_VERSION} and waits
 * for the client's version. A client that answers with another version, or does not answer before
 * the deadline, is disconnected with a message that names both versions.
 */
public final class FabricProtocolGate {

    /**
     * How long a joined client has to answer. The watchdog checks about once a second, so a silent
     * client is dropped within this time plus one second.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 10_000L;

    /**
     * Shown as the client's version when it never answered (a client without the mod).
     */
    private static final String NO_REPLY = "none";

    /**
     * The English text of disconnect.brecher_trainers.protocol_mismatch, for clients without the
     * mod's language file.
     */
    private static final String MISMATCH_FALLBACK =
        "Brecher Trainers version mismatch: the server uses network protocol %s, your client uses %s. "
            + "Install the same mod version as the server.";

    /**
     * One pending handshake per connection. The state is static because the gate is reached only
     * through static calls; clearWatchdog empties it when the server stops.
     */
    private static final HandshakeDeadlineTracker<ServerGamePacketListenerImpl> WATCHDOG =
        new HandshakeDeadlineTracker<>(HANDSHAKE_TIMEOUT_MS);

    private FabricProtocolGate() {}

    /**
     * Server to client: the server's protocol version, sent once when the player joins.
     */
    public record VersionQuery(String serverVersion) implements CustomPacketPayload {
        public static final Type<VersionQuery> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(Constants.MOD_ID, "protocol_version_query"));

        public static final StreamCodec<ByteBuf, VersionQuery> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, VersionQuery::serverVersion, VersionQuery::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client to server: the client's protocol version, the answer to {@link VersionQuery}.
     */
    public record VersionReply(String clientVersion) implements CustomPacketPayload {
        public static final Type<VersionReply> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(Constants.MOD_ID, "protocol_version_reply"));

        public static final StreamCodec<ByteBuf, VersionReply> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.STRING_UTF8, VersionReply::clientVersion, VersionReply::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers both handshake payload types. Runs on both sides, before initServer and initClient.
     */
    public static void initCommon() {
        PayloadTypeRegistry.playS2C().register(VersionQuery.TYPE, VersionQuery.STREAM_CODEC);
        PayloadTypeRegistry.playC2S().register(VersionReply.TYPE, VersionReply.STREAM_CODEC);
    }

    /**
     * Server side: asks every joining client for its version and judges the answer. The deadline
     * starts before the query is sent, so even an immediate answer finds it.
     */
    public static void initServer() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            WATCHDOG.begin(handler);
            sender.sendPacket(new VersionQuery(Constants.NETWORK_PROTOCOL_VERSION));
        });
        // A client that leaves before answering is no longer waited for.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> WATCHDOG.remove(handler));
        ServerPlayNetworking.registerGlobalReceiver(VersionReply.TYPE, (reply, context) ->
            onReply(context.player().connection, reply.clientVersion()));
    }

    /**
     * Client side: answers the server's query with this client's version.
     */
    public static void initClient() {
        ClientPlayNetworking.registerGlobalReceiver(VersionQuery.TYPE, (query, context) -> {
            if (!Constants.NETWORK_PROTOCOL_VERSION.equals(query.serverVersion())) {
                Constants.LOG.warn("[ProtocolGate] Server uses network protocol {}, this client uses {}",
                    query.serverVersion(), Constants.NETWORK_PROTOCOL_VERSION);
            }
            context.responseSender().sendPacket(new VersionReply(Constants.NETWORK_PROTOCOL_VERSION));
        });
    }

    /**
     * Disconnects every client whose deadline has passed without an answer. Runs on the server
     * thread about once a second.
     */
    public static void tickWatchdog() {
        for (ServerGamePacketListenerImpl handler : WATCHDOG.claimExpired()) {
            refuse(handler, NO_REPLY);
        }
    }

    /**
     * Forgets every pending handshake, when the server stops.
     */
    public static void clearWatchdog() {
        WATCHDOG.clear();
    }

    /**
     * Each connection's answer is judged once. A late answer with the right version is still
     * accepted; a second or unasked-for answer is ignored.
     */
    private static void onReply(ServerGamePacketListenerImpl handler, String clientVersion) {
        switch (WATCHDOG.claimReply(handler)) {
            case ACCEPTED, EXPIRED -> {
                if (!Constants.NETWORK_PROTOCOL_VERSION.equals(clientVersion)) {
                    refuse(handler, clientVersion);
                }
            }
            case MISSING -> Constants.LOG.debug("[ProtocolGate] Ignored an unexpected protocol reply from {}",
                handler.getPlayer().getName().getString());
        }
    }

    private static void refuse(ServerGamePacketListenerImpl handler, String clientVersion) {
        Constants.LOG.warn("[ProtocolGate] Disconnecting {}: server protocol {}, client protocol {}",
            handler.getPlayer().getName().getString(), Constants.NETWORK_PROTOCOL_VERSION, clientVersion);
        handler.disconnect(Component.translatableWithFallback(
            "disconnect.brecher_trainers.protocol_mismatch", MISMATCH_FALLBACK,
            Constants.NETWORK_PROTOCOL_VERSION, clientVersion));
    }
}
