package net.galvalor.brecher_trainers.platform;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_8113;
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
        return FabricLoader.getInstance()
            .getModContainer(modId)
            .map(c -> c.getMetadata().getVersion().getFriendlyString())
            .orElse("Unknown");
    }

    @Override
    public void openGymConfigMenu(class_3222 player, class_2338 pos) {
        // The extended factory sends pos to the client with the open request, so the client-side
        // menu knows which block it belongs to.
        player.method_17355(new ExtendedScreenHandlerFactory<class_2338>() {
            @Override
            public class_2338 getScreenOpeningData(class_3222 p) {
                return pos;
            }

            @Override
            public class_2561 method_5476() {
                return class_2561.method_43471("gui.brecher_trainers.gym_config.title");
            }

            @Override
            public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                return new GymConfigMenu(id, inv, pos);
            }
        });
    }

    @Override
    public void openGymControllerMenu(class_3222 player, class_3908 controller, class_2338 pos) {
        // Title and menu come from the controller. Only the position is added as opening data.
        player.method_17355(new ExtendedScreenHandlerFactory<class_2338>() {
            @Override
            public class_2338 getScreenOpeningData(class_3222 p) {
                return pos;
            }

            @Override
            public class_2561 method_5476() {
                return controller.method_5476();
            }

            @Override
            public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                return controller.createMenu(id, inv, p);
            }
        });
    }

    @Override
    public void openGymRewardDispenserMenu(class_3222 player, class_3908 dispenser, class_2338 pos) {
        player.method_17355(new ExtendedScreenHandlerFactory<GymRewardDispenserMenu.OpenData>() {
            @Override
            public GymRewardDispenserMenu.OpenData getScreenOpeningData(class_3222 p) {
                // The owner flag is worked out on the server for the player opening the menu, so
                // each viewer gets their own value.
                boolean isOwner = dispenser instanceof net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity reward
                        && PermissionHelper.isOwnerOrOp(p, reward);
                // Precondition: dispenser must be a GymRewardDispenserBlockEntity. This cast runs
                // whatever isOwner is, and any other type fails it.
                return GymRewardDispenserMenu.OpenData.from(
                        pos,
                        isOwner,
                        (net.galvalor.brecher_trainers.block.entity.GymRewardDispenserBlockEntity) dispenser
                );
            }

            @Override
            public class_2561 method_5476() {
                return dispenser.method_5476();
            }

            @Override
            public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                return dispenser.createMenu(id, inv, p);
            }
        });
    }

    @Override
    public void openLeagueShopMenu(class_3222 player, int entityId) {
        // The id is looked up only in the player's current level. An id from another level, or of
        // a removed entity, resolves to nothing.
        var entity = player.method_37908().method_8469(entityId);
        // Anything other than a LeagueVendorEntity opens no menu and reports no error.
        if (entity instanceof LeagueVendorEntity vendor) {
            player.method_17355(new ExtendedScreenHandlerFactory<Integer>() {
                @Override
                public Integer getScreenOpeningData(class_3222 p) {
                    // The entity id is the opening data sent to the client.
                    return entityId;
                }

                @Override
                public class_2561 method_5476() {
                    return class_2561.method_43470(vendor.getVendorName());
                }

                @Override
                public class_1703 createMenu(int id, class_1661 inv, class_1657 p) {
                    return new LeagueShopMenu(id, inv, vendor);
                }
            });
        }
    }

    @Override
    public class_2487 getEntityPersistentData(TrainerEntityRef trainer) {
        // Native trainers keep their own tag, and all other mobs use the attached component.
        // Callers read and write the returned tag in place.
        if (trainer instanceof BrecherTrainerEntity nativeTrainer) {
            return nativeTrainer.trainerPersistentData();
        }
        return FabricComponentRegistry.TRAINER_PERSISTENT_DATA.get(trainer.asMob()).getTag();
    }

    @Override
    public @Nullable TrainerEntityRef createTrainerEntity(class_1937 level) {
        class_1297 entity = ModRegistries.BRECHER_TRAINER_ENTITY.get().method_5883(level);
        // A null result, or one that is not a BrecherTrainerEntity, yields null.
        return entity instanceof BrecherTrainerEntity trainer ? trainer : null;
    }

    @Override
    public @Nullable class_1297 createTextDisplay(class_3218 level, double x, double y, double z, class_2561 text) {
        // The entity is only built and configured here. This method never adds it to the level.
        class_8113.class_8123 textDisplay = new class_8113.class_8123(class_1299.field_42457, level);
        textDisplay.method_5814(x, y, z);
        textDisplay.method_48911(text);
        textDisplay.method_48847(class_8113.class_8114.field_42409);
        return textDisplay;
    }

    @Override
    public void updateTextDisplay(class_1297 entity, class_2561 text) {
        // Entities that are not this text display type are ignored without error.
        if (entity instanceof class_8113.class_8123 textDisplay) {
            textDisplay.method_48911(text);
        }
    }
}
