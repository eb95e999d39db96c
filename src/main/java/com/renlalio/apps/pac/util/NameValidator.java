/*
 * Checks names the user types for profiles: only letters, digits, spaces, hyphens and underscores,
 * and at most 32 characters.
 */
package com.renlalio.apps.pac.util;

public class NameValidator {

    public static final int MAX_LENGTH = 32;

    public static boolean isValidCharacters(String name) {
        return name != null && !name.isBlank()
                && name.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_');
    }

    public static boolean isValidLength(String name) {
        return name != null && name.length() <= MAX_LENGTH;
    }
}
