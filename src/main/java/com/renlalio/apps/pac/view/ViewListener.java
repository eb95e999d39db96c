/*
 * A view that receives the events it registered for on the EventBus.
 */
package com.renlalio.apps.pac.view;

public interface ViewListener {

    void viewChanged(ViewEvents.ViewEvent<?> event);
}
