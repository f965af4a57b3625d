package net.galvalor.brecher_trainers.host.fabric;

import standin.host.mixin.MixinRuntime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The Fabric host as run-fabric.sh starts it: booted through the Mixin runtime (so the mod's mixins, e.g. the text
 * display accessors, apply), with a console fed lines. Its classes live in the transforming loader, so a test only
 * talks to it in console lines and reads back what it printed.
 */
final class MixinConsole {
    private final Object console;
    private final Method execute;
    private final List<String> printed = new CopyOnWriteArrayList<>();

    MixinConsole(Path runDir) {
        try {
            ClassLoader loader = MixinRuntime.createLoader(MixinRuntime.Side.CLIENT, List.of("brecher_trainers.mixins.json"));
            Class<?> main = Class.forName("standin.host.fabric.FabricHostMain", true, loader);
            Consumer<String> out = printed::add;
            Object host = main.getMethod("boot", Path.class, Consumer.class).invoke(null, runDir, out);
            Object game = main.getMethod("newGame", Path.class, Consumer.class).invoke(host, runDir, out);
            game.getClass().getMethod("startServer").invoke(game);
            console = main.getMethod("console", game.getClass()).invoke(host, game);
            execute = console.getClass().getMethod("execute", String.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The Fabric host did not boot", e instanceof InvocationTargetException i ? i.getCause() : e);
        }
    }

    /** Runs the lines and returns what they printed. */
    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            int from = printed.size();
            try {
                execute.invoke(console, line);
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(line + " threw", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            out.addAll(printed.subList(from, printed.size()));
        }
        return out;
    }

    /** Runs the lines and returns the last line they printed that starts with prefix (or "" if none). */
    String last(String prefix, String... lines) {
        List<String> out = run(lines);
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).startsWith(prefix)) return out.get(i);
        return "";
    }
}
