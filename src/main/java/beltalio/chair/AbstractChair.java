/*
 * Holds the display state shared by chair panels: part images, light and suction flags with their
 * icons, and a flush status with its image map. The movement setters are empty here, and the
 * light, suction and flush setters repaint only when the state actually changes.
 */
package beltalio.chair;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Hashtable;

import javax.swing.JPanel;

/**
 * Class with common chair displays features.
 */
@SuppressWarnings("serial")
public class AbstractChair extends JPanel implements IChair {
 
	// double buffering instruments
	protected Image m_BufferedImage;
	protected Graphics2D m_BufferedGraphics;
	
	// icon staf
	protected MediaTracker m_Tracker;
	protected Image[]      m_ImageParts;
	
	// flags and icons for suction and light
	protected Image   m_ImageLight;
	protected boolean m_bLight   = false;
	protected Image   m_ImageSuction;
	protected boolean m_bSuction = false;
	
	protected Hashtable<Integer, Image> m_FlushImages;
	protected int m_iFlushStatus = 0;
	
	public void clear() {
				
	}
	public synchronized void setSeatHeight(double value) {
		
	}
	public synchronized void setBackrestAngle(double value) {
		
	}
	public synchronized void setLegrestAngle(double value) {
		
	}	
	public synchronized void setHeadrestPositionJJL(int[] pos) {
	}
	public synchronized void setHeadrestPosition(int[] pos) {
	}
	public synchronized void setOperationLightLevel(int value) {
		// Any positive level counts as on, so the flag flips only when on/off changes: with the
		// light off, a level of 3 turns it on and repaints, and a later 5 does nothing.
		if ( (!m_bLight && value > 0) || (value==0 && m_bLight)) {
			m_bLight = !m_bLight;
			repaint();
		}		
	}
	public synchronized void setSuction(boolean value) {
		if (!m_bSuction && value || !value && m_bSuction) {
			m_bSuction = !m_bSuction;
			repaint();
		}			
	}
	public synchronized void setFlushStatus(int value) {
        if (value != m_iFlushStatus) {
        	m_iFlushStatus = value;
    		repaint();	
        }		
	}
	/***********************************************************************/
	
	public Dimension getPreferredSize() {
		// The size comes from part 0, and getWidth/getHeight return -1 until that image's size is
		// known; minimum and maximum size return the same value so layouts keep the panel at the
		// image size.
		if (m_ImageParts[0] != null) {
			int w = m_ImageParts[0].getWidth(this);
			int h = m_ImageParts[0].getHeight(this);			
			return new Dimension(w,h);
		} else
			return new Dimension(0,0);
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}	
	public JPanel getPanel() {
		return this;
	}	
	
}
