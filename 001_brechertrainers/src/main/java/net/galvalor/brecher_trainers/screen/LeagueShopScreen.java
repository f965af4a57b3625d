/*
 * Shows a paged list of shop trades, four rows per page, above the player's inventory, and gives
 * each row a buy button that must be clicked twice within three seconds before a ShopBuyPacket
 * goes to the server. Prices, stock, cooldowns, tier locks, the LP balance and a data version are
 * all read from ClientShopData, and the trade list comes from the menu. init creates the page
 * buttons and the current page's row buttons. containerTick then re-clamps the page, rebuilds rows
 * when the data version or the button count changes, expires confirmations and refreshes each
 * button's label and active flag. renderBg draws the panel, rows and slot frames, render adds
 * tooltips on top, and removed ends the shop session.
 */
package net.galvalor.brecher_trainers.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.galvalor.brecher_trainers.menu.LeagueShopMenu;
import net.galvalor.brecher_trainers.network.ClientShopData;
import net.galvalor.brecher_trainers.network.ShopBuyPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * Container screen for the League Shop.
 */
@Deprecated(forRemoval = true, since = "3.1.0")
public class LeagueShopScreen extends AbstractContainerScreen<LeagueShopMenu> {

    // ==================== Constants ====================

    private static final int COLOR_TEXT_PRIMARY = 0xFFFFFF;
    /**
     * Text colours are plain RGB values without an alpha byte, unlike the 0xFF-prefixed fill
     * colour used for the inventory separator.
     */
    private static final int COLOR_TEXT_SECONDARY = 0xAAAAAA;
    private static final int COLOR_TEXT_MUTED = 0x666666;
    private static final int COLOR_LP_GOLD = 0xFFD700;
    private static final int COLOR_ERROR = 0xFF5555;

    /**
     * Setting imageWidth and imageHeight in the constructor lets super.init centre the panel and
     * derive leftPos and topPos from these sizes.
     */
    private static final int GUI_WIDTH = 220;
    private static final int GUI_HEIGHT = 256;

    /**
     * The list spans from 20 to 20 + 4 * 30 = 140 pixels below the panel top, which leaves room
     * for the page row at 142.
     */
    private static final int LIST_X = 10;
    private static final int LIST_Y = 20;
    private static final int LIST_WIDTH = 200;
    private static final int ROW_HEIGHT = 30;
    private static final int VISIBLE_ROWS = 4;

    private static final int BUTTON_WIDTH = 60;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * The button's right edge is 145 + 60 = 205, which stays inside the list's right edge at
     * LIST_X + LIST_WIDTH = 210.
     */
    private static final int BUTTON_X = 145; // After item icon area

    private static final int PAGE_Y = 142; // Below trade rows
    private static final int PAGE_PREV_X = 60;
    private static final int PAGE_NEXT_X = 140;
    private static final int PAGE_BUTTON_WIDTH = 20;

    /**
     * The inventory grid is three 18-pixel rows (54 pixels) with the hotbar 4 pixels below them.
     */
    private static final int INV_X = 30;
    private static final int INV_Y = 176;

    // Confirmation state
    private String confirmingTradeId = null;
    /**
     * confirmationStartTime is only meaningful while confirmingTradeId is non-null; a second click
     * on the same trade must land within CONFIRMATION_TIMEOUT_MS of it.
     */
    private long confirmationStartTime = 0;
    private static final long CONFIRMATION_TIMEOUT_MS = 3000;

    // Trade row references
    private final List<TradeRowButton> rowButtons = new ArrayList<>();
    /**
     * currentPage is zero-based; updatePageLimits keeps totalPages at least 1 and clamps
     * currentPage into range.
     */
    private int currentPage = 0;
    private int totalPages = 1;

    private Button prevPageButton;
    private Button nextPageButton;

    // Track data version to detect shop data updates
    private long lastSeenShopDataVersion = -1;

    // Debounce to prevent accidental double-clicks
    private long lastBuyClickTime = 0;
    /**
     * Clicks less than 250 ms after the previous accepted click are ignored entirely.
     */
    private static final long BUY_COOLDOWN_MS = 250;

    // Scroll
    private static final int SCROLLBAR_X = 210;
    private static final int SCROLLBAR_WIDTH = 6;
    private int scrollOffset = 0;
    private int maxScrollOffset = 0;

    public LeagueShopScreen(LeagueShopMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);

        this.imageWidth = GUI_WIDTH;
        this.imageHeight = GUI_HEIGHT;
        // Kept at 165 to match the "Inventory" label that renderLabels draws at that y.
        this.inventoryLabelY = 165;
    }

    @Override
    protected void init() {
        // super.init must run first because leftPos and topPos, read just below, are computed
        // there.
        super.init();

        int x = this.leftPos;
        int y = this.topPos;

        // Pagination buttons
        prevPageButton = Button.builder(Component.literal("<"), btn -> changePage(-1))
            .bounds(x + PAGE_PREV_X, y + PAGE_Y, PAGE_BUTTON_WIDTH, BUTTON_HEIGHT)
            .build();
        nextPageButton = Button.builder(Component.literal(">"), btn -> changePage(1))
            .bounds(x + PAGE_NEXT_X, y + PAGE_Y, PAGE_BUTTON_WIDTH, BUTTON_HEIGHT)
            .build();

        addRenderableWidget(prevPageButton);
        addRenderableWidget(nextPageButton);

        // Build row buttons
        updatePageLimits();
        // Page limits are updated before rebuilding so that currentPage is already clamped when
        // the visible slice is chosen.
        rebuildRowButtons();

        // Track initial data version
        lastSeenShopDataVersion = ClientShopData.getDataVersion();
    }

    /**
     * Out-of-range moves are ignored; for example, delta -1 on page 0 gives -1 and leaves the page
     * and buttons unchanged. Focus is still cleared either way.
     */
    private void changePage(int delta) {
        int newPage = currentPage + delta;
        if (newPage >= 0 && newPage < totalPages) {
            currentPage = newPage;
            rebuildRowButtons();
        }
        // Clear any widget focus to prevent stuck states
        setFocused(null);
    }

    /**
     * Each rebuild removes every old row widget before adding new ones, so buttons never pile up;
     * each click handler captures its own trade's id.
     */
    private void rebuildRowButtons() {
        // Remove old row buttons
        for (TradeRowButton trb : rowButtons) {
            removeWidget(trb.button());
        }
        rowButtons.clear();

        int x = this.leftPos;
        int y = this.topPos;

        List<TradeOffer> trades = menu.getTrades();
        // With 10 trades on page 2, the slice is 8 to min(12, 10) = 10, so two buttons are built.
        int startIndex = currentPage * VISIBLE_ROWS;
        int endIndex = Math.min(startIndex + VISIBLE_ROWS, trades.size());

        for (int i = startIndex; i < endIndex; i++) {
            int rowIndex = i - startIndex;
            TradeOffer trade = trades.get(i);

            int buttonX = x + BUTTON_X;
            // The offset of 6 centres the 18-pixel button in a 30-pixel row: (30 - 18) / 2 = 6.
            int buttonY = y + LIST_Y + rowIndex * ROW_HEIGHT + 6;

            String buttonText = getButtonText(trade);

            Button button = Button.builder(Component.literal(buttonText), btn -> onRowButtonClicked(trade.tradeId()))
                .bounds(buttonX, buttonY, BUTTON_WIDTH, BUTTON_HEIGHT)
                .build();

            rowButtons.add(new TradeRowButton(trade.tradeId(), button));
            addRenderableWidget(button);
        }

        updatePaginationButtons();
    }

    private void updatePaginationButtons() {
        if (prevPageButton != null) {
            prevPageButton.active = currentPage > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.active = currentPage < totalPages - 1;
        }
    }

    /**
     * Label precedence is an active confirmation first, then tier lock, sold out, cooldown and
     * finally the price. Reading the label also clears a confirmation that has expired.
     */
    private String getButtonText(TradeOffer trade) {
        ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trade.tradeId());

        // Check if in confirmation state
        if (trade.tradeId().equals(confirmingTradeId)) {
            long elapsed = System.currentTimeMillis() - confirmationStartTime;
            if (elapsed < CONFIRMATION_TIMEOUT_MS) {
                return "Confirm?";
            } else {
                confirmingTradeId = null; // Expired
            }
        }

        // Check tier lock first
        if (net.galvalor.brecher_trainers.network.ClientShopData.isTierLocked(trade)) {
            return net.minecraft.network.chat.Component.translatable(
                "gui.brecher_trainers.shop_locked").getString();
        }

        // Sold out
        if (info.purchasesRemaining() == 0) {
            return "Sold Out";
        }

        // Cooldown
        if (info.cooldownRemainingMs() > 0) {
            return formatShortCooldown(info.cooldownRemainingMs());
        }

        // Normal - show price
        return formatPrice(trade.lpCost());
    }

    /**
     * Values of 1000 or more get grouping separators from the default locale, so 1500 becomes
     * "1,500 LP" in English, while 999 stays "999 LP".
     */
    private String formatPrice(int lp) {
        if (lp >= 1000) {
            return String.format("%,d LP", lp);
        }
        return lp + " LP";
    }

    /**
     * Seconds are truncated: 90,500 ms gives 90 s and "1:30". Above 99 minutes the format switches
     * to hours, so 6,000,000 ms = 100 min gives "1h 40m".
     */
    private String formatShortCooldown(long ms) {
        long totalSeconds = ms / 1000;
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        if (minutes > 99) {
            long hours = minutes / 60;
            return hours + "h " + (minutes % 60) + "m";
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * A first click on a purchasable trade arms its confirmation and plays a click sound; a second
     * click within three seconds sends the purchase. Clicking a different trade moves the
     * confirmation to that trade, and clicking after expiry arms it again.
     */
    private void onRowButtonClicked(String tradeId) {
        // Debounce check
        long now = System.currentTimeMillis();
        if (now - lastBuyClickTime < BUY_COOLDOWN_MS) {
            return;
        }

        // Update debounce time
        lastBuyClickTime = now;

        ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(tradeId);
        // Unpurchasable trades return silently, leaving any pending confirmation as it was.
        if (!info.canPurchase()) {
            return;
        }

        if (tradeId.equals(confirmingTradeId)) {
            // Check if still within timeout
            long elapsed = now - confirmationStartTime;
            if (elapsed < CONFIRMATION_TIMEOUT_MS) {
                // Execute purchase
                executePurchase(tradeId);
                // Clearing the confirmation after sending means a third click starts a new
                // confirmation instead of buying again.
                confirmingTradeId = null; // Reset confirmation state
                return;
            }
        }

        // Start confirmation
        confirmingTradeId = tradeId;
        confirmationStartTime = now;

        if (minecraft != null && minecraft.player != null) {
            minecraft.player.playSound(
                net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(), 0.5f, 1.0f);
        }

        // Clear focus to prevent stuck focus state on button
        setFocused(null);
    }

    private void executePurchase(String tradeId) {
        // The screen does not change its own purchase state here; any update shows up through
        // ClientShopData, which later ticks and frames read again.
        Services.network().sendToServer(new ShopBuyPacket(tradeId));

        // Clear widget focus after initiating purchase to prevent stuck focus state
        setFocused(null);
    }

    private void updatePageLimits() {
        List<TradeOffer> trades = menu.getTrades();
        // 9 trades give ceil(9 / 4.0) = 3 pages, and an empty list still gives 1 page.
        // maxScrollOffset for 10 trades is 10 - 4 = 6.
        totalPages = Math.max(1, (int) Math.ceil(trades.size() / (double) VISIBLE_ROWS));
        maxScrollOffset = Math.max(0, trades.size() - VISIBLE_ROWS);

        // Clamp current page
        if (currentPage >= totalPages) {
            currentPage = Math.max(0, totalPages - 1);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The container screen's render draws the background via renderBg, then the widgets, slots
        // and labels; tooltips are drawn afterwards so they appear on top.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Render tooltips for item icons and buttons
        renderTooltip(guiGraphics, mouseX, mouseY);
        renderTradeTooltips(guiGraphics, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // The shader colour is reset to opaque white so that earlier tinting does not affect the
        // fills below.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        int x = this.leftPos;
        int y = this.topPos;

        // Main panel
        guiGraphics.fill(x, y, x + imageWidth, y + imageHeight, ModScreenColors.BORDER_DARK);
        guiGraphics.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1,
            ModScreenColors.PANEL_BACKGROUND);

        // Trade list background
        guiGraphics.fill(x + LIST_X - 2, y + LIST_Y - 2,
            x + LIST_X + LIST_WIDTH, y + LIST_Y + VISIBLE_ROWS * ROW_HEIGHT,
            ModScreenColors.PANEL_BACKGROUND_DARK);

        // Render trade rows
        renderTradeRows(guiGraphics, x, y);

        // Pagination center text
        if (totalPages > 1) {
            String pageText = (currentPage + 1) + " / " + totalPages;
            int pageTextWidth = font.width(pageText);
            // The centre is (60 + 140 + 20) / 2 = 110, halfway between the left edge of "<" and
            // the right edge of ">".
            int centerX = x + (PAGE_PREV_X + PAGE_NEXT_X + PAGE_BUTTON_WIDTH) / 2;
            guiGraphics.drawString(font, pageText, centerX - pageTextWidth / 2, y + PAGE_Y + 5, COLOR_TEXT_SECONDARY, false);
        }

        // Inventory separator
        guiGraphics.fill(x + 8, y + INV_Y - 14, x + imageWidth - 8, y + INV_Y - 13, 0xFF5A5A5A);

        // Slot backgrounds
        renderSlotGraphics(guiGraphics, x, y);
    }

    private void renderSlotGraphics(GuiGraphics guiGraphics, int x, int y) {
        // Frames start one pixel up and left of the INV_X / INV_Y grid origin.
        int slotStartX = x + INV_X - 1;
        int slotStartY = y + INV_Y - 1;

        // Inventory slots (3 rows)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                renderSlotBackground(guiGraphics, slotStartX + col * 18, slotStartY + row * 18);
            }
        }

        // Hotbar slots
        int hotbarY = slotStartY + 54 + 4;
        for (int col = 0; col < 9; col++) {
            renderSlotBackground(guiGraphics, slotStartX + col * 18, hotbarY);
        }
    }

    /**
     * An 18-pixel frame with light top and left edges and the darkest bottom and right edges,
     * filled with the dark panel colour.
     */
    private void renderSlotBackground(GuiGraphics guiGraphics, int slotX, int slotY) {
        guiGraphics.fill(slotX, slotY, slotX + 18, slotY + 18,
            ModScreenColors.PANEL_BACKGROUND_DARK);
        guiGraphics.fill(slotX, slotY, slotX + 18, slotY + 1, ModScreenColors.SLOT_BORDER_LIGHT);
        guiGraphics.fill(slotX, slotY, slotX + 1, slotY + 18, ModScreenColors.SLOT_BORDER_LIGHT);
        guiGraphics.fill(slotX + 17, slotY, slotX + 18, slotY + 18,
            ModScreenColors.PANEL_BACKGROUND_DARKEST);
        guiGraphics.fill(slotX, slotY + 17, slotX + 18, slotY + 18,
            ModScreenColors.PANEL_BACKGROUND_DARKEST);
    }

    /**
     * Coordinates here are relative to the panel's top-left corner, unlike renderBg, which adds
     * leftPos and topPos itself.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Title
        guiGraphics.drawString(font, "League Shop", 8, 6, COLOR_TEXT_PRIMARY, false);

        // LP Balance
        int lpBalance = ClientShopData.getLpBalance();
        // The balance uses the same grouping as formatPrice, even below 1000, and is right-aligned
        // 10 pixels from the panel edge.
        String lpText = String.format("%,d LP", lpBalance);
        int lpTextWidth = font.width(lpText);
        guiGraphics.drawString(font, lpText, imageWidth - lpTextWidth - 10, 6, COLOR_LP_GOLD, false);

        // Loading indicator if not ready
        if (!ClientShopData.isReady()) {
            // "Loading..." is placed at a fixed 20 pixels left of the panel centre rather than
            // measured with font.width.
            guiGraphics.drawString(font, "Loading...", imageWidth / 2 - 20, 6, COLOR_TEXT_SECONDARY, false);
        }

        // Inventory label
        guiGraphics.drawString(font, "Inventory", 8, 165, COLOR_TEXT_MUTED, false);
    }

    /**
     * An empty list shows a centred message that depends on readiness, and no rows are drawn.
     */
    private void renderTradeRows(GuiGraphics guiGraphics, int screenX, int screenY) {
        List<TradeOffer> trades = menu.getTrades();

        if (trades.isEmpty()) {
            String msg = ClientShopData.isReady() ? "No items for sale" : "Loading trades...";
            int msgWidth = font.width(msg);
            guiGraphics.drawString(font, msg,
                screenX + LIST_X + (LIST_WIDTH - msgWidth) / 2,
                screenY + LIST_Y + 50,
                0x888888, false);
            return;
        }

        int startIndex = currentPage * VISIBLE_ROWS;
        int endIndex = Math.min(startIndex + VISIBLE_ROWS, trades.size());

        for (int i = startIndex; i < endIndex; i++) {
            int rowIndex = i - startIndex;
            int rowY = screenY + LIST_Y + rowIndex * ROW_HEIGHT;
            TradeOffer trade = trades.get(i);

            renderTradeRow(guiGraphics, trade, screenX + LIST_X, rowY);
        }
    }

    private void renderTradeRow(GuiGraphics guiGraphics, TradeOffer trade, int x, int y) {
        ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trade.tradeId());
        int lpBalance = ClientShopData.getLpBalance();

        // Item icon
        ItemStack stack = trade.createItemStack();
        if (!stack.isEmpty()) {
            guiGraphics.renderItem(stack, x + 2, y + 7);
            guiGraphics.renderItemDecorations(font, stack, x + 2, y + 7);
        }

        // Item name
        String itemName = stack.isEmpty() ? trade.itemId() : stack.getHoverName().getString();
        // Names longer than 14 characters become their first 12 characters plus "...", so a
        // 20-character name is shown as 15 characters.
        if (itemName.length() > 14) {
            itemName = itemName.substring(0, 12) + "...";
        }
        int nameColor = info.purchasesRemaining() == 0 ? COLOR_TEXT_MUTED : COLOR_TEXT_PRIMARY;

        // Check if we have a subtitle to show
        String subtitle = getSubtitle(trade, info);
        // A non-empty subtitle moves the name up to make room for a second line; otherwise the
        // name sits at the row's vertical middle.
        boolean hasSubtitle = subtitle != null && !subtitle.isEmpty();

        if (hasSubtitle) {
            // Draw name at top
            guiGraphics.drawString(font, itemName, x + 24, y + 5, nameColor, false);
            // Draw subtitle below name
            int subtitleColor = getSubtitleColor(trade, info);
            guiGraphics.drawString(font, subtitle, x + 24, y + 17, subtitleColor, false);
        } else {
            // Draw name centered vertically
            guiGraphics.drawString(font, itemName, x + 24, y + 11, nameColor, false);
        }

        // Update button state
        updateRowButton(trade, info, lpBalance);
    }

    /**
     * Checks follow the same precedence as getButtonText; stock is shown only for limited trades
     * with a positive remaining count, and null means no subtitle.
     */
    private String getSubtitle(TradeOffer trade, ClientShopData.PurchaseInfo info) {
        // Check tier lock first
        if (net.galvalor.brecher_trainers.network.ClientShopData.isTierLocked(trade)) {
            return net.minecraft.network.chat.Component.translatable(
                "gui.brecher_trainers.shop_tier_locked", trade.minTier()).getString();
        } else if (info.purchasesRemaining() == 0) {
            return "Sold Out";
        } else if (info.cooldownRemainingMs() > 0) {
            return "Cooldown";
        }
        // Show stock info if purchases are limited
        if (trade.hasLimit()) {
            int remaining = info.purchasesRemaining();
            if (remaining > 0) {
                return "Stock: " + remaining + "/" + trade.maxPurchases();
            }
        }
        return null;
    }

    /**
     * Branches mirror getSubtitle, so each subtitle has a matching colour: red for locked or sold
     * out, grey for cooldown, muted for stock.
     */
    private int getSubtitleColor(TradeOffer trade, ClientShopData.PurchaseInfo info) {
        if (net.galvalor.brecher_trainers.network.ClientShopData.isTierLocked(trade)) {
            return COLOR_ERROR;
        } else if (info.purchasesRemaining() == 0) {
            return COLOR_ERROR;
        } else if (info.cooldownRemainingMs() > 0) {
            return COLOR_TEXT_SECONDARY;
        }
        return COLOR_TEXT_MUTED;
    }

    /**
     * The matching button is found by a linear search on tradeId; a trade without a button on this
     * page is left alone. A button is active only when the trade is not sold out, not on cooldown
     * and not tier-locked.
     */
    private void updateRowButton(TradeOffer trade, ClientShopData.PurchaseInfo info, int lpBalance) {
        for (TradeRowButton trb : rowButtons) {
            if (trb.tradeId().equals(trade.tradeId())) {
                Button button = trb.button();

                String buttonText = getButtonText(trade);
                button.setMessage(Component.literal(buttonText));

                boolean isSoldOut = info.purchasesRemaining() == 0;
                boolean onCooldown = info.cooldownRemainingMs() > 0;
                boolean tierLocked = net.galvalor.brecher_trainers.network.ClientShopData.isTierLocked(trade);

                button.active = !isSoldOut && !onCooldown && !tierLocked;
                break;
            }
        }
    }

    /**
     * Hit boxes are recomputed per visible row: an 18x18 area for the item icon, and an area
     * matching the row button's bounds for the button.
     */
    private void renderTradeTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        List<TradeOffer> trades = menu.getTrades();

        int startIndex = currentPage * VISIBLE_ROWS;
        int endIndex = Math.min(startIndex + VISIBLE_ROWS, trades.size());

        for (int i = startIndex; i < endIndex; i++) {
            int rowIndex = i - startIndex;
            int rowY = y + LIST_Y + rowIndex * ROW_HEIGHT;

            // Check if hovering over item icon
            int itemX = x + LIST_X + 2;
            int itemY = rowY + 6;
            if (mouseX >= itemX && mouseX < itemX + 18 &&
                mouseY >= itemY && mouseY < itemY + 18) {

                TradeOffer trade = trades.get(i);
                ItemStack stack = trade.createItemStack();
                if (!stack.isEmpty()) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(stack.getHoverName());

                    if (trade.quantity() > 1) {
                        tooltip.add(Component.literal("Quantity: " + trade.quantity()).withStyle(ChatFormatting.GRAY));
                    }
                    tooltip.add(Component.literal("Cost: " + String.format("%,d", trade.lpCost()) + " LP").withStyle(ChatFormatting.GOLD));

                    ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trade.tradeId());
                    if (trade.hasLimit()) {
                        int remaining = info.purchasesRemaining();
                        ChatFormatting color = remaining > 0 ? ChatFormatting.GRAY : ChatFormatting.RED;
                        // A negative remaining count is shown as "Unlimited" rather than as a
                        // fraction.
                        String limitText = remaining >= 0 ? remaining + "/" + trade.maxPurchases() + " remaining" : "Unlimited";
                        tooltip.add(Component.literal("Stock: " + limitText).withStyle(color));
                    }
                    if (trade.hasCooldown()) {
                        if (info.cooldownRemainingMs() > 0) {
                            tooltip.add(Component.literal("Cooldown: " + formatLongCooldown(info.cooldownRemainingMs())).withStyle(ChatFormatting.RED));
                        } else {
                            tooltip.add(Component.literal("Cooldown: Ready").withStyle(ChatFormatting.GREEN));
                        }
                    }
                    // An unavailable reason is added only when the trade cannot be purchased and a
                    // reason is actually given.
                    if (!info.canPurchase() && info.unavailableReason() != null) {
                        tooltip.add(Component.literal(info.unavailableReason()).withStyle(ChatFormatting.RED));
                    }

                    guiGraphics.renderTooltip(font, tooltip, Optional.empty(), mouseX, mouseY);
                }
            }

            // Check if hovering over button
            int buttonX = x + BUTTON_X;
            int buttonY = rowY + 6;
            if (mouseX >= buttonX && mouseX < buttonX + BUTTON_WIDTH &&
                mouseY >= buttonY && mouseY < buttonY + BUTTON_HEIGHT) {

                TradeOffer trade = trades.get(i);
                ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trade.tradeId());

                List<Component> tooltip = new ArrayList<>();
                // A pending confirmation takes precedence over availability in the button tooltip.
                if (trade.tradeId().equals(confirmingTradeId)) {
                    tooltip.add(Component.literal("Click again to confirm purchase").withStyle(ChatFormatting.GOLD));
                } else if (!info.canPurchase()) {
                    if (info.unavailableReason() != null) {
                        tooltip.add(Component.literal(info.unavailableReason()).withStyle(ChatFormatting.RED));
                    }
                } else {
                    tooltip.add(Component.literal("Click to purchase").withStyle(ChatFormatting.GREEN));
                }

                // The list stays empty when the trade is unavailable without a reason, and then no
                // tooltip is drawn.
                if (!tooltip.isEmpty()) {
                    guiGraphics.renderTooltip(font, tooltip, Optional.empty(), mouseX, mouseY);
                }
            }
        }
    }

    /**
     * The two largest non-zero units are shown: 90,061,000 ms = 90,061 s = 1,501 min = 25 h gives
     * "1d 1h", and anything under one second gives "0s".
     */
    private String formatLongCooldown(long ms) {
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;

        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        } else if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        } else if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        } else {
            return seconds + "s";
        }
    }

    /**
     * Scrolling up goes to the previous page and scrolling down to the next; the event is consumed
     * only when the page changes, otherwise it is passed to super.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0 && totalPages > 1) {
            if (scrollY > 0 && currentPage > 0) {
                changePage(-1);
                return true;
            } else if (scrollY < 0 && currentPage < totalPages - 1) {
                changePage(1);
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void containerTick() {
        super.containerTick();

        // Limits are recomputed every tick because the menu's trade list can change while the
        // screen is open.
        updatePageLimits();

        // Check if shop data has changed
        long dataVersion = ClientShopData.getDataVersion();
        // A new data version clears any pending confirmation, so a second click cannot buy a trade
        // whose data has just changed.
        if (dataVersion != lastSeenShopDataVersion) {
            // Data was updated - clear confirmation and rebuild
            confirmingTradeId = null;
            rebuildRowButtons();
            lastSeenShopDataVersion = dataVersion;
        }

        // Check confirmation timeout
        if (confirmingTradeId != null) {
            long elapsed = System.currentTimeMillis() - confirmationStartTime;
            if (elapsed >= CONFIRMATION_TIMEOUT_MS) {
                confirmingTradeId = null;
            }
        }

        // Update row button text (timeouts tick client-side)
        List<TradeOffer> trades = menu.getTrades();
        for (TradeRowButton trb : rowButtons) {
            // Trades are looked up in ClientShopData by id rather than in the menu list; ids it
            // does not know are skipped.
            TradeOffer trade = ClientShopData.getTradeById(trb.tradeId());
            if (trade != null) {
                ClientShopData.PurchaseInfo info = ClientShopData.getPurchaseInfo(trb.tradeId());
                String buttonText = getButtonText(trade);
                trb.button().setMessage(Component.literal(buttonText));

                boolean isSoldOut = info.purchasesRemaining() == 0;
                boolean onCooldown = info.cooldownRemainingMs() > 0;
                boolean tierLocked = net.galvalor.brecher_trainers.network.ClientShopData.isTierLocked(trade);
                trb.button().active = !isSoldOut && !onCooldown && !tierLocked;
            }
        }

        // Rebuild if trade count doesn't match buttons (fallback)
        int startIndex = currentPage * VISIBLE_ROWS;
        // With 10 trades on page 2, expected = min(4, max(0, 10 - 8)) = 2; any mismatch with the
        // current button count forces a rebuild.
        int expectedButtons = Math.min(VISIBLE_ROWS, Math.max(0, trades.size() - startIndex));
        if (rowButtons.size() != expectedButtons) {
            rebuildRowButtons();
        }

        updatePaginationButtons();
    }

    @Override
    public void removed() {
        super.removed();
        // End the shop session
        ClientShopData.endSession(menu.containerId);
        confirmingTradeId = null;
    }

    /**
     * Internal record to track button-trade associations.
     */
    private record TradeRowButton(String tradeId, Button button) {
    }
}
