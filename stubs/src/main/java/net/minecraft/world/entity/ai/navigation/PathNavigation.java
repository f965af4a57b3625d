// Stand-in for Minecraft's PathNavigation: a mob's walk to a spot (no pathfinding: a straight walk at its speed to the spot's block, feet on its floor; stop ends it).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    /** Starts a walk to the block holding the spot (its centre, at its floor); true as a path is found (always, in the stand-in). */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        this.target = Vec3.atBottomCenterOf(BlockPos.containing(x, y, z));
        this.speedModifier = speedModifier;
        return true;
    }

    /** One step of the walk: the mob's movement speed times the modifier, in blocks; it is done on arriving. */
    public void tick() {
        if (target == null) return;
        Vec3 to = target.subtract(mob.position());
        double step = mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speedModifier;
        if (to.length() <= step) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(mob.position().add(to.scale(step / to.length())));
        }
    }

    public boolean isDone() { return target == null; }

    public void stop() { this.target = null; }
}
