/*
 * Wires the mod into NeoForge when it is constructed. Registries and data attachments are
 * registered on the mod event bus, and payload and GameTest registration are added as mod-bus
 * listeners. Client setup is added only on the client distribution. Structure preparation is
 * hooked on the game event bus, and common initialization runs at the end of the constructor.
 */
package net.galvalor.brecher_trainers;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.galvalor.brecher_trainers.data.NeoForgeAttachments;
import net.galvalor.brecher_trainers.event.NeoForgeClientSetup;
import net.galvalor.brecher_trainers.gametest.GymGameTestsNeoForge;
import net.galvalor.brecher_trainers.network.NeoForgePackets;
import net.galvalor.brecher_trainers.registry.NeoForgeRegistration;

/**
 * NeoForge mod entry point.
 */
@Mod("brecher_trainers")
public class BrecherTrainersNeoForge {

    public BrecherTrainersNeoForge(IEventBus modEventBus) {
        // Register deferred registries
        NeoForgeRegistration.register(modEventBus);

        // Register data attachments
        NeoForgeAttachments.register(modEventBus);

        // Register payload registration
        modEventBus.addListener(NeoForgePackets::register);

        // GameTest coverage of the gym structures
        modEventBus.addListener(GymGameTestsNeoForge::register);

        // Register client-side event handlers
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Behind the dist check, so client-only setup is never registered on a dedicated
            // server.
            NeoForgeClientSetup.register(modEventBus);
        }

        // This listener goes on the global game bus, not the mod bus that the others above use.
        NeoForge.EVENT_BUS.addListener(GymGameTestsNeoForge::prepareStructure);

        // Initialize common systems
        CommonInit.init();
    }
}
