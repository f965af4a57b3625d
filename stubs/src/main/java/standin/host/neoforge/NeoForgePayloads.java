// Host part: the payloads NeoForge itself registers (its own "neoforge" channel): the open-screen message that carries a menu's extra data.
package standin.host.neoforge;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

import standin.host.game.ClientSide;

final class NeoForgePayloads {
    private NeoForgePayloads() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // The client shows which menu opened, as for the vanilla open packet, then makes the menu from the extra data and opens its screen.
        event.registrar("1").playToClient(AdvancedOpenScreenPayload.TYPE, AdvancedOpenScreenPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context instanceof PayloadContext ctx && ctx.client() != null) ctx.client().print("[screen] " + payload.name().getString());
            Minecraft minecraft = Minecraft.getInstance();
            ClientSide.openMenuScreen(minecraft, payload.menuType(), inventory -> payload.menuType().create(payload.windowId(), inventory,
                    new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(payload.additionalData()), minecraft.player.registryAccess())), payload.name());
        }));
    }
}
