// Host part: what the console can do with the client's open screen; the client side (its screens) implements it and installs it with Screens.setSource.
package standin.host.console;

import java.util.List;

public interface ScreenView {
    /** The screen as text, one line each: its title and labels, its buttons numbered "[n] label", its fields "{n} value". */
    List<String> lines();

    /** Presses button n (as numbered in lines()). */
    void press(int button);

    /** Replaces the text of field n (as numbered in lines()). */
    void type(int field, String text);
}
