/*
 * Checks names that the user gives to tasks. A name also names the task's node in the project
 * tree, where "~" separates the levels, and the task's file, so it must be non-blank, must not
 * start or end with a space and must not hold "~", a control character or a character that file
 * names cannot hold.
 */
package com.renlalio.apps.pac.util;

public class NameUtil {

    private static final String FORBIDDEN = "~\\/:*?\"<>|";

    public static boolean isValidName(String name) {
        if (name == null || name.isBlank() || !name.equals(name.strip())) {
            return false;
        }
        return name.chars().noneMatch(c -> Character.isISOControl(c) || FORBIDDEN.indexOf(c) >= 0);
    }
}
