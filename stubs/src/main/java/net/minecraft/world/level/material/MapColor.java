// Stand-in for Minecraft's MapColor: a map colour by id and RGB value.
package net.minecraft.world.level.material;

public final class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor FIRE = new MapColor(4, 0xFF0000);
    public static final MapColor DIAMOND = new MapColor(31, 0x5CDBD5);
    public static final MapColor COLOR_BROWN = new MapColor(26, 0x664C33);

    public final int id;
    public final int col;

    /**
     * Does not record the colour by id, unlike Minecraft's constructor.
     */
    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
