// Stand-in for Minecraft's StringRepresentable: an enum constant with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
