/*
 * Swing scroll bar look that repaints the Metal scroll bar with gradient fills, rounded thumb and
 * track outlines and custom arrow buttons. Painting switches to a dark scheme when the scroll
 * bar's "Romexis.ScrollBarBlack" client property is the Boolean.TRUE constant, and each paint call
 * reads that property again. paintTrack reads the pressed state of the two buttons made by
 * createDecreaseButton and createIncreaseButton, so those buttons must exist before the track is
 * painted. Both paint methods restore the paint, composite and stroke they change before
 * returning.
 */
package cyrerex;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.WeakHashMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class RomexisScrollBarUI extends MetalScrollBarUI {

	private static final Color	m_TrackColor		= new Color(224, 228, 239);
	private static final Color	m_TrackBorderColor	= new Color(19, 48, 106);

	private static final int	m_CornerSize		= 2;

	private static ImageSet		m_KnobImageSet		= new ImageSet("scrollbar_knob", ".gif");
	private WeakHashMap<Point, Image>
				 m_ScaledKnobs	= new WeakHashMap<Point, Image>();

	/**
	 * Two-stop thumb gradient, also used on the track corners beside a pressed button when the
	 * light scheme is on.
	 */
	protected static final Color	m_ThumbFade1	= new Color(151,169,207);
	protected static final Color	m_ThumbFade2	= new Color( 90,117,188);

	/**
	 * The track's base gradient in the light scheme, drawn under the inner panels built from the
	 * three m_TrackBgFade colours.
	 */
	protected static final Color	m_TrackFade1	= new Color(234,234,234);
	protected static final Color	m_TrackFade2	= new Color(194,194,194);

	protected static final Color	m_TrackBgFade1	= new Color(254,254,254);
	protected static final Color	m_TrackBgFade2	= new Color(209,209,209);
	protected static final Color	m_TrackBgFade3	= new Color(189,189,189);

	public RomexisScrollBarUI() {
		super();
	}

	/**
	 * Only a change of the black property reaches the body, and the listener removes itself on
	 * that first change, so clearing the property later does not make the scroll bar opaque again.
	 * Only the Boolean.TRUE instance counts as black. A null property name throws inside the try
	 * and is ignored.
	 */
	public static ComponentUI createUI(JComponent c) {
		// the first change of the black-style property makes the scroll bar non-opaque
		c.addPropertyChangeListener(
			new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent pce) {
					try	{
						if (pce.getPropertyName().equals("Romexis.ScrollBarBlack")) {
							boolean isblack =
								pce.getNewValue() != null && pce.getNewValue() == Boolean.TRUE;
							((JComponent)pce.getSource()).removePropertyChangeListener(this);
							if (isblack) ((JComponent)pce.getSource()).setOpaque(false);
						}
					} catch (Exception ex) {}
				}
			}
		);

		return new RomexisScrollBarUI();
	}

	/**
	 * Passed to each arrow button when it is created, so a change only affects buttons built after
	 * it is made.
	 */
	boolean freeStanding = false;

	@Override
	protected JButton createDecreaseButton(int orientation) {
		decreaseButton = new RomexisScrollButton(orientation, scrollBarWidth - 0, freeStanding);
		return decreaseButton;
	}

	@Override
	protected JButton createIncreaseButton(int orientation) {
		increaseButton = new RomexisScrollButton(orientation, scrollBarWidth, freeStanding);
		return increaseButton;
	}

	/**
	 * Both dimensions are 40 so the same floor applies to the thumb's length in either
	 * orientation.
	 */
	@Override
	protected Dimension getMinimumThumbSize() {
		return new Dimension(40,40);
	}

	@Override
	protected void paintThumb(Graphics g, final JComponent c, Rectangle kb) {
		// A disabled scroll bar gets no thumb at all, only its track.
		if (!c.isEnabled()) return;

		Object o = scrollbar.getClientProperty("Romexis.ScrollBarBlack");
		boolean isblack = o != null && o == Boolean.TRUE;

		Shape oldclip = g.getClip();
		int w = kb.width;
		int h = kb.height;

		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// The gradient runs across the thumb, not along it: left to right for a vertical bar and
		// top to bottom for a horizontal one.
		GradientPaint gp;
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			if (isblack) {
				gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);
			}
			else {
				gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
			}
		} else {
			if (isblack) {
				gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);
			}
			else {
				gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);

			}
		}
		Paint oldp = g2.getPaint();
		g2.setPaint(gp);
		
		// The fill is inset 1 px at the sides and 2 px at each end of a vertical thumb, e.g. kb
		// (0,100,17,60) fills (1,102,15,56) with 12 px arcs.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL){
			g.fillRoundRect (kb.x + 1, kb.y + 2, kb.width - 2, kb.height - 4, 12, 12);
		}
		else{
			g.fillRoundRect (kb.x + 1, kb.y + 1, kb.width - 2, kb.height - 2, 12, 12);
		}
		
		g2.setPaint(oldp);

		// The outline is drawn at half opacity, white on the dark scheme and black on the light
		// one, with a 1.5 px stroke.
		Composite oldc = g2.getComposite();
		if (isblack) {
			g2.setColor(Color.WHITE);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
		} else {
			g2.setColor(Color.BLACK);
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F));
		}
		Stroke olds = g2.getStroke();
		g2.setStroke(new BasicStroke(1.5f));

		if (scrollbar.getOrientation() == JScrollBar.VERTICAL){
			if (isblack) {
				g2.drawRoundRect(kb.x,   	kb.y + 2,	kb.width - 1, kb.height - 5, 14, 14);
			}
			else {
				g2.drawRoundRect(kb.x + 1,	kb.y + 2,	kb.width - 3, kb.height - 5, 12, 12);
			}
		} else {
			if (isblack) {
				g2.drawRoundRect(kb.x + 1,	kb.y, 		kb.width - 3, kb.height - 1, 14, 14);
			}
			else {
				g2.drawRoundRect(kb.x + 1,	kb.y + 1,	kb.width - 3, kb.height - 3, 14, 14);
			}
		}
		// setColor replaced the gradient paint, so the saved paint is put back along with the
		// composite and stroke.
		g2.setPaint(oldp);
		g2.setComposite(oldc);
		g2.setStroke(olds);

		g.setClip(oldclip);
	}

	@Override
	protected void paintTrack(Graphics g, JComponent c, Rectangle tb) {
		int w = tb.width;
		int h = tb.height;

		Graphics2D g2 = (Graphics2D) g;
		Composite oldc = g2.getComposite();

		Object o = scrollbar.getClientProperty("Romexis.ScrollBarBlack");
		boolean isblack = o != null && o == Boolean.TRUE;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Paint oldp = g2.getPaint();
		GradientPaint gp;

		GradientPaint in1, in2;
		// in1 and in2 are set in both orientation branches because the inner-panel pass after the
		// branch reads them.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			gp = new GradientPaint(0, 0, m_TrackFade1, w, 0, m_TrackFade2);
			in1 = new GradientPaint(0, 0, m_TrackBgFade3, w / 2, 0, m_TrackBgFade1);
			in2 = new GradientPaint(w / 2, 0, m_TrackBgFade1, w, 0, m_TrackBgFade2);

			// In the dark scheme the track is a 60 % opaque grey rounded rectangle, which leaves
			// square corners uncovered at each end.
			if (isblack) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
				g2.setColor(new Color(86, 86, 86));
				g.fillRoundRect(tb.x, tb.y, tb.width, tb.height, 14, 14);
				g2.setComposite(oldc);
			} else {
				g2.setPaint(gp);
				g.fillRect(tb.x, tb.y, tb.width, tb.height);
			}

			// fill the corners outside the track's rounded ends next to the buttons
			boolean fillCurveOutside = false;
			if (increaseButton.getModel().isPressed()){
				fillCurveOutside = true;

				if (isblack) {
					gp = new GradientPaint(0, 0, new Color(200, 200, 200), w, 0, new Color(86, 86, 86));
				}
				else {
					gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
				}
			}
			else if (isblack) {
					fillCurveOutside = true;
					gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);

			}
			if (fillCurveOutside){
				g2.setPaint(gp);
				// Two full rows at the bottom end, then rows of 5, 3, 2 and 1 px stepping upward
				// from both side edges, fill the area outside the rounded end. For tb.y 17 and
				// height 100 the full rows are y 117 and 118, and the 5 px row sits at y 116.
				g.fillRect(tb.x, tb.y + tb.height + 1 - 2, tb.width, 2);
				g.fillRect(tb.x, tb.y + tb.height + 1 - 3, 5, 1);
				g.fillRect(tb.x, tb.y + tb.height + 1 - 4, 3, 1);
				g.fillRect(tb.x, tb.y + tb.height + 1 - 5, 2, 1);
				g.fillRect(tb.x, tb.y + tb.height + 1 - 6, 1, 1);

				g.fillRect(tb.x + tb.width - 5, tb.y + tb.height + 1 - 3, 5, 1);
				g.fillRect(tb.x + tb.width - 3, tb.y + tb.height + 1 - 4, 3, 1);
				g.fillRect(tb.x + tb.width - 2, tb.y + tb.height + 1 - 5, 2, 1);
				g.fillRect(tb.x + tb.width - 1, tb.y + tb.height + 1 - 6, 1, 1);
			}

			fillCurveOutside = false;
			if (decreaseButton.getModel().isPressed()){
				fillCurveOutside = true;

				if (isblack) {
					gp = new GradientPaint(0, 0, new Color(200, 200, 200), w, 0, new Color(86, 86, 86));
				}
				else {
					gp = new GradientPaint(0, 0, m_ThumbFade1, w, 0, m_ThumbFade2);
				}
			}
			else if (isblack) {
					fillCurveOutside = true;
					gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), w, 0, Color.BLACK);

			}
			if (fillCurveOutside){
				g2.setPaint(gp);
				// Mirror of the bottom end: full rows at tb.y-1 and tb.y, then rows of 5, 3, 2 and
				// 1 px stepping downward.
				g.fillRect(tb.x, tb.y - 1, tb.width, 2);
				g.fillRect(tb.x, tb.y - 1 + 2, 5, 1);
				g.fillRect(tb.x, tb.y - 1 + 3, 3, 1);
				g.fillRect(tb.x, tb.y - 1 + 4, 2, 1);
				g.fillRect(tb.x, tb.y - 1 + 5, 1, 1);

				g.fillRect(tb.x + tb.width - 5, tb.y - 1 + 2, 5, 1);
				g.fillRect(tb.x + tb.width - 3, tb.y - 1 + 3, 3, 1);
				g.fillRect(tb.x + tb.width - 2, tb.y - 1 + 4, 2, 1);
				g.fillRect(tb.x + tb.width - 1, tb.y - 1 + 5, 1, 1);
			}
		} else {
			gp = new GradientPaint(0, 0, m_TrackFade1, 0, h, m_TrackFade2);
			in1 = new GradientPaint(0, 0, m_TrackBgFade3, 0, h / 2, m_TrackBgFade1);
			in2 = new GradientPaint(0, h / 2, m_TrackBgFade1, 0, h, m_TrackBgFade2);

			if (isblack) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
				g2.setColor(new Color(86, 86, 86));
				g.fillRoundRect(tb.x, tb.y, tb.width, tb.height, 14, 14);
				g2.setComposite(oldc);
			}
			else{
				g2.setPaint(gp);
				g.fillRect(tb.x, tb.y, tb.width, tb.height);
			}
				

			// fill the corners outside the track's rounded ends next to the buttons
			boolean fillCurveOutside = false;
			if (increaseButton.getModel().isPressed()){
				fillCurveOutside = true;

				if (isblack) {
					gp = new GradientPaint(0, 0, new Color(200, 200, 200), 0, h, new Color(86, 86, 86));
				}
				else {
					gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);
				}
			}
			else if (isblack) {
					fillCurveOutside = true;
					gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);

			}
			
			if (fillCurveOutside){
				g2.setPaint(gp);
				
				// For a horizontal bar the steps are columns: starting at the track's right edge
				// and moving left, with heights 5, 3, 2 and 1 px from the top and from the bottom.
				int initialX = tb.x +  tb.width - 1;
				
				g.fillRect(initialX, 0, 1, 5);
				g.fillRect(initialX - 0, tb.y + tb.height - 5, 1, 5);
				g.fillRect(initialX - 1, 0, 1, 3);
				g.fillRect(initialX - 1, tb.y + tb.height - 3, 1, 3);
				g.fillRect(initialX - 2, 0, 1, 2);
				g.fillRect(initialX - 2, tb.y + tb.height - 2, 1, 2);
				g.fillRect(initialX - 3, 0, 1, 1);
				g.fillRect(initialX - 3, tb.y + tb.height - 1, 1, 1);
			}

			fillCurveOutside = false;
			if (decreaseButton.getModel().isPressed()){
				fillCurveOutside = true;

				if (isblack) {
					gp = new GradientPaint(0, 0, new Color(200, 200, 200), 0, h, new Color(86, 86, 86));
				}
				else {
					gp = new GradientPaint(0, 0, m_ThumbFade1, 0, h, m_ThumbFade2);
				}
			}
			else if (isblack) {
					fillCurveOutside = true;
					gp = new GradientPaint(0, 0, Color.DARK_GRAY.brighter(), 0, h, Color.BLACK);

			}
			if (fillCurveOutside){
				g2.setPaint(gp);
				// Same column steps as the increase end, but starting at the track's left edge and
				// moving right.
				g.fillRect(tb.x, 0, 1, 5);
				g.fillRect(tb.x, tb.y + tb.height - 5, 1, 5);
				g.fillRect(tb.x + 1, 0, 1, 3);
				g.fillRect(tb.x + 1, tb.y + tb.height - 3, 1, 3);
				g.fillRect(tb.x + 2, 0, 1, 2);
				g.fillRect(tb.x + 2, tb.y + tb.height - 2, 1, 2);
				g.fillRect(tb.x + 3, 0, 1, 1);
				g.fillRect(tb.x + 3, tb.y + tb.height - 1, 1, 1);
			}
		}

		Stroke olds = g2.getStroke();
		// In the light scheme two inner panels are laid over the base fill: in1 darkens toward the
		// outer edge and in2 lightens toward the centre, which gives a rounded look.
		if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
			if (!isblack) {
				g2.setPaint(in1);
				// The half width is (width-3)/2, e.g. width 17 gives 7, so the left panel spans x
				// 1 to 7 and the right panel starts at x 8. The 4 px strip below each panel is
				// narrower so the bottom of the panel follows the rounded end.
				g2.fillRect(1, tb.y + 3, ((tb.width - 1 - 2) / 2), tb.height - 10);
				g2.fillRect(5, tb.y + 3 + tb.height - 10, ((tb.width - 1 - 2) / 2) - 4, 4);
				g2.setPaint(in2);
				g2.fillRect(((tb.width - 1 - 2) / 2) + 1, tb.y + 3, ((tb.width - 1 - 2) / 2), tb.height - 10);
				g2.fillRect(((tb.width - 1 - 2) / 2) + 1, tb.y + 3 + tb.height - 10, ((tb.width - 1 - 2) / 2) - 1, 4);
				g2.setPaint(oldp);
				g2.setColor(Color.BLACK);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			}
			else {
				g2.setColor(Color.WHITE);
				g2.setStroke(new BasicStroke(1.5f));
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			}

			// The straight lines drawn over the ends of each side edge square the outline off
			// where it meets the arrow buttons, instead of leaving it curved there.
			g2.drawRoundRect(0, tb.y + 1, tb.width - 1, tb.height - 3, 14, 14);
			g2.drawLine(0, tb.y, 0, tb.y + 6);
			g2.drawLine(0, tb.y + tb.height - 7, 0, tb.y + tb.height);
			g2.drawLine(tb.width - 1, tb.y, tb.width - 1, tb.y + 6);
			g2.drawLine(tb.width - 1, tb.y + tb.height - 7, tb.width - 1, tb.y + tb.height);
		} else {
			if (!isblack) {
				g2.setPaint(in1);
				// The split point is (height-3)/2+1, e.g. height 17 gives a top panel 8 px tall
				// and a bottom panel 7 px tall starting 8 px down.
				g2.fillRect(tb.x + 2, tb.y, tb.width - 1 - 3, ((tb.height - 1 - 2) / 2) + 1);
				g2.setPaint(in2);
				g2.fillRect(tb.x + 2, tb.y + ((tb.height - 1 - 2) / 2) + 1, tb.width - 1 - 3, ((tb.height - 1 - 2) / 2));
				g2.setPaint(oldp);
				g2.setColor(Color.BLACK);
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			} else {
				g2.setColor(Color.WHITE);
				g2.setStroke(new BasicStroke(1.5f));
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			}

			// The top and bottom lines run the full track length so the outline joins the buttons
			// straight across.
			g2.drawRoundRect(tb.x, 0, tb.width - 1, tb.height - 1, 14, 14);
			g2.drawLine(tb.x, 0, tb.x + tb.width, 0);
			g2.drawLine(tb.x, tb.height - 1, tb.x + tb.width, tb.height - 1);
		}

		// The base class paints the thumb after the track, so the saved paint, composite and
		// stroke are restored here to keep these settings out of paintThumb.
		g2.setPaint(oldp);
		g2.setComposite(oldc);
		g2.setStroke(olds);
	}

}
