// Stand-in for brecher_core's UiController: what a screen's build function and callbacks can do to their screen: rebuild it, close it, open or dismiss a modal.
package net.galvalor.brecher_core.ui.screen;

public interface UiController {
    /** Asks for the tree to be built again (before the next frame). */
    void invalidate();

    void close();

    void openModal(UiModalSpec modal);

    /** Closes the top modal. */
    void dismissModal();
}
