/*
 * Builds one gym through a single console for the whole class, links and stocks a reward dispenser
 * and an anchor as Owner, then has Challenger beat the three spawners it challenges. Lines printed
 * during that setup are gathered in played, so tests can look for messages that appeared while
 * building and beating. Every test then drives the same console and world, so a claim or a
 * teleport made by one test stays in place for the others.
 */
package net.galvalor.brecher_trainers.host.fabric;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What a completed gym gives, in the Fabric host's console: the reward dispenser's claim, the anchor's paid teleport, the reset countdown, the badge. */
class GymRewardsHostTest {
    @TempDir
    static Path runDir;
    static MixinConsole console;
    static final List<String> played = new ArrayList<>();

    /** GymConsole's gym, plus a dispenser linked with a new gym linker (the owner keeps the first in slot 0) and stocked with three sets from the owner's hotbar (menu slots 59-61) and an anchor; Challenger (no op) beats it. */
    @BeforeAll
    static void buildAndBeat() throws IOException {
        console = new MixinConsole(runDir);
        Path league = runDir.resolve("config/brecher_trainers/league.yaml");
        // Sets both thresholds to 0 before the gym is built; (?m) makes ^ match at each line start
        // and $1 keeps whichever key matched, e.g. "speed_clear_threshold_seconds: 30" becomes
        // "speed_clear_threshold_seconds: 0".
        Files.writeString(league, Files.readString(league).replaceAll("(?m)^(speed_clear|low_quality)_threshold_seconds: \\d+", "$1_threshold_seconds: 0"));
        console.run(GymConsole.BUILD.toArray(String[]::new));
        // Every line Owner's session prints goes into played, which is where the dispenser test
        // later finds the "Linked 1 sources" actionbar.
        played.addAll(console.run("join Owner", "/league reload", "place brecher_trainers:gym_reward_dispenser 2 64 2", "place brecher_trainers:gym_anchor 6 64 6",
            "give brecher_trainers:gym_linker", "hold 1", "sneak on", "use 4 64 0", "sneak off", "use 2 64 2",
            "give minecraft:diamond 5", "give minecraft:emerald 3", "give minecraft:paper 2", "hold 8", "use 2 64 2", "tick",
            "click 59 shift", "click 60", "click 9", "click 61", "click 18", "tick", "press 0", "leave"));
        // Challenger is deopped and given exactly one party member, a level 40 Pikachu, before any
        // battle starts.
        console.run("join Challenger", "deop Challenger", "pokemon clear", "pokemon pikachu 40");
        played.addAll(challenge("4 64 0"));
        played.addAll(challenge("4 64 3"));
        // The spawner at -4 64 0 is powered before it is challenged.
        console.run("power -4 64 0");
        played.addAll(challenge("-4 64 0"));
        // Extra ticks after the last win, so that completion has played out before any test reads
        // state.
        played.addAll(console.run("tick 5"));
    }

    /** Spawns a spawner's trainer, right-clicks it (the newest entity) and wins. */
    private static List<String> challenge(String spawner) {
        List<String> out = console.run("use " + spawner, "entities");
        // The last line printed by "entities" is taken as the newest entity, and its second
        // space-separated token as the id passed to useentity.
        String trainer = out.get(out.size() - 1).split(" ")[1];
        out.addAll(console.run("useentity " + trainer, "tick 1", "battle win"));
        return out;
    }

    @Test
    void theBeatenSpawnerFillsTheDispenserWhoseClaimPaysOnce() {
        String dispenser = console.last("[host]", "block 2 64 2");
        assertTrue(played.contains("[actionbar] Linked 1 sources to the reward dispenser") && dispenser.contains("state=AVAILABLE"), dispenser + played);
        List<String> out = console.run("use 2 64 2", "tick", "screen");
        assertTrue(out.contains("[screen] <Diamond>  Diamond  [1] Claim"), out::toString);
        // Shift-clicking slot 27 takes nothing, since that slot is empty.
        assertEquals("[host] click: slot 27 holds nothing, carrying nothing", console.last("[host]", "click 27 shift"));
        console.run("press 5", "tick 2");
        // After pressing 5 the dispenser is CLAIMED, and the emerald and paper sets are not paid
        // out.
        assertTrue(console.last("[host]", "block 2 64 2").contains("state=CLAIMED"), "the rest is declined");
        // Reopening and shift-clicking slot 28 is the second claim attempt; the inventory dump
        // then holds one diamond line and no emerald.
        out = console.run("use 2 64 2", "tick", "click 28 shift", "screen", "inventory", "press 0");
        assertTrue(out.contains("[screen] «PLAYER»  «CLAIMED»"), out::toString);
        assertEquals(1, out.stream().filter(l -> l.endsWith("minecraft:diamond")).count(), out::toString);
        assertTrue(out.stream().noneMatch(l -> l.endsWith("minecraft:emerald")), out::toString);
    }

    @Test
    void theAnchorLinkedToTheGymTeleportsForLpThenCoolsDown() {
        assertTrue(played.contains("[chat] Gym complete! You earned 200 LP at Rock Gym."), played::toString);
        List<String> out = console.run("use 6 64 6", "entities");
        // Challenger earned 200 LP, so one teleport at 10 LP leaves 190.
        assertTrue(out.containsAll(List.of("[actionbar] Spent 10 LP (190 LP left)", "[chat] Welcome to Rock Gym! (-10 LP)")), out::toString);
        // The player lands at 6, 65, 6, one block above the anchor.
        assertTrue(out.stream().anyMatch(l -> l.endsWith("\"Challenger\" at 6, 65, 6")), out::toString);
        // A second use straight after the teleport is refused while the cooldown lasts.
        assertTrue(console.last("[chat]", "use 6 64 6").startsWith("[chat] Teleport on cooldown: "));
    }

    @Test
    void theCompletedControllerShowsItsResetCountdownAndTheBadgeItsStamp() {
        assertTrue(console.last("[host]", "block 0 64 5").contains("gym_state=COMPLETED"));
        List<String> entities = console.run("entities");
        // The entity dump shows a text display two blocks above the controller at 0 64 5.
        assertTrue(entities.stream().anyMatch(l -> l.endsWith(" minecraft:text_display \"Text Display\" at 0, 66, 5")), "the countdown floats above the controller: " + entities);
        List<String> tooltip = console.run("hold brecher_trainers:gym_badge", "tooltip");
        assertTrue(tooltip.containsAll(List.of("[tooltip] Frontier Badge", "[tooltip] Gym: Rock Gym", "[tooltip] Earned by Challenger")), tooltip::toString);
    }
}
