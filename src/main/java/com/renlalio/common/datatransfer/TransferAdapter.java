/*
 * The transfer handler of a ladder grid, made with the TransferType of the data it stands for
 * (rungs or cells). It adds nothing to a TransferHandler without a property, so it neither
 * imports nor exports anything.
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
}
