// Stand-in for Minecraft's Attributes: the vanilla attributes the mod sets.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private Attributes() {
    }

    /**
     * These carry no minimum or maximum, unlike Minecraft's ranged attributes, so no value is
     * clamped.
     */
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute("attribute.name.generic.max_health", 20.0));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute("attribute.name.generic.movement_speed", 0.7));
    public static final Holder<Attribute> FOLLOW_RANGE = Holder.direct(new Attribute("attribute.name.generic.follow_range", 32.0));
}
