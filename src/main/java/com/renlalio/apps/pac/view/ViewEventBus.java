/*
 * The debugger's and the editors' name for the EventBus: events posted here reach the listeners
 * registered there.
 */
package com.renlalio.apps.pac.view;

public class ViewEventBus {

    public static void post(Object event) {
        EventBus.post(event);
    }
}
