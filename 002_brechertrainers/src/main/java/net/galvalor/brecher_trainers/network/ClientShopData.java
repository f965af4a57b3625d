package net.galvalor.brecher_trainers.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * Client-side cache for shop data received from the server.
 * This allows the GUI to display trade information without querying the server every frame.
 */
public class ClientShopData {

    /**
     * Snapshot of the last server-authored shop state.
     */
    private static int lpBalance = 0;
    /**
     * Mutated in place by setData and clearSnapshot. getTrades hands out a copy.
     */
    private static List<TradeOffer> trades = new ArrayList<>();
    private static Map<String, ShopDataSyncPacket.PurchaseHistoryEntry> purchaseHistory = new HashMap<>();
    private static long lastSyncNanos = 0;
    private static boolean hasReceivedSync = false;
    private static int playerTier = 0;

    /**
     * -1 means no shop session is open, and setData rejects every packet while either id is -1.
     */
    private static int activeContainerId = -1;
    private static int activeVendorEntityId = -1;
    private static long dataVersion = 0;

    public static int getLpBalance() {
        return lpBalance;
    }

    public static int getPlayerTier() {
        return playerTier;
    }

    public static long getDataVersion() {
        return dataVersion;
    }

    public static List<TradeOffer> getTrades() {
        return new ArrayList<>(trades);
    }

    public static ShopDataSyncPacket.PurchaseHistoryEntry getHistoryEntry(String tradeId) {
        return purchaseHistory.get(tradeId);
    }

    /** Returns true if the player's tier is too low for this trade. */
    public static boolean isTierLocked(TradeOffer offer) {
        // Only tier-gated offers can be locked.
        return offer.isTierGated() && playerTier < offer.minTier();
    }

    /**
     * Checks if a trade can be purchased (has LP, not on cooldown, not at limit, not tier-locked).
     *
     * @param tradeId The trade ID to check
     * @return true if the trade can be purchased
     */
    public static boolean canPurchase(String tradeId) {
        // Checks run in the same order as getPurchaseInfo: tier, LP, cooldown, then limit.
        TradeOffer trade = getTradeById(tradeId);
        if (trade == null) {
            return false;
        }

        // Check tier lock
        if (isTierLocked(trade)) {
            return false;
        }

        // Check LP
        if (lpBalance < trade.lpCost()) {
            return false;
        }

        // Check history
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        if (history != null) {
            // Check cooldown
            if (history.remainingCooldownMs() > 0
                    && remainingCooldownMs(history.remainingCooldownMs(), elapsedSinceSyncMs()) > 0) {
                return false;
            }

            // Check purchase limit
            if (history.remainingPurchases() == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gets the remaining cooldown for a trade in milliseconds.
     *
     * @param tradeId The trade ID
     * @return Milliseconds remaining, or 0 if no cooldown
     */
    public static long getRemainingCooldownMs(String tradeId) {
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        if (history != null && history.remainingCooldownMs() > 0) {
            return remainingCooldownMs(history.remainingCooldownMs(), elapsedSinceSyncMs());
        }
        return 0;
    }

    /**
     * Gets the number of remaining purchases for a trade.
     *
     * @param tradeId The trade ID
     * @return Remaining purchases (-1 = unlimited, 0 = none left)
     */
    public static int getRemainingPurchases(String tradeId) {
        ShopDataSyncPacket.PurchaseHistoryEntry history = purchaseHistory.get(tradeId);
        // No history means the trade was never bought, so the full limit applies, or -1 if
        // unlimited. An unknown trade id also yields -1.
        if (history == null) {
            // Check if trade has a limit
            TradeOffer trade = getTradeById(tradeId);
            if (trade != null && trade.hasLimit()) {
                return trade.maxPurchases(); // First purchase
            }
            return -1; // Unlimited
        }
        return history.remainingPurchases();
    }

    /**
     * Gets a trade offer by ID.
     *
     * @param tradeId The trade ID
     * @return The trade, or null if not found
     */
    public static TradeOffer getTradeById(String tradeId) {
        // Linear scan, where the first offer with a matching id wins.
        for (TradeOffer trade : trades) {
            if (trade.tradeId().equals(tradeId)) {
                return trade;
            }
        }
        return null;
    }

    /**
     * Gets detailed purchase information for display.
     *
     * @param tradeId The trade ID
     * @return PurchaseInfo record with display data
     */
    public static PurchaseInfo getPurchaseInfo(String tradeId) {
        TradeOffer trade = getTradeById(tradeId);
        if (trade == null) {
            return new PurchaseInfo(false, "Trade not found", 0, -1);
        }
        if (isTierLocked(trade)) {
            return new PurchaseInfo(false,
                    class_2561.method_43469("gui.brecher_trainers.shop_tier_locked", trade.minTier()).getString(),
                    0, -1);
        }
        if (lpBalance < trade.lpCost()) {
            return new PurchaseInfo(false, "Not enough LP", 0, -1);
        }

        // Cooldown is reported before the limit, and carries the remaining purchase count with it.
        long cooldownMs = getRemainingCooldownMs(tradeId);
        if (cooldownMs > 0) {
            return new PurchaseInfo(false, "On cooldown", cooldownMs, getRemainingPurchases(tradeId));
        }

        int remaining = getRemainingPurchases(tradeId);
        if (remaining == 0) {
            return new PurchaseInfo(false, "Purchase limit reached", 0, 0);
        }

        return new PurchaseInfo(true, null, 0, remaining);
    }

    /**
     * Applies a complete snapshot. A packet for a container or vendor other than the active
     * session is rejected.
     */
    public static boolean setData(ShopDataSyncPacket packet) {
        // A rejected packet leaves all state untouched and returns false.
        if (activeContainerId < 0 || activeVendorEntityId < 0
                || packet.containerId() != activeContainerId
                || packet.vendorEntityId() != activeVendorEntityId) {
            return false;
        }
        lpBalance = packet.lpBalance();
        trades.clear();
        for (ShopDataSyncPacket.TradeData tradeData : packet.trades()) {
            trades.add(tradeData.toTradeOffer());
        }
        purchaseHistory.clear();
        purchaseHistory.putAll(packet.purchaseHistory());
        playerTier = packet.playerTier();
        // nanoTime is monotonic, so cooldown countdowns ignore wall-clock changes.
        lastSyncNanos = System.nanoTime();
        hasReceivedSync = true;
        dataVersion++;
        return true;
    }

    public static void beginSession(int containerId, int vendorEntityId) {
        // Drop any previous snapshot before binding the new container and vendor.
        clearSnapshot();
        activeContainerId = containerId;
        activeVendorEntityId = vendorEntityId;
    }

    /** Ends one container session, ignoring a callback that belongs to a different container. */
    public static void endSession(int containerId) {
        // A close callback for an older container must not wipe the session that replaced it.
        if (activeContainerId != containerId) return;
        clearSnapshot();
        activeContainerId = -1;
        activeVendorEntityId = -1;
    }

    public static void setLpBalance(int balance) {
        // Changes only the balance, without bumping dataVersion or restamping the sync time.
        lpBalance = balance;
    }

    public static boolean isReady() {
        return hasReceivedSync;
    }

    public static boolean isStale() {
        // Stale after 30 s. It is never stale before the first snapshot.
        return hasReceivedSync && elapsedSinceSyncMs() > 30_000;
    }

    public static void reset() {
        clearSnapshot();
        activeContainerId = -1;
        activeVendorEntityId = -1;
    }

    private static void clearSnapshot() {
        lpBalance = 0;
        trades.clear();
        purchaseHistory.clear();
        lastSyncNanos = 0;
        hasReceivedSync = false;
        playerTier = 0;
    }

    private static long elapsedSinceSyncMs() {
        // Never synced yields Long.MAX_VALUE, which makes every cooldown count as expired.
        if (lastSyncNanos == 0) return Long.MAX_VALUE;
        // Clamped at zero so a negative difference cannot extend a cooldown.
        return Math.max(0, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastSyncNanos));
    }

    /** Subtracts the time elapsed since the sync from the synced remaining cooldown, never going below zero. */
    static long remainingCooldownMs(long syncedRemainingMs, long elapsedMs) {
        // For example, synced 5000 ms with 1200 ms elapsed gives 3800. With 6000 ms elapsed it
        // gives 0.
        if (syncedRemainingMs <= 0) return 0;
        if (elapsedMs <= 0) return syncedRemainingMs;
        return elapsedMs >= syncedRemainingMs ? 0 : syncedRemainingMs - elapsedMs;
    }

    /**
     * Record containing detailed purchase information for display.
     */
    public record PurchaseInfo(
            boolean canPurchase,
            String unavailableReason,
            long cooldownRemainingMs,
            int purchasesRemaining
    ) {}
}
