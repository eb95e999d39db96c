/*
 * Checks a licence key typed at the start. No key is issued for this build, so every key is
 * refused.
 */
package unnamed;

public class LicenseKeyValidator {

    public static boolean isValid(String key) {
        return false;
    }
}
