package net.galvalor.brecher_trainers;

import net.galvalor.brecher_trainers.event.CommonCobblemonEvents;
import net.galvalor.brecher_trainers.platform.Services;

/**
 * Common initialization logic shared across all modloaders.
 * 
 * This class contains code that should be run during mod initialization
 * regardless of which modloader is being used.
 */
public final class CommonInit {

    private CommonInit() {
        // Utility class - prevent instantiation
    }

    /**
     * Called during common setup phase.
     * Platform-specific code should call this after loader initialization.
     */
    public static void init() {
        // Called last from the Fabric initializer, after registries, events, packets and protocol
        // gating have been set up.
        Constants.LOG.info("Initializing {} on {}", 
                Constants.MOD_NAME, 
                Services.platform().getPlatformName());
        
        // Register Cobblemon battle event listeners for gym tracking
        CommonCobblemonEvents.register();
    }
}
