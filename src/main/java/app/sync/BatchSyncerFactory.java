/*
 * Dagger factory that builds a BatchSyncer from four providers. get pulls a fresh value from each
 * provider on every call and passes them to newInstance, so each call builds a new BatchSyncer.
 * The providers are untyped, so each value is cast to the expected type and a wrongly bound
 * provider fails at that cast.
 */
package app.sync;

import javax.inject.Provider;

import java.util.concurrent.Executor;

import scheduling.TaskScheduler;

import storage.EventSubscriptions;

public final class BatchSyncerFactory implements dagger.internal.Factory {
  public static BatchSyncerFactory create(
      Provider executorProvider,
      Provider storeProvider,
      Provider repositoryProvider,
      Provider listenerProvider) {
    return new BatchSyncerFactory(
        executorProvider, storeProvider, repositoryProvider, listenerProvider);
  }

  public static BatchSyncer newInstance(
      Executor executor,
      EventSubscriptions store,
      EventStore repository,
      TaskScheduler listener) {
    // Calling the package-private constructor works because this factory shares its package.
    return new BatchSyncer(executor, store, repository, listener);
  }

  public BatchSyncerFactory(
      Provider executorProvider,
      Provider storeProvider,
      Provider repositoryProvider,
      Provider listenerProvider) {
    this.executorProvider = executorProvider;
    this.storeProvider = storeProvider;
    this.repositoryProvider = repositoryProvider;
    this.listenerProvider = listenerProvider;
  }

  @Override
  public BatchSyncer get() {
    // Argument order must match the BatchSyncer constructor: executor, store, repository,
    // scheduler.
    return newInstance(
        (Executor) executorProvider.get(),
        (EventSubscriptions) storeProvider.get(),
        (EventStore) repositoryProvider.get(),
        (TaskScheduler) listenerProvider.get());
  }

  private final Provider executorProvider;
  private final Provider storeProvider;
  private final Provider repositoryProvider;
  private final Provider listenerProvider;
}
