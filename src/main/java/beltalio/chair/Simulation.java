/*
 * Draws a simulation view panel. The constructor picks one or two part images by its numeric type,
 * registers them with a MediaTracker, and loads lamp and suction overlays. paint waits for the
 * tracked images, stacks the parts at the origin, then adds the overlays according to the
 * inherited light and suction flags.
 */
package beltalio.chair;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;

import beltalio.UIConstants;
import beltalio.images.ImageRes;

/**
 * sim representation
 *
 */
public class Simulation extends AbstractChair implements IChair {

	public Simulation(int sim) {
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		m_Type = sim;
		m_Tracker = new MediaTracker(this);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// Only types 6 and 7 fill m_ImageParts here. Type 7 stacks a second part over the first,
		// tracked under ID 1.
		if (m_Type==6){
			m_ImageParts = new Image[1];
			m_ImageParts[0] = toolkit.getImage( 
					ImageRes.class.getResource("ASW_cuspidor.png") );
			m_Tracker.addImage(m_ImageParts[0], 0);
		}else if (m_Type==7){
			m_ImageParts = new Image[2];
			m_ImageParts[0] = toolkit.getImage( 
					ImageRes.class.getResource("IDSS_cuspidor.png") );
			m_Tracker.addImage(m_ImageParts[0], 0);
			m_ImageParts[1] = toolkit.getImage( 
					ImageRes.class.getResource("IDSS_head.png") );
			m_Tracker.addImage(m_ImageParts[1], 1);
		}
		// The lamp and suction images are not added to the tracker, so waitForAll does not wait
		// for them. Passing this as the observer to drawImage lets the panel repaint once they
		// load.
		m_ImageLight = toolkit.getImage( 
				ImageRes.class.getResource("lamp.png") );
		m_ImageSuction = toolkit.getImage( 
				ImageRes.class.getResource("suction.png") );
		this.setBackground(UIConstants.COLOR_IMAGE_BACKGROUND);
		this.setBorder(BorderFactory.createLineBorder(UIConstants.COLOR_IMAGE_BORDER));
	}
	
	
	/* (non-Javadoc)
	 * @see java.awt.Component#paint(java.awt.Graphics)
	 */
	public synchronized void paint(Graphics g) {
		super.paint(g);  // Fills the background color.
		Graphics2D g2 = (Graphics2D) g;
		// The caller's hints are saved here and put back after drawing, even when the wait is
		// interrupted.
		RenderingHints rh = g2.getRenderingHints();
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
        RenderingHints.VALUE_RENDER_QUALITY);
		try {
			m_Tracker.waitForAll();
			for (int i = 0; i < m_ImageParts.length; i++) {
				g2.drawImage(m_ImageParts[i],0,0,this);
			}
			// draw light if on
			if (m_bLight) {
				g2.drawImage(m_ImageLight,10,10,this);
			}
			if (m_bSuction) {
				g2.drawImage(m_ImageSuction,40,10,this);
			}
		}catch (InterruptedException ex) {}
		g2.setRenderingHints(rh);
	}

	private int m_Type;
	

}
