/*
 * Fabric-backed platform queries and actions. It reports loader facts such as the environment, the
 * config directory and mod versions, and opens the gym config, gym controller, reward dispenser
 * and league shop menus with extra opening data that the client reads when it builds the matching
 * screen. It reads trainer persistent data either from the native entity or from an attached
 * component, creates trainer entities and text displays, and updates text display contents.
 */
package net.galvalor.brecher_trainers.platform;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Display;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityRef;
import net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity;
import net.galvalor.brecher_trainers.data.FabricComponentRegistry;
import net.galvalor.brecher_trainers.entity.BrecherTrainerEntity;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.util.PermissionHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Fabric implementation of IPlatformHelper.
 */
public class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public Path getConfigDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public String getModVersion(String modId) {
        // When the mod is not loaded, the empty optional falls through to the literal "Unknown"
        // instead of throwing.
        return FabricLoader.getInstance()
            .getModContainer(modId)
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("Unknown");
    }

    @Override
    public void openGymConfigMenu(ServerPlayer player, BlockPos pos) {
        // The extended factory lets the server write extra opening data for the client alongside
        // the menu id, here the block position.
        player.openMenu(new ExtendedScreenHandlerFactory<BlockPos>() {
            @Override
            public BlockPos getScreenOpeningData(ServerPlayer p) {
                // The client receives this position so that it can build the same menu for the
                // same block.
                return pos;
            }

            @Override
            public Component getDisplayName() {
                return Component.translatable("gui.brecher_trainers.gym_config.title");
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return new GymConfigMenu(id, inv, pos);
            }
        });
    }

    @Override
    public void openGymControllerMenu(ServerPlayer player, MenuProvider controller, BlockPos pos) {
        // The controller supplies the title and the menu, and this wrapper only adds the position
        // as opening data.
        player.openMenu(new ExtendedScreenHandlerFactory<BlockPos>() {
            @Override
            public BlockPos getScreenOpeningData(ServerPlayer p) {
                return pos;
            }

            @Override
            public Component getDisplayName() {
                return controller.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return controller.createMenu(id, inv, p);
            }
        });
    }

    @Override
    public void openGymRewardDispenserMenu(ServerPlayer player, MenuProvider dispenser, BlockPos pos) {
        // The opening data combines the position, an owner flag and the dispenser's own state, so
        // the client screen can decide what the viewing player may change.
        player.openMenu(new ExtendedScreenHandlerFactory<GymRewardDispenserMenu.OpenData>() {
            @Override
            public GymRewardDispenserMenu.OpenData getScreenOpeningData(ServerPlayer p) {
                // The flag is true only when the provider is a reward dispenser block entity and
                // the viewing player passes the owner-or-operator check.
                boolean isOwner = dispenser instanceof net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity reward
                        && PermissionHelper.isOwnerOrOp(p, reward);
                // The same provider is passed as the block entity whose state fills the opening
                // data.
                return GymRewardDispenserMenu.OpenData.from(
                        pos,
                        isOwner,
                        (net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity) dispenser
                );
            }

            @Override
            public Component getDisplayName() {
                return dispenser.getDisplayName();
            }

            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                return dispenser.createMenu(id, inv, p);
            }
        });
    }

    @Override
    public void openLeagueShopMenu(ServerPlayer player, int entityId) {
        // The id is looked up in the player's current level, so an entity in another dimension is
        // not found.
        var entity = player.level().getEntity(entityId);
        // A missing entity, or one that is not a league vendor, opens no menu and gives no
        // feedback.
        if (entity instanceof LeagueVendorEntity vendor) {
            player.openMenu(new ExtendedScreenHandlerFactory<Integer>() {
                @Override
                public Integer getScreenOpeningData(ServerPlayer p) {
                    // The entity id is sent to the client so that its menu can locate the same
                    // vendor.
                    return entityId;
                }

                @Override
                public Component getDisplayName() {
                    return Component.literal(vendor.getVendorName());
                }

                @Override
                public AbstractContainerMenu createMenu(int id, Inventory inv, Player p) {
                    return new LeagueShopMenu(id, inv, vendor);
                }
            });
        }
    }

    @Override
    public CompoundTag getEntityPersistentData(TrainerEntityRef trainer) {
        // Native trainers keep their own persistent tag, while any other trainer reference reads
        // the tag from a data component attached to its mob.
        if (trainer instanceof BrecherTrainerEntity nativeTrainer) {
            return nativeTrainer.trainerPersistentData();
        }
        return FabricComponentRegistry.TRAINER_PERSISTENT_DATA.get(trainer.asMob()).getTag();
    }

    @Override
    public @Nullable TrainerEntityRef createTrainerEntity(Level level) {
        // The registered entity type may fail to create an entity, and the instanceof check then
        // turns that null into a null result.
        Entity entity = ModRegistries.BRECHER_TRAINER_ENTITY.get().create(level);
        return entity instanceof BrecherTrainerEntity trainer ? trainer : null;
    }

    @Override
    public @Nullable Entity createTextDisplay(ServerLevel level, double x, double y, double z, Component text) {
        // The display is only constructed and positioned here and is not added to the level, so
        // the caller must spawn it to make it visible.
        Display.TextDisplay textDisplay = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        textDisplay.setPos(x, y, z);
        textDisplay.setText(text);
        // Centre billboarding keeps the text turned towards each viewer from any angle.
        textDisplay.setBillboardConstraints(Display.BillboardConstraints.CENTER);
        return textDisplay;
    }

    @Override
    public void updateTextDisplay(Entity entity, Component text) {
        // Entities that are not text displays are left unchanged.
        if (entity instanceof Display.TextDisplay textDisplay) {
            textDisplay.setText(text);
        }
    }
}
