package net.galvalor.brecher_trainers.host.fabric;

import net.fabricmc.loader.api.FabricLoader;
import standin.host.console.Console;
import standin.host.fabric.FabricHostMain;
import standin.host.game.Game;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.StreamSupport;

/** The Fabric host's console, and a gym built through it: its owner's lines, then a challenger's; what the game printed. */
public final class GymConsole {
    /** Owner builds: controller, two trainer spawners and a leader spawner, linked, each saving the party held then; registers it. */
    static final List<String> BUILD = List.of(
        "join Owner", "pokemon clear",
        "pokemon charmander 35", "pokemon squirtle 35", "pokemon bulbasaur 35", "pokemon pikachu 35",
        "place brecher_trainers:gym_controller 0 64 5",
        "place brecher_trainers:gym_trainer_spawner 4 64 0",
        "place brecher_trainers:gym_trainer_spawner 4 64 3",
        "place brecher_trainers:gym_leader_spawner -4 64 0",
        "give brecher_trainers:gym_linker", "hold brecher_trainers:gym_linker",
        "sneak on", "use 4 64 0", "use 4 64 3", "use -4 64 0", "sneak off", "use 0 64 5",
        "hold 1", "use 4 64 0",
        "pokemon clear", "pokemon geodude 36", "pokemon onix 36", "pokemon vulpix 35", "pokemon psyduck 35", "use 4 64 3",
        "pokemon oddish 40", "use -4 64 0",
        "/gym register Rock Gym",
        "leave");

    final Game game;
    final Console console;
    final List<String> printed = new CopyOnWriteArrayList<>();

    public GymConsole(Path runDir) {
        FabricHostMain host = FabricHostMain.boot(runDir, printed::add);
        game = host.newGame(runDir, printed::add);
        game.startServer();
        console = host.console(game);
    }

    /** Runs the lines; returns what they printed. */
    public List<String> run(String... lines) { return run(Arrays.asList(lines)); }

    public List<String> run(List<String> lines) {
        int from = printed.size();
        lines.forEach(console::execute);
        return new ArrayList<>(printed.subList(from, printed.size()));
    }

    /** The gym is built (Cobblemon's parties are kept with the world, so each starts empty), its runs pay even when fast (league.yaml's fast-clear thresholds 0, /league reload), and Challenger joins with a Pikachu. */
    public List<String> buildGymAndJoin() {
        Path league = FabricLoader.getInstance().getConfigDir().resolve("brecher_trainers/league.yaml");
        try {
            Files.writeString(league, Files.readString(league)
                .replaceAll("(?m)^(speed_clear|low_quality)_threshold_seconds: \\d+", "$1_threshold_seconds: 0"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> out = run(BUILD);
        out.addAll(run("join Challenger", "/league reload", "pokemon clear", "pokemon pikachu 40"));
        return out;
    }

    /** Challenger spawns the trainer of a spawner and right-clicks it (the trainer is the newest entity); the battle starts on the next tick. */
    public List<String> challenge(String spawnerPos) {
        List<String> out = run("use " + spawnerPos);
        int trainer = StreamSupport.stream(game.player().serverLevel().getAllEntities().spliterator(), false).mapToInt(e -> e.getId()).max().orElseThrow();
        out.addAll(run("useentity " + trainer, "tick 1"));
        return out;
    }
}
