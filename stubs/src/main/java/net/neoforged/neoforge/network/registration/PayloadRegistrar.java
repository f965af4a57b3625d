// Stand-in for NeoForge's PayloadRegistrar: registers a mod's payload types for one channel version, each with its direction, codec and handler.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) { this(version, false); }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.PayloadRegistration<>(type, codec, handler, NetworkRegistry.Flow.TO_CLIENT, version, optional));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(new NetworkRegistry.PayloadRegistration<>(type, codec, handler, NetworkRegistry.Flow.TO_SERVER, version, optional));
        return this;
    }

    /** A registrar for the same mod with another channel version. */
    public PayloadRegistrar versioned(String version) { return new PayloadRegistrar(version, optional); }

    /** A registrar whose payloads peers may lack. */
    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }
}
