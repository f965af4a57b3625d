// Host part: NeoForge's game test registration (GameTestHooks.registerGametests): the @GameTestHolder classes and those named on RegisterGameTestsEvent, their @GameTest methods with NeoForge's template names.
package standin.host.neoforge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.GameTestHooks;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

import standin.host.game.GameTestRunner;

final class NeoForgeGameTests {
    private NeoForgeGameTests() {}

    /** The tests, if game tests are enabled in this launch (none otherwise, as NeoForge registers none). */
    static List<GameTestRunner.Test> register(NeoForgeModLoader loader, List<String> holderClasses, ClassLoader classLoader) {
        if (!GameTestHooks.isGametestEnabled()) return List.of();
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (String name : holderClasses) {
            try {
                classes.add(Class.forName(name, true, classLoader));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Game test holder " + name + " is gone", e);
            }
        }
        classes.addAll(loader.postToMods(new RegisterGameTestsEvent()).getHolders());
        List<GameTestRunner.Test> tests = new ArrayList<>();
        for (Class<?> type : classes) {
            tests.addAll(GameTestRunner.testsOf(type, method -> template(type, method), (instance, method, helper) -> method.invoke(instance, helper)));
        }
        return tests;
    }

    /** holder namespace:template, the template prefixed with the class name (lower case) unless @PrefixGameTestTemplate(false) says not to. */
    private static ResourceLocation template(Class<?> type, Method method) {
        String template = method.getAnnotation(GameTest.class).template();
        if (template.contains(":")) return ResourceLocation.parse(template);
        GameTestHolder holder = type.getAnnotation(GameTestHolder.class);
        String namespace = holder == null ? "minecraft" : holder.value();
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class) : type.getAnnotation(PrefixGameTestTemplate.class);
        String path = (prefix == null || prefix.value() ? type.getSimpleName().toLowerCase(java.util.Locale.ROOT) + "." : "") + template;
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
