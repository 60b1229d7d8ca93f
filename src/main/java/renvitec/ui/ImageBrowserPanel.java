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
import sellemex.types.ImgContext;

/**
 * Field holder for the image browser: per-category state lives in parallel arrays of length 5
 * indexed by category, matching maxcats and catnames1.
 */
public class ImageBrowserPanel extends JPanel {
	int mode = 0;
	/**
	 * catrects, imagerects, catcurs, catcurspre, hasmouse, empties, oncatheader and minmaxdates
	 * must all stay sized to maxcats, or category loops index out of bounds.
	 */
	Rectangle[] catrects = new Rectangle[5];
	Rectangle[][] imagerects = new Rectangle[5][];
	Hashtable<Integer, Rectangle> carouselrects;
	int[] catcurs = new int[5];
	int[] catcurspre = new int[5];
	/**
	 * -1 marks that no category is being scrolled.
	 */
	int catcurscroll = -1;
	boolean[] hasmouse = new boolean[5];
	int thumbwidth = 217;
	int thumbheight = 152;
	int thumbdist = 31;
	int thumbdesc = 36;
	int thumbedgedist = 20;
	int catdist = 2;
	Timer clicktimer, fadetimer, scrolltimer, catscrolltimer;
	Thread scrollerthread;
	/**
	 * The current* indices use -1 for no selection.
	 */
	int currentcat = -1;
	int currentsel = -1;
	int currentedit = -1;
	int currenteditcat = -1;
	int m_AddCommentFadeCount = 0;
	int m_PopX, m_PopY;
	public int m_ManPopX, m_ManPopY;
	String[] catnames1 = {RxText.L_PANORAMIC, RxText.L_CBCT, RxText.L_CEPHALOMETRIC, RxText.L_PHOTO, RxText.L_INTRAORAL};
	/**
	 * Only three names, so any category index from 3 up has no name while catnames points here.
	 */
	String[] catnames2 = {RxText.L_INTRAORAL + " - " + RxText.L_OTHER, RxText.L_INTRAORAL + " - " + ResImg.L_PERIAPICALS, RxText.L_INTRAORAL + " - " + ResImg.L_BITEWINGS};
	/**
	 * Starts on the five top-level names; switching to catnames2 swaps the whole label set without
	 * copying.
	 */
	String[] catnames = catnames1;
	String[] minmaxdates = new String[5];
	boolean[] empties = new boolean[5];
	boolean[] expandedcats1 = new boolean[5];
	boolean[] expandedcats2 = new boolean[5];
	/**
	 * Aliases one of two arrays so expand state is kept separately for the top-level and the
	 * intraoral category sets.
	 */
	boolean[] expandedcats = expandedcats1;
	boolean[] oncatheader = new boolean[5];
	int maxcats = 5;

	/**
	 * Thumbnail caches are keyed by Integer; each image cache has a companion hash cache under the
	 * same key.
	 */
	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catmodecache = new Hashtable<Integer, BufferedImage>();

	ImageIcon m_Expanded = ResResource.loadIcon("i_mv_expanded.gif");
	ImageIcon m_NotExpanded = ResResource.loadIcon("i_mv_not_expanded.gif");
	int intranavwidth = 400;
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

	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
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

	ImgOverviewPanel2 m_Parent;

	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
	ArrayList<CDecodedImage> intraImages;
	ArrayList<CDecodedImage> otherImages;
	ArrayList<CDecodedImage> cephImages;
	ArrayList<CDecodedImage> photoImages;
	ArrayList<CDecodedImage> intraOtherImages;
	ArrayList<CDecodedImage> intraPeriapicalImages;
	ArrayList<CDecodedImage> intraBitewingImages;
}
