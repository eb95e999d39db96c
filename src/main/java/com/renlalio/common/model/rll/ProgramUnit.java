/*
 * A part of a program that holds instructions, such as one rung of a ladder program.
 */
package com.renlalio.common.model.rll;

public interface ProgramUnit
{
}
