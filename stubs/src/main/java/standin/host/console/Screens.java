// Host part: where the console finds the client's open screen (the client side installs the source; none: no screen is open).
package standin.host.console;

import java.util.function.Supplier;

public final class Screens {
    private static volatile Supplier<ScreenView> source = () -> null;

    private Screens() {}

    public static void setSource(Supplier<ScreenView> screens) { source = screens == null ? () -> null : screens; }

    /** The open screen, or null. */
    public static ScreenView current() { return source.get(); }
}
