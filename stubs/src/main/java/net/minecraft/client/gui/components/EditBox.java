// Stand-in for Minecraft's EditBox: a one-line text field that keeps its value, honours its length limit and filter, and tells its responder of every change.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

import java.util.function.Consumer;
import java.util.function.Predicate;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Consumer<String> responder;
    private Predicate<String> filter = text -> true;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(Component hint) { this.hint = hint; }

    public void setEditable(boolean editable) { this.editable = editable; }

    public boolean canConsumeInput() { return isVisible() && isFocused() && editable; }

    public boolean isVisible() { return visible; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange(value);
        }
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange(value);
    }

    /** Appends text at the end of the value (the stand-in keeps no cursor or selection). */
    public void insertText(String text) {
        // Unlike Minecraft's allowed-character check, '§' passes this filter.
        String inserted = text.chars().filter(c -> c >= 32 && c != 127).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        String next = value + inserted.substring(0, Math.max(0, Math.min(inserted.length(), maxLength - value.length())));
        if (!filter.test(next)) return;
        value = next;
        onValueChange(value);
    }

    private void onValueChange(String text) {
        if (responder != null) responder.accept(text);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // This returns true for any character while input is accepted; Minecraft returns false for
        // a character it disallows.
        if (!canConsumeInput()) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        // Only Backspace is handled, and it removes the last character; Minecraft also handles
        // Delete, the arrows, Home/End and clipboard shortcuts.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                String next = value.substring(0, value.length() - 1);
                if (filter.test(next)) {
                    value = next;
                    onValueChange(value);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {}

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, getX() + 4, getY() + (height - 8) / 2, 0x707070);
        } else {
            graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, editable ? 0xE0E0E0 : 0x707070);
        }
    }
}
