// Stand-in for brecher_core's DeclarativeMenuScreen: a container screen run from a UiMenuScreenSpec; the menu's slots are drawn where the tree's menu canvas is.
package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.screen.UiMenuContext;
import net.galvalor.brecher_core.ui.screen.UiMenuScreenSpec;
import net.galvalor.brecher_core.ui.screen.UiSlotGroup;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class DeclarativeMenuScreen<M extends AbstractContainerMenu> extends AbstractContainerScreen<M> {
    /** Far off screen: where slots go while the tree shows no menu canvas. */
    private static final int NOWHERE = -10000;

    private final UiMenuScreenSpec<M> spec;
    private final UiRuntime runtime;

    public DeclarativeMenuScreen(UiMenuScreenSpec<M> spec) {
        super(spec.menu(), spec.inventory(), spec.title());
        this.spec = spec;
        this.runtime = new UiRuntime(spec.title(), controller -> spec.build().apply(new UiMenuContext<>(spec.menu(), spec.inventory(), controller)),
            spec.window(), new UiRuntime.Host() {
                @Override public Font font() { return font; }
                @Override public int width() { return width; }
                @Override public int height() { return height; }
                @Override public void clearWidgets() { DeclarativeMenuScreen.this.clearWidgets(); }
                @Override public void addWidget(AbstractWidget widget) { addRenderableWidget(widget); }
                @Override public void canvasAt(int[] origin) {
                    leftPos = origin == null ? NOWHERE : origin[0];
                    topPos = origin == null ? NOWHERE : origin[1];
                }
                @Override public void closeScreen() { onClose(); }
            });
    }

    @Override
    protected void init() {
        super.init();
        runtime.init(spec.onOpen());
    }

    @Override
    protected void containerTick() {
        spec.onTick().accept(runtime);
        refresh();
    }

    private void refresh() { runtime.refreshIfShown(minecraft, this); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        refresh();
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) { runtime.render(graphics); }

    /** The vanilla labels, as the menu chrome asks: the title over the canvas, "Inventory" over the player's inventory slots. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        if (spec.layout().groups().isEmpty()) return;
        if (spec.chrome().title()) graphics.drawString(font, title, 0, -10, 0x404040, false);
        if (spec.chrome().inventoryLabel()) {
            spec.layout().playerInventory().map(UiSlotGroup::slots).filter(slots -> !slots.isEmpty()).ifPresent(slots ->
                graphics.drawString(font, playerInventoryTitle, slots.get(0).position().x(), slots.get(0).position().y() - 10, 0x404040, false));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean taken = super.mouseClicked(mouseX, mouseY, button);
        refresh();
        return taken;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        boolean taken = super.keyPressed(keyCode, scanCode, modifiers);
        refresh();
        return taken;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        boolean taken = super.charTyped(codePoint, modifiers);
        refresh();
        return taken;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        boolean taken = spec.onScroll().onScroll(runtime, mouseX, mouseY, scrollX, scrollY) || super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        refresh();
        return taken;
    }

    /** Ends the screen (dispose), unless it is only covered by a screen opened from it through UiScreenFactory. */
    @Override
    public void removed() {
        if (UiScreenFactory.isOpeningOver(this)) return;
        spec.onDispose().run();
        super.removed();
    }
}
