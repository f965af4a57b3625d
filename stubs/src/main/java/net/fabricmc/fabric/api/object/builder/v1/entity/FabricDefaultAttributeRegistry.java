// Stand-in for Fabric API's FabricDefaultAttributeRegistry: the default attributes of a mod's living entity type.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class FabricDefaultAttributeRegistry {
    private FabricDefaultAttributeRegistry() {}

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) { register(type, builder.build()); }

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier container) {
        // Repeats throw here; Fabric API instead replaces the earlier attributes and logs that.
        if (DefaultAttributes.hasSupplier(type)) throw new IllegalStateException("Attributes for " + type + " are already registered");
        DefaultAttributes.put(type, container);
    }
}
