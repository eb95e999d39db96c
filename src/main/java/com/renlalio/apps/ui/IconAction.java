/*
 * An action shown with a name and an icon in menus and pop-ups, whose job is in doAction. perform
 * runs it directly (e.g. on a double click), as choosing the menu item does.
 */
package com.renlalio.apps.ui;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

@SuppressWarnings("serial")
public abstract class IconAction extends ListenableAction {

    protected IconAction(String name, Icon icon) {
        super(name, icon);
    }

    public abstract void doAction(ActionEvent e);

    @Override
    public void performAction(ActionEvent e) {
        doAction(e);
    }

    public void perform(ActionEvent e) {
        actionPerformed(e);
    }
}
