// Stand-in for Minecraft's Fluid: a fluid type (the stand-in world has only the empty one).
package net.minecraft.world.level.material;

public class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public FluidState defaultFluidState() { return defaultState; }
}
