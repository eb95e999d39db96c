/*
 * Communication support that the start loads ahead of the desktop.
 */
package com.renlalio.core.comm;

public class CommSupport {
}
