// Stand-in for Cobblemon's PokeBall: a kind of Poké Ball known by its id.
package com.cobblemon.mod.common.pokeball;

import net.minecraft.resources.ResourceLocation;

public final class PokeBall {
    private final ResourceLocation name;

    public PokeBall(ResourceLocation name) { this.name = name; }

    public ResourceLocation getName() { return name; }

    @Override
    public String toString() { return name.toString(); }
}
