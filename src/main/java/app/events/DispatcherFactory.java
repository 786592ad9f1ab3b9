/*
 * Supplies an EventStore through the ScopedProvider interface. get pulls a Context,
 * EventSubscriptions, SyncConfig and ConfigSource from the four injected providers and casts each
 * one. It passes them to the static provideDispatcher, which delegates to DispatcherModule.provide
 * and rejects a null result. The static create and provideDispatcher methods let callers build the
 * factory, or the store itself, without wiring an instance first. get keeps nothing of its own, so
 * each call goes back to the providers and the module.
 */
package app.events;

import android.content.Context;

import java.util.Objects;
import app.inject.scoped.ScopedProvider;
import app.sync.EventStore;
import app.sync.SyncConfig;

import app.subscriptions.EventSubscriptions;
import app.config.ConfigSource;

import app.inject.provider.InstanceProvider;

public final class DispatcherFactory implements ScopedProvider {
    private final InstanceProvider contextProvider;

    private final InstanceProvider subscriptionsProvider;

    private final InstanceProvider serviceProvider;

    private final InstanceProvider requestProvider;

    public DispatcherFactory(InstanceProvider contextProvider, InstanceProvider subscriptionsProvider,
                                InstanceProvider serviceProvider, InstanceProvider requestProvider) {
        this.contextProvider = contextProvider;
        this.subscriptionsProvider = subscriptionsProvider;
        this.serviceProvider = serviceProvider;
        this.requestProvider = requestProvider;
    }

    public static DispatcherFactory create(InstanceProvider contextProvider,
                                               InstanceProvider subscriptionsProvider, InstanceProvider serviceProvider,
                                               InstanceProvider requestProvider) {
        return new DispatcherFactory(contextProvider, subscriptionsProvider, serviceProvider, requestProvider);
    }

    public static EventStore provideDispatcher(Context context, EventSubscriptions subscriptions,
                                                     SyncConfig service, ConfigSource configSource) {
        // requireNonNull turns a null from the module into a NullPointerException with this
        // message, so get never hands out null.
        return (EventStore) Objects.requireNonNull(DispatcherModule.provide(context, subscriptions, service, configSource), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public EventStore get() {
        // The casts follow the constructor's parameter order, so requestProvider must yield a
        // ConfigSource and serviceProvider a SyncConfig. A provider wired into the wrong slot
        // fails here with ClassCastException.
        return provideDispatcher((Context) contextProvider.get(), (EventSubscriptions) subscriptionsProvider.get(), (SyncConfig) serviceProvider.get(), (ConfigSource) requestProvider.get());
    }
}
