/*
 * Enables an action between two kinds of view event, e.g. from a project's OPENED to its CLOSED:
 * the first kind enables it, the second disables it.
 */
package com.renlalio.apps.pac.view;

import javax.swing.Action;

public class ActionEnabler {

    public static void enableBetween(Enum<?> enableType, Enum<?> disableType, Action action) {
        EventBus.register(ViewEvents.ViewEvent.class, event -> {
            if (event.getType() == enableType) {
                action.setEnabled(true);
            } else if (event.getType() == disableType) {
                action.setEnabled(false);
            }
        });
    }
}
