// Stand-in for Minecraft's TooltipComponent: an image part of an item tooltip (a bundle's contents, ...).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
