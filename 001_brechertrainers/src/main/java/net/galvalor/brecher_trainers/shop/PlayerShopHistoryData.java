/*
 * Keeps one player's shop purchase counts and last-purchase times, keyed by preset and trade, and
 * uses them to enforce purchase limits and cooldowns. Each lookup goes through getRecord, which
 * also moves records stored under two older key formats onto the current scoped key. Checks such
 * as canPurchase and recordPurchase refuse to create new keys once the map holds
 * MAX_PURCHASE_HISTORY entries. Loading reads at most that many entries, merges duplicates, and
 * then prunes old records of unlimited trades against the current shop configuration.
 */
package net.galvalor.brecher_trainers.shop;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.galvalor.brecher_trainers.Constants;

/**
 * Per-player shop purchase history.
 */
public class PlayerShopHistoryData {

    /**
     * Immutable bounded purchase record.
     */
    public record PurchaseRecord(int purchaseCount, long lastPurchaseTime) {

        /**
         * Clamps negative values to zero.
         */
        public PurchaseRecord {
            // Because negatives become 0, a corrupted stored record can end up equal to empty(),
            // which loading then drops.
            purchaseCount = Math.max(0, purchaseCount);
            lastPurchaseTime = Math.max(0, lastPurchaseTime);
        }

        /**
         * Create an empty purchase record.
         */
        public static PurchaseRecord empty() {
            return new PurchaseRecord(0, 0L);
        }

        public PurchaseRecord withPurchase() {
            // The count saturates at Integer.MAX_VALUE instead of wrapping negative.
            int nextCount = purchaseCount == Integer.MAX_VALUE ? Integer.MAX_VALUE : purchaseCount + 1;
            long nextTime = System.currentTimeMillis();
            return new PurchaseRecord(nextCount, nextTime);
        }

        public CompoundTag toNbt() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("Count", purchaseCount);
            tag.putLong("LastTime", lastPurchaseTime);
            return tag;
        }

        public static PurchaseRecord fromNbt(CompoundTag tag) {
            return new PurchaseRecord(tag.getInt("Count"), tag.getLong("LastTime"));
        }
    }

    /**
     * Keys take one of three forms: the current length-prefixed scoped key, the older
     * "preset:trade" key, or a bare trade id with no colon.
     */
    private final Map<String, PurchaseRecord> purchaseHistory = new HashMap<>();
    public static final int MAX_PURCHASE_HISTORY = 2048;
    /**
     * Thirty days in milliseconds.
     */
    private static final long PRUNE_AGE_MS = 30L * 24L * 60L * 60L * 1000L;

    public static String getScopedKey(String presetId, String tradeId) {
        // The length prefix keeps key boundaries unambiguous: ("abc", "x") gives "v2|3|abcx",
        // while ("ab", "cx") gives "v2|2|abcx".
        return "v2|" + presetId.length() + '|' + presetId + tradeId;
    }

    private static String getLegacyScopedKey(String presetId, String tradeId) {
        return presetId + ":" + tradeId;
    }

    public PurchaseRecord getRecord(String presetId, String tradeId) {
        String scopedKey = getScopedKey(presetId, tradeId);
        // This read can change the map: a legacy record found below is moved to the scoped key and
        // the old key is removed.
        PurchaseRecord record = purchaseHistory.get(scopedKey);
        if (record != null) {
            return record;
        }

        String legacyScopedKey = getLegacyScopedKey(presetId, tradeId);
        PurchaseRecord legacyScopedRecord = purchaseHistory.remove(legacyScopedKey);
        if (legacyScopedRecord != null) {
            purchaseHistory.put(scopedKey, legacyScopedRecord);
            Constants.LOG.info("Migrated purchase history: {} -> {}", legacyScopedKey, scopedKey);
            return legacyScopedRecord;
        }

        // Backward compatibility: if we have unscoped old data (no colon), migrate it
        PurchaseRecord legacyRecord = purchaseHistory.get(tradeId);
        // Ids containing a colon are skipped so that an older scoped key is never mistaken for a
        // bare trade id.
        if (legacyRecord != null && !tradeId.contains(":")) {
            purchaseHistory.put(scopedKey, legacyRecord);
            purchaseHistory.remove(tradeId);
            Constants.LOG.info("Migrated purchase history: {} -> {}", tradeId, scopedKey);
            return legacyRecord;
        }

        return PurchaseRecord.empty();
    }

    public int getPurchaseCount(String presetId, String tradeId) {
        return getRecord(presetId, tradeId).purchaseCount();
    }

    public long getLastPurchaseTime(String presetId, String tradeId) {
        return getRecord(presetId, tradeId).lastPurchaseTime();
    }

    public boolean canPurchase(String presetId, TradeOffer offer) {
        PurchaseRecord record = getRecord(presetId, offer.tradeId());

        // A limited trade is refused once its count reaches the maximum, whatever the cooldown.
        if (offer.hasLimit() && record.purchaseCount() >= offer.maxPurchases()) {
            return false;
        }

        // A limited or cooled-down trade is refused if its first record could not be persisted.
        return remainingCooldownMs(System.currentTimeMillis(), record.lastPurchaseTime(), offer.cooldownMs()) <= 0L
                && (!offer.hasLimit() && !offer.hasCooldown() || canRecordPurchase(presetId, offer.tradeId()));
    }

    public long getRemainingCooldownMs(String presetId, TradeOffer offer) {
        if (!offer.hasCooldown()) return 0;

        PurchaseRecord record = getRecord(presetId, offer.tradeId());

        return remainingCooldownMs(System.currentTimeMillis(), record.lastPurchaseTime(), offer.cooldownMs());
    }

    static long remainingCooldownMs(long now, long lastPurchaseTime, long cooldownMs) {
        if (lastPurchaseTime <= 0 || cooldownMs <= 0) {
            return 0;
        }
        // Returns the full cooldown when the clock reads at or before the stored time, so moving
        // the clock back cannot shorten the wait.
        if (now <= lastPurchaseTime) {
            // A clock rollback cannot erase a persisted cooldown timestamp.
            return cooldownMs;
        }
        // Example: last purchase at 1000, cooldown 500 and now 1200 give 200 elapsed and 300
        // remaining; at 1500 or later the result is 0.
        long elapsed = now - lastPurchaseTime;
        return elapsed >= cooldownMs ? 0 : cooldownMs - elapsed;
    }

    public int getRemainingPurchases(String presetId, TradeOffer offer) {
        // -1 marks an unlimited trade, which callers must tell apart from 0 remaining.
        if (!offer.hasLimit()) return -1;
        return Math.max(0, offer.maxPurchases() - getRecord(presetId, offer.tradeId()).purchaseCount());
    }

    public void recordPurchase(String presetId, String tradeId) {
        String scopedKey = getScopedKey(presetId, tradeId);
        // Loaded first so that a legacy record is migrated to the scoped key, which carries its
        // count forward and makes the containsKey check below true.
        PurchaseRecord current = getRecord(presetId, tradeId);
        if (!purchaseHistory.containsKey(scopedKey)
                && !canRecordPurchase(presetId, tradeId)) {
            // Only a brand-new key can fail, and only when the map is already full.
            throw new IllegalStateException("purchase history limit reached");
        }
        purchaseHistory.put(scopedKey, current.withPurchase());
    }

    /**
     * Check whether a first-time record can be persisted.
     */
    public boolean canRecordPurchase(String presetId, String tradeId) {
        // Any existing key form is accepted because writing it replaces or migrates an entry
        // without growing the map.
        if (purchaseHistory.containsKey(getScopedKey(presetId, tradeId))) return true;
        if (purchaseHistory.containsKey(getLegacyScopedKey(presetId, tradeId))) return true;
        if (!tradeId.contains(":") && purchaseHistory.containsKey(tradeId)) return true;
        return purchaseHistory.size() < MAX_PURCHASE_HISTORY;
    }

    /**
     * Copy a record into another scope without deleting the old key.
     */
    public void copyRecordIfAbsent(String fromScopeId, String toScopeId, String tradeId) {
        // Does nothing when the target scope already has a record, so a newer target count is
        // never overwritten.
        if (fromScopeId.equals(toScopeId) || purchaseHistory.containsKey(getScopedKey(toScopeId, tradeId))) {
            return;
        }
        PurchaseRecord previous = getRecord(fromScopeId, tradeId);
        // An empty result means no history exists under any key form in the source scope.
        if (previous.equals(PurchaseRecord.empty())) {
            return;
        }
        if (!canRecordPurchase(toScopeId, tradeId)) {
            return;
        }
        purchaseHistory.put(getScopedKey(toScopeId, tradeId), previous);
        Constants.LOG.debug("Copied purchase history into corrected scope for trade '{}'", tradeId);
    }

    public void resetTrade(String presetId, String tradeId) {
        purchaseHistory.remove(getScopedKey(presetId, tradeId));
        // Removes all three key forms so that a later getRecord cannot revive an old count through
        // migration.
        purchaseHistory.remove(getLegacyScopedKey(presetId, tradeId));
        if (!tradeId.contains(":")) {
            purchaseHistory.remove(tradeId);
        }
    }

    public void resetAll() {
        purchaseHistory.clear();
    }

    /**
     * Remove stale entries of configured trades that have no purchase limit.
     */
    public int pruneOldEntries() {
        long now = System.currentTimeMillis();
        java.util.Map<String, TradeOffer> configuredOffers = new java.util.HashMap<>();
        // Maps both the scoped key and the older colon key of every configured offer to that
        // offer, so records in either format can be matched.
        for (TradePreset preset : ShopConfig.get().getAllPresets()) {
            for (TradeOffer offer : preset.getTrades()) {
                configuredOffers.put(getScopedKey(preset.getPresetId(), offer.tradeId()), offer);
                // Several presets may share a legacy key; a limited offer wins.
                configuredOffers.merge(getLegacyScopedKey(preset.getPresetId(), offer.tradeId()), offer,
                        (left, right) -> left.hasLimit() ? left : right);
            }
        }
        int beforeSize = purchaseHistory.size();
        purchaseHistory.entrySet().removeIf(entry -> {
            PurchaseRecord record = entry.getValue();
            long ageMs = now - record.lastPurchaseTime();
            // Records that were never timestamped, or are under thirty days old, are always kept.
            if (record.lastPurchaseTime() <= 0 || ageMs < PRUNE_AGE_MS) {
                return false;
            }
            TradeOffer offer = configuredOffers.get(entry.getKey());
            // Records with no matching configured offer are kept too, which includes every bare
            // trade-id key because none are added to the lookup.
            if (offer == null || offer.hasLimit()) {
                // A configured limit never expires through inactivity.
                return false;
            }
            // Waits for the longer of thirty days and the cooldown: a 60-day cooldown keeps the
            // record for 60 days.
            return ageMs >= Math.max(PRUNE_AGE_MS, offer.cooldownMs());
        });
        int pruned = beforeSize - purchaseHistory.size();
        if (pruned > 0) {
            Constants.LOG.debug("Pruned {} stale purchase history entries", pruned);
        }
        return pruned;
    }

    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();

        ListTag historyList = new ListTag();
        // Writes no more entries than a load would accept.
        purchaseHistory.entrySet().stream().limit(MAX_PURCHASE_HISTORY).forEach(historyEntry -> {
            String historyKey = historyEntry.getKey();
            PurchaseRecord record = historyEntry.getValue();
            CompoundTag entry = new CompoundTag();
            entry.putString("TradeId", historyKey);
            entry.put("Record", record.toNbt());
            historyList.add(entry);
        });
        tag.put("PurchaseHistory", historyList);

        return tag;
    }

    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
        purchaseHistory.clear();
        ListTag historyList = tag.getList("PurchaseHistory", Tag.TAG_COMPOUND);
        // Entries past the cap are never read, so whatever the file held beyond 2048 is lost on
        // load.
        int upperBound = Math.min(historyList.size(), MAX_PURCHASE_HISTORY);
        if (historyList.size() > MAX_PURCHASE_HISTORY) {
            Constants.LOG.warn("Discarding {} purchase-history records above the {} entry limit",
                    historyList.size() - MAX_PURCHASE_HISTORY, MAX_PURCHASE_HISTORY);
        }
        for (int i = 0; i < upperBound; i++) {
            CompoundTag entry = historyList.getCompound(i);
            // Entries missing the key string or the record compound are skipped rather than
            // failing the whole load.
            if (!entry.contains("TradeId", Tag.TAG_STRING) || !entry.contains("Record", Tag.TAG_COMPOUND)) {
                Constants.LOG.warn("Discarding malformed purchase-history record at index {}", i);
                continue;
            }
            String historyKey = entry.getString("TradeId");
            if (historyKey.isBlank()) {
                Constants.LOG.warn("Discarding purchase-history record with blank key at index {}", i);
                continue;
            }
            PurchaseRecord record = PurchaseRecord.fromNbt(entry.getCompound("Record"));
            // Records that equal empty() carry no information and are not stored.
            if (!record.equals(PurchaseRecord.empty())) {
                // Duplicate keys keep the higher count and the later time, so a duplicate entry
                // never lowers a limit or shortens a cooldown.
                purchaseHistory.merge(historyKey, record, (existing, duplicate) -> new PurchaseRecord(
                        Math.max(existing.purchaseCount(), duplicate.purchaseCount()),
                        Math.max(existing.lastPurchaseTime(), duplicate.lastPurchaseTime())));
            }
        }
        // Pruning runs after each load and reads the shop configuration, so which records survive
        // depends on the presets configured at that moment.
        pruneOldEntries();
    }
}
