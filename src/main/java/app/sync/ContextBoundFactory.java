/*
 * Dagger factory that builds a SyncRepository from nine untyped providers. get reads each provider
 * on every call, casts it and passes the values to newInstance in constructor order, giving a new
 * SyncRepository each time.
 */
package app.sync;

import android.content.Context;

import backends.BackendRegistry;

import config.ConfigSource;

import javax.inject.Provider;

import java.util.concurrent.Executor;

import scheduling.TaskScheduler;

import storage.EventSubscriptions;
import storage.SyncConfig;

public final class ContextBoundFactory implements dagger.internal.Factory {

  public ContextBoundFactory(
      Provider contextProvider,
      Provider apiProvider,
      Provider storeProvider,
      Provider repositoryProvider,
      Provider executorProvider,
      Provider listenerProvider,
      Provider taskProvider,
      Provider taskProvider2,
      Provider configProvider) {
    this.contextProvider = contextProvider;
    this.apiProvider = apiProvider;
    this.storeProvider = storeProvider;
    this.repositoryProvider = repositoryProvider;
    this.executorProvider = executorProvider;
    this.listenerProvider = listenerProvider;
    this.taskProvider = taskProvider;
    this.taskProvider2 = taskProvider2;
    this.configProvider = configProvider;
  }

public static ContextBoundFactory create(
      Provider contextProvider,
      Provider apiProvider,
      Provider storeProvider,
      Provider repositoryProvider,
      Provider executorProvider,
      Provider listenerProvider,
      Provider taskProvider,
      Provider taskProvider2,
      Provider configProvider) {
   return new ContextBoundFactory(
        contextProvider,
        apiProvider,
        storeProvider,
        repositoryProvider,
        executorProvider,
        listenerProvider,
        taskProvider,
        taskProvider2,
        configProvider);
  }

 /**
  * The two ConfigSource arguments share a type, so swapping task and task2 would pass the casts
  * unnoticed; their order must follow the constructor.
  */
 public static SyncRepository newInstance(Context context, BackendRegistry api, EventSubscriptions store, EventStore repository, Executor executor, TaskScheduler listener, ConfigSource task, ConfigSource task2, SyncConfig config) {
   return new SyncRepository(context, api, store, repository, executor, listener, task, task2, config);
 }

  @Override
  public SyncRepository get() {
    // Each get call fetches all nine values again, so how often dependencies are created depends
    // on how each provider is scoped.
    return newInstance((Context) contextProvider.get(), (BackendRegistry) apiProvider.get(), (EventSubscriptions) storeProvider.get(), (EventStore) repositoryProvider.get(), (Executor) executorProvider.get(), (TaskScheduler) listenerProvider.get(), (ConfigSource) taskProvider.get(), (ConfigSource) taskProvider2.get(), (SyncConfig) configProvider.get());
  }

  /**
   * Field order here differs from constructor order and has no effect; only the order of arguments
   * in get matters.
   */
  private final Provider contextProvider;
  private final Provider repositoryProvider;
  private final Provider apiProvider;
  private final Provider storeProvider;
  private final Provider executorProvider;
  private final Provider listenerProvider;
  private final Provider taskProvider;
  private final Provider taskProvider2;
  private final Provider configProvider;
}
