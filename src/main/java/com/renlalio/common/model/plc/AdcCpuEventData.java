/*
 * One event from a CPU's event log: when it happened (milliseconds since 1970), its code and its
 * text.
 */
package com.renlalio.common.model.plc;

public class AdcCpuEventData {

    private final long time;
    private final int code;
    private final String text;

    public AdcCpuEventData(long time, int code, String text) {
        this.time = time;
        this.code = code;
        this.text = text;
    }

    public long getTime() {
        return time;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
