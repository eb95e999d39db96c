/*
 * One I/O component of a module, known by its reference name.
 */
package com.renlalio.common.model.plc;

import java.io.Serializable;

public class AdcIoComponent implements Serializable {

    private final String refName;

    public AdcIoComponent(String refName) {
        this.refName = refName;
    }

    public String getRefName() {
        return refName;
    }
}
