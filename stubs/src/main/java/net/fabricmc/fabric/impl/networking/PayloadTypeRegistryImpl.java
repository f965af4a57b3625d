// Stand-in for Fabric API's payload type registry implementation: the registered codecs of one direction, looked up by id.
package net.fabricmc.fabric.impl.networking;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only the two play-phase registries exist in this stub, while Fabric API also keeps
 * configuration-phase registries for both directions.
 */
public final class PayloadTypeRegistryImpl implements PayloadTypeRegistry<RegistryFriendlyByteBuf> {
    public static final PayloadTypeRegistryImpl PLAY_C2S = new PayloadTypeRegistryImpl("play", "c2s");
    public static final PayloadTypeRegistryImpl PLAY_S2C = new PayloadTypeRegistryImpl("play", "s2c");

    private final String phase;
    private final String side;
    private final Map<ResourceLocation, CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistryImpl(String phase, String side) {
        this.phase = phase;
        this.side = side;
    }

    @Override
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, T> register(CustomPacketPayload.Type<T> id,
                                                                                                                       StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, T> entry = new CustomPacketPayload.TypeAndCodec<>(id, codec);
        if (types.putIfAbsent(id.id(), entry) != null) {
            throw new IllegalArgumentException(String.format("Packet type %s is already registered in %s %s!", id.id(), phase, side));
        }
        return entry;
    }

    public CustomPacketPayload.TypeAndCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> get(ResourceLocation id) { return types.get(id); }

    public java.util.Set<ResourceLocation> ids() { return java.util.Set.copyOf(types.keySet()); }
}
