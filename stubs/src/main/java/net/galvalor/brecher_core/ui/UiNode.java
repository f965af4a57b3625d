// Stand-in for brecher_core's UiNode: one immutable node of a declarative UI tree: its kind, key, modifier, children and payload.
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;

import java.util.List;

public final class UiNode {
    public enum Kind {
        PAGE, COLUMN, ROW, TOOLBAR, FLOW, STACK, SECTION, PANEL, FORM, FORM_FIELD, SCROLL, AUTO_GRID, ADAPTIVE, VIRTUAL_LIST,
        TEXT, HEADING, WRAPPED_TEXT, BADGE, BUTTON, ACTION_SURFACE, CHECKBOX, TOGGLE, SELECT, NUMBER_FIELD, TEXT_FIELD,
        ITEM_SLOT, IMAGE, MENU_CANVAS, SPACER, FLEX_SPACER, INDETERMINATE_METER
    }

    private final Kind kind;
    private final UiKey key;
    private final UiModifier modifier;
    private final List<UiNode> children;
    private final UiNodePayload payload;

    public UiNode(Kind kind, UiKey key, UiModifier modifier, List<UiNode> children, UiNodePayload payload) {
        this.kind = kind;
        this.key = key;
        this.modifier = modifier;
        this.children = List.copyOf(children);
        this.payload = payload;
    }

    public Kind kind() { return kind; }

    public UiKey key() { return key; }

    public UiModifier modifier() { return modifier; }

    public List<UiNode> children() { return children; }

    public UiNodePayload payload() { return payload; }

    /** This node with the given modifier in place of its own. */
    public UiNode withModifier(UiModifier modifier) { return new UiNode(kind, key, modifier, children, payload); }

    public UiNode controlSize(UiControlSize size) { return withModifier(modifier.toBuilder().controlSize(size).build()); }

    public UiNode size(UiSizeConstraints size) { return withModifier(modifier.toBuilder().size(size).build()); }

    public UiNode grow() { return size(UiSizeConstraints.grow(1f)); }

    public UiNode align(UiAlignment.Horizontal horizontal, UiAlignment.Vertical vertical) {
        return withModifier(modifier.toBuilder().align(horizontal, vertical).build());
    }

    public UiNode tooltip(Component text) { return withModifier(modifier.toBuilder().tooltip(UiTooltip.of(text)).build()); }

    public UiNode tooltip(String text) { return tooltip(Component.literal(text)); }

    public Builder toBuilder() { return new Builder(this); }

    public static final class Builder {
        private final UiNode from;
        private UiKey key;
        private UiModifier modifier;

        private Builder(UiNode from) {
            this.from = from;
            this.key = from.key;
            this.modifier = from.modifier;
        }

        public Builder key(UiKey key) { this.key = key; return this; }

        public Builder modifier(UiModifier modifier) { this.modifier = modifier; return this; }

        public UiNode build() { return new UiNode(from.kind, key, modifier, from.children, from.payload); }
    }
}
