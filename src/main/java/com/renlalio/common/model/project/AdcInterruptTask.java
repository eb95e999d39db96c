/*
 * A ladder task run on an interrupt rather than in the scan; the editor desktop gives it its own
 * ladder frame.
 */
package com.renlalio.common.model.project;

public class AdcInterruptTask extends AdcTask
{
}
