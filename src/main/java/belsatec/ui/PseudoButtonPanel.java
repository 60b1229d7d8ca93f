/*
 * Makes a transparent horizontal panel that behaves like a button: it shows an optional
 * semi-transparent icon next to a content panel and changes its rounded border on hover, click and
 * exit. A click passes an ActionEvent to the given listener, and dragging over the panel scrolls
 * the enclosing scroll pane. One mouse adapter handles both clicks and motion, so the drag start
 * point recorded on press is shared with the drag handler. Stacked mode uses different border
 * insets and pads the contents with horizontal gaps.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;

import cyrerex.LAFConstants;

public class PseudoButtonPanel extends JPanel {
	
	public boolean clicked = false;
	public boolean stacked = false;
	JLabel iconLabel;
	/**
	 * Corner value passed to every RoundedBorder this panel creates, so all states share one
	 * corner shape.
	 */
	int corner = 16;
	/**
	 * Translucent white used only as the one-pixel bottom line of the non-stacked resting border.
	 */
	Color separator = new Color(255,255,255,70);
	
	/**
	 * Requires a non-null default icon at construction, because iconLabel is only created in that
	 * case.
	 */
	public void setIcon(Icon icon){
		iconLabel.setIcon(icon);
	}
	
	public PseudoButtonPanel(final JScrollPane scrollPane, final int patient_id, final ActionListener action, Icon defaultIcon, JPanel contents) {
		this(scrollPane,patient_id,action,defaultIcon,contents,false);
	}
	
	/**
	 * Registers the single adapter as both mouse and motion listener, so press, drag and release
	 * all see the same clickpoint.
	 */
	public PseudoButtonPanel(final JScrollPane scrollPane, final int patient_id, final ActionListener action, Icon defaultIcon, JPanel contents, final boolean stacked) {
		MouseAdapter adapter = new MouseAdapter() {
			
			// Last pointer position in screen coordinates; set on the first press, advanced on
			// each drag, cleared on release or click.
			Point clickpoint;
			
			@Override
			public void mouseDragged(MouseEvent me) {
				// Without a scroll pane, dragging does nothing.
				if(scrollPane==null) {
					return;
				}
				Point mp = me.getPoint();
				// Screen coordinates are used because scrolling moves this panel under the
				// pointer, which would distort component-relative positions.
				SwingUtilities.convertPointToScreen(mp,((Component)me.getSource()));
				int amount = mp.y-clickpoint.y;
				Point curp = scrollPane.getViewport().getViewPosition();
				// Moving the pointer down by 10 pixels gives amount 10 and moves the view position
				// up by 10, so the content follows the pointer.
				curp.y-=amount;
				if(curp.y < 0) {
					curp.y = 0;
				}
				// Largest valid view position; a view 1000 high in a 400-high extent gives maxy
				// 600.
				int maxy = (int) (scrollPane.getViewport().getViewSize().getHeight() - scrollPane.getViewport().getExtentSize().getHeight());
				if(curp.y > maxy) {
					curp.y = maxy;
				}
				scrollPane.getViewport().setViewPosition(curp);
				// Saving the current point makes each drag event apply only the movement since the
				// previous one.
				clickpoint = new Point(mp);
			}
			
			@Override
			public void mouseEntered(MouseEvent me) {
				// highlight with a rounded border
				if(stacked) {
					Border outer = BorderFactory.createEmptyBorder(2, 1, 2, 0);
					Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),179);
					setBorder(BorderFactory.createCompoundBorder(outer,RoundedBorder.createRoundedBorder(corner,2,col,col,col)));
				}
				else {
					Border outer = BorderFactory.createEmptyBorder(2, 1, 3, 1);
					Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),179);
					setBorder(BorderFactory.createCompoundBorder(outer,RoundedBorder.createRoundedBorder(corner,2,col,col,col)));
				}
				repaint();
			}
			
			@Override
			public void mousePressed(MouseEvent me) {
				// Only the first press records a start point, until release or click clears it.
				if(clickpoint==null) {
					clickpoint = new Point(me.getPoint());
					SwingUtilities.convertPointToScreen(clickpoint,((Component)me.getSource()));
				}
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				clickpoint = null;
			}
			
			@Override
			public void mouseClicked(MouseEvent me) {
				clickpoint = null;
				// The clicked look keeps the hover insets but outlines the panel in bright white
				// with the background color.
				Border outer = stacked ? BorderFactory.createEmptyBorder(2, 1, 2, 0) : BorderFactory.createEmptyBorder(2, 1, 3, 1);
				setBorder(BorderFactory.createCompoundBorder(outer,RoundedBorder.createRoundedBorder(corner,2,new Color(255,255,255,200),LAFConstants.BACKGROUND,LAFConstants.BACKGROUND)));
				repaint();
				if(me.getClickCount()>=1) {
					if(action!=null)
						action.actionPerformed(new ActionEvent(PseudoButtonPanel.this,patient_id,null));
				}
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				// Rebuilds the same resting border the constructor sets, so leaving the panel
				// undoes hover and click looks.
				Border outer;
				Border inner;
				if(stacked) {
					outer = BorderFactory.createEmptyBorder(2, 1, 2, 0);
					Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),179);
					Color col2 = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),90);
					inner = BorderFactory.createCompoundBorder(outer,RoundedBorder.createRoundedBorder(corner,2,col,col2,col2));
				}
				else {
					outer = BorderFactory.createEmptyBorder(3, 2, 3, 2);
					inner = BorderFactory.createMatteBorder(0, 0, 1, 0, separator);
				}
				setBorder(BorderFactory.createCompoundBorder(outer,inner));
				repaint();
			}
		};
		addMouseMotionListener(adapter);
		addMouseListener(adapter);
		Border outer;
		Border inner;
		if(stacked) {
			outer = BorderFactory.createEmptyBorder(2, 1, 2, 0);
			Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),179);
			Color col2 = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(),90);
			inner = BorderFactory.createCompoundBorder(outer,RoundedBorder.createRoundedBorder(corner,2,col,col2,col2));
		}
		else {
			outer = BorderFactory.createEmptyBorder(3, 2, 3, 2);
			inner = BorderFactory.createMatteBorder(0, 0, 1, 0, separator);
		}
		setBorder(BorderFactory.createCompoundBorder(outer,inner));		
		// Non-opaque so the parent's background shows around the rounded borders.
		setOpaque(false);
		setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
		setAlignmentX(JPanel.LEFT_ALIGNMENT);
		setAlignmentY(JPanel.TOP_ALIGNMENT);
		if(defaultIcon!=null) {
			defaultIcon.getIconWidth();
			int defaultHeight = defaultIcon.getIconHeight(); 
			iconLabel = new JLabel(defaultIcon) {
				@Override
				public void paintComponent(Graphics g) {
					Graphics2D g2 = (Graphics2D)g;
					// draw the icon semi-transparent
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.7f));
					super.paintComponent(g2);
				}
			};
			iconLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			iconLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
			// Pads short icons to 50 pixels; a 30-pixel icon gets struts of 10 above and below,
			// and a 31-pixel one gets 9 each, totalling 49.
			if(defaultHeight < 50) {
				JPanel buffer = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
				buffer.setOpaque(false);
				int struts = (50-defaultHeight)/2;
				buffer.add(Box.createVerticalStrut(struts));
				buffer.add(iconLabel);
				buffer.add(Box.createVerticalStrut(struts));
				add(buffer);
			}
			else {
				add(iconLabel);
			}
		}
		if(contents!=null) {
			if(stacked) {
				// Stacked panels add a 4-pixel gap on both sides of the contents.
				add(Box.createHorizontalStrut(4));
				add(contents);
				add(Box.createHorizontalStrut(4));
			}
			else {
				add(contents);
			}
		}
	}
		
}
