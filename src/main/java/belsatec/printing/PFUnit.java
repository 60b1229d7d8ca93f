package belsatec.printing;

/**
 * A length on the printed page. The value is kept in points (1/72 inch, the unit of printer
 * graphics); each subclass reads and writes it in its own unit. The arithmetic methods leave this
 * object as it is and return a new one of the same class, with plain numbers taken in this
 * object's unit.
 */
public abstract class PFUnit {

	/**
	 * The one stored value. Changing the class of a length changes only how it is read, never its
	 * size.
	 */
	private double points;

	protected PFUnit() {
	}

	protected PFUnit(double units) {
		setUnits(units);
	}

	/** Points in one unit of this class. */
	protected abstract double getPointsPerUnit();

	/** A new, zero length of this class. */
	protected abstract PFUnit create();

	public double getPoints() {
		return points;
	}

	public void setPoints(double parPoints) {
		points = parPoints;
	}

	public double getUnits() {
		// For inches, 36 points read as 0.5.
		return points / getPointsPerUnit();
	}

	public void setUnits(double units) {
		points = units * getPointsPerUnit();
	}

	private PFUnit withPoints(double p) {
		PFUnit u = create();
		u.setPoints(p);
		return u;
	}

	public PFUnit add(double units) {
		// The number is in this object's unit: 2 inches plus 0.5 gives 180 points.
		return withPoints(points + units * getPointsPerUnit());
	}

	public PFUnit add(PFUnit other) {
		return withPoints(points + other.getPoints());
	}

	public PFUnit substract(double units) {
		// The number is in this object's unit: 2 inches less 0.5 gives 108 points.
		return withPoints(points - units * getPointsPerUnit());
	}

	public PFUnit substract(PFUnit other) {
		return withPoints(points - other.getPoints());
	}

	public PFUnit multiply(double factor) {
		return withPoints(points * factor);
	}

	/** This length times the other one read in this unit, e.g. 3 inches times 0.2 inch is 0.6 inch. */
	public PFUnit multiply(PFUnit other) {
		// The other length is read in this unit, so the result does not depend on the other
		// object's class.
		return withPoints(points * (other.getPoints() / getPointsPerUnit()));
	}

	public PFUnit divide(double divisor) {
		return withPoints(points / divisor);
	}

	/** This length read in units of the other one, e.g. 1 inch divided by 0.25 inch is 4. */
	public PFUnit divide(PFUnit other) {
		// The ratio is stored as units, so getUnits() on the result returns it: 72 / 18 * 72 = 288
		// points, read as 4 inches.
		return withPoints(points / other.getPoints() * getPointsPerUnit());
	}

	@Override
	public String toString() {
		return getUnits() + " (" + points + " pt)";
	}
}
