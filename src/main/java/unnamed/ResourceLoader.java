/*
 * Reads labels from the .properties bundles under the class path (e.g. apps/uilabels/AdcApplication)
 * in the chosen locale, and finds images and other resources by their class-path names.
 */
package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

public class ResourceLoader {

    private static Locale locale = Locale.getDefault();

    /**
     * Takes the locale when the JVM knows it; returns false and keeps the current one otherwise.
     */
    public static boolean setLocale(Locale newLocale) {
        if (!Arrays.asList(Locale.getAvailableLocales()).contains(newLocale)) {
            return false;
        }
        locale = newLocale;
        return true;
    }

    public static String getString(String bundle, String key) {
        return ResourceBundle.getBundle(bundle, locale).getString(key);
    }

    // the label with {0}, {1}... filled in from args
    public static String getString(String bundle, String key, Object... args) {
        return java.text.MessageFormat.format(getString(bundle, key), args);
    }

    /** The same as getString with arguments. */
    public static String formatString(String bundle, String key, Object... args) {
        return getString(bundle, key, args);
    }

    /**
     * Reads a setting (not a label) from a .properties file on the class path, whatever the locale,
     * e.g. getProperty("core/conf/X", "KEY") from core/conf/X.properties.
     */
    public static String getProperty(String bundle, String key) {
        return ResourceBundle.getBundle(bundle, Locale.ROOT).getString(key);
    }

    public static String getLabel(String bundle, String key) {
        return getString(bundle, key);
    }

    /** The same as getImageUrl. */
    public static URL getResource(String name) {
        return getImageUrl(name);
    }

    /** The same as getImageUrl. */
    public static URL getResourceUrl(String name) {
        return getImageUrl(name);
    }

    public static URL getImageUrl(String name) {
        return ResourceLoader.class.getClassLoader().getResource(name);
    }

    /**
     * The image at that class-path name, or null when there is none.
     */
    public static Image loadImage(String name) {
        URL url = getImageUrl(name);
        return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
    }

    /**
     * The icon at that class-path name, or null when there is none.
     */
    public static javax.swing.Icon getIcon(String name) {
        URL url = getImageUrl(name);
        return url == null ? null : new javax.swing.ImageIcon(url);
    }
}
