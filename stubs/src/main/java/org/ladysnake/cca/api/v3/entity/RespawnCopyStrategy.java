// Stand-in for Cardinal Components' RespawnCopyStrategy: what of a player's component survives a respawn.
package org.ladysnake.cca.api.v3.entity;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import org.ladysnake.cca.api.v3.component.Component;

@FunctionalInterface
public interface RespawnCopyStrategy<C extends Component> {
    RespawnCopyStrategy<Component> ALWAYS_COPY = RespawnCopyStrategy::copy;
    RespawnCopyStrategy<Component> NEVER_COPY = (from, to, registryLookup, lossless, keepInventory, sameCharacter) -> { };

    void copyForRespawn(C from, C to, HolderLookup.Provider registryLookup, boolean lossless, boolean keepInventory, boolean sameCharacter);

    /**
     * This stub always copies through NBT; Cardinal Components uses copyFrom instead for a
     * CopyableComponent.
     */
    static <C extends Component> void copy(C from, C to, HolderLookup.Provider registryLookup, boolean lossless, boolean keepInventory, boolean sameCharacter) {
        CompoundTag tag = new CompoundTag();
        from.writeToNbt(tag, registryLookup);
        to.readFromNbt(tag, registryLookup);
    }
}
