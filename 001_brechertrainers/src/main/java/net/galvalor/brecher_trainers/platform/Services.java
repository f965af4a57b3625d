package net.galvalor.brecher_trainers.platform;

import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import net.galvalor.brecher_trainers.Constants;
import net.galvalor.brecher_trainers.api.trainer.TrainerBattleService;
import net.galvalor.brecher_trainers.api.trainer.TrainerDialogueService;
import net.galvalor.brecher_trainers.api.trainer.TrainerEntityResolver;
import net.galvalor.brecher_trainers.api.trainer.TrainerRegistryService;
import net.galvalor.brecher_trainers.trainer.NativeTrainerBattleService;
import net.galvalor.brecher_trainers.trainer.NativeTrainerDialogueService;
import net.galvalor.brecher_trainers.trainer.NativeTrainerEntityResolver;
import net.galvalor.brecher_trainers.trainer.NativeTrainerRegistryService;

/**
 * Entry point for all loader-abstracted platform services.
 *
 * <p>Each platform service uses Java's {@link ServiceLoader} SPI to locate its
 * loader-specific implementation on common code.
 *
 * <p>Platform entry points do NOT need to register services explicitly —
 * the META-INF/services file handles discovery.
 */
public final class Services {

    private Services() {}

    /**
     * Returns the loader-abstracted platform helper.
     *
     * <p>Provides mod loader info, config directory, and GUI opening methods.
     */
    public static IPlatformHelper platform() {
        return PlatformHolder.INSTANCE;
    }

    /**
     * Returns the loader-abstracted player data service.
     */
    public static IPlayerDataService playerData() {
        return PlayerDataHolder.INSTANCE;
    }

    /**
     * Returns the loader-abstracted trainer skin service.
     *
     * <p>Fabric syncs skins via manual packet send.
     */
    public static ITrainerSkinService trainerSkin() {
        return TrainerSkinHolder.INSTANCE;
    }

    /**
     * Returns the loader-abstracted network service.
     *
     * <p>Fabric wraps {@code ServerPlayNetworking}.
     */
    public static INetworkService network() {
        return NetworkHolder.INSTANCE;
    }

    /**
     * Returns the trainer-core entity resolver.
     *
     * <p>Always the native implementation, regardless of loader.
     */
    public static TrainerEntityResolver trainerEntities() {
        return TrainerEntitiesHolder.INSTANCE;
    }

    /**
     * Returns the native trainer registry service.
     */
    public static TrainerRegistryService trainerRegistry() {
        return TrainerRegistryHolder.INSTANCE;
    }

    /**
     * Returns the trainer-core battle service.
     *
     * <p>Trainer-core currently exposes only the native implementation.
     */
    public static TrainerBattleService trainerBattle() {
        return TrainerBattleHolder.INSTANCE;
    }

    /**
     * Returns the trainer-core dialogue service.
     *
     * <p>Trainer-core currently exposes only the native implementation.
     */
    public static TrainerDialogueService trainerDialogue() {
        return TrainerDialogueHolder.INSTANCE;
    }

    // ==================== Private lazy-loading holders ====================

    private static final class PlatformHolder {
        /**
         * Each holder defers its lookup until its accessor is first called. JVM class
         * initialisation runs it once and thread-safely. If load throws, the first call gets
         * ExceptionInInitializerError and later calls get NoClassDefFoundError.
         */
        static final IPlatformHelper INSTANCE = load(IPlatformHelper.class);
    }

    private static final class PlayerDataHolder {
        static final IPlayerDataService INSTANCE = load(IPlayerDataService.class);
    }

    private static final class TrainerSkinHolder {
        static final ITrainerSkinService INSTANCE = load(ITrainerSkinService.class);
    }

    private static final class NetworkHolder {
        static final INetworkService INSTANCE = load(INetworkService.class);
    }

    private static final class TrainerEntitiesHolder {
        /**
         * Trainer-core services are built directly and never go through ServiceLoader.
         */
        static final TrainerEntityResolver INSTANCE = new NativeTrainerEntityResolver();
    }

    private static final class TrainerRegistryHolder {
        static final TrainerRegistryService INSTANCE = new NativeTrainerRegistryService();
    }

    private static final class TrainerBattleHolder {
        static final TrainerBattleService INSTANCE = new NativeTrainerBattleService();
    }

    private static final class TrainerDialogueHolder {
        static final TrainerDialogueService INSTANCE = new NativeTrainerDialogueService();
    }

    private static <T> T load(Class<T> clazz) {
        // Uses the interface's own class loader, so the provider must be visible from it.
        return load(clazz, clazz.getClassLoader());
    }

    /**
     * Exactly one provider must exist. Discovery, count and construction failures all surface as
     * IllegalStateException naming the service.
     */
    static <T> T load(Class<T> clazz, ClassLoader classLoader) {
        List<ServiceLoader.Provider<T>> providers;
        try {
            // stream() lists providers without constructing them. toList() forces the whole scan,
            // so descriptor errors show up here.
            providers = ServiceLoader.load(clazz, classLoader).stream().toList();
        } catch (ServiceConfigurationError | LinkageError error) {
            throw providerFailure(clazz, "discover", error);
        }

        if (providers.isEmpty()) {
            throw new IllegalStateException(
                "No implementation found for platform service "
                    + clazz.getName()
                    + ". Verify that the installed Fabric or NeoForge artifact contains"
                    + " META-INF/services/"
                    + clazz.getName()
                    + "."
            );
        }

        // Two or more providers fail here rather than one being picked. The names are sorted so
        // the message is the same on every run.
        if (providers.size() > 1) {
            String names = providers.stream()
                .map(provider -> provider.type().getName())
                .sorted()
                .collect(Collectors.joining(", "));
            throw new IllegalStateException(
                "Multiple implementations found for platform service "
                    + clazz.getName()
                    + ": ["
                    + names
                    + "]. Install exactly one loader artifact and do not merge Fabric and"
                    + " NeoForge service descriptors."
            );
        }

        T service;
        try {
            // Only here is the provider constructed. Errors from its constructor are wrapped with
            // the service name.
            service = providers.getFirst().get();
        } catch (ServiceConfigurationError | LinkageError | RuntimeException error) {
            throw providerFailure(clazz, "instantiate", error);
        }
        Constants.LOG.debug("Loaded {} for service {}", service, clazz);
        return service;
    }

    /**
     * Returns rather than throws so call sites can write "throw". That keeps providers and service
     * definitely assigned after the catch blocks.
     */
    private static IllegalStateException providerFailure(Class<?> serviceType, String operation, Throwable cause) {
        return new IllegalStateException(
            "Failed to " + operation + " implementation for platform service "
                + serviceType.getName()
                + ". Verify the active loader artifact and its META-INF/services descriptor.",
            cause
        );
    }
}
