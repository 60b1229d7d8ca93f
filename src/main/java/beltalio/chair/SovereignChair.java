/*
 * Draws a chair made of seven base part images plus six extra overlays, each placed by an
 * AffineTransform. Its movement object is a SovereingChairMovement, kept in m_sovMovement so the
 * chair-specific setters can reach it. Each public setter first passes the value to that movement.
 * It then copies back every transform that depends on it and calls repaint. Painting draws the
 * base parts through the superclass and then the extras on top.
 */
package beltalio.chair;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;

import beltalio.images.ImageRes;
import beltalio.res.UIResource;

/**
 * chair representation
 *
 */
public class SovereignChair extends Chair
{

	/**
	 * Indexes into m_ExtraImageParts and m_ExtraTransforms; they must stay 0 to
	 * NUMBER_EXTRA_PARTS-1 because loadImages fills both arrays in this order.
	 */
	public static final int EXTRA_PART_SEAT_CUSHION_SMALL =0;
	public static final int EXTRA_PART_SEAT_CUSHION_BIG = 1;
	public static final int EXTRA_PART_CUSPIDOR_TOP = 2;
	public static final int EXTRA_PART_SEAT_TOP=3;
	public static final int EXTRA_PART_SEAT_TOP_DOWN=4;
	public static final int EXTRA_PART_BOWL_TOP=5;

	public static final int NUMBER_EXTRA_PARTS=6;


	protected AffineTransform[] m_ExtraTransforms;
	protected Image[] m_ExtraImageParts;
	protected SovereingChairMovement m_sovMovement;

	@Override
	protected ChairMovement createChairMovement() {
		// The movement is kept in a typed field as well as returned, because swivel, bowl and
		// cushion setters exist only on SovereingChairMovement.
		m_sovMovement = new SovereingChairMovement();
		return m_sovMovement;
	}
	
	public synchronized void setBackrestAngle(double degrees) {
		m_sovMovement.setBackrestAngle(degrees);
		// Slots 4, 3, 1 and 2 are where loadImages puts the backrest, headrest bar, headrest joint
		// and headrest images. The arm and cushion getters each rebuild from the backrest
		// transform, so a new backrest angle must refresh all of them.
		m_Transforms[4] = m_sovMovement.getTransformBackrest();
		m_Transforms[3] = m_sovMovement.getTransformArmA();
		m_Transforms[1] = m_sovMovement.getTransformArmB();
		m_Transforms[2] = m_sovMovement.getTransformCushion();
		m_ExtraTransforms[EXTRA_PART_SEAT_CUSHION_SMALL] = m_sovMovement.getTransformBackrestCushionSmall();
		m_ExtraTransforms[EXTRA_PART_SEAT_CUSHION_BIG] = m_sovMovement.getTransformBackrestCushionBig();
		
		
		repaint();
	}

	/* (non-Javadoc)
	 * @see beltalio.chair.Chair#setSeatHeight(double)
	 */
	@Override
	public synchronized void setSeatHeight(double value) {
		super.setSeatHeight(value);
		// Both cushion transforms are built on getTransformBackrest, so they are refreshed after
		// the base setter runs.
		m_ExtraTransforms[EXTRA_PART_SEAT_CUSHION_SMALL] = m_sovMovement.getTransformBackrestCushionSmall();
		m_ExtraTransforms[EXTRA_PART_SEAT_CUSHION_BIG] = m_sovMovement.getTransformBackrestCushionBig();
		repaint();
	}

	public synchronized void setBackrestLength(double lengthmm){
		m_sovMovement.setBackRestCushionLength(lengthmm);
		// Only the big cushion uses the cushion length; the small one follows the backrest
		// unchanged.
		m_ExtraTransforms[EXTRA_PART_SEAT_CUSHION_BIG] = m_sovMovement.getTransformBackrestCushionBig();
		repaint();
	}
	
	public synchronized void setBaseSwivelAngle(double degrees) {
		m_sovMovement.setBaseSwivelAngle(degrees);
		// The seat tops and the bowl all start from the base swivel rotation, so turning the base
		// must refresh every one of them.
		m_ExtraTransforms[EXTRA_PART_CUSPIDOR_TOP] = m_sovMovement.getTransformBaseSwivel();
		m_ExtraTransforms[EXTRA_PART_SEAT_TOP] = m_sovMovement.getTransformChairSwivel();
		// SEAT_TOP and SEAT_TOP_DOWN share one transform; paintExtraParts decides which of the two
		// is drawn.
		m_ExtraTransforms[EXTRA_PART_SEAT_TOP_DOWN] = m_sovMovement.getTransformChairSwivel();
		m_ExtraTransforms[EXTRA_PART_BOWL_TOP] = m_sovMovement.getTransformBowl();
		repaint();
	}

	public synchronized void setBowlAngle(double degrees) {
		m_sovMovement.setBowlAngle(degrees);
		m_ExtraTransforms[EXTRA_PART_BOWL_TOP] = m_sovMovement.getTransformBowl();
		repaint();
	}

	public synchronized void setChairSwivelAngle(double degrees) {
		m_sovMovement.setChairSwivelAngle(degrees);
		m_ExtraTransforms[EXTRA_PART_SEAT_TOP] = m_sovMovement.getTransformChairSwivel();
		m_ExtraTransforms[EXTRA_PART_SEAT_TOP_DOWN] = m_sovMovement.getTransformChairSwivel();
		repaint();
	}
	
	/**
	 * m_ImageParts must already hold at least seven slots. Base parts get tracker IDs 0 to 6, and
	 * the extras continue from 7 to 12 through id++, so no two images share an ID.
	 */
	protected void loadImages() {
		// The loop in paintExtraParts runs over m_ExtraTransforms.length, so both arrays must
		// keep the same length.
		m_ExtraImageParts = new Image[NUMBER_EXTRA_PARTS];
		m_ExtraTransforms = new AffineTransform[NUMBER_EXTRA_PARTS];
		for (int i = 0; i < NUMBER_EXTRA_PARTS; i++) {
			m_ExtraTransforms[i] = new AffineTransform();
		}
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		m_ImageParts[0] = toolkit.getImage( 
				ImageRes.class.getResource("sov_cuspidor.png") );
		m_Tracker.addImage(m_ImageParts[0], 0);
		m_ImageParts[1] = toolkit.getImage( 
				ImageRes.class.getResource("sov_headrest_joint.png") );
		m_Tracker.addImage(m_ImageParts[1], 1);
		m_ImageParts[2] = toolkit.getImage( 
				ImageRes.class.getResource("psov_headrest.png") );
		m_Tracker.addImage(m_ImageParts[2], 2);
		m_ImageParts[3] = toolkit.getImage( 
				ImageRes.class.getResource("sov_headrest_bar.png") );
		m_Tracker.addImage(m_ImageParts[3], 3);
		m_ImageParts[4] = toolkit.getImage( 
				ImageRes.class.getResource("sov_backrest.png") );
		m_Tracker.addImage(m_ImageParts[4], 4);
		m_ImageParts[5] = toolkit.getImage( 
				ImageRes.class.getResource("psov_legrest.png") );
		m_Tracker.addImage(m_ImageParts[5], 5);
			m_ImageParts[6] = toolkit.getImage( 
					ImageRes.class.getResource("pSOV_SEAT.png") );
			m_Tracker.addImage(m_ImageParts[6], 6);
		int id=7;
		m_ExtraImageParts[0] = toolkit.getImage( 
				ImageRes.class.getResource("psov_backrest_cushion_small.png") );
		m_Tracker.addImage(m_ExtraImageParts[0], id++);
		m_ExtraImageParts[1] = toolkit.getImage( 
				ImageRes.class.getResource("psov_backrest_cushion_big.png") );
		m_Tracker.addImage(m_ExtraImageParts[1], id++);
		m_ExtraImageParts[2] = toolkit.getImage( 
				ImageRes.class.getResource("sov_cuspidor_top.png") );
		m_Tracker.addImage(m_ExtraImageParts[2], id++);
		m_ExtraImageParts[3] = toolkit.getImage( 
				ImageRes.class.getResource("psov_seat_top.png") );
		m_Tracker.addImage(m_ExtraImageParts[3], id++);
		m_ExtraImageParts[4] = toolkit.getImage( 
				ImageRes.class.getResource("psov_seat_top_down.png") );
		m_Tracker.addImage(m_ExtraImageParts[4], id++);
		m_ExtraImageParts[5] = toolkit.getImage(
				ImageRes.class.getResource("pSOV_BOWL_TOP.png"));
		m_Tracker.addImage(m_ExtraImageParts[5], id++);
		m_ImageLight = toolkit.getImage( 
				ImageRes.class.getResource("lamp.png") );
		m_ImageSuction = toolkit.getImage( 
				ImageRes.class.getResource("suction.png") );
		loadFlushImages();
	}
	
	protected void paintChairParts(Graphics2D g2) {
		super.paintChairParts(g2);
		// Extras are drawn after the base parts, so they appear on top of them.
		paintExtraParts(g2);

	}

	protected void paintExtraParts(Graphics2D g2) {
		double brAngle = m_Movement.getBackrestAngle();
		// The seat image swaps with the backrest angle. At 45 degrees only the top-down image is
		// drawn; at 75 only the normal seat top is drawn.
		boolean drawTopDownImage = brAngle < 60;
		for (int i = 0; i < m_ExtraTransforms.length; i++) {
			if (i == EXTRA_PART_SEAT_TOP) {
				if (!drawTopDownImage)
					g2.drawImage(m_ExtraImageParts[i],m_ExtraTransforms[i], this);
			} else if (i == EXTRA_PART_SEAT_TOP_DOWN) {
				if (drawTopDownImage)
					g2.drawImage(m_ExtraImageParts[i],m_ExtraTransforms[i], this);
			} else {
				g2.drawImage(m_ExtraImageParts[i],m_ExtraTransforms[i], this);
			}
		}			
		
	}
	/**
	 * @see beltalio.chair.Chair#paintHeadrestValues(java.awt.Graphics, int, int)
	 */
	protected void paintHeadrestValues(Graphics g, int x, int y) {
		// Nothing is shown while the headrest length is 0. Otherwise the line lists the length and
		// the joint B value.
		if (m_Movement.getHeadrestJJLLength() != 0) {
					String str = UIResource.L_HEADREST_LENGTH + ": "
							+ m_Movement.getHeadrestJJLLength() 
							+ "  "
					+ UIResource.L_HEADREST_ANGLE + ": "
					+ m_Movement.getHeadrestJJJointB();
			g.drawString(str, x, y);
		}
	}
	
}
