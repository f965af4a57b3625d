// Stand-in for brecher_core's UiScreenFactory: opens a declarative screen over the current one (closing it returns there).
package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class UiScreenFactory {
    private static Screen coveredScreen;

    private UiScreenFactory() {}

    public static void open(UiScreenSpec spec) {
        Minecraft minecraft = Minecraft.getInstance();
        Screen parent = minecraft.screen;
        coveredScreen = parent;
        try {
            minecraft.setScreen(new DeclarativeScreen(spec, parent));
        } finally {
            coveredScreen = null;
        }
    }

    /** True while a screen is being opened over this one (so it is covered, not closed). */
    static boolean isOpeningOver(Screen screen) { return screen != null && coveredScreen == screen; }
}
