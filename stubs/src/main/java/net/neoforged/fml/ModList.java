// Stand-in for FML's ModList: the mods this launch loaded, by id.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static volatile ModList instance = new ModList(List.of());

    private final Map<String, ModContainer> byId = new LinkedHashMap<>();

    private ModList(List<? extends ModContainer> containers) {
        for (ModContainer container : containers) byId.put(container.getModId(), container);
    }

    /** Loader side: the loaded mods of this launch, replacing those of an earlier one. */
    public static ModList of(List<? extends ModContainer> containers) {
        instance = new ModList(containers);
        return instance;
    }

    public static ModList get() { return instance; }

    public boolean isLoaded(String modId) { return byId.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(byId.get(modId)); }

    public int size() { return byId.size(); }
}
