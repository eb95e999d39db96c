/*
 * Told after a ListenableAction has done its job.
 */
package com.renlalio.apps.ui;

import java.util.EventListener;

public interface ActionExecutedListener extends EventListener {

    void actionExecuted(ActionExecutedEvent e);
}
