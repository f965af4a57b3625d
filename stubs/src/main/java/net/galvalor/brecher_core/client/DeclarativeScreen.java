// Stand-in for brecher_core's plain declarative screen (what UiScreenFactory opens): runs a UiScreenSpec; closing it goes back to the screen it was opened over.
package net.galvalor.brecher_core.client;

import net.galvalor.brecher_core.ui.screen.UiScreenSpec;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public class DeclarativeScreen extends Screen {
    private final UiScreenSpec spec;
    private final Screen parent;
    private final UiRuntime runtime;

    public DeclarativeScreen(UiScreenSpec spec, Screen parent) {
        super(spec.title());
        this.spec = spec;
        this.parent = parent;
        this.runtime = new UiRuntime(spec.title(), spec.build(), spec.window(), new UiRuntime.Host() {
            @Override public Font font() { return font; }
            @Override public int width() { return width; }
            @Override public int height() { return height; }
            @Override public void clearWidgets() { DeclarativeScreen.this.clearWidgets(); }
            @Override public void addWidget(AbstractWidget widget) { addRenderableWidget(widget); }
            @Override public void canvasAt(int[] origin) {}
            @Override public void closeScreen() { onClose(); }
        });
    }

    @Override
    protected void init() {
        runtime.init(spec.onOpen());
    }

    @Override
    public void tick() {
        spec.onTick().accept(runtime);
        refresh();
    }

    private void refresh() { runtime.refreshIfShown(minecraft, this); }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        refresh();
        runtime.render(graphics);
        super.render(graphics, mouseX, mouseY, partialTick);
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

    @Override
    public boolean isPauseScreen() { return spec.window() == null || spec.window().pauseScreen(); }

    @Override
    public void onClose() { minecraft.setScreen(parent); }
}
