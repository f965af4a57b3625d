// Stand-in for Minecraft's SoundType: a block's sound set, named only.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType TUFF = new SoundType("tuff");
    public static final SoundType LODESTONE = new SoundType("lodestone");
    public static final SoundType AMETHYST = new SoundType("amethyst");

    /**
     * Only a name; vanilla sound types also hold volume, pitch and sound events.
     */
    private final String name;

    private SoundType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
