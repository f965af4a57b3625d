/*
 * A modal picker lists every registered item that carries at least one of six item tags. The user
 * can narrow the list by typing, and clicking a row hands that item's registry id back to the
 * owning bag screen. The sorted id list is built once in the constructor, and the search box's
 * responder rebuilds filteredItems from it. Scrolling, click hit-testing and rendering all index
 * that list through scrollOffset, so they agree on which seven rows are visible. Selecting an item
 * and cancelling both end in onClose, which returns to the parent screen.
 */
package net.galvalor.brecher_trainers.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

@Deprecated(forRemoval = true, since = "3.1.0")
public class ItemSelectionDialog extends AbstractBrecherScreen {

    /**
     * The six tags are ORed together in the constructor, and each registry entry is streamed once,
     * so an item that sits in several tags is still listed only once.
     */
    private static final TagKey<Item> BATTLE_ITEMS_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "battle_items"));
    private static final TagKey<Item> POTIONS_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "potions"));
    private static final TagKey<Item> REVIVES_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "revives"));
    private static final TagKey<Item> ETHERS_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "ethers"));
    private static final TagKey<Item> RESTORES_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "restores"));
    private static final TagKey<Item> REMEDIES_TAG = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("cobblemon", "remedies"));

    // GUI dimensions
    private static final int GUI_WIDTH = 260;
    private static final int GUI_HEIGHT = 240;
    /**
     * Seven rows of 20 px make a 140 px list area, starting 55 px below the dialog top; the
     * scrollbar track uses the same height.
     */
    private static final int ITEMS_PER_PAGE = 7;
    private static final int ITEM_ROW_HEIGHT = 20;
    private static final int LIST_START_Y = 55;
    private static final int SCROLLBAR_WIDTH = 8;
    
    // Parent screen for returning and data management
    private final GymBagItemsScreen parentScreen;
    
    // UI Components
    private EditBox searchBox;
    /**
     * Rebuilt on each search change; when the search is empty it becomes a copy of allBattleItems,
     * not the same list.
     */
    private List<String> filteredItems = new ArrayList<>();
    /**
     * Index in filteredItems of the first visible row; mouseScrolled keeps it between 0 and max(0,
     * size - 7).
     */
    private int scrollOffset = 0;
    
    // Data
    private final List<String> allBattleItems;
    /**
     * Keyed by the registry id string and filled lazily as rows are drawn or hovered, so each
     * stack is created at most once per dialog.
     */
    private final Map<String, ItemStack> itemStackCache = new HashMap<>();
    
    // Buttons
    private Button cancelButton;
    
    public ItemSelectionDialog(GymBagItemsScreen parentScreen) {
        super(Component.translatable("gui.brecher_trainers.item_selection.title"), GUI_WIDTH, GUI_HEIGHT);
        this.parentScreen = parentScreen;
        
        // Initialize item list by filtering for battle items using tags
        this.allBattleItems = BuiltInRegistries.ITEM.entrySet().stream()
            .filter(entry -> {
                var itemRef = entry.getValue().builtInRegistryHolder();
                return itemRef.is(BATTLE_ITEMS_TAG) ||
                       itemRef.is(POTIONS_TAG) ||
                       itemRef.is(REVIVES_TAG) ||
                       itemRef.is(ETHERS_TAG) ||
                       itemRef.is(RESTORES_TAG) ||
                       itemRef.is(REMEDIES_TAG);
            })
            .map(entry -> entry.getKey().location().toString())
            .sorted()
            .collect(Collectors.toList());
    }
    
    @Override
    protected void init() {
        // The widget positions below are offsets from leftPos and topPos, so they are read only
        // after the superclass has initialised.
        super.init();
        
        // Create search box
        searchBox = new EditBox(this.font, leftPos + 10, topPos + 30, 240, 18, Component.translatable("gui.brecher_trainers.item_selection.search"));
        searchBox.setMaxLength(50);
        searchBox.setResponder(this::onSearchTextChanged);
        addRenderableWidget(searchBox);
        
        // Cancel button
        cancelButton = Button.builder(Component.translatable("gui.brecher_trainers.item_selection.cancel"), button -> {
            onClose();
        }).bounds(leftPos + 100, topPos + GUI_HEIGHT - 28, 60, 20).build();
        addRenderableWidget(cancelButton);
        
        // Initialize filtered list
        updateFilteredItems("");
    }
    
    private void onSearchTextChanged(String searchText) {
        updateFilteredItems(searchText);
        // Reset after filtering, because an offset from a longer list could point past the end of
        // the new one.
        scrollOffset = 0; // Reset scroll when search changes
    }
    
    /**
     * Lowercases the query and drops every other character, then does a substring match on the
     * whole id. For example, "Potion!" becomes "potion" and matches any id whose namespace or path
     * contains it.
     */
    private void updateFilteredItems(String searchText) {
        // Sanitize search input
        String sanitized = searchText.toLowerCase()
            .replaceAll("[^a-z0-9_:.\\-]", ""); // Keep only lowercase letters, digits and _ : . -
        
        // This branch also covers input made only of stripped characters, which then shows the
        // full list.
        if (sanitized.isEmpty()) {
            filteredItems = new ArrayList<>(allBattleItems);
        } else {
            filteredItems = allBattleItems.stream()
                .filter(itemId -> itemId.contains(sanitized))
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Any exception during parsing or lookup caches ItemStack.EMPTY, so the lookup is not retried
     * and the row falls back to showing the raw id text.
     */
    private ItemStack getCachedItemStack(String itemId) {
        return itemStackCache.computeIfAbsent(itemId, id -> {
            try {
                ResourceLocation itemLoc = ResourceLocation.parse(id);
                return new ItemStack(BuiltInRegistries.ITEM.get(itemLoc));
            } catch (Exception e) {
                return ItemStack.EMPTY;
            }
        });
    }
    
    /**
     * The parent gets the id before the screen switches back to it.
     */
    private void selectItem(String itemId) {
        // Call parent's method to add item
        parentScreen.addBagItem(itemId);
        onClose(); // Return to parent screen
    }
    
    @Override
    public void onClose() {
        // Before the screen has a client reference, this does nothing and the dialog stays open.
        if (minecraft != null) {
            minecraft.setScreen(parentScreen);
        }
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With 20 items, maxScroll is 13, so rows 14 to 20 are the last page.
        int maxScroll = Math.max(0, filteredItems.size() - ITEMS_PER_PAGE);
        
        // Positive scrollY means wheel up. Each event moves one row, whatever its size, and at
        // either bound the event passes to the superclass.
        if (scrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
            return true;
        } else if (scrollY < 0 && scrollOffset < maxScroll) {
            scrollOffset++;
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Check if clicked on an item
        if (button == 0) { // Left click
            // This uses the same geometry as renderItemList: rows 232 px wide and 18 px tall with
            // a 2 px gap. For example, displayIndex 2 spans topPos+95 to topPos+113.
            int startIndex = scrollOffset;
            int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, filteredItems.size());
            int listAreaWidth = GUI_WIDTH - 28;
            
            for (int i = startIndex; i < endIndex; i++) {
                int displayIndex = i - startIndex;
                int yPos = topPos + LIST_START_Y + (displayIndex * ITEM_ROW_HEIGHT);
                
                if (mouseX >= leftPos + 5 && mouseX <= leftPos + 5 + listAreaWidth &&
                    mouseY >= yPos && mouseY <= yPos + ITEM_ROW_HEIGHT - 2) {
                    
                    selectItem(filteredItems.get(i));
                    return true;
                }
            }
        }
        
        // Non-left clicks and clicks outside the visible rows fall through to superclass handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        guiGraphics.fill(leftPos, topPos, leftPos + guiWidth, topPos + guiHeight, 0xFF2A2A2A);
        
        // Draw border
        renderBorder(guiGraphics, 0xFF505050);
        
        // Draw title
        Component title = Component.translatable("gui.brecher_trainers.item_selection.title");
        // Centres the title horizontally within the dialog width.
        int titleX = leftPos + (guiWidth - font.width(title)) / 2;
        guiGraphics.drawString(font, title, titleX, topPos + 12, 0xFFFFAA00, false);
        
        // Draw item list
        renderItemList(guiGraphics, mouseX, mouseY);
    }
    
    private void renderItemList(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int startIndex = scrollOffset;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, filteredItems.size());
        int listHeight = ITEMS_PER_PAGE * ITEM_ROW_HEIGHT;
        // 260 - 28 = 232, so rows end at leftPos+237, and the scrollbar track starts at
        // leftPos+247.
        int listAreaWidth = GUI_WIDTH - 28; // Account for scrollbar
        
        // Draw scrollbar background
        int scrollbarX = leftPos + GUI_WIDTH - 5 - SCROLLBAR_WIDTH;
        int scrollbarY = topPos + LIST_START_Y;
        guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + SCROLLBAR_WIDTH, scrollbarY + listHeight, 0xFF1A1A1A);
        
        // Draw scrollbar thumb
        if (filteredItems.size() > ITEMS_PER_PAGE) {
            int totalItems = filteredItems.size();
            // Thumb height is in proportion to the visible fraction, with a 20 px floor. For
            // example, 20 items give 140*7/20 = 49 px, while 100 items give 9 px, which is raised
            // to 20.
            int thumbHeight = Math.max(20, (listHeight * ITEMS_PER_PAGE) / totalItems);
            // The outer check already guarantees more than seven items, so the value is at least 1
            // and the division below is safe.
            int maxScroll = Math.max(1, totalItems - ITEMS_PER_PAGE);
            // With 20 items, a 49 px thumb and an offset of 13: (91*13)/13 = 91, so the thumb's
            // bottom meets the end of the 140 px track.
            int thumbPosition = (listHeight - thumbHeight) * scrollOffset / maxScroll;
            int thumbY = scrollbarY + thumbPosition;
            
            guiGraphics.fill(scrollbarX + 1, thumbY, scrollbarX + SCROLLBAR_WIDTH - 1, thumbY + thumbHeight, 0xFF606060);
        }
        
        if (filteredItems.isEmpty()) {
            // Show "no results" message
            Component noResults = Component.translatable("gui.brecher_trainers.item_selection.no_results")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            int messageX = leftPos + (GUI_WIDTH - font.width(noResults)) / 2;
            // Drawn 40 px below the top of the list area, inside the empty list region.
            guiGraphics.drawString(font, noResults, messageX, topPos + LIST_START_Y + 40, 0xFFAAAAAA, false);
        } else {
            // Draw item rows
            for (int i = startIndex; i < endIndex; i++) {
                int displayIndex = i - startIndex;
                int yPos = topPos + LIST_START_Y + (displayIndex * ITEM_ROW_HEIGHT);
                String itemId = filteredItems.get(i);
                
                // Highlight on hover
                boolean isHovered = mouseX >= leftPos + 5 && mouseX <= leftPos + 5 + listAreaWidth &&
                                   mouseY >= yPos && mouseY <= yPos + ITEM_ROW_HEIGHT - 2;
                
                int bgColor = isHovered ? 0xFF404040 : 0xFF353535;
                guiGraphics.fill(leftPos + 5, yPos, leftPos + 5 + listAreaWidth, yPos + ITEM_ROW_HEIGHT - 2, bgColor);
                
                // Draw item icon
                ItemStack itemStack = getCachedItemStack(itemId);
                // An empty stack has no icon, and the name below falls back to the id string.
                if (!itemStack.isEmpty()) {
                    guiGraphics.renderItem(itemStack, leftPos + 8, yPos + 2);
                }
                
                // Draw item name
                Component itemName = itemStack.isEmpty() ? 
                    Component.literal(itemId).withStyle(ChatFormatting.WHITE) :
                    itemStack.getHoverName().copy().withStyle(ChatFormatting.WHITE);
                
                guiGraphics.drawString(font, itemName, leftPos + 28, yPos + 6, 0xFFFFFFFF, false);
            }
            
            // Draw scroll indicators
            if (filteredItems.size() > ITEMS_PER_PAGE) {
                // For example, an offset of 13 with 20 items shows "14-20 of 20".
                Component scrollInfo = Component.literal(
                    String.format("%d-%d of %d", startIndex + 1, endIndex, filteredItems.size())
                ).withStyle(ChatFormatting.DARK_GRAY);
                
                guiGraphics.drawString(font, scrollInfo, leftPos + 10, 
                    topPos + LIST_START_Y + listHeight + 4, 0xFF555555, false);
            }
            
            // Draw item tooltip if hovering
            for (int i = startIndex; i < endIndex; i++) {
                int displayIndex = i - startIndex;
                int yPos = topPos + LIST_START_Y + (displayIndex * ITEM_ROW_HEIGHT);
                String itemId = filteredItems.get(i);
                
                boolean isHovered = mouseX >= leftPos + 5 && mouseX <= leftPos + 5 + listAreaWidth &&
                                   mouseY >= yPos && mouseY <= yPos + ITEM_ROW_HEIGHT - 2;
                
                if (isHovered) {
                    ItemStack itemStack = getCachedItemStack(itemId);
                    if (!itemStack.isEmpty()) {
                        guiGraphics.renderTooltip(font, itemStack, mouseX, mouseY);
                    }
                    break;
                }
            }
        }
    }
}
