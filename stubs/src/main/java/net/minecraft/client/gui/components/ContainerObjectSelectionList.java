// Stand-in for Minecraft's ContainerObjectSelectionList: a selection list whose rows hold their own widgets and pass input to them.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;

import java.util.List;

public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        private GuiEventListener focused;
        private boolean dragging;

        public abstract List<? extends NarratableEntry> narratables();

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) { return ContainerEventHandler.super.mouseClicked(mouseX, mouseY, button); }

        @Override
        public boolean mouseReleased(double mouseX, double mouseY, int button) { return ContainerEventHandler.super.mouseReleased(mouseX, mouseY, button); }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) { return ContainerEventHandler.super.mouseScrolled(mouseX, mouseY, scrollX, scrollY); }

        @Override
        public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return ContainerEventHandler.super.keyPressed(keyCode, scanCode, modifiers); }

        @Override
        public boolean charTyped(char codePoint, int modifiers) { return ContainerEventHandler.super.charTyped(codePoint, modifiers); }

        @Override
        public boolean isDragging() { return dragging; }

        @Override
        public void setDragging(boolean dragging) { this.dragging = dragging; }

        @Override
        public GuiEventListener getFocused() { return focused; }

        @Override
        public void setFocused(GuiEventListener listener) {
            if (focused != null) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }
    }
}
