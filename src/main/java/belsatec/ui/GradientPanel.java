/*
 * Shows a horizontal color gradient with several stops and lets the user edit it. Markers at each
 * stop can be dragged sideways, a double-click on a marker opens a color chooser, and a drop-down
 * button offers preset pseudo-color sets drawn as previews. Stop positions live in m_Points as
 * fractions of the panel width, and m_Colors uses the same indices. Edits change those arrays in
 * place, and listeners hear of them through updateRenderer with a preset index, 0 on reset, or -1
 * for manual edits. The panel puts itself into m_ColorPanel beside the drop-down button, so
 * callers place getColorPanel() rather than the panel.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import belsatec.uikit.PanelFactory;

import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.tools.PseudoColors;

/**
 * Diese Klasse Implementiert das Gradient Paintable Panel.
 */
public class GradientPanel extends JPanel implements IColorReceiver{

	/**
	 * Hover hit point set by checkPoint, or null; it only serves as a flag that the cursor is over
	 * a marker.
	 */
	Point m_DragInit = null;
	/**
	 * Index of the marker under the cursor as set by checkPoint, or -1 if none. mouseMoved does
	 * not fire while a button is held, so the marker dragged is the one last hovered before the
	 * press.
	 */
	int m_Dragging = -1;
	/**
	 * Index of the color the chooser dialog edits; setColor does nothing while this is still -1.
	 */
	int m_ColorAdjust = -1;
	ColorChooserDlg dlg = null;
	/**
	 * Scratch points that paint reuses for the two ends of each gradient segment.
	 */
	Point2D m_P1 = new Point2D.Double(0,0);
	Point2D m_P2 = new Point2D.Double(0,0);
	protected Color[] m_Colors;
	/**
	 * Stop positions: x is a fraction 0..1 of the panel width; y is passed unchanged to the
	 * gradient ends.
	 */
	protected Point2D[] m_Points;
	protected int m_MaxGray;
	/**
	 * Maps gray values 0..m_MaxGray-1 to plot positions in gray units; setPoints scales the result
	 * to pixels.
	 */
	protected int[] m_PlotLUTable;
	protected int m_Sets = 0;
	protected JPanel m_ColorPanel;
	protected JButton m_GradientButton;
	protected JPopupMenu m_Popup;
	/**
	 * Width of the whole color panel in pixels; the gradient gets this minus the button width. The
	 * preview ramp divides by m_Width/256, so with 256 each column j gets gray value j.
	 */
	int m_Width = 256;
	protected ImageView m_ImageView;

	LinkedList <IGradientUpdate> m_Listeners = new LinkedList <IGradientUpdate>();

	/**
	 * Ignores null and listeners already registered, so each one is called once per update.
	 */
	public void addUpdateListener(IGradientUpdate listener) {
		if(listener!=null)
			if(!m_Listeners.contains(listener))
				m_Listeners.add(listener);
	}

	/**
	 * Every listener receives the same m_Colors and m_Points arrays held by this panel, not
	 * copies.
	 */
	public void updateRenderer(int set) {
		for(IGradientUpdate listener:this.m_Listeners) {
			listener.updateColors(m_Colors, m_Points, set);
		}
	}

	/**
	 * Menu entry that draws its preview image over the normal item painting, starting at the
	 * item's top-left corner.
	 */
	protected class GradientMenuItem extends JMenuItem {

		private BufferedImage m_Image;

		public GradientMenuItem(BufferedImage bi) {
			super();
			m_Image = bi;
		}

		@Override
		protected final void paintComponent(final Graphics g) {
			super.paintComponent(g);
			g.drawImage(m_Image, 0, 0, null);
		}
	}

	protected GradientMenuItem[] m_MenuItems;

	/**
	 * Builds the square drop-down button and the preset popup: one gray ramp is rendered through
	 * each default pseudo-color set with the default stops, giving one preview per set.
	 * MenuItemListener relies on the m_Sets and m_MenuItems values set here.
	 */
	protected void createGradientMenu(final int buttonWidth, final int buttonHeight) {
		m_GradientButton = new JButton();
		m_GradientButton.setPreferredSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMinimumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setMaximumSize(new Dimension(buttonWidth, buttonHeight));
		m_GradientButton.setIcon(LevelsDlg.m_ArrowDown);
		m_GradientButton.setRolloverIcon(LevelsDlg.m_ArrowDownH);
		m_GradientButton.addActionListener(new AbstractAction() {

			public void actionPerformed(final ActionEvent e) {
				// Opens the popup just below the whole color panel, aligned with its left edge.
				m_Popup.show(m_ColorPanel, 0, m_ColorPanel.getHeight());
			}

		});
		m_GradientButton.setAlignmentY(Component.TOP_ALIGNMENT);
		m_Popup = new JPopupMenu();

		final byte[] imgBuf = new byte[m_Width*(buttonHeight)];
		for(int i=0; i<buttonHeight; i++)
			for(int j=0; j<m_Width; j++)
				imgBuf[i*m_Width+j] = (byte)(j/(m_Width/256));
		final BufferedImage biGrad = ImageTools.createGrayscaleImage(m_Width, buttonHeight, imgBuf);

		m_Sets = PseudoColors.getNumOfDefaultSets();
		final BufferedImage[] menuImgs = new BufferedImage[m_Sets];
		m_MenuItems = new GradientMenuItem[m_Sets];
		final MenuItemListener mil = new MenuItemListener();
		for(int i=0; i<m_Sets; i++) {
			menuImgs[i] = new BufferedImage(m_Width, buttonHeight, BufferedImage.TYPE_INT_ARGB);
			PseudoColors.getPseudoImage(biGrad, menuImgs[i], PseudoColors.getDefaultPseudoPointsFor2D(), PseudoColors.getDefaultPseudoColors(i));
			m_MenuItems[i] = new GradientMenuItem(menuImgs[i]);
			// Items are 14 px high, so the taller preview image is clipped to the item.
			m_MenuItems[i].setPreferredSize(new Dimension(m_Width-6, 14));
			m_MenuItems[i].addActionListener(mil);
			m_Popup.add(m_MenuItems[i]);
		}
	}

	/**
	 * Finds the chosen preset by comparing the event source with each stored item; if none
	 * matches, set stays 0. It then loads that preset's defaults, turns pseudo-coloring of the
	 * viewed image off for set 0 and on otherwise, repaints, and notifies listeners with the
	 * index.
	 */
	public class MenuItemListener extends AbstractAction {
		public void actionPerformed(final ActionEvent e) {
			int set = 0;
			final JMenuItem item = (JMenuItem)e.getSource();
			for(int i=0; i<m_Sets; i++)
				if(m_MenuItems[i].equals(item))
					set = i;

			m_Colors = PseudoColors.getDefaultPseudoColors(set);
			m_Points = PseudoColors.getDefaultPseudoPointsFor2D();

			if(m_ImageView != null && m_ImageView.getCImage() != null) {
				if(set == 0)
					m_ImageView.getViewImage().setPseudoColored(false);
				else
					m_ImageView.getViewImage().setPseudoColored(true);
			}

			repaint();
			updateRenderer(set);
		}
	}

	/**
	 * Replaces only the colors and keeps m_Points, so the array needs one color per stop for paint
	 * to work.
	 */
	public void setColors(Color[] colors) {
		m_Colors = colors;
		this.repaint();
	}

	public JPanel getColorPanel() {
		return m_ColorPanel;
	}

	/**
	 * Without plotLUTable an identity table of maxGray entries is made, so gray g plots at g. The
	 * height of a measuring button sets the panel height and the square size of the drop-down
	 * button; the panel is m_Width minus that size wide, so panel and button together span
	 * m_Width.
	 */
	public GradientPanel(final Frame frame, final Component parent,
			final Color[] colors, final Point2D[] points, final int maxGray,
			final int[] plotLUTable, final ImageView imageView) {

		m_Colors = colors;
		m_Points = points;
		m_MaxGray = maxGray;
		m_PlotLUTable = plotLUTable;
		if(m_PlotLUTable == null) {
			m_PlotLUTable = new int[maxGray];
			m_PlotLUTable[0] = 0;
			for(int i=1; i<m_MaxGray; i++)
				m_PlotLUTable[i] = i;
		}
		m_ImageView = imageView;


		m_ColorPanel = PanelFactory.createEmptyPanel(FlowLayout.LEFT);

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		m_ColorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		final JButton fitbutton = new JButton("T");
		final Dimension bd = fitbutton.getPreferredSize();
		final int nGPheight = bd.height;
		setMinimumSize(new Dimension(m_Width-nGPheight, nGPheight));
		setPreferredSize(new Dimension(m_Width-nGPheight, nGPheight));
		setMaximumSize(new Dimension(m_Width-nGPheight, nGPheight));
		createGradientMenu(nGPheight, nGPheight);
		m_ColorPanel.add(this);
		m_ColorPanel.add(m_GradientButton);

		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(final MouseEvent me) {

				// A double-click on a marker edits its color. The chooser is created once, under a
				// wait cursor on parent, and then reused; it gets this panel as its receiver.
				if(me.getClickCount() > 1) {
					checkPoint(me.getPoint());
					if(m_DragInit != null) {
						m_ColorAdjust = m_Dragging;
						if(dlg == null) {
							parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
							dlg = new ColorChooserDlg(frame, GradientPanel.this, null);
							parent.setCursor(Cursor.getDefaultCursor());
						}
						dlg.setColor(m_Colors[m_ColorAdjust]);
						dlg.setVisible(true);
						// The color is applied only on OK and when it is non-null; this path
						// repaints but does not notify listeners.
						if(dlg.getReturnValue() == JOptionPane.OK_OPTION) {
							final Color c = dlg.getColor();
							if(c != null) {
								m_Colors[m_ColorAdjust] = c;
								repaint();
							}
						}
					}
				}
			}

			@Override
			public void mouseReleased(final MouseEvent me) {
				// Fires on every release, including plain clicks, so listeners pick up drag
				// results with set -1.
				updateRenderer(-1);
			}
		});


		addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(final MouseEvent me) {
				checkPoint(me.getPoint());
				if(m_DragInit == null)
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				else
					setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
			}

			@Override
			public void mouseDragged(final MouseEvent me) {
				Point p = me.getPoint();
				Dimension d = getSize();
				// Clamps x to the panel, then keeps it at least 11 px from each neighbor so
				// markers cannot cross. Example: width 200 and a left neighbor at 0.25 (50 px)
				// turn any newpos up to 60 into 61.
				if(m_Dragging >= 0) {
					int newpos = p.x;
					if(newpos < 0)
						newpos = 0;
					if(newpos >= getWidth())
						newpos = getWidth()-1;
					if(m_Dragging > 0)
						if(newpos <= (m_Points[m_Dragging-1].getX()*getWidth()+10))
							newpos = (int)(m_Points[m_Dragging-1].getX()*getWidth())+11;
					if(m_Dragging < m_Points.length-1)
						if(newpos >= (m_Points[m_Dragging+1].getX()*getWidth()-10))
							newpos = (int)(m_Points[m_Dragging+1].getX()*getWidth())-11;

					m_Points[m_Dragging].setLocation((double)newpos/getWidth(), m_Points[m_Dragging].getY());
					repaint();
				}
			}
		});

	}

	/*
	 * Hier werden die Points passend zum Histogramm gesetzt
	 */
	public void setPoints(final double[] points) {
		// Sorts the values, drops the smallest, and builds four stops: second, third, the midpoint
		// of third and fourth, and fourth. It needs at least four values and at least as many
		// entries in m_Points. Example: {10, 200, 50, 100} sorts to {10, 50, 100, 200} and gives
		// {50, 100, 150, 200}.
		final ArrayList <Double> l = new ArrayList <Double>();
		for(int i=0; i<points.length; i++)
			l.add(points[i]);
		Collections.sort(l);
		final int[] sortedintpoints = new int[points.length];
		for(int i=0; i<points.length; i++)
			sortedintpoints[i] = l.get(i).intValue();
		final int[] newintpoints = new int[points.length];
		newintpoints[0] = sortedintpoints[1];
		newintpoints[1] = sortedintpoints[2];
		newintpoints[2] = (sortedintpoints[2]+sortedintpoints[3])/2;
		newintpoints[3] = sortedintpoints[3];
		// Each gray value is clamped to the table range, mapped through m_PlotLUTable, and scaled
		// from m_MaxGray to pixels. Example: identity table, m_MaxGray 256, width 230: 100 gives
		// (int)(100*230/256) = 89, stored as 89/230.
		for(int i=0; i<points.length; i++) {
			int origpoint = newintpoints[i];
			if(origpoint < 0)
				origpoint = 0;
			if(origpoint > m_MaxGray-1)
				origpoint = m_MaxGray-1;
			final double newval = m_PlotLUTable[origpoint];
			int newpoint = (int)(newval*((double)getWidth()/(double)(m_MaxGray)));
			if(newpoint < 0)
				newpoint = 0;
			if(newpoint > getWidth()-1)
				newpoint = getWidth()-1;
			m_Points[i].setLocation(newpoint/(double)(getWidth()), m_Points[i].getY());
		}
		this.repaint();
	}

	/**
	 * IColorReceiver callback. It writes to the stop being edited, paints at once through
	 * getGraphics instead of waiting for repaint, and notifies listeners with -1. Stop 0 also
	 * becomes the panel background.
	 */
	public void setColor(final Color color) {
		if(m_ColorAdjust>=0) {
			m_Colors[m_ColorAdjust] = color;
			if(m_ColorAdjust == 0)
				setBackground(color);
			if(getGraphics() != null)
				paint(getGraphics());
			updateRenderer(-1);
		}
	}

	/**
	 * Hit test with a band of ±5 px around each marker's x. When bands overlap, the later marker
	 * wins. Both fields are reset first, so a miss leaves m_Dragging at -1.
	 */
	private void checkPoint(final Point p) {
		m_DragInit = null;
		m_Dragging = -1;
		for(int i=0; i<m_Points.length; i++) {
			if( p.x > (m_Points[i].getX()*getWidth()-5) && p.x <(m_Points[i].getX()*getWidth()+5) ) {
				m_DragInit = p;
				m_Dragging = i;
			}
		}
	}

	/**
	 * Restores the default colors and stops, paints at once, and notifies listeners with set 0.
	 */
	public void reset() {
		m_Colors = PseudoColors.getDefaultPseudoColors();
		m_Points = PseudoColors.getDefaultPseudoPointsFor2D();
		setBackground(m_Colors[0]);
		if(getGraphics() != null)
			paint(getGraphics());
		updateRenderer(0);
	}

	/**
	 * Draws into an offscreen image the size of the panel. The image is first filled with color 0,
	 * then gets one GradientPaint rectangle per pair of stops, starting at the left stop. Each
	 * width equals the right stop's x, so it reaches at least that stop, and the next segment
	 * paints over the excess; the last runs to the right edge. GradientPaint is acyclic, so beyond
	 * its end point it keeps the end color.
	 */
	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		final Graphics2D g2 = (Graphics2D)g;
		final int colors = m_Colors.length;
		final BufferedImage b = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D bg2 = b.createGraphics();
		bg2.setPaint(m_Colors[0]);
		bg2.fillRect(0,0,getWidth(), getHeight());
		for(int i=0; i<colors-1; i++) {
			m_P1.setLocation(m_Points[i].getX()*getWidth(),m_Points[i].getY());
			m_P2.setLocation(m_Points[i+1].getX()*getWidth(),m_Points[i].getY());
			final GradientPaint gp = new GradientPaint(m_P1, m_Colors[i], m_P2, m_Colors[i+1]);
			int width = (int)m_P2.getX();
			if(i==colors-2)
				width = getWidth()-(int)m_P1.getX();
			bg2.setPaint(gp);
			bg2.fill(new Rectangle((int)m_P1.getX(), 0, width, getHeight()));
		}

		bg2.dispose();

		g2.drawImage(b,0,0,null);

		// Each marker is half the panel height wide and centered on its stop. It is filled with
		// the stop's color, outlined in black, with a white outline just inside.
		for(int i=0; i<colors; i++) {
			g2.setPaint(m_Colors[i]);
			final int width = getHeight()/2;

			Rectangle r = new Rectangle((int)(m_Points[i].getX()*getWidth()) - width/2, 1, width, getHeight()-3);
			g2.fill(r);
			g2.setPaint(Color.BLACK);
			g2.draw(r);
			r.setBounds(r.x+1, r.y+1, r.width-2, r.height-2);
			g2.setPaint(Color.WHITE);
			g2.draw(r);
		}
	}
}
