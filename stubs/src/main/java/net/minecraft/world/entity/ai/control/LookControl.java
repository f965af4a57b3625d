// Stand-in for Minecraft's LookControl: where a mob's goals want it to look; its tick turns the head there (at once).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class LookControl {
    protected final Mob mob;
    private boolean lookAtPending;
    private double wantedX;
    private double wantedY;
    private double wantedZ;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(double x, double y, double z) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtPending = true;
    }

    /** Turns the head (yaw) and the look (pitch) to the wanted spot, once per setLookAt. */
    public void tick() {
        if (!lookAtPending) return;
        lookAtPending = false;
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getEyeY(), dz = wantedZ - mob.getZ();
        mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0));
        mob.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }
}
