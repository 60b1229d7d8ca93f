/*
 * Builds and drives a tabbed Swing overview of one patient's images. The overview tab has a
 * toolbar, a thumbnail browser or sortable table, an intra-oral navigator and a date filter, and
 * study, findings, compare and attachment tabs are added depending on the module and license.
 * setImages takes an ImgContext and pushes its per-type image lists into the browser panel, table
 * model, study list, compare panel and navigator, stacking smart-pan and reslicer images and
 * rebuilding the date checkboxes. View mode, visible categories, sort order and display flags are
 * packed into a hex string stored per user as a global setting, loaded by setUser and written back
 * by clearImages. The constructor must finish building the GUI before setImages is called, and
 * setImages must run before the methods that read m_ImgContext.
 */
package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.RomexisToolBar;
import belsatec.ui.TableModelImages;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTable;
import belsatec.uikit.UITools;

import renvitec.module.XRayModule;
import renvitec.types.ImgLoader;

import vallanix.res.ResResource;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import ralradex.typesg.GlobalSetting;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Tab container whose view state is mostly shared with ImageBrowserPanel through that panel's
 * public fields (mode, currentcat, thumb sizes, display flags); it receives intra navigator
 * selection changes through navigatorSelectionChanged.
 */
@SuppressWarnings("serial")
public class ImgOverviewPanel2 extends RxPanel implements IIntraNavigatorListener {

	/**
	 * Fixed tab positions: the overview tab is added first and the study tab second, but the study
	 * tab exists only when feature 20 is licensed, which is why setImages retitles index 1 only
	 * under the same check.
	 */
	private static final int IDX_OVERVIEW = 0;
	private static final int IDX_STUDY = 1;
	private static final int IDX_RADIOLOGY = 2;

	/**
	 * Main application frame, handed to the study and compare panels as their parent.
	 */
	private final Frame             m_Parent;
	private final ArrayList<CDecodedImage>    m_EmptyList = new ArrayList<>();

	private ImageList m_PanList;
	private ImageList m_CBCTList;
	private ImageList m_CephList;
	private ImageList m_PhotoList;
	private ImageList m_OtherList;

	private JPanel                   m_IntraPanel;
	private IntraNavigatorPanel      m_IntraNavigatorPanel;

	GridBagLayout m_GridBagLayout = new GridBagLayout();
	private ImgContext         m_ImgContext;

	private JPanel               m_StudyButtonPanel;
	private StudySelectionPanel  m_StudyPanel;
	private ImgComparePanel      m_ImgComparePanel;

	private JPanel               m_IntraBorder;
	private JComponent           m_PanPanel;
	private JComponent           m_CBCTPanel;
	private JComponent           m_CephPanel;
	private JComponent           m_PhotoPanel;
	private JComponent           m_OtherPanel;
	public  volatile boolean     m_Resize = false;

	private ButtonGroup          m_CatGroup;
	private JToggleButton        m_ButtonPan;
	private JToggleButton        m_ButtonCBCT;
	private JToggleButton        m_ButtonCeph;
	private JToggleButton        m_ButtonPhoto;
	private JToggleButton        m_ButtonOther;
	private JToggleButton        m_ButtonIntra;
	private JToggleButton        m_ButtonCategories;
	private JToggleButton        m_ButtonAllImages;
	private JToggleButton        m_ButtonGrid;
	private JToggleButton        m_ButtonFilmstrip;
	private JToggleButton        m_ButtonCarousel;
	private JToggleButton        m_ButtonTable;
	private JToggleButton        m_ButtonSettings;
	private JToggleButton        m_ButtonPrev;
	private JToggleButton        m_ButtonNext;

	private JButton              m_ButtonViewSelected;
	private JButton              m_ButtonViewStudy;
	private JButton              m_ButtonDeleteStudy;
	private JButton              m_ButtonClear;
	private JButton              m_ButtonRefresh;
	private JButton              m_ButtonExpand;
	private JButton              m_ButtonViewCategories;

	private ImageBrowserPanel    m_ImagePanel;
	private RxTable              m_ImageTable;
	private AttachmentPanel      m_AttachmentPanel;
	private JScrollPane          m_ImageTableScroll;
	private JPanel               m_MainPanel;
	private JScrollPane          m_ImagePanelScroll;
	private JSlider              m_SliderScale;
	private ChangeListener       m_SliderChangeListener;
	private JLabel               m_LabelCategory;
	private JTabbedPane          m_TabbedPane;
	private JLabel               m_SelectedLabel;
	private JLabel               m_SelectedLabelStudy;
	private JPanel               m_DatePanel;
	private JPanel               m_DatesPanel;
	private JPanel               m_ButtonPanel;
	private LinkedList<JCheckBox> m_DateChecks;

	/**
	 * Shared minimum size: create_GUI seeds its height before the child panels are built and
	 * passes this same object to ImageBrowserPanel, while getMinimumSize enlarges it in place and
	 * returns it.
	 */
	protected final Dimension         m_MinimumSize = new Dimension();         
	private IImgOverviewListener m_ImgOverviewListener;

	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;

	private int     m_LastWidth = -1;
	/**
	 * Width in pixels used for the minimum, preferred and maximum width of the date filter column;
	 * being static, it is shared by every instance.
	 */
	public static int     m_DatePanelWidth = 90;

	/**
	 * Sort mode 0 to 3 as documented on setSortMode; the default 1 sorts by exposure date, newest
	 * first. Saved in bits 16 to 19 of the settings value.
	 */
	public int      m_SortMode = 1;
	/**
	 * Bit mask of visible category buttons: bit 0 pano, 1 CBCT, 2 ceph, 3 photo, 4 intra. The
	 * default 31 shows all five; it is saved in bits 20 to 26 of the settings value.
	 */
	public int      m_ShowCats = (1<<0)+(1<<1)+(1<<2)+(1<<3)+(1<<4);
	/**
	 * View mode chosen after a reset: 0 categories, 1 table, 2 all images, 4 filmstrip, 5
	 * carousel, any other value grid, as mapped in setModeToggleButtons. From 3 upward setImages
	 * also picks one category, and from 6 upward that category is m_DefaultMode minus 6.
	 */
	int      m_DefaultMode = 0;

	private boolean m_isPrintEditor = false;
	protected boolean m_isDR = false;
	/**
	 * Set by clearImages; the next setImages call consumes it to pick a starting category once and
	 * then clears it.
	 */
	public  boolean m_Resetted = false;
	/**
	 * True shows the category toggle buttons and hides previous/next, false the reverse; it also
	 * selects strut and slider widths. createButtonPanel reads it only while building the toolbar.
	 */
	public  boolean m_CatButtons = true;

	/**
	 * One comparator instance shared by both smart-pan stacking helpers; the reslicer helper
	 * creates its own comparator on each call.
	 */
	static SmartPanLayerComparator m_SmartPanLayerComparator = new SmartPanLayerComparator();

	ArrayList<CDecodedImage> panImages;
	ArrayList<CDecodedImage> cbctImages;
    ArrayList<CDecodedImage> intraImages;
    ArrayList<CDecodedImage> otherImages;
    ArrayList<CDecodedImage> cephImages;
    ArrayList<CDecodedImage> photoImages;
    ArrayList<CDecodedImage> intraOtherImages;
    ArrayList<CDecodedImage> intraPeriapicalImages;
    ArrayList<CDecodedImage> intraBitewingImages;
    /**
     * Background thread fading out the browser's properties dialog; trackMouse starts one only
     * while this is null, and the thread resets it to null when it ends.
     */
    Thread m_FaderThread;
    
	/**
	 * m_isPrintEditor and m_isDR are assigned before create_GUI because it reads them to choose
	 * table columns and toolbar buttons. The presets below run after the GUI exists since they
	 * write into m_ImagePanel and the toggle buttons; later blocks override earlier ones, so the
	 * viewer preset wins over the print editor and DR presets.
	 */
	public ImgOverviewPanel2(IRxApplication app, IntraNavigatorState intraNavigatorState, IImgOverviewListener imgOverviewListener, JPanel radiologyModule, boolean isXrayModule, boolean isPrintEditor) {
		super(0, null);
		m_App = app;
		m_ImagingProxy = m_App.getImagingProxy();
		m_Parent = m_App.getMainFrame();
		m_ImgOverviewListener  = imgOverviewListener;
		m_isPrintEditor = isPrintEditor;
		m_isDR = !isXrayModule;

		create_GUI(intraNavigatorState, isXrayModule, isPrintEditor, radiologyModule);

		// Print editor: default mode 4 maps to the filmstrip button, matching browser mode 3;
		// closeOnDoubleClick is turned off and the intra navigator and intra categories are
		// hidden.
		if (isPrintEditor) {
			m_DefaultMode = 4;
			m_ImagePanel.mode = 3;
			m_ButtonFilmstrip.setSelected(true);
			m_ImagePanel.closeOnDoubleClick = false;
			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
		}
		// DR preset: default mode 10 is at least 6, so after a reset setImages opens category 10 -
		// 6 = 4 (intra), shown with the grid button as setModeToggleButtons maps it.
		if (m_isDR) {
			m_DefaultMode = 10;
		}
		// Special case for the viewer
		if(RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			// default overview mode is: categories + carousel
			m_DefaultMode = 5;
			m_ImagePanel.mode = 4;
			m_ButtonCarousel.setSelected(true);
			m_ButtonCBCT.setSelected(true);
			m_ImagePanel.currentcat = 1; // CBCT

			m_ImagePanel.showIntraNavigator = false;
			m_ImagePanel.showIntraCategories = false;
		}
	}

	/**
	 * Previews the given images in the overview panel.
	 * @param imgContext
	 */
	public void previewImages(ImgContext imgContext) {
	}
	// sets attachments in AttachmentPanel and the tab title
	public void setAttachments(ArrayList<CDecodedImage> list) {
		// Does nothing when there is no attachment panel, as in the print editor. The tab is found
		// by component type instead of a fixed index because the tabs before it depend on license
		// and module; for three attachments the title becomes "Attachments (3)".
		if(m_AttachmentPanel!=null) {
			m_AttachmentPanel.setAttachments(list);

			String title = "Attachments"+" ("+Integer.toString(list.size())+")";

			Component[] comps = m_TabbedPane.getComponents();
			
			for (Component c : comps) {
				if (c instanceof AttachmentPanel) {
					// Update tab
					int ind = m_TabbedPane.indexOfComponent(c);
					m_TabbedPane.setTitleAt(ind, title);
					break;
				}
			}
		}
	}
	// selects the attachment and shows the attachment tab
	public void selectAttachment(CDecodedImage list) {
		if(m_AttachmentPanel!=null) {
			// The tab is chosen by position, so what index 3 holds depends on which optional tabs
			// create_GUI added.
			if (m_TabbedPane.getTabCount() > 3)
			{
				m_TabbedPane.setSelectedIndex(3);
			}
			m_AttachmentPanel.selectAttachment(list);
		}
	}

	/**
	 * Loads a new image context and refreshes every view from it. The ImgContext type codes used
	 * below are 1 pano, 2 ceph, 3 intra, 4 photo, 5 CBCT, 7 other and 9 attachments, matching the
	 * button titles set at the end. setDefaultState true replaces the study list, false refreshes
	 * it; the flag is also passed to the navigator and, when false, its saved state is restored.
	 */
	public void setImages(ImgContext imgContext, boolean setDefaultState){
		m_ImgContext = imgContext;

		//###################################################################
		// update pan images area
		ArrayList<CDecodedImage> panImages = m_ImgContext.getImages(1);
		ArrayList<Object> panImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>(); 
		// Stacking marks each image that has a stack UID to show the stack figure on its
		// thumbnail, a change made on image objects shared with the other views.
		stackSmartPanImages(panImages, panImagesStacked);
		
		getListWithOnlyStackMiddle(panImagesStacked, panImagesOnlyStackMiddle);

		// update intra images area
		intraImages = m_ImgContext.getImages(3);

		// Needs m_ImgContext from above; it rebuilds the date checkboxes and resets the date
		// filter to all dates, so a date selection made before a reload is dropped.
		updateDates();

		m_ImagePanel.setImages(imgContext);
		
		ArrayList<CStudy> cstudies = imgContext.getCStudies();

		if(setDefaultState) {
			m_StudyPanel.replaceStudies(cstudies);
		} else {
			m_StudyPanel.refreshStudies(cstudies);
		}

		// A null study list counts as zero studies.
		int studyCount = cstudies !=null ? cstudies.size() : 0;
		int imageCount = imgContext.getImageCount();

		m_TabbedPane.setTitleAt(IDX_OVERVIEW, ResImg.L_OVERVIEW+" ("+Integer.toString(imageCount)+")");
		if (m_App.isModuleOrFeatureLicensed(20)) {
			m_TabbedPane.setTitleAt(IDX_STUDY,    ResImg.L_STUDY+   " ("+Integer.toString(studyCount)+")");
		}

		// CBCT images stacking hack
		ArrayList<CDecodedImage> cbctImages = m_ImgContext.getImages(5);
		ArrayList<Object> cbctImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> cbctImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		stackReslicerSlices(cbctImages, cbctImagesStacked);
		getListWithOnlyStackMiddle(cbctImagesStacked, cbctImagesOnlyStackMiddle);
		
		ArrayList<CDecodedImage> otherImages = m_ImgContext.getImages(7);

		// update cephalo images area
		ArrayList<CDecodedImage> cephImages = m_ImgContext.getImages(2);

		// update photo images area
		ArrayList<CDecodedImage> photoImages = m_ImgContext.getImages(4);
		
		if(m_ImgComparePanel!=null) {
			m_ImgComparePanel.setImages(panImages, cbctImages, cephImages, intraImages, otherImages, photoImages);
		}
		// After clearImages, pick the category to open. Example: default mode 5 with no pano
		// images but two CBCT images gives category 1; with no pano, CBCT, ceph or photo images
		// the viewer opens intra when intra images exist and CBCT otherwise, while other builds
		// open intra.
		if(m_Resetted) {
			m_Resetted = false;
			// Modes 0 to 2 (categories, table, all images) do not show a single category, so no
			// category is chosen for them.
			if(m_DefaultMode>= 3) {
				if (m_DefaultMode >= 6) {
					m_ImagePanel.currentcat = m_DefaultMode - 6;
				} else if (!panImages.isEmpty()) {
					m_ImagePanel.currentcat = 0;
				} else if (!cbctImages.isEmpty()) {
					m_ImagePanel.currentcat = 1;
				} else if (!cephImages.isEmpty()) {
					m_ImagePanel.currentcat = 2;
				} else if (!photoImages.isEmpty()) {
					m_ImagePanel.currentcat = 3;
				} else if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
					if (!intraImages.isEmpty()) {
						m_ImagePanel.currentcat = 4;
					} else {
						m_ImagePanel.currentcat = 1;
					}
				} else {
					m_ImagePanel.currentcat = 4;
				}
				setCategoryButtonSelected(m_ImagePanel.currentcat);
				onShow(null); 
			}
		}
		// Reapplying the sort mode sorts both the table model and the new ImgContext and hands the
		// context to the browser again; reapplying the category mask restores button visibility
		// and segment flags.
		setSortMode(m_SortMode);
		setShowCats(m_ShowCats);
		((TableModelImages)m_ImageTable.getModel()).setData(m_ImgContext.getImages());
		((TableModelImages)m_ImageTable.getModel()).fireTableDataChanged();

		// The navigator gets only the intra list; when not resetting, its saved selection is
		// restored afterwards.
		m_IntraNavigatorPanel.setImages(intraImages, setDefaultState);
		// give the selection restore state a try...
		if(!setDefaultState) {
			m_IntraNavigatorPanel.restoreState();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			}
		});

		repaint();
		setButtonTitle(m_ButtonPan, RxText.L_PANO, panImages != null ? panImages.size() : 0);
		setButtonTitle(m_ButtonCBCT, RxText.L_CBCT, cbctImages != null ? cbctImages.size() : 0);
		setButtonTitle(m_ButtonCeph, RxText.L_CEPH, cephImages != null ? cephImages.size() : 0);
		setButtonTitle(m_ButtonPhoto, RxText.L_PHOTO, photoImages != null ? photoImages.size() : 0);
		int intracount = 0;
		// The intra button count includes the type 7 images, as there is no separate button for
		// them in the toolbar.
		if (intraImages != null) intracount += intraImages.size();
		if (otherImages != null) intracount += otherImages.size();

		setButtonTitle(m_ButtonIntra, RxText.L_INTRA, intracount);

		// attachments
		setAttachments(m_ImgContext.getImages(9));
	}

	/**
	 * Appends the count with no space, so three images give the label text followed by "(3)", and
	 * disables the button when the category is empty so it cannot be chosen.
	 */
	private void setButtonTitle(JToggleButton button, String title, int imgCnt) {
		if (imgCnt > 0) title += "(" + imgCnt+ ")";
		button.setText(title);
		button.setEnabled(imgCnt > 0);
	}

	/**
	 * Sets the category buttons which are visible.
	 * @param mode
	 */
	public void setShowCats(int mode) {
		// A mask of 0 is ignored so the last setting stays. Visible buttons get left, center or
		// right segment flags in order. Example: mask 22 (binary 10110) shows CBCT as left, ceph
		// as center and intra as right, hiding pano and photo.
		if(mode==0) return;
		m_ShowCats = mode;
		boolean first = false;
		JToggleButton last = null;
		if((m_ShowCats & (1<<0))>0) {
			m_ButtonPan.setVisible(true);
			if(!first) {
				m_ButtonPan. putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			}
			last = m_ButtonPan;
		} else {
			m_ButtonPan.setVisible(false);
		}
		if((m_ShowCats & (1<<1))>0) {
			m_ButtonCBCT.setVisible(true);
			if(!first) {
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.TRUE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			} else {
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.FALSE);
				m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
			}
			last = m_ButtonCBCT;
		} else {
			m_ButtonCBCT.setVisible(false);
		}
		if((m_ShowCats & (1<<2))>0) {
			m_ButtonCeph.setVisible(true);
			if(!first) {
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.TRUE);
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			} else {
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.FALSE);
				m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
			}
			last = m_ButtonCeph;
		} else {
			m_ButtonCeph.setVisible(false);
		}
		if((m_ShowCats & (1<<3))>0) {
			m_ButtonPhoto.setVisible(true);
			if(!first) {
				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
				first = true;
			} else {
				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.FALSE);
				m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
			}
			last = m_ButtonPhoto;
		} else {
			m_ButtonPhoto.setVisible(false);
		}
		if((m_ShowCats & (1<<4))>0) {
			m_ButtonIntra.setVisible(true);
			last = m_ButtonIntra;
		} else {
			m_ButtonIntra.setVisible(false);
		}
		// The last visible button closes the row with the right flag; if none of the first four is
		// visible, intra stands alone and all three flags are cleared.
		if(last!=null) {
			if(!first) {
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT",  Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
			} else {
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT",   Boolean.FALSE);
				last.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.FALSE);
			}
		}
	}
	
	/**
	 * Sets the sorting of the images.
	 * mode = 0: exposure date column, ascending
	 * mode = 1: exposure date column, descending
	 * mode = 2: updated date column, ascending
	 * mode = 3: updated date column, descending
	 * @param mode
	 */
	public void setSortMode(int mode) {
		m_SortMode = mode;

		if(m_SortMode==0 || m_SortMode==1)
			((TableModelImages)m_ImageTable.getModel()).setSortCol(1);
		if(m_SortMode==2 || m_SortMode==3)
			((TableModelImages)m_ImageTable.getModel()).setSortCol(2);
		if(m_SortMode==0 || m_SortMode==2 )
			((TableModelImages)m_ImageTable.getModel()).setSortAsc(true);
		if(m_SortMode==1 || m_SortMode==3 )
			((TableModelImages)m_ImageTable.getModel()).setSortAsc(false);
		// Every column's header renderer must be a JLabel, which is cast here to show the model's
		// sort icon for that column.
		for(int i=0; i<((TableModelImages)m_ImageTable.getModel()).getColumnCount();i++) {
			TableColumn column = m_ImageTable.getColumnModel().getColumn(i);
			int index= column.getModelIndex();

			JLabel r = (JLabel)column.getHeaderRenderer();
			r.setIcon(((TableModelImages)m_ImageTable.getModel()).getColumnIcon(index));
		}
		m_ImageTable.getTableHeader().repaint();
		((TableModelImages)m_ImageTable.getModel()).sortData();
		m_ImageTable.tableChanged(new TableModelEvent((TableModelImages)m_ImageTable.getModel()));
		m_ImageTable.repaint();
		// Also sorts the ImgContext so the browser shows the same order; the browser layout is
		// redone only when there are images.
		if(m_ImgContext!=null) {
			m_ImgContext.setSortMode(m_SortMode);
			m_ImgContext.sortData();
			m_ImagePanel.setImages(m_ImgContext);
			if(m_ImgContext.getImageCount()>0) {
				m_ImagePanel.setMode(m_ImagePanel.mode);
			}
		}
	}

	
	/**
	 * Attribute 171 is checked before 194 for each image; the first one with a string value
	 * decides the stack, and UIDs from both attributes share one map.
	 */
	public static void stackSmartPanAndReslicerImages(ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		int[] attrIds = {171,194};
		stackImages(imageArray, stackedImages, attrIds, m_SmartPanLayerComparator);
		
	}
	
	public static void stackSmartPanImages(ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		int[] attrIds = {171};
		stackImages(imageArray, stackedImages, attrIds, m_SmartPanLayerComparator);
		
	}
	
	
	/**
	 * Groups CBCT images by attribute 194 and orders each group with a new
	 * ReslicerSliceComparator.
	 */
	public static void stackReslicerSlices(ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages) {
		ReslicerSliceComparator comp = new ReslicerSliceComparator();
		int[] attrIds = {194};
		stackImages(imageArray, stackedImages, attrIds, comp);
	}
	
	/**
	 * Fills stackedImages with single CDecodedImage entries and ArrayList groups, in the order
	 * each image or group first appears. Example: A (UID u), B (no UID), C (UID u) gives [[A, C],
	 * B]; the group is then sorted with comp. Images with a stack UID get the stack figure flag.
	 */
	private static void stackImages(ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages, int[] attrIds, Comparator comp) {
		
		HashMap<String,ArrayList<CDecodedImage>> stacks = new HashMap<String,ArrayList<CDecodedImage>>();

		ArrayList<CDecodedImage> cdimages;

		boolean stackImage = false;
		for (CDecodedImage cdimage: imageArray) {
			stackImage = false;

			for (int attrId : attrIds) {
				ImageAttrib uIDAttrib = cdimage.getCImage().getAttrib(attrId);

				if (uIDAttrib != null && uIDAttrib.getStringValue() != null) {
					cdimage.setShowStackFigure(true);// show the stack figure on the thumbnail
					String uID = uIDAttrib.getStringValue();

					// A later image with a known UID joins the existing list, which already sits
					// in stackedImages at its first member's position.
					if (stacks.containsKey(uID)) {
						cdimages = stacks.get(uID);
						cdimages.add(cdimage);
					} else {
						cdimages = new ArrayList<CDecodedImage>();
						cdimages.add(cdimage);
						stackedImages.add(cdimages);
						stacks.put(uID, cdimages);
					}
					stackImage = true;
					break;
				}
			}
			if (stackImage == false) stackedImages.add(cdimage);
		}
		
		// Sorting happens after grouping; the lists in stackedImages are the same objects as the
		// map values, so their new order shows there.
		Collection c = stacks.values();
		Iterator it = c.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof List) {
				List list = (List) o;
				Collections.sort(list, comp);
			}
		}
		// Clearing the map leaves the lists themselves intact, since stackedImages still holds
		// them.
		stacks.clear();
		stacks = null;
		cdimages = null;
	}
	

	/**
	 * Flattens a stacked list to one representative per stack: the element at size/2, e.g. index 1
	 * of three or index 2 of four. Empty stacks add nothing. Collections are cast to ArrayList, as
	 * produced by stackImages.
	 */
	public static void getListWithOnlyStackMiddle(ArrayList<Object> stackedImageArray, ArrayList<CDecodedImage> newList) {
		for (Object o: stackedImageArray) {
			if (o instanceof CDecodedImage) {
				newList.add( (CDecodedImage)o);
			} else if (o instanceof Collection) {
				ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>)o;
				if (cdimageStack != null && cdimageStack.isEmpty() == false) {
					newList.add( cdimageStack.get(cdimageStack.size()/2) );
				}
			}
		}
	}

	
	/**
	 * Rebuilds the date filter column from the current context: each distinct image date, sorted
	 * ascending, gets a checkbox, and each year gets a bold year checkbox before its first date.
	 * Example: dates 20200105, 20210310 and 20210420 give 2020, the 2020 date, 2021, then the two
	 * 2021 dates.
	 */
	private void updateDates() {
		m_AllDatesCheckBox.setSelected(true);
		m_ImagePanel.m_DateFilter = null;
		m_DatesPanel.removeAll();
		// A fresh list, so checkboxes from an earlier load no longer take part in filtering.
		m_DateChecks = new LinkedList<JCheckBox>();
		ArrayList<CDecodedImage> images = m_ImgContext.getImages();
		LinkedList<Integer> dates = new LinkedList<Integer>();
		for(CDecodedImage image: images) {
			Integer date = new Integer(image.getImageInfo().getImageDate());
			if(!dates.contains(date)) {
				dates.add(date);
			}
		}
		if(!dates.isEmpty()) {
			Collections.sort(dates);
			LinkedList<Integer> years = new LinkedList<Integer>();
			for(Integer date: dates) {
				// Integer division by 10000 assumes yyyymmdd values: 20210315 gives 2021.
				Integer year = new Integer(date/10000);
				if(!years.contains(year)) {
					years.add(year);
					// An empty label spaces each year group from the previous one.
					m_DatesPanel.add(new JLabel(" "));
					m_DatesPanel.add(getDateCheckPanel(year.toString(),false,false,year));
				}
				String datestring = RxTimeTools.formatDateWithoutYear(date);
				m_DatesPanel.add(getDateCheckPanel(datestring,true,false,date));
			}
		}
	}

	public void saveNavigatorState() {
		m_IntraNavigatorPanel.saveState();
	}

	public void restoreNavigatorState() {
		m_IntraNavigatorPanel.restoreState();
	}

	public int getSelectedTabIndex() {
		return m_TabbedPane.getSelectedIndex();
	}

	public ImgComparePanel getImageComparePanel() {
		return m_ImgComparePanel;
	}
	

	public JPanel getImagePanel() {
		return m_ImagePanel;
	}

	/**
	 * Empties the overview by loading a context for a blank patient. Settings are saved first so
	 * the current user's view choices are stored before the reset; m_Resetted is set after
	 * setImages, so the category choice applies to the next real load rather than this empty one.
	 */
	public void clearImages() {

		saveToGlobalSettings();

		Person dummyPerson = new Person();
		CPatient cpatient = new CPatient(dummyPerson, null);
		ImgContext imgContext = new ImgLoader(cpatient);
		m_ImagePanel.reset();
		setImages(imgContext, false);
		setModeToggleButtons();
		recalcFixedHeights(false);
		m_Resetted = true;
	}

	/**
	 * Syncs the mode toggles and browser/table visibility with m_DefaultMode; modes 3 and 6 to 10
	 * select the grid. It does not change the browser panel's own mode.
	 */
	public void setModeToggleButtons() {
		m_ButtonCategories.setSelected(false);
		m_ButtonTable.setSelected(false);
		m_ButtonAllImages.setSelected(false);
		m_ButtonGrid.setSelected(false);
		m_ButtonFilmstrip.setSelected(false);
		m_ButtonCarousel.setSelected(false);
		switch (m_DefaultMode) {
			case 0: {
				m_ButtonCategories.setSelected(true);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				break;
			}
			case 1: {
				m_ButtonTable.setSelected(true);
				m_ImagePanelScroll.setVisible(false);
				m_ImageTableScroll.setVisible(true);
				break;
			}
			case 2: {
				m_ButtonAllImages.setSelected(true);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				break;
			}
			case 4: {
				m_ButtonFilmstrip.setSelected(true);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				break;
			}
			case 5: {
				m_ButtonCarousel.setSelected(true);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				break;
			}
			default: {
				m_ButtonGrid.setSelected(true);
				m_ImagePanelScroll.setVisible(true);
				m_ImageTableScroll.setVisible(false);
				break;
			}
		}
	}

	/**
	 * Asks the listener to reload the images, discarding the old list.
	 */
	private void refreshImageList() {
		if(m_ImgOverviewListener != null) {
			boolean flushOldImageList = true;
			m_ImgOverviewListener.refreshImageList(flushOldImageList);
		}
	}

	public void clearSelection() {
		clearSelection(false);
	}

	public void clearDRSelection() {
		clearSelection(true);
	}

	/**
	 * Deselects every image in the context, so setImages must have run. The browser is re-laid out
	 * in carousel mode and only repainted in the others. The table selection is cleared later on
	 * the event thread; that fires the table's selection listener, which marks every image
	 * unselected and notifies the overview listener.
	 */
	public void clearSelection(boolean fromDR) {
		for(CDecodedImage cdi: m_ImgContext.getImages()) {
			cdi.setSelected(false);
		}

		if(m_ImagePanel.mode == 4) {
			// Collapse/expand carousel
			m_ImagePanel.setMode(m_ImagePanel.mode);
		} else {
			m_ImagePanel.repaint();
		}

		if (m_ImgComparePanel != null) {
			m_ImgComparePanel.clearSelection();
		}

		m_IntraNavigatorPanel.clearSelection(false);
		m_StudyPanel.clearSelection();
		updateSelectedLabel();

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				m_ImageTable.clearSelection();
			}
		});
	}

	/**
	 * When a tab other than the overview or index 1 is showing and no image is selected, switches
	 * back to origtab; otherwise leaves the tab alone.
	 */
	public void setDRTab(int origtab) {
		if((m_TabbedPane.getSelectedIndex() != IDX_OVERVIEW) && ( m_TabbedPane.getSelectedIndex() != 1)) {
				if(m_ImgContext.getSelectedImages().size()==0) {
					m_TabbedPane.setSelectedIndex(origtab);
				}
			return;
		}
	}

	@Override
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();

		m_MinimumSize.width  = Math.max(m_MinimumSize.width,  d.width);
		m_MinimumSize.height = Math.max(m_MinimumSize.height, d.height);

		if(m_isPrintEditor) {
			if(m_MinimumSize.height < 245) m_MinimumSize.height = 245;
		} else {
			if(m_MinimumSize.height < 345) m_MinimumSize.height = 345;
		}
		return m_MinimumSize;
	}


	/**
	 * Only switching on has an effect, and only when a compare panel exists (outside the X-ray
	 * module). Full-size images are requested before the tab is shown; the tab change listener
	 * asks again if the selected tab actually changes.
	 */
	public void setCompareMode(boolean on) {
		if(on && m_ImgComparePanel!=null ) {
			if( m_ImgOverviewListener != null) {
				m_ImgOverviewListener.getSelectedAsFullSized();
			}
			m_TabbedPane.setSelectedComponent(m_ImgComparePanel);
			m_ImgComparePanel.setVisible(true);
		} 
	}
	
	/**
	 * Selects the study in the study list and brings its tab forward; the study tab must have been
	 * added, which needs feature 20.
	 */
	public void selectStudy(int studyID) {
		m_StudyPanel.setSelectedStudy(studyID);
		m_TabbedPane.setSelectedComponent(m_StudyPanel);
		
	}
	/**
	 * Builds the components in a fixed order: the navigator and study panel first, then the
	 * toolbar, whose study buttons go into m_StudyPanel and whose slider, category label and grid
	 * button are passed to ImageBrowserPanel, so the browser panel is created only after it. The
	 * table, date column and tabs follow.
	 */
	private void create_GUI(IntraNavigatorState intraNavigatorState, boolean isXrayModule, boolean isPrintEditor, JPanel radiologyModule) {

		// ###################   Intra Navigator Panel
		m_IntraNavigatorPanel = new IntraNavigatorPanel(this, intraNavigatorState, null, m_ImgOverviewListener);
		m_IntraNavigatorPanel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
		m_IntraNavigatorPanel.setToolTipText(ResImg.TIP_INTRA_NAVIGATOR);
		
		// Starting minimum height, smaller in the print editor; getMinimumSize later raises the
		// floor to 245 or 345.
		if(m_isPrintEditor) {
			m_MinimumSize.height = 206;
		} else {
			m_MinimumSize.height = 306;
		}

		// ###################   Study Selection Panel
		m_StudyPanel        = new StudySelectionPanel(m_Parent, true, m_MinimumSize.height, m_ImgOverviewListener);

		// ###################   Image Compare Panel
		if (!isXrayModule) {
			// The compare panel exists only outside the X-ray module; the other methods check it
			// for null.
			m_ImgComparePanel   = new ImgComparePanel(m_Parent, m_ImagingProxy, m_MinimumSize.height, m_ImgOverviewListener, m_App);
		}

		// ###################   Add Buttons
		JPanel buttonPanel = createButtonPanel(isXrayModule, isPrintEditor);

		// ###################   Add Components to Pane
		m_StudyPanel.setVisible(false);
		if (m_ImgComparePanel != null) {
			m_ImgComparePanel.setVisible(false); // Compare Panel is initially not visible
		}
		// panel for images
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		// Rounds the corners only when the whole panel is painted; partial repaints keep their
		// rectangular clip.
		JPanel overviewPanel = new JPanel() {
			@Override
				public void paint(Graphics g) {
				Rectangle rec = g.getClip().getBounds();
				if (rec.getWidth() == (double) getWidth()
						&& rec.getHeight() == (double) getHeight()) {
					Shape s = new RoundRectangle2D.Double(rec.x, rec.y,
							(double) rec.width, (double) rec.height, 10.0, 10.0);
					g.setClip(s);
				}
				super.paint(g);
			}
		};
		overviewPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		overviewPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		
		// Overview (general) border properties
		Border inner2 = new RoundedBorder(10, 2f, new Color(90, 117, 188));
		Border outer2 = BorderFactory.createEmptyBorder(2, 2, 2, 2);
		overviewPanel.setBorder(BorderFactory.createCompoundBorder(outer2, inner2));
		overviewPanel.setLayout(new BoxLayout(overviewPanel, BoxLayout.X_AXIS));
		new Color(RxSettings.getGN(200, -13158596));
		JScrollPane scroller2 = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller2.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroller2.setAlignmentY(Component.TOP_ALIGNMENT);
		scroller2.setBorder(null);

		m_IntraBorder = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_ImagePanelScroll = scroller2;
		m_ImagePanelScroll.getViewport().setBackground(Color.DARK_GRAY);
		JPanel scroller2container = new JPanel();
		scroller2container.setLayout(new BoxLayout(scroller2container, BoxLayout.Y_AXIS));
		scroller2container.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroller2container.setAlignmentY(Component.TOP_ALIGNMENT);
		scroller2container.setOpaque(false);
		scroller2container.add(scroller2);
		m_ImagePanel = new ImageBrowserPanel(m_App, m_ImgOverviewListener, m_IntraNavigatorPanel, m_ImagePanelScroll, m_SliderScale, m_LabelCategory,
				m_IntraBorder, m_MinimumSize, m_ButtonGrid, scroller2container, this);
		
		JPanel imagePanel = m_ImagePanel; 
		imagePanel.setBackground(Color.DARK_GRAY);
		m_ImagePanel.calculateDefaultHeights();
		scroller2.setViewportView(imagePanel);

		// ####################### Image Table
			
		String[] columnHeaders = new String[]{
				ResImg.L_BROWSER_COL_THUMBNAIL,
				ResImg.L_BROWSER_COL_EXPOSURE_DATE,
				ResImg.L_BROWSER_COL_UPDATED_DATE,
				ResImg.L_BROWSER_COL_COMMENT,
				ResImg.L_BROWSER_COL_TOOTH_SITES,
				ResImg.L_BROWSER_COL_EVALUATION,
				ResImg.L_BROWSER_COL_DIAGNOSIS
		};
		// DR builds use one column less, without the diagnosis column.
		if(m_isDR) {
			columnHeaders = new String[] {
					ResImg.L_BROWSER_COL_THUMBNAIL,
					ResImg.L_BROWSER_COL_EXPOSURE_DATE,
					ResImg.L_BROWSER_COL_UPDATED_DATE,
					ResImg.L_BROWSER_COL_COMMENT,
					ResImg.L_BROWSER_COL_TOOTH_SITES,
					ResImg.L_BROWSER_COL_EVALUATION
			};
		}

		TableModelImages tableModel = new TableModelImages(columnHeaders, null);
		m_ImageTable = new RxTable(tableModel);
		m_ImageTableScroll = new JScrollPane(m_ImageTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		m_ImageTableScroll.setVisible(false);
		m_ImageTableScroll.setBorder(null);
		m_ImageTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Copies the table selection into the images' selected flags and notifies the listener.
		m_ImageTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent lse) {
					int count = 0;
					AbstractList<CDecodedImage> images = ((TableModelImages)(m_ImageTable.getModel())).getData();
					for(CDecodedImage cdi: images) {
						boolean set = false;
						// Row numbers are compared with positions in the model's data list, so
						// view rows must be in model order for the flags to match.
						for( int row: m_ImageTable.getSelectedRows()) {
							if(row == count) {
								cdi.setSelected(true);
								set = true;
							}
						}
						if(!set) {
							cdi.setSelected(false);
						}
						count++;
					}
					m_ImgOverviewListener.selectionChanged();
				}
			});
		// The popup is checked on press, release and click because Swing reports the popup trigger
		// on different mouse events on different platforms.
		m_ImageTable.addMouseListener(new MouseAdapter() {
				@Override
					public void mousePressed(MouseEvent me) {
					if(me.isPopupTrigger()) {
						popup(me);
					}
				}
				@Override
					public void mouseReleased(MouseEvent me) {
					if(me.isPopupTrigger()) {
						popup(me);
					}
				}
				private void popup(MouseEvent me) {
					// No context menu in DR mode.
					if(m_isDR) {
						return;
					}
					boolean enableSelectionItems = (m_ImageTable.getSelectedRowCount() > 0);
					JPopupMenu pm = new JPopupMenu();
					JMenuItem expItem = new JMenuItem(ResImg.L_EXPORT_SELECTED_IMAGES);
					expItem.addActionListener(new ActionListener() {
						@Override
							public void actionPerformed( ActionEvent ae )
						{
							if(m_ImageTable.getSelectedRowCount()<1) return;
							
							ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
							int[] selectedRows =  m_ImageTable.getSelectedRows(); 
							// Each menu action reads the selection when it runs, not when the menu
							// was built.
							for(Integer row : selectedRows) {
								CDecodedImage cdi = ((TableModelImages)(m_ImageTable.getModel())).getData().get(row);
								cdimageStack.add(cdi);
							}
							m_ImgOverviewListener.exportImages(cdimageStack);
						}
					});
					expItem.setEnabled(enableSelectionItems);
					
					JMenuItem expAllItem = new JMenuItem(ResImg.L_EXPORT_ALL_IMAGES);
					expAllItem.addActionListener(getExportAllImagesActionListener());
					
					JMenuItem mi = new JMenuItem(ResImg.L_MOVE_IMAGE);
					mi.addActionListener(new ActionListener() {
							@Override
								public void actionPerformed( ActionEvent ae )
							{
								if(m_ImageTable.getSelectedRowCount()<1) return;
								
								ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
								int[] selectedRows =  m_ImageTable.getSelectedRows(); 
								for(Integer row : selectedRows) {
									CDecodedImage cdi = ((TableModelImages)(m_ImageTable.getModel())).getData().get(row);
									cdimageStack.add(cdi);
								}
								m_ImgOverviewListener.moveImage(ImgOverviewPanel2.this, cdimageStack);
							}
						});
					mi.setEnabled(enableSelectionItems);
					
					Icon deleteicon = ResImg.loadIcon("icon_delete.png");
					JMenuItem ii = new JMenuItem(RxText.L_INACTIVATE, deleteicon);
					ii.addActionListener(new ActionListener() {
							@Override
								public void actionPerformed( ActionEvent ae )
							{
								if(m_ImageTable.getSelectedRowCount()<1) return;
								
								ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
								int[] selectedRows =  m_ImageTable.getSelectedRows();
								for(Integer row : selectedRows) {
									CDecodedImage cdi = ((TableModelImages)(m_ImageTable.getModel())).getData().get(row);
									cdimageStack.add(cdi);
								}
								m_ImgOverviewListener.inactivateImage(ImgOverviewPanel2.this, cdimageStack);
							}
						});
					ii.setEnabled(enableSelectionItems);
					
					pm.add(expItem);
					pm.add(expAllItem);
					pm.add(mi);
					pm.addSeparator();
					pm.add(ii);

					pm.show(m_ImageTable, me.getX(), me.getY());
				}
				

				public void mouseClicked(MouseEvent me) {
					if(me.isPopupTrigger()) {
						popup(me);
						return;
					}
					// Double-click: clears the selection, selects only the clicked row's image and
					// opens it through the listener and the browser panel.
					if(me.getClickCount()>1) {
						int row = m_ImageTable.rowAtPoint(me.getPoint());
						if(row >=0) {
							clearSelection();
							CDecodedImage cdi = ((TableModelImages)(m_ImageTable.getModel())).getData().get(row);
							cdi.setSelected(true);
							m_ImgOverviewListener.imageDblClicked(cdi);
							m_ImagePanel.onDoubleClick();
							repaint(); 
						}
					}
				}
			});

		// custom cell renderer: thumbnail and image type text in the first column
		m_ImageTable.getColumnModel().getColumn(0).setCellRenderer(
				new DefaultTableCellRenderer() {
					@Override
						public Component getTableCellRendererComponent(
							JTable table, Object value,
							boolean isSelected, boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

						if(c instanceof JLabel && value instanceof CDecodedImage) {
							// Row icons are cached by image ID; a thumbnail is built only on a
							// cache miss and cached only when a source image was found, so an
							// image without one gets a new blank icon on each paint.
							BufferedImage bi = m_MiniImageCache.get(new Integer(((CDecodedImage)value).getImageID()));
							if(bi==null) {
								int rh = m_ImageTable.getRowHeight();
								bi = new BufferedImage(rh,rh,BufferedImage.TYPE_INT_ARGB);
								Graphics2D g2 = bi.createGraphics();
								BufferedImage source = ((CDecodedImage)value).getImageThumbnail();
								if(source==null) {
									source = ((CDecodedImage)value).getDisplayImage(true);
								}

								if (source != null) {
									g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
									g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

									// Fits the source into an rh square keeping its aspect ratio
									// and centring it. Example: a 300x200 source with row height
									// 60 is drawn 60x40 at y offset 10.
									int sw = source.getWidth();
									int sh = source.getHeight();
									int dw = rh;
									int dh = rh;
									int xoff = 0;
									int yoff = 0;
									if(sw>sh) {
										dh = (int)(((double)(sh)/(double)(sw))*(double)(rh));
										yoff = (rh-dh)/2;
									} 
									if(sh>sw) {
										dw = (int)(((double)(sw)/(double)(sh))*(double)(rh));
										xoff = (rh-dw)/2;
									}
									g2.drawImage(source, xoff, yoff, dw,dh, null);
									// With DstAtop the result alpha equals the drawing colour's
									// alpha of 1, so the small bottom-right square and the 2-pixel
									// rounded outline become almost fully transparent.
									g2.setComposite(AlphaComposite.DstAtop);
									g2.setColor(new Color(255,255,255,1));
									g2.fillRect(rh-2, rh-2, 3, 3);
									g2.setStroke(new BasicStroke(2));
									g2.drawRoundRect(-1, -1, rh, rh, 6,6);
									g2.dispose();
									//Image cache
									m_MiniImageCache.put(new Integer(((CDecodedImage)value).getImageID()), bi);
								}
							}
							ImageIcon ii = new ImageIcon(bi);
							((JLabel)c).setIcon(ii);
							// Indexed by image type: 1 panoramic, 2 ceph, 3 intraoral, 4 photo, 5
							// CBCT; 0 and 6 show a blank. Subtype 120 adds the ceph tracing text.
							String[] types = {" ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, " "};
							String imageRefText = types[((CDecodedImage)value).getImageType()];
							boolean subTypeCephTracing = ((CDecodedImage) value).getImageInfo().getImageSubType() == 120;
							// Add subType ceph tracing..
							imageRefText = subTypeCephTracing ? imageRefText + " " + RxText.L_CEPH_TRACING : imageRefText;
							((JLabel)c).setText(" "+imageRefText);
							RxTable.setLabelStyle(table, (JLabel)c, isSelected, hasFocus, row, column, false);
						}
						return c;
					}
				}
			);

		// Removes the scroll pane's own wheel listeners so it no longer scrolls on the wheel by
		// itself.
		MouseWheelListener[] mwls = scroller2.getMouseWheelListeners();
		for( MouseWheelListener mwl: mwls ) {
			scroller2.removeMouseWheelListener(mwl);
		}

		// ########################## Date Checkbox Panel
		JPanel datePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel dates = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		dates.setOpaque(false);
		m_DatesPanel = dates;
		m_DatePanel = datePanel; 
		// The date list always shows its vertical scrollbar and never a horizontal one.
		JScrollPane scroller = new JScrollPane(dates ,ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroller.setOpaque(false);
		scroller.getViewport().setOpaque(false);
		scroller.getViewport().setBorder(null);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		
		datePanel.setBackground(Color.DARK_GRAY);
		
		// Dates (specific) border properties
		Border inner = new RoundedBorder(10, 1.5f, new Color(90, 117, 188));
		Border outer = BorderFactory.createEmptyBorder(2, 2, 2, 1);
		
		datePanel.setBorder(BorderFactory.createCompoundBorder(outer, inner));
		
		mainPanel.setOpaque(false);

		datePanel.add(RomexisToolBar.getLabelPanel(ResImg.L_BROWSER_DATES, false, null));
		datePanel.add(scroller);
		scroller.setAlignmentX(LEFT_ALIGNMENT);
		scroller.setAlignmentY(TOP_ALIGNMENT);
		// The All dates checkbox is created while m_DateChecks is still null, so it is not in that
		// list; its value -1 makes it m_AllDatesCheckBox.
		datePanel.add(getDateCheckPanel(ResImg.L_ALL_DATES, true, true, -1));
		datePanel.setMinimumSize(new Dimension(m_DatePanelWidth, 40));
		datePanel.setPreferredSize(new Dimension(m_DatePanelWidth, m_MinimumSize.height));
		datePanel.setMaximumSize(new Dimension(m_DatePanelWidth, 9999));
		// Caps the browser height at the starting minimum height.
		imagePanel.setMaximumSize(new Dimension(9999, m_MinimumSize.height));

		overviewPanel.add(scroller2container);
		
		scroller2container.add(m_ImageTableScroll);
		m_IntraBorder.setBackground(Color.DARK_GRAY);
		m_IntraBorder.add(m_IntraNavigatorPanel);
		m_IntraBorder.add( Box.createVerticalGlue());
		overviewPanel.add(m_IntraBorder);
		// Hidden at start; the browser panel received m_IntraBorder in its constructor.
		m_IntraBorder.setVisible(false);
		overviewPanel.add(datePanel);

		buttonPanel.setOpaque(false);
		mainPanel.add(buttonPanel);
		mainPanel.add(Box.createVerticalStrut(2));
		mainPanel.add(overviewPanel);
		// end of the overviewpanel-->mainPanel for images
		m_MainPanel = mainPanel;
		m_ButtonPanel = buttonPanel;

		// The toolbar may stretch horizontally but keeps its preferred height.
		Dimension bp = buttonPanel.getPreferredSize();
		bp.width = 9999;
		buttonPanel.setMaximumSize(bp);

		// panel with tabs: Overview-Study-Findings-Compare-Attachments
		m_TabbedPane = new JTabbedPane(JTabbedPane.LEFT);
		m_TabbedPane.addTab(ResImg.L_OVERVIEW + " (0)"  , mainPanel);
		if (m_App.isModuleOrFeatureLicensed(20)) {
			m_TabbedPane.addTab(ResImg.L_STUDY    + " (0)"  , m_StudyPanel);
		}

		// Insert the findings module as a TAB
		if (radiologyModule != null && isXrayModule) {
			if(radiologyModule!=null) {
				m_TabbedPane.addTab(ResImg.L_FINDINGS, radiologyModule); 
			}
		}

		if (!isXrayModule) {
			if(UITools.isInSmallYMode()) {
				m_TabbedPane.addTab(ResImg.L_COMPARE_SHORT, m_ImgComparePanel); // Compare Panel
			} else {
				m_TabbedPane.addTab(ResImg.L_COMPARE_SHORT, m_ImgComparePanel); // Compare Panel
			}
			m_TabbedPane.setOpaque(false);
			this.setOpaque(false);
		}
		if(!isPrintEditor) {
			m_AttachmentPanel = new AttachmentPanel(m_App, m_ImgOverviewListener);
			m_TabbedPane.addTab("Attachments"+" (0)"  , m_AttachmentPanel);
		}

		this.add(m_TabbedPane);

		// Selecting the compare tab requests the selected images at full size.
		m_TabbedPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if(m_TabbedPane.getSelectedComponent() == m_ImgComparePanel) {
						if(m_ImgOverviewListener != null) {
							// The compare tab needs the selected images full sized
							m_ImgOverviewListener.getSelectedAsFullSized();
						}
					}
				}
			});

		// Add component listener
		addComponentListener(new ComponentAdapter() {
				// Both handlers defer to the event queue so the work runs after pending layout; on
				// show the current mode is reapplied, on resize the filmstrip and carousel heights
				// are recalculated and the layout redone.
				@Override
				public void componentShown(ComponentEvent ce) {
					SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								m_ImagePanel.setMode(m_ImagePanel.mode);
							}
						});
				}
				@Override
					public void componentResized(ComponentEvent ce) {
					SwingUtilities.invokeLater(new Runnable(){
							public void run() {
								recalcFixedHeights(true);
							}
						});
				}
			});

	}
	
	// Fades out the properties dialog when the mouse leaves it above this panel
	public void trackMouse(Point mp) {
		// Fades and closes the browser's properties dialog when the mouse, above the top of this
		// panel, leaves the dialog; re-entering the dialog cancels the fade, and returning to the
		// panel's height cancels it and restores opacity 0.85.
		if(m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
			Point ip = this.getLocationOnScreen();
			// Screen y above this panel's top edge.
			if(mp.y<ip.y) {
				Point p = m_ImagePanel.m_PropertiesDialog.getLocationOnScreen();
				Rectangle r = new Rectangle(p.x,p.y,m_ImagePanel.m_PropertiesDialog.getWidth(), m_ImagePanel.m_PropertiesDialog.getHeight());
				if(r.contains(mp)) {
					if(m_FaderThread!=null) {
						try {
							m_FaderThread.interrupt();
						} catch(Exception ex) {
						}
					}
					m_FaderThread = null;
				} else {
					// A fade is started only when none is running.
					if(m_FaderThread==null) {
						m_FaderThread = new Thread(new Runnable() {
								public void run() {
									// An interrupt during this one-second wait cancels the fade;
									// once fading has started, interrupts only shorten the 10 ms
									// pauses.
									try {
										Thread.sleep(1000);
									} catch (InterruptedException ex) {
										return;
									}
									try {
										if(m_ImagePanel.m_PropertiesDialog != null && m_ImagePanel.m_PropertiesDialog.isShowing()) {
											float alpha = 0.85f;
											// Lowers opacity from 0.85 in steps of 0.1, about nine
											// steps of 10 ms before alpha drops below zero.
											while(alpha>=0f) {
												m_ImagePanel.m_PropertiesDialog.setTransparency(alpha);
												alpha -= 0.1f;
												try {
													Thread.sleep(10);
												} catch (InterruptedException ex1) {}
											}
											// Stores the dialog position in m_ManPopX/Y, which
											// saveToGlobalSettings writes into the settings
											// string.
											if(m_ImagePanel.m_PropertiesDialog.isShowing()) {
												m_ImagePanel.m_ManPopX = m_ImagePanel.m_PropertiesDialog.getLocation().x;
												m_ImagePanel.m_ManPopY = m_ImagePanel.m_PropertiesDialog.getLocation().y;
											}
											m_ImagePanel.m_PropertiesDialog.dispose();
										}
									} catch(Exception e) {}
									// Clears the field so trackMouse can start a new fade.
									m_FaderThread = null;
								}
							});
						m_FaderThread.start();
					}
				}
			} else {
				// Back at or below the panel top: cancel any fade and restore opacity.
				if(m_FaderThread!=null) {
					try {
						m_FaderThread.interrupt();
					} catch(Exception ex) {
					}
					m_FaderThread = null;
					if(m_ImagePanel.m_PropertiesDialog != null) {
						m_ImagePanel.m_PropertiesDialog.setTransparency(0.85f);
					}
				}
			}
		}
	}


	/**
	 * Derives the filmstrip height from the visible scroll area and the carousel height as two
	 * thirds of it, then clamps them. Example: scroll height 300, hidden bar counted as 16,
	 * thumbdesc 30, thumbedgedist 5 gives filmstrip 244 and carousel 162, then filmstrip is capped
	 * to 230.
	 */
	private void recalcFixedHeights(boolean refresh) {
		int scrollh = m_ImagePanelScroll.getHorizontalScrollBar().getHeight();
		if (!m_ImagePanelScroll.getHorizontalScrollBar().isShowing()) {
			scrollh = 16;
		}
		m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanelScroll.getHeight() - scrollh - m_ImagePanel.thumbdesc - (m_ImagePanel.thumbedgedist*2);

		// set default value = 2/3 of filmstrip
		m_ImagePanel.m_CategoryCarouselHeight  = (int) (((double) m_ImagePanel.m_CategoryFilmstripHeight)*2.0 /3.0);
		if(m_ImagePanel.m_CategoryFilmstripHeight>230) 	m_ImagePanel.m_CategoryFilmstripHeight = 230;
		if(m_ImagePanel.m_CategoryCarouselHeight>230) 	m_ImagePanel.m_CategoryCarouselHeight  = 230;
		if(m_ImagePanel.m_CategoryCarouselHeight<100)       m_ImagePanel.m_CategoryCarouselHeight  = 100;
		if(refresh) {
			m_ImagePanel.setMode(m_ImagePanel.mode);
		}
	}

	//######################### Menu Bits to global setting hack ########################

	Hashtable<Integer, BufferedImage> m_MiniImageCache = new Hashtable<Integer, BufferedImage>();
	/**
	 * Filter checkbox for all dates; its state mirrors whether every date and year box is checked.
	 */
	JCheckBox    m_AllDatesCheckBox;
	/**
	 * Settings string last loaded or saved for m_LastUser; saveToGlobalSettings skips the write
	 * when the new string equals it.
	 */
	String       m_GlobalSettingsString;
	/**
	 * User whose settings are loaded and saved; setUser keeps the previous one when given null.
	 */
	CUser        m_LastUser;

	public JPanel getButtonPanel() {
		return m_ButtonPanel;
	}


	/**
	 * Updates the GUI.
	 * Re-lays out the image panel in its current mode.
	 */
	public void resize() {
		m_ImagePanel.setMode(m_ImagePanel.mode);
	}
	
	
	/**
	 * Creates a panel with a checkbox and properties.
	 * @param date - date string
	 * @param front - false for a year entry (bold, text before the box)
	 * @param center - center the checkbox
	 * @param daten - date as yyyymmdd, a year, or -1 for all dates
	 * @return the panel
	 */
	public JPanel getDateCheckPanel(String date, boolean front, boolean center, int daten) {
		JPanel alldates  = new JPanel();
		alldates.setAlignmentX(Component.LEFT_ALIGNMENT);
		alldates.setAlignmentY(Component.TOP_ALIGNMENT);
		alldates.setLayout(new BoxLayout(alldates, BoxLayout.X_AXIS));
		alldates.setOpaque(false);
		final JCheckBox allcheck = new JCheckBox(date);
		if(m_DateChecks != null ) {
			m_DateChecks.add(allcheck);
		}
		allcheck.putClientProperty("ROMEXIS.DATE.CHECK", new Integer(daten));
		allcheck.setSelected(true);
		allcheck.addActionListener(new ActionListener() {
				@Override
					public void actionPerformed(ActionEvent ae) {
					
					// Each box stores its value: -1 for all dates, a year such as 2021, or a date
					// such as 20210315.
					Integer   dn = (Integer)allcheck.getClientProperty("ROMEXIS.DATE.CHECK");
					// Values below 100000 are the year and all-dates boxes, which cascade: a year
					// box sets every date box whose value / 10000 equals it, e.g. 2021 covers
					// 20210315; all dates sets every box in the list.
					if(dn.intValue() < 100000) {
						for(JCheckBox cb: m_DateChecks) {
							Integer   cdn = (Integer)cb.getClientProperty("ROMEXIS.DATE.CHECK");
							if(dn.intValue() > 0) { // Year pressed
								if(cdn.intValue() > 100000) {
									int year = cdn.intValue() / 10000;
									if(year == dn.intValue()) {
										cb.setSelected(allcheck.isSelected());
									}
								}
							} else { // All dates
								cb.setSelected(allcheck.isSelected());
							}
						}
					}
					// Collects the values of checked boxes (years included, which match no image
					// date) and whether all boxes are checked.
					LinkedList<Integer> okdates = new LinkedList<Integer>();
					boolean allselected = true;
					for(JCheckBox cb: m_DateChecks) {
						if(cb.isSelected()) {
							Integer cdn = (Integer)cb.getClientProperty("ROMEXIS.DATE.CHECK");
							okdates.add(cdn);
						} else {
							allselected = false;
						}
					}
					if(m_AllDatesCheckBox != null) {
						m_AllDatesCheckBox.setSelected(allselected);
					}
					// The browser applies the date filter first; the navigator then gets the
					// browser's filtered intra list.
					m_ImagePanel.filterImages(okdates);

					// Update intra navigator
					ArrayList<CDecodedImage> intras = new ArrayList<CDecodedImage>();
					intras.addAll(m_ImagePanel.intraImages);
					m_IntraNavigatorPanel.setImages(intras, false);

					// Update table
					ArrayList<CDecodedImage> tableImages = new ArrayList<CDecodedImage>();
					tableImages.addAll(m_ImgContext.getImages());
					// Filter out all images that doesnt match the selected dates
					ArrayList<CDecodedImage> remove = new ArrayList<CDecodedImage>();
					// The table is refiltered from the full context, not from its current rows, so
					// rechecking a date brings its images back.
					if(!tableImages.isEmpty()){
						for (CDecodedImage cdi : tableImages){
							Integer cdidate = new Integer(cdi.getImageInfo().getImageDate());
							if(!okdates.contains(cdidate)){
								remove.add(cdi);
							}
						}
						// Remove all images that should not be display according to selected dates in panel.
						// Needs to be done in separate loop, otherwise concurrentModificationException is causes
						for(CDecodedImage cdi : remove){
							tableImages.remove(cdi);
						}
					}
					((TableModelImages)m_ImageTable.getModel()).setData(tableImages);
					((TableModelImages)m_ImageTable.getModel()).fireTableDataChanged();
				}
			});
		JLabel alllabel  = new JLabel(date);
		allcheck.setForeground(Color.WHITE);
		// Year entries: bold 15 point text, placed before the box.
		if(!front) {
			allcheck.setFont(alllabel.getFont().deriveFont(Font.BOLD, 15));
		}
		if(center) {
			alldates.add(Box.createHorizontalGlue());
		} else {
			alldates.add(Box.createHorizontalStrut(2));
		}
		if(!front) {
			allcheck.setHorizontalTextPosition(SwingConstants.LEADING);
		}
		alldates.add(allcheck);
		alldates.add(Box.createHorizontalGlue());
		// Rows are 90 pixels wide and one label line plus 2 pixels high.
		Dimension p = new Dimension(90, alllabel.getPreferredSize().height+2);
		alldates.setMaximumSize(p);
		if(!center) {
			allcheck.setMaximumSize(p);
			allcheck.setPreferredSize(p);
		}
		if(daten<0) {
			m_AllDatesCheckBox = allcheck;
		}
		return alldates;
	}
	

	/**
	 * Hides refresh and disables the study tab, found by type since its index depends on
	 * licensing; without a study tab nothing is disabled.
	 */
	public void initComponentForRxViewer() {
		m_ButtonRefresh.setVisible(false);

		// Disable the SudySelection tab
		int tabCount = m_TabbedPane.getTabCount();
		int studyTabIndex = -1;
		for(int i = 0; i < tabCount; i++) {
			Component comp = m_TabbedPane.getComponentAt(i);
			if(comp instanceof StudySelectionPanel) {
				studyTabIndex = i;
				break;
			}
		}
		if(studyTabIndex != -1) {
			m_TabbedPane.setEnabledAt(studyTabIndex, false);
		}
	}
	

	public boolean isRadiologyTabSelected() {
		Component comp = m_TabbedPane.getSelectedComponent();
		return comp instanceof RadiologyPanel;
	}

	/**
	 * A null user reuses the last one. The settings string is reset to empty before loading, so
	 * when no stored setting is found the next save writes one.
	 */
	public void setUser(CUser cuser) {
		if(cuser != null) {
			m_LastUser = cuser;
		}
		if(m_LastUser != null) {
			m_GlobalSettingsString = new String("");
			resetToGlobalSettings(RxSettings.getGlobalSettings(), m_LastUser);
		}
	}

	/**
	 * Height read from and written to the fourth field of the settings string; a value of 0 or
	 * less is saved as an empty field.
	 */
	public int m_StoredHeight = -1; 
	
	// Setting keys: 800 imaging module, 801 print editor, 802 DR imaging module
	private void resetToGlobalSettings(LinkedList<GlobalSetting> globalSettings, CUser cuser) {
		boolean found = false;
		for(GlobalSetting gs: globalSettings) {
			// A setting matches when its key fits the current mode and its int value is the user's
			// person ID; a match with a null string is skipped and the search goes on.
			if(gs.getSKey() == ( m_isPrintEditor ? 801 : (m_isDR ? 802 : 800))) {
				if(gs.getIntValue() == cuser.getPersonID()) {
					String s = gs.getStringValue();
					if(s != null) {
						m_GlobalSettingsString = new String(s);
						// The empty height field in the middle is kept by split, so field
						// positions stay fixed; trailing empty fields are dropped.
						String[] ss = s.split(";");
						if(ss == null || ss.length <= 0) {
							continue;
						}
						String sss = ss[0];
						int bits = -1;
						try {
							// An unparsable first field leaves bits at -1, which skips all flag
							// decoding but still reads the remaining fields.
							bits = Integer.parseInt(sss, 16);
						} catch(NumberFormatException ex) {
							bits = -1;
						}
						if(bits != -1) {
							// Layout: bits 27 and up mode, 20 to 26 category mask, 16 to 19 sort
							// mode, 5 to 15 display flags. Example: 29f18000 gives mode 5, mask
							// 31, sort 1 and only the tooth sites flag.
							m_DefaultMode = (bits >>> (7+16+4));
							m_ShowCats    = (bits & 0x7f00000)>>(16+4);
							m_SortMode    = (bits &   0xf0000)>>16;
							// A mask of 0 or 32 and up is reset to all five categories, and the
							// mode is re-read from bit 24 upward.
							if(m_ShowCats==0 || m_ShowCats>=32) {
								System.out.println("ShowCats:"+m_ShowCats+":bits:"+Integer.toHexString(bits)+":shifted:"+Integer.toHexString(((bits & 0x7f00000)>>(16+4))));
								m_DefaultMode = (bits >> 24);
								m_ShowCats = 31;
							}
							// Modes above 10 are capped to 10.
							if(m_DefaultMode>10) {
								System.out.println("Default Mode:"+m_DefaultMode+":bits:"+Integer.toHexString(bits)+":shifted:"+Integer.toHexString(bits >>> (7+16+4)));
								m_DefaultMode = 10;
							}	
							int opts = bits & 0xffff;
							
							// Each flag bit from 15 down to 5 sets one browser display option.
							m_ImagePanel.showToothSites           = (opts & 1<<15)!=0 ? true : false;
							m_ImagePanel.showImageDate            = (opts & 1<<14)!=0 ? true : false;
							m_ImagePanel.showEvaluation           = (opts & 1<<13)!=0 ? true : false;
							m_ImagePanel.showUpdateDate           = (opts & 1<<12)!=0 ? true : false;
							m_ImagePanel.showComment              = (opts & 1<<11)!=0 ? true : false;
							
							m_ImagePanel.showIntraNavigator       = (opts & 1<<10)!=0 ? true : false;
							m_ImagePanel.showIntraCategories      = (opts & 1<< 9)!=0 ? true : false;
							
							m_ImagePanel.closeOnDoubleClick       = (opts & 1<< 8)!=0 ? true : false;
							m_ImagePanel.showProperties           = (opts & 1<< 7)!=0 ? true : false;
							m_ImagePanel.showPatches              = (opts & 1<< 6)!=0 ? true : false;
							m_ImagePanel.showSmallHeadings        = (opts & 1<< 5)!=0 ? true : false;
						}
						// Fields 1 and 2 hold the properties dialog position; unparsable fields
						// keep the current values.
						if(ss.length>1) {                                                        
							try {
								m_ImagePanel.m_ManPopX = Integer.parseInt(ss[1]);
							} catch(NumberFormatException ex1) {}
						}
						if(ss.length>2) {
							try {
								m_ImagePanel.m_ManPopY = Integer.parseInt(ss[2]);
							} catch(NumberFormatException ex1) {}
						}							
						if(ss.length>3) {
							try {
								// An empty field, saved when no height was stored, fails to parse
								// and leaves m_StoredHeight unchanged.
								m_StoredHeight= Integer.parseInt(ss[3]);
							} catch(NumberFormatException ex1) {}
						}							
						if(ss.length>4) {
							try {
								m_ImagePanel.m_AllImagesHeight= Integer.parseInt(ss[4]);
								// Values below 20 fall back to 124 for all images and 79 for the
								// grid.
								if(m_ImagePanel.m_AllImagesHeight<20) m_ImagePanel.m_AllImagesHeight = 124;
							} catch(NumberFormatException ex1) {}
						}
						if(ss.length>5) {
							try {
								m_ImagePanel.m_CategoryGridHeight = Integer.parseInt(ss[5]);
								if(m_ImagePanel.m_CategoryGridHeight<20) m_ImagePanel.m_CategoryGridHeight = 79;
							} catch(NumberFormatException ex1) {}
						}
						found = true;
						break;
					}
				}
			}
		}
		// No usable setting for this user and mode: the browser uses its defaults.
		if(!found) {
			m_ImagePanel.resetToDefaults();
		}
	}
	
	/**
	 * Packs the current view state into the hex settings value and stores it for m_LastUser under
	 * key 800, 801 or 802. Example: mode 5, all five categories, sort 1 and only tooth sites give
	 * 0x29f18000, saved as "29f18000;x;y;h;all;grid;". The mode field starts at bit 27, so modes
	 * up to 15 give a hex value that Integer.parseInt reads back.
	 */
	private void saveToGlobalSettings() {
		int bits = 0;
		bits |= (m_DefaultMode<<(7+16+4));
		bits |= (m_ShowCats <<(16+4));
		bits |= (m_SortMode <<(16));
		
		if(m_ImagePanel.showToothSites)           bits |= (1<<15);
		if(m_ImagePanel.showImageDate)            bits |= (1<<14);
		if(m_ImagePanel.showEvaluation)           bits |= (1<<13);
		if(m_ImagePanel.showUpdateDate)           bits |= (1<<12);
		if(m_ImagePanel.showComment)              bits |= (1<<11);
		
		if(m_ImagePanel.showIntraNavigator)       bits |= (1<<10);
		if(m_ImagePanel.showIntraCategories)      bits |= (1<< 9);

		if(m_ImagePanel.closeOnDoubleClick)       bits |= (1<< 8);
		if(m_ImagePanel.showProperties)           bits |= (1<< 7);
		if(m_ImagePanel.showPatches)              bits |= (1<< 6);
		if(m_ImagePanel.showSmallHeadings)        bits |= (1<< 5);
		
		String saveString = Integer.toHexString(bits)+";"+m_ImagePanel.m_ManPopX+";"+m_ImagePanel.m_ManPopY+";"+
			(m_StoredHeight>0 ? Integer.toString(m_StoredHeight) : "")+";"+
			m_ImagePanel.m_AllImagesHeight+";"+
			m_ImagePanel.m_CategoryGridHeight+";"
			;
		// Skips the write when nothing changed or no user is known. The user's existing setting is
		// looked up to choose between replace and insert; after the server call, whether it
		// succeeded or threw, the local global settings list is updated with the new value.
		if(!saveString.equals(m_GlobalSettingsString) && m_LastUser != null) {
			GlobalSetting oldsetting = null;
			// Get old setting, if present
			for(GlobalSetting gs: RxSettings.getGlobalSettings()) {
				if(gs.getSKey() == ( m_isPrintEditor ? 801 : (m_isDR ? 802 : 800))) {
					if(gs.getIntValue() == m_LastUser.getPersonID()) {
						oldsetting = gs;
						break;
					}
				}
			}
			// Stored before the server call, so a later save with the same string is skipped even
			// if this write fails.
			m_GlobalSettingsString = saveString;
			System.out.println("ImgOverviewPanel:saveChanges saving:"+saveString+":"+m_LastUser.getName()+":Mode:"+m_DefaultMode+":Cats:"+m_ShowCats+":Sort:"+m_SortMode+":Bits:"+Integer.toHexString(bits));
			GlobalSetting gs = new GlobalSetting();
			gs.setSKey( m_isPrintEditor ? 801 : (m_isDR ? 802 : 800));
			if(m_LastUser!=null) {
				gs.setIntValue(m_LastUser.getPersonID());
			}
			gs.setStringValue(saveString);
			gs.setUpdatedBy(m_LastUser.getPersonID());
			try {
				// Replacing also updates the cached old setting object; inserting adds the
				// server's returned setting to the local list.
				if(oldsetting != null) {
					System.out.println("ImgOverviewPanel:saveChanges replacing old setting for:"+m_LastUser.getPersonID());
					m_App.getBaseProxy().replaceGlobalSettingValue(gs);
					// Sync to global settings
					oldsetting.setStringValue(saveString);
					oldsetting.setClean();
				} else {
					System.out.println("ImgOverviewPanel:saveChanges inserting new setting for:"+m_LastUser.getPersonID());
					GlobalSetting ngs = m_App.getBaseProxy().insertGlobalSettingValue(gs);
					// Sync to global settings
					RxSettings.getGlobalSettings().add(ngs);
				}
			} catch(Exception ex) {
				System.out.println("ImgOverviewPanel:error saving changes:"+ex);
			}
			// Sync to global settings
			RxSettings.replaceGlobalSettingValue(gs);
		}
	}

	//#############################################################################

	protected JScrollPane createImageListPane(ImageList imageList, Dimension size) {
		// Wraps an image list in a vertical-only scroll pane no larger than size, scrolling 20
		// pixels per unit and 100 per block.
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(imageList);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);
		sp.setMaximumSize(new Dimension(size));
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.getVerticalScrollBar().setBlockIncrement(100);
		sp.getVerticalScrollBar().setUnitIncrement(20);
		return sp;
	}

	/**
	 * Toggles the selection of the chosen entry, or of every image in it when it is a stack, then
	 * repaints; the listener is notified even when nothing was chosen.
	 */
	private void imageSelChanged( ImageList imageList )
	{
		// Fire selection change
		Object image = imageList.getSelectedImage();
		if (image != null) {
			if (image instanceof CDecodedImage) {
				((CDecodedImage)image).toggleSelection();
			} else if (image != null && image instanceof Collection) {
				// Stacked images
				Collection c = (Collection) image;
				Iterator it = c.iterator();
				while (it.hasNext()) {
					Object item = it.next();
					if (item != null && item instanceof CDecodedImage) {
						((CDecodedImage)item).toggleSelection();
					}
				}
			}
			repaint();
		}
		if( m_ImgOverviewListener != null )
		{
			m_ImgOverviewListener.selectionChanged();
		}
	}

	public void selectionChanged(){
		updateSelectedLabel();
	}

	/**
	 * Both labels show the number of selected images in the context, or 0 before any context is
	 * set.
	 */
	private void updateSelectedLabel() {
		int size = 0;
		if (m_ImgContext != null) {
			size = m_ImgContext.getImageSelection().size();
		}
		m_SelectedLabel.setText(ResImg.L_SELECTED + ":" + size);
		m_SelectedLabelStudy.setText(ResImg.L_SELECTED + ":" + size);
	}

	/**
	 * Builds the overview toolbar left to right: mode toggles, settings, previous/next, category
	 * toggles, category label, size slider, action buttons and the expand button. It also fills
	 * the study tab's button row and inserts it at the top of m_StudyPanel, so the study panel
	 * must exist first.
	 */
	private JPanel createButtonPanel(boolean xrayModule, boolean isPrintEditor) {
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		Action action = null;

		// ########################### Category Buttons
		action = new AbstractAction() {
				// Categories view: no category is highlighted and the browser is shown and set to
				// mode 0 directly.
				public void actionPerformed(ActionEvent e) {
					deselectCategoryButtons();
					m_ImagePanelScroll.setVisible(true);
					m_ImageTableScroll.setVisible(false);
					m_ImagePanel.setMode(0);
				}
			};
		m_ButtonCategories = new JToggleButton(action);
		
		m_ButtonCategories.setIcon(ResImg.loadIcon("i_browser_categories.png"));
		m_ButtonCategories.setToolTipText(ResImg.L_BROWSER_CATEGORIES);
		m_ButtonCategories.setSelected(true);
		m_ButtonCategories.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(Box.createHorizontalStrut( 1 ));
		panel.add(m_ButtonCategories);

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					deselectCategoryButtons();
					m_ImagePanelScroll.setVisible(false);
					m_ImageTableScroll.setVisible(true);
					// Table view hides the browser and sets it to mode 0 through setBrowserMode.
					setBrowserMode(0);
				}
			};
		m_ButtonTable = new JToggleButton( action );
		m_ButtonTable.setIcon( ResImg.loadIcon( "i_browser_table.png" ) );
		m_ButtonTable.setToolTipText( ResImg.L_BROWSER_ALL_IMAGES_TABLE_FORMAT );
		m_ButtonTable.setSelected(false);
		m_ButtonTable.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonTable);

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					deselectCategoryButtons();
					m_ImagePanelScroll.setVisible(true);
					m_ImageTableScroll.setVisible(false);
					setBrowserMode(1);
				}
			};
		m_ButtonAllImages = new JToggleButton(action);
		m_ButtonAllImages.setIcon(ResImg.loadIcon("i_browser_all_images.png"));
		m_ButtonAllImages.setToolTipText(ResImg.L_BROWSER_ALL_IMAGES);
		m_ButtonAllImages.setSelected(false);
		m_ButtonAllImages.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonAllImages);

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Grid, filmstrip and carousel re-highlight the browser's current category.
					setCategoryButtonSelected(m_ImagePanel.currentcat);
					m_ImagePanelScroll.setVisible(true);
					m_ImageTableScroll.setVisible(false);
					setBrowserMode(2);
				}
			};
		m_ButtonGrid = new JToggleButton(action);
		m_ButtonGrid.setIcon(ResImg.loadIcon("i_browser_grid.png"));
		m_ButtonGrid.setToolTipText(ResImg.L_BROWSER_GRID);
		m_ButtonGrid.setSelected(false);
		if(!m_isDR) {
			m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		} else {
			m_ButtonGrid.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		}
		panel.add(m_ButtonGrid);

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					setCategoryButtonSelected(m_ImagePanel.currentcat);
					m_ImagePanelScroll.setVisible(true);
					m_ImageTableScroll.setVisible(false);
					setBrowserMode(3);
				}
			};
		m_ButtonFilmstrip = new JToggleButton(action);
		m_ButtonFilmstrip.setIcon(ResImg.loadIcon("i_browser_filmstrip.png"));
		m_ButtonFilmstrip.setToolTipText(ResImg.L_BROWSER_FILMSTRIP);
		m_ButtonFilmstrip.setSelected(false);
		m_ButtonFilmstrip.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);

		// no category filmstrip in DR
		if(!m_isDR) {
			panel.add(m_ButtonFilmstrip);
		}
		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					setCategoryButtonSelected(m_ImagePanel.currentcat);
					m_ImagePanelScroll.setVisible(true);
					m_ImageTableScroll.setVisible(false);
					setBrowserMode(4);
				}
			};
		m_ButtonCarousel = new JToggleButton(action);
		m_ButtonCarousel.setIcon(ResImg.loadIcon("i_browser_carousel.png"));
		m_ButtonCarousel.setToolTipText(ResImg.L_BROWSER_CAROUSEL);
		m_ButtonCarousel.setSelected(false);
		m_ButtonCarousel.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);

		// no category carousel in DR
		if(!m_isDR) {
			panel.add(m_ButtonCarousel);
		}
		// Only one mode toggle can be selected at a time.
		ButtonGroup g = new ButtonGroup();
		
		g.add(m_ButtonCategories);
		g.add(m_ButtonTable);
		g.add(m_ButtonAllImages);
		g.add(m_ButtonGrid);
		g.add(m_ButtonFilmstrip);
		g.add(m_ButtonCarousel);

		if(!m_CatButtons){
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(8));
		}
		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					// Settings and previous/next are toggles used as push buttons: each action
					// deselects its button at once.
					m_ImagePanel.showBrowserOptions(m_ButtonSettings, 0, m_ButtonSettings.getHeight() + 2, false);
					m_ButtonSettings.setSelected(false);
				}
			};
		m_ButtonSettings = new JToggleButton(action);
		m_ButtonSettings.setIcon(ResImg.loadIcon("i_browser_settings.png"));
		m_ButtonSettings.setToolTipText(ResImg.L_BROWSER_SETTINGS);
		m_ButtonSettings.setSelected(false);
		panel.add(m_ButtonSettings);

		if(!m_CatButtons){
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(8));
		}

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_ImagePanel.previous();
					m_ButtonPrev.setSelected(false);
				}
			};
		m_ButtonPrev = new JToggleButton(action);
		m_ButtonPrev.setIcon(ResImg.loadIcon("i_browser_previous.png"));
		m_ButtonPrev.setToolTipText(ResImg.L_BROWSER_PREVIOUS);
		m_ButtonPrev.setSelected(false);
		m_ButtonPrev.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(m_ButtonPrev);

		action = new AbstractAction() {
				public void actionPerformed(ActionEvent e) {
					m_ImagePanel.next();
					m_ButtonNext.setSelected(false);
				}
			};
		m_ButtonNext = new JToggleButton(action);
		m_ButtonNext.setIcon(ResImg.loadIcon("i_browser_next.png"));
		m_ButtonNext.setToolTipText(ResImg.L_BROWSER_NEXT);
		m_ButtonNext.setSelected(false);
		m_ButtonNext.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		panel.add(m_ButtonNext);

		// Panorama
		action = new AbstractAction(RxText.L_PANO) {
				public void actionPerformed(ActionEvent e) {
					onShow(e);
				}
			};
		m_ButtonPan = new JToggleButton(action);
		m_ButtonPan.putClientProperty("CYREREX_TOGGLE_BUTTON_LEFT", Boolean.TRUE);
		panel.add(m_ButtonPan);

		// CBCT
		action = new AbstractAction(RxText.L_CBCT) {
				public void actionPerformed(ActionEvent e) {
					onShow(e);
				}
			};
		m_ButtonCBCT = new JToggleButton(action);
		m_ButtonCBCT.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonCBCT);

		// Cephalo
		action = new AbstractAction(RxText.L_CEPH) {
				public void actionPerformed(ActionEvent e) {
					onShow(e);
				}
			};
		m_ButtonCeph = new JToggleButton(action);
		m_ButtonCeph.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonCeph);

		// Photography
		action = new AbstractAction(RxText.L_PHOTO) {
				public void actionPerformed(ActionEvent e) {
					onShow(e);
				}
			};
		m_ButtonPhoto = new JToggleButton(action);
		m_ButtonPhoto.putClientProperty("CYREREX_TOGGLE_BUTTON_CENTER", Boolean.TRUE);
		panel.add(m_ButtonPhoto);

		// Intra
		action = new AbstractAction(RxText.L_INTRA) {
				public void actionPerformed(ActionEvent e) {
					onShow(e);
				}
			};
		m_ButtonIntra = new JToggleButton(action);
		m_ButtonIntra.putClientProperty("CYREREX_TOGGLE_BUTTON_RIGHT", Boolean.TRUE);
		panel.add(m_ButtonIntra);

		m_CatGroup = new ButtonGroup();
		m_CatGroup.add(m_ButtonPan);
		m_CatGroup.add(m_ButtonCBCT);
		m_CatGroup.add(m_ButtonCeph);
		m_CatGroup.add(m_ButtonPhoto);
		m_CatGroup.add(m_ButtonOther);
		m_CatGroup.add(m_ButtonIntra);

		// Show categories buttons
		   if(m_CatButtons){
				m_ButtonPrev.setVisible(false);
				m_ButtonNext.setVisible(false);
		   } else {
				m_ButtonPan.setVisible(false);
				m_ButtonCBCT.setVisible(false);
				m_ButtonCeph.setVisible(false);
				m_ButtonPhoto.setVisible(false);
				m_ButtonIntra.setVisible(false);
		   }

		panel.add(Box.createHorizontalGlue());

		if(!m_CatButtons){
			panel.add(Box.createHorizontalStrut(16));
		} else {
			panel.add(Box.createHorizontalStrut(6));
		}

		// Blank two-line HTML reserves the label's height; the label is passed to the browser
		// panel.
		m_LabelCategory = new JLabel("<html>&nbsp<br><small>&nbsp");
		m_LabelCategory.setVisible(true);
		m_LabelCategory.setFont(m_LabelCategory.getFont().deriveFont(Font.BOLD));
		panel.add(m_LabelCategory);

		if(!m_CatButtons){
			panel.add(Box.createHorizontalStrut(16));
		}
		panel.add(Box.createHorizontalGlue());

		// Thumbnail height range 66 to 230 pixels, starting at 144.
		m_SliderScale = new JSlider(JSlider.HORIZONTAL, 66, 230, 144);
		m_SliderChangeListener =  new ChangeListener() {
				public void stateChanged(ChangeEvent ce) {
					if(m_ImagePanel != null) {
						// In categories mode the slider has no effect.
						if(m_ImagePanel.mode == 0) return;
						m_ImagePanel.thumbheight = m_SliderScale.getValue();
						// Example: value 144 gives thumb width 216 and spacing 216/10 + 10 = 31.
						m_ImagePanel.thumbwidth  = 3*m_ImagePanel.thumbheight/2;
						m_ImagePanel.thumbdist = m_ImagePanel.thumbwidth/10 + 10;
						// The new height is kept per mode so each remembers its own size: all
						// images (and grid while intramode), grid, filmstrip, carousel.
						if(m_ImagePanel.mode == 1 ||
								(m_ImagePanel.mode == 2 && m_ImagePanel.intramode)) {
							m_ImagePanel.m_AllImagesHeight = m_ImagePanel.thumbheight;
						} else if(m_ImagePanel.mode == 2) {
							m_ImagePanel.m_CategoryGridHeight = m_ImagePanel.thumbheight;
						} else if(m_ImagePanel.mode == 3) {
							m_ImagePanel.m_CategoryFilmstripHeight = m_ImagePanel.thumbheight;
						} else if(m_ImagePanel.mode == 4) {
							m_ImagePanel.m_CategoryCarouselHeight = m_ImagePanel.thumbheight;
						}
						m_ImagePanel.setMode(m_ImagePanel.mode);
					}
				}
			};
		m_SliderScale.addChangeListener(m_SliderChangeListener);
		JPanel sliderparent = new JPanel();
		sliderparent.setLayout(new BoxLayout(sliderparent, BoxLayout.X_AXIS));
		sliderparent.setOpaque(false);
		sliderparent.add(new JLabel(" - "));
		sliderparent.add(m_SliderScale);
		sliderparent.add(new JLabel(" + "));
		panel.add(sliderparent);

		if(!m_CatButtons){
			panel.add(Box.createHorizontalStrut(10));
		} else {
			panel.add(Box.createHorizontalStrut(6));
		}
		// Slider width 50 with category buttons, 100 without.
		Dimension sd = new Dimension(m_CatButtons ? 50 : 100, m_SliderScale.getPreferredSize().height);
		m_SliderScale.setMaximumSize(sd);
		m_SliderScale.setPreferredSize(sd);
		m_SliderScale.setOpaque(false);

		action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
				public void actionPerformed(ActionEvent e) {
					onViewSelected();
				}
			};
		m_ButtonViewSelected = new JButton(action);
		int w = m_ButtonViewSelected.getPreferredSize().width;
		int h = m_ButtonCategories.getPreferredSize().height;
		LayoutTools.setComponentSize( m_ButtonViewSelected, w, h );

		action = new AbstractAction(ResImg.L_VIEW_STUDY) {
				public void actionPerformed(ActionEvent e) {
					onViewStudy();
				}
			};
		m_ButtonViewStudy = new JButton(action);

		action = new AbstractAction(ResImg.L_DELETE_STUDY) {
				public void actionPerformed(ActionEvent e) {
					onDeleteStudy();
				}
			};
		m_ButtonDeleteStudy = new JButton(action);

		action = new AbstractAction(ResImg.L_VIEW_SELECTED) {
				public void actionPerformed(ActionEvent e) {
					onViewSelected();
				}
			};
		JButton buttonViewSelectedFromStudy = new JButton(action);

		action = new AbstractAction(ResImg.L_SET_COMMENT) {
				public void actionPerformed(ActionEvent e) {
					onSetStudyComment();
				}
			};
		JButton buttonSetStudyComment = new JButton(action);

		JPanel studyBtnPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
		studyBtnPanel.setOpaque(false);
		
		// In the X-ray module the toolbar gets View Selected and the study tab gets its study
		// buttons; comment and delete are left out of the print editor.
		if(xrayModule) {
			panel.add(m_ButtonViewSelected);
			JComponent[] components = { m_ButtonViewStudy, m_ButtonDeleteStudy, buttonViewSelectedFromStudy };
			LayoutTools.makeSameSize( components, (short) 1 );
			studyBtnPanel.add(m_ButtonViewStudy);
			studyBtnPanel.add(buttonViewSelectedFromStudy);
			
			studyBtnPanel.add(PanelFactory.createFillerX()); // Glue
			studyBtnPanel.add(PanelFactory.createFillerX()); // Glue

			if(!isPrintEditor) {
				studyBtnPanel.add(buttonSetStudyComment);
				studyBtnPanel.add(PanelFactory.createFillerX()); // Glue
				studyBtnPanel.add(m_ButtonDeleteStudy);
			}
			
		}
		action = new AbstractAction(RxText.L_CLEAR_SELECTION) {
				public void actionPerformed(ActionEvent e) {
					clearSelection();
				}
			};

		JButton buttonClearInStudy = new JButton(action);
		studyBtnPanel.add(buttonClearInStudy);
		studyBtnPanel.add(Box.createRigidArea(new Dimension(12, 0)));
		
		// DR uses a plain "Clear" label.
		action = new AbstractAction(m_isDR ? "Clear" : RxText.L_CLEAR_SELECTION) {
				public void actionPerformed(ActionEvent e) {
					clearSelection();
				}
			};
		m_ButtonClear = new JButton(action);
		panel.add(m_ButtonClear);
		w = m_ButtonClear.getPreferredSize().width;
		LayoutTools.setComponentSize( m_ButtonClear, w, h );

		m_StudyButtonPanel = studyBtnPanel;
		// Inserted at index 0 and 1 so the button row and a 2-pixel gap sit above the study list.
		m_StudyPanel.add(studyBtnPanel, 0);
		m_StudyPanel.add(Box.createVerticalStrut(2), 1);
		m_StudyPanel.setOpaque(false);
		
		if(!m_CatButtons){
			panel.add(Box.createRigidArea(new Dimension(12, 0)));
		} else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}
		
		m_SelectedLabel = new JLabel(ResImg.L_SELECTED + ":0");
		m_SelectedLabelStudy   = new JLabel(ResImg.L_SELECTED + ":0");
		panel.add(m_SelectedLabel);
		studyBtnPanel.add(m_SelectedLabelStudy);
		if(!m_CatButtons){
			panel.add(Box.createRigidArea(new Dimension(12, 0)));
		} else {
			panel.add(Box.createRigidArea(new Dimension(6, 0)));
		}

		action = new AbstractAction(RxText.L_REFRESH) {
				public void actionPerformed(ActionEvent e) {
					refreshImageList();
				}
			};
		m_ButtonRefresh = new JButton(action);
		// Refresh is created and sized in every case but added only outside the print editor.
		if(!isPrintEditor) {
			panel.add(m_ButtonRefresh);
		}
		w = m_ButtonRefresh.getPreferredSize().width;
		LayoutTools.setComponentSize( m_ButtonRefresh, w, h );
				
		action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Only an XRayModule listener can expand or collapse; the icon then follows the
				// panel height, pointing down above 345 pixels and up otherwise.
				if(m_ImgOverviewListener instanceof XRayModule) {
					((XRayModule)m_ImgOverviewListener).expandCollapseOverview();
				}
				// change icon to hint to show more when expanded maximally
				if(getHeight()>345) {
					m_ButtonExpand.setIcon(ResResource.loadIcon("i_ch_expand_down.png"));
					m_ButtonExpand.setRolloverIcon(ResResource.loadIcon("i_ch_expand_down_rollover.png"));
				} else {
					m_ButtonExpand.setIcon(ResResource.loadIcon("i_ch_expand_up.png"));
					m_ButtonExpand.setRolloverIcon(ResResource.loadIcon("i_ch_expand_up_rollover.png"));
				}
			}
		};
		m_ButtonExpand = new JButton(action);
		m_ButtonExpand.setIcon(ResResource.loadIcon("i_ch_expand_up.png"));
		m_ButtonExpand.setRolloverEnabled(true);
		m_ButtonExpand.setRolloverIcon(ResResource.loadIcon("i_ch_expand_up_rollover.png"));
		m_ButtonExpand.putClientProperty("CYREREX_PLAIN_BUTTON", "TRUE");
		m_ButtonExpand.setOpaque(false);
		
		// Expand is added only outside the print editor and DR.
		if(!isPrintEditor && !m_isDR) {
			panel.add(m_ButtonExpand);
		}
		return panel;
	}

	/**
	 * Opens the category of the selected category button (0 pano to 4 intra, 0 if none). Filmstrip
	 * (3) and carousel (4) keep their mode; anything else switches to grid (2). Example: in
	 * all-images mode, clicking CBCT opens category 1 in grid mode.
	 */
	private void onShow(ActionEvent e) {
		int cat = 0;

		if(m_ButtonPan. isSelected()) cat = 0;
		if(m_ButtonCBCT.isSelected()) cat = 1;
		if(m_ButtonCeph.isSelected()) cat = 2;
		if(m_ButtonPhoto.isSelected()) cat = 3;
		if(m_ButtonIntra.isSelected())cat = 4;
		int mode_in = 2;
		if(m_ImagePanel.mode > 2) {
			mode_in = m_ImagePanel.mode;
		}
		if(mode_in == 2) {
			m_ButtonGrid.setSelected(true);
		}
		if(mode_in == 3) {
			m_ButtonFilmstrip.setSelected(true);
		}
		if(mode_in == 4) {
			m_ButtonCarousel.setSelected(true);
		}
		m_ImagePanel.setCategory(cat, mode_in);
	}

	/**
	 * A button in a ButtonGroup cannot be deselected with setSelected(false), so the buttons are
	 * removed, deselected and added back to leave none selected.
	 */
	private void deselectCategoryButtons() {
		m_CatGroup.remove(m_ButtonPan);
		m_CatGroup.remove(m_ButtonCBCT);
		m_CatGroup.remove(m_ButtonCeph);
		m_CatGroup.remove(m_ButtonPhoto);
		m_CatGroup.remove(m_ButtonOther);
		m_CatGroup.remove(m_ButtonIntra);
		m_ButtonPan. setSelected(false);
		m_ButtonCBCT.setSelected(false);
		m_ButtonCeph.setSelected(false);
		m_ButtonPhoto.setSelected(false);
		m_ButtonIntra.setSelected(false);
		m_CatGroup.add(m_ButtonPan);
		m_CatGroup.add(m_ButtonCBCT);
		m_CatGroup.add(m_ButtonCeph);
		m_CatGroup.add(m_ButtonPhoto);
		m_CatGroup.add(m_ButtonOther);
		m_CatGroup.add(m_ButtonIntra);
	}

	/**
	 * Ignored without category buttons; values outside 0 to 4 select nothing.
	 */
	public void setCategoryButtonSelected(int cat) {
		if(!m_CatButtons) return;
		switch( cat ) {
			case 0:  m_ButtonPan.  setSelected(true); break;
			case 1:  m_ButtonCBCT. setSelected(true); break;
			case 2:  m_ButtonCeph. setSelected(true); break;
			case 3:  m_ButtonPhoto.setSelected(true); break;
			case 4:  m_ButtonIntra.setSelected(true); break;
			default: break;
		}
	}

	/**
	 * Switches the browser mode and moves the slider to the new mode's thumb height. The slider
	 * listener is removed meanwhile so setValue does not write that height back as a user change.
	 * From categories mode (0) the switch is deferred to the event queue.
	 */
	public void setBrowserMode( final int mode ) {
		if (m_ImagePanel.mode == 0) {
			SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						m_ImagePanel.setMode(mode);
						m_SliderScale.removeChangeListener(m_SliderChangeListener);
						m_SliderScale.setValue(m_ImagePanel.thumbheight);
						m_SliderScale.addChangeListener(m_SliderChangeListener);
					}
				});
		} else {
			m_ImagePanel.setMode(mode);
			m_SliderScale.removeChangeListener(m_SliderChangeListener);
			m_SliderScale.setValue(m_ImagePanel.thumbheight);
			m_SliderScale.addChangeListener(m_SliderChangeListener);
		}
	}



	/**
	 * Edits the selected study's comment in an input dialog. Cancel, a blank entry or unchanged
	 * text do nothing; otherwise a copy of the study with the new comment, cleared update date and
	 * time and the current user as updater is sent to the server. If the update throws, the error
	 * is printed and the list is not changed.
	 */
	private void onSetStudyComment() {
		if( m_ImgOverviewListener != null ) {
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if( cstudy != null ) {
				String comment = cstudy.getStudy().getStudyComment();
				if( comment == null ) {
					comment = "";
				}
				String inputs = new String( comment );
				String[] vals = null;
				Object uinput = JOptionPane.showInputDialog( this, null, ResImg.L_SET_COMMENT, JOptionPane.QUESTION_MESSAGE, null, vals, inputs);
				if (uinput != null && uinput instanceof String) {
					String output = (String)uinput;
					if (output != null && output.trim().length() > 0 && !output.equals( comment ) ) {
						// Update study
						Study newStudy = new Study(cstudy.getStudy());
						newStudy.setStudyComment(output);
						newStudy.setUpdatedDate(0);
						newStudy.setUpdatedTime(0);
						newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
						try {
							newStudy = m_ImagingProxy.updateStudy(cstudy.getStudy(), newStudy);
						}
						catch( Exception ex ) {
							ex.printStackTrace(System.out);
							return;
						}
						// Update selected study
						m_StudyPanel.updateSelectedStudy(newStudy);
					}
				}
			}
		}
	}

	private void onViewSelected() {
		if( m_ImgOverviewListener != null ) {
			m_ImgOverviewListener.viewSelected( true );
		}
	}

	/**
	 * Needs a selected study; does nothing otherwise.
	 */
	private void onViewStudy() {
		if( m_ImgOverviewListener != null ) {
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if( cstudy != null ) {
				m_ImgOverviewListener.viewStudy( cstudy );
			}
		}
	}

	private void onDeleteStudy() {
		// Acts only while the study tab is visible and a study is selected.
		if( m_ImgOverviewListener != null && m_StudyPanel.isVisible() ) {
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if( cstudy != null ) {
				m_ImgOverviewListener.deleteStudy( cstudy );
			}
		}
	}

	// The following  method is called by the intra navigator panel.
	// When a new image is selected, it lets the image browser panel
	// to filter the images according to that
	public void navigatorSelectionChanged(LinkedList<CDecodedImage> imageSelection) {
		// An empty navigator selection reloads the full context into the browser and redoes its
		// layout; otherwise the browser filters to the given images. The selected label is updated
		// only when a listener exists.
		repaint();
		if(imageSelection.isEmpty()){
			m_ImagePanel.setImages(m_ImgContext);
			m_ImagePanel.setMode(m_ImagePanel.mode);
		} else {
			m_ImagePanel.updateIntraNavigatorSelection(imageSelection);
		}
		if(m_ImgOverviewListener!=null) {
			m_ImgOverviewListener.selectionChanged();
			updateSelectedLabel();
		}
	}

	/**
	 * Exports every row currently in the table model, so a date filter limits the export. Requires
	 * the listener to be an XRayModule.
	 */
	private ActionListener getExportAllImagesActionListener() {
		return new ActionListener() {		
			@SuppressWarnings("unchecked")
			@Override
				public void actionPerformed(ActionEvent ae)
			{
				AbstractList<CDecodedImage> cdimageStack = ((TableModelImages) (m_ImageTable.getModel())).getData();
				((XRayModule)m_ImgOverviewListener).exportImages(cdimageStack, true);

			}
		};
	}
}
