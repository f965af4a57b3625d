// Stand-in for brecher_core's UiMenuScreenFactory: makes the screen for a menu from its spec.
package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.minecraft.world.inventory.AbstractContainerMenu;

public final class UiMenuScreenFactory {
    private UiMenuScreenFactory() {}

    public static <M extends AbstractContainerMenu> DeclarativeMenuScreen<M> create(UiMenuScreenSpec<M> spec) { return new DeclarativeMenuScreen<>(spec); }
}
