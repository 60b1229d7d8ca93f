/*
 * Maps chair settings (seat height, backrest, legrest, headrest arm and joints, cushion length,
 * base and chair swivel, bowl) to image pixel transforms. Each setter clamps or stores its value,
 * then keeps a derived pixel offset or radian angle. The getTransform methods build fresh
 * AffineTransforms from those values on each call. The headrest chain runs backrest, then arm A,
 * then arm B, then cushion; chair swivel and bowl are built on the base swivel. Each child step is
 * concatenated, so it acts in the parent part's coordinates.
 */
package beltalio.chair;

import java.awt.Point;
import java.awt.geom.AffineTransform;

/**
 * Movement representation
 *
 */
public class SovereingChairMovement extends ChairMovement
{
	///////////////////////////////////////////////////////////////
	// CHAIR
	private static final double SEAT_HEIGHT_MIN   = 0.0;
	private static final double SEAT_HEIGHT_MAX   = 388.0;
	private static final double SEAT_HEIGHT_START = 0;
	protected static final double CUSPIDOR_HEIGHT  = 388.0;
	protected static final double CUSPIDOR_HEIGHT_PXL  = 80.0;
	/**
	 * About 0.206 pixels per millimetre: 388 mm of travel maps onto 80 pixels.
	 */
	protected static final double SCALE  = CUSPIDOR_HEIGHT_PXL / CUSPIDOR_HEIGHT;
	private static final double LEGREST_ANGLE_MIN   = -97.0;
	private static final double LEGREST_ANGLE_MAX   = 8.0;
	private static final double LEGREST_ANGLE_START = -1.0;
	
	static final double CUSHION_LENGTH_MIN   = 0.0;
	static final double CUSHION_LENGTH_MAX   = 80.0;
	static final double CUSHION_LENGTH_PXL  = 20.0;
	/**
	 * 0.25 pixels per millimetre, so a 40 mm cushion length moves it 10 pixels.
	 */
	static final double CUSHION_PIX_PER_MM  = CUSHION_LENGTH_PXL / 80.0;
	
	static final double HEADREST_LENGTH_MIN   = 0.0;
	static final double HEADREST_LENGTH_MAX   = 234.0;
	static final double HEADREST_LENGTH_PXL  = 45.0;
	/**
	 * About 0.192 pixels per millimetre over the 0 to 234 mm range.
	 */
	static final double HEADREST_PIX_PER_MM  = HEADREST_LENGTH_PXL / HEADREST_LENGTH_MAX;
	static final double HEADREST_EXTRA_OFFSET_IN_PIX  = -4.0;
	
	protected double m_DeltaBackrestCushion = 0.0;
	
	protected double m_DeltaHeadrestJJLLength   = 0.0;
	protected double m_DeltaHeadrestJJLJointA   = 0.0;
	protected double m_DeltaHeadrestJJLJointB   = 0.0;
	
	protected double m_baseSwivelAngle = 0.0;
	protected double m_chairSwivelAngle = 0.0;
	protected double m_bowlAngle = 0.0;
	
	protected double m_DeltaChairSwivel = 0.0;
	protected double m_DeltaBaseSwivel = 0.0;
	protected double m_DeltaBowl = 0.0;
	
	protected Point m_baseSwivelTurningPoint;
	protected Point m_chairSwivelTurningPoint;
	protected Point m_bowlTurningPoint;
	protected Point m_jointAPoint;
	protected Point m_jointBPoint;

	/**
	 * Constructor.
	 */
	public SovereingChairMovement()
	{
		// Pivot points in image pixel coordinates; the base swivel, chair swivel and bowl pivots
		// share x = 403.
		m_BackRestTurningPoint = new Point(184,273);
		m_LegRestTurningPoint = new Point(272,262);
		m_baseSwivelTurningPoint = new Point(403,95);
		m_chairSwivelTurningPoint = new Point(403,121);
		m_bowlTurningPoint = new Point(403,58);
		m_jointAPoint = new Point(103,267);
		m_jointBPoint = new Point(78,267);
	}
	
	/** 
	 * Set rotation angle of backrest
	 * 
	 * @param	value	angle
	 */
	@Override
	public void setBackrestAngle(double value)
	{
		m_BackrestAngle = value;
		m_DeltaBackrestAngle = m_BackrestAngle * (Math.PI / 180);
		// The backrest pivot is edited in place. Below 30 degrees it sits at (184,273). From 30
		// degrees it rises 0.15 pixels per degree, truncated to int, so 70 degrees gives y = 267.
		if (value<30){
			m_BackRestTurningPoint.x=184;
			m_BackRestTurningPoint.y=273;
		}
		else if(value>=30){
			m_BackRestTurningPoint.x=184;
			m_BackRestTurningPoint.y=(int)(273-(value-30)*0.15);
		}
	}
	
	/** 
	 * Set rotation angle of legrest
	 * 
	 * @param	value	angle
	 */
	@Override
	public void setLegrestAngle(double value)
	{
		if (value < LEGREST_ANGLE_MIN)
			m_LegrestAngle = LEGREST_ANGLE_MIN;
		else if (value > LEGREST_ANGLE_MAX)
			m_LegrestAngle = LEGREST_ANGLE_MAX;
		else
			m_LegrestAngle = value;
		// The angle is taken relative to the -1 degree start. A legrest at 8 gives (-1 - 8) = -9
		// degrees, about -0.157 radians.
		m_DeltaLegrestAngle = (LEGREST_ANGLE_START - m_LegrestAngle) * (Math.PI / 180);
	}
	
	public void setChairSwivelAngle(double angle) {
		// A 90 degree offset is added, so an input of 0 rotates the seat top by a quarter turn
		// (pi/2).
		m_chairSwivelAngle = angle+90;
		m_DeltaChairSwivel = m_chairSwivelAngle * (Math.PI / 180);
	}

	public void setBaseSwivelAngle(double angle) {
		m_baseSwivelAngle = angle;
		m_DeltaBaseSwivel = m_baseSwivelAngle * (Math.PI / 180);
	}

	public void setBowlAngle(double angle) {
		// Input is clamped to plus or minus 220 degrees before being converted to radians.
		if(angle>220)angle=220;
		else if (angle<-220)angle=-220;
		m_bowlAngle = angle;
		m_DeltaBowl = angle * (Math.PI / 180);
	}
	/**
	 * Set seat height
	 * @param 	mmvalue	(in mm)
	 */
	@Override
	public void setSeatHeight(double mmvalue)
	{
		if (mmvalue < SEAT_HEIGHT_MIN)
			m_SeatHeight = SEAT_HEIGHT_MIN;
		else if (mmvalue > SEAT_HEIGHT_MAX)
			m_SeatHeight = SEAT_HEIGHT_MAX;
		else
			m_SeatHeight = mmvalue;
		// Height is clamped to 0..388 mm, then scaled and negated. For example, 194 mm gives (0 -
		// 194) * 0.206 = -40 pixels.
		m_DeltaSeatHeight = (SEAT_HEIGHT_START - m_SeatHeight) * (SCALE);
	}
	
	/**
	 * Set backrest cushion length
	 * @param 	mmvalue	(in mm)
	 */
	public void setBackRestCushionLength(double mmvalue)
	{
		double inPixels = mmvalue * CUSHION_PIX_PER_MM;
		// The value is not clamped here. The negative result shifts the big cushion along the
		// backrest's own x axis.
		m_DeltaBackrestCushion = - inPixels;
	}
	
	/**
	 * Set headrest positions
	 * @param 	values	mm,degrees...
	 */
	@Override
	public void setHeadrestPositionJJL(int[] values)
	{
		// values needs at least three entries: length, joint A and joint B.
		m_HeadrestJJLLength = values[0];
		m_HeadrestJJLJointA = values[1];
		m_HeadrestJJLJointB = values[2];
		double inPixels = m_HeadrestJJLLength * HEADREST_PIX_PER_MM;
		// For a length of 117 mm this gives -22.5 - 4 = -26.5 pixels. The fixed -4 applies even at
		// length 0.
		m_DeltaHeadrestJJLLength = -inPixels + HEADREST_EXTRA_OFFSET_IN_PIX;
		m_DeltaHeadrestJJLJointA = (m_HeadrestJJLJointA) * (Math.PI / 180);
		// Joint B is negated while joint A is not, so equal inputs turn the two joints in opposite
		// directions.
		m_DeltaHeadrestJJLJointB = -(m_HeadrestJJLJointB) * (Math.PI / 180);
	}

	/**
	 * ignored
	 */
	@Override
	public void setHeadrestPosition(int[] values) {
		
	}
	
	public AffineTransform getTransformChairSwivel() {
		AffineTransform at = getTransformBaseSwivel();
		AffineTransform chair = new AffineTransform();
		chair.setToRotation(m_DeltaChairSwivel,
		m_chairSwivelTurningPoint.x,
		m_chairSwivelTurningPoint.y);
		// Concatenating applies the seat rotation about its own pivot first, then the base swivel.
		// The seat top turns on its own and also follows the base.
		at.concatenate(chair);
		return at;
	}

	public AffineTransform getTransformBaseSwivel() {
		AffineTransform at = new AffineTransform();
		at.setToRotation(m_DeltaBaseSwivel,
				m_baseSwivelTurningPoint.x,
				m_baseSwivelTurningPoint.y);
		return at;
	}
	
	public AffineTransform getTransformBowl() {
		AffineTransform at = getTransformBaseSwivel();
		AffineTransform bowl = new AffineTransform();
		bowl.setToRotation(m_DeltaBowl,
				m_bowlTurningPoint.x,
				m_bowlTurningPoint.y);
		at.concatenate(bowl);
		return at;
	}
	
	public AffineTransform getTransformBackrestCushionSmall() {
		// The small cushion has no offset of its own and moves rigidly with the backrest.
		return getTransformBackrest();
	}
	
	public AffineTransform getTransformBackrestCushionBig() {
		AffineTransform at = getTransformBackrest();
		AffineTransform cushionDelta = new AffineTransform();
		cushionDelta.setToTranslation(m_DeltaBackrestCushion, 0);
		at.concatenate(cushionDelta);
		return at;
	}
	
	public AffineTransform getTransformArmA() {
		AffineTransform at = getTransformBackrest();
		AffineTransform armDelta = new AffineTransform();
		// The arm slides along the backrest's x axis by the headrest length offset. Arm B and the
		// headrest cushion inherit this slide through their getters.
		armDelta.setToTranslation(m_DeltaHeadrestJJLLength, 0);
		at.concatenate(armDelta);
		return at;
	}

	public AffineTransform getTransformArmB() {
		AffineTransform at = getTransformArmA();
		AffineTransform armDelta = new AffineTransform();
		// Joint A rotates about its pivot inside the slid arm's coordinates, so the pivot moves
		// with the arm length.
		armDelta.rotate(m_DeltaHeadrestJJLJointA,
				m_jointAPoint.x,
				m_jointAPoint.y);
		at.concatenate(armDelta);
		return at;
	}

	public AffineTransform getTransformCushion() {
		AffineTransform at = getTransformArmB();
		AffineTransform cushionDelta = new AffineTransform();
		cushionDelta.rotate(m_DeltaHeadrestJJLJointB,
				m_jointBPoint.x,
				m_jointBPoint.y);
		at.concatenate(cushionDelta);
		return at;
	}
	
	/**
	 * offsets for legrest and seat
	 */
	private static final double[] LEGREST_OFFSET = {5,0};
	private static final double[] SEAT_OFFSET = {5,0};
	/* (non-Javadoc)
	 * @see beltalio.chair.ChairMovement#getTransformLegrest()
	 */
	@Override
	public AffineTransform getTransformLegrest() {
		AffineTransform aff = super.getTransformLegrest();
		addOffset(aff, LEGREST_OFFSET);
		return aff;
	}
	
	/* (non-Javadoc)
	 * @see beltalio.chair.ChairMovement#getTransformSeat()
	 */
	@Override
	public AffineTransform getTransformSeat() {
		AffineTransform aff = super.getTransformSeat();
		addOffset(aff,SEAT_OFFSET);
		return aff;
	}
	
	/**
	 * The translation is concatenated, so the 5 pixel x shift acts in the part's own coordinates
	 * before the base transform is applied.
	 */
	private static void addOffset(AffineTransform orig, double[] offset) {
		AffineTransform tx = new AffineTransform();
		tx.translate(offset[0], offset[1]);
		orig.concatenate(tx);
	}
	
	
	
}
