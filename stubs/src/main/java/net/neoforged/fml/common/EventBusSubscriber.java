// Stand-in for FML's @EventBusSubscriber: the loader registers the class's static @SubscribeEvent methods on the mod's or the game's bus.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The physical sides on which the class is registered. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** The mod the class belongs to; empty means the mod whose files contain it. */
    String modid() default "";

    /** Which bus receives the class. */
    Bus bus() default Bus.GAME;

    enum Bus {
        /** NeoForge.EVENT_BUS: game events. */
        GAME,
        /** The mod's own bus: registration and lifecycle events (IModBusEvent). */
        MOD
    }
}
