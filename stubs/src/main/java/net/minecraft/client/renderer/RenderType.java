// Stand-in for Minecraft's RenderType: how something is drawn (a name, and the texture for entity types).
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public record RenderType(String name, ResourceLocation texture) {
    private static final RenderType SOLID = new RenderType("solid", null);
    private static final RenderType CUTOUT = new RenderType("cutout", null);

    public static RenderType solid() { return SOLID; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull", texture); }
}
