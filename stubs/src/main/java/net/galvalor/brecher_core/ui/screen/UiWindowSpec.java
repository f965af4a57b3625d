// Stand-in for brecher_core's UiWindowSpec: a window's placement (centred screen or dialog), chrome, overflow, widths and whether it pauses the game.
package net.galvalor.brecher_core.ui.screen;

public record UiWindowSpec(boolean dialog, UiWindowSize size, UiWindowChrome chrome, UiOverflow overflow, int preferredWidth, int maximumWidth,
                           double maximumHeightFraction, boolean pauseScreen, boolean rootSurface) {
    public static Builder centered(UiWindowSize size) { return new Builder(false, size, UiWindowChrome.TITLE); }

    public static Builder dialog(UiWindowSize size) { return new Builder(true, size, UiWindowChrome.TITLE); }

    public static final class Builder {
        private final boolean dialog;
        private final UiWindowSize size;
        private UiWindowChrome chrome;
        private UiOverflow overflow = UiOverflow.CLIP;
        private int preferredWidth = 320;
        private int maximumWidth = Integer.MAX_VALUE;
        private double maximumHeightFraction = 1.0;
        private boolean pauseScreen = true;
        private boolean rootSurface;

        private Builder(boolean dialog, UiWindowSize size, UiWindowChrome chrome) {
            this.dialog = dialog;
            this.size = size;
            this.chrome = chrome;
        }

        public Builder chrome(UiWindowChrome chrome) { this.chrome = chrome; return this; }

        public Builder overflow(UiOverflow overflow) { this.overflow = overflow; return this; }

        public Builder preferredWidth(int width) { this.preferredWidth = width; return this; }

        public Builder maximumWidth(int width) { this.maximumWidth = width; return this; }

        public Builder maximumHeightFraction(double fraction) { this.maximumHeightFraction = fraction; return this; }

        public Builder pauseScreen(boolean pause) { this.pauseScreen = pause; return this; }

        public Builder rootSurface(boolean rootSurface) { this.rootSurface = rootSurface; return this; }

        public UiWindowSpec build() {
            return new UiWindowSpec(dialog, size, chrome, overflow, preferredWidth, maximumWidth, maximumHeightFraction, pauseScreen, rootSurface);
        }
    }
}
