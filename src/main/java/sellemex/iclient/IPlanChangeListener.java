package sellemex.iclient;

import sellemex.types.CImagingPlan;

/**
 * Told through CImagingPlan.planChanged when an imaging plan has been changed.
 */
public interface IPlanChangeListener
{
	/**
	 * Receives the plan that was changed.
	 */
	public void imagingPlanChanged(CImagingPlan plan);
}
