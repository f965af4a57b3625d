package net.galvalor.brecher_trainers;

import net.fabricmc.api.ModInitializer;
import net.galvalor.brecher_trainers.event.FabricEntityEvents;
import net.galvalor.brecher_trainers.event.FabricServerEvents;
import net.galvalor.brecher_trainers.network.FabricPackets;
import net.galvalor.brecher_trainers.network.FabricProtocolGate;
import net.galvalor.brecher_trainers.registry.FabricRegistration;

/**
 * Main initializer for the Fabric version of Brecher Trainers.
 * 
 * This class extends ModInitializer and serves as the entry point
 * when the mod is loaded on Fabric.
 */
public class BrecherTrainersFabric implements ModInitializer {

    /**
     * Registries are initialized first and CommonInit runs last. Each step here runs once, in this
     * order, when Fabric loads the mod.
     */
    @Override
    public void onInitialize() {
        // Initialize registries first
        FabricRegistration.init();
        
        // Register server event handlers
        FabricServerEvents.register();
        
        // Register entity event handlers
        FabricEntityEvents.register();
        
        // Register networking packets
        FabricPackets.registerCommon();
        // The common packet setup runs before the server receivers are added.
        FabricPackets.registerServerReceivers();
        
        // Initialize protocol version gating for compatibility detection
        FabricProtocolGate.initCommon();
        // The common gating runs before the server side. The client side is added separately in
        // the client initializer.
        FabricProtocolGate.initServer();
        
        // Call common initialization
        CommonInit.init();
    }
}
