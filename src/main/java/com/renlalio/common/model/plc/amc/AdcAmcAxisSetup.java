/*
 * The setup of one axis of a motion controller: its name, whether encoder feedback is enabled and
 * whether backlash compensation is used.
 */
package com.renlalio.common.model.plc.amc;

import java.io.Serializable;

public class AdcAmcAxisSetup implements Serializable {

    private String axisName;
    private boolean enableEncoderOpt;
    private boolean backlashCompOpt;

    public String getAxisName() {
        return axisName;
    }

    public boolean getEnableEncoderOpt() {
        return enableEncoderOpt;
    }

    public boolean getBacklashCompOpt() {
        return backlashCompOpt;
    }
}
