// Host part: the payloads NeoForge itself registers (its own "neoforge" channel): the open-screen message that carries a menu's extra data.
package standin.host.neoforge;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload;

final class NeoForgePayloads {
    private NeoForgePayloads() {}

    static void register(RegisterPayloadHandlersEvent event) {
        // The client stand-in has no menu screens yet: it shows which menu opened, as for the vanilla open packet.
        event.registrar("1").playToClient(AdvancedOpenScreenPayload.TYPE, AdvancedOpenScreenPayload.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (context instanceof PayloadContext ctx && ctx.client() != null) ctx.client().print("[screen] " + payload.name().getString());
        }));
    }
}
