// Stand-in for Minecraft's GameType: a player's game mode.
package net.minecraft.world.level;

import net.minecraft.util.StringRepresentable;

/**
 * Vanilla's numeric ids (getId, byId) are missing here.
 */
public enum GameType implements StringRepresentable {
    SURVIVAL("survival"), CREATIVE("creative"), ADVENTURE("adventure"), SPECTATOR("spectator");

    private final String name;

    GameType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override
    public String getSerializedName() { return name; }

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }
}
