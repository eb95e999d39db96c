/*
 * The data view entries a project keeps for monitoring.
 */
package com.renlalio.common.model.monitor;

import java.io.Serializable;

public class AdcDataViewDataList implements Serializable {
}
