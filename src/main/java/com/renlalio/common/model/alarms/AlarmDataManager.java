/*
 * Holds the alarm data of the application; there is one manager, shared by every project.
 */
package com.renlalio.common.model.alarms;

public class AlarmDataManager {

    private static final AlarmDataManager instance = new AlarmDataManager();

    private AlarmDataManager() {
    }

    public static AlarmDataManager getInstance() {
        return instance;
    }
}
