// Stand-in for NeoForge's GameTestHooks: whether game tests are enabled in this launch (development only, with -Dneoforge.enableGameTest=true).
package net.neoforged.neoforge.gametest;

import net.neoforged.fml.loading.FMLLoader;

public final class GameTestHooks {
    private GameTestHooks() {}

    public static boolean isGametestEnabled() { return !FMLLoader.isProduction() && Boolean.getBoolean("neoforge.enableGameTest"); }
}
