/*
 * One alarm of a project: the tag whose value triggers it, the low and high thresholds and the
 * hysteresis it is compared with, the comparison (operation), the message shown and its colours,
 * the tags that mask it and that receive its state, and which events the PLC logs. An alarm is
 * dirty from its creation or its last change until it is marked clean, when it is downloaded.
 */
package com.renlalio.common.model.alarms;

import com.renlalio.common.model.tag.AdcAbstractTag;

public class Alarm {

    private final long alarmId;
    private AdcAbstractTag triggerTag;
    private AdcAbstractTag maskTag;
    private AdcAbstractTag stateTag;
    private float thresholdLow;
    private float thresholdHigh;
    private float hysteresis;
    private int operation;
    private int alarmMessageColor;
    private int alarmMessageFontColor;
    private String alarmMessage;
    private boolean ackRequired;
    private boolean logTriggered;
    private boolean logUserAck;
    private boolean logResolved;
    private boolean dirty = true;

    public Alarm(long alarmId, AdcAbstractTag triggerTag, String alarmMessage) {
        this.alarmId = alarmId;
        this.triggerTag = triggerTag;
        this.alarmMessage = alarmMessage != null ? alarmMessage : "";
    }

    public long getAlarmId() {
        return alarmId;
    }

    public AdcAbstractTag getTriggerTag() {
        return triggerTag;
    }

    public AdcAbstractTag getMaskTag() {
        return maskTag;
    }

    public void setMaskTag(AdcAbstractTag maskTag) {
        this.maskTag = maskTag;
        dirty = true;
    }

    public AdcAbstractTag getStateTag() {
        return stateTag;
    }

    public float getThresholdLow() {
        return thresholdLow;
    }

    public float getThresholdHigh() {
        return thresholdHigh;
    }

    public float getHysteresis() {
        return hysteresis;
    }

    public void setThresholds(float low, float high, float hysteresis) {
        thresholdLow = low;
        thresholdHigh = high;
        this.hysteresis = hysteresis;
        dirty = true;
    }

    public int getOperation() {
        return operation;
    }

    public void setOperation(int operation) {
        this.operation = operation;
        dirty = true;
    }

    public int getAlarmMessageColor() {
        return alarmMessageColor;
    }

    public int getAlarmMessageFontColor() {
        return alarmMessageFontColor;
    }

    public void setAlarmMessageColors(int color, int fontColor) {
        alarmMessageColor = color;
        alarmMessageFontColor = fontColor;
        dirty = true;
    }

    public String getAlarmMessage() {
        return alarmMessage;
    }

    public boolean isAckRequired() {
        return ackRequired;
    }

    public void setAckRequired(boolean ackRequired) {
        this.ackRequired = ackRequired;
        dirty = true;
    }

    public boolean isLogTriggered() {
        return logTriggered;
    }

    public boolean isLogUserAck() {
        return logUserAck;
    }

    public boolean isLogResolved() {
        return logResolved;
    }

    // which of the alarm's events the PLC logs
    public void setLogging(boolean triggered, boolean userAck, boolean resolved) {
        logTriggered = triggered;
        logUserAck = userAck;
        logResolved = resolved;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setClean() {
        dirty = false;
    }
}
