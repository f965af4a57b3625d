// Stand-in for brecher_core's UiKey: a node's identity across rebuilds.
package net.galvalor.brecher_core.ui;

public record UiKey(String id) {
    public static UiKey of(String id) { return new UiKey(id); }
}
