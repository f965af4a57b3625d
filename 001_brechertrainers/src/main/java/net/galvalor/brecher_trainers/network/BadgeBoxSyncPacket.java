/*
 * Carries the server's answer to a Badge Box page request. It holds the player's stats, an
 * optional showcased gym with the time left on its showcase, the filter and sort in effect, up to
 * 100 gym entries and the paging counts, tagged with the request ID it answers. The compact
 * constructor copies the entry list and checks that the counts and indices agree with one another.
 * The codec reruns those checks when encoding and reports any failure, on either side, as a Netty
 * codec exception. The showcased gym is the only component allowed to be null, and it travels
 * behind a presence flag.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;

/**
 * Badge Box page response carrying the player's stats, the showcased gym and page metadata.
 * {@code requestId} matches it to the request it answers.
 */
public record BadgeBoxSyncPacket(
        BadgeBoxPlayerStats playerStats,
        BadgeBoxGymData showcasedGym,
        long showcaseRemainingMs,
        BadgeBoxFilter filter,
        BadgeBoxSort sort,
        int totalRegistryGyms,
        List<BadgeBoxGymData> pageEntries,
        int totalMatches,
        int pageIndex,
        long requestId) implements CustomPacketPayload {
    /**
     * Used only to derive the last valid page index; the size cap below is separate, so a page may
     * hold up to 100 entries while page indices still step by 50 matches.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;
    public static final int MAX_PAGE_SIZE = 100;

    public BadgeBoxSyncPacket {
        playerStats = Objects.requireNonNull(playerStats, "playerStats");
        filter = Objects.requireNonNull(filter, "filter");
        sort = Objects.requireNonNull(sort, "sort");
        // List.copyOf keeps the record immutable after construction and rejects null elements in
        // the list.
        pageEntries = List.copyOf(Objects.requireNonNull(pageEntries, "pageEntries"));
        if (pageEntries.size() > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("Badge Box page exceeds " + MAX_PAGE_SIZE);
        }
        // Last page for the match count: 120 matches give (120 - 1) / 50 = 2, so pages 0 to 2 are
        // valid; with 0 matches page 0 is still allowed, so an empty result can be answered.
        int lastPageIndex = totalMatches == 0 ? 0 : (totalMatches - 1) / DEFAULT_PAGE_SIZE;
        // Besides the plain ranges, the counts must nest: page entries ≤ total matches ≤ total
        // registry gyms. A showcase is refused when the registry holds no gyms.
        if (showcaseRemainingMs < 0 || (showcasedGym != null && totalRegistryGyms == 0)
                || totalRegistryGyms < 0
                || totalMatches < pageEntries.size() || totalMatches > totalRegistryGyms
                || pageIndex > lastPageIndex
                || pageIndex < 0 || pageIndex > BadgeBoxRefreshPacket.MAX_PAGE_INDEX
                || requestId <= 0) {
            throw new IllegalArgumentException("invalid Badge Box page metadata");
        }
    }

    public static final CustomPacketPayload.Type<BadgeBoxSyncPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "badge_box_sync"));

    public static final StreamCodec<FriendlyByteBuf, BadgeBoxSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BadgeBoxSyncPacket decode(FriendlyByteBuf buf) {
            try {
                BadgeBoxPlayerStats stats = BadgeBoxPlayerStats.read(buf);
                // A boolean flag precedes the showcase, so an absent gym costs one byte and no gym
                // data.
                boolean hasShowcase = buf.readBoolean();
                BadgeBoxGymData showcase = hasShowcase ? BadgeBoxGymData.read(buf) : null;
                long showcaseRemainingMs = buf.readLong();
                int filterId = buf.readVarInt();
                int sortId = buf.readVarInt();
                if (filterId < 0 || filterId >= BadgeBoxFilter.values().length
                        || sortId < 0 || sortId >= BadgeBoxSort.values().length) {
                    throw new DecoderException("Unsupported Badge Box response filter/sort");
                }
                int totalRegistryGyms = buf.readVarInt();
                int count = buf.readVarInt();
                // Checked before the list is allocated, so a large count never sizes the ArrayList
                // or drives the read loop.
                if (count < 0 || count > MAX_PAGE_SIZE) {
                    throw new DecoderException("Badge Box page size " + count + " exceeds " + MAX_PAGE_SIZE);
                }
                List<BadgeBoxGymData> pageEntries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    pageEntries.add(BadgeBoxGymData.read(buf));
                }
                // The last three arguments read totalMatches, pageIndex and requestId straight
                // from the buffer; Java evaluates arguments left to right, which keeps them in the
                // order encode writes them.
                return new BadgeBoxSyncPacket(
                        stats,
                        showcase,
                        showcaseRemainingMs,
                        BadgeBoxFilter.values()[filterId],
                        BadgeBoxSort.values()[sortId],
                        totalRegistryGyms,
                        pageEntries,
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readLong());
            } catch (DecoderException decoderException) {
                // DecoderException is itself a RuntimeException, so it is rethrown unchanged here
                // instead of being wrapped a second time by the next clause.
                throw decoderException;
            } catch (RuntimeException invalid) {
                // Anything else, such as the constructor's IllegalArgumentException or a failure
                // inside the stats or gym readers, becomes a DecoderException.
                throw new DecoderException("Invalid Badge Box page response", invalid);
            }
        }

        @Override
        public void encode(FriendlyByteBuf buf, BadgeBoxSyncPacket packet) {
            try {
                // Rebuilding the record reruns every constructor check, so an inconsistent packet
                // fails as an EncoderException; the rebuilt copy is what gets written.
                packet = new BadgeBoxSyncPacket(
                        packet.playerStats(),
                        packet.showcasedGym(),
                        packet.showcaseRemainingMs(),
                        packet.filter(),
                        packet.sort(),
                        packet.totalRegistryGyms(),
                        packet.pageEntries(),
                        packet.totalMatches(),
                        packet.pageIndex(),
                        packet.requestId());
            } catch (RuntimeException invalid) {
                throw new EncoderException("Invalid Badge Box page response", invalid);
            }
            // Write order must match decode exactly: stats, showcase flag and gym, remaining time,
            // filter and sort ordinals, registry total, entry count and entries, then total
            // matches, page index and request ID.
            packet.playerStats().write(buf);
            if (packet.pageEntries().size() > MAX_PAGE_SIZE) {
                throw new EncoderException("Badge Box page exceeds " + MAX_PAGE_SIZE);
            }
            buf.writeBoolean(packet.showcasedGym() != null);
            if (packet.showcasedGym() != null) {
                packet.showcasedGym().write(buf);
            }
            buf.writeLong(packet.showcaseRemainingMs());
            buf.writeVarInt(packet.filter().ordinal());
            buf.writeVarInt(packet.sort().ordinal());
            buf.writeVarInt(packet.totalRegistryGyms());
            buf.writeVarInt(packet.pageEntries().size());
            for (BadgeBoxGymData entry : packet.pageEntries()) {
                entry.write(buf);
            }
            buf.writeVarInt(packet.totalMatches());
            buf.writeVarInt(packet.pageIndex());
            buf.writeLong(packet.requestId());
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
