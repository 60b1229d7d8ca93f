/*
 * Draws a chair from seven part images, each placed by its own affine transform, with lamp,
 * suction and flush overlays and a text block of movement values. The constructor allocates the
 * part and transform arrays, builds the movement model through an overridable factory and
 * registers the part images with a MediaTracker. Each setter hands its value to m_Movement, copies
 * the transforms of the parts that value affects, and repaints. paint waits for the tracked
 * images, then draws the parts, the overlays and the text.
 */
package beltalio.chair;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import garrerex.DentalUnitEvent.CleaningEventTypes;

import obmenix.PlanmecaCompactUnitFlushStates;

import beltalio.UIConstants;
import beltalio.images.ImageRes;
import beltalio.res.UIResource;

/**
 * Chair panel.
 */
@SuppressWarnings("serial")
public class Chair extends AbstractChair implements IChair {
  
   /**
    * Chair parts IDs.
    */
    public static final int PART_CUSPIDOR = 0;
    /**
     * Part IDs are indexes into m_ImageParts and m_Transforms and also MediaTracker IDs;
     * paintChairParts draws in ascending order, so the seat is drawn last and covers overlapping
     * parts.
     */
    public static final int PART_ARM_B    = 1;
    public static final int PART_CUSHION  = 2;
    public static final int PART_ARM_A    = 3;
    public static final int PART_BACKREST = 4;
    public static final int PART_LEGREST  = 5;
    public static final int PART_SEAT     = 6;
    public static final int NUMBER_PARTS  = 7;   
 	
    // parts transformations
    protected AffineTransform[] m_Transforms;
	
    // chair movement
    protected ChairMovement m_Movement;
       
	/**
	 * Constructor.
	 */
	public Chair() {		
		// create layout
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // parts
		m_ImageParts   = new Image[NUMBER_PARTS];
		m_Transforms   = new AffineTransform[NUMBER_PARTS];
		m_Movement     = createChairMovement();
		m_Tracker      = new MediaTracker(this);
        // Transforms start as identity, so until a setter runs each part is drawn at its image's
        // own coordinates.
        for (int i=0; i < NUMBER_PARTS; i++)
        	m_Transforms[i] = new AffineTransform();
        // load icons
        loadImages();
        // set colors
        setBackground(UIConstants.COLOR_IMAGE_BACKGROUND);
        setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));
        
	}

	protected ChairMovement createChairMovement() {
		return new ChairMovement();
	}
	
   /**
	* Load images.
	*/
	protected void loadImages() {
		// Toolkit.getImage loads lazily. Only the seven parts are tracked, so paint waits for them
		// alone; the lamp, suction and flush images are drawn with the panel as observer, which
		// repaints when their data arrives.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// parts
		m_ImageParts[PART_CUSPIDOR] = toolkit.getImage(ImageRes.class.getResource("cuspidor.png"));
		m_Tracker.addImage(m_ImageParts[PART_CUSPIDOR], PART_CUSPIDOR);
		m_ImageParts[PART_ARM_B] = toolkit.getImage(ImageRes.class.getResource("armB.png"));
		m_Tracker.addImage(m_ImageParts[PART_ARM_B], PART_ARM_B);
		m_ImageParts[PART_CUSHION] = toolkit.getImage(ImageRes.class.getResource("cushion.png"));
		m_Tracker.addImage(m_ImageParts[PART_CUSHION], PART_CUSHION);
		m_ImageParts[PART_ARM_A] = toolkit.getImage(ImageRes.class.getResource("armA.png"));
		m_Tracker.addImage(m_ImageParts[PART_ARM_A], PART_ARM_A);
		m_ImageParts[PART_BACKREST] = toolkit.getImage(ImageRes.class.getResource("backrest.png"));
		m_Tracker.addImage(m_ImageParts[PART_BACKREST], PART_BACKREST);
		m_ImageParts[PART_LEGREST] = toolkit.getImage(ImageRes.class.getResource("legrest.png"));
		m_Tracker.addImage(m_ImageParts[PART_LEGREST], PART_LEGREST);
		m_ImageParts[PART_SEAT] = toolkit.getImage(ImageRes.class.getResource("seat.png"));
		m_Tracker.addImage(m_ImageParts[PART_SEAT], PART_SEAT);
		// lamps
		m_ImageLight     = toolkit.getImage(ImageRes.class.getResource("lamp.png"));
		m_ImageSuction   = toolkit.getImage(ImageRes.class.getResource("suction.png"));
        // flush images
        loadFlushImages();
	}
	
	protected void loadFlushImages() {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		m_FlushImages  = new Hashtable<Integer, Image>();
		Image flushImage = null;
		
        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_start.png"));
        if (flushImage != null) {
        	// All start codes share one image. paint looks the image up by m_iFlushStatus, so a
        	// code missing from the map draws no overlay.
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_STARTED.getCode(),       flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_STARTED.getCode(), flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_STARTED.getCode(),  flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_WCS_STARTED.getCode(),               flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_SUCTION_DESINF_STARTED.getCode(),    flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_AUTO_STARTED.getCode(),              flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_DUWL_STARTED.getCode(),              flushImage);
        }
        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_1-insert_container.png"));
        if (flushImage != null) {
        	// Unit flush-state codes and cleaning event codes share one key space; if two codes
        	// are equal, the later put replaces the earlier image.
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_WAIT_BOTTLE.getCode(), flushImage);
        }
        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_2-spreading.gif"));
        if (flushImage != null) {
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_SPREAD_DESINF.getCode(), flushImage);
        }
        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_3-wait_cleaning_in_progr.png"));
        if (flushImage != null) {
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_WAIT_FOR_CONTINUE.getCode(), flushImage);
        }
        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_5-flushing.gif"));
        if (flushImage != null) {
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_FLUSH_STARTED.getCode(),         flushImage);
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_UNIT_FLUSHING.getCode(),         flushImage);
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_WCS_BOTTLE_FLUSHING.getCode(),       flushImage);
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_FEEDING.getCode(),       flushImage);
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_WAITING_DESINFTIME.getCode(),flushImage);
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_DESINF_STCS_FLUSHING.getCode(),      flushImage);
        }
        flushImage = toolkit.getImage(ImageRes.class.getResource("instrument_flushing.gif"));
        if (flushImage != null) {
        	m_FlushImages.put(PlanmecaCompactUnitFlushStates.FLUSH_INSTR_FLUSH_PROGRESSING.getCode(),flushImage);
        }        

        flushImage = toolkit.getImage(ImageRes.class.getResource("waterline_cleaning_6-ready.png"));
        if (flushImage != null) {
        	m_FlushImages.put(CleaningEventTypes.FLUSH_WCS_FINISHED.getCode(),               flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_FINISHED.getCode(),       flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_SHORT_FINISHED.getCode(), flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_INSTR_FLUSH_LONG_FINISHED.getCode(),  flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_SUCTION_DESINF_FINISHED.getCode(),    flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_DUWL_FINISHED.getCode(),              flushImage);
        	m_FlushImages.put(CleaningEventTypes.FLUSH_AUTO_FINISHED.getCode(),              flushImage);	
        }
	}
	/***********************************************************************/
	/**
	 * Rotates backrest and makes corresponding transformations for
	 * armA, armB and cushion.
	 * 
	 * @param value rest angle in degrees.
	 */
	public synchronized void setBackrestAngle(double value) {
		
		// The movement clamps the angle to -7..67 degrees, so 80 is stored as 67. Arm A, arm B and
		// the cushion also rotate about the backrest turning point, so their transforms are
		// fetched again; the seat and legrest ignore the backrest angle.
		m_Movement.setBackrestAngle(value);
		// set transforms
		m_Transforms[PART_BACKREST] = m_Movement.getTransformBackrest();
		m_Transforms[PART_ARM_A]    = m_Movement.getTransformArmA();
		m_Transforms[PART_ARM_B]    = m_Movement.getTransformArmB();
		m_Transforms[PART_CUSHION]  = m_Movement.getTransformCushion();
		// repaint
		repaint();
		
	}
	
	/**
	 * Rotates legrest.
	 * 
	 * @param value rest angle in degrees.
	 */
	public synchronized void setLegrestAngle(double value) {
		
		// Only the legrest transform reads the legrest angle, which is clamped to -23..7 degrees
		// and turned about the legrest's own pivot.
		m_Movement.setLegrestAngle(value);
		// set transforms
	    m_Transforms[PART_LEGREST] = m_Movement.getTransformLegrest();
		// repaint
		repaint();
		
	}
	
	/**
	 * Sets seat height.
	 * 
	 * @param value seat height in mm.
	 */
	public synchronized void setSeatHeight(double value) {
		
		// Every moving part's transform starts with the seat translation, so all six are fetched
		// again and the cuspidor stays at identity. The height is clamped to 442..893 mm and
		// scaled by 200/900 px per mm from 670, so 442 gives about 50.7 px down.
		m_Movement.setSeatHeight(value);
		// set transforms
		m_Transforms[PART_SEAT]     = m_Movement.getTransformSeat();
		m_Transforms[PART_LEGREST]  = m_Movement.getTransformLegrest();
		m_Transforms[PART_BACKREST] = m_Movement.getTransformBackrest();
		m_Transforms[PART_ARM_A]    = m_Movement.getTransformArmA();
		m_Transforms[PART_ARM_B]    = m_Movement.getTransformArmB();
		m_Transforms[PART_CUSHION]  = m_Movement.getTransformCushion();
		// repaint
		repaint();
		
	}
	
	/**
	 *  Set JJL headrest position.
	 * 
	 * @param pos headrest position.
	 */
	public synchronized void setHeadrestPositionJJL(int[] pos) {
		// Only arm A, arm B and the cushion read the headrest joints. A first value of -55 gives
		// length 123, joint A 0 and joint B 180, which means zero joint rotation; otherwise {10,
		// 200, 1900} gives length 113, joint A 20.0 and joint B 190.0.
		m_Movement.setHeadrestPositionJJL(pos);
		// set transforms
		m_Transforms[PART_ARM_A]   = m_Movement.getTransformArmA();
		m_Transforms[PART_ARM_B]   = m_Movement.getTransformArmB();
		m_Transforms[PART_CUSHION] = m_Movement.getTransformCushion();
		// repaint
		repaint();
	}

	/**
	 * Set MD/SC headrest position.
	 * 
	 * @param pos headrest position.
	 */
	public synchronized void setHeadrestPosition(int[] pos) {
		// This position feeds no transform, only the headrest text line, so a repaint alone is
		// enough.
		m_Movement.setHeadrestPosition(pos);
		repaint();
	}
	
	/**
	 * Resets the chair movement values.
	 */
	public void clear() {
		
		// Only the angle and height values printed by paintValues are reset; m_Transforms keeps
		// its entries, so the parts stay in their last pose until a setter runs again.
		m_Movement.clear();
		
		repaint();
		
	}
		
	/**
	 * Parts painting.
	 */
	public synchronized void paint(Graphics g) {

		// super.paint fills the background and draws the border, which clears the previous frame
		// before the parts are drawn over it.
		super.paint(g);
		
		Graphics2D g2 = (Graphics2D)g;
		
		// rendering hint for quality rendering
		RenderingHints rh = g2.getRenderingHints();
		// The previous hints are kept in rh and restored before the text is drawn, so only the
		// images get the quality hint.
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY); 
		
        // waitForAll blocks the painting thread until each tracked part has finished loading or
        // failed; if the wait is interrupted, the rest of this frame is skipped.
        try {	
    	    // wait while images loaded
        	m_Tracker.waitForAll();
            // paint parts
        	paintChairParts(g2);
            // paint light if turned on
    		if (m_bLight)            	
    			g2.drawImage(m_ImageLight, 10, 10, this);            	
    		// paint suction if turned on 
    		if (m_bSuction) 
    			g2.drawImage(
    					m_ImageSuction, 
    					m_ImageParts[0].getWidth(this)-40, 
    					m_ImageParts[0].getHeight(this)-40,
    					this);
    		// Status 0 means no flush overlay. Otherwise the mapped image is placed near the top
    		// right, 40 px in from part 0's width, while the suction icon uses the same inset at
    		// the bottom right.
    		if (m_iFlushStatus != 0) {            
				Image flushImage = m_FlushImages.get(m_iFlushStatus);
				if (flushImage != null) 
	    			g2.drawImage(
	    					flushImage,
	    					m_ImageParts[0].getWidth(this)-40, 10,
	    					this);
            	
    		}    			
        	g2.setRenderingHints(rh);
        	// values
        	paintValues(g2);        	        	
        }
        catch (InterruptedException ex) {
        } 
        
	}

	/**
	 * Paint chair images.
	 *  
	 * @param g2 graphics context.
	 */
	protected void paintChairParts(Graphics2D g2) {
        // paint parts
		for (int i=0; i < NUMBER_PARTS; i++)
			g2.drawImage(m_ImageParts[i], m_Transforms[i], this);		
	}
	
    /**
     * Paint movements values.
     * 
     * @param g graphics context.
     */
	protected void paintValues(Graphics g) {
		int x = 15;
        // The four text lines sit 17 px apart, starting 58 px above the bottom edge of part 0: for
        // a 300 px tall image they fall at 242, 259, 276 and 293.
        int y = m_ImageParts[0].getHeight(this) - 58;
        
        g.setColor(Color.BLACK);
		
        g.drawString(UIResource.L_BACKREST_ANGLE + ": " + m_Movement.getBackrestAngle(), x, y);
        g.drawString(UIResource.L_LEGREST_ANGLE  + ": " + m_Movement.getLegrestAngle(), x, y+17);
        // Seat height is printed as truncated millimetres plus inches truncated to one decimal:
        // 670 mm gives 100*670/25.4 = 2637, then 263, so the text reads "670 / 26.3".
        g.drawString(UIResource.L_SEAT_HEIGHT    + ": " + (int)m_Movement.getSeatHeight() + " / " + m_Movement.getSeatHeightInch() + " \"", x, y+34);
        paintHeadrestValues(g, x, y + 51);
	}

	/**
	 * Paint headrest values.
	 * 
	 * @param g graphics context.
	 * @param x position.
	 * @param y position.
	 */
	protected void paintHeadrestValues(Graphics g, int x, int y) {
        // The line is hidden while the length is 0, which setHeadrestPosition sets when its first
        // value is 0. The shown length is the length minus 226 plus the offset, so the input {20,
        // 5, ...} shows 196 - 226 + 5 = -25.
        if (m_Movement.getHeadrestLength() != 0.0)
    		g.drawString(UIResource.L_HEADREST_LENGTH + ": " + 
    				(m_Movement.getHeadrestLengthZeroOffset()+m_Movement.getHeadrestLengthOffset()) + "  " + UIResource.L_HEADREST_HEIGHT + ": " + m_Movement.getHeadrestHeight() + "  " + UIResource.L_HEADREST_ANGLE + ": " + m_Movement.getHeadrestAngle(), x, y);		
	}
	
}
