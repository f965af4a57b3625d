// Stand-in for Minecraft's Direction: the six block faces with their unit offsets.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() { return stepX; }
    public int getStepY() { return stepY; }
    public int getStepZ() { return stepZ; }

    public Direction getOpposite() { return values()[ordinal() ^ 1]; }

    public Axis getAxis() { return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z; }

    public String getName() { return getSerializedName(); }

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    public enum Axis { X, Y, Z }

    public static final class Plane {
        public static final Direction[] HORIZONTAL = {NORTH, EAST, SOUTH, WEST};
    }
}
