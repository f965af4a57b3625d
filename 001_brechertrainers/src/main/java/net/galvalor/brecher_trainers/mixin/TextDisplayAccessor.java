/*
 * Exposes the private static synced-data keys that Display.TextDisplay uses for its text and
 * background color, so other code can read or set those fields on text display entities.
 */
package net.galvalor.brecher_trainers.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Display.TextDisplay.class)
public interface TextDisplayAccessor {
    /**
     * Mixin replaces this body at runtime, so reaching the AssertionError means the mixin was not
     * applied.
     */
    @Accessor("DATA_TEXT_ID")
    static EntityDataAccessor<Component> getDataTextId() { throw new AssertionError("Mixin accessor stub should be replaced at runtime"); }
    @Accessor("DATA_BACKGROUND_COLOR_ID")
    static EntityDataAccessor<Integer> getDataBackgroundColorId() { throw new AssertionError("Mixin accessor stub should be replaced at runtime"); }
}
