/*
 * How the PLC is asked for a tag's value: DIRECT by the tag's own system id, INDIRECT by an array
 * id with index ids, for array elements whose index may be another tag.
 */
package com.renlalio.common.model.tag;

public enum MonitorType {
    DIRECT, INDIRECT
}
