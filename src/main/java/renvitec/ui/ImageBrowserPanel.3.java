package renvitec.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ImageBrowserPanel extends JPanel
{
	int mode = 0;
	Rectangle[] catrects = new Rectangle[5];
	Rectangle[][] imagerects = new Rectangle[5][];
	int[] catcurs = new int[5];
	boolean[] hasmouse = new boolean[5];
	int thumbdesc = 36;
	int thumbedgedist = 20;
	Timer clicktimer;
	Timer fadetimer;
	int currentcat = -1;
	int currentsel = -1;
	int currentedit = -1;
	int currenteditcat = -1;
	int m_AddCommentFadeCount = 0;
	int m_PopX, m_PopY;
	public int m_ManPopX;
	public int m_ManPopY;
	boolean[] expandedcats1 = new boolean[5];
	boolean[] expandedcats2 = new boolean[5];
	boolean[] expandedcats = expandedcats1;
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();
	
	boolean showToothSites = true;
	boolean showImageDate = true;
	boolean showEvaluation = true;
	boolean showPatches = true;	
	boolean showSmallHeadings = false;
	boolean showUpdateDate = true;
	boolean showComment = true;
	boolean showIntraNavigator = true;
	boolean showIntraCategories = true;
	boolean closeOnDoubleClick = false;
	boolean showProperties = true;
	
	boolean intramode = false;
	Point storedPosition = null;

	ImgOverviewPanel2 m_Parent;

	JScrollPane m_ImagePanelScroll;

	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();

	int curCarouselImage = 0; 
	
	LinkedList<Integer> m_DateFilter;
		
	public void resetToDefaults()
	{		
		m_Parent.m_DefaultMode = m_Parent.m_isDR?10:0;		
		mode = m_Parent.m_isDR?2:0;
		
		if(m_Parent.m_isDR)
		{
			currentcat = 4;	
			m_Parent.setCategoryButtonSelected(currentcat);
		}
		
		// Monitor reset
		m_ManPopX = 0;
		m_ManPopY = 0;
		
		m_Parent.m_SortMode = 1;

		m_Parent.m_ShowCats = 255;
		
		showToothSites = true;
		showImageDate = true;
		showEvaluation = true;
		showUpdateDate = true;
		showComment = !m_Parent.m_isDR;
		showSmallHeadings = m_Parent.m_isDR;		
		showPatches = !m_Parent.m_isDR;
		showIntraNavigator = true;
		showIntraCategories = true;
		closeOnDoubleClick = false;
		showProperties = !m_Parent.m_isDR;
		
		// Heights must be recalculated before setMode so that the mode is applied with the new
		// sizes.
		calculateDefaultHeights();
		setMode(mode);
		m_Parent.setSortMode(m_Parent.m_SortMode);
		m_Parent.setShowCats(m_Parent.m_ShowCats);			
		m_Parent.setModeToggleButtons();
		storedPosition= null;
	}

	

	int m_AllImagesHeight=100;
	int m_CategoryGridHeight=100;
	int m_CategoryFilmstripHeight=100;
	int m_CategoryCarouselHeight=100; 
	
	public void setCategory(int cat,int mode_in)
	{
		intramode = false;
		// Out-of-range categories are clamped to the five slots 0..4 rather than rejected.
		if (cat < 0) cat = 0;
		if (cat > 4) cat = 4;
		currentcat = cat;
		setMode(mode_in);				
		curCarouselImage = 0;
		// setMode runs once now and again on the event queue after the invalidate and pending
		// layout, using whatever mode holds at that point.
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				setMode(mode);
			}
		});
		this.invalidate();
	}
	
	public void previous()
	{
		// In intramode, stepping back always lands on category 3 and stepping forward on category
		// 0; both wrap around the five categories.
		if (intramode)
			currentcat = 3;
		else
			currentcat--;
		if (currentcat < 0) currentcat = 4;
		// intramode survives only while category 4 is current.
		if(currentcat!=4)
			intramode = false;
		setMode(mode);
		curCarouselImage = 0;
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				setMode(mode);
			}
		});
		this.invalidate();
	}

	public void next()
	{
		if (intramode)
			currentcat = 0;
		else
			currentcat++;
		if (currentcat > 4) currentcat = 0;
		if(currentcat!=4)
			intramode = false;
		setMode(mode);
		curCarouselImage = 0;
		SwingUtilities.invokeLater(new Runnable() 
		{
			public void run()
			{
				setMode(mode);
			}
		});
		this.invalidate();			
	}
	public void reset()
	{
		// Default modes 0 and 1 both map to mode 0, 2..5 map to mode-1, and any other value maps
		// to mode 2.
		switch (m_Parent.m_DefaultMode)
		{
		case 0:
		case 1:
			mode = 0;
			break;
		case 2:
			mode = 1;
			break;
		case 3:
			mode = 2;
			break;
		case 4:			
			mode = 3;
			break;
		case 5:
			mode = 4;
			break;
		default:
			mode = 2;
			break;
		}    	    	    	
		
		catrects = new Rectangle[5];
		imagerects = new Rectangle[5][];
		catcurs = new int[5];
		hasmouse = new boolean[5];
		clicktimer = null;
		fadetimer = null;
		currentcat = -1;
		currentsel = -1;
		currentedit = -1;
		currenteditcat = -1;
		m_AddCommentFadeCount = 0;
		m_PopX = 0;
		m_PopY = 0;
		thumbcache = new Hashtable<Integer, BufferedImage>();    	
		catthumbcache = new Hashtable<Integer, BufferedImage>();
		catmodecache = new Hashtable<Integer, BufferedImage>();
		m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
		// expandedcats now points at a fresh all-false array instead of either expandedcats1 or
		// expandedcats2, which are set to all true.
		expandedcats = new boolean[5];
		for (int i = 0; i < 5; i++)
		{
			expandedcats1[i] = true;
			expandedcats2[i] = true;
		}		
		curCarouselImage = 0;
		
		m_DateFilter = null;
				
		storedPosition = null;
	}
	
	/**
	 * Reads the scroll pane's current size, so the results depend on the panel having been laid
	 * out.
	 */
	protected void calculateDefaultHeights()
	{		
		int refHeight = m_ImagePanelScroll.getHeight();
		
		// Three-Up
		m_AllImagesHeight = refHeight - thumbedgedist - thumbdesc-100;
		// The value computed from the scroll pane height above is overwritten here, so the
		// three-up thumbnail height is fixed at 152, or 79 when m_isDR is set.
		m_AllImagesHeight=152;
		if(m_Parent.m_isDR)
			m_AllImagesHeight=79;
		
		// Two-up
		m_CategoryGridHeight = (refHeight - thumbedgedist*2 - 20 - 2*thumbdesc - 6)/2; // 20=scrollbar
		// The computed two-up height is likewise replaced by a fixed 144, or 71 when m_isDR is
		// set.
		m_CategoryGridHeight=144;
		if(m_Parent.m_isDR)
			m_CategoryGridHeight=71;
				
		// Filmstrip: subtract the horizontal scrollbar height, or 16 when it is not showing
		int scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); 
		if(!m_ImagePanelScroll.getHorizontalScrollBar().isShowing())
		{
			scrollh = 16;
		}
		// Filmstrip height, for example, with a 600 pixel viewport and a hidden scrollbar: 600 -
		// 16 - 36 - 40 = 508.
		m_CategoryFilmstripHeight = refHeight - scrollh - thumbdesc	- thumbedgedist*2;
		
		// Carousel
		m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;
	}

}
