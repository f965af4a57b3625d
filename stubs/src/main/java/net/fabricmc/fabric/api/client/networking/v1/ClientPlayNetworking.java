// Stand-in for Fabric API's ClientPlayNetworking: client-side receivers of server payloads and sending payloads to the server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.PayloadTypeRegistryImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientPlayNetworking {
    private static final Map<ResourceLocation, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static volatile PacketSender connection;

    private ClientPlayNetworking() {}

    /** False if a receiver for the type is already there; the type must be registered server-to-client. */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistryImpl.PLAY_S2C.get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register handler as no payload type has been registered with name \"" + type.id() + "\" for S2C play");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static PlayPayloadHandler<?> unregisterGlobalReceiver(ResourceLocation id) { return RECEIVERS.remove(id); }

    public static Set<ResourceLocation> getGlobalReceivers() { return Set.copyOf(RECEIVERS.keySet()); }

    public static void send(CustomPacketPayload payload) {
        PacketSender sender = connection;
        if (sender == null) throw new IllegalStateException("Cannot send packets when not in game!");
        if (PayloadTypeRegistryImpl.PLAY_C2S.get(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " is not registered for C2S play");
        }
        sender.sendPacket(payload);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) { return connection != null && PayloadTypeRegistryImpl.PLAY_C2S.get(type.id()) != null; }

    /** What the client's connection sets while it is in game (null once it leaves). */
    public static void setConnection(PacketSender sender) { connection = sender; }

    /** What the networking does with a server payload: hands it to the receiver of its type, if any. True if one took it. */
    @SuppressWarnings("unchecked")
    public static boolean receive(CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
        PacketSender sender = connection;
        if (handler == null) return false;
        handler.receive(payload, () -> sender);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** The client's side of the payload (Fabric's also hands out the game client and its player, which this stand-in does not model). */
    @FunctionalInterface
    public interface Context {
        PacketSender responseSender();
    }
}
