// Stand-in for NeoForge's RegisterMenuScreensEvent: on the mod bus at client start, mods say which screen opens for each of their menu types.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterMenuScreensEvent extends Event implements IModBusEvent {
    /** (U is bounded by Screen only, as in the stand-in's ScreenConstructor: javac cannot infer the mod's lambdas against the intersection bound.) */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <M extends AbstractContainerMenu, U extends Screen> void register(MenuType<? extends M> menuType, MenuScreens.ScreenConstructor<M, U> screenConstructor) {
        MenuScreens.register((MenuType) menuType, (MenuScreens.ScreenConstructor) screenConstructor);
    }
}
