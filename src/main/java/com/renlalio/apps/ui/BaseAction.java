/*
 * Base of the program's menu and tool bar actions: a name and an icon, the object the action works
 * on (e.g. the instruction selected where the menu was opened), and performAction run with its
 * failures reported to the user and the log.
 */
package com.renlalio.apps.ui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import unnamed.ConnectionState;
import unnamed.DebugController;
import unnamed.ErrorLogger;

public abstract class BaseAction extends AbstractAction {

    protected Object contextObject;

    /** Whether a PLC is connected, and whether it is being debugged, as the action last heard. */
    protected boolean online;
    protected boolean debugging;

    /** What the action works on, as the selection in an editor gives it. */
    public void setContextObject(Object contextObject) {
        this.contextObject = contextObject;
    }

    public BaseAction(String name) {
        super(name);
    }

    public BaseAction(String name, Icon icon) {
        super(name, icon);
    }

    public abstract void performAction(ActionEvent e);

    /** Follows the connection and debug state; each change refreshes the enabled state. */
    protected void registerListeners() {
        stateActions.add(this);
        ConnectionState.AddPropertyChangeListener(e -> refreshState());
        DebugController.getInstance().addListener(state -> {
            debugging = state != null;
            refreshState();
        });
    }

    private static final java.util.List<BaseAction> stateActions = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Brings every action that follows the connection state up to date. */
    public static void refreshAll() {
        stateActions.forEach(BaseAction::refreshState);
    }

    /** Reads the connection state and enables the action as checkEnabled decides. */
    protected void refreshState() {
        online = ConnectionState.isConnected();
        setEnabled(checkEnabled());
    }

    public boolean checkEnabled() {
        return true;
    }

    /** The actions that follow the selection of the active editor. */
    private static final java.util.List<BaseAction> selectionActions = new java.util.concurrent.CopyOnWriteArrayList<>();

    /**
     * Makes the action follow the selection of the active editor: it is enabled only while
     * something is selected there.
     */
    protected void enableOnSelection() {
        setEnabled(false);
        selectionActions.add(this);
    }

    /**
     * Told by an editor when its selection changed, or when it went away (false).
     */
    public static void selectionChanged(boolean hasSelection) {
        selectionActions.forEach(a -> a.setEnabled(hasSelection));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            performAction(e);
        } catch (RuntimeException ex) {
            ErrorLogger.log(ex);
            ErrorDialogs.showError(null, String.valueOf(ex.getMessage()), String.valueOf(getValue(NAME)));
        }
    }
}
