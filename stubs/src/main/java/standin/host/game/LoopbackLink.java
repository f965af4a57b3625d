// Host part: the in-memory network link between the server and the in-process client; mod payloads cross it encoded with their registered StreamCodec.
package standin.host.game;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayDeque;
import java.util.Deque;

public final class LoopbackLink {
    private static final Logger LOG = LoggerFactory.getLogger("standin/network");

    /** A mod payload as it travels: its bytes. */
    private record Encoded(byte[] bytes) {
    }

    private final RegistryAccess registries;
    private final GameClient client;
    private final Deque<Object> toClient = new ArrayDeque<>();
    private final Deque<Object> toServer = new ArrayDeque<>();
    private final Connection serverEnd;
    private final Connection clientEnd;
    private ServerGamePacketListenerImpl serverListener;
    private boolean closed;

    public LoopbackLink(RegistryAccess registries, GameClient client) {
        this.registries = registries;
        this.client = client;
        this.serverEnd = new Connection(packet -> toClient.add(encode(packet, true)), () -> close(serverEndReason()));
        this.clientEnd = new Connection(packet -> toServer.add(encode(packet, false)), () -> close(Component.literal("Disconnected")));
    }

    public Connection serverEnd() { return serverEnd; }

    public Connection clientEnd() { return clientEnd; }

    public void attach(ServerGamePacketListenerImpl listener) { this.serverListener = listener; }

    public boolean isOpen() { return !closed; }

    /** Hands over what is waiting: to the client now, to the server as tasks of the server thread. True if anything moved. */
    public boolean deliver(MinecraftServer server) {
        boolean moved = false;
        while (!toClient.isEmpty()) {
            Packet<?> packet = decode(toClient.poll(), true);
            if (packet != null) handle(packet, client);
            moved = true;
        }
        while (!toServer.isEmpty() && !closed) {
            Packet<?> packet = decode(toServer.poll(), false);
            ServerGamePacketListenerImpl listener = serverListener;
            if (packet != null && listener != null) server.execute(() -> handle(packet, listener));
            moved = true;
        }
        return moved;
    }

    @SuppressWarnings("unchecked")
    private static <T extends PacketListener> void handle(Packet<?> packet, T listener) { ((Packet<T>) packet).handle(listener); }

    private Component serverEndReason() {
        Component reason = serverEnd.getDisconnectedReason();
        return reason != null ? reason : Component.literal("Disconnected");
    }

    private void close(Component reason) {
        if (closed) return;
        closed = true;
        toServer.clear();
        serverEnd.disconnect(reason);
        clientEnd.disconnect(reason);
        if (serverListener != null) serverListener.onDisconnect(reason);
        client.onLinkClosed(reason);
    }

    private Object encode(Packet<?> packet, boolean toClientSide) {
        CustomPacketPayload payload = packet instanceof ClientboundCustomPayloadPacket c ? c.payload()
            : packet instanceof ServerboundCustomPayloadPacket s ? s.payload() : null;
        if (payload == null) return packet;
        ResourceLocation id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = codec(id, toClientSide);
        if (codec == null) {
            throw new IllegalArgumentException("Payload " + id + " is not registered for " + (toClientSide ? "server-to-client" : "client-to-server"));
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        buf.writeUtf(id.toString());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new Encoded(bytes);
    }

    private Packet<?> decode(Object travelling, boolean toClientSide) {
        if (!(travelling instanceof Encoded encoded)) return (Packet<?>) travelling;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(encoded.bytes()), registries);
        ResourceLocation id = ResourceLocation.parse(buf.readUtf());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = codec(id, toClientSide);
        if (codec == null) {
            // The game drops payloads the receiving side has no codec for.
            LOG.debug("Dropped payload {} with no receiver-side codec", id);
            return null;
        }
        CustomPacketPayload payload = codec.decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + id + " was larger than its codec reads (" + buf.readableBytes() + " bytes left)");
        }
        return toClientSide ? new ClientboundCustomPayloadPacket(payload) : new ServerboundCustomPayloadPacket(payload);
    }

    @SuppressWarnings("unchecked")
    private static StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec(ResourceLocation id, boolean toClientSide) {
        return (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) Hooks.get().payloadCodec(id, toClientSide);
    }
}
