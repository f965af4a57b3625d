// Stand-in for Minecraft's ChatComponent: the chat box's messages, oldest first.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatComponent {
    private final List<Component> messages = new ArrayList<>();

    public void addMessage(Component message) { messages.add(message); }

    public void clearMessages(boolean clearSentMessages) { messages.clear(); }

    /** Every message added so far (stand-in accessor). */
    public List<Component> messages() { return Collections.unmodifiableList(messages); }
}
