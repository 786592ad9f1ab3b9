/*
 * Enqueues all stored event requests through a chain of two hops. start hands runBatch to the
 * executor, runBatch hands processAll to the task scheduler, and processAll reads every request
 * from the subscription store and enqueues each one into the event store with the argument 1.
 */
package app.sync;

import java.util.concurrent.Executor;

import events.EventRequest;

import scheduling.TaskScheduler;

import storage.EventSubscriptions;

/**
 * Enqueues every event in the store once, started on the executor.
 */
public class BatchSyncer {
  private final Executor executor;
  private final EventSubscriptions store;
  private final EventStore repository;
  private final TaskScheduler listener;

  BatchSyncer(
      Executor executor, EventSubscriptions store, EventStore repository, TaskScheduler listener) {
    this.executor = executor;
    this.store = store;
    this.repository = repository;
    this.listener = listener;
  }

  /**
   * The null return only ends the scheduled work; no result is produced.
   */
  private Object processAll() {
    for (EventRequest eventRequest : store.getAll()) {
      repository.enqueue(eventRequest, 1);
    }
    return null;
  }

  private void runBatch() {
    listener.schedule(this::processAll);
  }

  public void start() {
    // The method returns at once; the scheduling itself happens on the executor.
    executor.execute(this::runBatch);
  }
}
