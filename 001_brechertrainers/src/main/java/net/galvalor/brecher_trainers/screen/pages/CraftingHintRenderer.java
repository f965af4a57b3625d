/*
 * Draws a crafting hint page from top to bottom: an optional title, a "Craft:" label with the
 * result item's icon and name, a three-column grid of ingredient icons, then wrapped description
 * text. A running y coordinate moves down the page, and each section stops where the page height
 * runs out. While drawing, render stores the icon under the mouse in instance fields.
 * renderTooltip only reads those fields, so it shows a tooltip for whatever the last render found.
 * Item ids that fail to parse or are not in the item registry appear as barrier items, both on
 * screen and in the narration.
 */
package net.galvalor.brecher_trainers.screen.pages;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.galvalor.brecher_trainers.book.CraftingHintPageData;
import net.galvalor.brecher_trainers.screen.GuideBookScreen;

public class CraftingHintRenderer implements IGuideBookPageRenderer<CraftingHintPageData> {
    private static final int TITLE_COLOR = 0x000000;
    private static final int TEXT_COLOR = 0x404040;
    private static final int LINE_HEIGHT = 9;
    private static final int ITEM_SIZE = 16;
    private static final int INGREDIENTS_PER_ROW = 3;
    /**
     * Vertical step between ingredient rows: a 16-pixel icon plus 4 pixels of gap.
     */
    private static final int INGREDIENT_ROW_HEIGHT = 20;

    // Store hovered item state from last render
    private ItemStack hoveredItem = ItemStack.EMPTY;
    /**
     * Mouse position captured together with hoveredItem. The tooltip is drawn at these stored
     * coordinates, not at the ones passed to renderTooltip.
     */
    private int hoveredX, hoveredY;

    @Override
    public void render(CraftingHintPageData page, GuiGraphics graphics, Font font,
                      int x, int y, int width, int height,
                      int mouseX, int mouseY, float partialTick) {
        int currentY = y;
        // Clears the previous frame's hover so the tooltip disappears once the cursor leaves every
        // icon.
        hoveredItem = ItemStack.EMPTY;

        // Render title
        if (!page.titleKey().isEmpty()) {
            currentY = GuideBookRenderUtils.renderTitle(graphics, font,
                Component.translatable(page.titleKey()), x, currentY, width, TITLE_COLOR);
        }

        // Get result item
        ItemStack resultStack = getItemStack(page.resultItem());

        // Render "Craft:" label
        Component craftLabel = Component.translatable("gui.brecher_trainers.guide_book.craft");
        graphics.drawString(font, craftLabel, x, currentY, TEXT_COLOR, false);
        // Moves past the label line plus 2 pixels of spacing before the result icon.
        currentY += LINE_HEIGHT + 2;

        // Render result item, indented below the label
        int resultX = x + 20;
        graphics.renderItem(resultStack, resultX, currentY);

        // Render result item name
        String resultName = GuideBookRenderUtils.fitString(font, resultStack.getHoverName().getString(),
            width - (resultX - x) - ITEM_SIZE - 4);
        // The name sits 4 pixels right of the icon and 4 pixels down. Its width budget is what
        // remains after the 20-pixel indent, the icon and the gap: for width 114 that is 114 - 20
        // - 16 - 4 = 74.
        graphics.drawString(font, resultName, resultX + ITEM_SIZE + 4, currentY + 4, TITLE_COLOR, false);

        // Track hovered item for tooltip
        if (mouseX >= resultX && mouseX < resultX + ITEM_SIZE &&
            mouseY >= currentY && mouseY < currentY + ITEM_SIZE) {
            hoveredItem = resultStack;
            hoveredX = mouseX;
            hoveredY = mouseY;
        }

        // Skips the 16-pixel result icon plus 8 pixels of spacing.
        currentY += ITEM_SIZE + 8;

        // Render "Ingredients:" label
        Component ingredientsLabel = Component.translatable("gui.brecher_trainers.guide_book.ingredients");
        graphics.drawString(font, ingredientsLabel, x, currentY, TEXT_COLOR, false);
        currentY += LINE_HEIGHT + 2;

        // Render ingredients grid
        List<String> ingredients = page.ingredients();
        // Each of the three columns gets an equal integer share. For example, width 114 gives
        // 38-pixel cells, and each icon is centered at offset (38 - 16) / 2 = 11.
        int cellWidth = width / INGREDIENTS_PER_ROW;

        int renderedIngredients = 0;
        for (int i = 0; i < ingredients.size(); i++) {
            int row = i / INGREDIENTS_PER_ROW;
            int col = i % INGREDIENTS_PER_ROW;

            int ingredientY = currentY + row * INGREDIENT_ROW_HEIGHT;
            // Stops at the first ingredient whose icon bottom would pass y + height. Rows only
            // move down, so every later ingredient would overflow as well, and renderedIngredients
            // counts just the visible prefix.
            if (ingredientY + ITEM_SIZE > y + height) {
                break; // Stop if we run out of space
            }

            ItemStack ingredientStack = getItemStack(ingredients.get(i));
            int ingredientX = x + col * cellWidth + (cellWidth - ITEM_SIZE) / 2;

            graphics.renderItem(ingredientStack, ingredientX, ingredientY);

            // Track hovered item for tooltip
            if (mouseX >= ingredientX && mouseX < ingredientX + ITEM_SIZE &&
                mouseY >= ingredientY && mouseY < ingredientY + ITEM_SIZE) {
                // The result icon was checked first, so a match here replaces it; the last icon
                // containing the cursor wins.
                hoveredItem = ingredientStack;
                hoveredX = mouseX;
                hoveredY = mouseY;
            }

            renderedIngredients++;
        }

        // Move y past ingredients grid
        int gridRows = (renderedIngredients + INGREDIENTS_PER_ROW - 1) / INGREDIENTS_PER_ROW;
        // Ceiling division of the visible ingredients by three. For example, 4 ingredients give (4
        // + 2) / 3 = 2 rows, which is 40 pixels plus the 4-pixel gap. With none, only the gap is
        // added.
        currentY += gridRows * INGREDIENT_ROW_HEIGHT + 4;

        // Render description if present
        if (!page.descriptionKey().isEmpty()) {
            Component desc = Component.translatable(page.descriptionKey());
            List<FormattedCharSequence> lines = font.split(desc, width);

            for (FormattedCharSequence line : lines) {
                // Description lines are dropped once a full line no longer fits above y + height.
                if (currentY + LINE_HEIGHT > y + height) {
                    break;
                }
                graphics.drawString(font, line, x, currentY, TEXT_COLOR, false);
                currentY += LINE_HEIGHT;
            }
        }
    }

    @Override
    public void renderTooltip(CraftingHintPageData page, GuideBookScreen screen,
                             GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // Render tooltip for the item under the cursor (hover detection done in render method)
        if (!hoveredItem.isEmpty()) {
            graphics.renderTooltip(font, hoveredItem, hoveredX, hoveredY);
        }
    }

    private ItemStack getItemStack(String itemId) {
        try {
            // parse throws on malformed ids. That exception is caught below, and like an id
            // missing from the registry, it yields a barrier stack.
            ResourceLocation location = ResourceLocation.parse(itemId);
            Optional<Item> item = BuiltInRegistries.ITEM.getOptional(location);
            return item.map(ItemStack::new).orElse(new ItemStack(Items.BARRIER));
        } catch (Exception e) {
            return new ItemStack(Items.BARRIER);
        }
    }

    @Override
    public Component getNarration(CraftingHintPageData page) {
        List<Component> parts = new ArrayList<>();
        if (!page.titleKey().isEmpty()) {
            parts.add(Component.translatable(page.titleKey()));
        }
        parts.add(Component.translatable("gui.brecher_trainers.guide_book.craft_narration",
            getItemStack(page.resultItem()).getHoverName()));
        // The narration names every ingredient, including any the grid cut off for lack of space,
        // and formats them as one list inside the ingredients sentence.
        List<Component> ingredientNames = page.ingredients().stream()
            .map(this::getItemStack)
            .map(ItemStack::getHoverName)
            .toList();
        parts.add(Component.translatable("gui.brecher_trainers.guide_book.ingredients_narration",
            ComponentUtils.formatList(ingredientNames, Function.identity())));
        if (!page.descriptionKey().isEmpty()) {
            parts.add(Component.translatable(page.descriptionKey()));
        }
        return CommonComponents.joinForNarration(parts.toArray(new Component[0]));
    }

    @Override
    public String getPageType() {
        // PageRendererRegistry.register stores this renderer under this key, and a page whose
        // getType returns the same string is routed here.
        return "crafting_hint";
    }
}
