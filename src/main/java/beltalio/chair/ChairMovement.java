package beltalio.chair;

import java.awt.Point;
import java.awt.geom.AffineTransform;

/**
 * Chair movement class.
 */
public class ChairMovement {
		
   /**
    * Used movement counters IDs.
    */
	public static final int BACKREST_ANGLE  = 0;
	public static final int LEGREST_ANGLE   = 1;
	public static final int HEADREST_HEIGHT  = 2;
	public static final int HEADREST_ANGLE_A = 3;
	public static final int HEADREST_ANGLE_B = 4;
	public static final int SEAT_HEIGHT     = 5;
	
	/**
	 * Joint points
	 */
	public static final Point JOINT_A = new Point(112,209);
	public static final Point JOINT_B = new Point(83,209);
		
	/**
	 * Constants for movements.
	 */
	
	// headrest start length
	private static final int HEADREST_JJL_LENGHT_START = 123;	
	private static final int HEADREST_LENGHT_START = 176;	

	// backrest angle
	private static final double BACKREST_ANGLE_MIN   = -7.0;
	private static final double BACKREST_ANGLE_MAX   = 67.0;
	private static final double BACKREST_ANGLE_START = 0.0;
		
	// legrest angle
	private static final double LEGREST_ANGLE_MIN    = -23.0;
	private static final double LEGREST_ANGLE_MAX    = 7.0;
	private static final double LEGREST_ANGLE_START  = -1.0;
	
	// seat height
	private static final double SEAT_HEIGHT_MIN      = 442.0;
	private static final double SEAT_HEIGHT_MAX      = 893.0;
	private static final double SEAT_HEIGHT_START    = 670.0;
	
	// cuspidor height
	private static final double CUSPIDOR_HEIGHT      = 900.0; 
	
	// height in pixels
	private static final double CUSPIDOR_HEIGHT_PXL  = 200.0;
	/**
	 * Millimetres to pixels: 200 / 900 ≈ 0.222, so the 442–893 mm seat range covers about 100
	 * pixels.
	 */
	private static final double SCALE         = CUSPIDOR_HEIGHT_PXL / CUSPIDOR_HEIGHT;
	                     
	// degrees to radians
	protected static final double COEFF = Math.PI/180.0;
	
	// turning points
	protected Point m_BackRestTurningPoint = new Point(233,191);
	protected Point m_LegRestTurningPoint  = new Point(345,201);
	
    // backrest angle
	protected double m_BackrestAngle      = 0.0; 
	// backrest pre-calculated value
	protected double m_DeltaBackrestAngle = 0.0;
    // legrest angle
	protected double m_LegrestAngle       = 0.0;
	// legrest pre-calculated value
	protected double m_DeltaLegrestAngle  = 0.0;
	// seat height
	protected double m_SeatHeight      = 0.0;
	protected double m_DeltaSeatHeight = 0.0;
	
	// headrest length
	protected double m_HeadrestLength       = 0.0;
	// headrest length offset
	protected double m_HeadrestLengthOffset = 0.0; 
	// headrest height (MD/SC)
	protected double m_HeadrestHeight       = 0.0;
	// headrest angle (MD/SC)
	protected double m_HeadrestAngle        = 0.0;
    // headrest JJL length
	protected double m_HeadrestJJLLength    = 0.0;
    // headrest JJL joint A angle
	protected double m_HeadrestJJLJointA    = 0.0;
	// headrest JJL arm B
	protected double m_HeadrestJJLJointB    = 0.0;

	/***********************************************************************/
	/**
	 *  @return backrest angle.
	 */
	public double getBackrestAngle() {
		return m_BackrestAngle;		
	}
	/**
	 *  @return legrest angle.
	 */
	public double getLegrestAngle() {
		return m_LegrestAngle;		
	}
	/**
	 *  @return seat height.
	 */
	public double getSeatHeight() {
		return m_SeatHeight;		
	}
	/**
	 *  @return seat height in inches, truncated to one decimal.
	 */
	public double getSeatHeightInch() {
		// Truncated, not rounded: 670 mm gives 100*670/25.4 = 2637, then 263, then 26.3.
		int h  = (int)(100.0 * m_SeatHeight / 25.4);
		double d = (double)(h / 10);
		return d/10.0;	
	}	
	
	/**
	 *  @return headrest length.
	 */
	public double getHeadrestLength() {
		return m_HeadrestLength;		
	}
    /**
     *  @return headrest length without offset.
     */
    public double getHeadrestLengthZeroOffset() {
    	// Subtracts 226 mm from the stored length, which already includes HEADREST_LENGHT_START
    	// (176), so values[0] = 50 gives 0.
    	return m_HeadrestLength - 226.0;
    }
    
    public double getHeadrestLengthOffset() {
    	return m_HeadrestLengthOffset;
    }
    
	/**
	 *  @return headrest height.
	 */
	public double getHeadrestHeight() {
		return m_HeadrestHeight;		
	}
	
	/**
	 *  @return headrest angle.
	 */
	public double getHeadrestAngle() {
		return m_HeadrestAngle;		
	}	

	/**
	 *  @return JJL headrest length.
	 */
	public double getHeadrestJJLLength() {
		return m_HeadrestJJLLength;		
	}			
	
	/**
	 *  @return JJL headrest joint A angle.
	 */
	public double getHeadrestJJLJointA() {
		return m_HeadrestJJLJointA;		
	}		

	/**
	 *  @return JJL headrest arm B - angle AB.
	 */
	public double getHeadrestJJJointB() {
		return m_HeadrestJJLJointB;		
	}		

   /**
	*  Resets angles and seat height to zero.
	*/
	public void clear() {
		// Only the stored angles and height are reset; the delta values used by the transforms
		// keep their last values.
		m_LegrestAngle  = 0.0;
		m_BackrestAngle = 0.0;
		m_SeatHeight    = 0.0;
	}

	/**
	 *  Sets backrest angle.
	 *  
	 *  @param value angle in degrees.
	 */
	public void setBackrestAngle(double value) {
		
		// rotate backrest		
		if (value < BACKREST_ANGLE_MIN)
			m_BackrestAngle = BACKREST_ANGLE_MIN;
		else if (value > BACKREST_ANGLE_MAX)
			m_BackrestAngle = BACKREST_ANGLE_MAX;
		else
			m_BackrestAngle = value;
		
		// Radians relative to the start pose; 67 degrees gives about 1.169 rad.
		m_DeltaBackrestAngle = (m_BackrestAngle-BACKREST_ANGLE_START)*COEFF;
		
	}
	
	/**
	 *  Sets legrest angle.
	 *  
	 *  @param value angle in degrees.
	 */
	public void setLegrestAngle(double value) {

		// rotate legrest
		if (value < LEGREST_ANGLE_MIN)
			m_LegrestAngle = LEGREST_ANGLE_MIN;
		else if (value > LEGREST_ANGLE_MAX)
			m_LegrestAngle = LEGREST_ANGLE_MAX;
		else
			m_LegrestAngle = value;
		
		// The sign is reversed compared with the backrest, so a larger legrest angle turns the
		// image the other way; -1 degree gives zero rotation.
		m_DeltaLegrestAngle = (LEGREST_ANGLE_START - m_LegrestAngle)*COEFF;
		
	}

	/**
	 *  Sets seat height.
	 *  
	 *  @param value seat height in mm.
	 */
	public void setSeatHeight(double value) {

		// move seat
		if (value < SEAT_HEIGHT_MIN)
			m_SeatHeight = SEAT_HEIGHT_MIN;
		else if (value > SEAT_HEIGHT_MAX)
			m_SeatHeight = SEAT_HEIGHT_MAX;
		else
			m_SeatHeight = value;
		
		// Positive when the seat is below 670 mm, which moves parts down on screen; 442 mm gives
		// (670-442)*0.222 ≈ +50.7 px.
		m_DeltaSeatHeight = (SEAT_HEIGHT_START-m_SeatHeight)*SCALE;
						
	}

	/**
	 *  Set JJL headrest position.
	 * 
	 * @param values headrest position.
	 */
	public void setHeadrestPositionJJL(int[] values) {
		
		// -55 marks no JJL headrest; a neutral pose with joint B at 180 degrees is used, which
		// makes the cushion's B rotation zero. At least three values are needed.
		if (values[0] != -55) {
			m_HeadrestJJLLength = HEADREST_JJL_LENGHT_START - values[0]; // headrest length
			m_HeadrestJJLJointA = values[1]/10.0; // arm joint A angle
			m_HeadrestJJLJointB = values[2]/10.0; // arm B angle AB			
		}
		else {
			m_HeadrestJJLLength = HEADREST_JJL_LENGHT_START;
			m_HeadrestJJLJointA = 0.0;
			m_HeadrestJJLJointB = 180.0;			
		}
		
	}

	/**
	 * Set MD/SC headrest position.
	 * 
	 * @param values headrest position.
	 */
	public void setHeadrestPosition(int[] values) {
		// A first value of 0 means no headrest and clears all four values; otherwise at least four
		// values are needed.
		if (values[0] != 0) {
			m_HeadrestLength       = HEADREST_LENGHT_START + values[0]; // headrest length
			m_HeadrestLengthOffset = values[1]; // headrest length offset
			m_HeadrestHeight       = values[2]; // headrest height
			// Angle arrives in tenths of a degree; 125 gives 12.5.
			m_HeadrestAngle        = values[3]/10.0; // headrest angle
		}
		else {
		    m_HeadrestLength       = 0.0; // headrest length
		    m_HeadrestLengthOffset = 0.0; // headrest length offset
			m_HeadrestHeight       = 0.0; // headrest height
			m_HeadrestAngle        = 0.0; // headrest angle			
		}
	}
	
	/**
	 * Calculates transform and returns arm A movement transform.
	 *  
	 * @return arm A movement transform.
	 */
	public AffineTransform getTransformArmA() {
			
		AffineTransform at = new AffineTransform();
		
        double deg2rad = COEFF;
        // 123 - 223 + length; with no headrest (length 123) this is +23 mm along the backrest
        // direction.
        double HRlengthWithOffset = HEADREST_JJL_LENGHT_START - 223.0 + m_HeadrestJJLLength;
        
		// move to current seat height
        at.setToTranslation(
        		0.0 + HRlengthWithOffset * Math.cos(m_BackrestAngle*deg2rad)*SCALE,
        		m_DeltaSeatHeight + HRlengthWithOffset * Math.sin(m_BackrestAngle*deg2rad)*SCALE
        		);
		
		// rotate at joint
		at.rotate(m_DeltaBackrestAngle, m_BackRestTurningPoint.x, m_BackRestTurningPoint.y);

		return at;		
	}	

	/**
	 * Calculates transform and returns arm B movement transform.
	 *  
	 * @return arm B movement transform.
	 */
	public AffineTransform getTransformArmB() {
		
		AffineTransform at = new AffineTransform();
		
        double deg2rad = COEFF;
        double HRlengthWithOffset = HEADREST_JJL_LENGHT_START - 223.0 + m_HeadrestJJLLength;
        
		// move to current seat height
        at.setToTranslation(
        		0.0 + HRlengthWithOffset * Math.cos(m_BackrestAngle*deg2rad)*SCALE,
        		m_DeltaSeatHeight + HRlengthWithOffset * Math.sin(m_BackrestAngle*deg2rad)*SCALE
        		);
		
		// rotate at joint
		at.rotate(m_DeltaBackrestAngle, m_BackRestTurningPoint.x, m_BackRestTurningPoint.y);

		// rotate at A joint
		at.rotate(m_HeadrestJJLJointA/50.0, JOINT_A.x, JOINT_A.y);		
		
		return at;		
	}	
	
	/**
	 * Calculates transform and returns cushion movement transform.
	 *  
	 * @return cushion movement transform.
	 */
	public AffineTransform getTransformCushion() {
		
		AffineTransform at = new AffineTransform();
		
        double deg2rad = COEFF;
        double HRlengthWithOffset = HEADREST_JJL_LENGHT_START - 223.0 + m_HeadrestJJLLength;
        
		// move to current seat height
        at.setToTranslation(
        		0.0 + HRlengthWithOffset * Math.cos(m_BackrestAngle*deg2rad)*SCALE,
        		m_DeltaSeatHeight + HRlengthWithOffset * Math.sin(m_BackrestAngle*deg2rad)*SCALE
        		);
		
		// rotate at joint
		at.rotate(m_DeltaBackrestAngle, m_BackRestTurningPoint.x, m_BackRestTurningPoint.y);

		// rotate at A joint
		at.rotate(m_HeadrestJJLJointA/50.0, JOINT_A.x, JOINT_A.y);
		
		// rotate at B joint
		at.rotate((m_HeadrestJJLJointB-180.0)/50.0, JOINT_B.x, JOINT_B.y);
		
		return at;		
	}	
	
	/**
	 * Calculates transform and returns headrest movement transform.
	 *  
	 * @return headrest movement transform.
	 */
	public AffineTransform getTransformHeadrest() {
		
		AffineTransform at = new AffineTransform();
		// move to current seat height
        at.setToTranslation(0.0, m_DeltaSeatHeight);
		// rotate at joint
		at.rotate(m_DeltaBackrestAngle, m_BackRestTurningPoint.x, m_BackRestTurningPoint.y);
		
		return at;		
	}	

	/**
	 * Calculates transform and returns backrest movement transform.
	 *  
	 * @return backrest movement transform.
	 */
	public AffineTransform getTransformBackrest() {
		
		AffineTransform at = new AffineTransform();
		// move to current seat height
        at.setToTranslation(0.0, m_DeltaSeatHeight);
		// rotate at joint
		at.rotate(m_DeltaBackrestAngle, m_BackRestTurningPoint.x, m_BackRestTurningPoint.y);
		
		return at;		
	}	
		
	/**
	 * Calculates transform and returns legrest movement transform.
	 *  
	 * @return legrest movement transform.
	 */
	public AffineTransform getTransformLegrest() {
		
		AffineTransform at = new AffineTransform();
		// move to current seat height
        at.setToTranslation(0.0, m_DeltaSeatHeight);
		// rotate at joint
		at.rotate(m_DeltaLegrestAngle, m_LegRestTurningPoint.x, m_LegRestTurningPoint.y);
		
		return at;		
	}	
			
	/**
	 * Calculates transform and returns seat movement transform.
	 *  
	 * @return seat movement transform.
	 */
	public AffineTransform getTransformSeat() {
		
		AffineTransform at = new AffineTransform();
		// move to current seat height
        at.setToTranslation(0.0, m_DeltaSeatHeight);
		
		return at;		
	}	
}
