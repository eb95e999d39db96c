/*
 * The program settings that a user profile carries, in sections by key; each section maps a
 * setting's name to its value. applyConfig takes a whole profile's sections, getConfig hands out
 * a copy of them all.
 */
package com.renlalio.apps.util;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class GlobalConfig {

    public enum Key {
        GENERAL, EXTRA, SECONDARY_EXTRA, DATA_VIEW, LADDER, LINK
    }

    private static final Map<Key, Map<String, String>> config = new EnumMap<>(Key.class);

    public static String get(Key key, String name) {
        return section(key).get(name);
    }

    public static void set(Key key, String name, String value) {
        section(key).put(name, value);
    }

    /**
     * A copy of every section, safe to serialise while the settings go on changing.
     */
    public static HashMap<Key, Map<String, String>> getConfig() {
        HashMap<Key, Map<String, String>> copy = new HashMap<>();
        for (Key key : Key.values()) {
            copy.put(key, new HashMap<>(section(key)));
        }
        return copy;
    }

    /**
     * Each section the given config holds replaces the current one; sections it lacks stay.
     */
    public static void applyConfig(Map<Key, Map<String, String>> cfg) {
        for (Map.Entry<Key, Map<String, String>> e : cfg.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) {
                config.put(e.getKey(), new HashMap<>(e.getValue()));
            }
        }
    }

    public static String getLastUserProfile() {
        String name = get(Key.GENERAL, "LAST_USER_PROFILE");
        return name != null ? name : "Default";
    }

    public static void setLastUserProfile(String name) {
        set(Key.GENERAL, "LAST_USER_PROFILE", name);
    }

    public static Map<String, String> getExtraSettings() {
        return new HashMap<>(section(Key.EXTRA));
    }

    public static Map<String, String> getSecondaryExtraSettings() {
        return new HashMap<>(section(Key.SECONDARY_EXTRA));
    }

    public static Map<String, String> getDataViewSettings() {
        return new HashMap<>(section(Key.DATA_VIEW));
    }

    public static boolean getDataViewFlag() {
        return Boolean.parseBoolean(get(Key.DATA_VIEW, "FLAG"));
    }

    public static String getDataViewFormat() {
        return get(Key.DATA_VIEW, "FORMAT");
    }

    public static String getDataViewStyle() {
        return get(Key.DATA_VIEW, "STYLE");
    }

    public static String getDataViewMode() {
        return get(Key.DATA_VIEW, "MODE");
    }

    public static Map<String, String> getLadderSettings() {
        return new HashMap<>(section(Key.LADDER));
    }

    public static Map<String, String> getLinkSettings() {
        return new HashMap<>(section(Key.LINK));
    }

    private static Map<String, String> section(Key key) {
        return config.computeIfAbsent(key, k -> new HashMap<>());
    }
}
