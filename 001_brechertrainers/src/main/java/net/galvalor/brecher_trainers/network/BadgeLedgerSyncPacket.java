/*
 * Sends a player their badge ledger. Each entry holds a gym's UUID, the badge id, the badge
 * generation, the award time in milliseconds and the gym name. from() turns the player's
 * LeaguePlayerData into entries ordered newest first, and sendToPlayer looks that data up and
 * hands the packet to the platform network service. The list holds at most 1024 entries with no
 * gym UUID repeated. The constructor, each entry's own checks and the decoder all enforce these
 * limits, so a single bad entry fails the whole packet.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.data.GymRegistrySavedData;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.platform.Services;

/** Badge-ledger snapshot sent to a player. One malformed entry rejects the whole packet. */
public record BadgeLedgerSyncPacket(List<BadgeLedgerEntry> badges) implements CustomPacketPayload {
    /**
     * Cap on entries, checked by the constructor, by the encoder, and by the decoder before it
     * allocates its list.
     */
    public static final int MAX_BADGES = 1024;
    public static final int MAX_ID_LENGTH = 256;

    public static final Type<BadgeLedgerSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "badge_ledger_sync"));

    public BadgeLedgerSyncPacket {
        badges = List.copyOf(Objects.requireNonNull(badges, "badges"));
        if (badges.size() > MAX_BADGES) {
            throw new IllegalArgumentException("badge ledger exceeds " + MAX_BADGES);
        }
        // Each gym UUID may appear once; the first repeat throws and names the UUID.
        Set<UUID> gymIds = new HashSet<>(badges.size());
        for (BadgeLedgerEntry entry : badges) {
            if (!gymIds.add(entry.gymUUID())) {
                throw new IllegalArgumentException("duplicate badge ledger gym id: " + entry.gymUUID());
            }
        }
    }

    public record BadgeLedgerEntry(UUID gymUUID, ResourceLocation badgeId, int generation, long awardedAtMs,
            String gymName) {
        /**
         * Generation must lie between 1 and GymRegistrySavedData.MAX_BADGE_GENERATION inclusive,
         * and the award time must not be negative. The gym name must be non-empty and within the
         * saved-data display name limit.
         */
        public BadgeLedgerEntry {
            Objects.requireNonNull(gymUUID, "gymUUID");
            Objects.requireNonNull(badgeId, "badgeId");
            Objects.requireNonNull(gymName, "gymName");
            if (badgeId.toString().length() > MAX_ID_LENGTH
                    || generation < 1
                    || generation > GymRegistrySavedData.MAX_BADGE_GENERATION
                    || awardedAtMs < 0 || gymName.isEmpty()
                    || gymName.length() > GymRegistrySavedData.MAX_DISPLAY_NAME_LENGTH) {
                throw new IllegalArgumentException("invalid badge ledger entry for " + gymUUID);
            }
        }
    }

    public static final StreamCodec<FriendlyByteBuf, BadgeLedgerSyncPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public BadgeLedgerSyncPacket decode(FriendlyByteBuf buf) {
                    int count = buf.readVarInt();
                    // Rejected before allocation, so the count never sizes the list or drives the
                    // loop past 1024.
                    if (count < 0 || count > MAX_BADGES) {
                        throw new DecoderException("badge ledger count exceeds " + MAX_BADGES);
                    }
                    List<BadgeLedgerEntry> badges = new ArrayList<>(count);
                    Set<UUID> gymIds = new HashSet<>(count);
                    for (int i = 0; i < count; i++) {
                        UUID gymUUID = buf.readUUID();
                        // Decoding stops at a repeated gym UUID, before the rest of that entry is
                        // read.
                        if (!gymIds.add(gymUUID)) {
                            throw new DecoderException("duplicate badge ledger gym id: " + gymUUID);
                        }
                        // tryParse yields null rather than throwing; the null is checked only
                        // after the entry's remaining fields have been read.
                        ResourceLocation badgeId = ResourceLocation.tryParse(buf.readUtf(MAX_ID_LENGTH));
                        int generation = buf.readVarInt();
                        long awardedAt = buf.readLong();
                        String gymName = buf.readUtf(GymRegistrySavedData.MAX_DISPLAY_NAME_LENGTH);
                        if (badgeId == null) {
                            throw new DecoderException("invalid badge id");
                        }
                        // The entry's range checks throw IllegalArgumentException, which is
                        // rewrapped so the network layer sees a decode failure.
                        try {
                            badges.add(new BadgeLedgerEntry(gymUUID, badgeId, generation, awardedAt, gymName));
                        } catch (IllegalArgumentException invalid) {
                            throw new DecoderException("invalid badge ledger entry", invalid);
                        }
                    }
                    return new BadgeLedgerSyncPacket(badges);
                }

                @Override
                public void encode(FriendlyByteBuf buf, BadgeLedgerSyncPacket packet) {
                    // Only the count is checked here; per-entry limits were applied when the
                    // entries were built, and writeUtf gets the same limits that decode reads
                    // with.
                    if (packet.badges().size() > MAX_BADGES) {
                        throw new EncoderException("badge ledger count exceeds " + MAX_BADGES);
                    }
                    // Field order per entry (UUID, badge id, generation, award time, gym name)
                    // must match the decoder.
                    buf.writeVarInt(packet.badges().size());
                    for (BadgeLedgerEntry entry : packet.badges()) {
                        buf.writeUUID(entry.gymUUID());
                        buf.writeUtf(entry.badgeId().toString(), MAX_ID_LENGTH);
                        buf.writeVarInt(entry.generation());
                        buf.writeLong(entry.awardedAtMs());
                        buf.writeUtf(entry.gymName(), GymRegistrySavedData.MAX_DISPLAY_NAME_LENGTH);
                    }
                }
            };

    /**
     * Awards at 5000, 9000 and 9000 ms come out as the two 9000 entries, lower UUID first, then
     * the 5000 one. Map keys rule out duplicate UUIDs, and ResourceLocation.parse throws on a
     * malformed stored badge id, so one bad stored id stops the whole ledger from being built.
     */
    public static BadgeLedgerSyncPacket from(LeaguePlayerData data) {
        // Newest badges first, ties broken by gym id
        List<BadgeLedgerEntry> badges = data.getEarnedBadges().entrySet().stream()
                .sorted(Map.Entry.<UUID, LeaguePlayerData.EarnedBadge>comparingByValue(
                        Comparator.<LeaguePlayerData.EarnedBadge>comparingLong(
                                LeaguePlayerData.EarnedBadge::awardedAtMs).reversed())
                        .thenComparing(Map.Entry.comparingByKey()))
                .map(entry -> new BadgeLedgerEntry(entry.getKey(),
                        ResourceLocation.parse(entry.getValue().badgeId()),
                        entry.getValue().generation(),
                        entry.getValue().awardedAtMs(),
                        entry.getValue().gymName()))
                .toList();
        // The constructor still enforces the 1024 cap, so a player with more earned badges makes
        // this throw.
        return new BadgeLedgerSyncPacket(badges);
    }

    public static void sendToPlayer(ServerPlayer player) {
        // Built fresh from the player's stored league data on each call.
        Services.network().sendToPlayer(player, from(Services.playerData().getLeagueData(player)));
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
