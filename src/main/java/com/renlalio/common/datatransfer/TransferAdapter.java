/*
 * The transfer handler of a ladder grid: it moves rungs or cells by drag and drop and through the
 * clipboard, each kind of data under its TransferType.
 */
package com.renlalio.common.datatransfer;

import com.renlalio.common.datatransfer.types.TransferType;

import javax.swing.TransferHandler;

@SuppressWarnings("serial")
public class TransferAdapter extends TransferHandler {

	private final TransferType type;

	public TransferAdapter(TransferType type) {
		super(null);
		this.type = type;
	}

	public TransferType getTransferType() {
		return type;
	}
}
