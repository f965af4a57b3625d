/*
 * Carries one page of Badge Box results: player stats, an optional showcased gym with its
 * remaining time, the filter and sort used, the page entries with paging counts, a request id, a
 * league selector and a readyOnly flag. The compact constructor checks these values and how they
 * relate before the record exists. The decoder reads fields in the same order the encoder writes
 * them and builds the result through that constructor. The encoder rebuilds the packet through the
 * constructor again before writing, so both directions reject the same bad metadata.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.galvalor.brecher_trainers.network.data.BadgeBoxGymData;
import net.galvalor.brecher_trainers.network.data.BadgeBoxPlayerStats;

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
    long requestId,
    String leagueId,
    boolean readyOnly) implements class_8710 {
  /**
   * DEFAULT_PAGE_SIZE is the page span used to compute the highest legal pageIndex, while
   * MAX_PAGE_SIZE caps the entries one packet may hold, so a page may carry more entries than the
   * default span.
   */
  public static final int DEFAULT_PAGE_SIZE = 50;
  public static final int MAX_PAGE_SIZE = 100;

  /**
   * Shorter form that sets leagueId to an empty string, which the checks accept as no league
   * selector, and sets readyOnly to false.
   */
  public BadgeBoxSyncPacket(
      BadgeBoxPlayerStats playerStats,
      BadgeBoxGymData showcasedGym,
      long showcaseRemainingMs,
      BadgeBoxFilter filter,
      BadgeBoxSort sort,
      int totalRegistryGyms,
      List<BadgeBoxGymData> pageEntries,
      int totalMatches,
      int pageIndex,
      long requestId) {
    this(
        playerStats,
        showcasedGym,
        showcaseRemainingMs,
        filter,
        sort,
        totalRegistryGyms,
        pageEntries,
        totalMatches,
        pageIndex,
        requestId,
        "",
        false);
  }

  public BadgeBoxSyncPacket {
    // leagueId must be non-null and at most 128 characters, and it must be either empty or a
    // string that class_2960.method_12829 turns into a non-null value; 128 is the same limit used
    // when the value is written.
    if (leagueId == null
        || leagueId.length() > 128
        || !(leagueId.isEmpty() || class_2960.method_12829(leagueId)
        != null)) throw new IllegalArgumentException("Invalid league selector");
    Objects.requireNonNull(playerStats, "playerStats");
    Objects.requireNonNull(filter, "filter");
    Objects.requireNonNull(sort, "sort");
    Objects.requireNonNull(pageEntries, "pageEntries");
    // The list is copied into an unmodifiable list, so later changes to the caller's list can't
    // alter the packet; the size check runs on that copy.
    pageEntries = List.copyOf(pageEntries);
    if (pageEntries.size() > MAX_PAGE_SIZE) {
      throw new IllegalArgumentException("Badge Box page exceeds " + MAX_PAGE_SIZE);
    }
    // This is the highest legal page index with DEFAULT_PAGE_SIZE entries per page. For example,
    // 120 matches gives (120 - 1) / 50 = 2, so pages 0 to 2 are legal, and 50 matches gives 0.
    // Zero matches also gives 0, so an empty result still has page 0.
    int maximumPage = totalMatches == 0 ? 0 : (totalMatches - 1) / DEFAULT_PAGE_SIZE;
    // The counts must nest: page entries ≤ totalMatches ≤ totalRegistryGyms. A showcased gym needs
    // a non-empty registry, and requestId must be positive.
    if (showcaseRemainingMs < 0
        || (showcasedGym != null && totalRegistryGyms == 0)
        || totalRegistryGyms < 0
        || totalMatches < pageEntries.size()
        || totalMatches > totalRegistryGyms
        || pageIndex > maximumPage
        || pageIndex < 0
        || pageIndex > 1_000_000
        || requestId <= 0) {
      throw new IllegalArgumentException("invalid Badge Box page metadata");
    }
  }

  public static final class_8710.class_9154<BadgeBoxSyncPacket> TYPE =
      new class_8710.class_9154<>(
          class_2960.method_60655("brecher_trainers", "badge_box_sync"));

  public static final class_9139<class_2540, BadgeBoxSyncPacket> STREAM_CODEC =
      new class_9139<>() {
        @Override
        public BadgeBoxSyncPacket decode(class_2540 buf) {
          // Any runtime failure while reading or constructing surfaces as a DecoderException,
          // including the IllegalArgumentException from the compact constructor.
          try {
            BadgeBoxPlayerStats stats = BadgeBoxPlayerStats.read(buf);
            boolean hasShowcase = buf.readBoolean();
            BadgeBoxGymData showcase = hasShowcase ? BadgeBoxGymData.read(buf) : null;
            long showcaseRemaining = buf.readLong();
            int filterOrdinal = buf.method_10816();
            int sortOrdinal = buf.method_10816();
            // Ordinals are range-checked before values() is indexed, so an unknown value gives a
            // DecoderException with a clear message instead of an index error.
            if (filterOrdinal < 0
                || filterOrdinal >= BadgeBoxFilter.values().length
                || sortOrdinal < 0
                || sortOrdinal >= BadgeBoxSort.values().length) {
              throw new DecoderException("Unsupported Badge Box response filter/sort");
            }
            int totalRegistry = buf.method_10816();
            int count = buf.method_10816();
            // The count is bounded before the list is allocated, so an oversized count can neither
            // presize the ArrayList nor drive the loop.
            if (count < 0 || count > MAX_PAGE_SIZE) {
              throw new DecoderException(
                  "Badge Box page size " + count + " exceeds " + MAX_PAGE_SIZE);
            }
            List<BadgeBoxGymData> gyms = new ArrayList<>(count);
            for (int i = 0; i < count; i++) gyms.add(BadgeBoxGymData.read(buf));
            int totalMatches = buf.method_10816();
            int pageIndex = buf.method_10816();
            long requestId = buf.readLong();
            // Java evaluates arguments from left to right, so leagueId and readyOnly are read
            // after requestId, which matches the order encode writes them.
            return new BadgeBoxSyncPacket(
                stats,
                showcase,
                showcaseRemaining,
                BadgeBoxFilter.values()[filterOrdinal],
                BadgeBoxSort.values()[sortOrdinal],
                totalRegistry,
                gyms,
                totalMatches,
                pageIndex,
                requestId,
                buf.method_10800(128),
                buf.readBoolean());
          } catch (DecoderException decoding) {
            // DecoderException is itself a RuntimeException, so this clause must stay before the
            // general one to pass it on without wrapping.
            throw decoding;
          } catch (RuntimeException invalid) {
            throw new DecoderException("Invalid Badge Box page response", invalid);
          }
        }

        @Override
        public void encode(class_2540 buf, BadgeBoxSyncPacket packet) {
          try {
            // Rebuilding through the canonical constructor reruns its checks on the outgoing
            // packet and turns a failure into an EncoderException before any byte is written.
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
                packet.requestId(),
                packet.leagueId(),
                packet.readyOnly());
          } catch (RuntimeException invalid) {
            throw new EncoderException("Invalid Badge Box page response", invalid);
          }
          packet.playerStats().write(buf);
          if (packet.pageEntries().size() > MAX_PAGE_SIZE) {
            throw new EncoderException("Badge Box page exceeds " + MAX_PAGE_SIZE);
          }
          // A presence flag comes before the optional showcased gym, and decode reads this flag to
          // decide whether a gym follows.
          buf.method_52964(packet.showcasedGym() != null);
          if (packet.showcasedGym() != null) packet.showcasedGym().write(buf);
          buf.method_52974(packet.showcaseRemainingMs());
          buf.method_10804(packet.filter().ordinal());
          buf.method_10804(packet.sort().ordinal());
          buf.method_10804(packet.totalRegistryGyms());
          buf.method_10804(packet.pageEntries().size());
          for (BadgeBoxGymData gym : packet.pageEntries()) gym.write(buf);
          buf.method_10804(packet.totalMatches());
          buf.method_10804(packet.pageIndex());
          buf.method_52974(packet.requestId());
          buf.method_10788(packet.leagueId(), 128);
          buf.method_52964(packet.readyOnly());
        }
      };

  @Override
  public class_8710.class_9154<? extends class_8710> method_56479() {
    return TYPE;
  }
}
