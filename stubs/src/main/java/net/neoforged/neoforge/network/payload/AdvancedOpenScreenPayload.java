// Stand-in for NeoForge's AdvancedOpenScreenPayload: the server opened a menu whose client copy is built from extra data (sent instead of the vanilla open-screen packet).
package net.neoforged.neoforge.network.payload;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;

/**
 * Encodes the title as plain text and decodes it with Component.literal, so styling and
 * translation keys are lost, unlike NeoForge, which sends the full component; a menu id missing
 * from the registry throws while decoding.
 */
public record AdvancedOpenScreenPayload(int windowId, MenuType<?> menuType, Component name, byte[] additionalData) implements CustomPacketPayload {
    public static final Type<AdvancedOpenScreenPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("neoforge", "advanced_open_screen"));

    /** The title travels as its text (the stand-in has no component wire format). */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedOpenScreenPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                buf.writeVarInt(payload.windowId());
                buf.writeUtf(BuiltInRegistries.MENU.getKey(payload.menuType()).toString());
                buf.writeUtf(payload.name().getString());
                buf.writeVarInt(payload.additionalData().length);
                buf.writeBytes(payload.additionalData());
            },
            buf -> {
                int windowId = buf.readVarInt();
                ResourceLocation typeId = ResourceLocation.parse(buf.readUtf());
                MenuType<?> type = BuiltInRegistries.MENU.get(typeId);
                if (type == null) throw new IllegalArgumentException("Unknown menu type " + typeId);
                Component name = Component.literal(buf.readUtf());
                byte[] data = new byte[buf.readVarInt()];
                buf.readBytes(data);
                return new AdvancedOpenScreenPayload(windowId, type, name, data);
            });

    @Override
    public Type<AdvancedOpenScreenPayload> type() { return TYPE; }
}
