// Stand-in support, not a Minecraft class: shows a client screen to the host console as text (one frame rendered with the mouse off-screen) and clicks its buttons / fills its text fields the way a player would.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.util.FormattedCharSequence;
import standin.host.console.ScreenView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class ConsoleScreenView implements ScreenView {
    /** Pieces whose tops are this close count as one line. */
    private static final int LINE_TOLERANCE = 4;

    private final Minecraft minecraft;
    private final Screen screen;
    private List<AbstractButton> buttons = List.of();
    private List<EditBox> fields = List.of();

    public ConsoleScreenView(Minecraft minecraft, Screen screen) {
        this.minecraft = minecraft;
        this.screen = screen;
    }

    public Screen screen() { return screen; }

    private record Piece(int x, int y, String text) {}

    /** Renders one frame and lists what it showed on screen: the title, then text, items "<name xN>", buttons "[n] label" and fields "{n} value", line by line from the top. */
    @Override
    public synchronized List<String> lines() {
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, -1, -1, 0.0F);
        List<AbstractWidget> widgets = new ArrayList<>();
        collect(screen, widgets);
        List<AbstractButton> newButtons = new ArrayList<>();
        List<EditBox> newFields = new ArrayList<>();
        List<Piece> pieces = new ArrayList<>();
        for (AbstractWidget widget : widgets) {
            if (widget instanceof AbstractButton button) {
                newButtons.add(button);
                pieces.add(new Piece(button.getX(), button.getY(), "[" + (newButtons.size() - 1) + "] " + label(button) + (button.active ? "" : " (disabled)")));
            } else if (widget instanceof EditBox field) {
                newFields.add(field);
                pieces.add(new Piece(field.getX(), field.getY(), "{" + (newFields.size() - 1) + "} " + field.getValue() + (field.isActive() ? "" : " (disabled)")));
            }
        }
        for (GuiGraphics.DrawnText text : graphics.drawnText()) {
            if (!onScreen(text.x(), text.y())) continue;
            if (widgets.stream().anyMatch(widget -> covers(widget, text.x(), text.y()))) continue;
            if (graphics.drawnItems().stream().anyMatch(item -> text.x() >= item.x() && text.x() < item.x() + 18 && text.y() >= item.y() && text.y() < item.y() + 18)) continue;
            pieces.add(new Piece(text.x(), text.y(), text.text()));
        }
        for (GuiGraphics.DrawnItem item : graphics.drawnItems()) {
            if (!onScreen(item.x(), item.y())) continue;
            pieces.add(new Piece(item.x(), item.y(), "<" + item.stack().getHoverName().getString() + (item.stack().getCount() == 1 ? "" : " x" + item.stack().getCount()) + ">"));
        }
        buttons = newButtons;
        fields = newFields;
        pieces.sort(Comparator.comparingInt(Piece::y).thenComparingInt(Piece::x));
        List<String> lines = new ArrayList<>();
        lines.add("== " + screen.getTitle().getString() + " ==");
        List<Piece> line = new ArrayList<>();
        for (Piece piece : pieces) {
            if (!line.isEmpty() && piece.y() - line.get(0).y() > LINE_TOLERANCE) {
                lines.add(join(line));
                line.clear();
            }
            line.add(piece);
        }
        if (!line.isEmpty()) lines.add(join(line));
        return lines;
    }

    private static String join(List<Piece> line) {
        return line.stream().sorted(Comparator.comparingInt(Piece::x)).map(Piece::text).collect(Collectors.joining("  "));
    }

    private static String label(AbstractButton button) {
        String message = button.getMessage().getString();
        if (!message.isEmpty() || button.getTooltip() == null) return message;
        return button.getTooltip().toCharSequence(Minecraft.getInstance()).stream().map(FormattedCharSequence::text).collect(Collectors.joining(" "));
    }

    private boolean onScreen(int x, int y) { return x >= 0 && y >= 0 && x < screen.width && y < screen.height; }

    private static boolean covers(AbstractWidget widget, int x, int y) {
        return widget.visible && x >= widget.getX() && x < widget.getX() + widget.getWidth() && y >= widget.getY() && y < widget.getY() + widget.getHeight();
    }

    /** The visible widgets, depth first through containers (lists and their rows). */
    private static void collect(ContainerEventHandler container, List<AbstractWidget> into) {
        for (GuiEventListener child : container.children()) {
            if (child instanceof AbstractWidget widget && !widget.visible) continue;
            if (child instanceof AbstractButton || child instanceof EditBox) into.add((AbstractWidget) child);
            if (child instanceof ContainerEventHandler nested) collect(nested, into);
        }
    }

    /** Clicks the middle of button n as numbered by the last lines() (listing the screen first if it was not listed since the last click). */
    @Override
    public synchronized void press(int button) {
        if (buttons.isEmpty()) lines();
        if (button < 0 || button >= buttons.size()) throw new IllegalArgumentException("No button " + button + " (the screen has " + buttons.size() + ")");
        AbstractButton target = buttons.get(button);
        if (!target.active) throw new IllegalStateException("Button " + button + " is disabled");
        click(target);
    }

    /** Clicks text field n (focusing it) and replaces its text, as numbered by the last lines() (or afresh, as press). */
    @Override
    public synchronized void type(int field, String text) {
        if (fields.isEmpty()) lines();
        if (field < 0 || field >= fields.size()) throw new IllegalArgumentException("No text field " + field + " (the screen has " + fields.size() + ")");
        EditBox target = fields.get(field);
        if (!target.isActive()) throw new IllegalStateException("Text field " + field + " is disabled");
        click(target);
        target.setValue(text);
    }

    private void click(AbstractWidget target) {
        double x = target.getX() + target.getWidth() / 2.0;
        double y = target.getY() + target.getHeight() / 2.0;
        boolean taken = screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        // What the click changed (a modal, another page) is numbered afresh by the next press or type.
        buttons = List.of();
        fields = List.of();
        if (!taken) throw new IllegalStateException("The click at " + (int) x + "," + (int) y + " was not taken (covered or moved?)");
    }

    /** Holds or releases Shift for what the next presses do (Screen.hasShiftDown). */
    public static void setShiftDown(boolean down) { Screen.shiftDown = down; }
}
