/*
 * A Swing tabbed pane look built on BasicTabbedPaneUI that paints each tab from stretched images
 * and fills the content area with a gradient whose border leaves a gap where the selected tab
 * joins it. For LEFT placement, tabs are drawn as top tabs in a rotated graphics context.
 * paintTabBackground records per-pane transforms, offsets and hit rectangles in static
 * WeakHashMaps, and paintText, paintContentBorder and tabForCoordinate read them back, so for a
 * given pane those readers depend on the tabs having been painted first. An optional drop-down
 * popup on the first tab is registered the first time tab widths are calculated, and its hover and
 * enabled state lives in a per-pane PopupStorage.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicTabbedPaneUI;
import javax.swing.text.View;

/**
 * UI delegate for the tabbed pane.
 */
public class RomexisTabbedPaneUI extends BasicTabbedPaneUI 
{
	/**
	 * Client property key of the tabbed pane for a JPopupMenu that is shown
	 * from a drop down arrow on the first tab.
	 */
	public final static String ROMEXIS_TABBEDPANE_CONTEXTMENU = "ROMEXIS_TABBEDPANE_CONTEXTMENU";
	/**
	 * Extra width in pixels added to the first tab when a popup menu is registered, leaving room
	 * for the arrow image.
	 */
	private final int m_PopupOffset = 19;
	/**
	 * Passed to ImageFactory.strechImage as the two side-width arguments for every tab image.
	 */
	private final int m_TabSideWidth = 9;
	/**
	 * Passed to ImageFactory.strechImage as the height argument; top images pass it before 0,
	 * bottom images after 0.
	 */
	private final int m_TabHeight = 19;
	/**
	 * Compared with the "TAB_LOOK" client property of a tab's component; when they match on tab 0
	 * of a TOP pane, the first-tab images are used.
	 */
	private static final String FIRST_LOOK = "FIRST";
	
	private static final Color m_AlertRed = new Color(0xfa0a1b);
	private static final Color m_TabBlue = new Color(0xc4cfe6);
	/**
	 * Colour of the content border lines in paintContentBorder.
	 */
	private static final Color m_TabBorderBlue = new Color(0x13306a);

	/**
	 * Loaded once for the class and shared by every tab pane; the Unselcted names are used as they
	 * stand.
	 */
	private static final Image m_TopTabFrame = ImageFactory.loadImage("top_tab_frame.gif");
	private static final Image m_TopTabSelected = ImageFactory.loadImage("top_tab_selected.gif");
	private static final Image m_TopTabUnselcted = ImageFactory.loadImage("top_tab_unselected.gif");
	private static final Image m_TopTabFirstFrame = ImageFactory.loadImage("top_tab_first_frame.gif");
	private static final Image m_TopTabFirstSelected = ImageFactory.loadImage("top_tab_first_selected.gif");
	private static final Image m_TopTabFirstUnselcted = ImageFactory.loadImage("top_tab_first_unselected.gif");
	private static final Image m_BottomTabFrame = ImageFactory.loadImage("bottom_tab_frame.gif");
	private static final Image m_BottomTabSelected = ImageFactory.loadImage("bottom_tab_selected.gif");
	private static final Image m_BottomTabUnselcted = ImageFactory.loadImage("bottom_tab_unselected.gif");
	
	/**
	 * Per-pane drop-down arrow state. m_MouseOnTop is true while the pointer is inside the arrow
	 * box, and m_Enabled is true while tab 0 is selected. Listeners write these fields and
	 * paintText reads them.
	 */
	class PopupStorage
	{
		public PopupStorage() { }
		boolean m_MouseOnTop;
		boolean m_Enabled = true;
	}
	
	/**
	 * All three maps hold weak keys, so a pane's entries can go once the pane is collected. In
	 * m_HasPopup, null means the pane has not been checked yet, and true or false records the
	 * result of that single check.
	 */
	private static WeakHashMap <JTabbedPane,JPopupMenu> m_PopupMenus = new  WeakHashMap <JTabbedPane,JPopupMenu> ();
	private static WeakHashMap <JTabbedPane,Boolean> m_HasPopup = new  WeakHashMap <JTabbedPane,Boolean> ();
	private static WeakHashMap <JTabbedPane,PopupStorage> m_PopupStorage = new  WeakHashMap <JTabbedPane,PopupStorage> ();
	
	/**
	 * Static fields, so each createUI call replaces both fonts for every pane that uses this UI.
	 */
	private static Font m_NonBoldFont;
	private static Font m_BoldFont;

    private Color outerHighlight = RomexisLookAndFeel.getControlDisabled();
    private Color innerHighlight = RomexisLookAndFeel.getPrimaryControlHighlight();
    private Color outerShadow = RomexisLookAndFeel.getControlDarkShadow();
    private Color innerShadow = RomexisLookAndFeel.getDesktopColor();
    
    /**
     * The pane's background before installDefaults replaced it; paintTabBackground gives disabled
     * tabs this colour.
     */
    private Color m_OldBG;            	
    private AncestorListener m_InitListener;
    
    
    public RomexisTabbedPaneUI() { }

    /**
     * Applies the look-and-feel font and colours, keeps the plain font, and sets the pane's font
     * to a bold copy. Tab sizes are then measured with the bold font, which paintText uses for the
     * selected tab.
     */
    public static ComponentUI createUI( JComponent c )
    {
    	RomexisLookAndFeel.setFontAndColor(c);
    	m_NonBoldFont = c.getFont();
    	m_BoldFont = new Font(m_NonBoldFont.getName(),Font.BOLD,m_NonBoldFont.getSize());
    	c.setFont(m_BoldFont);
        return new RomexisTabbedPaneUI();

    }
    
    public void installDefaults() 
    {
    	super.installDefaults();
    	// Saved before the replacement so disabled tabs can still be painted in the pane's own
    	// colour.
    	m_OldBG = tabPane.getBackground();
    	if ( tabPane.isEnabled() )
    		tabPane.setBackground( LAFConstants.TAB_BLUE);
    }

    /**
     * Besides returning the width, the first call made once the pane has tabs and a parent checks
     * the ROMEXIS_TABBEDPANE_CONTEXTMENU client property. If it holds a menu, the menu and
     * listeners are installed. After that check the property is never read again, so it must be
     * set before the first layout in a parent.
     */
    protected int calculateTabWidth( int tabPlacement, int tabIndex, FontMetrics fm )
    {
    	int tc= tabPane.getTabCount();
    	Container parent = tabPane.getParent();
    	if ( tc > 0 && parent != null && m_HasPopup.get(tabPane) == null)
    	{
    		JPopupMenu jpop = (JPopupMenu)tabPane.getClientProperty(ROMEXIS_TABBEDPANE_CONTEXTMENU);
    		if ( jpop != null )
    		{
    			m_HasPopup.put(tabPane,true);
    			m_PopupMenus.put(tabPane,jpop);
    			m_PopupStorage.put(tabPane,new PopupStorage());
    			// The arrow is enabled only while tab 0 is selected. The pane repaints only when
    			// the flag actually flips.
    			tabPane.addChangeListener(new ChangeListener()
    					{ 
    				public void stateChanged(ChangeEvent e)
    				{
    					PopupStorage pops = m_PopupStorage.get(tabPane);
    					if ( pops == null )
    						return;
    					if ( tabPane.getSelectedIndex() != 0 )
    					{
    						if ( pops.m_Enabled ) {
    							pops.m_Enabled = false;
    							tabPane.repaint();
    						}
    					}
    					else if ( !pops.m_Enabled ) {
    						pops.m_Enabled = true;
    						tabPane.repaint();
    					}
    				}});
    			
    			tabPane.addMouseListener(new MouseListener() 
    			{

					// Leaving the pane clears the hover state, which turns the arrow back to its
					// resting image.
					public void mouseExited(MouseEvent me) 
					{
						final PopupStorage pops = m_PopupStorage.get(tabPane);
    					if ( pops == null )
    						return;
    					if ( pops.m_MouseOnTop )
    					{
    						pops.m_MouseOnTop = false;
    						tabPane.repaint();
    					}
					}
					
					public void mouseEntered(MouseEvent me) {}
					public void mouseReleased(MouseEvent me) {}
					public void mousePressed(MouseEvent me) {}
					
					// Only a single click shows the menu, and only while the pointer is over the
					// arrow. The menu opens at (6,21), just below the arrow box.
					public void mouseClicked(MouseEvent me) 
					{
						final PopupStorage pops = m_PopupStorage.get(tabPane);
    					if ( pops == null )
    						return;
    					if ( me.getClickCount() == 1 && pops.m_MouseOnTop )
    						m_PopupMenus.get(tabPane).show(tabPane,6,21);
					}
    				
    			});
    			
    			tabPane.addMouseMotionListener(new MouseMotionListener()
    					{

							public void mouseMoved(MouseEvent me) 
							{
								final PopupStorage pops = m_PopupStorage.get(tabPane);
		    					if ( pops == null )
		    						return;
								// The arrow box covers x 7 to 20 and y 6 to 19, because the bounds
								// are exclusive.
								if ( me.getX() > 6 && me.getX() < 21 && me.getY() > 5 && me.getY() < 20 )
		    					{
		    						if ( !pops.m_MouseOnTop ) {
		    							pops.m_MouseOnTop = true;
		    							tabPane.repaint();
		    						}
		    					}
		    					else if ( pops.m_MouseOnTop )
		    					{
		    						pops.m_MouseOnTop = false;
		    						tabPane.repaint();
		    					}
							}
							
							public void mouseDragged(MouseEvent me) { }

    					});
    		}
    		else m_HasPopup.put(tabPane,false);
    	}
    	
    	// Trims 12 pixels from the basic width. For example, a basic width of 80 gives 68, and tab
    	// 0 of a pane with a popup gets 68 + 19 = 87.
    	final int w = super.calculateTabWidth(tabPlacement, tabIndex, fm) - 12;
    	if ( tabIndex == 0 )
    	{
    		final Boolean but = m_HasPopup.get(tabPane);
    		if ( but != null && but )
    			return w + m_PopupOffset;
    	}
    	if ( tabPane.getTabPlacement() == JTabbedPane.LEFT)
    	{
    		return w; 
    	}
    	else
    		return w; 
    }
    
    /**
     * Paint state shared across all panes. old is the Graphics2D on which the rotated setup last
     * ran, and a different Graphics object starts a new pass that resets hitrects, transx and
     * conversion. transx sums tab widths within the pass. conversion counts the parent levels used
     * to map hit rectangles into the pane.
     */
    private static boolean once1 = false;
    private static boolean once2 = false;
    private static Graphics2D old = null;
    private static Integer transx;
    private static Integer transy;
    private static LinkedList <Rectangle> hitrects = new LinkedList <Rectangle> ();
    private static WeakHashMap <JTabbedPane,LinkedList <Rectangle>> tabHitRects = new WeakHashMap <JTabbedPane,LinkedList <Rectangle>> ();
    private static WeakHashMap <JTabbedPane,Integer> tabTransX = new WeakHashMap <JTabbedPane,Integer> ();
    private static WeakHashMap <JTabbedPane,Integer> tabTransY = new WeakHashMap <JTabbedPane,Integer> ();
    private static WeakHashMap <JTabbedPane,AffineTransform> tabTransform = new WeakHashMap <JTabbedPane,AffineTransform> ();
    private static int conversion = 0;

    
    
	/**
	 * First fixes each tab's background: an enabled tab keeps alert red if it already has it and
	 * is otherwise set to tab blue, while a disabled tab gets m_OldBG. It then draws the fill and
	 * frame images for the pane's placement, and any other placement throws.
	 */
	protected void paintTabBackground(
			Graphics g
			, int tabPlacement
			, int tabIndex
			, int x
			, int y
			, int w
			, int h
			, boolean isSelected) 
	{
		if (tabPane.isEnabled() && tabPane.isEnabledAt(tabIndex))
		{
			Color tabColor = tabPane.getBackgroundAt(tabIndex);
			if (tabColor.equals(LAFConstants.ALERT_RED))
				tabPane.setBackgroundAt(tabIndex,LAFConstants.ALERT_RED);
			else
				tabPane.setBackgroundAt(tabIndex,LAFConstants.TAB_BLUE);
		}
		else
			tabPane.setBackgroundAt(tabIndex,m_OldBG);
	
		final boolean rotateOut = false;

        Image src = null;
        switch(tabPlacement) {
          case LEFT:
          {
        	  // Tabs on the left are drawn as top tabs in a rotated graphics context.
        	  Graphics2D g2 = (Graphics2D)g;
        	  // Saved so the caller's transform is restored after the rotated drawing.
        	  AffineTransform ot = g2.getTransform();
        	  // Within one pass, each tab continues from the transform stored after the previous
        	  // tab, so the tabs line up along the rotated axis.
        	  if (tabTransform.get(tabPane) != null && g2 == old)
        		  g2.setTransform(tabTransform.get(tabPane));
        	  // A new Graphics object starts a pass: rotate by minus 90 degrees and shift slightly
        	  // so top-tab images run down the left edge.
        	  if (g2 != old)
        	  {
        		  conversion = 0;
        		  transx = 0;
        		  transy = y;
        		  g2.rotate(-Math.PI / 2);
        		  old = g2;
        		  g2.translate(-4,3);
        		  hitrects = new LinkedList <Rectangle> ();
        	  }
        	  // Moves back along the rotated axis by this tab's width. The transform taken next is
        	  // stored for the following tab and for paintText and paintContentBorder.
        	  g2.translate(-w,0);
        	  AffineTransform at = g2.getTransform();
        	  // Cancels the tab's y and aligns its bottom. For h = 19 the extra shift is 22 - 19 =
        	  // 3.
        	  g2.translate(0,-y + (22-h));
        	  Color tabColor = tabPane.getBackgroundAt(tabIndex);
        	  Image image1 = ImageFactory.strechImage((isSelected)?m_TopTabSelected:
        		  m_TopTabUnselcted, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,tabColor,Color.white);
        	  Image image2 = ImageFactory.strechImage(m_TopTabFrame, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,null,null);
        	  transx = transx + w;
        	  if (isSelected)
        		  x += 2;
        	  // Maps the tab origin through the current transform. Because of the rotation, the
        	  // hit rectangle is h wide and w tall, and it starts w above the mapped point.
        	  Point2D.Double p1 = new Point2D.Double(x,y);
        	  Point2D.Double p2 = (Point2D.Double)g2.getTransform().transform(p1,null);
        	  Rectangle re = new Rectangle((int)p2.getX(),(int)p2.getY() - w, h, w);
        	  // Rectangles are gathered only while no complete list exists for the current tab
        	  // count.
        	  if (tabHitRects.get(tabPane) == null || tabHitRects.get(tabPane).size() != tabPane.getTabCount())
        	  {
        		  // On the first tab, when the mapped y is not zero, walks up the parents,
        		  // converting the point into the pane each time, until y becomes 0 or the top is
        		  // reached. The number of levels climbed is kept in conversion for the later tabs
        		  // of the pass.
        		  if (tabIndex == 0 && re.y != 0)
        		  {
        			  // Count the parent levels needed to map the hit rectangle onto the tab pane.
        			  conversion = 1;
        			  Container c = tabPane.getParent();
        			  // Hit rectangles are cached once the last tab has been painted; after that,
        			  // the tab pane's entry in tabHitRects is reused and this measuring is skipped
        			  // until the number of tabs changes.
        			  Point p3 = SwingUtilities.convertPoint(c,re.x,re.y,tabPane);
        			  while (c.getParent() != null && (int)p3.getY() != 0)
        			  {
        				  c = c.getParent();
        				  conversion++;
        				  p3 = SwingUtilities.convertPoint(c,re.x,re.y,tabPane);
        			  }
        		  }
        		  // Converts the rectangle from the ancestor that is conversion levels up into
        		  // pane coordinates. For example, with conversion = 2 it is converted from the
        		  // grandparent.
        		  if (conversion > 0)
        		  {
        			  Point p3 = null;
        			  Container c = tabPane;
        			  for (int i = 0; i < conversion; i++)
        				  c = c.getParent();
        			  if (c != null)
        				  p3 = SwingUtilities.convertPoint(c,re.x,re.y,tabPane);
        			  re.x = (int)p3.getX();
        			  re.y = (int)p3.getY();
        		  }
        		  hitrects.add(re);
        		  // The list is published only once the last tab has been added, so
        		  // tabForCoordinate finds nothing until then.
        		  if (tabIndex == tabPane.getTabCount() - 1)
        			  tabHitRects.put(tabPane,hitrects);
        	  }
        	  // Offset used by paintContentBorder. Tabs 0 and 1 both add 4, and tab k > 1 adds 2k;
        	  // for three tabs of width 50, the last write is 150 + 4 = 154. Tabs are painted in
        	  // index order, so the last tab's value remains.
        	  if (tabIndex == 0)
        		  tabTransX.put(tabPane,transx + 4);
        	  if (tabIndex == 1)
        		  tabTransX.put(tabPane,transx + (tabIndex + 1) * 2);
        	  if (tabIndex > 1)
        		  tabTransX.put(tabPane,transx + tabIndex * 2);
        	  tabTransY.put(tabPane,transy);
        	  g2.drawImage(image1,x,y,null);
        	  g2.drawImage(image2,x,y,null);
        	  tabTransform.put(tabPane,at);
        	  g2.setTransform(ot);
        	  break;
          }
          case BOTTOM:
        	  // Bottom images pass 0 and then m_TabHeight, the reverse of the top images' order.
        	  Color tabColor = tabPane.getBackgroundAt(tabIndex);
        	  Image image;
        	  image = ImageFactory.strechImage((isSelected)?m_BottomTabSelected:
              	m_BottomTabUnselcted, m_TabSideWidth, m_TabSideWidth, 0, m_TabHeight, w, h,rotateOut,tabColor,Color.white);        
        	  g.drawImage(image,x,y,null);
        	  image = ImageFactory.strechImage(m_BottomTabFrame, m_TabSideWidth, m_TabSideWidth, 0, m_TabHeight, w, h,rotateOut,null,null);        
        	  g.drawImage(image,x,y,null);
            break;
          case TOP:
        	  tabColor = tabPane.getBackgroundAt(tabIndex);
        	  Image image1;
        	  Image image2;
        	  // Only tab 0 can take the first-tab images, and only if its component's look is
        	  // FIRST_LOOK.
        	  if (tabIndex == 0 && isTabLook(tabIndex, FIRST_LOOK))
        	  {
        		  image1 = ImageFactory.strechImage((isSelected)?m_TopTabFirstSelected:
        			  m_TopTabFirstUnselcted, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,tabColor,Color.white);        
        		  image2 = ImageFactory.strechImage(m_TopTabFirstFrame, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,null,null);        
        	  }
        	  else
        	  {
        		  image1 = ImageFactory.strechImage((isSelected)?m_TopTabSelected:
        			  m_TopTabUnselcted, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,tabColor,Color.white);        
        		  image2 = ImageFactory.strechImage(m_TopTabFrame, m_TabSideWidth, m_TabSideWidth, m_TabHeight, 0, w, h,rotateOut,null,null);        
        	  }
        	  
        	  g.drawImage(image1,x,y,null);
        	  g.drawImage(image2,x,y,null);
            break;
          default:
        	  throw new IllegalArgumentException("Tab placement not supported (only TOP/BOTTOM/LEFT placement supported (yet).");
        }
	}
	
	/**
	 * Returns false when there is no component at the index or it has no "TAB_LOOK" property.
	 * Otherwise it compares the property with look and is case-sensitive. The component is cast to
	 * JComponent.
	 */
	private boolean isTabLook(int tabIndex, String look)
	{
		JComponent tc = (JComponent)tabPane.getComponentAt(tabIndex);
		if ( tc == null ) return false;
		String lp = (String)tc.getClientProperty("TAB_LOOK");
		if ( lp == null ) 
			return false; 
		else 
			return lp.equals(look);
	}
	
	protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) 
	{
		if( tabPlacement != javax.swing.SwingConstants.LEFT ) {
			super.paintTabArea( g, tabPlacement, selectedIndex );
			return;
		}

		// All tabs are painted in run order; none is painted last as the selected one.
		selectedIndex = -1;
		final int tabCount = tabPane.getTabCount();
		Rectangle iconRect = new Rectangle(), textRect = new Rectangle();
		// Walks the runs from last to first. For example, with runs starting at 0 and 3 among five
		// tabs, run 1 paints tabs 3 to 4, because the next start wraps to 0, and run 0 paints tabs
		// 0 to 2.
		for( int i = runCount - 1; i >= 0; i-- ) {
			int start = tabRuns[ i ];
			int next = tabRuns[ i == runCount - 1? 0 : i + 1 ];
			int end = (next != 0? next - 1 : tabCount - 1);
			for( int j = start; j <= end; j++ ) {
				paintTab( g, tabPlacement, rects, j, iconRect, textRect );
			}
		}
	}  

	
	/**
	 * For LEFT placement, uses the hit rectangles cached by paintTabBackground, and returns -1
	 * until the whole list exists. It also points the shared hitrects field at that list.
	 */
	public int tabForCoordinate( JTabbedPane pane, int x, int y ) 
	{
		if( tabPane.getTabPlacement() != javax.swing.SwingConstants.LEFT )
			return super.tabForCoordinate( pane, x, y );
		else 
		{
			int index = 0;
			hitrects = tabHitRects.get(pane);
			if (hitrects == null) {
				return -1;
			}
			
			for (Rectangle r : hitrects) {
				// Forces each cached rectangle's x to 6 before the test, so only the vertical
				// extent and the width decide a hit.
				r.x = 6;
				if (r.contains(x,y)) {
					once1 = true;
					return index;
				}
				else index++;
			}
			once1 = true;
			return -1;
		}
	}  
	
	protected int calculateTabAreaWidth( int tabPlacement, int vertRunCount, int maxTabWidth ) 
	{
		if( tabPlacement != javax.swing.SwingConstants.LEFT) 
			return super.calculateTabAreaWidth( tabPlacement, vertRunCount, maxTabWidth );
		// LEFT tab areas are always 24 pixels wide.
		return 24;
	}
    
	/**
	 * Paints nothing; the frame images drawn in paintTabBackground form the tab border.
	 */
    protected void paintTabBorder(
    		Graphics g
    		, int tabPlacement
    		, int tabIndex
    		, int x
    		, int y
    		, int w
    		, int h
    		, boolean isSelected) 
    {
    }
    
	/**
	 * Add some visual separator so that the area of tab labels can be distinguished from conten panel.
	 */
    protected void paintContentBorder( Graphics g, int tabPlacement, int selectedIndex) 
    { 
		// The content area is the pane minus its insets. Its gradient runs from white to the
		// selected tab's background, or to gray when no tab is selected.
		int width = tabPane.getWidth();
		int height = tabPane.getHeight();
		Insets insets = tabPane.getInsets();
	
		int x = insets.left;
		int y = insets.top;
		int w = width - insets.right - insets.left;
		int h = height - insets.top - insets.bottom;
		Color tabColor = Color.GRAY;
		if ( selectedIndex >= 0)
			tabColor = tabPane.getBackgroundAt(selectedIndex);
		GradientPaint tabPaint;
	
		switch( tabPlacement ) 
		{
		case LEFT:
		{
			// Reads the offsets and transform recorded during tab painting. Without a stored
			// transform, nothing is drawn.
			hitrects = tabHitRects.get(tabPane);
			transx = tabTransX.get(tabPane);
			if (transx == null)
				transx = 0;
			transy = tabTransY.get(tabPane);
			if (transy == null)
				transy = 0;
			Graphics2D g2 = (Graphics2D)g;
			AffineTransform at = g2.getTransform();
			if (tabTransform.get(tabPane) == null)
				break;
			g2.setTransform(tabTransform.get(tabPane));
			// Drawing moves back into the stored rotated tab space. The offset saved in tabTransX
			// aligns the content area's edge with the end of the tab row.
			int xtrans = -(height - transx - 1);
			int ytrans = -6;
			g.translate(xtrans,ytrans);
			// The content is drawn in the rotated context, so swap the axes.
			int ow = width;
			width = height;
			height = ow;
			int ox = x;
			x = y;
			y = ox;
			ow = w;
			w = h;
			h = ow;
			y += calculateTabAreaHeight( tabPlacement, runCount, maxTabHeight );
			h -= y - insets.top;
			tabPaint = new GradientPaint(0,0,Color.white,width,0,tabColor);
			((Graphics2D)g).setPaint(tabPaint);
			g.fillRect(x,y,w,h+2);
			g.setColor( m_TabBorderBlue );
			Rectangle r = new Rectangle();
			if ( selectedIndex >= 0)
				r = new Rectangle(hitrects.get(selectedIndex));
			ox = r.x;
			r.x = r.y;
			r.y = ox;
			ox = r.width;
			r.width = r.height;
			r.height = ox;
			int rx = r.x - insets.left;
			// Shifts the side lines when there are more than three tabs.
			int magicno = 0;
			if (tabPane.getTabCount() > 3)
				magicno = -(tabPane.getTabCount() - 3) * 2;
			g.drawLine(x+magicno,y,x+magicno,y+h+2);
			g.drawLine(x+w-1+magicno,y,x+w-1+magicno,y+h+2);
			g.drawLine(x,y+h+2,x+w-1,y+h+2);
			// The border line next to the tab row is split in two, leaving a gap from x + w - rx -
			// r.width to x + w - rx + 3, shifted by magicno, where the selected tab meets the
			// content.
			g.drawLine(x+magicno,y,x+w-rx-r.width+magicno,y);
			g.drawLine(x+w-rx-1+4+magicno,y,x+w-1,y);
			g.setColor(Color.white);
			int xl = x+w-rx-r.width-1+magicno;
			// Each white highlight segment is drawn only when it stays inside the content area.
			if (xl >= x)
				g.drawLine(x+1,y+1,xl,y+1);
			int xr = x+w-rx-1+4+magicno;
			if (xr <= x+w-1)
				g.drawLine(x+w-rx-1+1+4+magicno,y+1,x+w-2+magicno,y+1);
			g2.setTransform(at);
			break;
		}
		case RIGHT:
			 // RIGHT only narrows the width and draws nothing.
			 w -= calculateTabAreaWidth( tabPlacement, runCount, maxTabWidth );
			 break;
		case BOTTOM:
			h -= calculateTabAreaHeight( tabPlacement, runCount, maxTabHeight );
			// The gradient runs from the tab colour at the bottom to white at the top. The gap in
			// the border is cut in the bottom edge under the selected tab, and a gray shadow line
			// is drawn just below it.
			tabPaint = new GradientPaint(0,height,tabColor,0,0,Color.white);
			((Graphics2D)g).setPaint(tabPaint);
			g.fillRect(x,y,w,h);
			g.setColor( m_TabBorderBlue );
			Rectangle r = new Rectangle();
			if ( selectedIndex >= 0)
				r = rects[ selectedIndex ];
			int rx = r.x - insets.left;
			g.drawLine(x,y,x,y+h-1);
			g.drawLine(x+w-1,y,x+w-1,y+h-1);
			g.drawLine(x,y,x+w-1,y);
			g.drawLine(x,y+h-1,x+rx,y+h-1);
			g.drawLine(x+rx+r.width-1,y+h-1,x+w-1,y+h-1);
			g.setColor(Color.gray);
			int xl = x+rx-1;
			if (xl >= x)
				g.drawLine(x+1,y+h-1+1,xl,y+h-1+1);
			int xr = x+rx+r.width-1+1;
			if (xr <= x+w-1)
				g.drawLine(x+rx+r.width-1+1,y+h-1+1,x+w-2,y+h-1+1);
			break;
		case TOP:
        default:
        	// The area starts below the tab rows. For example, with the selected tab at x 40 and
        	// width 60 and a left inset of 2, rx is 38, so the top line runs from x to x + 38 and
        	// then from x + 97 to the right edge. That leaves an opening under the tab.
        	y += calculateTabAreaHeight( tabPlacement, runCount, maxTabHeight );
        	h -= y - insets.top;
        	tabPaint = new GradientPaint(0,height,Color.white,0,0,tabColor);
        	((Graphics2D)g).setPaint(tabPaint);
        	g.fillRect(x,y,w,h);
        	g.setColor( m_TabBorderBlue );
        	r = new Rectangle();
        	if ( selectedIndex >= 0)
        		r = rects[ selectedIndex ];
        	rx = r.x - insets.left;
        	g.drawLine(x,y,x,y+h-1);
        	g.drawLine(x+w-1,y,x+w-1,y+h-1);
        	g.drawLine(x,y+h-1,x+w-1,y+h-1);
        	g.drawLine(x,y,x+rx,y);
        	g.drawLine(x+rx+r.width-1,y,x+w-1,y);
        	g.setColor(Color.white);
        	xl = x+rx-1;
        	if (xl >= x)
        		g.drawLine(x+1,y+1,xl,y+1);
        	xr = x+rx+r.width-1+1;
        	if (xr <= x+w-1)
        		g.drawLine(x+rx+r.width-1+1,y+1,x+w-2,y+1);
        	break;
		}
    }

    /**
     * No focus indicator is painted.
     */
    protected void paintFocusIndicator( 
    		Graphics g
    		, int tabPlacement
    		, Rectangle[] rects
    		, int tabIndex
    		, Rectangle iconRect
    		, Rectangle textRect
    		, boolean isSelected) 
    {
    }
    
    
    /**
     * The selected tab's title is drawn in bold and the others in the plain font. For LEFT
     * placement, text is drawn in the stored rotated tab transform, and the caller's transform is
     * restored at the end.
     */
    protected void paintText(Graphics g, int tabPlacement,Font font, FontMetrics metrics,
			int tabIndex, 
			String title, 
			Rectangle textRect, 
			boolean isSelected) 
    {
		AffineTransform at = null;
		font = (isSelected) ? m_BoldFont : m_NonBoldFont;
        g.setFont(font);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(
            		RenderingHints.KEY_TEXT_ANTIALIASING, 
            		RomexisLookAndFeel.getTextAntialias()
            		);
        if (tabPlacement == JTabbedPane.LEFT)
        {
			at = g2.getTransform(); 
        	g2.setTransform(tabTransform.get(tabPane));
        	// Mirrors the y alignment in paintTabBackground. The selected tab's text is shifted by
        	// (3,-2) to follow that tab's 2-pixel offset.
        	g2.translate(0,-textRect.getY()-1 + (22-textRect.height));
        	if (isSelected)
        		g2.translate(3,-2);
        }
        
        View v = getTextViewForTab(tabIndex);
        if (v != null) {
            // html
            v.paint(g2, textRect);
        } else {
	        final int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);
	        // No HTML
	        
	        int xoffset = 0;
	        
	        // On tab 0 of a pane with a popup, the text moves right by 9 pixels. The arrow shows
	        // its hover or resting image while tab 0 is selected, and the third arrow image at
	        // (8,7) otherwise.
	        if( m_HasPopup.get( tabPane ).booleanValue() && tabIndex == 0 ) 
	        {
				Image popi = null;
				xoffset += 9;
				
	            PopupStorage pop = m_PopupStorage.get(tabPane);
	            if ( pop.m_Enabled ) {
	            	if ( pop.m_MouseOnTop )
	            		popi = RomexisComboBoxUI.m_popupArrowR.getImage();
	            	else
	            		popi = RomexisComboBoxUI.m_popupArrowL.getImage();
	            	g.drawImage(popi,6,5,null);
	            }
	            else {
	        		popi = RomexisComboBoxUI.m_popupArrowD.getImage();
	            	g.drawImage(popi,8,7,null);
	            }
	        }
	        
			if( tabPane.isEnabled() && tabPane.isEnabledAt( tabIndex ) ) {
				g.setColor( tabPane.getForegroundAt( tabIndex ) );
				BasicGraphicsUtils
				.drawStringUnderlineCharAt(
						g, title, mnemIndex, 
						textRect.x + xoffset, 
						textRect.y + metrics.getAscent() );
			} else { // tab disabled
				// Disabled text is drawn twice: once lighter in place, and once darker, one pixel
				// up and to the left.
				g.setColor( tabPane.getBackgroundAt( tabIndex ).brighter() );
				BasicGraphicsUtils
				.drawStringUnderlineCharAt(g, title, mnemIndex, 
						textRect.x + xoffset, textRect.y + metrics.getAscent() );

				g.setColor( tabPane.getBackgroundAt( tabIndex ).darker() );
				BasicGraphicsUtils
				.drawStringUnderlineCharAt(g, title, mnemIndex, 
						textRect.x + xoffset - 1, textRect.y + metrics.getAscent() - 1 );
			}
		}
		if (at != null)
			g2.setTransform(at);
    }
    
    
    }
