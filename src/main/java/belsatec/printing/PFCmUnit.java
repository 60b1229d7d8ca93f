/*
 * Example: 2 cm gives 2 × 72 / 2.54 ≈ 56.69 points.
 */
package belsatec.printing;

/**
 * A length in centimetres (72 / 2.54 points).
 */
public class PFCmUnit extends PFUnit {

	public PFCmUnit() {
	}

	public PFCmUnit(double cm) {
		super(cm);
	}

	@Override
	protected double getPointsPerUnit() {
		return 72.0 / 2.54;
	}

	@Override
	protected PFUnit create() {
		return new PFCmUnit();
	}
}
