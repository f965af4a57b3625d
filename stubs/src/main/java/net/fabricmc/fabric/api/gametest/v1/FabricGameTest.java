// Stand-in for Fabric API's FabricGameTest: a class of game tests named by a mod's fabric-gametest entrypoint; the runner calls each test through invokeTestMethod.
package net.fabricmc.fabric.api.gametest.v1;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.gametest.framework.GameTestHelper;

public interface FabricGameTest {
    /** Fabric API's own empty structure, the template most tests run in. */
    String EMPTY_STRUCTURE = "fabric-gametest-api-v1:empty";

    /** Runs one test method on this instance; a class may override this to wrap every test. */
    default void invokeTestMethod(GameTestHelper context, Method method) {
        try {
            method.invoke(this, context);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to invoke test method (" + method.getName() + ") in (" + method.getDeclaringClass().getCanonicalName() + ")", e);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtimeException) throw runtimeException;
            throw new RuntimeException(e.getCause());
        }
    }
}
