// Stand-in for Minecraft's DataFixTypes: the kinds of saved data the fixer upgrades (the mod passes none).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, SAVED_DATA_COMMAND_STORAGE
}
