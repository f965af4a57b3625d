// Stand-in for brecher_core's Ui: the factory of declarative UI nodes (layout containers, text, controls that call back into the mod, items, images, the menu canvas).
package net.galvalor.brecher_core.ui;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import java.util.List;
import java.util.function.Consumer;

public final class Ui {
    private static final UiNodePayload NONE = new UiNodePayload.None();

    private Ui() {}

    private static UiNode node(UiNode.Kind kind, UiKey key, UiNodePayload payload, UiNode... children) {
        return new UiNode(kind, key, UiModifier.NONE, List.of(children), payload);
    }

    private static UiNode container(UiNode.Kind kind, UiNode... children) { return node(kind, null, NONE, children); }

    // --- layout

    public static UiNode page(UiNode header, UiNode body) { return container(UiNode.Kind.PAGE, header, body); }

    public static UiNode page(UiNode header, UiNode body, UiNode footer) { return container(UiNode.Kind.PAGE, header, body, footer); }

    public static UiNode column(UiNode... children) { return container(UiNode.Kind.COLUMN, children); }

    public static UiNode row(UiNode... children) { return container(UiNode.Kind.ROW, children); }

    public static UiNode toolbar(UiNode... children) { return container(UiNode.Kind.TOOLBAR, children); }

    public static UiNode flow(UiNode... children) { return container(UiNode.Kind.FLOW, children); }

    public static UiNode stack(UiNode... children) { return container(UiNode.Kind.STACK, children); }

    public static UiNode section(UiNode... children) { return container(UiNode.Kind.SECTION, children); }

    public static UiNode panel(UiNode... children) { return container(UiNode.Kind.PANEL, children); }

    public static UiNode form(UiNode... fields) { return container(UiNode.Kind.FORM, fields); }

    public static UiNode formField(String label, UiNode control) {
        return node(UiNode.Kind.FORM_FIELD, null, new UiNodePayload.FormField(Component.literal(label)), control);
    }

    public static UiNode scroll(UiKey key, UiNode content) { return node(UiNode.Kind.SCROLL, key, NONE, content); }

    public static UiNode autoGrid(int minCellWidth, UiNode... cells) { return node(UiNode.Kind.AUTO_GRID, null, new UiNodePayload.Grid(minCellWidth), cells); }

    public static UiNode adaptive(UiAdaptiveSpec spec, UiNode... children) { return node(UiNode.Kind.ADAPTIVE, null, new UiNodePayload.Adaptive(spec), children); }

    public static <T> UiNode virtualList(UiKey key, UiVirtualListSpec<T> spec) { return node(UiNode.Kind.VIRTUAL_LIST, key, new UiNodePayload.VirtualList(spec)); }

    public static UiNode spacer(int width, int height) { return node(UiNode.Kind.SPACER, null, new UiNodePayload.Spacer(width, height)); }

    public static UiNode flexSpacer() { return container(UiNode.Kind.FLEX_SPACER).withModifier(UiModifier.builder().size(UiSizeConstraints.grow(1f)).build()); }

    // --- text

    public static UiNode text(String text) { return text(Component.literal(text)); }

    public static UiNode text(Component text) { return node(UiNode.Kind.TEXT, null, new UiNodePayload.Text(text)); }

    public static UiNode heading(String text) { return heading(Component.literal(text)); }

    public static UiNode heading(Component text) { return node(UiNode.Kind.HEADING, null, new UiNodePayload.Text(text)); }

    public static UiNode wrappedText(String text) { return wrappedText(Component.literal(text)); }

    public static UiNode wrappedText(Component text) { return node(UiNode.Kind.WRAPPED_TEXT, null, new UiNodePayload.Text(text)); }

    public static UiNode badge(String text, UiTone tone) { return badge(Component.literal(text), tone); }

    public static UiNode badge(Component text, UiTone tone) { return node(UiNode.Kind.BADGE, null, new UiNodePayload.Badge(text, tone)); }

    public static UiNode indeterminateMeter() { return container(UiNode.Kind.INDETERMINATE_METER); }

    // --- controls

    public static UiNode button(UiKey key, String label, Runnable onPress) { return button(key, Component.literal(label), onPress); }

    public static UiNode button(UiKey key, Component label, Runnable onPress) { return node(UiNode.Kind.BUTTON, key, new UiNodePayload.Button(label, onPress)); }

    public static UiNode actionSurface(UiKey key, Runnable onPress, UiNode... content) {
        return node(UiNode.Kind.ACTION_SURFACE, key, new UiNodePayload.Action(onPress), content);
    }

    public static UiNode checkbox(UiKey key, String label, boolean checked, Consumer<Boolean> onChange) {
        return node(UiNode.Kind.CHECKBOX, key, new UiNodePayload.Toggle(Component.literal(label), checked, onChange));
    }

    public static UiNode toggle(UiKey key, String label, boolean on, Consumer<Boolean> onChange) {
        return node(UiNode.Kind.TOGGLE, key, new UiNodePayload.Toggle(Component.literal(label), on, onChange));
    }

    public static UiNode select(UiKey key, List<UiOption> options, String selected, Consumer<String> onChange) {
        return node(UiNode.Kind.SELECT, key, new UiNodePayload.Select(options, selected, onChange));
    }

    public static UiNode numberField(UiKey key, double value, UiNumberRange range, Consumer<Double> onChange) {
        return node(UiNode.Kind.NUMBER_FIELD, key, new UiNodePayload.NumberField(value, range, onChange));
    }

    public static UiNode textField(UiKey key, String value, String placeholder, Consumer<String> onChange) {
        return node(UiNode.Kind.TEXT_FIELD, key, new UiNodePayload.TextField(value, Component.literal(placeholder), onChange));
    }

    // --- items, images, menu slots

    public static UiNode itemSlot(ItemStack stack) { return itemSlot(stack, UiItemTooltipPolicy.VANILLA, UiTooltip.EMPTY); }

    public static UiNode itemSlot(ItemStack stack, UiItemTooltipPolicy policy, UiTooltip tooltip) {
        return node(UiNode.Kind.ITEM_SLOT, null, new UiNodePayload.ItemSlot(stack, policy, tooltip));
    }

    public static UiNode imageRegion(ResourceLocation texture, int width, int height, int u, int v, int regionWidth, int regionHeight, UiNodePayload.ImageScale scale) {
        return node(UiNode.Kind.IMAGE, null, new UiNodePayload.Image(texture, width, height, u, v, regionWidth, regionHeight, scale));
    }

    public static UiNode menuCanvas(UiKey key, int width, int height) { return node(UiNode.Kind.MENU_CANVAS, key, new UiNodePayload.MenuCanvas(width, height)); }
}
