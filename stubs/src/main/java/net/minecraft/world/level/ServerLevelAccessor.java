// Stand-in for Minecraft's ServerLevelAccessor: a server-side level view handed to spawn callbacks.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

public interface ServerLevelAccessor extends BlockGetter {
    ServerLevel getLevel();
}
