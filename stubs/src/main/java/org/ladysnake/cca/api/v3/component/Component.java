// Stand-in for Cardinal Components' Component: data attached to a provider (an entity), saved to NBT.
package org.ladysnake.cca.api.v3.component;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

public interface Component {
    void readFromNbt(CompoundTag tag, HolderLookup.Provider registryLookup);

    void writeToNbt(CompoundTag tag, HolderLookup.Provider registryLookup);
}
