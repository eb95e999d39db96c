/*
 * Marks a part of the P3 family, a module or another element of its configuration.
 */
package com.renlalio.common.model.plc;

public interface AdcP3ModelObject {
}
