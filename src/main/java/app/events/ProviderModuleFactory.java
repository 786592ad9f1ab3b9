/*
 * Supplies a SyncConfig. get takes a ConfigSource from its one injected provider and passes it to
 * provideService. provideService delegates to ProviderModule.provide and throws
 * NullPointerException if that returns null.
 */
package app.events;

import java.util.Objects;
import app.inject.scoped.ScopedProvider;
import app.sync.SyncConfig;

import app.config.ConfigSource;

import app.inject.provider.InstanceProvider;

public final class ProviderModuleFactory implements ScopedProvider {
    private final InstanceProvider delegateProvider;

    public ProviderModuleFactory(InstanceProvider delegateProvider) {
        this.delegateProvider = delegateProvider;
    }

    public static SyncConfig provideService(ConfigSource config) {
        return (SyncConfig) Objects.requireNonNull(ProviderModule.provide(config), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ProviderModuleFactory create(InstanceProvider delegateProvider) {
        return new ProviderModuleFactory(delegateProvider);
    }

    @Override
    public SyncConfig get() {
        return provideService((ConfigSource) delegateProvider.get());
    }
}
