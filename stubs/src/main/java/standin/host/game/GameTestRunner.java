// Host part: what Minecraft's game test runner does with the registered tests (as /test runall does): each test in a fresh empty structure area of the overworld, ticked until it succeeds, fails or times out; prints each result and a summary.
package standin.host.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

public final class GameTestRunner {
    /** The first test's structure corner; each next test sits SPACING blocks further east, in chunks of its own. */
    private static final BlockPos FIRST_AREA = new BlockPos(4096, 100, 4096);
    private static final int SPACING = 32;

    /** A registered test: its name (class.method in lower case, as Minecraft names it), structure template, time limit and body. */
    public record Test(String name, ResourceLocation template, int timeoutTicks, boolean required, Consumer<GameTestHelper> body) {
    }

    public record Result(String name, boolean passed, String message) {
    }

    /** How a loader calls a test method: on instance (null for a static method) with the test's helper. */
    public interface Invoker {
        void invoke(Object instance, Method method, GameTestHelper helper) throws Throwable;
    }

    private GameTestRunner() {}

    /**
     * The tests of a class's @GameTest methods, as GameTestRegistry turns them into test functions:
     * each run gets a new instance of the class; template gives a method's template id.
     */
    public static List<Test> testsOf(Class<?> type, Function<Method, ResourceLocation> template, Invoker invoker) {
        List<Test> tests = new ArrayList<>();
        for (Method method : type.getDeclaredMethods()) {
            GameTest annotation = method.getAnnotation(GameTest.class);
            if (annotation == null) continue;
            String name = type.getSimpleName().toLowerCase(Locale.ROOT) + "." + method.getName().toLowerCase(Locale.ROOT);
            tests.add(new Test(name, template.apply(method), annotation.timeoutTicks(), annotation.required(), helper -> {
                try {
                    Object instance = Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance();
                    invoker.invoke(instance, method, helper);
                } catch (InvocationTargetException e) {
                    throw sneaky(e.getCause());
                } catch (Throwable t) {
                    throw sneaky(t);
                }
            }));
        }
        tests.sort(java.util.Comparator.comparing(Test::name));
        return tests;
    }

    /**
     * Runs the tests one after another on the running server of game, printing "PASS name" or
     * "FAIL name: message" for each and a summary. A template is looked up in the overworld's
     * structure manager, else in builtIn (templates a loader ships as resources); tests' templates
     * are taken as empty boxes of their size.
     */
    public static List<Result> run(Game game, List<Test> tests, Map<ResourceLocation, Vec3i> builtIn) {
        if (game.server() == null) throw new IllegalStateException("No server is running");
        List<Result> results = new ArrayList<>();
        for (int i = 0; i < tests.size(); i++) {
            Test test = tests.get(i);
            Result result = runOne(game, test, FIRST_AREA.offset(i * SPACING, 0, 0), builtIn);
            results.add(result);
            game.print("[gametest] " + (result.passed() ? "PASS " + result.name() : "FAIL " + result.name() + ": " + result.message()));
        }
        long passed = results.stream().filter(Result::passed).count();
        game.print("[gametest] " + results.size() + " tests: " + passed + " passed, " + (results.size() - passed) + " failed");
        return results;
    }

    private static Result runOne(Game game, Test test, BlockPos origin, Map<ResourceLocation, Vec3i> builtIn) {
        ServerLevel level = game.server().overworld();
        Vec3i size = level.getStructureManager().get(test.template()).map(StructureTemplate::getSize).orElse(builtIn.get(test.template()));
        if (size == null) return new Result(test.name(), false, "Missing test structure: " + test.template());
        clearArea(level, origin, size);
        GameTestHelper helper = new GameTestHelper(level, origin);
        String failure = attempt(() -> test.body().accept(helper));
        for (int ticks = 0; failure == null && !helper.hasSucceeded(); ticks++) {
            if (ticks >= test.timeoutTicks()) {
                failure = "Didn't succeed or fail within " + test.timeoutTicks() + " ticks";
                break;
            }
            failure = attempt(() -> {
                game.tick(1);
                helper.tick();
            });
        }
        return new Result(test.name(), failure == null, failure);
    }

    /** What placing an empty structure does: its chunks are loaded, its box (and a block around it) is air, the entities in it are gone. */
    private static void clearArea(ServerLevel level, BlockPos origin, Vec3i size) {
        BlockPos from = origin.offset(-1, -1, -1);
        BlockPos to = origin.offset(size.getX(), size.getY(), size.getZ());
        for (int cx = from.getX() >> 4; cx <= to.getX() >> 4; cx++) {
            for (int cz = from.getZ() >> 4; cz <= to.getZ() >> 4; cz++) level.loadChunk(new ChunkPos(cx, cz));
        }
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            if (!level.getBlockState(pos).isAir()) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        AABB box = new AABB(from.getX(), from.getY(), from.getZ(), to.getX() + 1, to.getY() + 1, to.getZ() + 1);
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof net.minecraft.world.entity.player.Player) && box.contains(entity.getX(), entity.getY(), entity.getZ())) entity.discard();
        }
    }

    /** Runs step; null if it went through, else the failure as the runner reports it. */
    private static String attempt(Runnable step) {
        try {
            step.run();
            return null;
        } catch (GameTestAssertException e) {
            return e.getMessage();
        } catch (Throwable t) {
            Throwable cause = t;
            while (cause instanceof RuntimeException && cause.getClass() == RuntimeException.class && cause.getCause() != null) cause = cause.getCause();
            return cause instanceof GameTestAssertException ? cause.getMessage() : cause.toString();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T { throw (T) t; }
}
