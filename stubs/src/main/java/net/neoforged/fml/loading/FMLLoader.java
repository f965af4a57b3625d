// Stand-in for FML's FMLLoader: what the loader knows about this launch (the physical side, production or development, the game folder).
package net.neoforged.fml.loading;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

public final class FMLLoader {
    private static volatile Dist dist;
    private static volatile boolean production = true;
    private static volatile Path gameDir;

    private FMLLoader() {}

    public static Dist getDist() {
        if (dist == null) throw new IllegalStateException("FML has not been started: no physical side yet");
        return dist;
    }

    public static boolean isProduction() { return production; }

    public static Path getGamePath() {
        if (gameDir == null) throw new IllegalStateException("FML has not been started: no game folder yet");
        return gameDir;
    }

    /**
     * Loader side: what the launch handler decides before any mod class loads. The side cannot
     * change once chosen (FMLEnvironment.dist is read once).
     */
    public static synchronized void setup(Dist side, boolean isProduction, Path gameFolder) {
        if (dist != null && dist != side) throw new IllegalStateException("FML already runs as " + dist + "; cannot switch to " + side);
        dist = side;
        production = isProduction;
        gameDir = gameFolder.toAbsolutePath().normalize();
    }
}
