// Stand-in for Cobblemon's Nature: a nature known by its id.
package com.cobblemon.mod.common.pokemon;

import net.minecraft.resources.ResourceLocation;

public final class Nature {
    private final ResourceLocation name;

    public Nature(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    @Override
    public String toString() { return name.toString(); }
}
