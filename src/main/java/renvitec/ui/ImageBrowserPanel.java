/*
 * Lays out, paints and handles input for a scrollable browser of decoded images. The images are
 * sorted into five category lists, or into three intraoral sub-lists while intramode is on, and
 * shown in one of five modes: category overview boxes, a grid of all categories, a grid of one
 * category, a film strip, or a carousel with perspective and reflections. setImages and
 * filterImages fill the lists, getPics selects which lists are live, setMode sizes thumbnails and
 * computes imagerects and largesize, and paint draws from those rectangles, which the mouse
 * handlers also hit-test. Mode, currentcat, intramode, the per-category cursors and the thumbnail
 * caches keyed by image ID are shared by layout, painting and input. setMode has to run after the
 * lists change and before modes 1 to 4 are painted, because paint reads largesize and imagerects
 * and the carousel needs the scrb buffer that setMode prerenders.
 */
package renvitec.ui;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import sellemex.iclient.IImagingServices;
import java.util.LinkedList;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.BoxLayout;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import cyrerex.RomexisLookAndFeel;
import sellemex.typesg.ImageAttrib;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import javax.swing.BorderFactory;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import belsatec.res.ResBase;
import belsatec.ui.ImgPropertiesDlg;
import ralradex.tools.RxTimeTools;
import solmetra.types.CUser;
import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.JLayeredPane;
import javax.swing.ScrollPaneConstants;
import belsatec.uikit.UITools;
import renvitec.module.XRayModule;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.DataBufferInt;
import ralradex.types.RxSettings;
import sellemex.types.ToothMask;

public class ImageBrowserPanel extends JPanel {
	/**
	 * Current display mode. Only setMode, reset and resetToDefaults assign it, and every handler
	 * and paint branch tests it, so assigning it directly would skip the relayout that imagerects
	 * and largesize depend on.
	 */
	int mode = 0;
	/**
	 * Screen boxes of the mode-0 category overview, one per category index. paint fills them for
	 * visible categories and sets hidden ones to null, and mouseMoved hit-tests them to set
	 * hasmouse and catcurs.
	 */
	Rectangle[] catrects = new Rectangle[5];
	/**
	 * Thumbnail rectangles in panel coordinates, indexed by category and then by the image's
	 * position in that category's list from getPics. setMode rebuilds it and leaves null every
	 * category it does not lay out, which paint and the handlers use to skip categories.
	 */
	Rectangle[][] imagerects = new Rectangle[5][];
	/**
	 * Rectangle actually drawn for each carousel image, keyed by image index. paint replaces the
	 * table on every carousel paint and the click handler searches it, so a click only finds
	 * images drawn in the last frame.
	 */
	Hashtable<Integer, Rectangle> carouselrects;
	/**
	 * Per category, the index of the image centred in its mode-0 box. Hover and clicks set it, and
	 * setMode scrolls the grid to the rectangle at catcurs[currentcat] when no stored position
	 * exists.
	 */
	int[] catcurs = new int[5];
	/**
	 * Cursor value before the latest hover change, used as the starting image while a mode-0 box
	 * slides to the new cursor.
	 */
	int[] catcurspre = new int[5];
	/**
	 * Step of the mode-0 slide animation: 0 to 9 while catscrolltimer runs, -1 when idle. paint
	 * offsets the image column by this many tenths of a row and blends in the target image.
	 */
	int catcurscroll = -1;
	/**
	 * Whether the pointer is inside each mode-0 box. Only a change of this flag or of the hovered
	 * index triggers a repaint, and the click handler acts on the first category with the flag
	 * set.
	 */
	boolean[] hasmouse = new boolean[5];
	/**
	 * Thumbnail width in pixels. setMode recomputes it as one and a half times thumbheight for
	 * modes 1 to 4, so this initial value only matters before the first layout.
	 */
	int thumbwidth = 217;
	int thumbheight = 152;
	/**
	 * Gap between neighbouring thumbnails. setMode sets width / 10 + 10 in the grid modes and 20
	 * in the film strip and carousel.
	 */
	int thumbdist = 31;
	/**
	 * Height of the caption strip under a thumbnail. Layout, painting and the click hit-test add
	 * all of it when a comment and a date are shown, and half of it when only one of them is.
	 */
	int thumbdesc = 36;
	/**
	 * Margin between the content edge and the first thumbnail; the wheel handler also subtracts it
	 * when it snaps to a thumbnail.
	 */
	int thumbedgedist = 20;
	int catdist = 2;
	/**
	 * clicktimer delays the mode-0 single-click action so a double click can cancel it. fadetimer
	 * fades in the add-comment hint. scrolltimer animates a wheel scroll and blocks further wheel
	 * input while non-null. catscrolltimer drives the mode-0 slide.
	 */
	Timer clicktimer, fadetimer, scrolltimer, catscrolltimer;
	/**
	 * Thread that eases the carousel offset jello back to zero after a step. startScrollerThread
	 * starts it, and the thread clears this field when it finishes.
	 */
	Thread scrollerthread;
	/**
	 * Index of the current category into the array from getPics, so in intramode it indexes the
	 * three intraoral sub-lists. -1 means none; createImageLists then replaces it with the first
	 * non-empty category.
	 */
	int currentcat = -1;
	/**
	 * Index of the image last toggled by a single click in currentcat. Outside the carousel, the
	 * double-click handler opens this image.
	 */
	int currentsel = -1;
	/**
	 * The image under the pointer (or centred in the carousel), as list index and category index.
	 * It gets the bright frame and the add-comment hint, and the popup menu's view action and the
	 * properties dialog act on it.
	 */
	int currentedit = -1;
	int currenteditcat = -1;
	/**
	 * Fade step of the add-comment hint. fadetimer raises it every 50 ms until it passes 10, and
	 * paint mixes the hint colour from it.
	 */
	int m_AddCommentFadeCount = 0;
	/**
	 * Position returned by getToolTipLocation, also reused for the comment popup and the first
	 * placement of the properties dialog.
	 */
	int m_PopX, m_PopY;
	/**
	 * Last location of the properties dialog, saved whenever the dialog is closed or disposed.
	 * When both are zero, setPropertiesWindow places a new dialog from the computed position
	 * instead.
	 */
	public int m_ManPopX, m_ManPopY;
	/**
	 * The order of these names fixes the category indices 0 to 4 used by getPics, catrects, the
	 * ShowCats bits and the default-view menu.
	 */
	String[] catnames1 = {RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL};
	/**
	 * Names of the three intraoral sub-categories, in the same order as the lists getPics returns
	 * in intramode.
	 */
	String[] catnames2 = {RxText.L_INTRAORAL + " - " + RxText.L_OTHER, RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS, RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS};
	/**
	 * Names used for painting. setMode points it at the second array in intramode and back at the
	 * first otherwise.
	 */
	String[] catnames = catnames1;
	/**
	 * Formatted exposure-date range for each category, or "-" when the category is empty. setMode
	 * rebuilds it, and the headings and the mode-0 labels draw it.
	 */
	String[] minmaxdates = new String[5];
	/**
	 * Flags categories that setMode found empty or missing; paint labels them as having no images.
	 */
	boolean[] empties = new boolean[5];
	/**
	 * Expanded state of categories in the all-categories grid and of the intraoral sub-categories.
	 * Java starts both arrays all false, and reset sets every entry to true.
	 */
	boolean[] expandedcats1 = new boolean[5];
	boolean[] expandedcats2 = new boolean[5];
	/**
	 * Points at whichever expanded-state array setMode selected; header clicks toggle entries
	 * through it.
	 */
	boolean[] expandedcats = expandedcats1;
	/**
	 * Whether the pointer is over a category's header icon. mouseMoved sets it and paint uses it
	 * for the hover glow.
	 */
	boolean[] oncatheader = new boolean[5];
	/**
	 * Number of categories in the current lists: 5 normally, 3 in intramode. Every per-category
	 * loop is bounded by it.
	 */
	int maxcats = 5;

	/**
	 * Pre-scaled thumbnails keyed by image ID. m_ThumbHashCache stores the hashCode of the source
	 * image each one was scaled from, and paint rebuilds an entry when that hash or the wanted
	 * size differs.
	 */
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
	/**
	 * 55x55 header thumbnails keyed by image ID, validated against m_CatThumbHashCache in the same
	 * way as thumbcache.
	 */
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();

	ImageIcon m_Expanded = ResResource.loadIcon("i_mv_expanded.gif");
	ImageIcon m_NotExpanded = ResResource.loadIcon("i_mv_not_expanded.gif");
	int intranavwidth = 400;
	/**
	 * Display flags switched from the options menu. Several of them change the caption height, so
	 * every switch is followed by setMode.
	 */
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
	/**
	 * True while the intraoral category is broken into its three sub-lists; getPics, maxcats,
	 * catnames and expandedcats all follow it.
	 */
	boolean intramode = false;
	/**
	 * Viewport position saved by onDoubleClick. setMode restores it once and clears it, and while
	 * it is set setMode does not scroll to the current image.
	 */
	Point storedPosition = null;

	/**
	 * Scroll pane whose viewport shows this panel; its size and scroll bars drive the layout in
	 * setMode and calculateDefaultHeights.
	 */
	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
	/**
	 * Scale slider. setMode enables and shows it only in modes 1 and 2, and Ctrl plus the wheel
	 * moves it.
	 */
	JSlider m_SliderScale;
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	Dimension m_MinimumSize;
	AbstractButton m_ButtonGrid;

	ImgContext m_ImgContext;

	RxDialog m_PropertiesDialog;
	JLabel m_PropertiesLabel;

	/**
	 * Owning overview panel. It holds the sort mode, the ShowCats bit mask, the default mode, the
	 * category buttons and the m_isDR flag read throughout.
	 */
	ImgOverviewPanel2 m_Parent;

	/**
	 * Lists per category, filled by createImageLists; the five main lists and the three intraoral
	 * sub-lists are what getPics hands out.
	 */
	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	/**
	 * Intraoral sub-lists. createImageLists splits intraImages by image placement into
	 * intraPeriapicalImages and intraBitewingImages, and copies otherImages into intraOtherImages.
	 */
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;


    // Builds and shows the browser's popup menu: sort order, shown categories,
    // default view, display toggles, and view/properties actions for the current image.
    protected void showBrowserOptions(Component invoker, int x, int y, boolean onimage)
    {
        // A fresh menu is built on every call, so each item starts from the current settings and
        // its handlers capture the item variables of this call.
        JPopupMenu menu = new JPopupMenu();

        JMenu sort = new JMenu(ResImg.L_BROWSER_SORT);
        JRadioButtonMenuItem m1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_0);
        JRadioButtonMenuItem m2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_1);
        JRadioButtonMenuItem m3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_2);
        JRadioButtonMenuItem m4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_SORT_3);
        sort.add(m1);
        sort.add(m2);
        sort.add(m3);
        sort.add(m4);
        // The sort items are not in a ButtonGroup. The preselection mirrors m_Parent.m_SortMode,
        // and each handler acts only if its item ends up selected, so clicking the already
        // selected item changes nothing.
        if (m_Parent.m_SortMode == 0) m1.setSelected(true);
        if (m_Parent.m_SortMode == 1) m2.setSelected(true);
        if (m_Parent.m_SortMode == 2) m3.setSelected(true);
        if (m_Parent.m_SortMode == 3) m4.setSelected(true);
        m1.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m1.isSelected()) m_Parent.setSortMode(0);
             }
         });
        m2.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m2.isSelected()) m_Parent.setSortMode(1);
             }
         });
        m3.addActionListener(new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 if (m3.isSelected()) m_Parent.setSortMode(2);
             }
         });
        m4.addActionListener(new ActionListener()
        {@Override
            public void actionPerformed(ActionEvent ae) {
                if (m4.isSelected()) m_Parent.setSortMode(3);
            }
        });
        
        // Each check box stands for one bit of m_Parent.m_ShowCats: the first for bit 0 (value 1)
        // up to the fifth for bit 4 (value 16). A mask of 31 shows all five categories.
        JMenu showc = new JMenu("Categories");
        JCheckBoxMenuItem sc1 = new JCheckBoxMenuItem(catnames1[0]);
        JCheckBoxMenuItem sc2 = new JCheckBoxMenuItem(catnames1[1]);
        JCheckBoxMenuItem sc3 = new JCheckBoxMenuItem(catnames1[2]);
        JCheckBoxMenuItem sc4 = new JCheckBoxMenuItem(catnames1[3]);
        JCheckBoxMenuItem sc5 = new JCheckBoxMenuItem(catnames1[4]);
        
        showc.add(sc1);
        showc.add(sc2);
        showc.add(sc3);
        showc.add(sc4);
        showc.add(sc5);
        if ((m_Parent.m_ShowCats&(0b1))>0) sc1.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b10))>0) sc2.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b100))>0) sc3.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b1000))>0) sc4.setSelected(true);
        if ((m_Parent.m_ShowCats&(0b10000))>0) sc5.setSelected(true);
        System.out.println("TEST:"+(m_Parent.m_ShowCats&(0b1)));
        // One handler serves all five boxes and rebuilds the whole mask from their states, so the
        // result does not depend on which box fired. With the first and third boxes checked the
        // mask is 0b101, i.e. 5.
        ActionListener showCatsAct = new ActionListener()
        {@Override
             public void actionPerformed(ActionEvent ae) {
                 int mode = 0;
                 if (sc1.isSelected()) mode |= 0b1;
                 if (sc2.isSelected()) mode |= 0b10;
                 if (sc3.isSelected()) mode |= 0b100;
                 if (sc4.isSelected()) mode |= 0b1000;
                 if (sc5.isSelected()) mode |= 0b10000;
                 
                 
                 m_Parent.setShowCats(mode);
             }
         };
         sc1.addActionListener(showCatsAct);
         sc2.addActionListener(showCatsAct);
         sc3.addActionListener(showCatsAct);
         sc4.addActionListener(showCatsAct);
         sc5.addActionListener(showCatsAct);
        
        // Default-view items write m_Parent.m_DefaultMode directly without changing the current
        // view. reset later turns the value into a mode; 6 to 10 are the grid choices in the
        // category submenu.
        JMenu defview = new JMenu(ResImg.L_BROWSER_DEFAULT_VIEW);
        JRadioButtonMenuItem d1 = new JRadioButtonMenuItem(ResImg.L_BROWSER_CATEGORIES);
        JRadioButtonMenuItem d2 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT);
        JRadioButtonMenuItem d3 = new JRadioButtonMenuItem(ResImg.L_BROWSER_ALL_IMAGES);
        JRadioButtonMenuItem d4 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_GRID);
        JRadioButtonMenuItem d5 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_FILMSTRIP);
        JRadioButtonMenuItem d6 = new JRadioButtonMenuItem(ResImg.L_BROWSER_FIRST_CAROUSEL);
        
        JMenu defviewSub = new JMenu("Grid View With Category");
        JRadioButtonMenuItem d7 = new JRadioButtonMenuItem(catnames1[0]);
        JRadioButtonMenuItem d8 = new JRadioButtonMenuItem(catnames1[1]);
        JRadioButtonMenuItem d9 = new JRadioButtonMenuItem(catnames1[2]);
        JRadioButtonMenuItem d10 = new JRadioButtonMenuItem(catnames1[3]);
        JRadioButtonMenuItem d11 = new JRadioButtonMenuItem(catnames1[4]);
        

        defviewSub.add(d7);
        defviewSub.add(d8);
        defviewSub.add(d9);
        defviewSub.add(d10);
        defviewSub.add(d11);
        
        // Values outside 0 to 10 preselect no item.
        switch (m_Parent.m_DefaultMode)
        {
            case 0: d1.setSelected(true); break;
            case 1: d2.setSelected(true); break;
            case 2: d3.setSelected(true); break;
            case 3: d4.setSelected(true); break;
            case 4: d5.setSelected(true); break;
            case 5: d6.setSelected(true); break;

            case 6: d7.setSelected(true); break;
            case 7: d8.setSelected(true); break;
            case 8: d9.setSelected(true); break;
            case 9: d10.setSelected(true); break;
            case 10: d11.setSelected(true); break;
        }
        d1.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 0;
            }
        });
        d2.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 1;
            }
        });
        d3.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 2;
            }
        });
        d4.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 3;
            }
        });
        d5.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode = 4;
            }
        });
        d6.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 5;
            }
        });
        d7.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 6;
            }
        });
        d8.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 7;
            }
        });
        d9.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 8;
            }
        });
        d10.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 9;
            }
        });
        d11.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                if (((JRadioButtonMenuItem) ae.getSource()).isSelected()) m_Parent.m_DefaultMode= 10;
            }
        });

        defview.add(d1);
        defview.add(d2);
        defview.add(d3);
        defview.add(d4);
        // With m_isDR set, the film-strip and carousel defaults and the close-on-double-click
        // option are left out of the menu.
        if (!m_Parent.m_isDR)
        {
            defview.add(d5);
            defview.add(d6);
        }
        defview.add(defviewSub);

        JMenu options = new JMenu(ResImg.L_BROWSER_OPTIONS);
        JMenu show = new JMenu(ResImg.L_BROWSER_SHOW);
        JCheckBoxMenuItem s1 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EXPOSURE_DATE);
        JCheckBoxMenuItem s2 = new JCheckBoxMenuItem(ResImg.L_BROWSER_UPDATED_DATE);
        JCheckBoxMenuItem s3 = new JCheckBoxMenuItem(ResImg.L_BROWSER_IMAGE_COMMENT);
        JCheckBoxMenuItem s4 = new JCheckBoxMenuItem(ResImg.L_BROWSER_TOOTH_SITES);
        JCheckBoxMenuItem s5 = new JCheckBoxMenuItem(ResImg.L_BROWSER_INTRAORAL_NAVIGATOR);
        JCheckBoxMenuItem s6 = new JCheckBoxMenuItem(ResImg.L_BROWSER_DIVIDE_INTRAORAL);
        JCheckBoxMenuItem s7 = new JCheckBoxMenuItem(ResImg.L_BROWSER_CLOSE_ON_DOUBLE_CLICK);
        JCheckBoxMenuItem s8 = new JCheckBoxMenuItem(ResImg.L_BROWSER_EVALUATION);
        JCheckBoxMenuItem s9 = new JCheckBoxMenuItem("Image Tags");
        JCheckBoxMenuItem s10 = new JCheckBoxMenuItem("Small Category Headings");
        show.add(s1);
        show.add(s2);
        show.add(s3);
        show.add(s4);
        show.add(s8);
        show.add(s5);
        show.add(s9);
        options.add(show);
        options.add(s6);
        options.add(s10);
        if (!m_Parent.m_isDR) options.add(s7);
        // The check boxes start from the current flags. Each handler stores its box's new state
        // and calls setMode with the unchanged mode, so storedPosition and the carousel index
        // survive the relayout.
        s1.setSelected(showImageDate);
        s2.setSelected(showUpdateDate);
        s3.setSelected(showComment);
        s4.setSelected(showToothSites);
        s5.setSelected(showIntraNavigator);
        s6.setSelected(showIntraCategories);
        s7.setSelected(closeOnDoubleClick);
        s8.setSelected(showEvaluation);
        s9.setSelected(showPatches);
        s10.setSelected(showSmallHeadings);
        s1.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showImageDate = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s2.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showUpdateDate = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s3.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showComment = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s4.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showToothSites = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s5.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showIntraNavigator = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
                // The navigator toggle lays out a second time on the event queue after invalidate.
                // The second pass therefore measures the container after the navigator has been
                // shown or hidden.
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setMode(mode);
                    }
                });
                invalidate();
            }
        });
        s6.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showIntraCategories = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });

        s7.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                closeOnDoubleClick = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s8.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showEvaluation = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s9.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showPatches = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        s10.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showSmallHeadings = ((JCheckBoxMenuItem) ae.getSource()).isSelected();
                setMode(mode);
            }
        });
        // With m_isDR set, the view item hands the image to the imaging service instead of the
        // overview listener.
        JMenuItem viewi = new JMenuItem(m_Parent.m_isDR ? "View in 2D Imaging Module" : ResImg.L_BROWSER_VIEW);
        viewi.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {

                try
                {
                    // The view action works on the hover target currenteditcat/currentedit, not on
                    // the click selection. Any exception ends the action without a message.
                    ArrayList<CDecodedImage>[] pics = getPics();
                    final CDecodedImage cdimage = pics[currenteditcat].get(currentedit);
                    final Integer id = new Integer(cdimage.getImageID());
                    if (m_ImgOverviewListener != null && cdimage != null)
                    {
                        // image type 1 may have a stacked panoramic counterpart to open instead
                        if (cdimage.getImageType() == 1)
                        {
                            // currentedit also indexes the stacked list; when it lies beyond that
                            // list the plain image is opened.
                            if (currentedit < panImagesStacked.size())
                            {
                                if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(panImagesStacked.get(currentedit));
                                else
                                {

                                    // The service is fetched from the application on each use and
                                    // asked to select the image; every call here passes true as
                                    // the second argument.
                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage((CDecodedImage) panImagesStacked.get(currentedit), true);
                                }
                            } else
                            {
                                if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(cdimage);
                                else
                                {
                                    IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                    is.setSelectedWithImage(cdimage, true);
                                }
                            }
                        } else
                        {
                            if (!m_Parent.m_isDR) m_ImgOverviewListener.imageDblClicked(cdimage);
                            else
                            {
                                IImagingServices is = (IImagingServices) m_App.getServiceProvider(IImagingServices.class);
                                is.setSelectedWithImage(cdimage, true);
                            }
                        }
                        // After opening, the cached scaled thumbnails of this image are dropped on
                        // the event queue, so the next paint rebuilds them from the image's
                        // current thumbnail.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    thumbcache.remove(id);
                                    catmodecache.remove(id);
                                } catch (Exception e)
                                {

                                }
                            }
                        });

                        // onDoubleClick hides the whole overview when closeOnDoubleClick is set.
                        onDoubleClick();
                    }
                } catch (Exception e)
                {}
                
            }
        });
        // Hiding the properties saves the dialog's location in m_ManPopX/m_ManPopY before
        // disposing it. Showing only flips the flag; the next hover over an image creates the
        // dialog again in setPropertiesWindow.
        JMenuItem showp = new JMenuItem(showProperties ? ResImg.L_BROWSER_HIDE_PROPERTIES : ResImg.L_BROWSER_SHOW_PROPERTIES);
        showp.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                showProperties=!showProperties;
                if (!showProperties)
                {
                    if(m_PropertiesDialog!= null)
                    {
                        m_ManPopX = m_PropertiesDialog.getLocation().x;
                        m_ManPopY = m_PropertiesDialog.getLocation().y;
                        m_PropertiesDialog.dispose();
                        m_PropertiesDialog=null;
                    }
                }
            }
        });
        
        // Both image actions need a hover target; with none they are shown disabled.
        if (currentedit >= 0 && currenteditcat >= 0)
        {
            viewi.setEnabled(true);
            showp.setEnabled(true);
        } else
        {
            viewi.setEnabled(false);
            showp.setEnabled(false);
        }
        // The image actions appear only when the caller reports an image context and the mode is
        // not 0; the rest of the menu is the same everywhere.
        if (onimage && mode != 0)
        {
            menu.add(viewi);
            menu.add(showp);
            menu.addSeparator();
        }
        menu.add(defview);
        menu.addSeparator();
        menu.add(options);
        menu.addSeparator();
        menu.add(showc);
        menu.addSeparator();
        menu.add(sort);
        menu.addSeparator();
        JMenuItem defaults = new JMenuItem(ResImg.L_BROWSER_RESET_TO_DEFAULTS);
        defaults.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent ae)
            {
                resetToDefaults();
            }
        });
        menu.add(defaults);
        
        menu.show(invoker, x, y);
    }
    /**
     * Stacked counterpart of panImages, built by createImageLists. Double-click and the view
     * action pass its Object entries to the listener instead of the plain image when the index
     * fits.
     */
    ArrayList<Object> panImagesStacked = new ArrayList<Object>();


	
	



	/**
	 * Properties-dialog icons keyed by image ID, validated by m_ImageIconHashCache in
	 * getIconImage.
	 */
	private Hashtable<Integer, ImageIcon> m_ImageIconCache = new Hashtable<Integer, ImageIcon>();

	/**
	 * Index of the centred carousel image in the current category's list. A mode change in
	 * setMode, the category changes and reset put it back to 0.
	 */
	int curCarouselImage = 0; 
	
	/**
	 * Exposure dates passed to the last filterImages call. setImages reapplies them to new lists,
	 * and reset clears them.
	 */
	LinkedList<Integer> m_DateFilter;
		
	/**
	 * Restores all view, sort and display settings. With m_isDR set, the default mode becomes 10,
	 * the mode becomes 2 and category 4 is selected; otherwise both are 0. calculateDefaultHeights
	 * runs before setMode because setMode takes the thumbnail heights from the values it computes.
	 */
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
		
		// Sort mode 1 and ShowCats 31 (all five bits) are the defaults. setSortMode and
		// setShowCats are called afterwards to apply them in the parent.
		m_Parent.m_SortMode = 1;

		m_Parent.m_ShowCats = 31;
		
		showToothSites = true;
		showImageDate = true;
		showEvaluation = true;
		showUpdateDate = true;
		// m_isDR flips several defaults: comments, tags and the properties dialog off, small
		// headings on.
		showComment = !m_Parent.m_isDR;
		showSmallHeadings = m_Parent.m_isDR;		
		showPatches = !m_Parent.m_isDR;
		showIntraNavigator = true;
		showIntraCategories = true;
		closeOnDoubleClick = false;
		showProperties = !m_Parent.m_isDR;
		
		calculateDefaultHeights();
		setMode(mode);
		m_Parent.setSortMode(m_Parent.m_SortMode);
		m_Parent.setShowCats(m_Parent.m_ShowCats);			
		m_Parent.setModeToggleButtons();
		// Cleared at the end so that a later layout scrolls to the current image rather than to an
		// old position.
		storedPosition= null;
	}

	

	/**
	 * Thumbnail heights per mode. They are 100 until calculateDefaultHeights sets them, and
	 * setMode reads them when sizing thumbnails.
	 */
	int m_AllImagesHeight=100;
	int m_CategoryGridHeight=100;
	int m_CategoryFilmstripHeight=100;
	int m_CategoryCarouselHeight=100; 
	
	/**
	 * Shows category cat in mode mode_in. Out-of-range values are clamped, so -1 gives 0 and 7
	 * gives 4. intramode is cleared first so that setMode can re-enter the intraoral sub-lists
	 * when category 4 is shown in mode 2.
	 */
	public void setCategory(int cat,int mode_in)
	{
		intramode = false;
		if (cat < 0) cat = 0;
		if (cat > 4) cat = 4;
		currentcat = cat;
		// The second setMode on the event queue lays out again after the panel has been
		// revalidated, using the mode the first call left.
		setMode(mode_in);				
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
	
	/**
	 * Moves to the previous category, wrapping from 0 to 4. From the intraoral sub-lists it goes
	 * to category 3, the one before the intraoral category.
	 */
	public void previous()
	{
		if (intramode)
			currentcat = 3;
		else
			currentcat--;
		if (currentcat < 0) currentcat = 4;
		// Any category except 4 leaves intramode; setMode then decides whether category 4 in mode
		// 2 enters the sub-lists.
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

	/**
	 * Moves to the next category, wrapping from 4 to 0. From the intraoral sub-lists it goes
	 * straight to 0.
	 */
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
	/**
	 * Returns to the configured default view for a new set of images. Default modes 0 and 1 give
	 * mode 0, 2 to 5 give modes 1 to 4, and 6 or more give mode 2. It then drops hit-test data,
	 * cursors, timer references, caches, the date filter and the stored position; currentcat -1
	 * lets createImageLists choose the first non-empty category.
	 */
	public void reset()
	{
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
		// New cache tables replace the old ones, so thumbnails of the previous images are not
		// reused.
		thumbcache = new Hashtable<Integer, BufferedImage>();    	
		catthumbcache = new Hashtable<Integer, BufferedImage>();
		catmodecache = new Hashtable<Integer, BufferedImage>();
		m_ImageIconCache = new Hashtable<Integer, ImageIcon>();
		// expandedcats gets a fresh array here. setMode points it back at expandedcats1 or
		// expandedcats2, and the loop below marks every entry of both as expanded.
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
	 * Derives per-mode thumbnail heights from the scroll pane's current height. The two grid
	 * heights are fixed (smaller with m_isDR), the film-strip height fills the viewport, and the
	 * carousel uses two thirds of the film-strip height.
	 */
	protected void calculateDefaultHeights()
	{		
		int refHeight = m_ImagePanelScroll.getHeight();
		
		// Three-Up
		m_AllImagesHeight = refHeight - thumbedgedist - thumbdesc-100;
		// Mode 1 uses a fixed 152 px, or 79 px with m_isDR.
		m_AllImagesHeight=152;
		if(m_Parent.m_isDR)
			m_AllImagesHeight=79;
		
		// Two-up
		m_CategoryGridHeight = (refHeight - thumbedgedist*2 - 20 - 2*thumbdesc - 6)/2; // 20=scrollbar
		m_CategoryGridHeight=144;
		if(m_Parent.m_isDR)
			m_CategoryGridHeight=71;
				
		// Filmstrip: subtract the horizontal scrollbar height, or 16 when it is not showing
		int scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); 
		if(!m_ImagePanelScroll.getHorizontalScrollBar().isShowing())
		{
			scrollh = 16;
		}
		// Example: a 600 px viewport without a visible scroll bar gives 600 - 16 - 36 - 40 = 508
		// px for the film strip. The carousel then gets 508 * 2 / 3 = 338 px.
		m_CategoryFilmstripHeight = refHeight - scrollh - thumbdesc	- thumbedgedist*2;
		
		// Carousel
		m_CategoryCarouselHeight = m_CategoryFilmstripHeight * 2 / 3;
	}

	

	/**
	 * Total size of the laid-out content. setMode sets it, getPreferredSize returns it, and paint
	 * sizes its backgrounds from it.
	 */
	Dimension largesize = null;
	/**
	 * Carousel scroll bar on the main frame's layered pane. It is created on the first carousel
	 * layout and afterwards only repositioned, and its value is the centred image index.
	 */
	JScrollBar m_CarouselScrollBar;
	/**
	 * Flat rendering of the carousel category made by setMode. The carousel painter reads its
	 * pixels through a DataBufferInt, so it must keep an int-packed raster.
	 */
	BufferedImage scrb;

	/**
	 * True while paint draws the flat layout into scrb instead of the carousel. It also makes
	 * paint frame every thumbnail and skip the add-comment hint.
	 */
	boolean prerend = false;
	/**
	 * Centred index before the last carousel step; compared with curCarouselImage to pick the
	 * direction in which jello eases.
	 */
	int prevCarouselImage = 0;
	/**
	 * Fractional carousel offset subtracted from every image's distance to the centre. A step sets
	 * it to ±0.95 and the scroller thread moves it to 0, which slides the images into their new
	 * places.
	 */
	double jello = 0.0;

	/**
	 * Stacked counterpart of cbctImages, used like panImagesStacked when an image of type 5 is
	 * opened.
	 */
	private ArrayList<Object> m_cbctImagesStacked = new ArrayList<>();

	/**
	 * Stores the collaborating components and installs the wheel, motion and click handlers.
	 * Nothing is laid out until setImages and setMode are called.
	 */
	public ImageBrowserPanel(IRxApplication app, IImgOverviewListener overviewListener,
			JPanel intraNavigator, JScrollPane scrollPane, JSlider slider,
			JLabel catTitle, JPanel intraBorder, Dimension minimumSize,
			AbstractButton buttonGrid, JPanel scrollerContainer, ImgOverviewPanel2 parent) {
		
		//build the gui
		this.setLayout(new BoxLayout(this,BoxLayout.X_AXIS));

		this.setAlignmentX(0.0f);
		this.setAlignmentY(0.0f);

		m_App = app;
		m_ImgOverviewListener = overviewListener;
		m_IntraNavigatorPanel = intraNavigator;
		m_ImagePanelScroll = scrollPane;
		m_SliderScale = slider;
		m_LabelCategory = catTitle;
		m_IntraBorder = intraBorder;
		m_MinimumSize = minimumSize;
		m_ButtonGrid = buttonGrid;
		m_ScrollerContainer = scrollerContainer;
		m_Parent = parent;
	
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent mwe) {
				// Any wheel movement removes the tooltip; mode 0 does not scroll at all.
				setToolTipText(null);
				if(mode==0)return;

        		// Wheel notches that arrive while a smooth scroll runs are dropped.
        		if(scrolltimer!=null) return;				
				int r=mwe.getWheelRotation();
				// Ctrl plus the wheel scales the thumbnails: each notch moves the slider by the
				// negated rotation, so rolling up (-1) adds 1.
				if(mwe.isControlDown()) {
					int val = m_SliderScale.getValue();
					val+=-r;
					m_SliderScale.setValue(val);
					return;
				} else {
					// In the carousel a notch moves one image. startScrollerThread has already
					// changed curCarouselImage, so the scroll bar's adjustment handler sees an
					// equal value and returns.
					if(mode==4) {
						startScrollerThread(r);
						if(m_CarouselScrollBar!=null) {
							m_CarouselScrollBar.setValue(curCarouselImage);
						}
						return;
					}
				}
				// p becomes the snap target and o keeps the starting position.
				Point p=m_ImagePanelScroll.getViewport().getViewPosition();
				Point o=new Point(p);
				Dimension d=m_ImagePanelScroll.getViewport().getExtentSize();
				if(mode>=1) {
					//snap to the next (wheel down) or previous (wheel up)
					//category heading or thumbnail row/column, then clamp
					//to the scrollable area below.
					outerloop:
					for(int i=0; i<maxcats; ++i) {
						if(imagerects[i]==null) continue;
						// Outside intramode, modes 2 to 4 lay out only the current category, so
						// other categories are skipped.
						if(!intramode && mode>=2 && i!=currentcat) continue;
						if(mode==1 || intramode) {

						// A heading starts 40 or 100 px above its category's first thumbnail,
						// matching the heading space setMode adds. Rolling down takes the first
						// heading below the current position and stops the search. Rolling up
						// keeps overwriting p.y and so ends on the last heading above it.
						int catedge=imagerects[i][0].y-(showSmallHeadings ? 40 : 100);
						if(r>0) {	
							if(catedge>p.y) {
								p.y=catedge;
								break;
							}
						} else {
							if(catedge<o.y) {
								p.y=catedge;
							}
						}
						}
						// Collapsed categories offer only their heading as a snap point.
						boolean expanded=true;
						if(mode==1 || (mode==2&&intramode)) {
							expanded=expandedcats[i];
						}
						if(!expanded) continue;
						for(Rectangle rec : imagerects[i]) {
							// The film strip snaps horizontally, to a thumbnail's left edge minus
							// the margin.
							if(mode==3) {
								if(r>0) {
									if(rec.x-thumbedgedist>p.x) {
										p.x=rec.x-thumbedgedist;
										break outerloop;
									}
								} else {
									if(rec.x-thumbedgedist<o.x) {
										p.x=rec.x-thumbedgedist;
									}
								}
							} else {
								// Example for rows at y = 20, 240 and 460 with the 20 px margin:
								// the snap points are 0, 220 and 440. From 220, rolling down goes
								// to 440 and rolling up goes to 0.
								if(r>0) {
									if(rec.y-thumbedgedist>p.y) {
										p.y=rec.y-thumbedgedist;
										break outerloop;
									}
								} else {
									if(rec.y-thumbedgedist<o.y) {
										p.y=rec.y-thumbedgedist;
									}									
								}
							}
						}
					}
				}
				// The target is clamped into the scrollable range; with content 1000 px high and a
				// 600 px viewport, y stays within 0 to 400.
				if(p.y<0) p.y=0;
				if(p.y>largesize.height-d.height) p.y=largesize.height-d.height;
				if(p.x<0) p.x=0;
				if(p.x>largesize.width-d.width) p.x=largesize.width-d.width;				
				final Point from=new Point(o);
				final Point to=new Point(p);
				// Ten 10 ms ticks move the view linearly in tenths from o to p, so 0 to 220 passes
				// 22, 44 and so on. The pauses after the seventh and eighth ticks run on the event
				// thread and slow the last steps.
				scrolltimer=new Timer(10, new ActionListener() {
					double jello=1.0;
					public void actionPerformed(ActionEvent ae) {
						int newx=(int) (((10-jello)*from.x+jello*to.x)/10.0);
						int newy=(int) (((10-jello)*from.y+jello*to.y)/10.0);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx,newy));
						jello+=1.0;
						if(jello==8) try{ Thread.sleep(10L); } catch(InterruptedException ex) {}
						if(jello==9) try{ Thread.sleep(20L); } catch(InterruptedException ex) {}
						if(jello<=10) return;
						// Clearing the timer lets the next wheel notch through.
						scrolltimer.stop();
						scrolltimer=null;
					}					
				});
				scrolltimer.start();
			}
		});
		addMouseMotionListener(new MouseMotionListener() {
			public void mouseMoved(MouseEvent me) {
				// The lists are fetched again on every move, so hover always uses the current
				// category set.
				ArrayList<CDecodedImage>[] pics = getPics();
		    	if(mode==0) {
		    		if(catrects==null) return;
	    			for(int i=0;i<maxcats;++i) {
	    				if(catrects[i]!=null) {
	    					if(catrects[i].contains(me.getPoint())) {
	    						// The horizontal position in the box picks an image in proportion,
	    						// offset / width × (n − 1), rounded. A 200 px box with 5 images
	    						// and the pointer 150 px in gives 0.75 × 4 = 3, then clamped to
	    						// 0..n−1.
	    						int off=me.getPoint().x-catrects[i].x;
	    						double ratio=(double)off/(double)catrects[i].width;
	    						int newcur = (int) ((ratio*(pics[i].size()-1))+0.5);
	    						if(newcur>=pics[i].size()) newcur=pics[i].size()-1;
	    						if(newcur<0) newcur=0;
	    						// Nothing changes while the index stays the same and the pointer
	    						// was already inside.
	    						if(newcur!=catcurs[i] || !hasmouse[i]) {
	    		        			catcurspre[i]=catcurs[i];
	    		        			catcurs[i]=newcur;
	    		        			catcurscroll=0;
	    		        			// While the pointer stays inside the box, an index change
	    		        			// animates: catcurscroll counts up every 20 ms and the timer
	    		        			// stops at 10. On entry the index is set directly, catcurspre
	    		        			// is made equal to it and any running slide is stopped, so
	    		        			// there is no slide.
	    		        			if(hasmouse[i]) {
	    			        			//scroll left to right.
	    			        			if(catscrolltimer!=null)catscrolltimer.stop();
	    			        			catscrolltimer=new Timer(20, new ActionListener() {
	    			            			public void actionPerformed(ActionEvent ae) {
	    			            				catcurscroll++;
	    			            				if(catcurscroll>=10) {				
	    			            					catcurscroll=-1;
	    			            					catscrolltimer.stop();
	    			            					catscrolltimer=null;
	    			            				}
	    			            				repaint();
	    			            			}
	    					    		});
	    					    		catscrolltimer.start();	    		        			
	    		        			} else {
	    		        				if(catscrolltimer!=null) {
	    		        					catcurscroll=-1;
	    		        					catscrolltimer.stop();
	    		        					catscrolltimer=null;
	    		        				}
	    		        				catcurspre[i]=newcur;
	    		        			}
		    		        		repaint();
	    						}
	    		        		hasmouse[i]=true;
	    					} else {
	    						//turned off.
	    						if(hasmouse[i]) repaint();
	    						// Leaving a box repaints once to drop its highlight.
	    						hasmouse[i]=false;
	    					}
	    				}
	    			}
		    	} else { //other modes
		    		int sel=-1;
		    		int cat=-1;
					// In the carousel the hover target is always the centred image.
					if(mode==4) {
    					sel=curCarouselImage;
    					cat=currentcat;
					} else {
					outerloop:
	    			for(int i=0; i<maxcats; ++i) {
	    				if(!intramode && mode>=2 && i!=currentcat) continue;
	    				if(imagerects[i]==null) continue;
	    				Rectangle catrec=null;
	    				// The header icon areas match those of the click handler: 56x26 at x 12
	    				// with small headings, 56x56 at x 18 otherwise, both placed relative to
	    				// the first thumbnail's y.
	    				if(showSmallHeadings) {
					    	catrec=new Rectangle(12, imagerects[i][0].y-50+10+2, 56, 26);
	    				} else {
					    	catrec=new Rectangle(18, imagerects[i][0].y-100+10+2, 56, 56);	    					
	    				}
		    				if(catrec.contains(me.getPoint())) {
			    				oncatheader[i]=true;
			    			} else {
			    				oncatheader[i]=false;
			    			}
	    				// Thumbnails of collapsed categories cannot be hovered.
	    				if((mode==1 || (mode==2&&intramode))&&!expandedcats[i]) continue;
	    				// Each thumbnail's hit area is extended downward by thumbdesc so its
	    				// caption counts as part of it.
	    				int c=0;
	    				for(Rectangle rec : imagerects[i]) {
	    					Rectangle test=new Rectangle(rec);
	    					test.height+=thumbdesc;
	    					if(test.contains(me.getPoint())) {
	    						//mouse on!
	    						sel=c;cat=i;
	    						break outerloop;
	    					}
	    					c++;
	    				}
	    			}
					}
	    			// Off any image the fade stops and resets, while currentedit keeps the last
	    			// hovered image.
	    			if(pics==null || cat<0 || cat>=pics.length || pics[cat]==null || sel<0 || sel>=pics[cat].size()) {
						//no need to edit:  just cancel any fade and reset timer.
	    				//repaint to get rid of "still" text
	    				if(fadetimer!=null) {
	    					m_AddCommentFadeCount=0;
	    					fadetimer.stop();
	    				}
    					repaint();
	    			} else {
	    				//not already editing this one; reset edit stuff
	    				if(currentedit!=sel || currenteditcat!=cat) {
	    					//stop any fade in progress
	    					if(fadetimer!=null) fadetimer.stop();
	    					//setup new edit
		    				currentedit=sel;
		    				// A new hover target restarts the fade at 0. The timer below then adds
		    				// 1 every 50 ms and stops itself once the count passes 10, so the hint
		    				// reaches full colour in about half a second.
		    				m_AddCommentFadeCount=0;
		    				currenteditcat=cat;
		    				//setup new fade timer for text
		    			    fadetimer=new Timer(50, new ActionListener() {
		    			    	public void actionPerformed(ActionEvent ae) {
		    			    		m_AddCommentFadeCount++;
		    			    		repaint();
		    			    		if(m_AddCommentFadeCount>10) {
		    			    			if(fadetimer!=null) fadetimer.stop();
		    			    			fadetimer=null;
		    			    		}
		    			    	}
		    			    });
		    			    fadetimer.setRepeats(true);
		    			    fadetimer.start();		    				
	    				}
	    				// The properties dialog is refreshed on every move over an image, not only
	    				// when the target changes.
	    				setPropertiesWindow(sel, cat);
	    			}
		    	}
			}
			public void mouseDragged(MouseEvent me) {				
			}
		});

		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent me) {
				// The popup trigger is checked on click, press and release because platforms
				// differ in which of these events reports it.
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
				// Any other right-button click does nothing.
				if(SwingUtilities.isRightMouseButton(me)) return;
		    	if(mode==0) {
		    		// Mode-0 double click: the category under the pointer is found from hasmouse,
		    		// and the image at that category's cursor is opened.
		    		if(me.getClickCount()==2) {
		    			if(clicktimer!=null) clicktimer.stop(); //cancel the pending single-click action
		    			//double click.  see if we are hovering over an image.
		    			//only one will have mouse since hover sets catcurs.
		    			int sel=-1;
		    			for(int i=0; i<maxcats;++i) {
		    				if(hasmouse[i]) {
		    					sel=i;
		    					break;
		    				}
		    			}
		    			//hovering over a thumbnail in sel.  get the
		    			//image we are hovering over at current position
		    			//in that category:
		    			if(sel>=0 && catcurs!=null && sel<catcurs.length) {
		    				ArrayList<CDecodedImage>[] pics = getPics();
		    				if(sel<pics.length && sel < catcurs.length && catcurs[sel]<pics[sel].size()) {
		    					CDecodedImage cdimage=pics[sel].get(catcurs[sel]);
		    					if(m_ImgOverviewListener!=null && cdimage!=null) {
									// Images of type 1 and 5 are opened through their stacked
									// lists at the same cursor index; other types go straight to
									// the listener.
									if(cdimage.getImageType()==1) {
		    							doubleClickImageStack(panImagesStacked, catcurs[sel], cdimage);
									} else if (cdimage.getImageType()==5) {
		    		    				doubleClickImageStack(m_cbctImagesStacked, catcurs[sel], cdimage);
		    						} else {
		    	    			    	m_ImgOverviewListener.imageDblClicked(cdimage);
		    						}
		    			    		onDoubleClick();
		    					}
		    				}
		    			}
		    		}
		    		// Mode-0 single click: the switch to the grid of that category waits one
		    		// multi-click interval, so a second click can stop clicktimer before it fires.
		    		if(me.getClickCount()==1) {
		    			int sel=-1;
		    			for(int i=0; i<maxcats;++i) {
		    				if(hasmouse[i]) {
		    					sel=i;
		    					break;
		    				}
		    			}
	    				if(sel>=0) {
	    		    		//go from normal to category view
	    					currentcat=sel;

    					    // The interval comes from the AWT desktop property
    					    // awt.multiClickInterval.
    					    Integer timerinterval=(Integer) Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
    					    clicktimer=new Timer(timerinterval, new ActionListener() {
		    			    	public void actionPerformed(ActionEvent ae) {
	        						// When the timer fires, it selects the grid button and the
	        						// category's button, then shows mode 2.
	        						m_ButtonGrid.setSelected(true);
	            					//select the category button and switch to category view
	            					m_Parent.setCategoryButtonSelected(currentcat);
		    			    		setMode(2);
		    			    	}
		    			    });
    					    clicktimer.setRepeats(false);
    					    clicktimer.start();
	    				}
		    			return;
		    		}
		    	} else {
					System.out.println("MAXCATS:"+maxcats+":CURRENTCAT:"+currentcat);
		    		// Modes 1 to 4 need a layout and a current category.
		    		if(imagerects==null || currentcat<0) {
		    			return;
		    		}
    				ArrayList<CDecodedImage>[] pics = getPics();
		    		if(me.getClickCount()==2) {
		    			// A carousel double click opens the centred image; in other modes it opens
		    			// the image last selected by a single click, which must still be in range.
		    			if(mode==4) currentsel=curCarouselImage;
		    			if(currentsel>=0 && currentsel<pics[currentcat].size()) {
	    					CDecodedImage cdimage=pics[currentcat].get(currentsel);
	    					final Integer id=new Integer(cdimage.getImageID());
	    					if(m_ImgOverviewListener!=null && cdimage!=null) {
								if(cdimage.getImageType()==1) {
	    							doubleClickImageStack(panImagesStacked, currentedit, cdimage);
								} else if(cdimage.getImageType()==5) {
	    		    				doubleClickImageStack(m_cbctImagesStacked, currentedit, cdimage);
	    						} else {
	    					    	m_ImgOverviewListener.imageDblClicked(cdimage);
	    						}
	    			    		onDoubleClick();
	    			    		// The ID was captured before this task is queued, so the task
	    			    		// drops the cache entries of the opened image even if the lists
	    			    		// change first.
	    			    		SwingUtilities.invokeLater(new Runnable() {
	    			    			public void run() {
	    			    				try {
	    			    					thumbcache.remove(id); //force reload
	    			    					catmodecache.remove(id); //force reload
	    			    				} catch (Exception ex) {}
	    			    			}
	    			    		});
				    		}
	    			    }
		    		}
		    		// Single click in modes 1 to 4. The caption strip height follows the layout
		    		// rule: 36 px with a comment and a date, 18 with only one of them, 0 with
		    		// neither.
		    		if(me.getClickCount()==1) {
	    				int sel=-1;
	    				int lowsel=-1;
	    				Rectangle lowrec=null;
	    				int cat=-1;
	    				int lowrecheight=0;
	    				if(showComment) {
		    				if(showImageDate || showUpdateDate) lowrecheight+=thumbdesc;
		    				if(!showImageDate && !showUpdateDate) lowrecheight+=thumbdesc/2;
	    				}
	    				if(!showComment) {
		    				if(showImageDate || showUpdateDate) lowrecheight+=thumbdesc/2;	    					
	    				}
	    				// Set when the click lands on a category's header icon.
	    				int expandedcat=-1;
		    			if(mode!=4) {

		    				System.out.println("mode:"+mode+":intramode:"+intramode+":currentcat:"+currentcat+":maxcats:"+maxcats);
			    			outerloop:
		    				for(int i=0; i<maxcats; ++i) {
		    					// A click on a thumbnail selects it (sel), and a click in the
		    					// caption strip under it targets its comment (lowsel). The first
		    					// match ends the search.
		    					if(!intramode && mode>=2 && i!=currentcat) continue;
		    					if(imagerects[i]==null) continue;
		    					int c=0;
		    	    			Rectangle catrec=null;
		    					if(showSmallHeadings) {
		    						catrec=new Rectangle(12, imagerects[i][0].y-50+10+2, 56, 26);
			    				} else {
			    					catrec=new Rectangle(18, imagerects[i][0].y-100+10+2, 56, 56);	    					
			    				}	    					
	    		    				// The header test runs for each category before its
	    		    				// thumbnails, so a header click is found even when the
	    		    				// thumbnails are collapsed.
	    		    				if(catrec.contains(me.getPoint())) {
	    		    					expandedcat=i;
	    		    				}
	    	    				boolean expanded=true;
	    	    				if(mode==1 || (mode==2&&intramode)) {
	    	    					expanded=expandedcats[i];
	    	    				}
	    	    				if(!expanded) continue;
		    					for(Rectangle rec : imagerects[i]) {
		    						// lowrec keeps the last strip tested; after a caption hit it
		    						// is the strip the comment popup is placed on.
		    						lowrec=new Rectangle(rec.x, rec.y+rec.height, rec.width, lowrecheight);
		    						if(rec.contains(me.getPoint())) {
		    							sel=c;cat=i;
		    							break outerloop;
		    						}
		    						if(lowrec.contains(me.getPoint())) {
		    							lowsel=c;cat=i;
		    							break outerloop;
		    						}
		    						c++;
		    					}
		    				}
		    				// A header click flips the category's expanded state and lays out
		    				// again.
		    				if(expandedcat>=0) {
		    					expandedcats[expandedcat]=!expandedcats[expandedcat];
			    				setMode(mode);
		    				}
		    			} else {
		    				//presentation mode
		    				//find the image under the mouse.  change position if
		    				//click is over a secondary image.
		    				if(carouselrects!=null) {
					    		// Carousel: the click is searched among the rectangles drawn in
					    		// the last paint.
					    		outerloop:
					    		for(Integer reci : carouselrects.keySet()) {
					    			if(reci==null) continue;
									Rectangle rec=carouselrects.get(reci);
				    				if(rec!=null && rec.contains(me.getPoint())) {
				    					//swap if reci isn't centre.
				    					final int ci=reci;
				    					// A click on a side image moves curCarouselImage next to
				    					// it on the near side, so startScrollerThread's single
				    					// step lands on the clicked index. Example: with centre 2,
				    					// a click on 5 gives r = 1 and curCarouselImage 4, and the
				    					// step makes it 5.
				    					if(curCarouselImage!=ci) {
				    						int r=0;
				    						if(curCarouselImage>ci) {
				    							r=-1;
				    							curCarouselImage=ci+1;
				    							prevCarouselImage=ci+2;				    									    							
				    						} else {
				    							r=1;
				    							curCarouselImage=ci-1;
				    							prevCarouselImage=ci-2;
				    						}
			        						if(m_CarouselScrollBar!=null) {
			        							m_CarouselScrollBar.setValue(ci);
			        						}
				    						startScrollerThread(r);
				    						return; //done
				    					}
				    				}
					    			// The comment strip under a carousel image sits 9 px below the
					    			// unscaled thumbnail height, measured from the rectangle's
					    			// top.
					    			int lowrecheight2=lowrecheight;
    								lowrec=new Rectangle(rec.x,rec.y+thumbheight+3+6,rec.width,lowrecheight2);
				    				if(lowrec.contains(me.getPoint())) {
				    					lowsel=reci;
				    					cat=currentcat;
		    							break outerloop;
				    				}
					    		}
		    				}
		    				// A click away from any caption toggles the centred image.
		    				if(lowsel<0) {
		    					sel=curCarouselImage;
		    				}
		    				cat=currentcat;
		    			}
		    			// Toggles the clicked image's selection, moves the category cursor to it
		    			// and tells the listener. The carousel is laid out again because selection
		    			// frames are part of the prerendered buffer.
		    			if(sel>=0 && pics!=null && pics[cat]!=null && sel < pics[cat].size()) {
		    				//single click.  toggle selection on/off.
		    				currentsel=sel;
		    				CDecodedImage cdimage=pics[cat].get(currentsel);
		    				cdimage.toggleSelection();
		    				catcurs[cat]=sel;
		    				currentcat=cat;	      				
		    				m_ImgOverviewListener.selectionChanged();
		    				repaint();
		    				if(mode==4) setMode(mode);
		    			}
		    			//comment place.  set up the little popup
		    			if(lowsel<0) return;
		    			// Comments can be edited only from a caption click while comments are
		    			// shown.
		    			if(!showComment) return;
		    			final Rectangle r=new Rectangle(lowrec);
		    			final int l=lowsel;
		    			final int fcat=cat;
		    			//popup with a text field for editing the comment
		    	        SwingUtilities.invokeLater(new Runnable() {
		    	        	// The popup is built on the event queue after the click has been
		    	        	// handled.
		    	        	public void run() {
		    	        		CDecodedImage cdimage=pics[fcat].get(l);
		    	        		final JPopupMenu pop=new JPopupMenu();
		    	        		pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
		    	        		pop.setBorderPainted(false);
		    	        		// The field starts with the stored comment.
		    	        		final JTextField jt=new JTextField(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
		    	        		jt.setBorder(null);
		    	        		jt.setFont(cyrerex.RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		    	        		jt.setHorizontalAlignment(JTextField.CENTER);
		    	        		pop.add(jt);
		    	        		// Property changes of the field trigger the save. While the popup
		    	        		// is not showing they only request focus again; while it is
		    	        		// showing, the text is stored.
		    	        		jt.addPropertyChangeListener(new PropertyChangeListener() {
										public void propertyChange(PropertyChangeEvent ce) {
											if(pop.isShowing()) {
												System.out.println("P:"+ce.getPropertyName()+":"+ce.getNewValue());
											} else {
												SwingUtilities.invokeLater(new Runnable() {
													public void run() {
														jt.requestFocus(true);
													}
												});
												return;
											}
											String t=jt.getText(); //get text
											// Blank or whitespace-only text means no comment.
											if(t.trim().length()<1) t=null; //trim it and check for null
											// The old attribute is copied, so the value passed to
											// the proxy as the old one stays independent of later
											// changes to the image.
											ImageAttrib olda=cdimage.getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);
											String oldsval=(olda==null || olda.getStringValue()==null ? null : new String(olda.getStringValue()));
											System.out.println("OLDSVAL:"+oldsval);
											//take the local copy
											if(olda!=null) {
												olda=new ImageAttrib(olda);
												if(olda.getStringValue()!=null) olda.setStringValue(new String(olda.getStringValue()));
											}
											// With no stored attribute, or one without a positive
											// ID, the insert path runs with null as the old value;
											// blank text then inserts nothing.
											if(olda==null || olda.getAttribID()<1) {
												System.out.println("ImageBrowserPanel:insert new comment attrib:"+t);
												olda=null;
												ImageAttrib ia=new ImageAttrib();
												ia.setAttribType(2);
												ia.setImageID(cdimage.getCImage().getImageID());
												if(t==null) {
													System.out.println("ImageBrowserPanel:no need to insert new null attrib:"+t);
													repaint();
													return; //done
												}
												ia.setStringValue(t);
												ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
												try {
													// The attribute returned by the proxy replaces the
													// local one. On failure the image keeps its previous
													// comment.
													ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda, ia);
													cdimage.getCImage().replaceAttribute(inserted);
												} catch (Exception ex) {
													System.out.println("ImageBrowserPanel:error updating comment attrib");
													ex.printStackTrace(System.out);
													repaint();
													return;
												}
											} else {
												System.out.println("ImageBrowserPanel:update comment attrib:"+t);
												ImageAttrib ia=new ImageAttrib(olda);
												// Unchanged text is not sent; clearing an existing
												// comment sends a null value.
												if(oldsval!=null && oldsval.equals(t)) {
													System.out.println("ImageBrowserPanel:no need to update duplicate attrib:"+t);
													repaint();
													return; //no need.
												}
												ia.setStringValue(t);
												ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
												try {
													ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda, ia);
													cdimage.getCImage().replaceAttribute(inserted);
												} catch (Exception ex) {
													System.out.println("ImageBrowserPanel:error updating comment attrib");
													ex.printStackTrace(System.out);
													repaint();
													return;
												}
											}
											// The in-memory comment is set to t only after the
											// proxy call above has succeeded.
											cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS,t);
											// Captions are part of the carousel buffer, so the
											// buffer is redrawn with the new comment.
											if(mode==4) {
												//re-render the presentation buffer
												Graphics g=scrb.getGraphics();
												g.setClip(0,0,(int)largesize.getWidth(),(int)largesize.getHeight());
												prerend=true;
												paint(g);
												prerend=false;
												g.dispose();
											}
					    					repaint();
										}		    	        			
		    	        		});
		    	        		jt.requestFocus();
		    	        		// Enter closes the popup; Escape first restores the stored
		    	        		// comment, then closes it.
		    	        		jt.addActionListener(new ActionListener() {
		    	        			public void actionPerformed(ActionEvent ae) {
		    	        				pop.setVisible(false);
		    	        			}
		    	        		});
		    	        		jt.addKeyListener(new KeyAdapter() {
		    	        			@Override
		    	        			public void keyPressed(KeyEvent ke) {
		    	        				if(ke.getKeyCode()==KeyEvent.VK_ESCAPE) {
		    	        					jt.setText(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
		    	        					pop.setVisible(false);
		    	        					repaint();
		    	        				}
		    	        			}
		    	        		});
		    	        		//make the popup right size.
		    	        		//the popups position on screen
		    	        		m_PopX=r.x+1;
		    	        		// The popup is aligned to the bottom of the caption strip: its top
		    	        		// sits one field height above the strip's lower edge.
		    	        		m_PopY=r.y+r.height-jt.getPreferredSize().height+1;
		    	        		//size of popup contents
		    	        		r.height=jt.getPreferredSize().height;
		    	        		// In the carousel the field is 13 px narrower and shown 6 px
		    	        		// further right.
		    	        		if(mode==4) r.width-=13;
		    	        		final Dimension jtd=new Dimension(r.width,r.height);
		    	        		jt.setMinimumSize(jtd);
		    	        		jt.setPreferredSize(jtd);
		    	        		jt.setMaximumSize(jtd);
		    	        		jt.setSize(jtd);
				    	        pop.show(ImageBrowserPanel.this, m_PopX+(mode==4 ? 6 : 0), m_PopY);
		    	        	}
		    	        });
		    		}
		    	}
			}
			@Override
			public void mouseExited(MouseEvent me) {				
			}
			@Override
			public void mouseEntered(MouseEvent me) {				
			}
			@Override
			public void mouseReleased(MouseEvent me) {
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
			}
			@Override
			public void mousePressed(MouseEvent me) {
				if(me.isPopupTrigger()) {
					me.consume();
					showBrowserOptions(ImageBrowserPanel.this, me.getX(), me.getY(), true);
					return;
				}
			}
		});
	}















	

	/**
	 * Direction of the last carousel step, true for forward; paint uses it to decide which way the
	 * centred image tapers.
	 */
	boolean cardir = false;
	/**
	 * Set when a carousel paint finishes; the scroller thread asks for a repaint only after the
	 * previous one has completed.
	 */
	volatile boolean paintDone = true;

	/**
	 * Opens the stack entry at index current when it lies inside the stack, otherwise the plain
	 * image.
	 */
	private void doubleClickImageStack(ArrayList<Object> stack, int current, CDecodedImage cdimage) {
		if (current >= 0 && current < stack.size())
			m_ImgOverviewListener.imageDblClicked(stack.get(current));
		else
			m_ImgOverviewListener.imageDblClicked(cdimage);
	}

	/**
	 * With closeOnDoubleClick set, stores the viewport position for setMode to restore later. It
	 * also hides the carousel scroll bar, which lives on the frame's layered pane rather than
	 * inside this panel.
	 */
	public void onDoubleClick() {
		if (closeOnDoubleClick == true) {
			storedPosition = m_ImagePanelScroll.getViewport().getViewPosition();
			if (m_CarouselScrollBar != null)
				m_CarouselScrollBar.setVisible(false);
			m_ImgOverviewListener.showOverview(false);
		}

	}

	/**
	 * A low-priority thread only posts the update back to the event queue, so the dialog is
	 * rebuilt after the events already queued.
	 */
	private void setPropertiesWindow(final int sel, final int cat) {
		Thread setter = new Thread(new Runnable() {
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						setPropertiesWindow(sel, cat, true);
					}
				});
			}
		});
		setter.setPriority(Thread.MIN_PRIORITY);
		setter.start();
	}

	/**
	 * Builds the HTML properties text for image sel of category cat and shows or refreshes the
	 * non-modal properties dialog. An index past the list end returns at once.
	 */
	private void setPropertiesWindow(int sel, int cat, boolean threaded) {
		ArrayList<CDecodedImage>[] pics = this.getPics();
		if (sel >= pics[cat].size())
			return;

		CDecodedImage cdi = pics[cat].get(sel);

		// The capturer falls back from the info's operator ID to the operator attribute and then
		// to the info's updater; values below 1 count as missing.
		int capturer = cdi.getImageInfo().getOperatorID();
		if (capturer < 1) {
			capturer = cdi.getCImage().getIntAttrib(CImage.AT_OPERATOR_ID);
			if (capturer < 1)
				capturer = cdi.getImageInfo().getUpdatedBy();
		}
		int highdate = cdi.getCImage().getUpdatedDate();
		int hightime = cdi.getCImage().getUpdatedTime();
		int upper = cdi.getCImage().getUpdatedBy();
		String tip = "<html><body><table>";

		// Indexed by the image's source code; index 0 is a blank.
		String[] sources = { " ", ResBase.L_PM_SENSOR, ResBase.L_PM_CAMERA, ResBase.L_IMPORTED, ResBase.L_CR_SCANNER, ResBase.L_TWAIN, ResBase.L_DICOM, "ProFace", "Ceph Module" };

		tip += "<tr><td>" + catnames[cat] + " " + ResImg.L_BROWSER_COUNT_IMAGE + ", " + sources[cdi.getImageInfo().getImageSource()];

		tip += "</table><table>";

		tip += "<tr><th><div style=\"text-align:left\">";
		String imagedate = RxTimeTools.formatDate(cdi.getImageInfo().getImageDate());
		String imagetime = RxTimeTools.formatTime(cdi.getImageInfo().getImageTime());
		tip += ResBase.L_EXPOSURE_DATE + "<td>" + imagedate + "<td>" + imagetime + "<td>" + getPersonName(capturer);

		String updatedate = RxTimeTools.formatDate(highdate);
		String updatetime = RxTimeTools.formatTime(hightime);
		// The last-updated row appears only when an update date is set.
		if (highdate != 0)
			tip += "<tr><th><div style=\"text-align:left\">" + ResImg.L_BROWSER_LAST_UPDATED + "<td>" + updatedate + "<td>" + updatetime + "<td>" + getPersonName(upper);

		tip += "</table><br><table><tr>";
		tip += "<td><b>" + ResBase.L_FILE_INFO + "<td>     <td><b>" + ResBase.L_XRAY_PARAMETERS + "<td>     ";

		String[] labels1 = new String[] { ResImg.L_PIXEL_SIZE, ResImg.L_BITS_PER_PIXEL, RxText.L_WIDTH, RxText.L_HEIGHT, ResImg.L_IMAGE_FORMAT };
		String[] values1 = new String[labels1.length];
		values1[0] = "" + cdi.getImageInfo().getPixelSize();
		// For an image that is only a thumbnail, the bit depth comes from the info and the pixel
		// dimensions are shown as "-".
		if (cdi.getCImage().isThumbnail()) {
			values1[1] = "" + cdi.getImageInfo().getBitDepth();
			values1[2] = "-";
			values1[3] = "-";
		} else {
			values1[1] = "" + cdi.getBitsPerPixel();
			values1[2] = "" + cdi.getWidth();
			values1[3] = "" + cdi.getHeight();
		}
		values1[4] = "" + cdi.getImageInfo().getImageFormat();

		String[] labels2 = new String[] { ResImg.L_XRAY_SERIAL_NUMBER, ResImg.L_XRAY_VOLTAGE, ResImg.L_XRAY_CURRENT, ResImg.L_XRAY_EXP_TIME, ResImg.L_XRAY_DAP };
		// getXRayParms supplies the five values paired row by row with the file information.
		String[] values2 = ImgPropertiesDlg.getXRayParms(cdi.getCImage());

		for (int j = 0; j < 5; j++) {
			tip += "<tr><td>" + labels1[j] + "<td>" + values1[j] + "<td>" + labels2[j] + "<td>" + values2[j];
		}

		tip += "</table></body></html>";

		// When the image has scrolled entirely above the viewport, the dialog is left as it is.
		if (imagerects != null && imagerects[cat] != null && sel < imagerects[cat].length && m_ImagePanelScroll.getViewport().getViewPosition().y > imagerects[cat][sel].y + imagerects[cat][sel].height) {
			setToolTipText(null);
			return;
		}

		// The tooltip component is only used to measure the height of the HTML text.
		JToolTip jt = new JToolTip();
		jt.setTipText(tip);
		Dimension ts = jt.getPreferredSize();

		// The position starts ts.height + 40 px above the viewport's top edge.
		final int yoff = -ts.height - 40;

		setToolTipText(tip);
		m_PopX = m_ImagePanelScroll.getViewport().getViewPosition().x;
		m_PopY = m_ImagePanelScroll.getViewport().getViewPosition().y + yoff;

		Point pop = new Point(m_PopX, m_PopY);
		SwingUtilities.convertPointToScreen(pop, this); 
		Point fp = m_App.getMainFrame().getLocationOnScreen();
		// If that falls above the main frame, it is pushed down by the overlap plus 80 px.
		if (pop.y < fp.y) {
			int diff = (fp.y - pop.y);
			m_PopY += diff + 40 + 12 + 28;
			pop.y += diff + 40 + 12 + 28;
		}

		setToolTipText(null);

		// Nothing is shown while properties are switched off.
		if (showProperties == true) {
			boolean firstset = false;
			if (m_PropertiesDialog == null) {
				firstset = true;
				// Created once and then reused. It cannot take focus, so hovering over images does
				// not move focus into the dialog.
				m_PropertiesDialog = new RxDialog(m_App.getMainFrame(), ResBase.L_IMAGE_PROPERTIES, false, false, true) {
					@Override
					protected int getHelpCode() {
						return 520;
					}

					// OK saves the location and disposes the dialog. Cancel does the same and also
					// switches properties off, so hovering does not reopen it.
					@Override
					public void onOK() {
						m_PopX = getLocationOnScreen().x;
						m_PopY = getLocationOnScreen().y;

						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;

						dispose();
					}

					@Override
					public void onCancel() {
						m_ManPopX = m_PropertiesDialog.getLocation().x;
						m_ManPopY = m_PropertiesDialog.getLocation().y;
						m_PropertiesDialog = null;
						showProperties = false;
						dispose();
					}
				};
				m_PropertiesDialog.setResizable(false);
				m_PropertiesDialog.setFocusable(false);
				m_PropertiesDialog.setFocusableWindowState(false);
				m_PropertiesLabel = new JLabel(tip);
				m_PropertiesLabel.setOpaque(false);
				m_PropertiesLabel.setForeground(Color.WHITE);
				m_PropertiesLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
				// The label holds the text and the icon and determines the dialog's size.
				m_PropertiesDialog.m_OutermostPanel.add(m_PropertiesLabel);
				ImageIcon ii = getIconImage(cdi);
				m_PropertiesLabel.setIcon(ii);
				m_PropertiesLabel.setVerticalTextPosition(SwingConstants.TOP);
				m_PropertiesLabel.setIconTextGap(8);

				// Width is the label's plus 20 px; height is the label's plus the title panel's
				// plus 2.
				m_PropertiesDialog.setSize(new Dimension(m_PropertiesLabel.getPreferredSize().width + 20, m_PropertiesLabel.getPreferredSize().height + m_PropertiesDialog.m_TitlePanel.getPreferredSize().height
						+ 2));
				// close the dialog once this panel is removed or its hierarchy changes
				addHierarchyListener(new HierarchyListener() {
					public void hierarchyChanged(HierarchyEvent he) {
						if (m_PropertiesDialog != null) {
							m_ManPopX = m_PropertiesDialog.getLocation().x;
							m_ManPopY = m_PropertiesDialog.getLocation().y;

							m_PropertiesDialog.dispose();
							m_PropertiesDialog = null;
						}
						// The handler removes itself after its first event; each newly created
						// dialog installs a fresh one.
						removeHierarchyListener(this);
					}

				});
			} else {
				// An open dialog gets new text and icon and grows when needed, but never shrinks.
				m_PropertiesLabel.setText(tip);
				ImageIcon ii = getIconImage(cdi);
				m_PropertiesLabel.setIcon(ii);

				Dimension req = new Dimension(m_PropertiesLabel.getPreferredSize().width + 20, m_PropertiesLabel.getPreferredSize().height + m_PropertiesDialog.m_TitlePanel.getPreferredSize().height + 2);
				Dimension cur = m_PropertiesDialog.getSize();
				if (req.width > cur.width || req.height > cur.height)
					m_PropertiesDialog.setSize(req);
			}
			// A new dialog goes to the last saved location, or near the computed position when
			// none is saved.
			if (firstset == true) {
				if (m_ManPopX == 0 && m_ManPopY == 0)
					m_PropertiesDialog.setLocation(pop.x, pop.y - 40);
				else
					m_PropertiesDialog.setLocation(m_ManPopX, m_ManPopY);
			}
			if (m_PropertiesDialog.isVisible() == false)
				m_PropertiesDialog.setVisible(true);
		}
	}

	/**
	 * Step requests refused while an easing thread runs; once the count passes five, the next
	 * request interrupts the thread.
	 */
	int interruptcounter = 0;
	/**
	 * True while an old scroller thread is interrupted and joined; new steps are refused
	 * meanwhile.
	 */
	volatile boolean interrupting = false;

	/**
	 * Moves the carousel one image left (r ≤ 0) or right (r > 0), clamped to the category. At
	 * either end the request does nothing, for example r = 1 on the last image.
	 */
	private void startScrollerThread(int r) {
		if (imagerects[currentcat] == null) {
			return;
		}
		if (interrupting == true)
			return;
		int prevCand = curCarouselImage;
		int curCand = curCarouselImage;
		if (r > 0) {
			curCand++;
			cardir = true;
		} else {
			curCand--;
			cardir = false;
		}

		if (curCand < 0)
			curCand = 0;

		if (curCand > imagerects[currentcat].length - 1)
			curCand = imagerects[currentcat].length - 1;

		if (prevCand == curCand)
			return;

		// While the easing runs, the first five further requests are dropped; the sixth interrupts
		// the thread and waits for it to end before stepping.
		if (scrollerthread != null && scrollerthread.isAlive() == true) {
			interruptcounter++;
			if (interruptcounter <= 5)
				return;

			interrupting = true;
			try {
				scrollerthread.interrupt();
				scrollerthread.join();
			} catch (Throwable ex) {
			}
		}

		interruptcounter = 0;
		prevCarouselImage = prevCand;
		curCarouselImage = curCand;

		// The hover target follows the centred image, so the properties and the menu actions refer
		// to it.
		currentedit = curCarouselImage;
		currenteditcat = currentcat;

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setPropertiesWindow(curCarouselImage, currentcat);

			}
		});

		// The offset starts at ±0.95, so the new centre is first drawn almost where the old one
		// stood.
		if (prevCarouselImage < curCarouselImage)
			jello = -0.95;
		else
			jello = 0.95;

		// eases the carousel offset back to zero, repainting every 20 ms
		scrollerthread = new Thread(new Runnable() {
			public void run() {
				try {

					// Each 20 ms tick moves jello 0.075 toward zero while it is farther than 0.1,
					// then 0.025. From -0.95 that is twelve large and about two small steps,
					// roughly 0.3 s.
					while (true) {
						if (prevCarouselImage < curCarouselImage) {
							if (jello < -0.1)
								jello += 0.075;
							else
								jello += 0.025;
							// Reaching zero repaints once more and clears the thread reference.
							if (jello >= 0) {
								jello = 0.0;
								repaint();
								scrollerthread = null;
								return;
							}
						} else {
							if (jello > 0.1)
								jello -= 0.075;
							else
								jello -= 0.025;
							if (jello <= 0) {
								jello = 0.0;
								repaint();
								scrollerthread = null;
								return;
							}
						}
						// A repaint is requested only after the previous carousel paint has set
						// paintDone.
						if (paintDone == true) {
							repaint();

							paintDone = false;
						}
						try {
							// An interrupt while sleeping ends the thread.
							Thread.sleep(20);
						} catch (Exception ex) {
							return;
						}

					}
				} catch (Throwable e) {
					return;
				}
			}
		});
		repaint();
		scrollerthread.start();
		interrupting = false;
	}

	private Hashtable<Integer, Integer> m_ImageIconHashCache = new Hashtable<Integer, Integer>();

	/**
	 * Returns the 61x65 icon for the properties dialog. A cached icon is reused while the image's
	 * thumbnail (or display image) has the same hashCode as when the icon was drawn.
	 */
	private ImageIcon getIconImage(CDecodedImage cdi) {
		ImageIcon ii = m_ImageIconCache.get(cdi.getImageID());

		if (ii != null) {
			Integer hash = m_ImageIconHashCache.get(cdi.getImageID());

			BufferedImage bib = cdi.getImageThumbnail();
			if (bib == null)
				bib = cdi.getDisplayImage(true);

			if (hash.equals(bib.hashCode()))
				return ii;
		}

		// The square centre of the source is drawn into 50x50 at (5,5), trimmed by 4 px on each
		// side; the 4 px downward translation uses the extra height of the 65 px image.
		BufferedImage image = new BufferedImage(61, 65, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.translate(0, 4);
		BufferedImage bi = cdi.getImageThumbnail();
		if (bi == null)
			bi = cdi.getDisplayImage(true);

		int pw = bi.getWidth();
		int ph = bi.getHeight();
		int sxoff = 0;
		int syoff = 0;
		int sw = pw;
		int sh = ph;

		// crop the centered square of the source image
		if (pw <= ph) {
			sxoff = 0;
			sh = pw;
			syoff = (ph - pw) / 2;
		} else {
			syoff = 0;
			sw = ph;
			sxoff = (pw - ph) / 2;
		}

		// Example: a 200x150 source gives the centred 150 px square at x 25, and the drawn source
		// area runs from (29,4) to (171,146).
		g2.drawImage(bi, 5, 5, 5 + 50, 5 + 50, sxoff + 4, syoff + 4, sxoff + sw - 4, syoff + sh - 4, null);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(3.0f));
		g2.drawRoundRect(3, 3, 54, 54, 20, 20);

		g2.setStroke(new BasicStroke(3.0f));
		final GradientPaint gp = new GradientPaint(2f, 0f, new Color(255, 255, 255, 64), 2f, 40f, new Color(128, 128, 128, 64));
		Paint oldp = g2.getPaint();
		g2.setPaint(gp);
		g2.drawRoundRect(4, 4, 52, 52, 16, 16);
		g2.setPaint(oldp);
		g2.dispose();

		ii = new ImageIcon(image);
		m_ImageIconCache.put(new Integer(cdi.getImageID()), ii);
		m_ImageIconHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
		return ii;

	}

	/**
	 * Builds a new array on each call from the current list fields, so callers see lists that were
	 * replaced since. Its order defines the category indices: five lists normally, three intraoral
	 * sub-lists in intramode.
	 */
	public ArrayList<CDecodedImage>[] getPics() {

		ArrayList<CDecodedImage>[] pics = null;

		if (intramode == true) {
			pics = new ArrayList[] { intraOtherImages, intraPeriapicalImages,  intraBitewingImages  };
		} else
			pics = new ArrayList[] { panImages, cbctImages, cephImages, photoImages, intraImages };

		return pics;
	}

	/**
	 * Looks up a display name in the application's user list. 0 gives an empty string, and an
	 * unknown ID is returned as its number.
	 */
	public String getPersonName(int personid) {
		if (personid == 0)
			return "";
		for (CUser user : m_App.getUserList(false)) {
			if (user.getPersonID() == personid) {
				return user.getName();
			}
		}
		return personid + "";
	}

	/**
	 * Tooltips appear at m_PopX/m_PopY instead of near the pointer.
	 */
	@Override
	public Point getToolTipLocation(MouseEvent me) {
		Point tp = new Point(m_PopX, m_PopY);
		return tp;
	}

	/**
	 * Guards setMode against re-entry while it runs; a nested call is logged and dropped.
	 */
	private volatile boolean inSetMode = false;

	JScrollBar oldcsb;

	/**
	 * One scratch image per carousel worker, reused while the needed size stays the same.
	 */
	BufferedImage[] bfr;


    /*=================================================================================================================*
     * ATTRIBUTES
     *=================================================================================================================*/
    /** image mode: 0 normal, 1 large previews, 2 categories, 3 film strip, 4 carousel */
    /** rects of all images currently in each category */
    /** current index of image cursor in category */
    /** basic image dimensions in pixels in image view modes */
    /** default distance in pixels between image thumbnails */
    /** additional description block after each image */
    /** default distance in pixels for stuff around the thumbnail area */
    /** additional distance between neighbouring categories */
    
    
    /** index of the current category, -1 if none */
    /** variable to store last location of the properties dialog */
    
    /** localized text names of categories1 */
    /** localized text names of categories2 (intraoral categories) */
    /** pointer to one of above arrays containing text names of categories */
    /** min - max pat image date in a category for overview display */
    /** flag if category contains no images */
    /** expanded/hidden state of overview categories */
    /** pointer to one of above arrays containing categories states */
    /** maximum number of categories to scroll through (categories1 => 5) */
    
    /** Show image date in content-overview  */
    /** Show small section dividers (40% height)  */
    /** Show update image date in content-overview when available  */
    /** Show comments in content-overview when present */
    /** Show vertical right navigator in intraoral modalities */
    /** Show internal intraoral categories expansion in intraoral modalities */
    /** Currently the intraoral sequences are displayed instead overview-modalities */
    /** stored scroll position, restored after the layout */
    
    /** Scroll pane opened instead of full-screen in image content modes, accessible
     * for setting preferred size etc.. */
    /** panel on the right to hold right edge buttons navigating intra views */
    /** panel which holds carousel panorama */
    /** slider to select image scaling/size in image overview mode */
    /** application instance */
    /** label displaying current category */

    /** properties dialog of the image categories, if open */
    
    /** ImageOverviewPanel of this right panel, if any */
    
    /** All loaded intra-oral files - in case of using Intra-Navigator */
    
    // following dimension properties can be initiated/set externally
    /** vertical available size for all images together */
    /** vertical height of grid modality */
    /** vertical height of film-strip view modality */
    /** default carousel height for picture presentation */
    
    /** size of the laid out content of this panel */
    
    /** Own scroll-bar of the carousel */
    
    /** pre-rendered carousel image */

    /** set while the carousel is pre-rendered into scrb */
    /** index of the current image in the carousel */
            
    /******************************************************************************************************************
     * METHODS
     ******************************************************************************************************************/

    /** Switches the display mode and lays out the thumbnails for it
     * @param modein 0 normal, 1 large previews, 2 categories, 3 film strip, 4 carousel
     */
    public void setMode(int modein)
    {
        if(inSetMode) {
            System.out.println("ImageBrowserPanel:setMode already called:" + modein + ":" + mode);
            return;
        }
        inSetMode = true;
        
        // Each relayout closes the properties dialog, keeping its location; the next hover opens
        // it again.
        if(m_PropertiesDialog != null) {
            
            m_ManPopX = m_PropertiesDialog.getLocation().x;
            m_ManPopY = m_PropertiesDialog.getLocation().y;
            
            m_PropertiesDialog.dispose();

            m_PropertiesDialog = null;
        }
        
        int prevmode = mode;
        mode = modein;
        if(mode != prevmode) { //modes differ => clear precise recorded scroll position
            storedPosition = null;
            curCarouselImage = 0;
        }
        
        boolean slider = false;
        // Grid thumbnails are 3:2 and the gap grows with them: a 144 px height gives a 216 px
        // width and a 31 px gap.
        if(mode == 1) {
            slider = true; //display slider
            thumbheight = m_AllImagesHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist =  (thumbwidth / 10) + 10;
        }
        
        if(mode == 2) {
            slider = true; //display slider
            if(showIntraCategories && (intramode || currentcat == 4)) { //slide actually only on intra-oral images
                thumbheight = m_AllImagesHeight;
            } else {
                thumbheight = m_CategoryGridHeight;
            }
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist =  (thumbwidth / 10) + 10;
        }
        
        // The film strip and the carousel use a fixed 20 px gap.
        if(mode == 3) {
            thumbheight = m_CategoryFilmstripHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        
        if(mode == 4) {
            thumbheight = m_CategoryCarouselHeight;
            thumbwidth = (thumbheight * 3) / 2;
            thumbdist = 20;
        }
        // The slider and its parent are shown only in modes 1 and 2.
        m_SliderScale.setEnabled(slider);
        m_SliderScale.getParent().setVisible(slider);

        if(showIntraCategories && !intramode && mode == 2 && currentcat == 4) { //switch to intra-mode
            intramode = true;
            // The sub-list index starts at 0, the first intraoral sub-list.
            currentcat = 0;
            catnames = catnames2; //give consolidated names of intraoral categories
            maxcats = 3; //only 3 intra-categories
            expandedcats = expandedcats2; //overtake expanded-state
        } else {
            // Leaving mode 2, or disabling the sub-categories, returns from the sub-lists to
            // category 4 and selects its button.
            if(mode != 2 || (!showIntraCategories)) {
                if(intramode) { //back from the intra sub-categories to the intra-oral category
                    currentcat = 4;
                    m_Parent.setCategoryButtonSelected(4);
                }
                intramode = false;
            }
            // Outside intramode, the five main categories, their names and their expanded states
            // are restored.
            if(mode != 2 || (!intramode)) {
                expandedcats = expandedcats1; //overtake expanded-state
                catnames = catnames1;
                maxcats = 5;
            }
        }
        
        // Old rectangles are discarded before layout. getPics is called only now because the
        // intramode decision above changes what it returns.
        imagerects = new Rectangle[maxcats][];
        // count images in each category
        ArrayList<CDecodedImage> pics[] = getPics();
        
        minmaxdates = new String[5]; //5 = number of all(!) categories including intra-oral
        empties = new boolean[5];
        String intraminmax = "";
        // In intramode the heading's date range covers the whole intraoral list, not only the
        // current sub-list.
        if(intramode) {
            // compute min-max dates from intra-oral images directory
            if(intraImages == null || intraImages.isEmpty()) {
                intraminmax = new String("-");
            } else {
                int c = intraImages.size();
                int ldate = intraImages.get(0).getImageInfo().getImageDate();
                int mdate = intraImages.get(0).getImageInfo().getImageDate();
                for(int j = 1; j < c; j++) {
                    int cdate = intraImages.get(j).getImageInfo().getImageDate();
                    if(cdate < ldate) ldate = cdate;
                    if(cdate > mdate) mdate = cdate;
                }
                if(ldate == mdate) {
                    intraminmax = RxTimeTools.formatDate(ldate);
                } else {
                    intraminmax = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
                }
            }
        }
        // Each category's range runs from its earliest to its latest exposure date; when all
        // images share one date, only that date is shown.
        for(int i = 0; i < maxcats; i++) {
            if(pics[i] != null && !pics[i].isEmpty()) {
                int c = pics[i].size();
                int ldate = pics[i].get(0).getImageInfo().getImageDate();
                int mdate = pics[i].get(0).getImageInfo().getImageDate();
                for(int j = 1; j < c; j++) {
                    int cdate = pics[i].get(j).getImageInfo().getImageDate();
                    if(cdate < ldate) ldate = cdate;
                    if(cdate > mdate) mdate = cdate;
                }
                if(ldate == mdate) {
                    minmaxdates[i] = RxTimeTools.formatDate(ldate);
                } else {
                    minmaxdates[i] = RxTimeTools.formatDate(ldate) + " - " + RxTimeTools.formatDate(mdate);
                }
            } else {
                minmaxdates[i] = new String("-");
                empties[i] = true;
            }
        }
        
        // create (header) label to have always icon of current cat active and its name
        if(mode >= 2) {
            ArrayList<CDecodedImage> curpics;
            if(currentcat >= 0) {
                // In intramode the heading counts all intraoral images.
                curpics = (intramode ? intraImages : pics[currentcat]);
            } else {
                curpics = new ArrayList<CDecodedImage>();
            }
            
            int images = 0;
            
            // The heading icon is a 26x26 centre crop of the category's first image.
            Image iconb = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D g2 = (Graphics2D)iconb.getGraphics();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            
            if(curpics != null && curpics.size() > 0) {
                images = curpics.size();
                BufferedImage bi = curpics.get(0).getImageThumbnail();
                if(bi == null) bi = curpics.get(0).getDisplayImage(true);
                if(bi != null) {
                    int pw = bi.getWidth();
                    int ph = bi.getHeight();
                    int sxoff = 0, syoff = 0, sw = pw, sh = ph;
                    if(pw <= ph) { //take center area of short side
                        sxoff = 0; sh = pw; syoff = (ph - pw) / 2;
                    } else {
                        syoff = 0; sw = ph; sxoff = (pw - ph) / 2;
                    }
                    g2.drawImage(bi, 1, 1, 25, 25, sxoff, syoff, sxoff+sw, syoff+sh, null);
                }
                // Drawing fully transparent pixels with the Src rule clears the square's corners
                // outside the rounded frame.
                Composite oldc = g2.getComposite();
                g2.setComposite(AlphaComposite.Src);
                g2.setColor(new Color(0, 0, 0, 0));
                g2.setStroke(new BasicStroke(2));
                g2.drawRoundRect(-1, -1, 27, 27, 10, 10);
                g2.setComposite(oldc);
                GradientPaint gp = new GradientPaint(0, 21, new Color(0, 0, 0, 200), 0, 25, new Color(255, 255, 255, 200));
                Paint oldp = g2.getPaint();
                g2.setPaint(gp);
                g2.setStroke(new BasicStroke(1));
                g2.drawRoundRect(0, 0, 25, 25, 10, 10);
                g2.setPaint(oldp);
                ImageIcon ic = new ImageIcon(iconb);
                // With m_isDR set, the heading has no icon and no date.
                if(m_Parent.m_isDR) {
                    m_LabelCategory.setIcon(null);
                } else {
                    m_LabelCategory.setIcon(ic);
                }
                
                String datestring = (intramode ? intraminmax : minmaxdates[currentcat]);
                // In small-screen mode only the text before the first "-" of the range is kept.
                if(UITools.isInSmallXMode()) {
                    datestring = datestring.split("-")[0]; //show only first of min-max days
                }
                m_LabelCategory.setText("<html>" + (intramode ? catnames1[4] : catnames[currentcat]) + "<br><small>" + (m_Parent.m_isDR ? "" : datestring + ", ") + images + " " +
                        (images > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE)
                        );
                
            } else {
                // With no images, the heading shows the name and the no-images text.
                m_LabelCategory.setIcon(null);
                
                String catname = "";
                if(currentcat >= 0 && currentcat < catnames.length) {
                    catname = (intramode ? catnames1[4] : catnames[currentcat]);
                }
                
                m_LabelCategory.setText("<html>" + catname + "<br><small>" + ResImg.L_BROWSER_NO_IMAGES);
            }
            m_LabelCategory.setIconTextGap(8);
            if(m_Parent.m_CatButtons) { //keep category-buttons at vertical left bar
                m_LabelCategory.setVisible(false);
            } else {
                m_LabelCategory.setVisible(true);
            }
        } else {
            // Mode 0 keeps a blank two-line heading so the label's height does not change.
            m_LabelCategory.setIcon(null);
            m_LabelCategory.setText("<html>&nbsp<br><small>&nbsp");
        }
        
        m_IntraBorder.isVisible();
        boolean showIntraNav = false;
        // The intraoral navigator, if enabled, is shown for category 4 in modes 2 to 4 and in
        // intramode.
        if((mode >= 2 && showIntraNavigator && currentcat == 4) || (intramode && showIntraNavigator)) {
            m_IntraBorder.setVisible(true);
            showIntraNav = true;
        } else {
            m_IntraBorder.setVisible(false);
        }
        
        Dimension extentSize = m_ImagePanelScroll.getParent().getParent().getSize(); //size of ImageOverviewPanel2 parent
        extentSize.width -= (ImgOverviewPanel2.m_DatePanelWidth + 6); //reduce by date panel
        // When the parent has no size yet, the viewport's preferred size is used instead.
        if(extentSize.width <= 0 || extentSize.height <= 0) {
            extentSize = m_ImagePanelScroll.getViewport().getPreferredSize(); //fall back to preferred size of the viewport
        }
        // take intra-nav size into account
        if(showIntraNav) {
            extentSize.width -= (m_IntraNavigatorPanel.getPreferredSize()).width;
        }
        
        // pre-adjust vertical scroll according to mode
        switch(mode) {
            case 0:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                extentSize.height -= 8; //basic margin
                break;
            case 1:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth(); //subtract small scroll-bar for correct layout
                break;
            case 2:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                extentSize.width -= m_ImagePanelScroll.getVerticalScrollBar().getWidth(); //subtract small scroll-bar for correct layout
                break;
            case 3:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); //subtract small scroll-bar for correct layout
                break;
            case 4:
                m_ImagePanelScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
                m_ImagePanelScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
                extentSize.height -= m_ImagePanelScroll.getHorizontalScrollBar().getHeight(); //subtract small scroll-bar for correct layout
                break;
            default:
                break;
        }
        
        if(mode == 4) {
            int piccount = 0;
            if(currentcat >= 0 && pics != null && pics[currentcat] != null) {
                piccount = pics[currentcat].size();
            }
            // The scroll bar is created only while the scroller container is on screen, because
            // its position is derived from screen coordinates.
            if(m_CarouselScrollBar == null && m_ScrollerContainer.isShowing()) {
                // create own scroll-bar of the carousel on the palette layer of the main frame
                if(piccount < 1) {
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 0, 0, 0);
                } else {
                    // The index is clamped into the list before it becomes the bar's value; with 4
                    // images an index of 7 becomes 3. The model runs from 0 to piccount with
                    // extent 1, so each value is one image.
                    if(curCarouselImage < 0) curCarouselImage = 0;
                    if(curCarouselImage + 1 > piccount) curCarouselImage = piccount - 1;
                    m_CarouselScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, curCarouselImage, 1, 0, piccount);
                }
                m_CarouselScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
                m_CarouselScrollBar.setBackground(Color.BLACK);
                // Positioned over the bottom 15 px of the scroller container, converted to frame
                // coordinates by subtracting the frame's screen position and insets.
                m_App.getMainFrame().getLayeredPane().add(m_CarouselScrollBar, JLayeredPane.PALETTE_LAYER);
                Point pos = m_ScrollerContainer.getLocationOnScreen();
                Point mfpos = m_App.getMainFrame().getLocationOnScreen();
                Insets mfinsets = m_App.getMainFrame().getInsets();
                m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
                        pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);
                m_CarouselScrollBar.setAlignmentX(0.0F);
                m_CarouselScrollBar.setAlignmentY(0.0F);
                m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));
                // keep scroll-bar visibility in line with the scroller container
                m_ScrollerContainer.addHierarchyListener(new HierarchyListener() {
                    public void hierarchyChanged(HierarchyEvent he) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if(!m_ScrollerContainer.isShowing()) {
                                    if(m_CarouselScrollBar != null) {
                                        m_CarouselScrollBar.setVisible(false);
                                    }
                                } else if(mode == 4 && m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(true);
                                }
                            }
                        });
                    }
                });
                XRayModule.m_Instance.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent ce) {
                        if(m_ScrollerContainer != null) {
                            if(!m_ScrollerContainer.isShowing()) {
                                if(m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(false);
                                }
                            } else if(mode == 4 && m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        }
                    }

                    @Override
                    public void componentHidden(ComponentEvent ce) {
                        if(m_ScrollerContainer != null) {
                            if(!m_ScrollerContainer.isShowing()) {
                                if(m_CarouselScrollBar != null) {
                                    m_CarouselScrollBar.setVisible(false);
                                }
                            } else if(mode == 4 && m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        }
                    }
                });
                m_ScrollerContainer.addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentShown(ComponentEvent ce) {
                        if(mode == 4) {
                            if(m_CarouselScrollBar != null) {
                                m_CarouselScrollBar.setVisible(true);
                            }
                        } else if(m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }

                    @Override
                    public void componentHidden(ComponentEvent ce) {
                        if(m_CarouselScrollBar != null) {
                            m_CarouselScrollBar.setVisible(false);
                        }
                    }
                });
                // scrolling the bar starts the carousel scroller thread towards the new value
                m_CarouselScrollBar.addAdjustmentListener(new AdjustmentListener() {
                    public void adjustmentValueChanged(AdjustmentEvent ae) {
                        int v = m_CarouselScrollBar.getValue();
                        if(v == curCarouselImage) {
                            return;
                        }
                        // The index is set one short of the target, so startScrollerThread's
                        // single step lands on it: dragging from 2 to 6 sets 5, and the step makes
                        // it 6. Clearing the thread reference skips the wait for the running
                        // animation.
                        int r = v - curCarouselImage;
                        curCarouselImage = (r > 0 ? v - 1 : v + 1);
                        if(scrollerthread != null) {
                            try {
                                scrollerthread.interrupt();
                            } catch(Throwable ex) {}
                            scrollerthread = null;
                        }
                        startScrollerThread(r);
                    }
                });
            } else if(m_ScrollerContainer.isShowing() && m_CarouselScrollBar != null) {
                // reposition existing scroll-bar and update its range
                Point pos = m_ScrollerContainer.getLocationOnScreen();
                Point mfpos = m_App.getMainFrame().getLocationOnScreen();
                Insets mfinsets = m_App.getMainFrame().getInsets();
                m_CarouselScrollBar.setLocation(pos.x - mfpos.x - mfinsets.left,
                        pos.y - mfpos.y + m_ScrollerContainer.getHeight() - 15 - mfinsets.top);
                m_CarouselScrollBar.setSize(new Dimension(extentSize.width, 15));
                // Later carousel layouts only move the bar and update its range, without marking
                // it as adjusting.
                m_CarouselScrollBar.getModel().setRangeProperties(curCarouselImage, 1, 0, piccount, false);
            }
            if(isShowing() && m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(true);
            }
        } else {
            // Other modes hide the bar and restore the grey horizontal scroll bar.
            if(m_CarouselScrollBar != null) {
                m_CarouselScrollBar.setVisible(false);
            }
            m_ImagePanelScroll.getHorizontalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.FALSE);
            m_ImagePanelScroll.getHorizontalScrollBar().setBackground(Color.GRAY);
        }
        m_ImagePanelScroll.revalidate();
        m_ImagePanelScroll.invalidate();
        m_ImagePanelScroll.validate();
        
        int neededh;
        int neededw;
        int w = extentSize.width;
        // Example: a 1000 px width with 216 px thumbnails, 31 px gaps and 20 px margins gives
        // (1000 - 40 + 31) / 247 = 4 per row, and 4 thumbnails need 957 of the 960 px.
        int maxperline = ((w-(thumbedgedist*2) + thumbdist) / (thumbwidth+thumbdist)); //how many images fit into a line
        if(maxperline < 1) maxperline = 1;
        
        if(mode == 0) { //single image selected => full size of parent panel to make sure image will not be scrolled
            m_ImagePanelScroll.setToolTipText(null);
            // Mode 0 just fills the available area; paint places the overview boxes itself.
            largesize = extentSize;
            setPreferredSize(largesize);
            revalidate();
            inSetMode = false;
            return;
        }
        
        ///////////////////// IMAGE OVERVIEW MODE(S) /////////////////////////////////////////////////
        
        neededh = 0;
        neededw = 0;
        // Row pitch: thumbnail, gap and the caption strip, chosen by the same rule as paint and
        // the click handler.
        int recheight = thumbheight+thumbdist;
        if(showComment && (showImageDate || showUpdateDate)) recheight += thumbdesc;
        if(showComment && !showImageDate && !showUpdateDate) recheight += thumbdesc / 2;
        if(!showComment && (showImageDate || showUpdateDate)) recheight += thumbdesc / 2;
        for(int cat = 0; cat < maxcats; cat++) {
            if(intramode || mode < 2 || cat == currentcat) {  //category modes lay out only the current category
                
                if(pics == null || pics[cat] == null) continue;
                int piccount = pics[cat].size();
                if(piccount < 1) {
                    continue;
                }
                // Mode 1 and intramode reserve a heading of 40 or 100 px above each category, the
                // offset that the wheel handler and the hit tests subtract again.
                if(mode == 1 || intramode) neededh += (showSmallHeadings ? 40 : 100); //top header
                // Single-category modes start with a margin on both axes.
                if(mode >= 2 && !intramode) {
                    neededh += thumbedgedist;
                    neededw += thumbedgedist;
                }
                // if there are so little items that they can be vertically positioned centered
                int preneeded = neededh;
                // A film strip shorter than the viewport is centred: with a 600 px viewport and a
                // 500 px row, the row starts (600 - 520) / 2 = 40 px lower.
                if(mode == 3 && extentSize.height > thumbedgedist+recheight) {
                    preneeded += (extentSize.height - (thumbedgedist+recheight)) / 2;
                }
                boolean expanded = true;
                if(mode == 1 || (mode == 2 && intramode)) {
                    expanded = expandedcats[cat];
                }
                // Film strip, carousel, a category that fits one row and a collapsed category take
                // one row at most. largesize grows to the needed size but never drops below the
                // viewport.
                if(mode == 3 || mode == 4 || piccount <= maxperline || (!expanded)) {
                    if(expanded) {
                        neededh += recheight;
                        if(mode == 3) neededw += (thumbwidth+thumbdist) * piccount;
                        if(mode == 4) neededw += (thumbwidth+thumbdist) * piccount;
                    }
                    largesize = extentSize;
                    if(neededh > largesize.height) largesize.height = neededh;
                    if(neededw > largesize.width) largesize.width = neededw;
                } else {
                    // Rows are rounded up: 10 images at 4 per row need 3 rows.
                    int lines = piccount / maxperline; //count of lines
                    if(lines*maxperline < piccount) lines++;
                    neededh += lines*recheight;
                    largesize = new Dimension(w, neededh);
                    if(largesize.width < extentSize.width) largesize.width = extentSize.width;
                    if(largesize.height < extentSize.height) largesize.height = extentSize.height;
                }
                imagerects[cat] = new Rectangle[piccount];
                int x = thumbedgedist;
                int y = preneeded;
                // j counts the column; after column maxperline - 1 the next image starts a new
                // row. A collapsed category still gets rectangles, all sharing one y, of which
                // headings and hit tests use only the first.
                for(int i = 0, j = 0; i < piccount; i++, j++) {
                    Rectangle imagerec;
                    imagerec = new Rectangle(x, y, thumbwidth, thumbheight);
                    if(mode == 3 || mode == 4 || j < maxperline-1) { //horizontal display for carousel & film-strip
                        x += thumbwidth+thumbdist;
                    } else {
                        x = thumbedgedist;
                        j = -1;
                        if(expanded) y += recheight;
                    }
                    imagerects[cat][i] = imagerec;

                    if(mode >= 2 && !intramode) {
                        // Without a stored position, the view is scrolled to the image at the
                        // category cursor, deferred until the scroll bar exists.
                        if(storedPosition == null && i == catcurs[currentcat]) { //scroll to current picture
                            final int scrtoy = imagerec.y - thumbedgedist;
                            SwingUtilities.invokeLater(new Runnable() { //later, as the scrollbar has to be created before setting the position
                                public void run() {
                                    m_ImagePanelScroll.getViewport().setViewPosition(new Point(0, scrtoy)); 
                                    revalidate();
                                }
                            });
                        }
                    }
                }
                // Categories are separated by 2 px, or pulled 2 px together with small headings.
                if(mode == 1 || intramode) neededh += (showSmallHeadings ? -2 : catdist);
            }
        }
        if(largesize == null) largesize = extentSize; //at least fill all available
        
        if(mode == 2) {
            largesize.height -= 2; //remove 2 pixels that otherwise can make vertical scroll-bar become visible without reason
        }
        // The view size is set directly as well, so the viewport takes the new size before the
        // next layout pass.
        setPreferredSize(largesize);
        if(m_ImagePanelScroll != null) {
            if(m_ImagePanelScroll.getViewport() != null) {
                m_ImagePanelScroll.getViewport().setViewSize(largesize);
            }
            m_ImagePanelScroll.revalidate();
        }
        
        
        // The carousel is painted once into scrb, and prerend tells paint that it is drawing into
        // that buffer. The buffer is recreated only when the laid-out size changes; it can be
        // created only once the panel is displayable.
        if(mode == 4 && isDisplayable()) {
            // pre-render the carousel into its buffer
            if(scrb == null || scrb.getWidth() != (int)largesize.getWidth() || scrb.getHeight() != (int)largesize.getHeight()) {
                scrb = (BufferedImage)createImage((int)largesize.getWidth(), (int)largesize.getHeight());
            }
            Graphics g = scrb.getGraphics();
            g.setClip(0, 0, (int)largesize.getWidth(), (int)largesize.getHeight());
            prerend = true; //marks pre-rendering for paint
            paint(g);
            prerend = false;
            g.dispose();

            m_IntraNavigatorPanel.setBackground(Color.BLACK); //correct also intra-navigator's area
            m_IntraNavigatorPanel.getParent().setBackground(Color.BLACK);
        } else {
            m_IntraNavigatorPanel.setBackground(this.getBackground());
            m_IntraNavigatorPanel.getParent().setBackground(this.getBackground());
        }
        
        repaint();

        // A position stored by onDoubleClick is restored once and then cleared.
        if(storedPosition != null) {
            m_ImagePanelScroll.getViewport().setViewPosition(storedPosition);
            storedPosition = null;
        }
        
        inSetMode = false;
    }
    


  

  
  /**
   * Returns a fixed 20 px per scroll unit.
   */
  public int getScrollableUnitIncrement(Rectangle visibleRect,
                                        int orientation,
                                        int direction) {

return 20;


  }


  /**
   * Evaluated once at construction from the initial sizes: 152 + 31 + 36 = 219.
   */
  int maxUnitIncrement = thumbheight + thumbdist + thumbdesc;

  /**
   * Before the first layout a nominal 999x999 is reported; afterwards, the size computed by
   * setMode.
   */
  public Dimension getPreferredSize()
{
  if (largesize == null)
    return new Dimension(999, 999);
  else
    return largesize;
}

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }



  /**
   * Neither axis stretches to the viewport, so content wider or taller than the viewport stays
   * scrollable.
   */
  public boolean getScrollableTracksViewportWidth() {
    return false;
  }


  public boolean getScrollableTracksViewportHeight() {
    return false;
  }


  /**
   * Half of the minimum height passed to the constructor.
   */
  public int getScrollableBlockIncrement(Rectangle visibleRect,
                                         int orientation,
                                         int direction) {
    return m_MinimumSize.height / 2;
  }



  /**
   * Rebuilds the category lists from the new context and reapplies the active date filter. Without
   * a filter, no layout is done here and it is left to a later setMode call.
   */
  public void setImages(ImgContext imgContext) {
    this.m_ImgContext = imgContext;
    createImageLists();

    if (m_DateFilter != null)
      filterImages(m_DateFilter);

  }




  /**
   * Fills each category from the context by image type: types 1, 5, 3, 7, 2 and 4 go to the pan,
   * cbct, intra, other, ceph and photo lists.
   */
  private void createImageLists() {
    panImages = new ArrayList<CDecodedImage> ();
    panImages.addAll(m_ImgContext.getImages(1));


    // Type-1 and type-5 images are grouped into stacks by the parent's helpers. The shown list is
    // then replaced by the one getListWithOnlyStackMiddle derives from the stacks, while the
    // stacks are kept for opening.
    panImagesStacked = new ArrayList<Object>();
    ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
    ImgOverviewPanel2.stackSmartPanImages(panImages, panImagesStacked);
    ImgOverviewPanel2.getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);
    panImages = panImagesOnlyStackMiddle;
    
    cbctImages = new ArrayList<CDecodedImage> ();
    cbctImages.addAll(m_ImgContext.getImages(5));
    m_cbctImagesStacked = new ArrayList<Object>();
    ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
    ImgOverviewPanel2.stackReslicerSlices(cbctImages, m_cbctImagesStacked);
    ImgOverviewPanel2.getListWithOnlyStackMiddle(m_cbctImagesStacked, cbctImagesOnlyStackMiddle);
    cbctImages = cbctImagesOnlyStackMiddle;

    intraImages = new ArrayList<CDecodedImage> ();
    intraImages.addAll(m_ImgContext.getImages(3));


    otherImages = new ArrayList<CDecodedImage>();
    otherImages.addAll(m_ImgContext.getImages(7));

    cephImages = new ArrayList<CDecodedImage> ();
    cephImages.addAll(m_ImgContext.getImages(2));
    photoImages = new ArrayList<CDecodedImage>() ;
    photoImages.addAll(m_ImgContext.getImages(4));

    // The sub-list of other images is a copy, so filterImages removes entries from it separately.
    if (otherImages != null)
      intraOtherImages = (ArrayList<CDecodedImage> )otherImages.clone();
    else
      intraOtherImages = new ArrayList<CDecodedImage>();

    intraPeriapicalImages = new ArrayList<CDecodedImage>();
    intraBitewingImages = new ArrayList<CDecodedImage>();

    // Placement 3 goes to intraBitewingImages and every other placement to intraPeriapicalImages.
    // This runs before the other images are appended below, so among the sub-lists they appear
    // only in intraOtherImages.
    if (intraImages != null) {
      for (CDecodedImage cdi: intraImages) {
        if (cdi.getCImage().getImagePlacement()==3)
          intraBitewingImages.add(cdi);
        else
          intraPeriapicalImages.add(cdi);
      }
    }


    // Category 4 therefore holds the intraoral images followed by the other images.
    if (intraImages != null && otherImages != null)
      intraImages.addAll(otherImages);



    // pick the first category that has images
    if (currentcat == -1) {

      // Only when no category is chosen yet (after construction or reset) is the first non-empty
      // one in index order taken; if all are empty it stays -1.
      if (!panImages.isEmpty())
        currentcat = 0;
      else if (!cbctImages.isEmpty())
        currentcat = 1;
      else if (!cephImages.isEmpty())
        currentcat = 2;
      else if (!photoImages.isEmpty())
        currentcat = 3;
      else if (!intraImages.isEmpty())
        currentcat = 4;
    }

  }


  /**
   * Replaces the intraoral category with the navigator's selection and lays out again. The
   * other-image lists are emptied, so the first intraoral sub-list becomes empty.
   */
  public void updateIntraNavigatorSelection(LinkedList<CDecodedImage> intraSel) {

    intraImages = new ArrayList<CDecodedImage>();
    intraImages.addAll(intraSel);
    intraPeriapicalImages = new ArrayList<CDecodedImage>();
    intraBitewingImages = new ArrayList<CDecodedImage>();
    otherImages = new ArrayList<CDecodedImage>();
    intraOtherImages = new ArrayList<CDecodedImage>();

    if (intraImages != null) {
    for (CDecodedImage cdi: intraImages) {
      if (cdi.getCImage().getImagePlacement()==3)
        intraBitewingImages.add(cdi);
      else
        intraPeriapicalImages.add(cdi);
    }
    }


    setMode(mode);
  }



  /**
   * Rebuilds all lists from the context and keeps only images whose exposure date is in okdates;
   * an empty okdates removes every image. The filter is stored last, so setImages applies it again
   * to later contexts.
   */
  public void filterImages(LinkedList<Integer> okdates) {

    createImageLists();
    // Category 4 and its sub-lists are separate lists, so each is filtered on its own.
    ArrayList<CDecodedImage>[] pics = new ArrayList[] {panImages, cbctImages, cephImages, photoImages,
                                      intraImages, intraOtherImages, intraPeriapicalImages, intraBitewingImages};

    for (int i = 0; i < pics.length; i++) {

      // Matches are collected first and removed after the loop, because removing from a list
      // inside its for-each loop throws ConcurrentModificationException.
      ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();

      if (pics[i] != null && !pics[i].isEmpty()) {
        for (CDecodedImage cdi: pics[i]) {
          Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
          if (!okdates.contains(cdidate))
            remove.add(cdi);
        }
        for (CDecodedImage cdi: remove) {
          pics[i].remove(cdi);
        }

      }
    }

    imagerects = new Rectangle[5][];
    setMode(mode);
    m_DateFilter = okdates;
  }











    // thumbnail cache






    @Override
    public void paint(Graphics g) {

        // Draws the current mode and relies on setMode having set largesize. With no images, only
        // the background is filled, black in the carousel.
        super.paint(g);

        Graphics2D g2 = (Graphics2D) g;

        int w = largesize.width;
        int h = largesize.height;

        if (m_ImgContext == null || m_ImgContext.getImageCount() == 0) {

            if (mode == 4) {
                g2.setColor(Color.BLACK);
                g2.fillRect(0, 0, getWidth(), getHeight());
            } else {
                g2.setColor(getBackground());
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            return;
        }

        if (mode == 4) {
            g2.setColor(Color.BLACK);
            // The fill extends 30 px below the content height.
            g2.fillRect(0, 0, w, h + 30);
        } else {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, w, h + 30);
        }

        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        getSize();

        ArrayList<CDecodedImage> pics[] = getPics();

        // Caption height under each thumbnail, by the same rule as in setMode and the click
        // handler.
        int thumbdescoff = 0;

        if (showComment && (showImageDate || showUpdateDate)) {
            thumbdescoff += thumbdesc;
        }

        if (showComment && !showImageDate && !showUpdateDate) {
            thumbdescoff += thumbdesc / 2;
        }

        if (!showComment && (showImageDate || showUpdateDate)) {
            thumbdescoff += thumbdesc / 2;
        }

        // carousel presentation
        if (!prerend && mode == 4) {

            // Without rectangles for the current category, the carousel draws nothing more but
            // still reports the paint as done.
            if (imagerects[currentcat] == null) {
                paintDone = true;
                return;
            }

            this.m_ImagePanelScroll.getViewport().getViewPosition();

            // The carousel is centred in the visible viewport, not in the whole content.
            int vw = this.m_ImagePanelScroll.getViewport().getExtentSize().width;
            int vh = this.m_ImagePanelScroll.getViewport().getExtentSize().height;

            // Two worker threads draw the side images in parallel; bfr holds one scratch image per
            // worker.
            int cpus = 2;

            if (bfr == null) {
                bfr = new BufferedImage[cpus];
            }


            // Use multiple threads for faster 3D calculations

            class Worker implements Runnable {

                /**
                 * Each worker gets its own Graphics copy and its own scratch buffer; the shared
                 * carouselrects is a Hashtable, whose methods are synchronized.
                 */
                int thumbdescoff, thread;
                Graphics g;
                int picstopaint[];
                int rendered = 0;

                public Worker(int ithread, int ipicstopaint[], Graphics ig, int ithumbdescoff) {
                    thumbdescoff = ithumbdescoff;
                    g = ig;
                    thread = ithread;
                    picstopaint = ipicstopaint;
                }

                @Override
                public void run() {

                    System.nanoTime();

                    try {

                        for (int image : picstopaint) {

                            if (imagerects != null && imagerects[currentcat] != null) {

                                if (image >= 0 && image < imagerects[currentcat].length) {

                                    // The source area is widened by 8 px on each side and by the
                                    // caption height, so the frame and the captions in scrb are
                                    // copied too.
                                    Rectangle source = new Rectangle(imagerects[currentcat][image]);

                                    source.x -= 8;
                                    source.y -= 8; // make room for the shine
                                    source.width += 16;
                                    source.height += 16 + thumbdescoff; // this is needed for the shine...

                                    int dist = image - curCarouselImage;

                                    int xpos = vw / 2 + (source.width + thumbdist) * dist;
                                    xpos -= source.width / 2;

                                    // Bending scales with thumbnail size: divisor is 5% of the
                                    // source height.
                                    double divisor = source.getHeight() * 0.05;

                                    // Fractional distance from the centre, including the easing
                                    // offset: image 3 with centre 2 and jello 0.5 is 0.5 steps
                                    // away.
                                    double disttocur_ = (image - curCarouselImage - jello);
                                    double disttocur = disttocur_;

                                    double threestep = 0.0;

                                    boolean negdist = false;

                                    if (disttocur < 0.0) {
                                        negdist = true;
                                    }

                                    // Within three steps, the distance d is pulled toward the
                                    // centre by d²/divisor + |d|/6/divisor. Example with divisor
                                    // 10: d = 1 becomes 1 - 0.1 - 0.017 = 0.883, so the image
                                    // centre lies 0.883 widths from the middle.
                                    if (disttocur < 3.0 && disttocur > -3.0) {

                                        // real 3D issues, simulate a spiral (xpos)

                                        // these are always positive
                                        double dddisttocur = disttocur / 6.0 / divisor;
                                        if (dddisttocur < 0.0) {
                                            dddisttocur = -dddisttocur;
                                        }

                                        double ddisttocur = (disttocur * disttocur) / divisor;

                                        // pos if left, neg if right
                                        disttocur = (negdist) ? disttocur + ddisttocur + dddisttocur : disttocur - ddisttocur - dddisttocur;

                                        threestep = source.width * disttocur;

                                        xpos = (int) ((((double) vw / 2.0) + threestep) - (double) (source.width) / 2.0 + 0.5);

                                    } else {
                                        // less than -3 or more than 3 steps, linear method, jump to back

                                        // make space to the left, jumping!
                                        double diff = (negdist)
                                                ?
                                                (disttocur + 3.0)
                                                :
                                                (disttocur - 3.0) / 1.0;

                                        // these are always positive
                                        double dddisttocur = 0.5 / divisor;
                                        if (dddisttocur < 0.0) {
                                            dddisttocur = -dddisttocur;
                                        }

                                        // Beyond three steps the position is pinned to the
                                        // three-step value and shifted linearly by diff × height /
                                        // 2.5, while disttocur grows slightly, by diff × height /
                                        // 2000, to set size and tilt.
                                        double ddisttocur = (3.0 * 3.0) / divisor;

                                        // pos if left, neg if right
                                        disttocur = (negdist) ? -3.0 + ddisttocur + dddisttocur : 3.0 - ddisttocur - dddisttocur;

                                        threestep = source.width * disttocur;

                                        // this is used to produce dist, the real position, to determine the size of the image
                                        disttocur += (diff * (source.height / 2000.0));

                                        // finally linear step and jump to back
                                        xpos = (int) ((((double) vw / 2.0) + threestep + ((diff * source.height) / 2.5)) - (double) (source.width) / 2.0 + 0.5);
                                    }

                                    // only images that are inside the visible width
                                    if (xpos + source.width >= 0 && xpos <= vw) {

                                        // The scratch image is 1.5 times the source height to make
                                        // room for the reflection, and it is reallocated only when
                                        // the size changes.
                                        if (bfr[thread] == null || bfr[thread].getWidth() != source.width || bfr[thread].getHeight() != source.height * 3 / 2) {
                                            bfr[thread] = new BufferedImage(source.width, source.height * 3 / 2, BufferedImage.TYPE_INT_ARGB);
                                        }

                                        // Pixels are read from scrb and written to the scratch
                                        // image as raw ARGB ints.
                                        int[] sdata = ((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
                                        int[] ddata = ((DataBufferInt) bfr[thread].getRaster().getDataBuffer()).getData();

                                        int source_offs0, source_offs1, other_offs, sw = source.width, sh = source.height;
                                        int val, val1;

                                        double dy, ystep, xwidth, startyheight, stopyheight, curyheight, ydecreasestep, tilt;

                                        int bw = scrb.getWidth();

                                        xwidth = sw;
                                        startyheight = sh;

                                        // Tilt is the distance from the centre capped at 3. The
                                        // far edge of a tilted image is 10 px shorter per unit of
                                        // tilt, so tilt 1 with sh 216 tapers to 206.
                                        tilt = (disttocur < 0.0) ? -disttocur : disttocur;
                                        if (tilt > 3) {
                                            tilt = 3;
                                        }

                                        stopyheight = sh - tilt * 10;

                                        ydecreasestep = (startyheight - stopyheight) / xwidth;

                                        curyheight = startyheight;

                                        // Images right of the centre, and the centre after a
                                        // forward step, taper the other way.
                                        boolean reverse = false;

                                        if (dist > 0) {
                                            reverse = true;
                                        }

                                        if (dist == 0 && cardir) {
                                            reverse = true;
                                        }

                                        if (reverse) {
                                            curyheight = stopyheight;
                                            ydecreasestep = -ydecreasestep;
                                        }

                                        // Opacity falls with tilt as 1.2 - 0.2 × tilt, capped at
                                        // 1, so tilt 2 gives 0.8 and tilt 3 gives 0.6.
                                        double opa = 1.0;

                                        if (tilt > 0.1) {
                                            opa = 1.2 - tilt * 0.2;
                                            if (opa < 0.0) {
                                                continue;
                                            }
                                            if (opa > 1.0) {
                                                opa = 1.0;
                                            }
                                        }

                                        double dopa, ropa, red, green, blue, rd, ord, topa;

                                        // Reflection brightness starts at this value, which the
                                        // floor keeps at 0.5.
                                        topa = opa - 0.5;
                                        if (topa < 0.5) {
                                            topa = 0.5;
                                        }

                                        // Each column is resampled to curyheight rows anchored at
                                        // the bottom row sh. Source rows are stepped by sh /
                                        // curyheight going up, while the copy is written upward
                                        // from row sh and the reflection downward from row sh + 1.
                                        for (int x = 0; x < sw; x++) {

                                            ystep = (double) sh / curyheight;

                                            dopa = topa;

                                            dy = sh;

                                            int desy = sh;

                                            int mdesy = (int) (dy + 1.5);

                                            int sourcexx = source.x + x;

                                            while (dy >= 0) {

                                                int y = (int) dy;

                                                // Each output pixel mixes source rows y and y - 1:
                                                // for dy = 10.3, row 10 weighs 0.3 and row 9 weighs
                                                // 0.7.
                                                rd = (dy - y);
                                                ord = (1.0 - rd);

                                                // Below full opacity both weights shrink, darkening
                                                // the pixel toward black while it stays opaque;
                                                // opacity 0.8 turns 255 into 204.
                                                if (opa < 1.0) {
                                                    rd = rd * opa;
                                                    ord = ord * opa;
                                                }

                                                source_offs0 = bw * (source.y + y);

                                                source_offs0 += sourcexx;

                                                val = sdata[source_offs0];

                                                source_offs1 = source_offs0 - bw;

                                                val1 = sdata[source_offs1];

                                                red = (rd * ((val & 0x00FF0000) >> 16)) + (ord * ((val1 & 0x00FF0000) >> 16));
                                                green = (rd * ((val & 0x0000FF00) >> 8)) + (ord * ((val1 & 0x0000FF00) >> 8));
                                                blue = (rd * ((val & 0x000000FF) >> 0)) + (ord * ((val1 & 0x000000FF) >> 0));

                                                source_offs0 = desy * sw + x;

                                                if (source_offs0 >= 0 && source_offs0 < ddata.length) {
                                                    ddata[source_offs0] = 0xFF000000 | (((int) red) << 16) | (((int) green) << 8) | ((int) blue);
                                                }

                                                // The reflection repeats the pixel scaled by dopa,
                                                // which drops by 0.004 per row, so it fades out
                                                // after 125 rows. Pixels that fall outside the
                                                // scratch image are skipped.
                                                if (dopa > 0) {

                                                    ropa = dopa * red;
                                                    red = ropa;

                                                    ropa = dopa * green;
                                                    green = ropa;

                                                    ropa = dopa * blue;
                                                    blue = ropa;

                                                    dopa -= 0.004;

                                                    // mirror position
                                                    other_offs = mdesy * sw + x;
                                                    if (other_offs >= 0 && other_offs < ddata.length) {
                                                        ddata[other_offs] = 0xFF000000 | (((int) red) << 16) | (((int) green) << 8) | ((int) blue);
                                                    }
                                                }

                                                dy = dy - ystep;
                                                desy--;
                                                mdesy++;
                                            }

                                            // clear the rest!
                                            while (desy >= 0) {

                                                // Rows above the squeezed column are made
                                                // transparent, so the reused scratch image keeps
                                                // nothing of the previous image drawn into it.
                                                source_offs0 = desy * sw + x;

                                                if (source_offs0 >= 0 && source_offs0 < ddata.length) {
                                                    ddata[source_offs0] = 0 << 24 | 0;
                                                }

                                                desy--;
                                            }

                                            // curyheight changes by a fixed amount per column,
                                            // which produces the linear taper.
                                            curyheight -= ydecreasestep;
                                        }

                                        // paint the image
                                        int drawwidth = source.width - (int) (tilt * 40);
                                        if (drawwidth < 40) {
                                            drawwidth = 40;
                                        }

                                        int drawxoff = (source.width - drawwidth) / 2;

                                        int drawheight = source.height * 3 / 2 - (int) (tilt * 40);
                                        if (drawheight < 60) {
                                            drawheight = 60;
                                        }

                                        int drawyoff = (source.height * 3 / 2 - drawheight) / 6;

                                        // set rect in carousel!
                                        Rectangle car = new Rectangle();

                                        car.x = xpos + drawxoff;
                                        // Vertically the image is centred on the viewport, moved
                                        // down by a sixth of the height lost to tilt.
                                        car.y = vh / 2 - source.height / 2 + drawyoff;
                                        car.width = drawwidth;
                                        car.height = drawheight;

                                        // The drawn rectangle is recorded for the click handler.
                                        carouselrects.put(image, car);

                                        Composite old = ((Graphics2D) g).getComposite();

                                        // Beyond four steps, images fade with alpha = 1 - (|d| -
                                        // 4) / 8, so 6 steps give 0.75; images beyond about 11.6
                                        // steps are not drawn.
                                        if (disttocur_ < -4.0 || disttocur_ > 4.0) {
                                            float fdist = (float) (disttocur_);
                                            if (fdist < 0) {
                                                fdist = -fdist;
                                            }
                                            float alpha = 1 - (fdist - 4.0f) / 8.0f;
                                            if (alpha < 0.05) {
                                                // do not paint!
                                                continue;
                                            }
                                            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                                        }

                                        g.drawImage(bfr[thread], car.x, car.y, car.width, car.height, null);

                                        rendered++;

                                        ((Graphics2D) g).setComposite(old);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        // An exception in a worker is printed and ends only that worker's list.
                        e.printStackTrace(System.out);

                    }


                }
            }

            Worker workers[] = new Worker[cpus];
            Thread threads[] = new Thread[cpus];
            Worker currw;
            Thread currt;

            int npics = imagerects[currentcat].length;

            /**
             * Let's split the work by npics and cpu count
             *
             * Image 0 is first
             */
            int start = 0;

            // Rebuilt in each frame, so only images drawn now can be clicked.
            carouselrects = new Hashtable<Integer, Rectangle>();

            Rectangle source = new Rectangle(imagerects[currentcat][0]);

            // this is the virtual view area, width of the panel visible area divided by width of a thumb = the half thumb count
            int fitsinview = vw / source.width / 2 + 6;

            int perthread = fitsinview;
            int stop = npics;

            int[] imagestopaint, picstopaint;

            int count;

            if (stop >= start) {

                for (int i = 0; i < cpus; i++) {

                    imagestopaint = new int[stop - start];

                    count = 0;

                    // Worker 0 takes the images left of the centre in ascending order, and start
                    // ends at the centre index.
                    if (i == 0) {

                        // paint the items before the current one
                        for (int pic = start; pic < stop; pic++) {

                            if (pic < this.curCarouselImage) {

                                if (pic != this.curCarouselImage) {
                                    imagestopaint[count] = pic;
                                    count++;
                                    start++;
                                }
                            } else {
                                break;
                            }
                        }
                    } else {

                        // paint rest of the items

                        for (int pic = stop - 1; pic >= start; pic--) {

                            // Worker 1 takes the images right of the centre, from the far end
                            // inward, so on each side nearer images are drawn over farther ones.
                            if (pic > this.curCarouselImage) {

                                if (pic != this.curCarouselImage) {
                                    imagestopaint[count] = pic;
                                    count++;
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // copy only the used entries
                    picstopaint = new int[count];

                    for (int pic = 0; pic < count; pic++) {
                        picstopaint[pic] = imagestopaint[pic];
                    }

                    workers[i] = new Worker(i, picstopaint, g.create(), thumbdescoff);
                    threads[i] = new Thread(workers[i]);

                    threads[i].start();

                    stop = start + perthread;

                    // With two workers, the second one's range always reaches the list end.
                    if (i == cpus - 2 && stop < npics) {
                        stop = npics;
                    }
                }

                try {

                    // Both side workers must finish before the centre image is drawn, so it ends
                    // up on top. It reuses scratch buffer 0, which is free once the workers are
                    // joined.
                    for (int i = 0; i < cpus; i++) {
                        threads[i].join();
                    }

                    // lastly paint the current carousel item!!

                    imagestopaint = new int[1];
                    imagestopaint[0] = this.curCarouselImage;

                    currw = new Worker(0, imagestopaint, g.create(), thumbdescoff);
                    currt = new Thread(currw);

                    currt.start();
                    currt.join();

                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }

            paintDone = true;

            return;
        }

        /**
         * STARTPAGE ONLY!
         */
        if (mode == 0) {

            // calculate width, height and offsets in case many cats visible...
            int visibleCats = 0;

            // Each set bit of ShowCats adds one visible box.
            if ((m_Parent.m_ShowCats & 1) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 2) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 4) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 8) > 0) {
                visibleCats++;
            }
            if ((m_Parent.m_ShowCats & 16) > 0) {
                visibleCats++;
            }

            // The box size assumes five boxes, so it does not change with the visible count, and
            // it is capped by the height; xoff then centres the visible boxes. Example: width
            // 1240, gap 40 and three 200 px boxes give (1240 - 80 - 680) / 2 + 40 = 280.
            int cd = (m_Parent.m_isDR) ? 20 : 40;

            int cw = (w - (6 * cd)) / 5; // 5 cats max
            if (cw > h - cd * 2) {
                cw = h - cd * 2;
            }

            int xoff = (w - 2 * cd - (cw * visibleCats + (visibleCats - 1) * cd)) / 2 + cd;

            // The boxes sit 20 px above the vertical centre, leaving room for the labels below.
            int yoff = ((h - cw) / 2) - 20;

            Rectangle selRec = null;

            int visibleCount = -1;

            for (int i = 0; i < 5; i++) {

                // Hidden categories have their catrects entry and hover state cleared here.
                if ((m_Parent.m_ShowCats & (1 << i)) == 0) {
                    catrects[i] = null;
                    hasmouse[i] = false;
                    continue;
                }

                visibleCount++;

                // The hit box is the square itself; inner is 6 px larger on every side and holds
                // the image column.
                catrects[i] = new Rectangle(xoff + visibleCount * cw + visibleCount * cd, yoff, cw, cw);

                Rectangle inner = new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 6, yoff - 6, cw + 12, cw + 12);

                if (pics[i] == null || pics[i].isEmpty()) {
                    // just a rectangle...
                    g2.setColor(Color.BLACK);
                    g2.setStroke(new BasicStroke(5));
                    g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 4, yoff - 4, cw + 8, cw + 8, 30, 30);
                } else {

                    // make sure that current is not over the size of items in the list
                    if (catcurs[i] >= pics[i].size()) {
                        catcurs[i] = pics[i].size() - 1;
                    }

                    // make sure that previous is not over the size of items in the list
                    if (catcurspre[i] >= pics[i].size()) {
                        catcurspre[i] = pics[i].size() - 1;
                    }

                    // During a slide the column is centred on the previous cursor and shifted by
                    // jumpoffset.
                    int centerIndex = catcurscroll >= 0 && hasmouse[i] ? catcurspre[i] : catcurs[i];

                    BufferedImage bi = pics[i].get(centerIndex).getImageThumbnail();

                    if (bi == null) {
                        bi = pics[i].get(catcurs[i]).getDisplayImage(true);
                    }

                    if (bi != null) {

                        int jumpoffset = 0;

                        // One slide step moves a tenth of the row pitch: a 212 px inner box gives
                        // 22 px steps, so step 5 shifts by 110 px, upward when the cursor moves
                        // forward.
                        if (catcurscroll >= 0 && hasmouse[i]) {

                            // inner.height is the image height
                            int steph = (inner.height + 10) / 10;

                            if (catcurs[i] > catcurspre[i]) {
                                jumpoffset = -(steph * catcurscroll);
                            } else {
                                jumpoffset = (steph * catcurscroll);
                            }
                        }

                        if (hasmouse[i]) {
                        }

                        // All images of the category are stacked in a column with pitch
                        // inner.height + 10. Only those overlapping the panel's height are drawn,
                        // each dimmed by a half-transparent background overlay.
                        for (int cpic = 0; cpic < pics[i].size(); cpic++) {

                            int dist = cpic - centerIndex;

                            int pdist = (inner.height + 10) * dist;

                            // calculate y pos without the yoff!
                            if (inner.y + pdist + jumpoffset + inner.height >= 0 && inner.y + pdist + jumpoffset < h) {

                                bi = pics[i].get(cpic).getImageThumbnail();

                                if (bi == null) {
                                    bi = pics[i].get(cpic).getDisplayImage(true);
                                }

                                if (bi != null) {
                                    /**
                                     * Paint the rope image!
                                     */
                                    int pw = bi.getWidth();
                                    int ph = bi.getHeight();

                                    int sxoff = 0;
                                    int syoff = 0;
                                    int sw = pw;
                                    int sh = ph;

                                    if (pw <= ph) {
                                        sxoff = 0;
                                        sh = pw;
                                        syoff = (ph - pw) / 2;
                                    } else {
                                        syoff = 0;
                                        sw = ph;
                                        sxoff = (pw - ph) / 2;
                                    }

                                    // The centre-square crop is scaled into the inner box, as in
                                    // the heading icons.
                                    g2.drawImage(bi, inner.x, inner.y + pdist + jumpoffset, inner.x + inner.width + 1, inner.y + inner.height + 1 + pdist + jumpoffset, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                    drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd, yoff + pdist + jumpoffset, cw + 20, cw + 20), g2, pics[i].get(cpic));

                                    // draw the background rounded box
                                    g2.setColor(getBackground());
                                    g2.setStroke(new BasicStroke(8));
                                    g2.drawRoundRect(inner.x - 3, inner.y + pdist - 3 + jumpoffset, inner.width + 1 + 5, inner.height + 1 + 5, 34, 34);

                                    Color bg = getBackground();
                                    Color fade = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 128);

                                    g2.setColor(fade);
                                    g2.fillRoundRect(inner.x - 3, inner.y + pdist - 3 + jumpoffset, inner.width + 1 + 5, inner.height + 1 + 5, 34, 34);
                                }
                            }
                        }

                        /**
                         * Now paint the upper and lower gradient...
                         */
                        Color bg = getBackground();
                        // Gradients fade the column into the background at the top and bottom of
                        // the panel.
                        Color fade = new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 0);

                        GradientPaint gp = new GradientPaint(0f, 0f, bg, 0f, inner.height / 2, fade);
                        Paint oldp = g2.getPaint();

                        g2.setPaint(gp);
                        g2.fillRect(inner.x, 0, inner.width, inner.height / 2);

                        gp = new GradientPaint(0f, h, bg, 0f, h - inner.height / 2, fade);
                        g2.setPaint(gp);
                        g2.fillRect(inner.x, h - inner.height / 2, inner.width, inner.height / 2 + 2);

                        g2.setPaint(oldp);

                        // The centre image is drawn again without dimming.
                        bi = pics[i].get(centerIndex).getImageThumbnail();

                        if (bi == null) {

                            bi = pics[i].get(centerIndex).getDisplayImage(true);
                        }

                        if (bi != null) {
                            /**
                             * Paint the center image!
                             */
                            int pw = bi.getWidth();
                            int ph = bi.getHeight();

                            int sxoff = 0;
                            int syoff = 0;
                            int sw = pw;
                            int sh = ph;

                            if (pw <= ph) {
                                sxoff = 0;
                                sh = pw;
                                syoff = (ph - pw) / 2;
                            } else {
                                syoff = 0;
                                sw = ph;
                                sxoff = (pw - ph) / 2;
                            }

                            g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1, sxoff, syoff, sxoff + sw, syoff + sh, null);

                            drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(centerIndex));

                            // During the slide, the target image is blended over the centre with
                            // alpha 0.1 × step, e.g. 0.5 at step 5.
                            if (catcurscroll > 0 && hasmouse[i]) {

                                // paint the currently selected image on top of this
                                Composite oldc = g2.getComposite();

                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f * catcurscroll));

                                bi = pics[i].get(catcurs[i]).getImageThumbnail();

                                if (bi == null) {
                                    bi = pics[i].get(catcurs[i]).getDisplayImage(true);
                                }

                                if (bi != null) {
                                    /**
                                     * Paint the center image!
                                     */
                                    pw = bi.getWidth();
                                    ph = bi.getHeight();

                                    sxoff = 0;
                                    syoff = 0;
                                    sw = pw;
                                    sh = ph;

                                    if (pw <= ph) {
                                        sxoff = 0;
                                        sh = pw;
                                        syoff = (ph - pw) / 2;
                                    } else {
                                        syoff = 0;
                                        sw = ph;
                                        sxoff = (pw - ph) / 2;
                                    }

                                    g2.drawImage(bi, inner.x, inner.y, inner.x + inner.width + 1, inner.y + inner.height + 1, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                    drawPatches(new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10 + 10, yoff - 10 + 10, cw + 20, cw + 20), g2, pics[i].get(catcurs[i]));
                                }

                                g2.setComposite(oldc);
                            }
                        }

                        // draw the frame!
                        if (hasmouse[i]) {
                            g2.setColor(getBackground());
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20, 34, 34);
                            // The hovered box's frame is highlighted after the loop, so no later
                            // box paints over it.
                            selRec = new Rectangle(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20);
                        } else {
                            g2.setColor(getBackground());
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 10, yoff - 10, cw + 20, cw + 20, 34, 34);
                        }

                        g2.setStroke(new BasicStroke(3));

                        GradientPaint gp1 = new GradientPaint(xoff + visibleCount * cw + visibleCount * cd, yoff, new Color(255, 255, 255, 64), xoff + visibleCount * cw + visibleCount * cd, yoff + cw / 2, new Color(0, 0, 0, 64));
                        Paint oldp1 = g2.getPaint();

                        g2.setPaint(gp1);
                        g2.drawRoundRect(xoff + visibleCount * cw + visibleCount * cd - 6, yoff - 6, cw + 12, cw + 12, 30, 30);

                        g2.setPaint(oldp1);
                    }

                }

                // the label - calculate size...
                g2.setColor(new Color(0, 0, 0, 64));
                // Label area under the box: the name with a 1 px shadow, then either the no-images
                // text, or the image count on the right and the date range on the left.
                g2.fillRoundRect(inner.x, inner.y + inner.height + 6 + 5, inner.width + 1, 38, 28, 28);

                g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));
                int fw = g2.getFontMetrics().stringWidth(catnames[i]);

                g2.setColor(Color.BLACK);
                g2.drawString(catnames[i], xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2 + 1, yoff + cw + 31 + 1);
                g2.setColor(Color.WHITE);
                g2.drawString(catnames[i], xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2, yoff + cw + 31);

                g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                g2.setColor(Color.LIGHT_GRAY);
                if (empties[i]) {
                    String noi = ResImg.L_BROWSER_NO_IMAGES;

                    fw = g2.getFontMetrics().stringWidth(noi);
                    g2.drawString(noi, xoff + visibleCount * cw + visibleCount * cd + (cw - fw) / 2, yoff + cw + 50);
                } else {
                    String nums = "" + pics[i].size();
                    fw = g2.getFontMetrics().stringWidth(nums);
                    g2.drawString(nums, xoff + visibleCount * cw + visibleCount * cd + cw - fw - 10, yoff + cw + 50);

                    if (minmaxdates[i] != null) {

                        int fw2 = g2.getFontMetrics().stringWidth(minmaxdates[i]);

                        // The full range is drawn only with 24 px to spare; otherwise only the
                        // text before its first "-" is drawn.
                        if (fw2 + fw + 24 < cw) {
                            g2.drawString(minmaxdates[i], xoff + visibleCount * cw + visibleCount * cd + 10, yoff + cw + 50);
                        } else {
                            String[] stripped = minmaxdates[i].split("-");
                            g2.drawString(stripped[0], xoff + visibleCount * cw + visibleCount * cd + 10, yoff + cw + 50);
                        }
                    }
                }

            }

            if (selRec != null) {
                g2.setColor(new Color(196, 207, 230));
                g2.setStroke(new BasicStroke(5));
                g2.drawRoundRect(selRec.x, selRec.y, selRec.width, selRec.height, 34, 34);
            }

        }

        // Modes 1 to 4 draw headings and thumbnails from imagerects; in the carousel this runs
        // only while prerendering into scrb.
        if (mode >= 1) {

            for (int cat = 0; cat < maxcats; cat++) {

                if (!intramode && mode >= 2 && cat != currentcat) {
                    continue;
                }

                if (pics[cat].isEmpty() || imagerects[cat] == null) {
                    continue;
                }

                boolean expanded = true;

                if (mode == 1 || (mode == 2 && intramode)) {
                    expanded = expandedcats[cat];
                }

                // paint category header thumbnail
                if (mode == 1 || intramode) {

                    // The heading band is placed from the first thumbnail's y. With large
                    // headings, a first row at y 100 puts the band at 0 to 80; with small
                    // headings, a row at 40 puts the 22 px band at 0.
                    int catyoff = imagerects[cat][0].y - 100 - 8;
                    if (showSmallHeadings) {
                        catyoff += 61;
                    }

                    Color headerc = getBackground();
                    // The band is 10 levels lighter and the line colour 10 levels darker than the
                    // background in each channel.
                    headerc = new Color(headerc.getRed() + 10, headerc.getGreen() + 10, headerc.getBlue() + 10);
                    g2.setColor(headerc);

                    if (showSmallHeadings) {
                        g2.fillRect(0, catyoff + 7, getWidth(), 22);
                    } else {
                        g2.fillRect(0, catyoff + 8, getWidth(), 80);
                    }

                    Color linec = getBackground();
                    linec = new Color(linec.getRed() - 10, linec.getGreen() - 10, linec.getBlue() - 10);

                    g2.setColor(linec);
                    g2.setStroke(new BasicStroke(1));

                    BufferedImage bi = pics[cat].get(0).getImageThumbnail();

                    if (bi == null) {
                        bi = pics[cat].get(0).getDisplayImage(true);
                    }

                    if (bi != null) {

                        if (!showSmallHeadings) {

                            /**
                             * Paint the header thumbnail!
                             */
                            int pw = bi.getWidth();
                            int ph = bi.getHeight();

                            int sxoff = 0;
                            int syoff = 0;
                            int sw = pw;
                            int sh = ph;

                            if (pw <= ph) {
                                sxoff = 0;
                                sh = pw;
                                syoff = (ph - pw) / 2;
                            } else {
                                syoff = 0;
                                sw = ph;
                                sxoff = (pw - ph) / 2;
                            }

                            // Heading thumbnails are scaled once to 55x55 and cached until the
                            // source's hashCode changes.
                            BufferedImage cached = catthumbcache.get(pics[cat].get(0).getImageID());

                            if (cached != null) {
                                if (!m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode())) {
                                    // this image has changed, use new thumbnail
                                    cached = null;
                                }
                            }

                            if (cached == null) {

                                cached = (BufferedImage) createImage(55, 55);
                                Graphics2D cg = cached.createGraphics();

                                cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                                cg.drawImage(bi, 0, 0, 55, 55, sxoff, syoff, sxoff + sw, syoff + sh, null);

                                cg.dispose();
                                catthumbcache.put(new Integer(pics[cat].get(0).getImageID()), cached);
                                m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()), bi.hashCode());
                            }

                            g2.drawImage(cached, 18, 19 + catyoff, null);
                            g2.setColor(headerc);
                            g2.setStroke(new BasicStroke(8));
                            g2.drawRoundRect(16, 17 + catyoff, 56 + 4, 56 + 4, 20, 20);

                            // Hovered heading icons get a faint two-step glow.
                            if (oncatheader[cat]) {
                                g2.setColor(new Color(255, 255, 255, 20));
                                g2.setStroke(new BasicStroke(6));
                                g2.drawRoundRect(16, 17 + catyoff, 56 + 4, 56 + 4, 20, 20);

                                g2.setColor(new Color(255, 255, 255, 40));
                                g2.setStroke(new BasicStroke(4));
                                g2.drawRoundRect(16 + 1, 17 + catyoff + 1, 56 + 2, 56 + 2, 20, 20);
                            }

                            // draw the expander button
                            g2.setStroke(new BasicStroke(3));

                            Paint oldp = g2.getPaint();

                            // The expander's gradient runs dark to light when expanded and light
                            // to dark when collapsed.
                            if (expanded) {
                                // expanded
                                g2.setColor(new Color(0, 0, 0, 20));
                                g2.fillRoundRect(20 + 2, 21 + catyoff + 2, 48, 48, 16, 16);

                                GradientPaint gp = new GradientPaint(20, catyoff + 21, new Color(0, 0, 0, 86), 20 + 52, catyoff + 21 + 52, new Color(255, 255, 255, 86));
                                g2.setPaint(gp);

                                g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16, 16);
                            } else {
                                // collapsed
                                g2.setColor(new Color(255, 255, 255, 20));
                                g2.fillRoundRect(20 + 2, 21 + catyoff + 2, 48, 48, 16, 16);

                                GradientPaint gp = new GradientPaint(20, catyoff + 21, new Color(255, 255, 255, 86), 20 + 52, catyoff + 21 + 52, new Color(0, 0, 0, 86));
                                g2.setPaint(gp);

                                g2.drawRoundRect(20, 21 + catyoff, 52, 52, 16, 16);
                            }

                            g2.setPaint(oldp);
                        } else {
                            // a black triangle
                            Polygon p = new Polygon();
                            // The triangle points down when expanded and right when collapsed.
                            if (expanded) {
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                                p.addPoint(10 + 1 + 10, 15 + catyoff - 3);
                                p.addPoint(6 + 10, 15 + catyoff + 10 - 3);
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                            } else {
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                                p.addPoint(10 + 1 + 10, 15 + catyoff + 5 - 3);
                                p.addPoint(10 + 1, 15 + catyoff + 10 - 3);
                                p.addPoint(10 + 1, 15 + catyoff - 3);
                            }

                            g2.setColor(Color.BLACK);
                            g2.fill(p);
                            g2.setColor(Color.LIGHT_GRAY);
                            g2.setStroke(new BasicStroke(1));
                            g2.draw(p);
                        }

                        // draw the category name
                        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 14));

                        g2.setColor(Color.BLACK);
                        g2.drawString(catnames[cat], (showSmallHeadings ? 20 + 10 : 90 + 1), (showSmallHeadings ? 25 : 45) + 1 + catyoff - 3);
                        g2.setColor(Color.WHITE);
                        g2.drawString(catnames[cat], (showSmallHeadings ? 20 + 10 : 90), (showSmallHeadings ? 25 : 45) + catyoff - 3);

                        int chw = g2.getFontMetrics().stringWidth(catnames[cat]);

                        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                        g2.setColor(Color.LIGHT_GRAY);
                        String nums = "" + pics[cat].size();

                        // Dates and image count follow the name on the same line with small
                        // headings, and below it otherwise.
                        g2.drawString(minmaxdates[cat] + ", " + nums + " " + (pics[cat].size() > 1 ? ResImg.L_BROWSER_COUNT_IMAGES : ResImg.L_BROWSER_COUNT_IMAGE), (showSmallHeadings ? chw + 40 : 90), (showSmallHeadings ? 25 : 45 + 20) + catyoff - 3);
                    }
                }

                if (!expanded) {
                    continue;
                }

                if (imagerects != null && imagerects[cat] != null) {

                    g2.setStroke(new BasicStroke(5));

                    int c = 0;

                    // The running index c ties each rectangle to the image at the same position in
                    // the list.
                    for (Rectangle rec : imagerects[cat]) {

                        if (rec == null) {
                            break;
                        }
                        BufferedImage bi;

                        if (UITools.isMac()) {

                            float fsize = RomexisLookAndFeel.getFont().getSize2D();

                            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, fsize - 1f));
                        } else {

                            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                        }

                        if (pics[cat].size() <= c) {
                            break;
                        }

                        CDecodedImage cdi = pics[cat].get(c);

                        // draw image background colors
                        Color bgl = getBackground();

                        // Selected thumbnails get a blue-tinted background (+5, +7, +9), others
                        // +10 on every channel, each clamped at 255.
                        int nred = (cdi.isSelected()) ? bgl.getRed() + 5 : bgl.getRed() + 10;
                        int ngreen = (cdi.isSelected()) ? bgl.getGreen() + 7 : bgl.getGreen() + 10;
                        int nblue = (cdi.isSelected()) ? bgl.getBlue() + 9 : bgl.getBlue() + 10;

                        if (nred > 255) {
                            nred = 255;
                        }
                        if (ngreen > 255) {
                            ngreen = 255;
                        }
                        if (nblue > 255) {
                            nblue = 255;
                        }

                        Color nbgl = new Color(nred, ngreen, nblue);

                        g2.setColor(nbgl);

                        g2.fillRoundRect(rec.x - 4, rec.y - 4, rec.width + 8, rec.height + thumbdescoff + 8, 10, 10);

                        bi = cdi.getImageThumbnail();

                        if (bi == null) {
                            bi = cdi.getDisplayImage(true);
                        }

                        // An image with neither thumbnail nor display image leaves its slot empty.
                        if (bi == null) {
                            c++;
                            continue;
                        }

                        int sxoff = 0, syoff = 0, sw = 0, sh = 0;

                        int pw = bi.getWidth();
                        int ph = bi.getHeight();

                        sxoff = 0;
                        syoff = 0;
                        sw = pw;
                        sh = ph;

                        // The image is fitted inside the rectangle keeping its aspect: a portrait
                        // image by height, a landscape image by width, and then by height if still
                        // too tall. Example: 400x300 into 216x144 first gives 217x163, which is
                        // too tall, so it becomes 193x145 at x offset 11.
                        if (pw <= ph) {
                            sxoff = 0;
                            sh = rec.height + 1;
                            double reduc = (double) sh / (double) ph;
                            sw = (int) ((double) pw * reduc + 0.5);
                            syoff = 0;
                            sxoff = (rec.width - sw) / 2;
                        } else {
                            sxoff = 0;
                            sw = rec.width + 1;
                            double reduc = (double) sw / (double) pw;
                            sh = (int) ((double) ph * reduc + 0.5);
                            if (sh > rec.height + 1) {
                                sh = rec.height + 1;
                                reduc = (double) sh / (double) ph;
                                sw = (int) ((double) pw * reduc + 0.5);
                                syoff = 0;
                                sxoff = (rec.width - sw) / 2;
                            } else {
                                sxoff = 0;
                                syoff = (rec.height - sh) / 2;
                            }
                        }

                        // thumbnail cache lookup

                        BufferedImage cached = thumbcache.get(cdi.getImageID());

                        if (cached != null) {
                            // compare cached and actual picture hashcode, if image is different then remove cached
                            if (!m_ThumbHashCache.get(cdi.getImageID()).equals(bi.hashCode())) {
                                cached = null;
                            }
                        }

                        // Scaling happens once per image and size; a cached image of another size
                        // is replaced.
                        if (cached == null || cached.getWidth() != sw || cached.getHeight() != sh) {

                            // sw, sh can be negative while changing with in the scroll panel!
                            if (sw > 0 && sh > 0) {

                                cached = (BufferedImage) createImage(sw, sh);
                                Graphics2D cg = cached.createGraphics();

                                cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                                cg.drawImage(bi, 0, 0, sw, sh, null);
                                cg.dispose();
                                thumbcache.put(new Integer(cdi.getImageID()), cached);
                                m_ThumbHashCache.put(new Integer(cdi.getImageID()), bi.hashCode());
                            }
                        }

                        g2.drawImage(cached, rec.x + sxoff, rec.y + syoff, null);

                        drawPatches(rec, g2, cdi);

                        g2.setStroke(new BasicStroke(5));

                        // Selected images get a light-blue frame, brighter when also hovered;
                        // unselected ones get a grey frame only when hovered. While prerendering,
                        // every image is framed and none counts as hovered.
                        if (cdi.isSelected()) {

                            if (prerend || c != currentedit || cat != currenteditcat) {
                                g2.setColor(new Color(196, 207, 230));
                            } else {
                                g2.setColor(new Color(244, 255, 255));
                            }

                            g2.drawRoundRect(rec.x - 6, rec.y - 6, rec.width + 12, rec.height + thumbdescoff + 12, 10, 10);
                        } else {
                            g2.setColor(Color.GRAY);
                            if (prerend || (c == currentedit && cat == currenteditcat)) {
                                g2.drawRoundRect(rec.x - 6, rec.y - 6, rec.width + 12, rec.height + thumbdescoff + 12, 10, 10);
                            }
                        }

                        // paint bottom strip
                        String date = cdi.getImageDateTime();

                        // Comments start 16 px lower when a date line is shown.
                        int descoff = 0;

                        if (showUpdateDate || showImageDate) {
                            descoff += 16;
                        }

                        g2.setColor(Color.LIGHT_GRAY);

                        String updated = cdi.getCImage().getUpdatedDateTime();

                        // treat a blank updated date as missing
                        if (updated != null && updated.trim().length() < 1) {
                            updated = null;
                        }

                        int fw2 = g2.getFontMetrics().stringWidth(date);

                        // With both dates on, they are drawn side by side if they fit; otherwise
                        // only the exposure date is drawn, centred.
                        if (updated != null && showUpdateDate) {

                            if (showImageDate) {

                                int fw = g2.getFontMetrics().stringWidth(updated);

                                // check if space
                                if (fw + fw2 < rec.width) {
                                    g2.drawString(date, rec.x, rec.y + rec.height + 16);
                                    g2.drawString(updated, rec.x + rec.width - fw, rec.y + rec.height + 16);
                                } else {

                                    int xoff = (rec.width - fw2) / 2;

                                    g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
                                }

                            } else {

                                int fw = g2.getFontMetrics().stringWidth(updated);
                                int xoff = (rec.width - fw) / 2;

                                g2.drawString(updated, rec.x + xoff, rec.y + rec.height + 16);
                            }

                        } else if (showImageDate) {

                            int xoff = (rec.width - fw2) / 2;
                            g2.drawString(date, rec.x + xoff, rec.y + rec.height + 16);
                        }

                        // The evaluation text sits at the top left on a half-transparent dark box.
                        if (showEvaluation) {

                            String eval = cdi.getEvaluationText();

                            if (eval != null && eval.trim().length() > 0) {

                                g2.getFontMetrics().stringWidth(eval);
                                Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(eval, g2);

                                Composite old = g2.getComposite();
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                                g2.setColor(Color.DARK_GRAY);
                                g2.fillRoundRect(rec.x - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10, 10);
                                g2.setComposite(old);
                                g2.setColor(Color.LIGHT_GRAY);
                                g2.drawString(eval, rec.x, rec.y + 9);
                            }
                        }

                        // Tooth sites, built from the image's tooth mask, sit at the top right on
                        // the same kind of box.
                        if (showToothSites) {

                            ToothMask tm = new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
                            String qstr = tm.makeQuadString(RxSettings.getGN(100, 0));

                            if (qstr != null && qstr.trim().length() > 0) {

                                int fw = g2.getFontMetrics().stringWidth(qstr);
                                Rectangle2D rec2d = g2.getFontMetrics().getStringBounds(qstr, g2);

                                Composite old = g2.getComposite();
                                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                                g2.setColor(Color.DARK_GRAY);
                                g2.fillRoundRect(rec.x + rec.width - fw - 3, rec.y - 2 - 1, (int) rec2d.getWidth() + 6, (int) rec2d.getHeight() + 1, 10, 10);
                                g2.setComposite(old);
                                g2.setColor(Color.LIGHT_GRAY);
                                g2.drawString(qstr, rec.x + rec.width - fw, rec.y + 9);
                            }
                        }

                        String comment = cdi.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);

                        g2.setColor(Color.WHITE);

                        if (showComment) {

                            if (comment != null) {

                                // The comment is painted through a JLabel sized to the thumbnail's
                                // width, which centres the text horizontally.
                                JLabel lab = new JLabel(comment);
                                lab.setHorizontalTextPosition(JLabel.CENTER);
                                lab.setHorizontalAlignment(JLabel.CENTER);
                                lab.setForeground(Color.WHITE);

                                lab.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

                                // paint the label!, FIXED SIZE!
                                int lh = lab.getPreferredSize().height;

                                Dimension dim = new Dimension(rec.width, lh);

                                lab.setMinimumSize(dim);
                                lab.setPreferredSize(dim);
                                lab.setMaximumSize(dim);
                                lab.setSize(dim);

                                AffineTransform af = g2.getTransform();

                                // The translation is applied to g, which is the same object as g2,
                                // and is undone by restoring the saved transform.
                                g.translate(rec.x, rec.y + rec.height + 5 + descoff);
                                lab.paint(g);

                                g2.setTransform(af);
                            } else {

                                // fade in the "add comment" hint on the edited image
                                if (!prerend && c == currentedit && cat == currenteditcat) {
                                    g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                                    String s = ResImg.L_BROWSER_ADD_COMMENT;

                                    Color c1 = getBackground();
                                    c1 = new Color(c1.getRed() + 10, c1.getGreen() + 10, c1.getBlue() + 10);
                                    Color c2 = Color.WHITE;

                                    // The hint colour moves in tenths from the lightened
                                    // background to white. Past step 10 the weights overshoot:
                                    // with a background red of 60, step 11 gives (−70 + 2805) / 10
                                    // = 273, which is clamped to 255.
                                    int f1 = 10 - m_AddCommentFadeCount;
                                    int f2 = m_AddCommentFadeCount;

                                    int red = (f1 * c1.getRed() + f2 * c2.getRed()) / 10;
                                    int green = (f1 * c1.getGreen() + f2 * c2.getGreen()) / 10;
                                    int blue = (f1 * c1.getBlue() + f2 * c2.getBlue()) / 10;

                                    if (red > 255) {
                                        red = 255;
                                    }
                                    if (green > 255) {
                                        green = 255;
                                    }
                                    if (blue > 255) {
                                        blue = 255;
                                    }

                                    Color fade = new Color(red, green, blue);

                                    g2.setColor(fade);

                                    int fw = g2.getFontMetrics().stringWidth(s);

                                    int offx = (rec.width - fw) / 2;

                                    g2.drawString(s, rec.x + offx, rec.y + rec.height + 18 + descoff);

                                }
                            }
                        }

                        c++;
                    }
                }
            }

        }

        if (mode == 2) {
        }

        if (mode == 3) {
        }

    }






   /**
    * Draws up to five badges stacked 24 px apart from the rectangle's top-left corner: stack
    * figure, archived, in study, non-blank diagnosis and subtype 120, in that order. A badge that
    * does not apply leaves no gap, and nothing is drawn while tags are switched off.
    */
   private void drawPatches(Rectangle rec, Graphics2D g2, CDecodedImage cdi) {

        if(!showPatches)
            return;

        int patchoffsety = rec.y + 2;
        int patchoffsetx = rec.x + 2;

        g2.setStroke(new BasicStroke(2.0f));

        // StackFigure?
        if(cdi.getShowStackFigure()) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6, patchoffsetx + 5 + 10, patchoffsety + 6);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 4, patchoffsetx + 5 + 10, patchoffsety + 6 + 4);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 6 + 8, patchoffsetx + 5 + 10, patchoffsety + 6 + 8);
            patchoffsety+=24;
        }

        // Archiv?
        if(cdi.isArchived()) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawLine(patchoffsetx + 5, patchoffsety + 8, patchoffsetx + 5, patchoffsety + 5 + 7);
            g2.drawLine(patchoffsetx + 5 + 10, patchoffsety + 8, patchoffsetx + 5 + 10, patchoffsety + 5 + 7);
            g2.drawOval(patchoffsetx + 5, patchoffsety+4, 10, 4);
            g2.drawOval(patchoffsetx + 5, patchoffsety + 2 + 10, 10, 4);
            patchoffsety+=24;
        }

        // In Studie?
        if(cdi.getIsInStudy()) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);
            g2.drawRect(patchoffsetx + 5, patchoffsety + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5, patchoffsety + 6 + 5, 4, 4);
            g2.drawRect(patchoffsetx + 5 + 6, patchoffsety + 6 + 5, 4, 4);
            patchoffsety+=24;

        }

        // Diagnose vorhanden
        if(cdi.getCImage().getDiagnose() != null &&
                cdi.getCImage().getDiagnose().trim().length() > 0)
        {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);

            Font oldf = g2.getFont();
            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
            g2.setColor(new Color(0, 0, 0, 80));
            // The text is drawn twice, 1 px apart, to thicken it.
            g2.drawString("AB", patchoffsetx + 3, patchoffsety+14);
            g2.drawString("AB", patchoffsetx + 4, patchoffsety+14);

            g2.setFont(oldf);
            patchoffsety+=24;
        }

        // Bildsubtyp 120
        if(cdi.getCImage().getImageSubType() == 120) {
            g2.setColor(new Color(128, 128, 128,148));
            g2.fillOval(patchoffsetx, patchoffsety, 20, 20);
            g2.setColor(new Color(0, 0, 0,148));
            g2.drawOval(patchoffsetx, patchoffsety, 20, 20);

            Font oldf = g2.getFont();
            g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
            g2.setColor(new Color(0, 0, 0, 80));
            g2.drawString("T", patchoffsetx + 7, patchoffsety+14);
            g2.drawString("T", patchoffsetx + 8, patchoffsety+14);

            g2.setFont(oldf);
            patchoffsety+=24;
        }



    }
}

