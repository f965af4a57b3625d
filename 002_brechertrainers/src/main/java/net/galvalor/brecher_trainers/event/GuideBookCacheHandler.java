/*
 * Runs on the client game bus and empties the shared GuideBookContent cache each time the local
 * player logs out. Content cached during one session is therefore not reused after joining another
 * server or world.
 */
package net.galvalor.brecher_trainers.event;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.galvalor.brecher_trainers.BrecherTrainersMod;
import net.galvalor.brecher_trainers.book.GuideBookContent;

/**
 * Clears the guide book content cache when the client disconnects.
 */
@EventBusSubscriber(modid = "brecher_trainers", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public class GuideBookCacheHandler {

    @SubscribeEvent
    public static void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        GuideBookContent.get().clear();
        BrecherTrainersMod.LOGGER.debug("Cleared guide book cache on disconnect");
    }
}
