/*
 * Application settings for the links to the PLC: whether the first two DTLS options are in use for
 * UDP channel connections.
 */
package unnamed;

public class ConfigManager {

    private static boolean firstDtlsOption;
    private static boolean secondDtlsOption;

    public static void setFirstDtlsOption(boolean value) {
        firstDtlsOption = value;
    }

    public static void setSecondDtlsOption(boolean value) {
        secondDtlsOption = value;
    }
}
