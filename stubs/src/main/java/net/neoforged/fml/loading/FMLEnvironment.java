// Stand-in for FML's FMLEnvironment: the physical side and production flag as constants, read from FMLLoader when first used.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static final Dist dist = FMLLoader.getDist();
    public static final boolean production = FMLLoader.isProduction();

    private FMLEnvironment() {}
}
