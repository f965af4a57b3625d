/*
 * Registers four menu types under the brecher_trainers namespace through one deferred register,
 * and each holder resolves only after MENU_TYPES is registered on the mod event bus.
 * IMenuTypeExtension.create takes a constructor of window id, player inventory and network buffer,
 * so data the server writes when opening a menu reaches the client-side copy.
 */
package net.galvalor.brecher_trainers.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.galvalor.brecher_trainers.menu.GymConfigMenu;
import net.galvalor.brecher_trainers.menu.GymControllerMenu;
import net.galvalor.brecher_trainers.menu.GymRewardDispenserMenu;

/**
 * Mod Menu Types Registry
 */
public class ModMenuTypes {
    
    // Deferred Register for Menu Types
    public static final DeferredRegister<MenuType<?>> MENU_TYPES =
        DeferredRegister.create(Registries.MENU, "brecher_trainers");
    
    /**
     * Sharing the ID gym_controller with the block is fine because menu and block registries are
     * separate.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GymControllerMenu>> GYM_CONTROLLER =
        MENU_TYPES.register("gym_controller", () -> 
            IMenuTypeExtension.create(GymControllerMenu::new));
    
    /**
     * Calling get() before registration finishes throws, so menu opening must wait until then.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<GymRewardDispenserMenu>> GYM_REWARD_DISPENSER =
        MENU_TYPES.register("gym_reward_dispenser", () -> 
            IMenuTypeExtension.create(GymRewardDispenserMenu::new));
    
    public static final DeferredHolder<MenuType<?>, MenuType<net.galvalor.brecher_trainers.menu.LeagueShopMenu>> LEAGUE_SHOP =
        MENU_TYPES.register("league_shop", () -> 
            IMenuTypeExtension.create(net.galvalor.brecher_trainers.menu.LeagueShopMenu::new));
    
    public static final DeferredHolder<MenuType<?>, MenuType<GymConfigMenu>> GYM_CONFIG =
        MENU_TYPES.register("gym_config", () -> 
            IMenuTypeExtension.create(GymConfigMenu::new));  

}
