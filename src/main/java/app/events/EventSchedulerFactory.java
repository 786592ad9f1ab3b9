/*
 * Builds EventScheduler instances for the ScopedProvider interface. get reads an Executor,
 * BackendRegistry, EventStore, EventSubscriptions and TaskScheduler from five injected providers
 * and casts each one to its type. It hands them to createScheduler, which calls the EventScheduler
 * constructor directly. Each get returns a new EventScheduler; whether the collaborators it holds
 * are shared depends only on the providers.
 */
package app.events;

import app.inject.scoped.ScopedProvider;
import app.sync.EventStore;

import app.subscriptions.EventSubscriptions;
import app.scheduling.TaskScheduler;

import app.inject.provider.InstanceProvider;

import java.util.concurrent.Executor;

import app.backend.BackendRegistry;

public final class EventSchedulerFactory implements ScopedProvider {
    private final InstanceProvider executorProvider;

    private final InstanceProvider registryProvider;

    private final InstanceProvider storeProvider;

    private final InstanceProvider subscriptionsProvider;

    private final InstanceProvider schedulerProvider;

    /**
     * The order of the providers must match the order of the casts in get, because nothing checks
     * their types before get runs.
     */
    public EventSchedulerFactory(InstanceProvider executorProvider, InstanceProvider registryProvider, InstanceProvider storeProvider, InstanceProvider subscriptionsProvider, InstanceProvider schedulerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.storeProvider = storeProvider;
        this.subscriptionsProvider = subscriptionsProvider;
        this.schedulerProvider = schedulerProvider;
    }

    public static EventSchedulerFactory create(InstanceProvider executorProvider, InstanceProvider registryProvider,
                                                   InstanceProvider storeProvider, InstanceProvider subscriptionsProvider,
                                                   InstanceProvider schedulerProvider) {
        return new EventSchedulerFactory(executorProvider, registryProvider, storeProvider, subscriptionsProvider, schedulerProvider);
    }

    /**
     * Unlike the other factories, this one has no null check, since a constructor call cannot
     * yield null.
     */
    public static EventScheduler createScheduler(Executor executor,
                                               BackendRegistry registry, EventStore store,
                                               EventSubscriptions subscriptions, TaskScheduler scheduler) {
        return new EventScheduler(executor, registry, store, subscriptions, scheduler);
    }

    @Override
    public EventScheduler get() {
        // A provider that yields the wrong type fails here with ClassCastException, at the first
        // get rather than at wiring time.
        return createScheduler((Executor) executorProvider.get(), (BackendRegistry) registryProvider.get(), (EventStore) storeProvider.get(), (EventSubscriptions) subscriptionsProvider.get(), (TaskScheduler) schedulerProvider.get());
    }
}
