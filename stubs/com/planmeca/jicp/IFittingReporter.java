// Stand-in for the maker's ICP fitting library (not served by any registry): the callback
// interface through which the fitting reports its progress and result.
package com.planmeca.jicp;

import javax.vecmath.Matrix4d;

public interface IFittingReporter {
	public void reportIntermediateResult(int iterations, double mse, Matrix4d offset);

	public void reportFinalResult(int iterations, double mse, Matrix4d offset);
}
