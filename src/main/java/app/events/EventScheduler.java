/*
 * Schedules event subscriptions in two hops. schedule hands the work to the executor, which finds
 * the request's transport backend by name and lets that backend adapt the subscription. It then
 * queues the registration on the TaskScheduler. The callback gets null on success or the exception
 * on failure, and success only means the registration was queued. The queued task registers the
 * adapted subscription and records the request in the EventStore with a count of 1.
 */
package app.events;

import app.sync.EventStore;

import app.scheduling.TaskScheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.subscriptions.EventSubscriptions;
import app.callback.EventCallback;
import app.transport.EventRequest;
import app.transport.EventService;
import app.transport.EventSubscription;
import app.backend.BackendRegistry;
import app.backend.TransportBackend;

public class EventScheduler implements SchedulerContract {
    /**
     * Logs under EventService's class name rather than this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(EventService.class.getName());

    private final Executor executor;
    private final BackendRegistry backendRegistry;
    private final EventStore eventStore;
    private final EventSubscriptions subscriptions;
    private final TaskScheduler scheduler;

    public EventScheduler(
            Executor executor,
            BackendRegistry backendRegistry,
            EventStore eventStore,
            EventSubscriptions subscriptions,
            TaskScheduler scheduler
    ) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.subscriptions = subscriptions;
        this.scheduler = scheduler;
    }

    /**
     * Runs later on the TaskScheduler. It registers the subscription before recording the request,
     * and returns null because it has no result.
     */
    private Object subscribeEvent(EventRequest request, EventSubscription subscription) {
        subscriptions.register(request, subscription);
        eventStore.record(request, 1);
        return null;
    }

    private void scheduleEvent(
            EventRequest request,
            EventCallback callback,
            EventSubscription subscription
    ) {
        try {
            TransportBackend backend = backendRegistry.findBackend(request.getBackendName());
            // An unknown backend name is not thrown. It is reported to the callback as an
            // IllegalArgumentException, and nothing is queued.
            if (backend == null) {
                String message = String.format(
                        "Transport backend '%s' is not registered",
                        request.getBackendName()
                );
                LOGGER.warning(message);
                callback.onResult(new IllegalArgumentException(message));
                return;
            }

            EventSubscription adapted = backend.adapt(subscription);
            scheduler.submit(() -> subscribeEvent(request, adapted));
            // The callback fires as soon as the task is queued, before subscribeEvent runs, so
            // failures inside that task never reach this callback.
            callback.onResult(null);
        } catch (Exception ex) {
            LOGGER.warning("Error scheduling event " + ex.getMessage());
            callback.onResult(ex);
        }
    }

    @Override
    public void schedule(
            EventRequest request,
            EventSubscription subscription,
            EventCallback callback
    ) {
        // Returns at once; the lookup and all callbacks run on the executor's thread.
        executor.execute(() -> scheduleEvent(request, callback, subscription));
    }
}
