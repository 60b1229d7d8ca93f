package belsatec.ui;

import sellemex.types.CImageOp;

/**
 * Told by an adjustment dialog when its operation is accepted or rejected, and when the view has
 * to be redrawn during the adjustment.
 */
public interface IAdjustListener
{
	public void adjustmentAccepted(CImageOp cimageOp);

	public void adjustmentRejected();

	public void repaintFrame();
}
