// Stand-in for Minecraft's HoverEvent: the text shown when hovering a chat component.
package net.minecraft.network.chat;

public final class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> getAction() { return action; }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> action) { return this.action == action ? (T) value : null; }

    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
}
