// Stand-in for Minecraft's WorldBorder: a square border around a centre.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;

    private double centerX;
    private double centerZ;
    private double size = MAX_SIZE;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX(), pos.getZ()); }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public double getMinX() { return centerX - size / 2.0; }

    public double getMaxX() { return centerX + size / 2.0; }

    public double getMinZ() { return centerZ - size / 2.0; }

    public double getMaxZ() { return centerZ + size / 2.0; }

    public double getSize() { return size; }

    /**
     * Only stores the size; Minecraft's WorldBorder also notifies its change listeners.
     */
    public void setSize(double size) { this.size = size; }

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }
}
