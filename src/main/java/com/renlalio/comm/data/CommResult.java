/*
 * Outcome of one exchange with the PLC: a status (0 when the PLC answered) and the answer's data.
 * For a debug request the data is a Vector whose element at index 1 holds the raw reply bytes.
 */
package com.renlalio.comm.data;

public class CommResult {

    private final int status;
    private final Object data;

    public CommResult(int status, Object data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public Object getData() {
        return data;
    }

    public Object getPayload() {
        return getData();
    }
}
