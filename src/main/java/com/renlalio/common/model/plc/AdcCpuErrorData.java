/*
 * One error that a CPU reports: its code and its text.
 */
package com.renlalio.common.model.plc;

public class AdcCpuErrorData {

    private final int code;
    private final String text;

    public AdcCpuErrorData(int code, String text) {
        this.code = code;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
