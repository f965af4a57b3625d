// Stand-in for Minecraft's TagType: the kind of an NBT tag, as named in messages.
package net.minecraft.nbt;

public interface TagType<T extends Tag> {
    /** The name shown to players, e.g. "TAG_Compound". */
    String getPrettyName();
}
