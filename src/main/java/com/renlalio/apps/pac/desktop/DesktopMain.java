/*
 * The desktop of the application: one instance, which keeps the layout persistence of its
 * windows.
 */
package com.renlalio.apps.pac.desktop;

public class DesktopMain {

    private static final DesktopMain instance = new DesktopMain();

    private final LayoutPersistence layoutPersistence = new LayoutPersistence();

    public static DesktopMain getInstance() {
        return instance;
    }

    public LayoutPersistence getLayoutPersistence() {
        return layoutPersistence;
    }
}
