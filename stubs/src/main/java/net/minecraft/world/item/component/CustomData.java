// Stand-in for Minecraft's CustomData: a compound tag carried by an item stack, copied in and out so the stack's copy is never shared.
package net.minecraft.world.item.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public final class CustomData {
    public static final CustomData EMPTY = new CustomData(new CompoundTag());
    public static final Codec<CustomData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<CustomData, T>> decode(DynamicOps<T> ops, T input) {
            // Only NbtOps input decodes here; vanilla's codec accepts any ops, such as JsonOps.
            Tag tag = ops == (Object) NbtOps.INSTANCE ? (Tag) input : null;
            return tag instanceof CompoundTag compound
                ? DataResult.success(Pair.of(CustomData.of(compound), ops.empty()))
                : DataResult.error(() -> "Not a compound tag: " + input);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(CustomData input, DynamicOps<T> ops, T prefix) {
            // Encoding likewise fails for non-NBT ops, which vanilla can write to.
            return ops == (Object) NbtOps.INSTANCE ? DataResult.success((T) input.copyTag()) : DataResult.error(() -> "Custom data is only written as NBT");
        }
    };

    private final CompoundTag tag;

    private CustomData(CompoundTag tag) { this.tag = tag; }

    public static CustomData of(CompoundTag tag) { return new CustomData(tag.copy()); }

    public CompoundTag copyTag() { return tag.copy(); }

    public boolean isEmpty() { return tag.isEmpty(); }

    public boolean contains(String key) { return tag.contains(key); }

    @Override
    public boolean equals(Object o) { return o instanceof CustomData c && c.tag.equals(tag); }

    @Override
    public int hashCode() { return tag.hashCode(); }

    @Override
    public String toString() { return tag.toString(); }
}
