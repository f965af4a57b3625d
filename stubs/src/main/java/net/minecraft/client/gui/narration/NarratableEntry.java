// Stand-in for Minecraft's NarratableEntry: an element the narrator can read; nothing is narrated, so it has no members.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
