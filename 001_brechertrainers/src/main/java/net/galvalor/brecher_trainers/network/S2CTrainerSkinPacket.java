/*
 * Serializes a trainer entity's complete skin state for the client: the entity id, a revision
 * counter and the resolution status, then three optional sections (skin spec, local texture key,
 * signed profile property), each preceded by a presence boolean. Decode reads the stream by
 * position, so encode and decode must keep the same field order and the same length caps. On
 * decode, the provider id must name a built-in provider, and the input is parsed again by that
 * provider, so the client builds the spec from its own parse. An unknown provider or a UUID
 * mismatch throws IllegalArgumentException, and that rejects the packet.
 */
package net.galvalor.brecher_trainers.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.galvalor.brecher_trainers.skin.ResolutionStatus;
import net.galvalor.brecher_trainers.skin.SignedProfileProperty;
import net.galvalor.brecher_trainers.skin.SkinProviderRegistry;
import net.galvalor.brecher_trainers.skin.SkinSpec;
import net.galvalor.brecher_trainers.skin.TrainerSkinData;

/**
 * Server-to-client packet carrying an entity's complete current trainer skin state.
 * <p>
 * Contains a parsed skin spec, the entity's current resolution status, the locally
 * resolved texture key and the signed profile property. This is a full snapshot,
 * not an incremental delta.
 */
public record S2CTrainerSkinPacket(
        int entityId,
        TrainerSkinData skinData
) implements CustomPacketPayload {

    /**
     * Length cap for the provider id string on both write and read; a longer id makes writeUtf or
     * readUtf throw.
     */
    private static final int MAX_PROVIDER_ID_LENGTH = 128;

    public static final Type<S2CTrainerSkinPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("brecher_trainers", "trainer_skin_sync"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second; both delegate to the static
     * methods below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CTrainerSkinPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> encode(buf, packet),
            S2CTrainerSkinPacket::decode);

    private static void encode(RegistryFriendlyByteBuf buf, S2CTrainerSkinPacket packet) {
        TrainerSkinData data = packet.skinData();
        buf.writeInt(packet.entityId());
        // Revision is written as a variable-length long, so small counters take fewer bytes than a
        // fixed eight.
        buf.writeVarLong(data.revision());

        // Status
        buf.writeEnum(data.status());

        // Spec (nullable)
        buf.writeBoolean(data.spec() != null);
        if (data.spec() != null) {
            // The provider id travels as its string form; decode parses it back with tryParse and
            // rejects ids that are not built in.
            buf.writeUtf(data.spec().providerId().toString(), MAX_PROVIDER_ID_LENGTH);
            buf.writeUtf(data.spec().inputValue(), SkinSpec.MAX_INPUT_LENGTH);
            // The canonical UUID has its own presence flag nested inside the spec section, so a
            // spec without a UUID costs one extra byte instead of sixteen.
            buf.writeBoolean(data.spec().canonicalUuid() != null);
            if (data.spec().canonicalUuid() != null) {
                buf.writeUUID(data.spec().canonicalUuid());
            }
        }

        // Local texture key (nullable)
        buf.writeBoolean(data.localTextureKey() != null);
        if (data.localTextureKey() != null) {
            // The cap of 256 must match the readUtf(256) in decode, or valid keys could be
            // rejected on the client.
            buf.writeUtf(data.localTextureKey(), 256);
        }

        // Profile property (nullable)
        buf.writeBoolean(data.profileProperty() != null);
        if (data.profileProperty() != null) {
            // Decode reads the property value and signature with the same caps.
            buf.writeUtf(data.profileProperty().value(), SignedProfileProperty.MAX_VALUE_LENGTH);
            buf.writeUtf(data.profileProperty().signature(),
                    SignedProfileProperty.MAX_SIGNATURE_LENGTH);
        }
    }

    private static S2CTrainerSkinPacket decode(RegistryFriendlyByteBuf buf) {
        int entityId = buf.readInt();
        // Reads must follow the write order exactly: int id, varlong revision, enum status, then
        // the three flagged sections.
        long revision = buf.readVarLong();

        // Status
        ResolutionStatus status = buf.readEnum(ResolutionStatus.class);

        // Spec
        SkinSpec spec = null;
        if (buf.readBoolean()) {
            // tryParse returns null for a malformed id, so malformed and unregistered ids both
            // reach the same throw.
            ResourceLocation providerId = ResourceLocation.tryParse(buf.readUtf(MAX_PROVIDER_ID_LENGTH));
            if (providerId == null || !SkinProviderRegistry.builtIns().contains(providerId)) {
                throw new IllegalArgumentException("Unknown trainer skin provider: " + providerId);
            }
            String inputValue = buf.readUtf(SkinSpec.MAX_INPUT_LENGTH);
            UUID canonicalUuid = buf.readBoolean() ? buf.readUUID() : null;
            // Received canonical data must match the provider's parsed result.
            SkinSpec parsed = SkinProviderRegistry.builtIns().require(providerId).parse(inputValue);
            // Only the MOJANG_UUID provider has its received UUID checked against the parse. For
            // example, if the input parses to UUID A and B arrives, decoding throws; if no UUID
            // arrives, A is used. Other providers keep whatever UUID was sent.
            if (providerId.equals(SkinProviderRegistry.MOJANG_UUID)
                    && canonicalUuid != null
                    && !canonicalUuid.equals(parsed.canonicalUuid())) {
                throw new IllegalArgumentException("Trainer skin UUID input/canonical mismatch");
            }
            // The spec takes the parser's input value rather than the raw string, and prefers the
            // received UUID, falling back to the parsed one.
            spec = new SkinSpec(providerId, parsed.inputValue(), canonicalUuid != null ? canonicalUuid : parsed.canonicalUuid());
        }

        // Local texture key
        String localTextureKey = buf.readBoolean() ? buf.readUtf(256) : null;

        // Profile property
        SignedProfileProperty profileProperty = null;
        if (buf.readBoolean()) {
            // Java evaluates constructor arguments left to right, so the value is read before the
            // signature, which matches the write order.
            profileProperty = new SignedProfileProperty(
                    buf.readUtf(SignedProfileProperty.MAX_VALUE_LENGTH),
                    buf.readUtf(SignedProfileProperty.MAX_SIGNATURE_LENGTH));
        }

        // TrainerSkinData takes its arguments in a different order from the wire order (spec
        // first, then status and revision), so each argument must be matched to the right local
        // variable.
        return new S2CTrainerSkinPacket(entityId, new TrainerSkinData(
                spec,
                status,
                revision,
                localTextureKey,
                profileProperty
        ));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
