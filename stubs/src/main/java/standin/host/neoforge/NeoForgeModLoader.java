// Host part: what FML does to load mods: reads neoforge.mods.toml, constructs each @Mod class with its own event bus, registers its @EventBusSubscriber classes, then fires the registration and setup events on the mod buses; as Jade does at load complete, loads the @WailaPlugin classes.
package standin.host.neoforge;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NeoForgeModLoader {
    private static final Logger LOG = LoggerFactory.getLogger("standin/neoforge");

    /** A loaded mod: its metadata from the toml, its bus and its constructed entry object. */
    public static final class LoadedMod extends ModContainer {
        private final IEventBus bus;
        private Object instance;

        LoadedMod(IModInfo info, IEventBus bus) {
            super(info);
            this.bus = bus;
        }

        @Override
        public IEventBus getEventBus() { return bus; }

        public Object instance() { return instance; }
    }

    private record ModInfo(String modId, String displayName, ArtifactVersion version) implements IModInfo {
        @Override
        public String getModId() { return modId; }

        @Override
        public String getDisplayName() { return displayName; }

        @Override
        public ArtifactVersion getVersion() { return version; }
    }

    private final Dist dist;
    private final List<LoadedMod> mods = new ArrayList<>();
    private final List<PreparableReloadListener> clientReloadListeners = new ArrayList<>();
    private final List<standin.host.game.GameTestRunner.Test> gameTests = new ArrayList<>();
    private final standin.host.game.JadeHost jade = new standin.host.game.JadeHost();

    private NeoForgeModLoader(Dist dist) { this.dist = dist; }

    public List<LoadedMod> mods() { return List.copyOf(mods); }

    /** What the Jade plugins registered. */
    public standin.host.game.JadeHost jade() { return jade; }

    /** The game tests registered (only when the launch enables game tests). */
    public List<standin.host.game.GameTestRunner.Test> gameTests() { return List.copyOf(gameTests); }

    /** What the mods registered for the client's resource reload (none on a dedicated server). */
    public List<PreparableReloadListener> clientReloadListeners() { return List.copyOf(clientReloadListeners); }

    /**
     * Loads every mod on the context class loader's classpath for the given side and game folder:
     * construction, subscribers, RegisterEvent per registry, entity attributes, payload handlers.
     * The game event bus starts at the end.
     */
    public static NeoForgeModLoader load(Dist dist, Path gameDir) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // A launch that enables game tests is a development launch (as NeoForge's run configurations are); others are production.
        FMLLoader.setup(dist, !Boolean.getBoolean("neoforge.enableGameTest"), gameDir);
        Files.createDirectories(gameDir);
        NeoForgeModLoader modLoader = new NeoForgeModLoader(dist);
        List<ModScanner.Subscriber> subscribers = new ArrayList<>();
        List<ModScanner.ModClass> entryClasses = new ArrayList<>();
        List<String> gameTestHolders = new ArrayList<>();
        List<ModScanner.WailaPluginClass> wailaPlugins = new ArrayList<>();
        for (Path root : scanRoots(loader)) {
            ModScanner scan = ModScanner.scan(root);
            subscribers.addAll(scan.subscribers);
            entryClasses.addAll(scan.mods);
            gameTestHolders.addAll(scan.gameTestHolders);
            wailaPlugins.addAll(scan.wailaPlugins);
        }
        List<ModsToml> tomls = ModsToml.findAll(loader);
        if (tomls.isEmpty()) throw new IllegalStateException("No " + ModsToml.PATH + " on the classpath: no NeoForge mod to load");
        for (ModsToml toml : tomls) {
            for (Map<String, Object> entry : toml.tables("mods")) {
                String modId = ModsToml.string(entry, "modId", null);
                if (modId == null) throw new IllegalStateException(toml.location + ": a [[mods]] entry has no modId");
                // A child-first loader also reports its parent's copy of the same file: each mod once.
                if (modLoader.mods.stream().anyMatch(m -> m.getModId().equals(modId))) continue;
                IModInfo info = new ModInfo(modId, ModsToml.string(entry, "displayName", modId),
                        new DefaultArtifactVersion(ModsToml.string(entry, "version", "0.0NONE")));
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).allowPerPhasePost().build();
                modLoader.mods.add(new LoadedMod(info, bus));
            }
        }
        ModList.of(modLoader.mods);
        for (LoadedMod mod : modLoader.mods) modLoader.construct(mod, entryClasses, subscribers, loader);
        modLoader.fireRegistration();
        modLoader.gameTests.addAll(NeoForgeGameTests.register(modLoader, gameTestHolders, loader));
        modLoader.loadJadePlugins(wailaPlugins, loader);
        NeoForge.EVENT_BUS.start();
        return modLoader;
    }

    private void construct(LoadedMod mod, List<ModScanner.ModClass> entryClasses, List<ModScanner.Subscriber> subscribers, ClassLoader loader) {
        ModScanner.ModClass entry = entryClasses.stream().filter(c -> c.modId().equals(mod.getModId())).findFirst()
                .orElseThrow(() -> new IllegalStateException("No @Mod(\"" + mod.getModId() + "\") class on the classpath"));
        try {
            Class<?> type = Class.forName(entry.className(), true, loader);
            mod.instance = newInstance(type, mod);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + mod.getModId() + " failed to construct", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mod " + mod.getModId() + " cannot be constructed: " + e, e);
        }
        LOG.info("Constructed mod {} ({} {})", mod.getModId(), entry.className(), mod.getModInfo().getVersion());
        for (ModScanner.Subscriber subscriber : subscribers) {
            if (!subscriber.modId().equals(mod.getModId()) || !subscriber.sides().contains(dist)) continue;
            try {
                Class<?> type = Class.forName(subscriber.className(), true, loader);
                IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? mod.getEventBus() : NeoForge.EVENT_BUS;
                bus.register(type);
                LOG.info("Registered {} on the {} bus", subscriber.className(), subscriber.bus());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Subscriber class " + subscriber.className() + " is gone", e);
            }
        }
    }

    /** Jade's plugin loading: each @WailaPlugin class whose required mod is loaded, made with its no-argument constructor; client registration only on the client. */
    private void loadJadePlugins(List<ModScanner.WailaPluginClass> plugins, ClassLoader loader) {
        for (ModScanner.WailaPluginClass plugin : plugins) {
            if (!plugin.requiredModId().isEmpty() && !ModList.get().isLoaded(plugin.requiredModId())) continue;
            try {
                Object instance = Class.forName(plugin.className(), true, loader).getDeclaredConstructor().newInstance();
                if (!(instance instanceof snownee.jade.api.IWailaPlugin wailaPlugin)) {
                    throw new IllegalStateException("@WailaPlugin class " + plugin.className() + " is not an IWailaPlugin");
                }
                jade.load(wailaPlugin, dist.isClient());
                LOG.info("Loaded Jade plugin {}", plugin.className());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Jade plugin " + plugin.className() + " cannot be made: " + e, e);
            }
        }
    }

    /** The constructor FML would pick: its parameters may be the mod's IEventBus, its ModContainer and the Dist, in any order. */
    private Object newInstance(Class<?> type, LoadedMod mod) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            Object[] args = new Object[params.length];
            boolean fits = true;
            for (int i = 0; i < params.length; i++) {
                if (params[i] == IEventBus.class) args[i] = mod.getEventBus();
                else if (params[i].isAssignableFrom(LoadedMod.class)) args[i] = mod;
                else if (params[i] == Dist.class) args[i] = dist;
                else fits = false;
            }
            if (fits) return constructor.newInstance(args);
        }
        throw new NoSuchMethodException(type.getName() + " has no public constructor taking (IEventBus, ModContainer, Dist)");
    }

    /** The registration phase: RegisterEvent for each registry in the game's order, attributes, then payload handlers. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void fireRegistration() {
        Registry<?> attachments = NeoForgeRegistries.ATTACHMENT_TYPES; // NeoForge's registries exist before registration
        for (ResourceLocation id : new LinkedHashSet<>(BuiltInRegistries.REGISTRY.keySet())) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(id);
            postToMods(new RegisterEvent((net.minecraft.resources.ResourceKey) registry.key(), registry));
        }
        Map<EntityType<? extends LivingEntity>, AttributeSupplier> attributes = new HashMap<>();
        postToMods(new EntityAttributeCreationEvent(attributes));
        attributes.forEach(DefaultAttributes::put);
        NetworkRegistry.clear();
        NeoForgePayloads.register(new RegisterPayloadHandlersEvent());
        postToMods(new RegisterPayloadHandlersEvent());
        if (dist.isClient()) {
            // The client's start: renderers, menu screens and client reload listeners, then client setup.
            postToMods(new EntityRenderersEvent.RegisterRenderers());
            postToMods(new RegisterMenuScreensEvent());
            clientReloadListeners.addAll(postToMods(new RegisterClientReloadListenersEvent()).getListeners());
            postToMods(new FMLClientSetupEvent()).runEnqueuedWork();
        }
        LOG.info("Registered {} blocks, {} items, {} block entity types, {} entity types, {} menus, {} attachment types; {} clientbound and {} serverbound payloads",
                BuiltInRegistries.BLOCK.keySet().size(), BuiltInRegistries.ITEM.keySet().size(), BuiltInRegistries.BLOCK_ENTITY_TYPE.keySet().size(),
                BuiltInRegistries.ENTITY_TYPE.keySet().size(), BuiltInRegistries.MENU.keySet().size(), attachments.keySet().size(),
                NetworkRegistry.registrations(NetworkRegistry.Flow.TO_CLIENT).size(), NetworkRegistry.registrations(NetworkRegistry.Flow.TO_SERVER).size());
    }

    /** Posts a mod-bus event to every mod's bus, in load order (what FML's ModLoader.postEvent does). */
    public <T extends Event & IModBusEvent> T postToMods(T event) {
        for (LoadedMod mod : mods) mod.getEventBus().post(event);
        return event;
    }

    // The mod files: the classpath folders (a mod's build output; libraries come as jars) and any jar holding a mods.toml.
    private static Set<Path> scanRoots(ClassLoader loader) throws IOException {
        Set<Path> roots = new LinkedHashSet<>();
        List<URL> urls = new ArrayList<>();
        if (loader instanceof URLClassLoader ucl) urls.addAll(List.of(ucl.getURLs()));
        // The folder entries of the classpath, however the loader got them (a launcher jar's manifest, for instance).
        urls.addAll(java.util.Collections.list(loader.getResources("")));
        for (URL url : urls) {
            try {
                Path path = Path.of(url.toURI());
                if (Files.isDirectory(path)) roots.add(path.toRealPath());
            } catch (java.net.URISyntaxException | IllegalArgumentException e) {
                // not a local file: not a mod file
            }
        }
        for (ModsToml toml : ModsToml.findAll(loader)) roots.add(toml.modRoot());
        return roots;
    }
}
