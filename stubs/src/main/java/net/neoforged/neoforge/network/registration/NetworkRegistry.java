// Stand-in for NeoForge's NetworkRegistry: the payload types registered by all mods, per direction, with their codecs, handlers and channel versions.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jetbrains.annotations.Nullable;

public final class NetworkRegistry {
    /** Which way a payload type may travel. */
    public enum Flow { TO_CLIENT, TO_SERVER }

    public record PayloadRegistration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            Flow flow,
            String version,
            boolean optional) {
    }

    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, PayloadRegistration<?>> TO_SERVER = new ConcurrentHashMap<>();

    private NetworkRegistry() {}

    static void register(PayloadRegistration<?> registration) {
        Map<ResourceLocation, PayloadRegistration<?>> map = registration.flow() == Flow.TO_CLIENT ? TO_CLIENT : TO_SERVER;
        if (map.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalArgumentException("Payload " + registration.type().id() + " is already registered for " + registration.flow());
        }
    }

    /** The registration of the payload's type for that direction, or null. */
    @Nullable
    public static PayloadRegistration<?> get(Flow flow, ResourceLocation id) { return (flow == Flow.TO_CLIENT ? TO_CLIENT : TO_SERVER).get(id); }

    public static Map<ResourceLocation, PayloadRegistration<?>> registrations(Flow flow) { return Map.copyOf(flow == Flow.TO_CLIENT ? TO_CLIENT : TO_SERVER); }

    /** Throws if the payload's type may not travel that way (what NeoForge refuses to encode). */
    public static void checkPacket(CustomPacketPayload payload, Flow flow) {
        if (get(flow, payload.type().id()) == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent " + (flow == Flow.TO_CLIENT ? "to the client" : "to the server") + ": not registered for that direction");
        }
    }

    /** Runs the registered handler for a received payload; throws for a payload nobody registered that way. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static void handle(CustomPacketPayload payload, Flow flow, IPayloadContext context) {
        checkPacket(payload, flow);
        ((IPayloadHandler) get(flow, payload.type().id()).handler()).handle(payload, context);
    }

    /** Loader side: forgets every registration (a new launch registers again). */
    public static void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }
}
