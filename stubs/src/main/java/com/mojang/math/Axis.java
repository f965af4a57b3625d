// Stand-in for Mojang's Axis: rotations about the X, Y and Z axes as quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotationAxis(radians, 1, 0, 0);
    Axis YP = radians -> new Quaternionf().rotationAxis(radians, 0, 1, 0);
    Axis ZP = radians -> new Quaternionf().rotationAxis(radians, 0, 0, 1);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
