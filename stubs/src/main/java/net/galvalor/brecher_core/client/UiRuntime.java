// Stand-in for brecher_core's screen runtime (shared by its screens): builds the tree through the mod's build function, keeps modals, and lays the tree out
// top-down as Minecraft widgets (buttons, text fields) and drawn text/items; a select is one button per option, a checkbox or toggle a button that flips.
package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.UiAdaptiveArrangement;
import net.galvalor.brecher_core.ui.UiNode;
import net.galvalor.brecher_core.ui.UiNodePayload;
import net.galvalor.brecher_core.ui.UiOption;
import net.galvalor.brecher_core.ui.screen.UiController;
import net.galvalor.brecher_core.ui.screen.UiModalSpec;
import net.galvalor.brecher_core.ui.screen.UiWindowChrome;
import net.galvalor.brecher_core.ui.screen.UiWindowSpec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Function;

final class UiRuntime implements UiController {
    private static final int GAP = 4;
    private static final int LINE = 10;
    private static final int CONTROL_HEIGHT = 16;

    /** What the runtime needs from the screen it runs in. */
    interface Host {
        Font font();

        int width();

        int height();

        void clearWidgets();

        void addWidget(AbstractWidget widget);

        /** Where the menu's slots go (x, y); called with null when the tree has no menu canvas. */
        void canvasAt(int[] origin);

        void closeScreen();
    }

    private record Placed(int x, int y, Component text) {}

    private record PlacedItem(int x, int y, ItemStack stack) {}

    private final Component title;
    private final Function<UiController, UiNode> build;
    private final UiWindowSpec window;
    private final Host host;
    private final Deque<Modal> modals = new ArrayDeque<>();
    private final List<Placed> text = new ArrayList<>();
    private final List<PlacedItem> items = new ArrayList<>();
    private boolean dirty = true;
    private boolean opened;
    private int[] canvas;

    UiRuntime(Component title, Function<UiController, UiNode> build, UiWindowSpec window, Host host) {
        this.title = title;
        this.build = build;
        this.window = window;
        this.host = host;
    }

    private final class Modal implements UiController {
        private final UiModalSpec spec;

        Modal(UiModalSpec spec) { this.spec = spec; }

        @Override
        public void invalidate() { UiRuntime.this.invalidate(); }

        @Override
        public void close() { UiRuntime.this.close(); }

        @Override
        public void openModal(UiModalSpec modal) { UiRuntime.this.openModal(modal); }

        @Override
        public void dismissModal() {
            modals.remove(this);
            dirty = true;
        }
    }

    @Override
    public void invalidate() { dirty = true; }

    @Override
    public void close() { host.closeScreen(); }

    @Override
    public void openModal(UiModalSpec modal) {
        modals.push(new Modal(modal));
        dirty = true;
    }

    @Override
    public void dismissModal() {
        if (!modals.isEmpty()) modals.pop();
        dirty = true;
    }

    boolean isDirty() { return dirty; }

    void rebuildIfDirty() {
        if (dirty) rebuild();
    }

    /** The screen's init: runs onOpen the first time only, then builds the tree. */
    void init(Runnable onOpen) {
        if (!opened) {
            opened = true;
            onOpen.run();
        }
        rebuild();
    }

    /** Rebuilds a dirty tree while screen is the one minecraft shows. */
    void refreshIfShown(Minecraft minecraft, Screen screen) {
        if (minecraft != null && minecraft.screen == screen) rebuildIfDirty();
    }

    /** Builds the top modal's tree (or the screen's when no modal is open) and lays it out in its window. */
    void rebuild() {
        dirty = false;
        host.clearWidgets();
        text.clear();
        items.clear();
        canvas = null;
        Modal modal = modals.peek();
        UiWindowSpec spec = modal != null && modal.spec.window() != null ? modal.spec.window() : window;
        int width = Math.min(host.width() - 16, spec == null ? 320 : Math.min(spec.preferredWidth(), spec.maximumWidth()));
        int x = (host.width() - width) / 2;
        int y = 8;
        UiWindowChrome chrome = spec == null ? UiWindowChrome.TITLE : spec.chrome();
        if (modal != null) {
            text.add(new Placed(x, y, modal.spec.title()));
            y += LINE + GAP;
        } else if (chrome == UiWindowChrome.TITLE_CLOSE) {
            addButton(x + width - 14, y - 4, 14, Component.literal("X"), true, this::close);
            y += LINE + GAP;
        }
        UiNode tree = modal != null ? modal.spec.build().apply(modal) : build.apply(this);
        layout(tree, x, y, width, true);
        host.canvasAt(canvas);
    }

    void render(GuiGraphics graphics) {
        for (Placed placed : text) graphics.drawString(host.font(), placed.text(), placed.x(), placed.y(), 0xFFFFFF, false);
        for (PlacedItem item : items) {
            graphics.renderItem(item.stack(), item.x(), item.y());
            graphics.renderItemDecorations(host.font(), item.stack(), item.x(), item.y());
        }
    }

    Component title() { return title; }

    // --- layout: returns the height used

    private int layout(UiNode node, int x, int y, int width, boolean enabled) {
        boolean on = enabled && node.modifier().enabled();
        UiNodePayload payload = node.payload();
        switch (node.kind()) {
            case TEXT, HEADING -> {
                text.add(new Placed(x, y, ((UiNodePayload.Text) payload).text()));
                return LINE;
            }
            case WRAPPED_TEXT -> {
                int lineY = y;
                for (FormattedCharSequence line : host.font().split(((UiNodePayload.Text) payload).text(), Math.max(width, 60))) {
                    text.add(new Placed(x, lineY, Component.literal(line.text())));
                    lineY += LINE;
                }
                return lineY - y;
            }
            case BADGE -> {
                text.add(new Placed(x, y, badgeText((UiNodePayload.Badge) payload)));
                return LINE;
            }
            case INDETERMINATE_METER -> {
                text.add(new Placed(x, y, Component.literal("...")));
                return LINE;
            }
            case BUTTON -> {
                UiNodePayload.Button button = (UiNodePayload.Button) payload;
                addButton(x, y, measure(node, width), button.label(), on, button.onPress(), node);
                return CONTROL_HEIGHT + 2;
            }
            case ACTION_SURFACE -> {
                addButton(x, y, measure(node, width), Component.literal(label(node)), on, ((UiNodePayload.Action) payload).onPress(), node);
                return CONTROL_HEIGHT + 2;
            }
            case CHECKBOX, TOGGLE -> {
                UiNodePayload.Toggle toggle = (UiNodePayload.Toggle) payload;
                addButton(x, y, measure(node, width), toggleLabel(toggle), on, () -> toggle.onChange().accept(!toggle.value()), node);
                return CONTROL_HEIGHT + 2;
            }
            case SELECT -> {
                UiNodePayload.Select select = (UiNodePayload.Select) payload;
                int optionX = x;
                int optionY = y;
                for (UiOption option : select.options()) {
                    Component label = optionLabel(select, option);
                    int optionWidth = host.font().width(label) + 12;
                    if (optionX > x && optionX + optionWidth > x + width) {
                        optionX = x;
                        optionY += CONTROL_HEIGHT + 2;
                    }
                    addButton(optionX, optionY, optionWidth, label, on, () -> {
                        if (!option.id().equals(select.selected())) select.onChange().accept(option.id());
                    }, node);
                    optionX += optionWidth + GAP;
                }
                return optionY - y + CONTROL_HEIGHT + 2;
            }
            case NUMBER_FIELD -> {
                UiNodePayload.NumberField field = (UiNodePayload.NumberField) payload;
                EditBox box = addField(x, y, measure(node, width), format(field.value()), on, null);
                box.setResponder(value -> {
                    try {
                        double next = field.range().clamp(Double.parseDouble(value.trim()));
                        if (next != field.value()) field.onChange().accept(next);
                    } catch (NumberFormatException notANumber) {
                        // Not a number (yet): nothing changes.
                    }
                });
                return CONTROL_HEIGHT + 2;
            }
            case TEXT_FIELD -> {
                UiNodePayload.TextField field = (UiNodePayload.TextField) payload;
                EditBox box = addField(x, y, measure(node, width), field.value(), on, field.placeholder());
                box.setResponder(value -> {
                    if (!value.equals(field.value())) field.onChange().accept(value);
                });
                return CONTROL_HEIGHT + 2;
            }
            case ITEM_SLOT -> {
                items.add(new PlacedItem(x, y, ((UiNodePayload.ItemSlot) payload).stack()));
                return 18;
            }
            case IMAGE -> {
                return ((UiNodePayload.Image) payload).height();
            }
            case MENU_CANVAS -> {
                canvas = new int[] {x, y};
                return ((UiNodePayload.MenuCanvas) payload).height();
            }
            case SPACER -> {
                return ((UiNodePayload.Spacer) payload).height();
            }
            case FLEX_SPACER -> {
                return 0;
            }
            case ROW, TOOLBAR, FLOW -> {
                return layoutRow(node.children(), x, y, width, on, null);
            }
            case FORM_FIELD -> {
                return layoutRow(node.children(), x, y, width, on, ((UiNodePayload.FormField) payload).label());
            }
            case ADAPTIVE -> {
                UiAdaptiveArrangement arrangement = ((UiNodePayload.Adaptive) payload).spec().arrangementFor(width);
                return arrangement.horizontal() ? layoutRow(node.children(), x, y, width, on, null) : layoutColumn(node.children(), x, y, width, on);
            }
            case AUTO_GRID -> {
                return layoutGrid(node.children(), ((UiNodePayload.Grid) payload).minCellWidth(), x, y, width, on);
            }
            case VIRTUAL_LIST -> {
                return layoutColumn(((UiNodePayload.VirtualList) payload).spec().rows(), x, y, width, on);
            }
            default -> {
                return layoutColumn(node.children(), x, y, width, on);
            }
        }
    }

    private int layoutColumn(List<UiNode> children, int x, int y, int width, boolean enabled) {
        int top = y;
        for (UiNode child : children) {
            int height = layout(child, x, y, width, enabled);
            if (height > 0) y += height + 2;
        }
        return Math.max(0, y - top - 2);
    }

    /** Children left to right, wrapping to a new line when the next one would not fit. */
    private int layoutRow(List<UiNode> children, int x, int y, int width, boolean enabled, Component label) {
        int cursor = x;
        int top = y;
        int lineHeight = 0;
        if (label != null) {
            text.add(new Placed(x, y, label));
            cursor += host.font().width(label) + GAP;
            lineHeight = LINE;
        }
        for (UiNode child : children) {
            int childWidth = Math.min(width, measure(child, width));
            if (cursor > x && cursor + childWidth > x + width) {
                y += lineHeight + 2;
                cursor = x;
                lineHeight = 0;
            }
            lineHeight = Math.max(lineHeight, layout(child, cursor, y, childWidth, enabled));
            if (childWidth > 0) cursor += childWidth + GAP;
        }
        return y - top + lineHeight;
    }

    private int layoutGrid(List<UiNode> cells, int minCellWidth, int x, int y, int width, boolean enabled) {
        int columns = Math.max(1, width / Math.max(1, minCellWidth + GAP));
        int cellWidth = width / columns;
        int top = y;
        for (int start = 0; start < cells.size(); start += columns) {
            int rowHeight = 0;
            for (int column = 0; column < columns && start + column < cells.size(); column++) {
                rowHeight = Math.max(rowHeight, layout(cells.get(start + column), x + column * cellWidth, y, cellWidth - GAP, enabled));
            }
            y += rowHeight + 2;
        }
        return Math.max(0, y - top - 2);
    }

    /** How wide a node wants to be in a row. */
    private int measure(UiNode node, int available) {
        Font font = host.font();
        UiNodePayload payload = node.payload();
        int width = switch (node.kind()) {
            case TEXT, HEADING, WRAPPED_TEXT -> font.width(((UiNodePayload.Text) payload).text());
            case BADGE -> font.width(badgeText((UiNodePayload.Badge) payload));
            case INDETERMINATE_METER -> font.width("...");
            case BUTTON -> font.width(((UiNodePayload.Button) payload).label()) + 12;
            case ACTION_SURFACE -> font.width(label(node)) + 12;
            case CHECKBOX, TOGGLE -> font.width(toggleLabel((UiNodePayload.Toggle) payload)) + 12;
            case SELECT -> {
                UiNodePayload.Select select = (UiNodePayload.Select) payload;
                int sum = 0;
                for (UiOption option : select.options()) sum += font.width(optionLabel(select, option)) + 12 + GAP;
                yield sum;
            }
            case NUMBER_FIELD -> 48;
            case TEXT_FIELD -> 160;
            case ITEM_SLOT -> 18;
            case IMAGE -> ((UiNodePayload.Image) payload).width();
            case MENU_CANVAS -> ((UiNodePayload.MenuCanvas) payload).width();
            case SPACER -> ((UiNodePayload.Spacer) payload).width();
            case FLEX_SPACER -> 0;
            case ROW, TOOLBAR, FLOW, FORM_FIELD -> {
                int sum = payload instanceof UiNodePayload.FormField field ? font.width(field.label()) + GAP : 0;
                for (UiNode child : node.children()) sum += measure(child, available) + GAP;
                yield sum;
            }
            case AUTO_GRID, ADAPTIVE -> available;
            default -> {
                int max = 0;
                List<UiNode> children = payload instanceof UiNodePayload.VirtualList list ? list.spec().rows() : node.children();
                for (UiNode child : children) max = Math.max(max, measure(child, available));
                yield max;
            }
        };
        return Math.min(width, available);
    }

    private void addButton(int x, int y, int width, Component label, boolean enabled, Runnable onPress) { addButton(x, y, width, label, enabled, onPress, null); }

    private void addButton(int x, int y, int width, Component label, boolean enabled, Runnable onPress, UiNode node) {
        Button button = Button.builder(label, pressed -> onPress.run()).bounds(x, y, Math.max(width, 8), CONTROL_HEIGHT).build();
        button.active = enabled;
        if (node != null && !node.modifier().tooltip().isEmpty()) button.setTooltip(Tooltip.create(node.modifier().tooltip().lines().get(0)));
        host.addWidget(button);
    }

    private EditBox addField(int x, int y, int width, String value, boolean enabled, Component hint) {
        EditBox box = new EditBox(host.font(), x, y, width, CONTROL_HEIGHT, Component.empty());
        box.setMaxLength(256);
        box.setValue(value);
        box.setEditable(enabled);
        box.active = enabled;
        if (hint != null) box.setHint(hint);
        host.addWidget(box);
        return box;
    }

    private static Component badgeText(UiNodePayload.Badge badge) { return Component.literal("«" + badge.text().getString() + "»"); }

    private static Component toggleLabel(UiNodePayload.Toggle toggle) {
        return Component.literal((toggle.value() ? "[x] " : "[ ] ") + toggle.label().getString());
    }

    private static Component optionLabel(UiNodePayload.Select select, UiOption option) {
        return Component.literal((option.id().equals(select.selected()) ? "(o) " : "( ) ") + option.label().getString());
    }

    private static String format(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** The text of a node's subtree (item slots by item name), for labelling clickable surfaces. */
    private static String label(UiNode node) {
        List<String> parts = new ArrayList<>();
        collectLabel(node, parts);
        return String.join(" ", parts);
    }

    private static void collectLabel(UiNode node, List<String> into) {
        switch (node.payload()) {
            case UiNodePayload.Text text -> into.add(text.text().getString());
            case UiNodePayload.Badge badge -> into.add(badge.text().getString());
            case UiNodePayload.ItemSlot slot -> {
                if (!slot.stack().isEmpty()) into.add(slot.stack().getHoverName().getString());
            }
            default -> { }
        }
        for (UiNode child : node.children()) collectLabel(child, into);
    }
}
