/*
 * A block of PLC SRAM data a project keeps for monitoring.
 */
package com.renlalio.common.model.monitor;

import java.io.Serializable;

public class AdcPlcSramData implements Serializable {
}
