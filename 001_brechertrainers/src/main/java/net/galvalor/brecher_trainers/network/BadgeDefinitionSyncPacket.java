/*
 * Sends clients a snapshot of every badge definition in the server registry, giving each entry's
 * id, display name, optional description and custom model data value. The snapshot is capped at
 * 512 entries and at an estimated 262,144 encoded bytes, and both ids and model data values must
 * be unique. The constructor enforces these limits, and the decoder repeats the checks as it
 * reads, so a bad stream stops early. current() builds the snapshot from BadgeDefinitionRegistry.
 * sendToPlayer and broadcast hand it to the platform network service, for one player or for every
 * connected player.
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

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.galvalor.brecher_trainers.badge.BadgeDefinition;
import net.galvalor.brecher_trainers.badge.BadgeDefinitionRegistry;
import net.galvalor.brecher_trainers.platform.Services;

/** Immutable snapshot of the server's badge definition registry. */
public record BadgeDefinitionSyncPacket(List<Entry> definitions) implements CustomPacketPayload {

    public static final int MAX_DEFINITIONS = 512;
    public static final int MAX_ID_LENGTH = 256;
    /**
     * Byte budget for the whole snapshot. The constructor and the encoder apply it to the estimate
     * from encodedBytes, while the decoder applies it to the bytes it actually consumes.
     */
    public static final int MAX_ENCODED_BYTES = 262144;

    public static final Type<BadgeDefinitionSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "badge_definition_sync"));

    public BadgeDefinitionSyncPacket {
        // The copy is taken before validation, so the checks run on the same list the record
        // keeps.
        definitions = List.copyOf(Objects.requireNonNull(definitions, "definitions"));
        if (definitions.size() > MAX_DEFINITIONS) {
            throw new IllegalArgumentException("badge definition count exceeds " + MAX_DEFINITIONS);
        }
        // Both sets are filled in one pass; the first repeated id or model data value throws and
        // names the value.
        Set<ResourceLocation> ids = new HashSet<>(definitions.size());
        Set<Integer> modelDataValues = new HashSet<>(definitions.size());
        for (Entry entry : definitions) {
            if (!ids.add(entry.id())) {
                throw new IllegalArgumentException("duplicate badge definition id: " + entry.id());
            }
            if (!modelDataValues.add(entry.customModelData())) {
                throw new IllegalArgumentException("duplicate badge custom model data: " + entry.customModelData());
            }
        }
        // Runs after the uniqueness checks, so a list with both a duplicate and an oversize total
        // reports the duplicate.
        if (encodedBytes(definitions) > MAX_ENCODED_BYTES) {
            throw new IllegalArgumentException("badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
        }
    }

    /**
     * One definition as sent over the wire; a null description is stored as Optional.empty(), so
     * readers of description() never see null.
     */
    public record Entry(ResourceLocation id, String displayName, Optional<String> description, int customModelData) {
        public Entry {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(displayName, "displayName");
            description = description == null ? Optional.empty() : description;
            // Limits are character counts of the strings; the display name must be non-empty and
            // the model data must lie within the BadgeDefinition range, inclusive.
            if (id.toString().length() > MAX_ID_LENGTH
                    || displayName.isEmpty()
                    || displayName.length() > BadgeDefinition.MAX_DISPLAY_NAME_LENGTH
                    || description.map(String::length).orElse(0)
                    > BadgeDefinition.MAX_DESCRIPTION_LENGTH
                    || customModelData < BadgeDefinition.MIN_CUSTOM_MODEL_DATA
                    || customModelData > BadgeDefinition.MAX_CUSTOM_MODEL_DATA) {
                throw new IllegalArgumentException("invalid badge definition sync entry for " + id);
            }
        }

        /**
         * Copies a registry definition; a definition outside the Entry limits makes this throw,
         * and that in turn makes current() throw.
         */
        static Entry from(BadgeDefinition definition) {
            return new Entry(definition.id(), definition.displayName(),
                    definition.description(), definition.customModelData());
        }
    }

    public static final StreamCodec<FriendlyByteBuf, BadgeDefinitionSyncPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override public BadgeDefinitionSyncPacket decode(FriendlyByteBuf buf) {
                    int count = buf.readVarInt();
                    if (count < 0 || count > MAX_DEFINITIONS) {
                        throw new DecoderException("badge definition count exceeds " + MAX_DEFINITIONS);
                    }
                    // Marks where entry data begins, so the running byte check below counts only
                    // entries and not the leading count VarInt.
                    int start = buf.readerIndex();
                    List<Entry> entries = new ArrayList<>(count);
                    Set<ResourceLocation> ids = new HashSet<>(count);
                    Set<Integer> modelDataValues = new HashSet<>(count);
                    for (int i = 0; i < count; i++) {
                        // readUtf enforces the length limit while reading; parseId turns an
                        // unparsable string into a DecoderException.
                        ResourceLocation id = parseId(buf.readUtf(MAX_ID_LENGTH));
                        // A repeated id is caught before the rest of its entry is read, so
                        // decoding stops at the first repeat.
                        if (!ids.add(id)) {
                            throw new DecoderException("duplicate badge definition id: " + id);
                        }
                        String name = buf.readUtf(BadgeDefinition.MAX_DISPLAY_NAME_LENGTH);
                        Optional<String> desc = buf.readBoolean()
                                ? Optional.of(buf.readUtf(BadgeDefinition.MAX_DESCRIPTION_LENGTH))
                                : Optional.empty();
                        int modelData = buf.readVarInt();
                        if (!modelDataValues.add(modelData)) {
                            throw new DecoderException("duplicate badge custom model data: " + modelData);
                        }
                        try {
                            entries.add(new Entry(id, name, desc, modelData));
                        } catch (IllegalArgumentException invalid) {
                            throw new DecoderException("invalid badge definition entry", invalid);
                        }
                        // Checked after each entry, so decoding stops at the first entry that
                        // pushes the consumed bytes past the budget.
                        if (buf.readerIndex() - start > MAX_ENCODED_BYTES) {
                            throw new DecoderException("badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
                        }
                    }
                    // The constructor runs its uniqueness and estimated-size checks again on the
                    // collected entries.
                    return new BadgeDefinitionSyncPacket(entries);
                }

                @Override public void encode(FriendlyByteBuf buf, BadgeDefinitionSyncPacket packet) {
                    // Checked before any byte is written, so an oversized snapshot leaves the
                    // buffer untouched.
                    if (encodedBytes(packet.definitions()) > MAX_ENCODED_BYTES) {
                        throw new EncoderException("badge definition snapshot exceeds " + MAX_ENCODED_BYTES + " bytes");
                    }
                    buf.writeVarInt(packet.definitions().size());
                    for (Entry entry : packet.definitions()) {
                        // Each entry is written as id string, display name, description flag with
                        // optional text, then model data as a VarInt, which is the order decode
                        // reads them.
                        buf.writeUtf(entry.id().toString(), MAX_ID_LENGTH);
                        buf.writeUtf(entry.displayName(), BadgeDefinition.MAX_DISPLAY_NAME_LENGTH);
                        buf.writeBoolean(entry.description().isPresent());
                        entry.description().ifPresent(value -> buf.writeUtf(value,
                                BadgeDefinition.MAX_DESCRIPTION_LENGTH));
                        buf.writeVarInt(entry.customModelData());
                    }
                }
            };

    public static BadgeDefinitionSyncPacket current() {
        // Entries follow the iteration order of the registry map's values.
        return new BadgeDefinitionSyncPacket(BadgeDefinitionRegistry.all().values().stream()
                .map(Entry::from).toList());
    }

    public static void sendToPlayer(ServerPlayer player) {
        Services.network().sendToPlayer(player, current());
    }

    public static void broadcast(MinecraftServer server) {
        // One packet is built and shared by every recipient rather than rebuilding the snapshot
        // for each player.
        BadgeDefinitionSyncPacket packet = current();
        server.getPlayerList().getPlayers()
                .forEach(player -> Services.network().sendToPlayer(player, packet));
    }

    /**
     * Estimates the snapshot size as the UTF-8 bytes of id, name and description plus a flat 16
     * bytes (Integer.BYTES * 4) per entry; an id of 20 bytes, a name of 10 bytes and no
     * description count as 20 + 10 + 0 + 16 = 46.
     */
    private static int encodedBytes(List<Entry> entries) {
        return entries.stream()
                .mapToInt(entry -> utf8(entry.id().toString())
                        + utf8(entry.displayName())
                        + entry.description().map(BadgeDefinitionSyncPacket::utf8).orElse(0)
                        + Integer.BYTES * 4)
                .sum();
    }

    private static int utf8(String value) {
        // Counts UTF-8 bytes rather than characters, so a non-ASCII character adds more than one.
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static ResourceLocation parseId(String raw) {
        // tryParse returns null for a malformed location instead of throwing, hence the explicit
        // check.
        ResourceLocation id = ResourceLocation.tryParse(raw);
        if (id == null) {
            throw new DecoderException("invalid resource location: " + raw);
        }
        return id;
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
