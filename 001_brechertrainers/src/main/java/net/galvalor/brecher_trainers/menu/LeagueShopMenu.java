package net.galvalor.brecher_trainers.menu;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.galvalor.brecher_core.ui.screen.UiMenuLayout;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.network.ClientShopData;
import net.galvalor.brecher_trainers.network.ShopDataSyncPacket;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.registry.ModRegistries;
import net.galvalor.brecher_trainers.screen.TrainerMenuLayouts;
import net.galvalor.brecher_trainers.shop.ShopConfig;
import net.galvalor.brecher_trainers.shop.TradeOffer;
import net.galvalor.brecher_trainers.util.MessageHelper;

/**
 * Menu for League Shop - displays LP-based trades and handles purchases.
 * Uses data-driven shop configuration for trades.
 */
public class LeagueShopMenu extends AbstractContainerMenu {
    
    private final Player player;
    private final LeagueVendorEntity vendor;  // Can be null on client (when entity not loaded)
    private final Level level;
    private final int vendorEntityId;
    private boolean initialSyncSent;
    /**
     * Integer.MIN_VALUE never equals a real LP value or tier, so the first comparison in
     * broadcastChanges always sees a change. The initialSyncSent flag forces that first sync
     * regardless.
     */
    private int lastSyncedLp = Integer.MIN_VALUE;
    private int lastSyncedTier = Integer.MIN_VALUE;
    
    /**
     * Client-side constructor - called by the menu factory.
     * Vendor entity may not be loaded on client, so we store the entity ID.
     * Uses ClientShopData for trade data since vendor may be null.
     */
    public LeagueShopMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        // Read the vendor entity ID from the extra data
        this(containerId, playerInventory, extraData.readInt());
    }
    
    /**
     * Client-side constructor with entity ID directly.
     */
    public LeagueShopMenu(int containerId, Inventory playerInventory, int vendorEntityId) {
        // Try to get the vendor entity, but don't fail if not found on client
        this(containerId, playerInventory, findVendor(playerInventory.player.level(), vendorEntityId), vendorEntityId);
    }
    
    /**
     * Server-side constructor with vendor entity.
     * Called when we have direct access to the entity.
     */
    public LeagueShopMenu(int containerId, Inventory playerInventory, LeagueVendorEntity vendor) {
        // A null vendor gets entity id -1. findVendor cannot resolve that id to a vendor.
        this(containerId, playerInventory, vendor, vendor != null ? vendor.getId() : -1);
    }
    
    /**
     * Full constructor.
     */
    private LeagueShopMenu(int containerId, Inventory playerInventory, LeagueVendorEntity vendor, int vendorEntityId) {
        super(ModRegistries.LEAGUE_SHOP_MENU.get(), containerId);
        this.player = playerInventory.player;
        this.vendor = vendor;
        this.vendorEntityId = vendorEntityId;
        this.level = playerInventory.player.level();

        if (level.isClientSide) {
            // The client session is keyed by container id and vendor id, so the synced trade data
            // is tied to this menu instance.
            ClientShopData.beginSession(containerId, vendorEntityId);
        }
        
        // Add player inventory
        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);
    }
    
    /**
     * Look up a vendor entity by its ID in the given level.
     * Returns null if the entity is not present in the supplied level.
     */
    public static LeagueVendorEntity findVendor(Level level, int entityId) {
        Entity entity = level.getEntity(entityId);
        if (entity instanceof LeagueVendorEntity vendor) {
            return vendor;
        }
        return null;
    }

    public void resyncShopData(ServerPlayer player) {
        // The method only acts for this menu's own player, and only while this menu is the one
        // open.
        if (player != this.player || player.containerMenu != this) {
            return;
        }
        if (!ShopConfig.get().shopsEnabled) {
            player.closeContainer();
            MessageHelper.sendError(player, "error.brecher_trainers.shops_disabled");
            return;
        }
        if (!stillValid(player)) {
            player.closeContainer();
            return;
        }
        syncShopData(player);
    }
    
    private void addPlayerInventory(Inventory playerInventory) {
        // Inventory indices 0-8 are the hotbar, so main-inventory slot n is inventory index n + 9.
        // These slots must be added before the hotbar, because quickMoveStack relies on that
        // order.
        var definitions = UI_LAYOUT.playerInventory().orElseThrow().slots();
        for (int slot = 0; slot < definitions.size(); slot++) {
            var position = definitions.get(slot).position();
            this.addSlot(new Slot(playerInventory, slot + 9, position.x(), position.y()));
        }
    }
    
    private void addPlayerHotbar(Inventory playerInventory) {
        var definitions = UI_LAYOUT.hotbar().orElseThrow().slots();
        for (int slot = 0; slot < definitions.size(); slot++) {
            var position = definitions.get(slot).position();
            this.addSlot(new Slot(playerInventory, slot, position.x(), position.y()));
        }
        // This check runs only after both slot groups exist, so it sees the full list of 36 slots.
        UI_LAYOUT.validateSlots(this.slots);
    }
    
    public static final UiMenuLayout UI_LAYOUT = TrainerMenuLayouts.LEAGUE_SHOP;

    public UiMenuLayout getUiLayout() {
        return UI_LAYOUT;
    }
    
    /**
     * Get the player's current LP.
     * On server, reads from player data. On client, reads from ClientShopData.
     */
    public int getPlayerLP() {
        // The server reads LP from stored player data. The client can only show the last balance
        // synced to it.
        if (player instanceof ServerPlayer serverPlayer) {
            return Services.playerData().getLeagueData(serverPlayer).getLeaguePoints();
        }
        // On client, return from synced ClientShopData
        return ClientShopData.getLpBalance();
    }
    
    /**
     * Get trades based on side (client vs server).
     * - Server: Get from shop config via vendor entity (authoritative)
     * - Client: Get from synced ClientShopData
     */
    public List<TradeOffer> getTrades() {
        if (!level.isClientSide && vendor != null) {
            // Server-side: get from shop config via vendor, filtered to shop items only
            return ShopDataSyncPacket.selectSyncableTrades(vendor.getTrades());
        }
        // Client-side: get from synced client data
        return ClientShopData.getTrades();
    }
    
    /**
     * Get the vendor instance (may be null on client side if not loaded).
     */
    public LeagueVendorEntity getVendor() {
        return vendor;
    }
    
    /**
     * Get the vendor's display name.
     * Works on both client and server.
     */
    public String getVendorName() {
        return vendor != null ? vendor.getVendorName() : "League Shop";
    }
    
    /**
     * Get a trade by its ID.
     * Searches the filtered trade list.
     */
    public TradeOffer getTradeById(String tradeId) {
        for (TradeOffer trade : getTrades()) {
            if (trade.tradeId().equals(tradeId)) {
                return trade;
            }
        }
        return null;
    }
    
    /**
     * Check if player can purchase a trade by ID.
     * Returns detailed reason if not allowed.
     */
    public PurchaseResult canPurchaseById(String tradeId) {
        // Purchases can only be validated on the server, because the client has no authoritative
        // LP or history.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return new PurchaseResult(false, "Client cannot validate purchases");
        }
        
        if (!ShopConfig.get().shopsEnabled) {
            return new PurchaseResult(false, "error.brecher_trainers.shops_disabled");
        }
        
        TradeOffer offer = getTradeById(tradeId);
        if (offer == null) {
            return new PurchaseResult(false, "Trade not found: " + tradeId);
        }
        
        var lpData = Services.playerData().getLeagueData(serverPlayer);
        
        // The tier is compared only for tier-gated offers. Ungated offers ignore minTier.
        if (offer.isTierGated() && PlayerLeagueTier.currentTier(lpData) < offer.minTier()) {
            return new PurchaseResult(false, "error.brecher_trainers.tier_locked");
        }
        
        // Check LP balance
        if (lpData.getLeaguePoints() < offer.lpCost()) {
            return new PurchaseResult(false, "Not enough LP (need " + offer.lpCost() + ", have " + lpData.getLeaguePoints() + ")");
        }
        
        // Check purchase limits and cooldowns
        var shopHistory = Services.playerData().getShopHistory(serverPlayer);
        // With no vendor, purchases are tracked under the fixed scope "basic_shop".
        String purchaseScopeId = this.vendor != null ? this.vendor.getPurchaseScopeId() : "basic_shop";
        if (this.vendor != null) {
            // The record under the vendor's legacy scope id is copied before canPurchase runs, so
            // the limit and cooldown check also sees history kept under that id.
            shopHistory.copyRecordIfAbsent(
                this.vendor.getLegacyPurchaseScopeId(),
                purchaseScopeId,
                offer.tradeId()
            );
        }
        if (!shopHistory.canPurchase(purchaseScopeId, offer)) {
            long cooldownRemaining = shopHistory.getRemainingCooldownMs(purchaseScopeId, offer);
            // Failure reasons are reported in a fixed order: cooldown first, then an exhausted
            // limit, then a generic message.
            if (cooldownRemaining > 0) {
                return new PurchaseResult(false, "On cooldown: " + formatCooldown(cooldownRemaining));
            }
            int remaining = shopHistory.getRemainingPurchases(purchaseScopeId, offer);
            if (remaining == 0) {
                return new PurchaseResult(false, "Purchase limit reached");
            }
            return new PurchaseResult(false, "Cannot purchase this item");
        }
        
        // Check if item is valid and can fit in inventory
        if (!offer.isValid()) {
            return new PurchaseResult(false, "Invalid item: " + offer.itemId());
        }
        
        ItemStack testStack = offer.createItemStack();
        if (!canFitInInventory(serverPlayer, testStack)) {
            return new PurchaseResult(false, "Inventory full");
        }
        
        return new PurchaseResult(true, "OK");
    }
    
    /**
     * Check if an item can fit in the player's inventory.
     */
    private boolean canFitInInventory(ServerPlayer player, ItemStack stack) {
        var inv = player.getInventory();
        int remaining = stack.getCount();
        
        // Check all main inventory slots
        for (int i = 0; i < inv.items.size(); i++) {
            var slotStack = inv.items.get(i);
            
            if (slotStack.isEmpty()) {
                // An empty slot is counted as room for a full max-size stack of the offered item.
                // For example, a 16-item offer with max stack 64 and one empty slot leaves
                // remaining = 16 - 64 = -48, which fits. Only inv.items is scanned.
                remaining -= stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(slotStack, stack)) {
                int canAdd = slotStack.getMaxStackSize() - slotStack.getCount();
                remaining -= Math.max(0, canAdd);
            }
            
            if (remaining <= 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Attempt to purchase a trade by ID.
     * Returns the result of the purchase.
     */
    public PurchaseResult executePurchaseById(String tradeId) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return new PurchaseResult(false, "Server-only operation");
        }
        
        PurchaseResult check = canPurchaseById(tradeId);
        if (!check.allowed()) {
            return check;
        }
        
        // The offer is looked up again because canPurchaseById returns only a result, not the
        // offer itself.
        TradeOffer offer = getTradeById(tradeId);
        if (offer == null) {
            return new PurchaseResult(false, "Trade not found");
        }
        
        // Deduct LP
        var lpData = Services.playerData().getLeagueData(serverPlayer);
        // LP is spent before the purchase is recorded or the item is created. If spending fails,
        // nothing is recorded and nothing is given.
        if (!lpData.spendPoints(offer.lpCost())) {
            return new PurchaseResult(false, "Failed to deduct LP");
        }
        
        // Record purchase
        var shopHistory = Services.playerData().getShopHistory(serverPlayer);
        String purchaseScopeId = this.vendor != null ? this.vendor.getPurchaseScopeId() : "basic_shop";
        // Only trades with a limit or a cooldown leave a history entry.
        if (offer.hasLimit() || offer.hasCooldown()) {
            shopHistory.recordPurchase(purchaseScopeId, offer.tradeId());
        }
        
        // Give item
        ItemStack itemStack = offer.createItemStack();
        if (!itemStack.isEmpty()) {
            serverPlayer.getInventory().add(itemStack);
            // If inventory is full, drop at feet
            if (!itemStack.isEmpty()) {
                // Whatever add could not place stays in itemStack, and that remainder is dropped
                // at the player's position.
                serverPlayer.drop(itemStack, false);
            }
        }
        
        // Send sync update to client
        if (this.vendor != null) {
            ShopDataSyncPacket.sendUpdateAfterPurchase(serverPlayer, this.vendor, this.containerId);
        }
        
        return new PurchaseResult(true, "Purchase successful");
    }
    
    /**
     * Format a cooldown duration for display.
     */
    private String formatCooldown(long millis) {
        // Only the two largest units are shown, and lower units are cut off rather than rounded.
        // For example, 90,061,000 ms becomes 90061 s, 1501 min, 25 h and 1 d, giving "1d 1h".
        // Anything under 1000 ms gives "0s".
        long seconds = millis / 1000;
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
     * Result of a purchase operation.
     */
    public record PurchaseResult(boolean allowed, String reason) {}
    
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        
        if (!level.isClientSide && vendor != null && player instanceof ServerPlayer serverPlayer && stillValid(serverPlayer)) {
            var lpData = Services.playerData().getLeagueData(serverPlayer);
            int currentLp = lpData.getLeaguePoints();
            int currentTier = PlayerLeagueTier.currentTier(lpData);
            // A sync is sent on the first broadcast and afterwards only when LP or tier differ
            // from the last values sent. This keeps the client's balance and tier locks current
            // without a packet on every tick.
            if (!initialSyncSent || currentLp != lastSyncedLp || currentTier != lastSyncedTier) {
                syncShopData(serverPlayer);
            }
        }
    }
    
    private void syncShopData(ServerPlayer serverPlayer) {
        var syncPacket = ShopDataSyncPacket.sendToPlayer(serverPlayer, this.vendor, containerId);
        // The stored values come from the packet rather than the locals above, so later
        // comparisons match what the client actually received.
        lastSyncedLp = syncPacket.lpBalance();
        lastSyncedTier = syncPacket.playerTier();
        initialSyncSent = true;
    }
    
    @Override
    public boolean stillValid(Player player) {
        return vendor != null
                && vendor.isAlive()
                && player.isAlive()
                && player.level() == vendor.level()
                && ShopConfig.get().shopsEnabled
                && player.distanceToSqr(vendor) <= 64.0;
    }
    
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stack = slot.getItem();
            ItemStack copy = stack.copy();
            
            // Menu slots 0-26 are the main inventory and slots 27-35 are the hotbar, because of
            // the order the constructor adds them. Shift-click moves a stack between those two
            // ranges.
            if (index < 27) {
                if (!this.moveItemStackTo(stack, 27, 36, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (!this.moveItemStackTo(stack, 0, 27, false)) {
                return ItemStack.EMPTY;
            }
            
            // If the whole stack moved, the source slot is cleared. Otherwise it is marked changed
            // so the remaining count gets synced.
            if (stack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
            
            return copy;
        }
        return ItemStack.EMPTY;
    }
}
