// Stand-in for Minecraft's RandomStrollGoal: now and then pick a nearby spot and walk there through the mob's navigation.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import java.util.EnumSet;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected final int interval;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }

    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.getRandom().nextInt(interval) != 0) return false;
        Vec3 pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    @Override
    public boolean canContinueToUse() { return !mob.getNavigation().isDone(); }

    @Override
    public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }

    @Override
    public void stop() { mob.getNavigation().stop(); }

    /**
     * A random spot up to 10 blocks away horizontally (the first of 10 tries inside the mob's restriction, if it has one), or
     * null. The stand-in world has no ground to find, so the spot is at the mob's own height, as on flat ground.
     */
    protected Vec3 getPosition() {
        for (int i = 0; i < 10; i++) {
            Vec3 spot = mob.position().add(mob.getRandom().nextInt(21) - 10, 0, mob.getRandom().nextInt(21) - 10);
            if (mob.isWithinRestriction(BlockPos.containing(spot.x, spot.y, spot.z))) return spot;
        }
        return null;
    }
}
