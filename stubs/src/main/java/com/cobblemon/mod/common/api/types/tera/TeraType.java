// Stand-in for Cobblemon's TeraType: a Terastal type known by its id.
package com.cobblemon.mod.common.api.types.tera;

import net.minecraft.resources.ResourceLocation;

public final class TeraType {
    private final ResourceLocation id;

    public TeraType(ResourceLocation id) { this.id = id; }

    public ResourceLocation getId() { return id; }

    public String showdownId() { return id.getPath(); }

    @Override
    public String toString() { return id.toString(); }
}
