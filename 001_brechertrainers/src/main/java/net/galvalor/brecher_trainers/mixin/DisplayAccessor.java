/*
 * Exposes Display's private static entity-data key for billboard render constraints through a
 * Mixin accessor, so other code can read it.
 */
package net.galvalor.brecher_trainers.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Display.class)
public interface DisplayAccessor {
    @Accessor("DATA_BILLBOARD_RENDER_CONSTRAINTS_ID")
    static EntityDataAccessor<Byte> getDataBillboardId() {
        // Mixin replaces this body at runtime, so reaching the throw means the accessor was not
        // applied.
        throw new AssertionError("Mixin accessor stub should be replaced at runtime");
    }
}
