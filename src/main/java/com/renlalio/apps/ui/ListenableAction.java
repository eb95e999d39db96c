/*
 * A Swing action whose job is in performAction; after each run the listeners added with
 * addActionExecutedListener are told, so other parts can react to the action.
 */
package com.renlalio.apps.ui;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;

@SuppressWarnings("serial")
public abstract class ListenableAction extends AbstractAction {

    private final transient List<ActionExecutedListener> executedListeners = new CopyOnWriteArrayList<>();

    protected ListenableAction(String name) {
        super(name);
    }

    protected ListenableAction(String name, Icon icon) {
        super(name, icon);
    }

    public abstract void performAction(ActionEvent e);

    @Override
    public void actionPerformed(ActionEvent e) {
        performAction(e);
        ActionExecutedEvent done = new ActionExecutedEvent(this, e);
        for (ActionExecutedListener l : executedListeners) {
            l.actionExecuted(done);
        }
    }

    public void addActionExecutedListener(ActionExecutedListener listener) {
        executedListeners.add(listener);
    }

    public void setToolTip(String text) {
        putValue(SHORT_DESCRIPTION, text);
    }
}
