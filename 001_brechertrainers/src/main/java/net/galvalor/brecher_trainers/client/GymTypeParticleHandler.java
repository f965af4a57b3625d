package net.galvalor.brecher_trainers.client;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2390;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.PokemonType;

import org.joml.Vector3f;

/**
 * Emits particles in the type's color above gym spawner blocks that have a type restriction, near
 * the local player.
 */
public final class GymTypeParticleHandler {

    private static final int PARTICLE_RANGE = 16;

    private static final float PARTICLE_SIZE = 1.0f;

    private static int tickCounter = 0;

    private GymTypeParticleHandler() {
    }

    public static void onClientLevelTick(class_1937 level) {
        // Returns unless level.method_8608() holds.
        if (!level.method_8608())
            return;

        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.field_1687 == null)
            return;

        // The counter is static and shared by every level passed in; the scan runs once per 10
        // calls.
        tickCounter++;
        if (tickCounter < 10)
            return;
        tickCounter = 0;

        class_2338 playerPos = mc.field_1724.method_24515();
        class_5819 random = level.field_9229;

        // Each pass scans a 33 x 17 x 33 box, 18,513 positions. Raising PARTICLE_RANGE grows the
        // cost with its square.
        for (int x = -PARTICLE_RANGE; x <= PARTICLE_RANGE; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -PARTICLE_RANGE; z <= PARTICLE_RANGE; z++) {
                    class_2338 checkPos = playerPos.method_10069(x, y, z);
                    class_2680 state = level.method_8320(checkPos);

                    // The cheap block check comes first; only spawner blocks trigger a block
                    // entity lookup.
                    if (!(state.method_26204() instanceof AbstractGymSpawnerBlock))
                        continue;

                    class_2586 be = level.method_8321(checkPos);
                    if (be instanceof GymTrainerSpawnerBlockEntity spawner) {
                        PokemonType type = spawner.getBattleConfig().typeRestriction();

                        if (!type.isAny()) {
                            spawnTypeParticle(level, checkPos, type, random);
                        }
                    }
                }
            }
        }
    }

    private static void spawnTypeParticle(class_1937 level, class_2338 pos, PokemonType type, class_5819 random) {

        int color = type.getColor();
        // Splits 0xRRGGBB into 0..1 channels: 0x3366FF gives r 0.2, g 0.4, b 1.0.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        class_2390 particle = new class_2390(
                new Vector3f(r, g, b),
                PARTICLE_SIZE);

        double offsetX = random.method_43058() - 0.5;
        // The particle starts between 0.5 and 2.0 blocks above the block's base.
        double offsetY = random.method_43058() * 1.5 + 0.5;
        double offsetZ = random.method_43058() - 0.5;

        // One horizontal axis is pushed to ±0.6 from the center, 0.1 outside the block face, so
        // the particle is not hidden inside the block.
        if (random.method_43056()) {
            offsetX = random.method_43056() ? -0.6 : 0.6;
        } else {
            offsetZ = random.method_43056() ? -0.6 : 0.6;
        }

        double x = pos.method_10263() + 0.5 + offsetX;
        double y = pos.method_10264() + offsetY;
        double z = pos.method_10260() + 0.5 + offsetZ;

        // Slight horizontal drift of at most ±0.01 and an upward speed of 0.01 to 0.03.
        double vx = (random.method_43058() - 0.5) * 0.02;
        double vy = random.method_43058() * 0.02 + 0.01;
        double vz = (random.method_43058() - 0.5) * 0.02;

        level.method_8406(particle, x, y, z, vx, vy, vz);
    }
}
