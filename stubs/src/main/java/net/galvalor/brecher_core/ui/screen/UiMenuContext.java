// Stand-in for brecher_core's context handed to a menu screen's build function: the menu, the player's inventory and the screen's controller.
package net.galvalor.brecher_core.ui.screen;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public record UiMenuContext<M extends AbstractContainerMenu>(M menu, Inventory inventory, UiController controller) {
}
