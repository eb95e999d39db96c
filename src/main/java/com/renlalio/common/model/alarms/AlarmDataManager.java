/*
 * Holds the alarm data of the application; there is one manager, shared by every project.
 */
package com.renlalio.common.model.alarms;

import java.util.Vector;

public class AlarmDataManager {

    private static final AlarmDataManager instance = new AlarmDataManager();

    private AlarmDataManager() {
    }

    public static AlarmDataManager getInstance() {
        return instance;
    }

    private final Vector<Alarm> alarms = new Vector<>();

    /**
     * The live list of alarms, in the order they were added.
     */
    public Vector<Alarm> getAlarms() {
        return alarms;
    }

    public void addAlarm(Alarm alarm) {
        alarms.add(alarm);
    }

    public boolean isEmpty() {
        return alarms.isEmpty();
    }
}
