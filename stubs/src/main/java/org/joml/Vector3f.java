// Stand-in for JOML's Vector3f: three floats (used for particle colours).
package org.joml;

public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float x() { return x; }

    public float y() { return y; }

    public float z() { return z; }
}
