/*
 * The data logger settings a project keeps for its PLC.
 */
package com.renlalio.common.model.logger;

import java.io.Serializable;

public class AdcPlcLoggerData implements Serializable {
}
