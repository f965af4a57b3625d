package net.galvalor.brecher_trainers.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import net.galvalor.brecher_trainers.api.GymType;
import net.galvalor.brecher_trainers.league.GymWorld;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The mod's command trees on the server's dispatcher, run as typed by players. */
class CommandTreesTest {
    @TempDir
    Path dir;

    /** A player who keeps the chat lines sent to them. */
    private static final class ChattyPlayer extends ServerPlayer {
        final List<Component> chat = new ArrayList<>();

        ChattyPlayer(GymWorld world, String name) {
            super(world.server, world.level, new GameProfile(UUID.randomUUID(), name));
            world.level.addFreshEntity(this);
        }

        @Override
        public void sendSystemMessage(Component message) { chat.add(message); }

        /** Runs a line from this player's chat and returns what came back. */
        List<String> run(Commands commands, String line) {
            chat.clear();
            commands.performPrefixedCommand(createCommandSourceStack(), line);
            return chat.stream().map(Component::getString).toList();
        }

        boolean lastIsFailure() {
            return chat.getLast().getStyle().getColor().equals(TextColor.fromLegacyFormat(ChatFormatting.RED));
        }
    }

    @Test
    void playersRunTheirGymCommandsWhileAdminTreesStayHiddenAndAliasesReachTheVendorTree() throws Exception {
        GymWorld.config(dir);
        GymWorld world = new GymWorld();
        Commands commands = world.server.getCommands();
        CommandDispatcher<CommandSourceStack> dispatcher = commands.getDispatcher();
        GymCommands.register(dispatcher);
        VendorCommands.register(dispatcher);
        SkinCommands.register(dispatcher);
        LeagueCommands.register(dispatcher);
        TrainerCommands.register(dispatcher);

        ChattyPlayer owner = new ChattyPlayer(world, "Brock");
        world.gym(new BlockPos(10, 64, -3), GymType.UNREGISTERED, owner);
        List<String> lines = owner.run(commands, "/gym list");
        assertEquals("=== Your Gyms ===", lines.get(0));
        assertTrue(lines.get(1).endsWith("at 10, 64, -3"), lines.get(1));

        // A word no subcommand spells, and an admin tree a non-operator cannot see.
        assertEquals("Incorrect argument for command", owner.run(commands, "/gym frobnicate").getFirst());
        assertTrue(owner.lastIsFailure());
        assertEquals("Unknown or incomplete command", owner.run(commands, "/league tiers").getFirst());

        world.server.getPlayerList().op(owner.getGameProfile());
        assertEquals(List.of("Tiers are disabled (tier_count: 0 or league disabled)."), owner.run(commands, "/league tiers"));
        // @s resolves to the player, who is no trainer.
        assertEquals(List.of("Target is not a trainer entity."), owner.run(commands, "/brecher_trainers skins refresh @s"));

        // Both aliases lead into the vendor tree; the summon config is SNBT and its errors reach the player.
        assertEquals(List.of("The vendor config must be a compound tag, not TAG_List."),
            owner.run(commands, "/vendor summon 1 64 1 [1, 2]"));
        assertEquals(List.of("Unknown or empty vendor preset: nowhere"),
            owner.run(commands, "/brecher vendor summon ~ ~1 ~ {preset: \"nowhere\", wander: 3}"));
        assertTrue(owner.lastIsFailure());
    }
}
