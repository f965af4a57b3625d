// Stand-in for Blaze3D's PoseStack: a stack of transforms; keeps each level's translation and scale (rotations are accepted, not applied).
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(0, 0, 0, 1, 1, 1));
    }

    public void pushPose() { poses.addLast(poses.getLast().copy()); }

    public void popPose() { poses.removeLast(); }

    public Pose last() { return poses.getLast(); }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.x += x * pose.scaleX;
        pose.y += y * pose.scaleY;
        pose.z += z * pose.scaleZ;
    }

    public void scale(float x, float y, float z) {
        Pose pose = poses.getLast();
        pose.scaleX *= x;
        pose.scaleY *= y;
        pose.scaleZ *= z;
    }

    public void mulPose(Quaternionf rotation) {
    }

    /** One level of the stack: where the origin is and how much it is scaled. */
    public static final class Pose {
        float x, y, z, scaleX, scaleY, scaleZ;

        Pose(float x, float y, float z, float scaleX, float scaleY, float scaleZ) {
            this.x = x; this.y = y; this.z = z;
            this.scaleX = scaleX; this.scaleY = scaleY; this.scaleZ = scaleZ;
        }

        Pose copy() { return new Pose(x, y, z, scaleX, scaleY, scaleZ); }

        public float translationX() { return x; }

        public float translationY() { return y; }
    }
}
