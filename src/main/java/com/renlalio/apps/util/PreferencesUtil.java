/*
 * The user's preferences nodes by name, e.g. a package name for the layout a view keeps.
 */
package com.renlalio.apps.util;

import java.util.prefs.Preferences;

public class PreferencesUtil {

    public static Preferences getPreferences(String node) {
        return Preferences.userRoot().node(node.replace('.', '/'));
    }
}
