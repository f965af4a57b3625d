// Stand-in for Minecraft's TagTypes: the tag kind for each NBT tag id.
package net.minecraft.nbt;

public final class TagTypes {
    private static final String[] PRETTY_NAMES = {"TAG_End", "TAG_Byte", "TAG_Short", "TAG_Int", "TAG_Long", "TAG_Float",
            "TAG_Double", "TAG_Byte_Array", "TAG_String", "TAG_List", "TAG_Compound", "TAG_Int_Array", "TAG_Long_Array"};

    private TagTypes() {
    }

    public static TagType<?> getType(int id) {
        String name = id >= 0 && id < PRETTY_NAMES.length ? PRETTY_NAMES[id] : "UNKNOWN_" + id;
        return () -> name;
    }
}
