/*
 * Holds the display settings of one overlay list entry: 2D and 3D visibility, color, type,
 * threshold, transparency, comment and the overlay itself. It is settings with setters and getters
 * only. The default color is (0, 128, 255); the other fields start false, zero, empty or null.
 */
package torrotor.ui;

import java.awt.Color;

import sellemex.typesg.Overlay;

public class OverlayListElementValues {
	
	private boolean m_3D = false;
	private boolean m_2D = false;	
	private Color m_Color = new Color(0, 128, 255);
	private int m_Type = 0;
	private int m_Threshold = 0;
	private double m_Transparency = 0;
	private String m_Comment = "";
	private Overlay m_Overlay = null;
	
	
	public OverlayListElementValues() {}
	
	/**
	 * This setter leaves the threshold unchanged. A null or whitespace-only comment is stored as
	 * "".
	 */
	public void setElementValues(boolean showIn3D, boolean showIn2D, Color color, int type, double transparency, String comment, Overlay overlay) {
		m_3D = showIn3D;
		m_2D = showIn2D;
		m_Color = color;
		m_Type = type;
		m_Transparency = transparency;
		if(comment == null || comment.trim().length()<1)
			comment = "";
		m_Comment = comment;
		m_Overlay = overlay;
	}
	
	/**
	 * This setter leaves the comment and the overlay unchanged.
	 */
	public void setElementValues(boolean showIn3D, boolean showIn2D, Color color, int type, int threshold, double transparency) {
		m_3D = showIn3D;
		m_2D = showIn2D;
		m_Color = color;
		m_Type = type;
		m_Threshold = threshold;
		m_Transparency = transparency;		
	}
	
	public void set3D(boolean showIn3D) {
		m_3D = showIn3D;
	}

	public void set2D(boolean showIn2D) {
		m_2D = showIn2D;
	}
	
	public void setColor(Color color) {
		m_Color = color;
	}
	
	public void setType(int type) {
		m_Type = type;
	}
	
	public void setThreshold(int threshold) {
		m_Threshold = threshold;
	}
	
	public void setTransparency(double transparency) {
		m_Transparency = transparency;
	}
	
	public void setComment(String comment) {		
		// For example, "   " is stored as "".
		if(comment == null || comment.trim().length()<1)
			comment = "";
		m_Comment = comment;
	}
	
	public void setOverlay(Overlay overlay) {
		m_Overlay = overlay;
	}
	
	public boolean get3D() {
		return m_3D;
	}

	public boolean get2D() {
		return m_2D;
	}
	
	public Color getColor() {
		return m_Color;
	}
	
	public int getType() {
		return m_Type;
	}
	
	public int getThreshold() {
		return m_Threshold;
	}
	
	public double getTransparency() {
		return m_Transparency;
	}
	
	public String getComment() {		
		return m_Comment;
	}
	
	public Overlay getOverlay() {
		return m_Overlay;
	}
	
}
