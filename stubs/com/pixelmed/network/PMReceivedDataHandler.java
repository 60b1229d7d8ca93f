package com.pixelmed.network;

/**
 * Stands in for the maker's patched DICOM toolkit, in which ReceivedDataHandler could be
 * subclassed from outside the package and kept a debugLevel field: the served toolkit (pixelmed
 * 20220618) made its constructors package-private and dropped the field.
 */
public abstract class PMReceivedDataHandler extends ReceivedDataHandler {

	protected int debugLevel;

	public PMReceivedDataHandler(int debugLevel) {
		super(debugLevel);
		this.debugLevel = debugLevel;
	}
}
