// Host part: holds the loader hooks the running host installed (none: a plain game).
package standin.host.game;

public final class Hooks {
    private static final LoaderHooks NONE = new LoaderHooks() { };
    private static volatile LoaderHooks current = NONE;

    private Hooks() {}

    public static LoaderHooks get() { return current; }

    public static void install(LoaderHooks hooks) { current = hooks == null ? NONE : hooks; }
}
