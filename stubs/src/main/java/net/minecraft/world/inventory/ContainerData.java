// Stand-in for Minecraft's ContainerData: a menu's synced integers.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
