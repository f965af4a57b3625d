// Stand-in for brecher_core's UiNumberRange: the bounds and step of a number field; entries are clamped into it.
package net.galvalor.brecher_core.ui;

public record UiNumberRange(double min, double max, double step) {
    public double clamp(double value) { return Math.max(min, Math.min(max, value)); }
}
