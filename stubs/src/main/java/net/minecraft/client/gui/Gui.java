// Stand-in for Minecraft's Gui (the in-game HUD): the chat box and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public class Gui {
    private final ChatComponent chat = new ChatComponent();
    private Component overlayMessage;

    public ChatComponent getChat() { return chat; }

    public void setOverlayMessage(Component message, boolean animateColor) { this.overlayMessage = message; }

    /** The action-bar message shown last (stand-in accessor), or null. */
    public Component overlayMessage() { return overlayMessage; }
}
