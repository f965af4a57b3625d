/*
 * Draws a page of item icons in a three-column grid, each with its display name fitted and
 * centered below it, followed by optional wrapped description text. Items are placed in list
 * order, and the grid stops at the first cell whose icon and name would pass the page bottom. As
 * on the crafting hint page, render records the item under the cursor in instance fields and
 * renderTooltip draws from them. Malformed or unregistered item ids show as barrier items.
 */
package net.galvalor.brecher_trainers.screen.pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.galvalor.brecher_trainers.book.ItemShowcasePageData;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;

public class ItemShowcaseRenderer implements IGuideBookPageRenderer<ItemShowcasePageData> {
    private static final int TITLE_COLOR = 0x000000;
    private static final int ITEM_NAME_COLOR = 0x404040;
    private static final int LINE_HEIGHT = 9;
    private static final int ITEM_SIZE = 16;
    private static final int ITEMS_PER_ROW = 3;

    // Store hovered item state from last render
    private ItemStack hoveredItem = ItemStack.EMPTY;
    /**
     * Cursor position saved with hoveredItem; renderTooltip draws the tooltip at these
     * coordinates.
     */
    private int hoveredX, hoveredY;

    @Override
    public void render(ItemShowcasePageData page, GuiGraphics graphics, Font font,
                      int x, int y, int width, int height,
                      int mouseX, int mouseY, float partialTick) {
        int currentY = y;
        // Reset every frame so a stale hover never keeps a tooltip on screen.
        hoveredItem = ItemStack.EMPTY;

        // Render title
        if (!page.titleKey().isEmpty()) {
            currentY = GuideBookRenderUtils.renderTitle(graphics, font,
                Component.translatable(page.titleKey()), x, currentY, width, TITLE_COLOR);
        }

        // Calculate cell width based on available width
        List<String> items = page.items();
        int itemIndex = 0;
        // For example, width 114 gives 38-pixel cells, and each icon is centered at cellX + (38 -
        // 16) / 2 = cellX + 11.
        int cellWidth = width / ITEMS_PER_ROW;

        int renderedItems = 0;
        for (String itemId : items) {
            int row = itemIndex / ITEMS_PER_ROW;
            int col = itemIndex % ITEMS_PER_ROW;

            int cellX = x + col * cellWidth;
            int itemX = cellX + (cellWidth - ITEM_SIZE) / 2;
            // Rows are 32 pixels apart: a 16-pixel icon, a 2-pixel gap, a 9-pixel name line and
            // spare space.
            int itemY = currentY + row * 32;

            // The fit test covers the icon, the gap and the name line (27 pixels). Later items
            // only move down, so breaking here leaves all remaining items undrawn.
            if (itemY + ITEM_SIZE + LINE_HEIGHT + 2 > y + height) {
                break; // Stop if we run out of space
            }

            ItemStack stack = getItemStack(itemId);

            // Render the item
            graphics.renderItem(stack, itemX, itemY);

            // Render item name centered below
            String itemName = GuideBookRenderUtils.fitString(font, stack.getHoverName().getString(), cellWidth);
            // fitString limits the name to the cell width, and the fitted width is then used to
            // center it within the cell.
            int nameX = cellX + (cellWidth - font.width(itemName)) / 2;
            graphics.drawString(font, itemName, nameX, itemY + ITEM_SIZE + 2, ITEM_NAME_COLOR, false);

            // Track hovered item for tooltip
            if (mouseX >= itemX && mouseX < itemX + ITEM_SIZE &&
                mouseY >= itemY && mouseY < itemY + ITEM_SIZE) {
                // The last icon containing the cursor wins.
                hoveredItem = stack;
                hoveredX = mouseX;
                hoveredY = mouseY;
            }

            itemIndex++;
            renderedItems++;
        }

        // Move y past the items grid
        int gridRows = (renderedItems + ITEMS_PER_ROW - 1) / ITEMS_PER_ROW;
        // Ceiling division of the drawn items by three. For example, 5 items give (5 + 2) / 3 = 2
        // rows, which is 64 pixels plus an 8-pixel gap before the description.
        currentY += gridRows * 32 + 8;

        // Render description if present
        if (!page.descriptionKey().isEmpty()) {
            Component desc = Component.translatable(page.descriptionKey());
            List<FormattedCharSequence> lines = font.split(desc, width);

            for (FormattedCharSequence line : lines) {
                if (currentY + LINE_HEIGHT > y + height) {
                    break;
                }
                graphics.drawString(font, line, x, currentY, ITEM_NAME_COLOR, false);
                currentY += LINE_HEIGHT;
            }
        }
    }

    @Override
    public void renderTooltip(ItemShowcasePageData page, GuideBookScreen screen,
                             GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Render tooltip for the item under the cursor (hover detection done in render method)
        if (!hoveredItem.isEmpty()) {
            graphics.renderTooltip(font, hoveredItem, hoveredX, hoveredY);
        }
    }

    private ItemStack getItemStack(String itemId) {
        try {
            ResourceLocation location = ResourceLocation.parse(itemId);
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(location);
            return item.map(ItemStack::new).orElse(new ItemStack(Items.BARRIER));
        } catch (Exception e) {
            return new ItemStack(Items.BARRIER);
        }
    }

    @Override
    public Component getNarration(ItemShowcasePageData page) {
        List<Component> parts = new ArrayList<>();
        if (!page.titleKey().isEmpty()) {
            parts.add(Component.translatable(page.titleKey()));
        }
        // The narration adds every listed item as its own part after the title, including items
        // the grid cut off for lack of space.
        page.items().stream()
            .map(this::getItemStack)
            .map(ItemStack::getHoverName)
            .forEach(parts::add);
        if (!page.descriptionKey().isEmpty()) {
            parts.add(Component.translatable(page.descriptionKey()));
        }
        return CommonComponents.joinForNarration(parts.toArray(new Component[0]));
    }

    @Override
    public String getPageType() {
        // PageRendererRegistry stores this renderer under this key, and pages reporting the same
        // type are routed here.
        return "item_showcase";
    }
}
