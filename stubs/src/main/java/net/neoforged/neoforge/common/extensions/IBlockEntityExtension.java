// Stand-in for NeoForge's IBlockEntityExtension: how a client's block entity takes the update tag of a chunk it received.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface IBlockEntityExtension {
    /** By default the tag is loaded as the block entity's data. */
    default void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) { ((BlockEntity) this).loadWithComponents(tag, registries); }
}
