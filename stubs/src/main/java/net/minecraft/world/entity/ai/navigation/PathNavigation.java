// Stand-in for Minecraft's PathNavigation: whether a mob is walking somewhere (the stand-in has no pathfinding; stop ends any walk).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    protected final Mob mob;
    private boolean moving;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean isDone() { return !moving; }

    public void stop() { this.moving = false; }
}
