/*
 * On every tenth client level tick, scans a box around the local player for gym spawner blocks. It
 * spans 16 blocks each way horizontally and 8 vertically. For each spawner block entity whose
 * battle config restricts a Pokémon type other than "any", it spawns one dust particle in that
 * type's colour. spawnTypeParticle places the particle just outside one side face of the block and
 * gives it a slow upward drift. The tick counter is static, so all levels share one count.
 */
package net.galvalor.brecher_trainers.client;

import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.util.RandomSource;
import net.galvalor.brecher_trainers.block.AbstractGymSpawnerBlock;
import net.galvalor.brecher_trainers.block.entity.GymTrainerSpawnerBlockEntity;
import net.galvalor.brecher_trainers.config.PokemonType;

import org.joml.Vector3f;

public final class GymTypeParticleHandler {

    /**
     * 16 gives a scan of 33 × 17 × 33 = 18,513 block positions per pass.
     */
    private static final int PARTICLE_RANGE = 16;

    private static final float PARTICLE_SIZE = 1.0f;

    private static int tickCounter = 0;

    private GymTypeParticleHandler() {
    }

    public static void onClientLevelTick(Level level) {
        // Returns unless level.isClientSide() holds.
        if (!level.isClientSide())
            return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null)
            return;

        // The counter runs from 1 to 10, and the scan happens on the tenth call before resetting,
        // so it runs once every ten ticks.
        tickCounter++;
        if (tickCounter < 10)
            return;
        tickCounter = 0;

        BlockPos playerPos = mc.player.blockPosition();
        RandomSource random = level.random;

        for (int x = -PARTICLE_RANGE; x <= PARTICLE_RANGE; x++) {
            for (int y = -8; y <= 8; y++) {
                for (int z = -PARTICLE_RANGE; z <= PARTICLE_RANGE; z++) {
                    BlockPos checkPos = playerPos.offset(x, y, z);
                    BlockState state = level.getBlockState(checkPos);

                    // The block check comes first, so block entities are looked up only for gym
                    // spawner blocks.
                    if (!(state.getBlock() instanceof AbstractGymSpawnerBlock))
                        continue;

                    BlockEntity be = level.getBlockEntity(checkPos);
                    // A spawner block whose block entity is some other type is skipped.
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

    private static void spawnTypeParticle(Level level, BlockPos pos, PokemonType type, RandomSource random) {

        int color = type.getColor();
        // Unpacks 0xRRGGBB into 0 to 1 floats; 0x3366FF gives 0.2, 0.4, 1.0.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        DustParticleOptions particle = new DustParticleOptions(
                new Vector3f(r, g, b),
                PARTICLE_SIZE);

        // Starts inside the block footprint, 0.5 to 2.0 blocks above its base.
        double offsetX = random.nextDouble() - 0.5;
        double offsetY = random.nextDouble() * 1.5 + 0.5;
        double offsetZ = random.nextDouble() - 0.5;

        // Pushes one horizontal axis to ±0.6 from the centre, just past the face at 0.5, so the
        // particle appears on one of the four sides.
        if (random.nextBoolean()) {
            offsetX = random.nextBoolean() ? -0.6 : 0.6;
        } else {
            offsetZ = random.nextBoolean() ? -0.6 : 0.6;
        }

        double x = pos.getX() + 0.5 + offsetX;
        double y = pos.getY() + offsetY;
        double z = pos.getZ() + 0.5 + offsetZ;

        // Horizontal drift stays within ±0.01 per tick, and upward speed falls between 0.01 and
        // 0.03.
        double vx = (random.nextDouble() - 0.5) * 0.02;
        double vy = random.nextDouble() * 0.02 + 0.01;
        double vz = (random.nextDouble() - 0.5) * 0.02;

        level.addParticle(particle, x, y, z, vx, vy, vz);
    }
}
