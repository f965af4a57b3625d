package net.galvalor.brecher_trainers.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_2940;
import net.minecraft.class_8113;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_8113.class_8123.class)
public interface TextDisplayAccessor {
    /**
     * Each static accessor exposes its named field; the throwing bodies are replaced when the
     * mixin applies.
     */
    @Accessor("DATA_TEXT_ID")
    static class_2940<class_2561> getDataTextId() { throw new AssertionError("Mixin accessor stub should be replaced at runtime"); }
    @Accessor("DATA_BACKGROUND_COLOR_ID")
    static class_2940<Integer> getDataBackgroundColorId() { throw new AssertionError("Mixin accessor stub should be replaced at runtime"); }
}
