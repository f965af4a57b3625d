// Stand-in for Minecraft's Fluids: the empty fluid.
package net.minecraft.world.level.material;

public final class Fluids {
    private Fluids() {
    }

    public static final Fluid EMPTY = new Fluid();
}
