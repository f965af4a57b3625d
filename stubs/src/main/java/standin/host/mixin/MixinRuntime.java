// Stand-in for the mixin bootstrap that Fabric Loader / FML perform: start sponge-mixin once, add the mod's configs, and hand back a class loader that applies them as classes load.
package standin.host.mixin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * What a host calls, once per JVM:
 * <pre>
 *   // the host's launcher class only does this; everything else lives in the real main
 *   MixinRuntime.launch(MixinRuntime.Side.SERVER, List.of("brecher_trainers.mixins.json"), "standin.host.x.RealMain", args);
 *   // or, to drive it yourself:
 *   ClassLoader loader = MixinRuntime.createLoader(MixinRuntime.Side.CLIENT, List.of("brecher_trainers.mixins.json"));
 *   Class.forName("standin.host.x.RealMain", true, loader) ...
 *   MixinRuntime.audit(); // optional: load every mixin target now, failing if any mixin does not apply
 * </pre>
 * The loader reads the classes of the classpath itself (child-first), passes each through Mixin's
 * transformer and defines it; only the libraries in {@link TransformingClassLoader#PARENT_ONLY}
 * come from the parent. It is also made the thread's context class loader. A config that cannot be
 * read, or a required mixin that does not apply, throws instead of being skipped.
 */
public final class MixinRuntime {
    /** Which side the environment says it is: picks a config's "client" or "server" list besides "mixins". */
    public enum Side { CLIENT, SERVER }

    private static TransformingClassLoader loader;
    private static Side side;

    private MixinRuntime() {}

    /**
     * Starts Mixin (first call only), adds the configs (classpath resource names) and returns the
     * transforming loader. Later calls may add more configs but must name the same side.
     */
    public static synchronized ClassLoader createLoader(Side side, List<String> configs) {
        if (loader == null) {
            MixinRuntime.side = side;
            loader = new TransformingClassLoader(classpath(), MixinRuntime.class.getClassLoader());
            // Names our service outright: sponge-mixin's own service list (LaunchWrapper, ModLauncher)
            // breaks the ServiceLoader scan when its jar comes before ours on the classpath.
            if (System.getProperty("mixin.service") == null) {
                System.setProperty("mixin.service", HostMixinService.class.getName());
            }
            MixinBootstrap.init();
            addConfigs(configs);
            gotoPhase(MixinEnvironment.Phase.INIT);
            gotoPhase(MixinEnvironment.Phase.DEFAULT);
            loader.setTransformer(transformer());
        } else {
            if (side != MixinRuntime.side) {
                throw new IllegalStateException("Mixin already runs as " + MixinRuntime.side + " in this JVM; cannot switch to " + side);
            }
            addConfigs(configs);
        }
        selectConfigs();
        Thread.currentThread().setContextClassLoader(loader);
        return loader;
    }

    /** createLoader, then runs mainClass's public static main(String[]) loaded through it. */
    public static void launch(Side side, List<String> configs, String mainClass, String[] args) throws Throwable {
        ClassLoader classLoader = createLoader(side, configs);
        Method main = Class.forName(mainClass, false, classLoader).getMethod("main", String[].class);
        try {
            main.invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** Loads every class that a mixin targets and applies its mixins now; throws on the first that fails. */
    public static synchronized void audit() {
        if (loader == null) throw new IllegalStateException("Mixin is not started: call createLoader first");
        selectConfigs();
        transformer().audit(MixinEnvironment.getCurrentEnvironment());
    }

    // Mixin reads new configs and prepares their mixins on the next class it transforms; asking it
    // about one class does the same now, so a broken config fails here rather than mid-game.
    private static void selectConfigs() {
        transformer().couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinRuntime.class.getName());
    }

    private static IMixinTransformer transformer() {
        return ((HostMixinService) MixinService.getService()).transformer();
    }

    /** The side the host chose, as Mixin's side names ("CLIENT" / "SERVER"). */
    static String sideName() { return side == null ? null : side.name(); }

    static TransformingClassLoader loader() {
        if (loader == null) throw new IllegalStateException("Mixin is not started: call MixinRuntime.createLoader first");
        return loader;
    }

    private static void addConfigs(List<String> configs) {
        for (String config : configs) {
            if (loader.getResource(config) == null) {
                throw new IllegalStateException("Mixin config " + config + " is not on the classpath");
            }
            Mixins.addConfiguration(config);
            if (!registered(config)) {
                throw new IllegalStateException("Mixin config " + config + " could not be read (see the Mixin log above)");
            }
        }
    }

    private static boolean registered(String config) {
        for (Config c : Mixins.getConfigs()) {
            if (c.getName().equals(config)) return true;
        }
        return false;
    }

    // Fabric Loader and FML move the environment on the same way: the method is not public.
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method m = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            m.setAccessible(true);
            m.invoke(null, phase);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mixin could not enter phase " + phase, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not enter phase " + phase, e);
        }
    }

    // The URLs this class was loaded from: the launching loader's own if it has them (exec plugins,
    // test runners), else java.class.path. A jar's manifest Class-Path is followed by URLClassLoader.
    private static URL[] classpath() {
        if (MixinRuntime.class.getClassLoader() instanceof URLClassLoader ucl) {
            return ucl.getURLs();
        }
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            try {
                urls.add(new File(entry).getCanonicalFile().toURI().toURL());
            } catch (IOException e) {
                throw new IllegalStateException("Bad classpath entry " + entry, e);
            }
        }
        return urls.toArray(new URL[0]);
    }
}
