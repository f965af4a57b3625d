// Stand-in for Minecraft's ItemInHandRenderer: draws held items (nothing is drawn).
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
