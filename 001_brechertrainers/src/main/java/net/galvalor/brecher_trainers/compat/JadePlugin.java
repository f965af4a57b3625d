package net.galvalor.brecher_trainers.compat;

import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * Jade (WAILA) plugin entry point.
 * Registers our component providers for gym spawners.
 */
@WailaPlugin
public class JadePlugin implements IWailaPlugin {
    
    /**
     * Registered against the abstract block class so every gym spawner subclass gets the tooltip.
     */
    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Register gym spawner tooltip provider
        registration.registerBlockComponent(
                JadeGymSpawnerProvider.INSTANCE, 
                AbstractGymSpawnerBlock.class
        );
    }
}
