/*
 * Says that a ListenableAction has done its job, carrying the action event that started it.
 */
package com.renlalio.apps.ui;

import java.awt.event.ActionEvent;
import java.util.EventObject;

@SuppressWarnings("serial")
public class ActionExecutedEvent extends EventObject {

    private final ActionEvent actionEvent;

    public ActionExecutedEvent(ListenableAction source, ActionEvent actionEvent) {
        super(source);
        this.actionEvent = actionEvent;
    }
}
