// Stand-in for Minecraft's GuiGraphics: nothing is painted; the text and items drawn in a frame are recorded, in order, for a host to print.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Records instead of painting: drawn strings, centred strings and tooltip lines become DrawnText
 * entries, and renderItem adds DrawnItem entries, read back in order through drawnText and
 * drawnItems. Colours, shadows, fills, blits and scissors are ignored, where Minecraft's
 * GuiGraphics paints them.
 */
public class GuiGraphics {
    /** A piece of text drawn at screen position (x, y). */
    public record DrawnText(int x, int y, String text) {}

    /** An item drawn at screen position (x, y). */
    public record DrawnItem(int x, int y, ItemStack stack) {}

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> text = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public PoseStack pose() { return pose; }

    /** Everything drawn as text so far, in drawing order. */
    public List<DrawnText> drawnText() { return Collections.unmodifiableList(text); }

    /** Every item drawn so far, in drawing order. */
    public List<DrawnItem> drawnItems() { return Collections.unmodifiableList(items); }

    /**
     * Only the pose's translation is added to the position; scale and rotation are ignored, unlike
     * Minecraft, which transforms text by the whole pose.
     */
    private int record(Font font, String value, int x, int y) {
        if (!value.isEmpty()) {
            text.add(new DrawnText(x + (int) pose.last().translationX(), y + (int) pose.last().translationY(), value));
        }
        return x + font.width(value);
    }

    public int drawString(Font font, String value, int x, int y, int color) { return drawString(font, value, x, y, color, true); }

    public int drawString(Font font, String value, int x, int y, int color, boolean dropShadow) {
        return value == null ? 0 : record(font, value, x, y);
    }

    public int drawString(Font font, Component value, int x, int y, int color) { return drawString(font, value, x, y, color, true); }

    public int drawString(Font font, Component value, int x, int y, int color, boolean dropShadow) {
        return record(font, value.getString(), x, y);
    }

    public int drawString(Font font, FormattedCharSequence value, int x, int y, int color) { return drawString(font, value, x, y, color, true); }

    public int drawString(Font font, FormattedCharSequence value, int x, int y, int color, boolean dropShadow) {
        return record(font, value.text(), x, y);
    }

    public void drawCenteredString(Font font, String value, int centerX, int y, int color) {
        record(font, value, centerX - font.width(value) / 2, y);
    }

    public void drawCenteredString(Font font, Component value, int centerX, int y, int color) {
        drawCenteredString(font, value.getString(), centerX, y, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            items.add(new DrawnItem(x + (int) pose.last().translationX(), y + (int) pose.last().translationY(), stack));
        }
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) { renderItemDecorations(font, stack, x, y, null); }

    /** Draws the stack's count (or the given text) in the slot's corner when it is not 1. */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        // Draws only the count; Minecraft also draws the durability bar and cooldown overlay.
        if (stack.isEmpty()) return;
        if (stack.getCount() != 1 || countText != null) {
            String count = countText == null ? String.valueOf(stack.getCount()) : countText;
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, Component line, int mouseX, int mouseY) { renderComponentTooltip(font, List.of(line), mouseX, mouseY); }

    /**
     * Shows only the hover name, where Minecraft lists the item's whole tooltip.
     */
    public void renderTooltip(Font font, ItemStack stack, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(stack.getHoverName()), mouseX, mouseY);
    }

    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (FormattedCharSequence line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFF);
            y += 10;
        }
    }

    public void renderTooltip(Font font, List<Component> lines, Optional<TooltipComponent> image, int mouseX, int mouseY) {
        renderComponentTooltip(font, lines, mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int y = mouseY - 12;
        for (Component line : lines) {
            drawString(font, line, mouseX + 12, y, 0xFFFFFF);
            y += 10;
        }
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {}

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {}

    public void blit(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {}

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {}

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {}

    public void enableScissor(int minX, int minY, int maxX, int maxY) {}

    public void disableScissor() {}
}
