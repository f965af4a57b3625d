// Stand-in for Minecraft's AbstractSelectionList: a scrolling list of equal-height rows; clicks go to the row under the mouse, which becomes selected.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.CommonComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike Minecraft's list, this one draws only its rows and selection frames, with no background
 * or scrollbar, and a click never grabs a scrollbar, so rows move only by the wheel or
 * setScrollAmount.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractWidget implements ContainerEventHandler {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    private double scrollAmount;
    private E selected;
    private GuiEventListener focused;
    private boolean dragging;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, CommonComponents.EMPTY);
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    @Override
    public final List<E> children() { return Collections.unmodifiableList(children); }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected int addEntry(E entry) {
        entry.list = this;
        children.add(entry);
        return children.size() - 1;
    }

    protected E getEntry(int index) { return children.get(index); }

    protected int getItemCount() { return children.size(); }

    public E getSelected() { return selected; }

    public void setSelected(E entry) { selected = entry; }

    public int getRowWidth() { return 220; }

    public int getRowLeft() { return getX() + width / 2 - getRowWidth() / 2 + 2; }

    public int getRowRight() { return getRowLeft() + getRowWidth(); }

    protected int getRowTop(int index) { return getY() + 4 - (int) scrollAmount + index * itemHeight; }

    protected int getScrollbarPosition() { return getX() + width / 2 + 124; }

    protected boolean isSelectedItem(int index) { return children.get(index) == selected; }

    public double getScrollAmount() { return scrollAmount; }

    public int getMaxScroll() { return Math.max(0, children.size() * itemHeight + 4 - (height - 4)); }

    public void setScrollAmount(double amount) { scrollAmount = Math.max(0, Math.min(amount, getMaxScroll())); }

    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int offset = (int) Math.floor(mouseY - getY()) + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        boolean inside = mouseX >= getRowLeft() && mouseX <= getRowRight() && mouseY >= getY() && mouseY < getBottom();
        return inside && offset >= 0 && index < children.size() ? children.get(index) : null;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        E hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        for (int index = 0; index < children.size(); index++) {
            int top = getRowTop(index);
            if (top + itemHeight < getY() || top > getBottom()) continue;
            if (isSelectedItem(index)) renderSelection(graphics, top, getRowWidth(), itemHeight - 4, -1, -16777216);
            E entry = children.get(index);
            entry.render(graphics, index, top, getRowLeft(), getRowWidth(), itemHeight - 4, mouseX, mouseY, entry == hovered, partialTick);
        }
    }

    protected void renderSelection(GuiGraphics graphics, int top, int width, int height, int outerColor, int innerColor) {
        int left = getX() + (this.width - width) / 2;
        graphics.fill(left, top - 2, left + width, top + height + 2, outerColor);
        graphics.fill(left + 1, top - 1, left + width - 1, top + height + 1, innerColor);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= getX() && mouseY >= getY() && mouseX < getRight() && mouseY < getBottom();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            if (focused != entry && focused instanceof ContainerEventHandler handler) handler.setFocused(null);
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(scrollAmount - scrollY * itemHeight / 2.0);
        return true;
    }

    @Override
    public GuiEventListener getFocused() { return focused; }

    @Override
    public void setFocused(GuiEventListener listener) {
        focused = listener;
        int index = children.indexOf(listener);
        if (index >= 0) selected = children.get(index);
    }

    @Override
    public boolean isDragging() { return dragging; }

    @Override
    public void setDragging(boolean dragging) { this.dragging = dragging; }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        setDragging(false);
        return getFocused() != null && getFocused().mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return ContainerEventHandler.super.keyPressed(keyCode, scanCode, modifiers); }

    @Override
    public boolean charTyped(char codePoint, int modifiers) { return ContainerEventHandler.super.charTyped(codePoint, modifiers); }

    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        public abstract void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) { return list != null && list.getEntryAtPosition(mouseX, mouseY) == this; }

        @Override
        public void setFocused(boolean focused) {}

        @Override
        public boolean isFocused() { return list != null && list.getFocused() == this; }
    }
}
