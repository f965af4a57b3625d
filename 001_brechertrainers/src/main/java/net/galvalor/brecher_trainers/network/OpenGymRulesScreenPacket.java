/*
 * Carries what the client needs to show a gym's rules screen: the controller position, a copy of
 * the gym config as NBT, ownership and eligibility flags, server-written requirement lines and a
 * trainer preview. The compact constructor normalises and validates every field, so packets built
 * by create on the server and packets rebuilt by decode on the client meet the same limits. decode
 * turns a validation failure into a DecoderException. The NBT is copied on the way in and on the
 * way out, so no caller shares a mutable tag with the packet.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.config.GymBattleConfig;

/**
 * S2C packet to open the gym rules screen for a player.
 *
 * @param blockPos The controller block position
 * @param configNbt The controller's gym battle configuration
 * @param isOwner Whether the local player owns this gym
 * @param isEligible Whether the local player satisfies the initial challenge requirements
 * @param eligibilityMessages Server-authored blockers and requirements
 * @param trainerName Server-authored trainer name
 * @param teamPreview Server-authored trainer team preview
 */
public record OpenGymRulesScreenPacket(
    BlockPos blockPos,
    CompoundTag configNbt,
    boolean isOwner,
    boolean isEligible,
    List<String> eligibilityMessages,
    String trainerName,
    List<TeamPreviewEntry> teamPreview
) implements CustomPacketPayload {

    /**
     * These limits are enforced both by the constructor and by the string and list codecs, so an
     * oversized value is refused when built on the server and when read on the client.
     */
    public static final int MAX_ELIGIBILITY_MESSAGES = 16;
    public static final int MAX_ELIGIBILITY_MESSAGE_LENGTH = 512;
    public static final int MAX_TRAINER_NAME_LENGTH = 128;
    public static final int MAX_TEAM_PREVIEW_ENTRIES = 6;
    public static final int MAX_SPECIES_ID_LENGTH = 128;

    /**
     * A null blockPos, configNbt or trainerName throws NullPointerException, while a null list
     * becomes empty. Checks below run on the copies, so what is validated is exactly what is
     * stored and sent.
     */
    public OpenGymRulesScreenPacket {
        Objects.requireNonNull(blockPos, "blockPos");
        configNbt = Objects.requireNonNull(configNbt, "configNbt").copy();
        eligibilityMessages = eligibilityMessages != null ? List.copyOf(eligibilityMessages) : List.of();
        trainerName = Objects.requireNonNull(trainerName, "trainerName");
        teamPreview = teamPreview != null ? List.copyOf(teamPreview) : List.of();
        if (eligibilityMessages.size() > MAX_ELIGIBILITY_MESSAGES) {
            throw new IllegalArgumentException("Eligibility message count exceeds " + MAX_ELIGIBILITY_MESSAGES);
        }
        for (String message : eligibilityMessages) {
            if (message == null || message.length() > MAX_ELIGIBILITY_MESSAGE_LENGTH) {
                throw new IllegalArgumentException("Eligibility message is null or exceeds "
                    + MAX_ELIGIBILITY_MESSAGE_LENGTH + " characters");
            }
        }
        if (trainerName.length() > MAX_TRAINER_NAME_LENGTH) {
            throw new IllegalArgumentException("Trainer name exceeds " + MAX_TRAINER_NAME_LENGTH + " characters");
        }
        if (teamPreview.size() > MAX_TEAM_PREVIEW_ENTRIES) {
            throw new IllegalArgumentException("Team preview count exceeds " + MAX_TEAM_PREVIEW_ENTRIES);
        }
    }

    /**
     * Defensive representation of one trainer team member.
     */
    public record TeamPreviewEntry(String speciesId, int level) {
        /**
         * Rejects a blank or over-long id, one ResourceLocation.tryParse cannot parse (such as
         * example:Name, with its uppercase letter), and a level outside 1 to 100.
         */
        public TeamPreviewEntry {
            Objects.requireNonNull(speciesId, "speciesId");
            if (speciesId.isBlank() || speciesId.length() > MAX_SPECIES_ID_LENGTH) {
                throw new IllegalArgumentException("Species ID must be 1-" + MAX_SPECIES_ID_LENGTH
                    + " characters");
            }
            if (ResourceLocation.tryParse(speciesId) == null) {
                throw new IllegalArgumentException("Species ID must be a lowercase resource identifier");
            }
            if (level < 1 || level > 100) {
                throw new IllegalArgumentException("Team preview level must be 1-100");
            }
        }

        /**
         * Writes the species id as a length-capped UTF-8 string, then the level as a VarInt;
         * decoding calls the constructor, so every entry read is validated.
         */
        public static final StreamCodec<ByteBuf, TeamPreviewEntry> STREAM_CODEC =
            StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_SPECIES_ID_LENGTH), TeamPreviewEntry::speciesId,
                ByteBufCodecs.VAR_INT, TeamPreviewEntry::level,
                TeamPreviewEntry::new
            );
    }

    public static final Type<OpenGymRulesScreenPacket> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("brecher_trainers", "open_gym_rules_screen"));

    /**
     * Write order must match the argument order in decode exactly, or the client would read one
     * field's bytes as another.
     */
    private static void encode(ByteBuf buffer, OpenGymRulesScreenPacket packet) {
        BlockPos.STREAM_CODEC.encode(buffer, packet.blockPos);
        ByteBufCodecs.COMPOUND_TAG.encode(buffer, packet.configNbt);
        ByteBufCodecs.BOOL.encode(buffer, packet.isOwner);
        ByteBufCodecs.BOOL.encode(buffer, packet.isEligible);
        STRING_LIST_CODEC.encode(buffer, packet.eligibilityMessages);
        TRAINER_NAME_CODEC.encode(buffer, packet.trainerName);
        TEAM_LIST_CODEC.encode(buffer, packet.teamPreview);
    }

    private static OpenGymRulesScreenPacket decode(ByteBuf buffer) {
        try {
            // Java evaluates these arguments left to right, so the reads happen in the order
            // encode writes them.
            return new OpenGymRulesScreenPacket(
                BlockPos.STREAM_CODEC.decode(buffer),
                ByteBufCodecs.COMPOUND_TAG.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                ByteBufCodecs.BOOL.decode(buffer),
                STRING_LIST_CODEC.decode(buffer),
                TRAINER_NAME_CODEC.decode(buffer),
                TEAM_LIST_CODEC.decode(buffer)
            );
        } catch (IllegalArgumentException invalid) {
            // Only constructor validation failures, including those from TeamPreviewEntry, are
            // wrapped here; other exceptions propagate unchanged.
            throw new DecoderException("Invalid gym rules screen payload", invalid);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** Returns an isolated copy; callers must not mutate the payload NBT in place. */
    public CompoundTag configNbt() {
        // Overrides the record accessor so each call returns a fresh copy, at the cost of one copy
        // per call.
        return configNbt.copy();
    }

    /**
     * Creates a packet from server state.
     *
     * @param pos Controller position
     * @param config Gym configuration
     * @param isOwner Whether the player owns this gym
     * @param isEligible Whether the player satisfies initial challenge requirements
     * @param eligibilityMessages Server-authored blocker/requirement lines
     * @param trainerName Trainer preview name
     * @param teamPreview Trainer preview team
     */
    public static OpenGymRulesScreenPacket create(
        BlockPos pos,
        GymBattleConfig config,
        boolean isOwner,
        boolean isEligible,
        List<String> eligibilityMessages,
        String trainerName,
        List<TeamPreviewEntry> teamPreview
    ) {
        // A null message list or team becomes empty and a null trainer name becomes an empty
        // string, which passes the length check; oversized inputs still throw
        // IllegalArgumentException here on the server.
        return new OpenGymRulesScreenPacket(
            pos,
            config.toNbt(),
            isOwner,
            isEligible,
            eligibilityMessages != null ? eligibilityMessages : new ArrayList<>(),
            trainerName != null ? trainerName : "",
            teamPreview != null ? teamPreview : List.of()
        );
    }

    /**
     * The list cap bounds how many strings are read and the string cap bounds each one, matching
     * the constructor's limits.
     */
    private static final StreamCodec<ByteBuf, List<String>> STRING_LIST_CODEC =
        ByteBufCodecs.stringUtf8(MAX_ELIGIBILITY_MESSAGE_LENGTH)
            .apply(ByteBufCodecs.list(MAX_ELIGIBILITY_MESSAGES));

    private static final StreamCodec<ByteBuf, List<TeamPreviewEntry>> TEAM_LIST_CODEC =
        TeamPreviewEntry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_TEAM_PREVIEW_ENTRIES));

    private static final StreamCodec<ByteBuf, String> TRAINER_NAME_CODEC =
        ByteBufCodecs.stringUtf8(MAX_TRAINER_NAME_LENGTH);

    /**
     * The method references use the codecs above only when a packet is encoded or decoded, so
     * their declaration order does not matter.
     */
    public static final StreamCodec<ByteBuf, OpenGymRulesScreenPacket> STREAM_CODEC = StreamCodec.of(
        OpenGymRulesScreenPacket::encode,
        OpenGymRulesScreenPacket::decode
    );
}
