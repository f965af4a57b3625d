/*
 * Edits a copy of a gym's bag item list, where each entry is an item id with a quantity. Entries
 * are shown six rows at a time with an icon, a name and -/+/remove buttons. The copy goes back to
 * the GymConfigScreen only through updateBagItems when Done is pressed; Cancel and onClose just
 * return to that parent. scrollOffset is the index of the first visible row, and each change to it
 * or to the list's length rebuilds the row buttons in updateItemButtons, because every button
 * captures the absolute list index of its row. Rendering reads workingItems and scrollOffset
 * directly each frame, so quantity changes show without a rebuild, and an add row opens
 * ItemSelectionDialog with this screen passed to it.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.config.BagItemEntry;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * Screen for editing gym bag items list.
 * Allows adding items with quantities and removing them.
 * 
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class GymBagItemsScreen extends AbstractBrecherScreen {
    
    private static final int GUI_WIDTH = 320;
    /**
     * Also fix the bottom buttons 28 px above the lower edge and the scrollbar 13 px in from the
     * right edge.
     */
    private static final int GUI_HEIGHT = 240;
    
    private static final int ADD_ITEM_BG = 0xFF2A3A2A;
    private static final int ADD_ITEM_BG_HOVER = 0xFF3A4A3A;
    
    /**
     * Shared by the button rebuild, the row drawing, the scroll limit and the scrollbar track,
     * which is 6 × 24 = 144 px tall; changing it moves all four together.
     */
    private static final int ITEMS_PER_PAGE = 6;
    private static final int ITEM_ROW_HEIGHT = 24; // Tall enough for an item icon
    private static final int LIST_START_Y = 32;
    private static final int SCROLLBAR_WIDTH = 8;
    /**
     * Only sizes the add row, which runs from x + 10 to x + 292, short of the scrollbar at x +
     * 307.
     */
    private static final int LIST_AREA_WIDTH = 292; // Width excluding scrollbar
    
    /**
     * Receives the edited list on Done and is shown again on every close path.
     */
    private final GymConfigScreen parentScreen;
    private final List<BagItemEntry> workingItems;
    
    /**
     * Stays within 0..max(0, size - 6), kept there by mouseScrolled and removeItem.
     */
    private int scrollOffset = 0;
    
    private Button addButton;
    private Button doneButton;
    private Button cancelButton;
    /**
     * These lists track the widgets that updateItemButtons added, so it can take them off the
     * screen before building new ones.
     */
    private final List<Button> removeButtons = new ArrayList<>();
    private final List<Button> quantityIncButtons = new ArrayList<>();
    private final List<Button> quantityDecButtons = new ArrayList<>();
    
    // Cache for item stacks (for rendering icons)
    private final Map<String, ItemStack> itemStackCache = new HashMap<>();
    
    public GymBagItemsScreen(GymConfigScreen parentScreen, List<BagItemEntry> currentItems) {
        super(Component.translatable("gui.brecher_trainers.bag_items.title"), GUI_WIDTH, GUI_HEIGHT);
        this.parentScreen = parentScreen;
        // Copied so that Cancel leaves the caller's list untouched; only Done hands this copy
        // back.
        this.workingItems = new ArrayList<>(currentItems);
    }
    
    @Override
    protected void init() {
        // Every position below uses leftPos and topPos as they stand after this call.
        super.init();
        
        // Clear previous widgets
        removeButtons.clear();
        // Emptied so the first updateItemButtons call starts with no tracked row buttons.
        quantityIncButtons.clear();
        quantityDecButtons.clear();
        
        // Create item buttons for visible items
        updateItemButtons();
        
        // Done button (bottom left)
        doneButton = Button.builder(
            Component.translatable("gui.brecher_trainers.bag_items.done"),
            btn -> saveAndClose()
        ).bounds(leftPos + 10, topPos + GUI_HEIGHT - 28, 80, 20).build();
        addRenderableWidget(doneButton);
        
        // Cancel button (bottom right)
        cancelButton = Button.builder(
            Component.translatable("gui.brecher_trainers.bag_items.cancel"),
            btn -> onClose()
        ).bounds(leftPos + GUI_WIDTH - 90, topPos + GUI_HEIGHT - 28, 80, 20).build();
        addRenderableWidget(cancelButton);
    }
    
    private void updateItemButtons() {
        // Remove old buttons
        removeButtons.forEach(this::removeWidget);
        quantityIncButtons.forEach(this::removeWidget);
        quantityDecButtons.forEach(this::removeWidget);
        // addButton keeps its last instance even when no new one is built, and taking it off here
        // stops a stale add row from staying on screen.
        if (addButton != null) {
            removeWidget(addButton);
        }
        
        removeButtons.clear();
        quantityIncButtons.clear();
        quantityDecButtons.clear();
        
        // Create buttons for visible items
        int startIndex = scrollOffset;
        // With 8 items and offset 2, rows 2..7 get buttons; with 3 items and offset 0, rows 0..2.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, workingItems.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            int displayIndex = i - startIndex;
            int yPos = topPos + LIST_START_Y + (displayIndex * ITEM_ROW_HEIGHT);
            
            // The lambdas capture this absolute list index, which is only correct until the list
            // or the offset changes; that is why every such change rebuilds the buttons.
            final int itemIndex = i;
            
            // - button (decrease quantity) - aligned with item row
            Button decBtn = Button.builder(
                Component.literal("-"),
                btn -> adjustQuantity(itemIndex, -1)
            ).bounds(leftPos + 190, yPos + 3, 18, 18).build();
            quantityDecButtons.add(decBtn);
            addRenderableWidget(decBtn);
            
            // + button (increase quantity) - aligned with item row
            Button incBtn = Button.builder(
                Component.literal("+"),
                btn -> adjustQuantity(itemIndex, 1)
            ).bounds(leftPos + 230, yPos + 3, 18, 18).build();
            quantityIncButtons.add(incBtn);
            addRenderableWidget(incBtn);
            
            // Remove button - aligned with item row
            Button removeBtn = Button.builder(
                Component.translatable("gui.brecher_trainers.bag_items.remove"),
                btn -> removeItem(itemIndex)
            ).bounds(leftPos + 252, yPos + 3, 55, 18).build();
            removeButtons.add(removeBtn);
            addRenderableWidget(removeBtn);
        }
        
        // Add button (if can add more items)
        if ((endIndex - startIndex) < ITEMS_PER_PAGE || scrollOffset + ITEMS_PER_PAGE >= workingItems.size()) {
            // Reached only when the view ends at the list's last entry: 6 items at offset 0 give
            // endIndex 6 and 0 + 6 >= 6, so the add row takes the seventh slot, while 8 items at
            // offset 0 show no add row until the wheel brings the offset to 2.
            int itemsDisplayed = endIndex - startIndex;
            // Once the list holds GymBattleConfig.MAX_BAG_ITEMS entries, no add row is built.
            if (workingItems.size() < GymBattleConfig.MAX_BAG_ITEMS) {
                // Add button appears after the last item when space is available
                // Only show add button if we're on the last page
                if (itemsDisplayed == ITEMS_PER_PAGE && scrollOffset + ITEMS_PER_PAGE < workingItems.size()) {
                    // Don't show add button yet, more items to scroll
                } else {
                    // The add row takes the slot after the last shown item: with 3 items shown it
                    // sits at topPos + 32 + 72, and with an empty list at the first row.
                    int yPos = topPos + LIST_START_Y + (itemsDisplayed * ITEM_ROW_HEIGHT);
                    
                    addButton = Button.builder(
                        Component.translatable("gui.brecher_trainers.bag_items.add"),
                        btn -> openItemSelection()
                    ).bounds(leftPos + 10, yPos + 3, LIST_AREA_WIDTH - 10, 18).build();
                    addRenderableWidget(addButton);
                }
            }
        }
    }
    
    private void openItemSelection() {
        // Open item selection screen
        if (this.minecraft != null) {
            // The dialog replaces this screen and is given a reference to it.
            this.minecraft.setScreen(new ItemSelectionDialog(this));
        }
    }
    
    /**
     * Adds an item to the bag (called from item selection screen).
     */
    public void addBagItem(String itemId) {
        // Check if already exists
        for (BagItemEntry entry : workingItems) {
            // Ids are compared as exact strings; a duplicate id is dropped without raising the
            // existing quantity.
            if (entry.itemId().equals(itemId)) {
                return; // Already added
            }
        }
        
        // Add new item with default quantity 1
        try {
            // If BagItemEntry.of rejects the id, nothing is added and no rebuild happens; on
            // success the rebuild places the add row one slot lower, or drops it when the limit is
            // hit.
            workingItems.add(BagItemEntry.of(itemId, 1));
            updateItemButtons();
        } catch (IllegalArgumentException e) {
            // Invalid item ID - ignore
        }
    }
    
    private void removeItem(int index) {
        if (index >= 0 && index < workingItems.size()) {
            workingItems.remove(index);
            // Adjust scroll if needed
            if (scrollOffset > 0 && scrollOffset >= workingItems.size() - ITEMS_PER_PAGE) {
                // Pulls the offset back so the last page stays full: 8 items at offset 2, after
                // one removal, give 7 items and offset 1.
                scrollOffset = Math.max(0, workingItems.size() - ITEMS_PER_PAGE);
            }
            // Indices after the removed entry have shifted down by one, so every row button has to
            // be rebuilt.
            updateItemButtons();
        }
    }
    
    private void adjustQuantity(int index, int delta) {
        if (index >= 0 && index < workingItems.size()) {
            BagItemEntry entry = workingItems.get(index);
            int newQty = entry.quantity() + delta;
            // Quantities stay within 1..99; "-" at 1 and "+" at 99 do nothing.
            if (newQty >= 1 && newQty <= 99) {
                try {
                    // A new entry replaces the old one at the same index; the length is unchanged,
                    // so the buttons keep valid indices and the next frame shows the new count.
                    workingItems.set(index, BagItemEntry.of(entry.itemId(), newQty));
                } catch (IllegalArgumentException e) {
                    // Shouldn't happen
                }
            }
        }
    }
    
    private void saveAndClose() {
        // Hands over this screen's working list, then returns to the parent through onClose.
        parentScreen.updateBagItems(workingItems);
        onClose();
    }
    
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            // Shows the parent again without saving; Cancel ends here directly, and Done ends here
            // after saving.
            this.minecraft.setScreen(parentScreen);
        }
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // 10 items give a maximum offset of 4, so the last view shows items 4..9.
        int maxScroll = Math.max(0, workingItems.size() - ITEMS_PER_PAGE);
        if (scrollY > 0 && scrollOffset > 0) {
            // Each scroll event moves exactly one row whatever its size, and only a real move is
            // consumed; at either end the event goes to the superclass.
            scrollOffset--;
            updateItemButtons();
            return true;
        } else if (scrollY < 0 && scrollOffset < maxScroll) {
            scrollOffset++;
            updateItemButtons();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        graphics.fill(leftPos, topPos, leftPos + guiWidth, topPos + guiHeight, 0xFF2A2A2A);
        
        // Draw border
        renderBorder(graphics, 0xFF505050);
        
        // Title
        Component title = Component.translatable("gui.brecher_trainers.bag_items.title");
        // Centres the title within the panel width, not the window.
        int titleX = leftPos + (guiWidth - font.width(title)) / 2;
        graphics.drawString(font, title, titleX, topPos + 12, 0xFFFFAA00, false);
        
        // Draw item list
        renderItemList(graphics, mouseX, mouseY);
    }
    
    private void renderItemList(GuiGraphics graphics, int mouseX, int mouseY) {
        int startIndex = scrollOffset;
        // The same bounds as updateItemButtons, so drawn rows line up with their buttons.
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, workingItems.size());
        
        // Draw scrollbar background (right side)
        int scrollbarX = leftPos + GUI_WIDTH - 5 - SCROLLBAR_WIDTH;
        int scrollbarY = topPos + LIST_START_Y;
        int scrollbarHeight = ITEMS_PER_PAGE * ITEM_ROW_HEIGHT; // 144
        
        // Scrollbar track
        graphics.fill(scrollbarX, scrollbarY, scrollbarX + SCROLLBAR_WIDTH, scrollbarY + scrollbarHeight, 0xFF1A1A1A);
        
        // Draw scrollbar thumb (positioned based on scroll offset)
        if (workingItems.size() > ITEMS_PER_PAGE) {
            int totalItems = workingItems.size();
            // With 12 items: thumbHeight = max(20, 144 × 6 / 12) = 72 and maxThumbY = 72, so
            // offset 3 of a maximum 6 puts the thumb at scrollbarY + 36; the 20 px floor keeps the
            // thumb grabbable in long lists.
            int thumbHeight = Math.max(20, scrollbarHeight * ITEMS_PER_PAGE / totalItems);
            int maxThumbY = scrollbarHeight - thumbHeight;
            int thumbY = scrollbarY + (scrollOffset * maxThumbY / Math.max(1, totalItems - ITEMS_PER_PAGE));
            
            graphics.fill(scrollbarX + 1, thumbY, scrollbarX + SCROLLBAR_WIDTH - 1, thumbY + thumbHeight, 0xFF606060);
            
            // Draw scroll position indicator (X/Y format)
            String scrollText = String.format("%d/%d", scrollOffset + 1, totalItems - ITEMS_PER_PAGE + 1);
            // Counts possible first-row positions rather than items: 10 items at offset 0 read
            // "1/5".
            Component scrollPos = Component.literal(scrollText).withStyle(ChatFormatting.DARK_GRAY);
            graphics.drawString(font, scrollPos, scrollbarX - font.width(scrollPos) - 2, scrollbarY + scrollbarHeight + 4, 0xFF555555, false);
        }
        
        // Render each item row
        if (workingItems.isEmpty()) {
            // An empty list shows only the track; the add row button built in updateItemButtons
            // still appears.
            return;
        }
        
        for (int i = startIndex; i < endIndex; i++) {
            int displayIndex = i - startIndex;
            int yPos = topPos + LIST_START_Y + (displayIndex * ITEM_ROW_HEIGHT);
            
            BagItemEntry entry = workingItems.get(i);
            
            // Draw hover background
            boolean isHovered = mouseX >= leftPos + 5 && mouseX <= leftPos + 185 &&
                               mouseY >= yPos && mouseY <= yPos + ITEM_ROW_HEIGHT - 2;
            // The hover band covers only x + 5..185, ending before the quantity and remove
            // buttons.
            int rowBg = isHovered ? 0xFF404040 : 0xFF353535;
            graphics.fill(leftPos + 5, yPos, leftPos + 185, yPos + ITEM_ROW_HEIGHT - 2, rowBg);
            
            // Draw item icon
            ItemStack stack = getCachedItemStack(entry.itemId());
            // An id that yields an empty stack gets no icon and no icon tooltip.
            if (!stack.isEmpty()) {
                graphics.renderItem(stack, leftPos + 5 + 3, yPos + 4);
                
                // Draw tooltip for item icon hover
                if (mouseX >= leftPos + 5 + 3 && mouseX <= leftPos + 5 + 19 &&
                    mouseY >= yPos + 4 && mouseY <= yPos + 20) {
                    // The tooltip area is the 16 by 16 icon square drawn just above.
                    graphics.renderTooltip(font, stack, mouseX, mouseY);
                }
            }
            
            // Draw item name
            MutableComponent nameComponent;
            // Without a stack, the readable form of the raw id is shown in grey instead.
            if (stack.isEmpty()) {
                // Fallback to item ID if stack couldn't be created
                String simpleName = simplifyItemName(entry.itemId());
                nameComponent = Component.literal(simpleName).withStyle(ChatFormatting.GRAY);
            } else {
                // Use custom name or default item name
                nameComponent = stack.getHoverName().copy();
                // Valid entries are white; invalid ones are grey and also get the red "!" drawn
                // below.
                if (entry.isValid()) {
                    nameComponent = nameComponent.withStyle(ChatFormatting.WHITE);
                } else {
                    nameComponent = nameComponent.withStyle(ChatFormatting.GRAY);
                }
            }
            graphics.drawString(font, nameComponent, leftPos + 5 + 22, yPos + 8, 0xFFFFFFFF, false);
            
            // Draw quantity (centered between +/- buttons)
            Component qtyComponent = Component.literal("x" + entry.quantity()).withStyle(ChatFormatting.AQUA);
            // The "-" button ends at x + 208 and "+" starts at x + 230, so the count starts 4 px
            // after the "-" button.
            int qtyX = leftPos + 212; // Positioned between - and + buttons (190 and 230)
            graphics.drawString(font, qtyComponent, qtyX, yPos + 8, 0xFF55FFFF, false);
            
            // Draw error marker if invalid
            if (!entry.isValid()) {
                Component invalid = Component.literal("!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
                // The marker sits at x + 170, inside the right end of the row background.
                graphics.drawString(font, invalid, leftPos + 170, yPos + 8, 0xFFFF5555, false);
            }
        }
    }
    
    /**
     * Gets or creates a cached ItemStack for an item ID.
     */
    private ItemStack getCachedItemStack(String itemId) {
        // Each id is resolved once and kept for the life of this screen, including failures stored
        // as EMPTY, so bad ids are not parsed again every frame.
        return itemStackCache.computeIfAbsent(itemId, id -> {
            try {
                ResourceLocation itemLoc = ResourceLocation.parse(id);
                // An id the item registry lacks resolves to its default entry, air, which also
                // gives an empty stack.
                return new ItemStack(BuiltInRegistries.ITEM.get(itemLoc));
            } catch (Exception e) {
                return ItemStack.EMPTY;
            }
        });
    }
    
    /**
     * Turns an id into Title Case words: "mymod:iron__bar" becomes path "iron__bar", pieces
     * "iron", "", "bar", and output "Iron Bar"; only the part after the first ':' is kept, up to
     * any second ':'.
     */
    private String simplifyItemName(String itemId) {
        // Simplify item ID for display (e.g., "minecraft:golden_apple" -> "Golden Apple")
        String path = itemId.contains(":") ? itemId.split(":")[1] : itemId;
        
        // Convert snake_case to Title Case
        String[] words = path.split("_");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            // Empty pieces from doubled, leading or trailing underscores are skipped, so they add
            // no extra spaces.
            if (word.length() > 0) {
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1));
                }
                result.append(" ");
            }
        }
        // Trimming drops the space appended after the last word.
        return result.toString().trim();
    }
}
