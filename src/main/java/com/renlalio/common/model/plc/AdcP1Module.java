/*
 * Marks a module of the P1 family.
 */
package com.renlalio.common.model.plc;

public interface AdcP1Module {
}
