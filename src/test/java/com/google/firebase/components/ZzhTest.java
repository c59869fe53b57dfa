package com.google.firebase.components;

import static org.junit.Assert.assertEquals;

import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ZzhTest {

    @Test
    public void holdsEventsUntilReleasedThenDeliversToSubscribersOfTheType() {
        // Runnable::run runs what it is handed at once on the calling thread, so the checks need
        // no waiting.
        zzh registry = new zzh(Runnable::run);
        List<String> got = new ArrayList<>();
        registry.subscribe(String.class, e -> got.add((String) e.getPayload()));

        // Published before zza(): held back, and the check below finds nothing delivered.
        registry.publish(new Event<>(String.class, "early"));
        // Only String subscribers exist, so this Integer event must never reach the list.
        registry.publish(new Event<>(Integer.class, 1));
        assertEquals(0, got.size());

        // After zza() the held "early" is delivered, then "late" as it is published, in publish
        // order.
        registry.zza();
        registry.publish(new Event<>(String.class, "late"));
        assertEquals(List.of("early", "late"), got);
    }

    @Test
    public void unsubscribedHandlerGetsNothing() {
        zzh registry = new zzh(Runnable::run);
        // zza() first, so the publish below would deliver at once and nothing held back can hide
        // the result.
        registry.zza();
        List<Object> got = new ArrayList<>();
        com.google.firebase.events.EventHandler<String> handler = e -> got.add(e.getPayload());
        registry.subscribe(String.class, handler);
        // Unsubscribing takes the same handler instance that was subscribed.
        registry.unsubscribe(String.class, handler);
        registry.publish(new Event<>(String.class, "x"));
        assertEquals(0, got.size());
    }
}
