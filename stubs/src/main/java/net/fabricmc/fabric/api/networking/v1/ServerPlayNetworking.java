// Stand-in for Fabric API's ServerPlayNetworking: server-side receivers of client payloads (run on the server thread) and sending payloads to a player.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, Set<ResourceLocation>> CLIENT_CHANNELS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {}

    /** False if a receiver for the type is already there; the type must be registered client-to-server. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistryImpl.PLAY_C2S.get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for C2S play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(ResourceLocation id) { return RECEIVERS.remove(id); }

    public static Set<ResourceLocation> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (PayloadTypeRegistryImpl.PLAY_S2C.get(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for S2C play");
        }
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** Whether the player's client announced a receiver for the type when it joined. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return CLIENT_CHANNELS.getOrDefault(player, Set.of()).contains(type.id());
    }

    /** What a host's connection does with the channels a client announced at login. */
    public static void setClientChannels(ServerPlayer player, Set<ResourceLocation> channels) {
        if (channels == null) CLIENT_CHANNELS.remove(player);
        else CLIENT_CHANNELS.put(player, Set.copyOf(channels));
    }

    /** What the networking does with a client payload: hands it to the receiver of its type, if any. True if one took it. */
    @SuppressWarnings("unchecked")
    public static boolean receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return player.getServer(); }
            @Override public ServerPlayer player() { return player; }
            @Override public PacketSender responseSender() { return p -> send(player, p); }
        });
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();

        PacketSender responseSender();
    }
}
