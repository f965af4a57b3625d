/*
 * Carries the whole league catalog as one network payload. The constructor copies and validates
 * the list. STREAM_CODEC writes the count, then each definition's id, display name, category and
 * retired flag, and decode reads them back in that same order. Because decode goes through the
 * same constructor, a received catalog meets the same validation as a sent one.
 */
package net.galvalor.brecher_trainers.network;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.galvalor.brecher_trainers.api.LeagueType;
import net.galvalor.brecher_trainers.league.LeagueCatalog;
import net.galvalor.brecher_trainers.league.LeagueDefinition;

public record LeagueCatalogSyncPacket(List<LeagueDefinition> definitions) implements class_8710 {
    public static final class_8710.class_9154<LeagueCatalogSyncPacket> TYPE = new class_8710.class_9154<>(
            class_2960.method_60655("brecher_trainers", "league_catalog_sync")
    );

    /**
     * List.copyOf gives an unmodifiable snapshot and throws NullPointerException for a null list
     * or a null entry, so later changes to the caller's list never reach the packet; validation
     * runs on the copy.
     */
    public LeagueCatalogSyncPacket {
        definitions = List.copyOf(definitions);
        LeagueCatalog.validate(definitions);
    }

    public static final class_9139<class_2540, LeagueCatalogSyncPacket> STREAM_CODEC = new class_9139<class_2540, LeagueCatalogSyncPacket>() {
        @Override
        public LeagueCatalogSyncPacket decode(class_2540 buf) {
            try {
                int count = buf.method_10816();
                // Bounds are inclusive: 2 or 64 entries decode, while 1 or 65 fail before any
                // entry is read.
                if (count < 2 || count > 64) throw new IllegalArgumentException("Invalid league count");
                var definitions = new ArrayList<LeagueDefinition>(count);
                for (int i = 0; i < count; i++) {
                    definitions.add(new LeagueDefinition(
                            class_2960.method_60654(buf.method_10800(128)),
                            buf.method_10800(48), buf.method_10818(LeagueType.class), buf.readBoolean()));
                }
                return new LeagueCatalogSyncPacket(definitions);
            } catch (RuntimeException invalid) {
                // Any runtime failure in decode, including the count check, identifier parsing and
                // validation in the constructor, surfaces as one DecoderException with the cause
                // attached.
                throw new DecoderException("Invalid league catalog", invalid);
            }
        }

        @Override
        public void encode(class_2540 buf, LeagueCatalogSyncPacket packet) {
            buf.method_10804(packet.definitions.size());
            for (LeagueDefinition definition : packet.definitions) {
                // The caps 128 and 48 mirror the limits decode reads these strings with.
                buf.method_10788(definition.id().toString(), 128);
                buf.method_10788(definition.displayName(), 48);
                buf.method_10817(definition.category());
                buf.method_52964(definition.retired());
            }
        }
    };

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
