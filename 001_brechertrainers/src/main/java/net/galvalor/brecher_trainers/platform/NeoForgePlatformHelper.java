/*
 * Implements IPlatformHelper on NeoForge. Loader queries go to ModList, FMLLoader and FMLPaths.
 * The menu openers call ServerPlayer.openMenu with a writer that puts the data the client-side
 * menu needs into the open packet. Trainer data and creation prefer BrecherTrainerEntity, and text
 * displays are vanilla Display.TextDisplay entities.
 */
package net.galvalor.brecher_trainers.platform;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

public class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLLoader.isProduction();
    }

    @Override
    public Path getConfigDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public boolean isClient() {
        // Reports the physical distribution, so an integrated server running inside a client still
        // answers true.
        return FMLLoader.getDist().isClient();
    }

    @Override
    public String getModVersion(String modId) {
        // Returns the literal "Unknown" when no mod container matches the id, rather than null.
        return ModList.get().getModContainerById(modId)
                .map(c -> c.getModInfo().getVersion().toString())
                .orElse("Unknown");
    }

    // ── Menu ──────────────────────────────────────────────────

    @Override
    public void openGymConfigMenu(ServerPlayer player, BlockPos gymControllerPos) {
        // The server builds GymConfigMenu from the position directly, and the writer sends the
        // same BlockPos so the client can build a matching menu.
        player.openMenu(
                new SimpleMenuProvider(
                        (containerId, playerInventory, p) -> new GymConfigMenu(
                                containerId, playerInventory, gymControllerPos),
                        Component.translatable("gui.brecher_trainers.gym_config.title")),
                buf -> buf.writeBlockPos(gymControllerPos));
    }

    @Override
    public void openGymControllerMenu(ServerPlayer player, MenuProvider controller, BlockPos gymControllerPos) {
        player.openMenu(controller, gymControllerPos);
    }

    @Override
    public void openGymRewardDispenserMenu(ServerPlayer player, MenuProvider dispenser, BlockPos dispenserPos) {
        // This is true only when the provider is a GymRewardDispenserBlockEntity and
        // PermissionHelper accepts the player as owner or operator.
        boolean owner = dispenser instanceof GymRewardDispenserBlockEntity reward
                && PermissionHelper.isOwnerOrOp(player, reward);
        // The cast requires the dispenser to be a GymRewardDispenserBlockEntity; any other
        // provider makes the cast fail when the packet is written.
        player.openMenu(
                dispenser,
                buf -> GymRewardDispenserMenu.OpenData.STREAM_CODEC.encode(
                        buf,
                        GymRewardDispenserMenu.OpenData.from(
                                dispenserPos, owner, (GymRewardDispenserBlockEntity) dispenser)));
    }

    @Override
    public void openLeagueShopMenu(ServerPlayer player, int vendorEntityId) {
        // If no entity in the player's level has this id, or it is not a LeagueVendorEntity, no
        // menu opens and nothing is reported.
        net.minecraft.world.entity.Entity entity = player.level().getEntity(vendorEntityId);
        if (entity instanceof LeagueVendorEntity vendor) {
            player.openMenu(
                    new SimpleMenuProvider(
                            (containerId, playerInventory, p) -> new LeagueShopMenu(
                                    containerId, playerInventory, vendor),
                            Component.literal(vendor.getVendorName())),
                    buf -> buf.writeInt(vendorEntityId));
        }
    }

    // ── Entity ───────────────────────────────────────────────

    @Override
    public CompoundTag getEntityPersistentData(TrainerEntityRef trainer) {
        // Native trainers keep their own tag, and any other trainer ref falls back to the mob's
        // NeoForge persistent data.
        if (trainer instanceof BrecherTrainerEntity nativeTrainer) {
            return nativeTrainer.trainerPersistentData();
        }
        return trainer.asMob().getPersistentData();
    }

    @Override
    @Nullable
    public TrainerEntityRef createTrainerEntity(Level level) {
        // Returns null when creation yields nothing or an entity of another class.
        Entity entity = ModRegistries.BRECHER_TRAINER_ENTITY.get().create(level);
        return entity instanceof BrecherTrainerEntity trainer ? trainer : null;
    }

    // ── Text Display ─────────────────────────────────────────

    @Override
    public @Nullable Entity createTextDisplay(ServerLevel level, double x, double y, double z, Component text) {
        // The display is only built and configured, not added to the level, so the caller must
        // spawn it for it to appear.
        Display.TextDisplay display = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        display.setPos(x, y, z);
        display.setText(text);
        display.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        return display;
    }

    @Override
    public void updateTextDisplay(Entity display, Component text) {
        // Entities that are not text displays are ignored silently.
        if (display instanceof Display.TextDisplay textDisplay) {
            textDisplay.setText(text);
        }
    }

}
