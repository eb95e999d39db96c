/*
 * Carries events from the model and the controllers to the views. A listener is registered for
 * one event class and receives every posted event of that class or of a subclass, in the order the
 * listeners were added, on the thread that posts.
 */
package com.renlalio.apps.pac.view;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus {

    private static final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public static <T> void addListener(Class<T> eventClass, Consumer<? super T> listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(new Delivery<>(eventClass, listener));
    }

    public static void removeListener(Class<?> eventClass, Consumer<?> listener) {
        List<Consumer<Object>> list = listeners.get(eventClass);
        if (list != null) {
            list.removeIf(d -> d instanceof Delivery && ((Delivery<?>) d).listener == listener);
        }
    }

    /**
     * Registers a view for the events of the class; they reach its viewChanged.
     */
    public static void register(Class<?> eventClass, ViewListener listener) {
        listeners.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(new ViewDelivery(listener));
    }

    public static void unregister(Class<?> eventClass, ViewListener listener) {
        List<Consumer<Object>> list = listeners.get(eventClass);
        if (list != null) {
            list.removeIf(d -> d instanceof ViewDelivery && ((ViewDelivery) d).listener == listener);
        }
    }

    /**
     * The same as register and unregister, for views added under the listener's name.
     */
    public static void addListener(Class<?> eventClass, ViewListener listener) {
        register(eventClass, listener);
    }

    public static void removeListener(Class<?> eventClass, ViewListener listener) {
        unregister(eventClass, listener);
    }

    /**
     * The same as post.
     */
    public static void fire(Object event) {
        post(event);
    }

    public static void post(Object event) {
        listeners.forEach((eventClass, list) -> {
            if (eventClass.isInstance(event)) {
                list.forEach(l -> l.accept(event));
            }
        });
    }

    // a view registered for events
    private static class ViewDelivery implements Consumer<Object> {
        private final ViewListener listener;

        ViewDelivery(ViewListener listener) {
            this.listener = listener;
        }

        @Override
        public void accept(Object event) {
            listener.viewChanged((ViewEvents.ViewEvent<?>) event);
        }
    }

    // a listener together with the class it was registered for
    private static class Delivery<T> implements Consumer<Object> {
        private final Class<T> eventClass;
        private final Consumer<? super T> listener;

        Delivery(Class<T> eventClass, Consumer<? super T> listener) {
            this.eventClass = eventClass;
            this.listener = listener;
        }

        @Override
        public void accept(Object event) {
            listener.accept(eventClass.cast(event));
        }
    }
}
