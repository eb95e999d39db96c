/*
 * A message received from the PLC.
 */
package com.renlalio.comm.data;

public class CommMessage {
}
