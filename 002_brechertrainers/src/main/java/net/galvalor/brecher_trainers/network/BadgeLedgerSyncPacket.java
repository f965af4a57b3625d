/*
 * Sends a player's earned-badge ledger as one BadgeLedgerEntry per gym, each with a badge id,
 * generation, award time, gym name and league. from turns the earned-badge map in LeaguePlayerData
 * into entries ordered newest first. The constructor caps the list at 1024 and forbids two entries
 * for the same gym. The codec writes and reads the fields of each entry in the same order, and the
 * decoder rejects repeated gyms and unparsable ids as it reads. sendToPlayer fetches the player's
 * data through Services.playerData() and sends the result.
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

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.galvalor.brecher_trainers.badge.BadgeLeagueNames;
import net.galvalor.brecher_trainers.data.LeaguePlayerData;
import net.galvalor.brecher_trainers.platform.Services;

public record BadgeLedgerSyncPacket(List<BadgeLedgerSyncPacket.BadgeLedgerEntry> badges) implements class_8710 {
  public static final int MAX_BADGES = 1024;
  public static final int MAX_ID_LENGTH = 256;

  public record BadgeLedgerEntry(
      UUID gymUUID,
      class_2960 badgeId,
      int generation,
      long awardedAtMs,
      String gymName,
      class_2960 leagueId) {
    /**
     * Shorter form that takes the league from BadgeLeagueNames.legacyLeague applied to the badge
     * id.
     */
    public BadgeLedgerEntry(UUID gymUUID, class_2960 badgeId, int generation,
                            long awardedAtMs, String gymName) {
      this(gymUUID, badgeId, generation, awardedAtMs, gymName,
          BadgeLeagueNames.legacyLeague(badgeId));
    }

    public BadgeLedgerEntry {
      // leagueId is replaced by whatever BadgeLeagueNames.validate returns, and this happens
      // before the other checks run.
      leagueId = BadgeLeagueNames.validate(leagueId);
      Objects.requireNonNull(gymUUID, "gymUUID");
      Objects.requireNonNull(badgeId, "badgeId");
      Objects.requireNonNull(gymName, "gymName");
      // The limits are a badge id of up to 256 characters, a generation from 1 to 1,000,000, a
      // non-negative award time and a gym name of 1 to 128 characters.
      if (badgeId.toString().length() > MAX_ID_LENGTH
          || generation < 1
          || generation > 1_000_000
          || awardedAtMs < 0
          || gymName.isEmpty()
          || gymName.length() > 128) {
        throw new IllegalArgumentException("invalid badge ledger entry for " + gymUUID);
      }
    }
  }

  public BadgeLedgerSyncPacket {
    badges = List.copyOf(Objects.requireNonNull(badges, "badges"));
    if (badges.size() > MAX_BADGES) {
      throw new IllegalArgumentException("badge ledger exceeds " + MAX_BADGES);
    }
    // The gym UUID is the uniqueness key, so a second entry for the same gym fails even if its
    // badge is different.
    Set<UUID> gymIds = new HashSet<>(badges.size());
    for (BadgeLedgerEntry badge : badges) {
      if (!gymIds.add(badge.gymUUID())) {
        throw new IllegalArgumentException(
            "duplicate badge ledger gym id: " + badge.gymUUID());
      }
    }
  }

  public static final class_8710.class_9154<BadgeLedgerSyncPacket> TYPE =
      new class_8710.class_9154<>(
          class_2960.method_60655("brecher_trainers", "badge_ledger_sync"));

  public static final class_9139<class_2540, BadgeLedgerSyncPacket> STREAM_CODEC =
      new class_9139<>() {
        @Override
        public BadgeLedgerSyncPacket decode(class_2540 buf) {
          int count = buf.method_10816();
          if (count < 0 || count > MAX_BADGES) {
            throw new DecoderException("badge ledger count exceeds " + MAX_BADGES);
          }
          List<BadgeLedgerEntry> badges = new ArrayList<>(count);
          Set<UUID> gymIds = new HashSet<>(count);
          for (int i = 0; i < count; i++) {
            UUID gymId = buf.method_10790();
            // A repeated gym fails as soon as its UUID is read, before the rest of that entry is
            // read.
            if (!gymIds.add(gymId)) {
              throw new DecoderException("duplicate badge ledger gym id: " + gymId);
            }
            class_2960 badgeId = class_2960.method_12829(buf.method_10800(MAX_ID_LENGTH));
            int generation = buf.method_10816();
            long awardedAtMs = buf.readLong();
            String gymName = buf.method_10800(128);
            // An absent league travels as an empty string, which decodes to null; any other text
            // must parse, or decoding fails.
            String leagueRaw = buf.method_10800(128);
            class_2960 leagueId = leagueRaw.isEmpty() ? null : class_2960.method_12829(leagueRaw);
            if (!leagueRaw.isEmpty() && leagueId == null) throw new DecoderException("invalid earned league id");
            // method_12829 returned null for unparsable badge id text, and this check runs only
            // after all of the entry's fields have been read.
            if (badgeId == null) {
              throw new DecoderException("invalid badge id");
            }
            // The entry's range checks throw IllegalArgumentException, which is wrapped so that
            // decode reports only DecoderException.
            try {
              badges.add(
                  new BadgeLedgerEntry(gymId, badgeId, generation, awardedAtMs, gymName, leagueId));
            } catch (IllegalArgumentException invalid) {
              throw new DecoderException("invalid badge ledger entry", invalid);
            }
          }
          return new BadgeLedgerSyncPacket(badges);
        }

        @Override
        public void encode(class_2540 buf, BadgeLedgerSyncPacket packet) {
          if (packet.badges().size() > MAX_BADGES) {
            throw new EncoderException("badge ledger count exceeds " + MAX_BADGES);
          }
          buf.method_10804(packet.badges().size());
          for (BadgeLedgerEntry badge : packet.badges()) {
            buf.method_10797(badge.gymUUID());
            buf.method_10788(badge.badgeId().toString(), MAX_ID_LENGTH);
            buf.method_10804(badge.generation());
            buf.method_52974(badge.awardedAtMs());
            buf.method_10788(badge.gymName(), 128);
            // A null league is written as the empty string that the decoder maps back to null.
            buf.method_10788(badge.leagueId() == null ? "" : badge.leagueId().toString(), 128);
          }
        }
      };

  public static BadgeLedgerSyncPacket from(LeaguePlayerData data) {
    // The entries are sorted before conversion so the order is deterministic, and each stored
    // badge id string goes through class_2960.method_60654.
    List<BadgeLedgerEntry> badges = data.getEarnedBadges().entrySet().stream()
        .sorted(BadgeLedgerComparator.INSTANCE)
        .map(e -> new BadgeLedgerEntry(
            e.getKey(),
            class_2960.method_60654(e.getValue().badgeId()),
            e.getValue().generation(),
            e.getValue().awardedAtMs(),
            e.getValue().gymName(),
            e.getValue().leagueId()))
        .toList();
    return new BadgeLedgerSyncPacket(badges);
  }

  public static void sendToPlayer(class_3222 player) {
    Services.network()
        .sendToPlayer(
            player,
            from(Services.playerData()
                .getLeagueData(player)));
  }

  // Newest awards first; ties are ordered by gym id.
  private enum BadgeLedgerComparator
      implements Comparator<Map.Entry<UUID, LeaguePlayerData.EarnedBadge>> {
    INSTANCE;

    @Override
    public int compare(Map.Entry<UUID, LeaguePlayerData.EarnedBadge> first,
                       Map.Entry<UUID, LeaguePlayerData.EarnedBadge> second) {
      // The operands are swapped to sort in descending order: for awards at 2000 and 1000,
      // Long.compare(1000, 2000) = -1, so the 2000 award comes first. Equal times fall back to
      // ascending gym UUID.
      int date = Long.compare(second.getValue().awardedAtMs(), first.getValue().awardedAtMs());
      return date != 0 ? date : first.getKey().compareTo(second.getKey());
    }
  }

  @Override
  public class_8710.class_9154<? extends class_8710> method_56479() {
    return TYPE;
  }
}
