// Stand-in for Minecraft's CustomModelData: the model override number of an item stack.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
    public static final CustomModelData DEFAULT = new CustomModelData(0);
}
