/*
 * Delivers events to handlers registered per event type, each paired with the executor that runs
 * it. Until zza() is called, publish only queues events; zza() detaches the queue under the lock
 * and republishes them, after which publish dispatches at once. Per-type ConcurrentHashMaps inside
 * a lock-guarded HashMap let publish walk the handlers outside the lock.
 */
package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

class zzh implements Publisher, Subscriber {
  private final Executor zzc;

  /**
   * Keyed by the exact event type; within a type each handler appears once, so subscribing it
   * again only replaces its executor.
   */
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> zza =
      new HashMap<>();

  // Events published before zza() is called are held here; null once they have been flushed.
  private Queue<Event<?>> zzb = new ArrayDeque<>();

  zzh(Executor defaultExecutor) {
    this.zzc = defaultExecutor;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);
    // The lock covers only the queue check, so handlers are handed to their executors without
    // holding it.
    synchronized (this) {
      if (zzb != null) {
        zzb.add(event);
        return;
      }
    }

    for (final Map.Entry<EventHandler<Object>, Executor> entry : zza(event)) {
      entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
    }
  }

  @SuppressWarnings("rawtypes")
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> zza(
      Event<?> event) {
    Map<EventHandler<Object>, Executor> subscribers = zza.get(event.getType());
    if (subscribers == null) {
      return Collections.emptySet();
    }
    // The live entry set is returned, not a copy, so publish can observe subscriptions changed
    // while it iterates.
    return subscribers.entrySet();
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handlerValue) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handlerValue);
    Preconditions.checkNotNull(executor);

    if (!zza.containsKey(type)) {
      zza.put(type, new ConcurrentHashMap<>());
    }

    zza.get(type).put((EventHandler<Object>) handlerValue, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, zzc, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handlerValue) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handlerValue);
    if (!zza.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> subscribers = zza.get(type);

    subscribers.remove(handlerValue);
    // Dropping the emptied type makes later lookups return the empty set; removing an unknown
    // handler changes nothing.
    if (subscribers.isEmpty()) {
      zza.remove(type);
    }
  }

  // Publishes the queued events; later events are dispatched right away.
  final void zza() {
    Queue<Event<?>> savedPending = null;
    // Taking the queue and nulling it under the lock means a concurrent publish either joins this
    // queue or dispatches directly; later calls do nothing.
    synchronized (this) {
      if (zzb != null) {
        savedPending = zzb;
        zzb = null;
      }
    }

    if (savedPending != null) {
      for (Event<?> event : savedPending) {
        publish(event);
      }
    }
  }
}
