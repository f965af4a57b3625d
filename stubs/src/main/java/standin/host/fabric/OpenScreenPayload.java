// Host part (Fabric API's screen handler networking): the message that opens an extended menu on the client, with its opening data encoded by the menu type's codec.
package standin.host.fabric;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenScreenPayload(int syncId, ResourceLocation menuType, String title, byte[] data) implements CustomPacketPayload {
    public static final Type<OpenScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("fabric-screen-handler-api-v1", "open_screen"));

    public static final StreamCodec<RegistryFriendlyByteBuf, OpenScreenPayload> STREAM_CODEC = StreamCodec.of((buf, payload) -> {
        buf.writeVarInt(payload.syncId());
        buf.writeUtf(payload.menuType().toString());
        buf.writeUtf(payload.title());
        buf.writeVarInt(payload.data().length);
        buf.writeBytes(payload.data());
    }, buf -> {
        int syncId = buf.readVarInt();
        ResourceLocation type = ResourceLocation.parse(buf.readUtf());
        String title = buf.readUtf();
        byte[] data = new byte[buf.readVarInt()];
        buf.readBytes(data);
        return new OpenScreenPayload(syncId, type, title, data);
    });

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
