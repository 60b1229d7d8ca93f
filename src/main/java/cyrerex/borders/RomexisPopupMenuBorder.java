/*
 * Paints a drop-shadow border around popups by stretching one of four preloaded shadow images over
 * the whole component. The image is chosen from the component's type and first child: a first
 * JMenu picks the menu image, a first JMenuItem picks the submenu image, and a BasicComboPopup
 * picks the combo image. Combo popups also get their list background filled to follow the shadow's
 * rounded lower edge. They get listeners that repaint the popup when the list selection or the
 * viewport changes. A BufferedImage stored under the "romexis.ShadowBg" client property is drawn
 * first as a backdrop.
 */
package cyrerex.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.border.AbstractBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicComboPopup;

import cyrerex.ImageFactory;
import cyrerex.icons.Icons;

public class RomexisPopupMenuBorder extends AbstractBorder implements UIResource
{
	/**
	 * The larger bottom and right insets reserve space for the shadow so the popup's content is
	 * not drawn over it.
	 */
	protected static Insets insets = new Insets(4, 4, 12, 12);
	private static Image src = ImageFactory.loadImage(Icons.class, "popup_border_shadow.png");
	private static Image srcm = ImageFactory.loadImage(Icons.class, "popup_border_menu_shadow.png");
	private static Image srcsm = ImageFactory.loadImage(Icons.class, "popup_border_submenu_shadow.png");
	private static Image srcc = ImageFactory.loadImage(Icons.class, "popup_border_combo_shadow.png");
  public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
  {
  	// The plain shadow is the fallback, used unparented and for popups whose first child is
  	// neither a JMenu nor a JMenuItem.
  	Image edge = src;
    if (c.getParent() != null)
    {
	    if (c instanceof JPopupMenu)
	    {
	    	JPopupMenu pop = (JPopupMenu) c;
	    	// Only the first child is checked, so a popup starting with a JMenu uses the menu
	    	// shadow even if later items differ.
	    	if (pop.getComponentCount() > 0)
	    	{
		    	Component f = pop.getComponent(0);
		    	if (f instanceof JMenu)
		    		edge = srcm;
		    	else if (f instanceof JMenuItem)
		    		edge = srcsm;
	    	}
	    }
	    if (c instanceof JComponent)
	    {
	    	// The backdrop is drawn before the shadow image so the shadow composites over it.
	    	BufferedImage bs = (BufferedImage) ((JComponent) c).getClientProperty("romexis.ShadowBg");
	    	if (bs != null)
	    	{
	    		System.out.println("P");
	    		g.drawImage(bs, 0, 0, null);
	    	}
	    	
	    }
	    // This check comes after the JPopupMenu check, so combo popups always end with the combo
	    // shadow.
	    if (c instanceof BasicComboPopup)
	    {
	    	edge = srcc;
	    	BasicComboPopup bcp = (BasicComboPopup) c;
	    	// fill the list background so it follows the rounded lower edge of the shadow image
	    	g.setColor(bcp.getList().getBackground());
	    	// For w=100, h=50 the body covers x 0 to 90 and y 0 to 33, then rows inset by 2, 3, 4,
	    	// 6 and 7 pixels cover y 34 to 40, rounding the bottom corners.
	    	g.fillRect(0, 0, w - 9, h - 16);
	    	g.fillRect(2, h - 16, w - 8 - 2 - 2, 2);
	    	g.fillRect(3, h - 14, w - 8 - 3 - 3, 2);
	    	g.fillRect(4, h - 12, w - 8 - 4 - 4, 1);
	    	g.fillRect(6, h - 11, w - 8 - 6 - 6, 1);
	    	g.fillRect(7, h - 10, w - 8 - 7 - 7, 1);
	    	Rectangle bounds = new Rectangle(x, y, w, h);
	    	int lsel[] = bcp.getList().getSelectedIndices();
	    	if (lsel != null && lsel.length > 0)
	    	{
	    	}
	    	// The listeners repaint the popup itself, not the list, so the border and its fill
	    	// redraw along with the content.
	    	final Component fc = c; 
	    	// The repaint listeners are added once per list and viewport, marked by a client
	    	// property.
	    	if (bcp.getList().getClientProperty("romexis.PopupRepaint") == null)
	    	{
	    	bcp.getList().putClientProperty("romexis.PopupRepaint", Boolean.TRUE);
	    	bcp.getList().addListSelectionListener(new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent lse) {
					fc.repaint();
				}});
	    	}
	    	// Only a list inside a JViewport gets the scroll listener, and the same
	    	// client-property flag keeps it to one per viewport.
	    	if (bcp.getList().getParent() instanceof JViewport)
	    	{
	    		JViewport vp = (JViewport) bcp.getList().getParent();
	    		if (vp.getClientProperty("romexis.PopupRepaint") == null)
	    		{
	    		vp.putClientProperty("romexis.PopupRepaint", Boolean.TRUE);
	    		vp.addChangeListener(new ChangeListener() 
	    		{
	    		  public void stateChanged(ChangeEvent ce) 
	    		  {
	    		  	fc.repaint();
	    		  }});
	    		}
	    	}
	    }
    }
  	Dimension s = c.getSize();
  	// The stretched image spans the full component size, starting at the origin rather than at x
  	// and y.
  	Image img = ImageFactory.strechImage(edge, 8, 16, 10, 16, c.getWidth(), c.getHeight(), true, null, null);
  	g.drawImage(img, 0,  0, null);
  	// Menu popups get a gutter: a 24-pixel light grey strip from x=8 and a divider line at x=32,
  	// both ending at h-10.
  	if (!(c instanceof BasicComboPopup) && edge != src)
  	{
	  	g.setColor(new Color(224, 224, 224));
	  	g.drawLine(insets.left + 28, 1, insets.left + 28, s.height - insets.bottom + 2);
	  	Color cur = Color.WHITE;
  		g.setColor(new Color(cur.getRed() - 10, cur.getGreen() - 10, cur.getBlue() - 10));
	    g.fillRect(insets.left + 4, 1, insets.left + 20, s.height - insets.bottom + 2);
  	}
  }
  
  /**
   * Reporting opaque tells Swing that the border fills its whole area.
   */
  public boolean isBorderOpaque()
  {
  	return true;
  }
  
  public Insets getBorderInsets(Component c)
  {
    return insets;
  }
}
