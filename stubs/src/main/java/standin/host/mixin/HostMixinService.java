// Stand-in for the Mixin service that Fabric Loader (Knot) and FML provide: tells sponge-mixin where classes and their bytes come from, and which side runs.
package standin.host.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.transformers.MixinClassReader;

/**
 * Found by sponge-mixin through META-INF/services/org.spongepowered.asm.service.IMixinService.
 * Classes come from {@link MixinRuntime#loader()}; there are no other transformers and no refmap
 * remapping (the stand-ins already carry Mojang names).
 */
public final class HostMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {
    private IMixinTransformer transformer;

    @Override public String getName() { return "StandinHost"; }
    /**
     * Always valid, so this service claims any environment it runs in; Mixin's own LaunchWrapper
     * service reports itself valid only when LaunchWrapper's Launch class can be loaded.
     */
    @Override public boolean isValid() { return true; }

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            transformer = factory.createTransformer();
        }
    }

    IMixinTransformer transformer() {
        if (transformer == null) throw new IllegalStateException("Mixin offered no transformer factory");
        return transformer;
    }

    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_21; }

    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(SideAgent.class.getName()); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }

    @Override
    public InputStream getResourceAsStream(String name) {
        return MixinRuntime.loader().getResourceAsStream(name);
    }

    // IClassProvider

    @Override
    @SuppressWarnings("deprecation")
    public URL[] getClassPath() { return MixinRuntime.loader().getURLs(); }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MixinRuntime.loader());
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinRuntime.loader());
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, HostMixinService.class.getClassLoader());
    }

    // IClassBytecodeProvider: the untransformed bytes from the classpath (or the JDK)

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        String className = name.replace('/', '.');
        byte[] bytes = MixinRuntime.loader().classBytes(className);
        if (bytes == null) throw new ClassNotFoundException(className);
        ClassNode node = new ClassNode();
        new MixinClassReader(bytes, className).accept(node, readerFlags);
        return node;
    }

    // ITransformerProvider: Mixin is the only transformer

    @Override public Collection<ITransformer> getTransformers() { return List.of(); }
    @Override public Collection<ITransformer> getDelegatedTransformers() { return List.of(); }
    /**
     * Empty body: the exclusion is dropped, whereas Mixin's LaunchWrapper service hands it to
     * LaunchWrapper's class loader as a transformer exclusion.
     */
    @Override public void addTransformerExclusion(String name) {}

    // IClassTracker

    @Override
    public void registerInvalidClass(String className) {
        MixinRuntime.loader().markInvalid(className);
    }

    @Override
    public boolean isClassLoaded(String className) {
        return MixinRuntime.loader().isLoaded(className);
    }

    @Override
    public String getClassRestrictions(String className) {
        return TransformingClassLoader.isParentOnly(className) ? "PLATFORM_CLASS" : "";
    }

    /** Mixin reads the side from a platform agent; this one reports what the host chose. */
    public static final class SideAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
        @Override public void init() {}
        @Override public String getSideName() { return MixinRuntime.sideName(); }
        @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    }
}
