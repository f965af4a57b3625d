/*
 * Sends every badge definition as one snapshot, where each Entry holds an id, a display name, an
 * optional description and a custom model data value within fixed limits. The packet constructor
 * rejects more than 512 entries, repeated ids, repeated model data values and snapshots whose
 * estimated size exceeds 256 KiB. The decoder applies these checks entry by entry as it reads, and
 * the encoder checks the size estimate before writing. current builds the snapshot from
 * BadgeDefinitionRegistry, and sendToPlayer and broadcast send it through Services.network().
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.server.MinecraftServer;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.platform.Services;

public record BadgeDefinitionSyncPacket(List<BadgeDefinitionSyncPacket.Entry> definitions) implements class_8710 {
  public static final int MAX_DEFINITIONS = 512;
  public static final int MAX_ID_LENGTH = 256;
  /**
   * This byte budget of 262144 is checked against the encodedBytes estimate in the constructor and
   * encoder, and against bytes actually consumed in the decoder.
   */
  public static final int MAX_ENCODED_BYTES = 256 * 1024;

  public record Entry(
      class_2960 id, String displayName, Optional<String> description, int customModelData) {
    public Entry {
      Objects.requireNonNull(id, "id");
      Objects.requireNonNull(displayName, "displayName");
      // A null description becomes an empty Optional, so later code can call map and isPresent
      // without a null check.
      description = description == null ? Optional.empty() : description;
      // The limits are an id string of up to 256 characters, a name of 1 to 64 characters, a
      // description of up to 256 characters and customModelData from 1 to 0xFFFF (65535); the
      // string limits are the same ones used on the wire.
      if (id.toString().length() > MAX_ID_LENGTH
          || displayName.isEmpty()
          || displayName.length() > 64
          || description.map(String::length).orElse(0) > 256
          || customModelData < 1
          || customModelData > 0xFFFF) {
        throw new IllegalArgumentException("invalid badge definition sync entry for " + id);
      }
    }

    static Entry from(BadgeDefinition definition) {
      return new Entry(
          definition.id(),
          definition.displayName(),
          definition.description(),
          definition.customModelData());
    }
  }

  public BadgeDefinitionSyncPacket {
    definitions = List.copyOf(Objects.requireNonNull(definitions, "definitions"));
    if (definitions.size() > MAX_DEFINITIONS) {
      throw new IllegalArgumentException("badge definition count exceeds " + MAX_DEFINITIONS);
    }
    // Both sets find duplicates in one pass, because add returns false on a repeat; for example,
    // two entries with customModelData 7 fail on the second one.
    Set<class_2960> ids = new HashSet<>(definitions.size());
    Set<Integer> modelData = new HashSet<>(definitions.size());
    for (Entry definition : definitions) {
      if (!ids.add(definition.id())) {
        throw new IllegalArgumentException("duplicate badge definition id: " + definition.id());
      }
      if (!modelData.add(definition.customModelData())) {
        throw new IllegalArgumentException(
            "duplicate badge custom model data: " + definition.customModelData());
      }
    }
    if (encodedBytes(definitions) > MAX_ENCODED_BYTES) {
      throw new IllegalArgumentException(
          "badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
    }
  }

  public static final class_8710.class_9154<BadgeDefinitionSyncPacket> TYPE =
      new class_8710.class_9154<>(
          class_2960.method_60655("brecher_trainers", "badge_definition_sync"));

  public static final class_9139<class_2540, BadgeDefinitionSyncPacket> STREAM_CODEC =
      new class_9139<>() {
        @Override
        public BadgeDefinitionSyncPacket decode(class_2540 buf) {
          // The count is bounded before anything is allocated, so an oversized count cannot
          // presize the list or the sets.
          int count = buf.method_10816();
          if (count < 0 || count > MAX_DEFINITIONS) {
            throw new DecoderException(
                "badge definition count exceeds " + MAX_DEFINITIONS);
          }
          // This is the reader position just after the count; each loop pass compares against it,
          // so decoding stops as soon as the consumed bytes pass MAX_ENCODED_BYTES instead of
          // after all entries are read.
          int start = buf.readerIndex();
          List<Entry> definitions = new ArrayList<>(count);
          Set<class_2960> ids = new HashSet<>(count);
          Set<Integer> modelData = new HashSet<>(count);
          for (int i = 0; i < count; i++) {
            class_2960 id = parseId(buf.method_10800(MAX_ID_LENGTH));
            // A repeated id fails here, before that entry's name and description are read.
            if (!ids.add(id)) {
              throw new DecoderException("duplicate badge definition id: " + id);
            }
            String name = buf.method_10800(64);
            Optional<String> description =
                buf.readBoolean() ? Optional.of(buf.method_10800(256)) : Optional.empty();
            int customModelData = buf.method_10816();
            if (!modelData.add(customModelData)) {
              throw new DecoderException(
                  "duplicate badge custom model data: " + customModelData);
            }
            // Entry's limit checks throw IllegalArgumentException, and wrapping it keeps every
            // entry failure reported as a DecoderException.
            try {
              definitions.add(new Entry(id, name, description, customModelData));
            } catch (IllegalArgumentException invalid) {
              throw new DecoderException("invalid badge definition entry", invalid);
            }
            if (buf.readerIndex() - start > MAX_ENCODED_BYTES) {
              throw new DecoderException(
                  "badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
            }
          }
          return new BadgeDefinitionSyncPacket(definitions);
        }

        @Override
        public void encode(class_2540 buf, BadgeDefinitionSyncPacket packet) {
          // The size estimate is checked before the count is written, so an oversized snapshot
          // fails without partial output.
          if (encodedBytes(packet.definitions()) > MAX_ENCODED_BYTES) {
            throw new EncoderException(
                "badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
          }
          buf.method_10804(packet.definitions().size());
          for (Entry definition : packet.definitions()) {
            buf.method_10788(definition.id().toString(), MAX_ID_LENGTH);
            buf.method_10788(definition.displayName(), 64);
            buf.method_52964(definition.description().isPresent());
            definition.description().ifPresent(text -> buf.method_10788(text, 256));
            buf.method_10804(definition.customModelData());
          }
        }
      };

  /**
   * Entries follow the iteration order of the BadgeDefinitionRegistry.all() values, and the
   * constructor throws if the registry breaks any limit.
   */
  public static BadgeDefinitionSyncPacket current() {
    return new BadgeDefinitionSyncPacket(
        BadgeDefinitionRegistry.all().values().stream().map(Entry::from).toList());
  }

  public static void sendToPlayer(class_3222 player) {
    Services.network()
        .sendToPlayer(player, current());
  }

  public static void broadcast(MinecraftServer server) {
    // The packet is built once, so each player returned by server.method_3760().method_14571()
    // gets the same snapshot, and the copy and checks run only once.
    BadgeDefinitionSyncPacket packet = current();
    server
        .method_3760()
        .method_14571()
        .forEach(player -> Services.network()
            .sendToPlayer(player, packet));
  }

  // Estimated wire size: string bytes plus a fixed per-entry overhead.
  private static int encodedBytes(List<Entry> definitions) {
    // This counts UTF-8 bytes rather than characters, so é counts as 2, and the four 4s add 16
    // bytes per entry. For example, id brecher_trainers:gym (20 bytes) and name Boulder (7 bytes)
    // with no description give 20 + 7 + 0 + 16 = 43.
    return definitions.stream()
        .mapToInt(definition -> utf8(definition.id().toString())
            + utf8(definition.displayName())
            + definition.description().map(BadgeDefinitionSyncPacket::utf8).orElse(0)
            + 4 + 4 + 4 + 4)
        .sum();
  }

  private static int utf8(String value) {
    return value.getBytes(StandardCharsets.UTF_8).length;
  }

  private static class_2960 parseId(String raw) {
    // The null that method_12829 returns for unparsable text becomes a DecoderException that names
    // the raw string.
    class_2960 id = class_2960.method_12829(raw);
    if (id == null) {
      throw new DecoderException("invalid resource location: " + raw);
    }
    return id;
  }

  @Override
  public class_8710.class_9154<? extends class_8710> method_56479() {
    return TYPE;
  }
}
