/*
 * Settings of the connections to the PLC: whether the third and fourth DTLS options are in use for
 * UDP channel connections.
 */
package unnamed;

public class ConnectionSettings {

    private static boolean thirdDtlsOption;
    private static boolean fourthDtlsOption;

    public static void setThirdDtlsOption(boolean value) {
        thirdDtlsOption = value;
    }

    public static void setFourthDtlsOption(boolean value) {
        fourthDtlsOption = value;
    }
}
