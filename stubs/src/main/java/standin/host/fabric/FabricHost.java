// Host part: the Fabric host's launcher; like Fabric Loader's Knot it only starts Mixin and runs the real main through the transforming class loader.
package standin.host.fabric;

import standin.host.mixin.MixinRuntime;

import java.util.List;

public final class FabricHost {
    private FabricHost() {}

    public static void main(String[] args) throws Throwable {
        MixinRuntime.launch(MixinRuntime.Side.CLIENT, List.of("brecher_trainers.mixins.json"), "standin.host.fabric.FabricHostMain", args);
    }
}
