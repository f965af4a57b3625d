package net.galvalor.brecher_trainers.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * Client-side cache for shop trade data.
 * Gets updated when the server sends ShopDataSyncPacket.
 */
public class ClientShopData {

    // Current LP balance from server
    private static int lpBalance = 0;

    // Cached trade list from the last sync
    private static List<TradeOffer> trades = new ArrayList<>();

    // Purchase history for cooldown tracking
    private static Map<String, ShopDataSyncPacket.PurchaseHistoryEntry> purchaseHistory = new HashMap<>();

    // Time of last sync (for elapsed time calculations rather than wall clocks)
    private static long lastSyncNanos = 0L;

    // Flag indicating data has been received from server
    private static boolean hasReceivedSync = false;

    // Player's reputation tier from server sync
    private static int playerTier = 0;

    // Active shop menu session; responses from retired menus must not repaint the client.
    private static int activeContainerId = -1;
    /**
     * -1 on either id means no session is open, and setData() rejects every packet while it stays
     * -1.
     */
    private static int activeVendorEntityId = -1;
    private static long dataVersion = 0;

    /**
     * Gets the current LP balance.
     */
    public static int getLpBalance() {
        return lpBalance;
    }

    /**
     * Gets the player's reputation tier from last server sync.
     */
    public static int getPlayerTier() {
        return playerTier;
    }

    /**
     * Returns a counter that increases whenever authenticated shop data changes.
     */
    public static long getDataVersion() {
        return dataVersion;
    }

    /**
     * Gets all trades from the last sync.
     */
    public static List<TradeOffer> getTrades() {
        // Returns a copy so callers cannot change the cached list.
        return new ArrayList<>(trades);
    }

    /**
     * Gets purchase history entry for a trade.
     */
    public static ShopDataSyncPacket.PurchaseHistoryEntry getHistoryEntry(String tradeId) {
        return purchaseHistory.get(tradeId);
    }

    /**
     * Checks if a trade is locked because the player's tier is below the requirement.
     */
    public static boolean isTierLocked(TradeOffer trade) {
        // The tier requirement only applies to tier-gated trades.
        return trade.isTierGated() && playerTier < trade.minTier();
    }

    /**
     * Checks in the same order as getPurchaseInfo(): unknown trade, tier, LP, cooldown, purchase
     * limit.
     */
    public static boolean canPurchase(String tradeId) {
        TradeOffer trade = getTradeById(tradeId);
        if (trade == null) {
            return false;
        }

        if (isTierLocked(trade)) {
            return false;
        }

        // Check LP balance
        if (lpBalance < trade.lpCost()) {
            return false;
        }

        // Check remaining cooldown/purchases from server sync. Cooldowns are
        // carried as remaining durations, so client scheduling delay cannot
        // turn a future unlock time into an instantly expired timestamp.
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        if (history != null) {
            long remaining = history.remainingCooldownMs();
            if (remaining > 0 && remainingCooldownMs(remaining, elapsedSinceSyncMs()) > 0) {
                return false;
            }

            int purchasesRemaining = history.remainingPurchases();
            // Only exactly 0 blocks a purchase; -1 means unlimited.
            if (purchasesRemaining == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the cooldown remaining for a trade in milliseconds (server-computed).
     */
    public static long getRemainingCooldownMs(String tradeId) {
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        if (history == null || history.remainingCooldownMs() <= 0) {
            return 0;
        }
        return remainingCooldownMs(history.remainingCooldownMs(), elapsedSinceSyncMs());
    }

    /**
     * Gets remaining purchases for a limited trade (server-computed).
     * @return Number of purchases remaining, or -1 for unlimited
     */
    public static int getRemainingPurchases(String tradeId) {
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        if (history == null) {
            // No history means all purchases available
            TradeOffer trade = getTradeById(tradeId);
            if (trade != null && trade.hasLimit()) {
                return trade.maxPurchases();
            }
            // -1 is the "unlimited" value that callers check for.
            return -1; // Unlimited
        }
        return history.remainingPurchases();
    }

    /**
     * Gets a cached TradeOffer by ID.
     */
    public static TradeOffer getTradeById(String tradeId) {
        for (TradeOffer trade : trades) {
            if (trade.tradeId().equals(tradeId)) {
                return trade;
            }
        }
        return null;
    }

    /**
     * Gets purchase information for a specific trade using server data.
     */
    public static PurchaseInfo getPurchaseInfo(String tradeId) {
        TradeOffer trade = getTradeById(tradeId);
        if (trade == null) {
            return new PurchaseInfo(false, "Trade not found", 0, -1);
        }

        if (isTierLocked(trade)) {
            return new PurchaseInfo(false,
                Component.translatable("gui.brecher_trainers.shop_tier_locked", trade.minTier()).getString(), 0, -1);
        }

        // Check LP
        if (lpBalance < trade.lpCost()) {
            return new PurchaseInfo(false, "Not enough LP", 0, -1);
        }

        // Check cooldown
        long cooldown = getRemainingCooldownMs(tradeId);
        if (cooldown > 0) {
            // Also reports the purchase count, so a limited trade shows how many are left while it
            // cools down.
            return new PurchaseInfo(false, "On cooldown", cooldown, getRemainingPurchases(tradeId));
        }

        // Check limit
        int remaining = getRemainingPurchases(tradeId);
        if (remaining == 0) {
            return new PurchaseInfo(false, "Purchase limit reached", 0, 0);
        }

        return new PurchaseInfo(true, null, 0, remaining);
    }

    /**
     * Updates the cached data from a server sync packet.
     */
    public static boolean setData(ShopDataSyncPacket packet) {
        // A packet is accepted only for the open menu session and vendor. It returns false so the
        // caller does not repaint with a retired menu's data.
        if (activeContainerId < 0
                || activeVendorEntityId < 0
                || packet.containerId() != activeContainerId
                || packet.vendorEntityId() != activeVendorEntityId) {
            return false;
        }
        lpBalance = packet.lpBalance();
        // The trades and history are replaced, not merged, so trades missing from this sync drop
        // out.
        trades.clear();
        for (ShopDataSyncPacket.TradeData tradeData : packet.trades()) {
            trades.add(tradeData.toTradeOffer());
        }
        purchaseHistory.clear();
        purchaseHistory.putAll(packet.purchaseHistory());
        playerTier = packet.playerTier();
        // nanoTime is monotonic, so changing the wall clock does not shorten or lengthen
        // cooldowns.
        lastSyncNanos = System.nanoTime();
        hasReceivedSync = true;
        dataVersion++;
        return true;
    }

    /** Starts accepting authenticated sync snapshots for a menu session. */
    public static void beginSession(int containerId, int vendorEntityId) {
        // The old snapshot is cleared before the new ids are adopted, so the previous vendor's
        // data never shows in the new session.
        clearSnapshot();
        activeContainerId = containerId;
        activeVendorEntityId = vendorEntityId;
    }

    /** Stops accepting snapshots for a retired session. */
    public static void endSession(int containerId) {
        // Ignored for a container that is no longer active. Closing an old menu after a new one
        // opened leaves the new session intact.
        if (activeContainerId != containerId) {
            return;
        }
        clearSnapshot();
        activeContainerId = -1;
        activeVendorEntityId = -1;
    }

    /**
     * Updates just the LP balance (for partial updates).
     */
    public static void setLpBalance(int balance) {
        // Unlike setData(), this has no session check and does not bump dataVersion.
        lpBalance = balance;
    }

    /**
     * Checks if shop data has been received from server.
     */
    public static boolean isReady() {
        return hasReceivedSync;
    }

    /**
     * Returns true if the data snapshot is older than 30 seconds.
     */
    public static boolean isStale() {
        // Never stale before the first sync, because hasReceivedSync is still false then.
        return hasReceivedSync
                && elapsedSinceSyncMs() > 30_000L;
    }

    /** Closes the authenticated session and removes every shop snapshot. */
    public static void reset() {
        clearSnapshot();
        activeContainerId = -1;
        activeVendorEntityId = -1;
    }

    /**
     * Leaves dataVersion unchanged.
     */
    private static void clearSnapshot() {
        lpBalance = 0;
        trades.clear();
        purchaseHistory.clear();
        lastSyncNanos = 0L;
        hasReceivedSync = false;
        playerTier = 0;
    }

    private static long elapsedSinceSyncMs() {
        if (lastSyncNanos == 0L) {
            // No authenticated snapshot should ever become spuriously fresh.
            return Long.MAX_VALUE;
        }
        // Clamped to 0 so a negative difference can never add time to a cooldown.
        return Math.max(
                0L,
                TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSyncNanos));
    }

    /** Applies elapsed time to a server-provided remaining cooldown. */
    static long remainingCooldownMs(long syncedRemainingMs, long elapsedMs) {
        // Example: 5000 ms synced with 1200 ms elapsed leaves 3800; with 6000 ms elapsed it leaves
        // 0. A non-positive elapsed time returns the synced value unchanged.
        if (syncedRemainingMs <= 0L) return 0L;
        if (elapsedMs <= 0L) return syncedRemainingMs;
        return elapsedMs >= syncedRemainingMs ? 0L : syncedRemainingMs - elapsedMs;
    }

    /**
     * Purchase information result.
     */
    public record PurchaseInfo(
        boolean canPurchase,
        String unavailableReason,
        long cooldownRemainingMs,
        int purchasesRemaining
    ) {}
}
