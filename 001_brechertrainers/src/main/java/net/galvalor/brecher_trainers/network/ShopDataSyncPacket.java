/*
 * Builds and serializes one player's view of a vendor shop: the container id, the vendor entity
 * id, the LP balance, up to 256 trades, a purchase history keyed by trade id with up to 2048
 * entries, and the player's tier. sendToPlayer is the server entry point. It filters the vendor's
 * offers through selectSyncableTrades, converts them to TradeData, collects history only for
 * limited or cooldown trades, then builds the packet and hands it to the network service. The size
 * bounds are checked in the compact constructor, the encoder and the decoder, so oversized data
 * fails on whichever side meets it first.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.entity.LeagueVendorEntity;
import net.galvalor.brecher_trainers.league.PlayerLeagueTier;
import net.galvalor.brecher_trainers.platform.Services;
import net.galvalor.brecher_trainers.shop.PlayerShopHistoryData;
import net.galvalor.brecher_trainers.shop.TradeOffer;

/**
 * S2C packet carrying vendor trade list + player's purchase history.
 */
public record ShopDataSyncPacket(
        int containerId,
        int vendorEntityId,
        int lpBalance,
        List<TradeData> trades,
        Map<String, PurchaseHistoryEntry> purchaseHistory,
        int playerTier
) implements CustomPacketPayload {

    /**
     * These caps are shared by the constructor, the encoder and the decoder; MAX_ID_LENGTH also
     * bounds ShopBuyPacket ids.
     */
    public static final int MAX_TRADES = 256;
    public static final int MAX_PURCHASE_HISTORY = 2048;
    public static final int MAX_ID_LENGTH = 256;

    /**
     * Also runs for decoded packets, so negative header values or bad history keys coming off the
     * wire throw IllegalArgumentException.
     */
    public ShopDataSyncPacket {
        if (containerId < 0) {
            throw new IllegalArgumentException("shop container id must be non-negative");
        }
        if (vendorEntityId < 0) {
            throw new IllegalArgumentException("shop vendor id must be non-negative");
        }
        if (lpBalance < 0) {
            throw new IllegalArgumentException("shop LP balance must be non-negative");
        }
        if (playerTier < 0) {
            throw new IllegalArgumentException("shop player tier must be non-negative");
        }
        Objects.requireNonNull(trades, "trades");
        Objects.requireNonNull(purchaseHistory, "purchaseHistory");
        // The lists are copied before the size checks, so later changes to the caller's
        // collections cannot change the packet; the copyOf methods also throw NullPointerException
        // on null elements, keys or values.
        trades = List.copyOf(trades);
        purchaseHistory = Map.copyOf(purchaseHistory);
        if (trades.size() > MAX_TRADES) {
            throw new IllegalArgumentException("shop trade count exceeds " + MAX_TRADES);
        }
        if (purchaseHistory.size() > MAX_PURCHASE_HISTORY) {
            throw new IllegalArgumentException("purchase history exceeds " + MAX_PURCHASE_HISTORY);
        }
        // Only history keys are checked here; each TradeData already validated its own ids when it
        // was built.
        purchaseHistory.keySet().forEach(ShopDataSyncPacket::validateId);
    }

    /** Returns the valid, distinct offers a vendor snapshot can carry, up to the trade limit. */
    public static List<TradeOffer> selectSyncableTrades(List<TradeOffer> offers) {
        // Keeps offers in input order. Any offer whose TradeData construction throws is dropped,
        // and a repeated trade id keeps only its first occurrence. For example, offers [a, b with
        // lpCost 0, a, c] yield [a, c]. Once 256 are selected, the remaining offers are not
        // examined.
        Objects.requireNonNull(offers, "offers");
        List<TradeOffer> selected = new ArrayList<>(Math.min(offers.size(), MAX_TRADES));
        Set<String> seenTradeIds = new HashSet<>();
        for (TradeOffer offer : offers) {
            if (selected.size() >= MAX_TRADES) {
                break;
            }
            try {
                // The built object is thrown away; building it only tests whether the offer can
                // pass TradeData's checks.
                new TradeData(
                        offer.tradeId(), offer.itemId(), offer.quantity(), offer.lpCost(),
                        offer.maxPurchases(), offer.cooldownMs(), offer.minTier());
                // HashSet.add returns false for an id already seen, which drops the duplicate.
                if (seenTradeIds.add(offer.tradeId())) {
                    selected.add(offer);
                }
            } catch (IllegalArgumentException | NullPointerException ignored) {
                // Skip offers that cannot be represented on the wire.
            }
        }
        // Returns an immutable list.
        return List.copyOf(selected);
    }

    public static final Type<ShopDataSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "shop_data_sync"));

    public static final StreamCodec<FriendlyByteBuf, ShopDataSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ShopDataSyncPacket decode(FriendlyByteBuf buf) {
            // Reads follow the write order in encode below.
            int containerId = buf.readVarInt();
            int vendorEntityId = buf.readVarInt();
            int lpBalance = buf.readInt();

            int tradeCount = buf.readVarInt();
            // The count is checked before the list is allocated, so a huge or negative count
            // cannot size the allocation.
            if (tradeCount < 0 || tradeCount > MAX_TRADES) {
                throw new DecoderException("shop trade count exceeds " + MAX_TRADES);
            }
            List<TradeData> trades = new ArrayList<>(tradeCount);
            for (int i = 0; i < tradeCount; i++) {
                trades.add(TradeData.read(buf));
            }

            int historyCount = buf.readVarInt();
            if (historyCount < 0 || historyCount > MAX_PURCHASE_HISTORY) {
                throw new DecoderException("purchase history count exceeds " + MAX_PURCHASE_HISTORY);
            }
            Map<String, PurchaseHistoryEntry> history = new HashMap<>(historyCount);
            for (int i = 0; i < historyCount; i++) {
                String tradeId = buf.readUtf(MAX_ID_LENGTH);
                PurchaseHistoryEntry entry = PurchaseHistoryEntry.read(buf);
                // put returns the previous value, so a repeated key is rejected instead of
                // silently overwriting an earlier entry.
                if (history.put(tradeId, entry) != null) {
                    throw new DecoderException("duplicate shop history id: " + tradeId);
                }
            }

            int playerTier = buf.readVarInt();
            // The constructor checks everything again; for example, lpBalance is read as a signed
            // fixed int, and a negative value throws here.
            return new ShopDataSyncPacket(
                    containerId, vendorEntityId, lpBalance, trades, history, playerTier);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ShopDataSyncPacket packet) {
            buf.writeVarInt(packet.containerId());
            buf.writeVarInt(packet.vendorEntityId());
            // LP balance is a fixed four-byte int, unlike the varints around it; decode must use
            // readInt to match.
            buf.writeInt(packet.lpBalance());
            // The three header fields are already written when this check runs; throwing aborts
            // the whole encode.
            if (packet.trades().size() > MAX_TRADES
                    || packet.purchaseHistory().size() > MAX_PURCHASE_HISTORY) {
                throw new EncoderException("shop payload exceeds protocol bounds");
            }

            buf.writeVarInt(packet.trades().size());
            for (TradeData trade : packet.trades()) {
                trade.write(buf);
            }

            buf.writeVarInt(packet.purchaseHistory().size());
            // Map.copyOf has no fixed iteration order, so history entries can arrive in any order;
            // the decoder only keys them by id.
            for (var entry : packet.purchaseHistory().entrySet()) {
                buf.writeUtf(entry.getKey(), MAX_ID_LENGTH);
                entry.getValue().write(buf);
            }

            buf.writeVarInt(packet.playerTier());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // === Inner Records ===

    /**
     * Wire representation of a trade offer.
     */
    public record TradeData(
            String tradeId,
            String itemId,
            int quantity,
            int lpCost,
            int maxPurchases,
            long cooldownMs,
            int minTier
    ) {
        /**
         * Ids must be non-blank and at most 256 characters, and quantity and cost must be
         * positive. Optional fields are normalized instead of rejected: maxPurchases 0 becomes -1,
         * cooldownMs -5 becomes 0, and minTier -2 becomes 0.
         */
        public TradeData {
            validateId(tradeId);
            validateId(itemId);
            if (quantity <= 0) {
                throw new IllegalArgumentException("shop quantity must be positive");
            }
            if (lpCost <= 0) {
                throw new IllegalArgumentException("shop LP cost must be positive");
            }
            maxPurchases = maxPurchases > 0 ? maxPurchases : -1;
            cooldownMs = Math.max(0L, cooldownMs);
            minTier = Math.max(0, minTier);
        }

        /**
         * The field order must match read below; the cooldown is a fixed long and the other
         * numbers are varints.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(tradeId, MAX_ID_LENGTH);
            buf.writeUtf(itemId, MAX_ID_LENGTH);
            buf.writeVarInt(quantity);
            buf.writeVarInt(lpCost);
            buf.writeVarInt(maxPurchases);
            buf.writeLong(cooldownMs);
            buf.writeVarInt(minTier);
        }

        /**
         * The constructor normalizes again on read, so out-of-range values from the stream are
         * either rejected or clamped.
         */
        public static TradeData read(FriendlyByteBuf buf) {
            return new TradeData(
                    buf.readUtf(MAX_ID_LENGTH), buf.readUtf(MAX_ID_LENGTH), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readLong(), buf.readVarInt());
        }

        /**
         * The fields are already normalized, so the TradeOffer gets -1 rather than 0 or a negative
         * number for maxPurchases.
         */
        public TradeOffer toTradeOffer() {
            return new TradeOffer(tradeId, itemId, quantity, lpCost, maxPurchases, cooldownMs, minTier);
        }
    }

    /**
     * Purchase history state for a single trade.
     */
    public record PurchaseHistoryEntry(
            int purchaseCount,
            long remainingCooldownMs,
            int remainingPurchases
    ) {
        /**
         * remainingPurchases allows exactly one negative value, the -1 sentinel.
         */
        public PurchaseHistoryEntry {
            if (purchaseCount < 0) {
                throw new IllegalArgumentException("purchase count must be non-negative");
            }
            if (remainingCooldownMs < 0) {
                throw new IllegalArgumentException("remaining cooldown must be non-negative");
            }
            if (remainingPurchases < -1) {
                throw new IllegalArgumentException("remaining purchases must be -1 or non-negative");
            }
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeVarInt(purchaseCount);
            // The remaining cooldown is written as a fixed eight-byte long, so read must use
            // readLong.
            buf.writeLong(remainingCooldownMs);
            buf.writeVarInt(remainingPurchases);
        }

        public static PurchaseHistoryEntry read(FriendlyByteBuf buf) {
            return new PurchaseHistoryEntry(
                    buf.readVarInt(),
                    buf.readLong(),
                    buf.readVarInt()
            );
        }
    }

    // === Factory Methods ===

    /**
     * Send full shop data to a player.
     */
    public static ShopDataSyncPacket sendToPlayer(ServerPlayer player, LeagueVendorEntity vendor, int containerId) {
        // The LP balance and tier come from the league data, and the per-trade counts come from
        // the shop history.
        LeaguePlayerData lpData = Services.playerData().getLeagueData(player);
        PlayerShopHistoryData shopHistory = Services.playerData().getShopHistory(player);
        // This scope id keys every history lookup below.
        String purchaseScopeId = vendor.getPurchaseScopeId();

        List<TradeOffer> vendorTrades = vendor.getTrades();
        List<TradeOffer> selectedTrades = selectSyncableTrades(vendorTrades);

        List<TradeData> trades = new ArrayList<>(selectedTrades.size());
        Map<String, PurchaseHistoryEntry> history = new HashMap<>();

        // The omitted count lumps duplicate, invalid and excess offers together.
        if (selectedTrades.size() < vendorTrades.size()) {
            Constants.LOG.warn(
                    "Vendor {} has {} duplicate, invalid, or excess offer(s) omitted from shop sync",
                    vendor.getUUID(),
                    vendorTrades.size() - selectedTrades.size());
        }

        for (TradeOffer offer : selectedTrades) {
            // These offers already passed this same constructor in selectSyncableTrades.
            trades.add(new TradeData(
                    offer.tradeId(),
                    offer.itemId(),
                    offer.quantity(),
                    offer.lpCost(),
                    offer.maxPurchases(),
                    offer.cooldownMs(),
                    offer.minTier()
            ));

            // Trades with neither a limit nor a cooldown get no history entry. Because history
            // keys are distinct selected trade ids, the map never holds more than 256 entries,
            // which is under the 2048 cap.
            if (offer.hasLimit() || offer.hasCooldown()) {
                // Carry over a record stored under the vendor's legacy scope id, if any.
                shopHistory.copyRecordIfAbsent(
                        vendor.getLegacyPurchaseScopeId(), purchaseScopeId, offer.tradeId());
                int purchaseCount = shopHistory.getPurchaseCount(purchaseScopeId, offer.tradeId());
                long remainingCooldownMs = shopHistory.getRemainingCooldownMs(purchaseScopeId, offer);
                int remainingPurchases = shopHistory.getRemainingPurchases(purchaseScopeId, offer);
                history.put(offer.tradeId(), new PurchaseHistoryEntry(
                        purchaseCount,
                        remainingCooldownMs,
                        remainingPurchases
                ));
            }
        }

        // The tier is computed from the same league data that supplies the balance.
        int playerTier = PlayerLeagueTier.currentTier(lpData);

        // The constructor can still throw, for example if the stored league points are negative.
        ShopDataSyncPacket packet = new ShopDataSyncPacket(
                containerId,
                vendor.getId(),
                lpData.getLeaguePoints(),
                trades,
                history,
                playerTier
        );

        // Sends the packet, then returns it so callers can inspect what was sent.
        Services.network().sendToPlayer(player, packet);
        return packet;
    }

    /**
     * Send updated shop data after a purchase.
     */
    public static void sendUpdateAfterPurchase(ServerPlayer player, LeagueVendorEntity vendor, int containerId) {
        // Sends the full snapshot again rather than a delta.
        sendToPlayer(player, vendor, containerId);
    }

    /**
     * Shared id rule for trade ids, item ids and history keys: not null, not blank, at most 256
     * characters.
     */
    private static void validateId(String value) {
        Objects.requireNonNull(value, "shop id");
        if (value.isBlank()) {
            throw new IllegalArgumentException("shop id must not be blank");
        }
        if (value.length() > MAX_ID_LENGTH) {
            throw new IllegalArgumentException("shop id exceeds " + MAX_ID_LENGTH);
        }
    }
}
