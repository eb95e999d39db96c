/*
 * Start-up options that AppStartup applies: locale, logging and look and feel.
 */
package unnamed;

public interface AppOptions {

    enum Key { LANGUAGE, COUNTRY, DEBUG, LOGFILE, LAF }

    /**
     * The option's value, or null when it was not given.
     */
    String getValue(Key key);
}
