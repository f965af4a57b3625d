package net.galvalor.brecher_trainers.platform;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;

import org.jetbrains.annotations.Nullable;

/**
 * Common-side platform service interface. Covers general platform queries,
 * entity/display factories, menu openers, and persistent data access.
 * Networking is exposed via the separate {@link INetworkService}
 * and per-player data via {@link IPlayerDataService}.
 */
public interface IPlatformHelper {

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    Path getConfigDirectory();

    /**
     * Reports the physical side, so it is true for a client even while its integrated server runs.
     */
    boolean isClient();

    String getModVersion(String modId);

    void openGymConfigMenu(ServerPlayer player, BlockPos gymControllerPos);

    void openGymControllerMenu(ServerPlayer player, MenuProvider controller, BlockPos gymControllerPos);

    void openGymRewardDispenserMenu(ServerPlayer player, MenuProvider dispenser, BlockPos dispenserPos);

    /**
     * The vendor is identified by entity id, and an id that does not resolve to a vendor may open
     * nothing.
     */
    void openLeagueShopMenu(ServerPlayer player, int vendorEntityId);

    /**
     * Access persistent NBT data for a trainer entity.
     */
    CompoundTag getEntityPersistentData(TrainerEntityRef trainer);

    /**
     * Null means no trainer was created, so callers must check before spawning it.
     */
    @Nullable
    TrainerEntityRef createTrainerEntity(Level level);

    /** Creates a text display entity (platform-specific). */
    @Nullable
    Entity createTextDisplay(ServerLevel level, double x, double y, double z,
            Component text);

    /** Updates the text content of a text display entity. */
    void updateTextDisplay(Entity display, Component text);
}
