/*
 * Holds one client packet handler set by setHandler; dispatch runs an action on it only on the
 * client and only once a handler is set.
 */
package net.galvalor.brecher_trainers.network;

import java.util.function.Consumer;

import net.galvalor.brecher_trainers.client.IClientPacketHandler;
import net.galvalor.brecher_trainers.platform.Services;

public final class ClientPacketInvoker {
    private static volatile IClientPacketHandler HANDLER = null;
    private ClientPacketInvoker() {}

    public static void setHandler(IClientPacketHandler handler) {
        HANDLER = handler;
    }

    public static void dispatch(Consumer<IClientPacketHandler> action) {
        if (!Services.platform().isClient()) return;
        // Read once so the null check and the call see the same handler.
        IClientPacketHandler h = HANDLER;
        if (h != null) action.accept(h);
    }
}
