/*
 * A menu item's action: its name is the item's label and onAction is what choosing it does.
 * create makes one from a lambda, enabled or not.
 */
package com.renlalio.apps.ui;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;

public abstract class MenuAction extends AbstractAction {

    public MenuAction(String name) {
        super(name);
    }

    public abstract void onAction(ActionEvent event);

    @Override
    public void actionPerformed(ActionEvent event) {
        onAction(event);
    }

    public static MenuAction create(String name, Consumer<ActionEvent> job, boolean enabled) {
        MenuAction action = new MenuAction(name) {
            @Override
            public void onAction(ActionEvent event) {
                job.accept(event);
            }
        };
        action.setEnabled(enabled);
        return action;
    }
}
