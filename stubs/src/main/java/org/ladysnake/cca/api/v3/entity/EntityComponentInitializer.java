// Stand-in for Cardinal Components' EntityComponentInitializer: a mod's entry point for entity component factories.
package org.ladysnake.cca.api.v3.entity;

public interface EntityComponentInitializer {
    void registerEntityComponentFactories(EntityComponentFactoryRegistry registry);
}
