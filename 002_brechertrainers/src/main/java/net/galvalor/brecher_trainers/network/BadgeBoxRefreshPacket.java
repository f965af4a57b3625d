/*
 * Client-to-server Badge Box query carrying filter, sort, page index, request id, league selector
 * and a ready-only flag. The compact constructor rejects invalid values, and both decode and
 * encode go through it, so an invalid packet can neither be read from nor written to the wire. The
 * codec writes the four header fields first, then the selector capped at 128 characters, then the
 * flag, and decode reads them back in that same order.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Client-to-server full Badge Box query. All fields cross the wire explicitly. */
public record BadgeBoxRefreshPacket(
        BadgeBoxFilter filter,
        BadgeBoxSort sort,
        int pageIndex,
        long requestId,
        String leagueId,
        boolean readyOnly
) implements class_8710 {
    /**
     * Also bounds BadgeBoxDataHandler.paginate, so both sides share the same upper limit.
     */
    public static final int MAX_PAGE_INDEX = 1_000_000;

    /**
     * Shorthand for a query with no league selector and readyOnly false.
     */
    public BadgeBoxRefreshPacket(BadgeBoxFilter filter, BadgeBoxSort sort,
                                 int pageIndex, long requestId) {
        this(filter, sort, pageIndex, requestId, "", false);
    }

    /**
     * leagueId must be non-null and at most 128 characters, and it must be either empty or
     * accepted by class_2960.method_12829; an empty selector means any league.
     */
    public BadgeBoxRefreshPacket {
        if (leagueId == null || leagueId.length() > 128 ||
                !(leagueId.isEmpty() || class_2960.method_12829(leagueId) != null)) {
            throw new IllegalArgumentException("Invalid league selector");
        }
        if (filter == null || sort == null) {
            throw new IllegalArgumentException("filter/sort are required");
        }
        if (pageIndex < 0 || pageIndex > MAX_PAGE_INDEX) {
            throw new IllegalArgumentException("invalid page index");
        }
        // Must be positive, because the handler compares ids to discard stale requests.
        if (requestId <= 0) {
            throw new IllegalArgumentException("request ID must be positive");
        }
    }

    public static final class_8710.class_9154<BadgeBoxRefreshPacket> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("brecher_trainers", "badge_box_refresh"));

    public static final class_9139<class_2540, BadgeBoxRefreshPacket> STREAM_CODEC =
            new class_9139<>() {
                @Override
                public BadgeBoxRefreshPacket decode(class_2540 buf) {
                    int filterOrdinal = buf.method_10816();
                    int sortOrdinal = buf.method_10816();
                    int pageIndex = buf.method_10816();
                    long requestId = buf.readLong();
                    // Ordinals are range-checked before indexing values(), so an unknown value
                    // raises DecoderException rather than an array index error.
                    if (filterOrdinal < 0 || filterOrdinal >= BadgeBoxFilter.values().length
                            || sortOrdinal < 0 || sortOrdinal >= BadgeBoxSort.values().length) {
                        throw new DecoderException("Unsupported Badge Box filter/sort");
                    }
                    // Selector and flag are read inside the constructor call, and any
                    // IllegalArgumentException from it is rethrown as DecoderException.
                    try {
                        return new BadgeBoxRefreshPacket(BadgeBoxFilter.values()[filterOrdinal],
                                BadgeBoxSort.values()[sortOrdinal], pageIndex, requestId,
                                buf.method_10800(128), buf.readBoolean());
                    } catch (IllegalArgumentException e) {
                        throw new DecoderException("Invalid Badge Box page request", e);
                    }
                }

                @Override
                public void encode(class_2540 buf, BadgeBoxRefreshPacket packet) {
                    // Re-validate the packet before writing it
                    try {
                        // Building a throwaway copy runs the constructor checks again, so a
                        // failure throws EncoderException before any byte is written.
                        new BadgeBoxRefreshPacket(packet.filter(), packet.sort(),
                                packet.pageIndex(), packet.requestId(),
                                packet.leagueId(), packet.readyOnly());
                    } catch (IllegalArgumentException e) {
                        throw new EncoderException("Invalid Badge Box page request", e);
                    }
                    buf.method_10804(packet.filter().ordinal());
                    buf.method_10804(packet.sort().ordinal());
                    buf.method_10804(packet.pageIndex());
                    buf.method_52974(packet.requestId());
                    buf.method_10788(packet.leagueId(), 128);
                    buf.method_52964(packet.readyOnly());
                }
            };

    /**
     * Returns the shared TYPE id that registers this payload.
     */
    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
