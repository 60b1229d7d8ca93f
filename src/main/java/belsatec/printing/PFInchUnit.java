/*
 * Inch length: the value stays in points, and is read and written in inches of 72 points each.
 */
package belsatec.printing;

/**
 * A length in inches (72 points).
 */
public class PFInchUnit extends PFUnit {

	public PFInchUnit() {
	}

	public PFInchUnit(double inches) {
		super(inches);
	}

	@Override
	protected double getPointsPerUnit() {
		return 72.0;
	}

	@Override
	protected PFUnit create() {
		return new PFInchUnit();
	}
}
