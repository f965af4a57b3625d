// Stand-in for Minecraft's CommonComponents: shared GUI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();
    public static final Component GUI_DONE = Component.translatable("gui.done");

    public static final Component NARRATION_SEPARATOR = Component.literal(". ");

    private CommonComponents() {}

    /** The non-empty components joined with ". " (how screens build what the narrator reads). */
    public static MutableComponent joinForNarration(Component... components) {
        MutableComponent joined = Component.empty();
        for (Component component : components) {
            if (component == null || component.getString().isEmpty()) continue;
            if (!joined.getString().isEmpty()) joined.append(NARRATION_SEPARATOR);
            joined.append(component);
        }
        return joined;
    }
}
