// Stand-in for FML's FMLPaths: the well-known folders under the game folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() {
        Path game = FMLLoader.getGamePath();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
