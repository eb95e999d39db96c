/*
 * The kinds of data that are dragged or copied between the project tree and the editors.
 */
package com.renlalio.common.datatransfer.types;

public enum TransferType {
	LIBTASK, RUNGS, CELLS
}
