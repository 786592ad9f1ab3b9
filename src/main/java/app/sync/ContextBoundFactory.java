package app.sync;

import android.content.Context;

import backends.BackendRegistry;

import config.ConfigSource;

import gb.a_2;

import java.util.concurrent.Executor;

import scheduling.TaskScheduler;

import storage.EventSubscriptions;
import storage.SyncConfig;

/**
 * Provider-backed factory. Every get() builds a new SyncRepository, resolving each provider at
 * that moment rather than at construction.
 */
public final class ContextBoundFactory implements x5.b_2 {

  public ContextBoundFactory(
      a_2 contextProvider,
      a_2 apiProvider,
      a_2 storeProvider,
      a_2 repositoryProvider,
      a_2 executorProvider,
      a_2 listenerProvider,
      a_2 taskProvider,
      a_2 taskProvider2,
      a_2 configProvider) {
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
      a_2 contextProvider,
      a_2 apiProvider,
      a_2 storeProvider,
      a_2 repositoryProvider,
      a_2 executorProvider,
      a_2 listenerProvider,
      a_2 taskProvider,
      a_2 taskProvider2,
      a_2 configProvider) {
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
  * Arguments pass straight through in SyncRepository's constructor order. The two ConfigSource
  * values are positional, so swapping task and task2 compiles silently.
  */
 public static SyncRepository newInstance(Context context, BackendRegistry api, EventSubscriptions store, EventStore repository, Executor executor, TaskScheduler listener, ConfigSource task, ConfigSource task2, SyncConfig config) {
   return new SyncRepository(context, api, store, repository, executor, listener, task, task2, config);
 }

  @Override
  public SyncRepository get() {
    // Each cast must match what its provider supplies, or get() throws ClassCastException. Note
    // that taskProvider and taskProvider2 both feed ConfigSource parameters in that order.
    return newInstance((Context) contextProvider.get(), (BackendRegistry) apiProvider.get(), (EventSubscriptions) storeProvider.get(), (EventStore) repositoryProvider.get(), (Executor) executorProvider.get(), (TaskScheduler) listenerProvider.get(), (ConfigSource) taskProvider.get(), (ConfigSource) taskProvider2.get(), (SyncConfig) configProvider.get());
  }

  private final a_2 contextProvider;
  private final a_2 repositoryProvider;
  private final a_2 apiProvider;
  private final a_2 storeProvider;
  private final a_2 executorProvider;
  private final a_2 listenerProvider;
  private final a_2 taskProvider;
  private final a_2 taskProvider2;
  private final a_2 configProvider;
}
