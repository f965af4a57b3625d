// Stand-in for Minecraft's Blocks: the vanilla blocks the stand-ins need, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    private Blocks() {
    }

    /**
     * Plain Blocks here, so the outline is a full cube; vanilla's air block has an empty shape.
     */
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air().noCollission()));
    public static final Block STRUCTURE_VOID = register("structure_void", new Block(BlockBehaviour.Properties.of().air().noCollission()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new PoweredBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)
        .isRedstoneConductor((state, level, pos) -> false)));

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
