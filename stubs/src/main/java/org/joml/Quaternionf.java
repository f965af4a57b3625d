// Stand-in for JOML's Quaternionf: a rotation as four floats.
package org.joml;

public class Quaternionf {
    public float x;
    public float y;
    public float z;
    public float w = 1;

    public Quaternionf() {
    }

    /** This quaternion becomes a rotation of angle radians about the unit axis (axisX, axisY, axisZ). */
    public Quaternionf rotationAxis(float angle, float axisX, float axisY, float axisZ) {
        float sin = (float) Math.sin(angle / 2);
        x = axisX * sin;
        y = axisY * sin;
        z = axisZ * sin;
        w = (float) Math.cos(angle / 2);
        return this;
    }
}
