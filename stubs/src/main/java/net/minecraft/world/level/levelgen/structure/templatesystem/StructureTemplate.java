// Stand-in for Minecraft's StructureTemplate: a saved box of blocks, captured from a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
    private Vec3i size = Vec3i.ZERO;

    /** Captures the box at corner pos of that size (relative positions), leaving out the ignored block; entities are not kept here. */
    public void fillFromWorld(Level level, BlockPos pos, Vec3i size, boolean withEntities, Block toIgnore) {
        if (size.getX() < 1 || size.getY() < 1 || size.getZ() < 1) return;
        blocks.clear();
        this.size = size;
        for (int x = 0; x < size.getX(); x++) {
            for (int y = 0; y < size.getY(); y++) {
                for (int z = 0; z < size.getZ(); z++) {
                    BlockState state = level.getBlockState(pos.offset(x, y, z));
                    if (toIgnore == null || !state.is(toIgnore)) blocks.put(new BlockPos(x, y, z), state);
                }
            }
        }
    }

    public Vec3i getSize() { return size; }
}
