// Host part: FML's scan of a mod file: reads every class's annotations with ASM (no class is loaded) to find @Mod entry classes, @EventBusSubscriber classes, @GameTestHolder classes and (for Jade) @WailaPlugin classes.
package standin.host.neoforge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

final class ModScanner {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String GAME_TEST_HOLDER = "Lnet/neoforged/neoforge/gametest/GameTestHolder;";
    private static final String WAILA_PLUGIN = "Lsnownee/jade/api/WailaPlugin;";

    record ModClass(String className, String modId) {
    }

    /** A Jade plugin class and the mod it needs (the annotation's value; empty: none). */
    record WailaPluginClass(String className, String requiredModId) {
    }

    record Subscriber(String className, String modId, Set<Dist> sides, EventBusSubscriber.Bus bus) {
    }

    final List<ModClass> mods = new ArrayList<>();
    final List<Subscriber> subscribers = new ArrayList<>();
    /** The @GameTestHolder classes. */
    final List<String> gameTestHolders = new ArrayList<>();
    final List<WailaPluginClass> wailaPlugins = new ArrayList<>();

    static ModScanner scan(Path modRoot) throws IOException {
        ModScanner scanner = new ModScanner();
        if (Files.isDirectory(modRoot)) {
            try (Stream<Path> files = Files.walk(modRoot)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    try (InputStream in = Files.newInputStream(file)) {
                        scanner.read(in);
                    }
                }
            }
        } else {
            try (JarFile jar = new JarFile(modRoot.toFile())) {
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        scanner.read(in);
                    }
                }
            }
        }
        return scanner;
    }

    private void read(InputStream in) throws IOException {
        ClassReader reader = new ClassReader(in);
        String className = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MOD.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) mods.add(new ModClass(className, (String) value));
                        }
                    };
                }
                if (GAME_TEST_HOLDER.equals(descriptor)) gameTestHolders.add(className);
                if (WAILA_PLUGIN.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        String modId = "";

                        @Override
                        public void visit(String name, Object value) {
                            if ("value".equals(name)) modId = (String) value;
                        }

                        @Override
                        public void visitEnd() { wailaPlugins.add(new WailaPluginClass(className, modId)); }
                    };
                }
                if (SUBSCRIBER.equals(descriptor)) {
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        String modId = "";
                        Set<Dist> sides = EnumSet.allOf(Dist.class);
                        EventBusSubscriber.Bus bus = EventBusSubscriber.Bus.GAME;

                        @Override
                        public void visit(String name, Object value) {
                            if ("modid".equals(name)) modId = (String) value;
                        }

                        @Override
                        public void visitEnum(String name, String desc, String value) {
                            if ("bus".equals(name)) bus = EventBusSubscriber.Bus.valueOf(value);
                        }

                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            if (!"value".equals(name)) return null;
                            sides = EnumSet.noneOf(Dist.class);
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visitEnum(String n, String desc, String value) { sides.add(Dist.valueOf(value)); }
                            };
                        }

                        @Override
                        public void visitEnd() { subscribers.add(new Subscriber(className, modId, sides, bus)); }
                    };
                }
                // Only annotations on the class itself are read: no visitField or visitMethod is
                // overridden, whereas FML's scan also records the annotations of fields and
                // methods in its scan data.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
