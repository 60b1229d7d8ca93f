/*
 * Shows a patient's images as a tabbed panel: an overview of per-kind thumbnail lists, intraoral
 * images in a navigator and a multi-image frame, a study tab and a compare tab. setImages is the
 * entry point that fills every view from one ImgContext; it groups pan images that share attribute
 * 171 into stacks, hands only each stack's middle image to the compare panel, and sets button
 * titles, button states and tab titles from the list sizes. Mouse adapters, toolbar actions and
 * the navigator callback toggle image selection and report it to the IImgOverviewListener, which
 * does the real viewing, deleting and refreshing. Cell sizes are recomputed after layout via
 * invokeLater whenever the width, the content or the visible panels change.
 */
package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;

import renvitec.types.ImgLoader;

import ralradex.res.RxText;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImageLayout;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public class ImgOverviewPanel extends RxPanel implements IIntraNavigatorListener
{
	/**
	 * Tab positions used with m_TabbedPane; they hold only while tabs are added in create_GUI's
	 * order, overview first and study second.
	 */
	private final static int IDX_OVERVIEW = 0;
	private final static int IDX_STUDY = 1;
	private final static int IDX_RADIOLOGY = 2;
	
	private final Frame m_Parent;
	/**
	 * Kept as a shared empty list of decoded images.
	 */
	private final ArrayList<CDecodedImage> m_EmptyList = new ArrayList<CDecodedImage>();

	/**
	 * One thumbnail list per image kind; each lives inside the matching scroll pane below and gets
	 * its own ImageListMouseAdapter.
	 */
	private ImageList m_PanList;
	private ImageList m_CBCTList;
	private ImageList m_CephList;
	private ImageList m_PhotoList;
	private ImageList m_OtherList;

	/**
	 * Multi-image frame that shows the current intraoral navigator selection, laid out by
	 * IntraFrame.m_Config.
	 */
	private IntraFrame m_IntraFrame;
	private JPanel m_IntraPanel;
	private IntraNavigatorPanel m_IntraNavigatorPanel;	
	GridBagLayout m_GridBagLayout = new GridBagLayout (); 

	/**
	 * Context last passed to setImages; it stays null until the first call, which is why
	 * updateSelectedLabel and setImgListCellSizes check for null.
	 */
	private ImgContext m_ImgContext;
	
	private StudySelectionPanel m_StudyPanel;

	/**
	 * Scroll panes wrapping the lists; their visibility, toggled by the kind buttons, decides how
	 * many columns share the overview width.
	 */
	private ImgComparePanel m_ImgComparePanel;
	private JComponent m_PanPanel;
	private JComponent m_CBCTPanel;
	private JComponent m_CephPanel;
	private JComponent m_PhotoPanel;
	private JComponent m_OtherPanel;
	public volatile boolean m_Resize = false;

	private JToggleButton m_ButtonPan;
	private JToggleButton m_ButtonCBCT;
	private JToggleButton m_ButtonCeph;
	private JToggleButton m_ButtonPhoto;
	private JToggleButton m_ButtonOther;
	private JToggleButton m_ButtonIntra;
	private JButton m_ButtonViewSelected;
	private JButton m_ButtonViewStudy;
	private JButton m_ButtonDeleteStudy;
	private JButton m_ButtonClear;
	private JButton m_ButtonRefresh;
	
	private JTabbedPane m_TabbedPane;

	private JLabel m_SelectedLabel;
	private JLabel m_SelectedLabelStudy;

	/**
	 * Shared by create_GUI and getMinimumSize; its height is the navigator's preferred height, so
	 * the overview never shrinks below the navigator.
	 */
	protected final Dimension m_MinimumSize = new Dimension ();
	private IImgOverviewListener m_ImgOverviewListener;
	
	private IRxApplication m_App;
	private IImagingProxy m_ImagingProxy;
	
	/**
	 * Width seen by the last accepted resize event; starting at -1 means a width of 0 from a
	 * minimized window is ignored, since 0 lies within 2 pixels of -1.
	 */
	private int m_LastWidth = -1;

	private boolean m_isPrintEditor=false;
	private boolean m_isXrayModule=false;

	/**
	 * Orders the images inside each smart pan stack after grouping.
	 */
	SmartPanLayerComparator m_SmartPanLayerComparator = new SmartPanLayerComparator(); 

	//---------------------------------------------------------------------------
	/** Creates the image overview panel. */
	public ImgOverviewPanel (IRxApplication rxapp, IntraNavigatorState intraNavigatorState, IImgOverviewListener imgOverviewListener, boolean isXrayModule, boolean isPrintEditor)
	{
		// The collaborators must be set before create_GUI runs, because IntraFrame,
		// StudySelectionPanel and ImgComparePanel are built from m_Parent, m_ImagingProxy and the
		// listener.
		super (0, null);

		m_App = rxapp;
		m_ImagingProxy = m_App.getImagingProxy();
		m_Parent = m_App.getMainFrame();
		m_ImgOverviewListener = imgOverviewListener;
		m_isPrintEditor = isPrintEditor;
		m_isXrayModule = isXrayModule;

		addComponentListener (new ComponentAdapter ()
		{
			public void componentResized (ComponentEvent componentEvent)
			{
				 // if the window is minimized, width and height = 0...
				int curwidth = getWidth ();
				// only accept width changes if at least 2 pixels difference
				if ((curwidth < m_LastWidth-2) || (curwidth > m_LastWidth+2))
				{
					// Example: with m_LastWidth 800, a new width of 802 is ignored and 803 is
					// accepted and stored.
					m_LastWidth = curwidth;
					// Deferred so the cell sizes are computed from the child widths after the
					// layout has been redone for the new size.
					SwingUtilities.invokeLater(new Runnable ()
					{
						public void run ()
						{
							setImgListCellSizes ();
						}
					});
				}
			}
		});

		Dimension screenSize = UITools.getScreenSize (m_Parent);
		create_GUI (intraNavigatorState, screenSize, isXrayModule, isPrintEditor);		
	}

	//---------------------------------------------------------------------------
	public void setImages (ImgContext imgContext, boolean setDefaultState)
	{
		// The context is kept so later selection, thumbnail and tab calls work on the same image
		// set.
		m_ImgContext = imgContext;

		ArrayList<CDecodedImage> panImages = m_ImgContext.getImages(1);
		ArrayList<CDecodedImage> cbctImages = m_ImgContext.getImages(5);
		ArrayList<CDecodedImage> intraImages = m_ImgContext.getImages(3);
		ArrayList<CDecodedImage> otherImages = m_ImgContext.getImages(7);
		ArrayList<CDecodedImage> cephImages = m_ImgContext.getImages(2);
		ArrayList<CDecodedImage> photoImages = m_ImgContext.getImages(4);
		
		// Holds a mix of single CDecodedImage entries and ArrayList stacks; the pan list must
		// receive it through setStackedImages rather than setImages.
		ArrayList<Object> panImagesStacked = new ArrayList<Object>();
		ArrayList<CDecodedImage> panImagesOnlyStackMiddle = new ArrayList<CDecodedImage>();
		stackSmartPanImages(panImages,panImagesStacked);
		
		// Must run after stacking, because it reads the stacks built in panImagesStacked.
		getListWithOnlyStackMiddle(panImagesStacked,panImagesOnlyStackMiddle);
		
		m_PanList.setStackedImages(panImagesStacked);
		m_CBCTList.setImages (cbctImages);
		m_CephList.setImages (cephImages);
		// Uses the same kind of list already held as intraImages.
		m_IntraNavigatorPanel.setImages (m_ImgContext.getImages (3), setDefaultState);
		m_OtherList.setImages (otherImages);
		m_PhotoList.setImages (photoImages);
		
		// set the label for the studies tab
		ArrayList<CStudy> cstudies = imgContext.getCStudies();
		
		
		// true replaces the study list outright; false refreshes it in place and later lets the
		// navigator restore its saved state.
		if (setDefaultState){
			m_StudyPanel.replaceStudies(cstudies);
		}
		else
		{
			m_StudyPanel.refreshStudies(cstudies);
		}

		// A null study list counts as 0 studies in the tab title.
		int studyCount = (cstudies != null ? cstudies.size() : 0);
    	int imageCount = imgContext.getImageCount();
		m_TabbedPane.setTitleAt (IDX_OVERVIEW, ResImg.L_OVERVIEW+" ("+imageCount+")");
		// The study tab exists only under this license check, so its title is only set under the
		// same check.
		if (m_App.isModuleOrFeatureLicensed(20)){
			m_TabbedPane.setTitleAt (IDX_STUDY, ResImg.L_STUDY+" ("+studyCount+")");
		}
		// The compare panel gets pan images with each stack reduced to one image, so a stack of 5
		// layers shows as a single image there.
		if (!m_isXrayModule && !m_isPrintEditor){
	    	m_ImgComparePanel.setImages(panImagesOnlyStackMiddle, cbctImages, cephImages, intraImages, otherImages, photoImages);
	    }
		
		setButtonTitle (m_ButtonPan, RxText.L_PANO, panImages);
		setButtonTitle (m_ButtonCBCT, RxText.L_CBCT, cbctImages);
		setButtonTitle (m_ButtonCeph, RxText.L_CEPH, cephImages);
		setButtonTitle (m_ButtonPhoto, RxText.L_PHOTO, photoImages);
		setButtonTitle (m_ButtonOther, ResImg.L_OTHER_IMAGES, otherImages);
		setButtonTitle (m_ButtonIntra, RxText.L_INTRA, intraImages);

		// Each kind's panel and button show only when that kind has images; intra is applied to
		// both the frame panel and the navigator.
		setButtonState (m_ButtonPan, panImages, m_PanPanel);
		setButtonState (m_ButtonCBCT, cbctImages, m_CBCTPanel);
		setButtonState (m_ButtonCeph, cephImages, m_CephPanel);
		setButtonState (m_ButtonPhoto, photoImages, m_PhotoPanel);
		setButtonState (m_ButtonOther, otherImages, m_OtherPanel);
		setButtonState (m_ButtonIntra, intraImages, m_IntraPanel);
		setButtonState (m_ButtonIntra, intraImages, m_IntraNavigatorPanel);

		// set correct heights of image lists
		revalidate();
		// Cell sizes depend on the panel widths, which are only known after the revalidate above
		// has been laid out, so they are set in a later event.
		SwingUtilities.invokeLater(new Runnable ()
		{
			public void run ()
			{
				setImgListCellSizes();
				invalidate();
				revalidate();
				validate();
			}
		});
		
		// Restoring after the new images are set keeps the user's navigator state across a
		// non-default reload.
		if (setDefaultState == false){
			m_IntraNavigatorPanel.restoreState();
		}
		repaint ();
		
	}
	
	/**
	 * Groups images by the string value of attribute 171: the first image with a given value adds
	 * a new list to stackedImages at its position, and later images with that value are appended
	 * to that list. Images without the attribute are added as single entries. Example: A(x),
	 * B(none), C(x) gives [[A, C], B]. Each stack is then sorted with m_SmartPanLayerComparator;
	 * since the same list objects sit in stackedImages, the sorted order shows there too.
	 */
	private void stackSmartPanImages (ArrayList<CDecodedImage> imageArray, ArrayList<Object> stackedImages)
	{

		HashMap<String, ArrayList<CDecodedImage>> stacks = new HashMap<String, ArrayList<CDecodedImage>>();

		for (CDecodedImage cdimage : imageArray) 
		{
			ImageAttrib smartPanUIDAttrib = cdimage.getCImage().getAttrib (171);
			if (smartPanUIDAttrib != null)
			{
				String smartPanUID = smartPanUIDAttrib.getStringValue ();
				if (stacks.containsKey(smartPanUID))
				{
					ArrayList<CDecodedImage> cdimages = stacks.get(smartPanUID);
					cdimages.add(cdimage);
				}
				else
				{
					ArrayList<CDecodedImage> cdimages = new ArrayList<CDecodedImage>();
					cdimages.add(cdimage);
					stackedImages.add(cdimages);
					stacks.put(smartPanUID, cdimages);
				}
				
			}
			else
			{
				//if we don't have a smart pan uid, it's a normal pan,
				//insert it as a single image
				stackedImages.add(cdimage);
			}
		}
		
		// Sorting happens after all images are grouped, so each stack is ordered as a whole
		// whatever the input order was.
		Collection c = stacks.values();
		Iterator it = c.iterator();
		while (it.hasNext()){
			Object o = it.next();
			if (o instanceof List)
			{
				List list = (List) o;
				Collections.sort(list,m_SmartPanLayerComparator);
			}
		}
		
		stacks.clear();
		stacks = null;
	}
	
	/**
	 * Copies single images through and takes from each stack the element at size/2: a stack of 3
	 * gives index 1 and a stack of 4 gives index 2; empty stacks add nothing.
	 */
	private void getListWithOnlyStackMiddle (ArrayList<Object> stackedImageArray, ArrayList<CDecodedImage> newList)
	{
		for (Object o : stackedImageArray)
		{
			
			if (o instanceof CDecodedImage)
			{
				newList.add((CDecodedImage)o);
				
			}
			else if (o instanceof Collection)
			{
				// Stacks come from stackSmartPanImages, which only builds ArrayList instances, so
				// this cast matches what setImages produces.
				ArrayList<CDecodedImage> cdimageStack = (ArrayList<CDecodedImage>) o;
				if (cdimageStack != null && !cdimageStack.isEmpty())
				{
					newList.add(cdimageStack.get(cdimageStack.size()/2));
				}
			}	
		}
	}
	
	public void saveNavigatorState()
	{
		m_IntraNavigatorPanel.saveState ();
	}
	
	public void restoreNavigatorState()
	{
		m_IntraNavigatorPanel.restoreState ();
	}
	
	public int getSelectedTabIndex()
	{
		return m_TabbedPane.getSelectedIndex ();
	}
	
	public ImgComparePanel getImageComparePanel()
	{
		return m_ImgComparePanel;
	}
	

	//---------------------------------------------------------------------------
	public void clearImages ()
	{
		// Builds a context for a new, otherwise blank patient and runs it through the normal
		// setImages path with setDefaultState false, so every list, title and button is rebuilt
		// from it.
		Person  dummyPerson = new Person ();
		CPatient cpatient = new CPatient (dummyPerson, null);
		ImgContext imgContext = new ImgLoader (cpatient);
		setImages (imgContext, false);
	}

	//---------------------------------------------------------------------------
	private void refreshImageList ()
	{
		if (m_ImgOverviewListener != null)
		{
			// Asks the listener to discard its current list before reloading; nothing happens
			// without a listener.
			boolean flushOldImageList = true;
			m_ImgOverviewListener.refreshImageList (flushOldImageList);
		}
	}

	//---------------------------------------------------------------------------
	/** Clear image selection. */
	public void clearSelection ()
	{
		clearSelection (false);
	}

	//---------------------------------------------------------------------------
	/** Clear image selection, flagged as coming from DR. */
	public void clearDRSelection ()
	{
		clearSelection (true);
	}

	//---------------------------------------------------------------------------
	/** Clear image selection. */
	public void clearSelection (boolean fromDR)
	{
		// Clears every view that can hold a selection, then updates the count labels from the
		// context.
		m_PanList.clearSelection ();
		m_CBCTList.clearSelection ();
		m_CephList.clearSelection ();
		m_IntraNavigatorPanel.clearSelection (fromDR);
		m_PhotoList.clearSelection ();
		m_OtherList.clearSelection ();
		m_ImgComparePanel.clearSelection();
		m_StudyPanel.clearSelection ();

		updateSelectedLabel ();
	}

	//---------------------------------------------------------------------------
	/** Go back to the given tab if no image is selected and neither Overview nor Study is shown. */
	public void setDRTab (int origtab)
	{
		// Leaves the overview and study tabs untouched; only another tab is switched back, and
		// only when the context has no selected images.
		if ((m_TabbedPane.getSelectedIndex () == IDX_OVERVIEW) || (m_TabbedPane.getSelectedIndex () == IDX_STUDY))
		{
			// do not alter tab if Overview or Study selected.
		}		
		else
		{
			// Requires setImages to have run first, since m_ImgContext is read without a null
			// check.
			if (m_ImgContext.getSelectedImages().size () == 0)
				// show the last selected panel
				m_TabbedPane.setSelectedIndex (origtab);
		}	
	}

	//---------------------------------------------------------------------------
	public Dimension getMinimumSize ()
	{
		// The returned object is the shared m_MinimumSize field; its width only grows across calls
		// because the stored width is kept in the max.
		Dimension d = super.getMinimumSize ();

		m_MinimumSize.height = m_IntraNavigatorPanel.getPreferredSize().height;

		m_MinimumSize.width  = Math.max (m_MinimumSize.width , d.width);
		m_MinimumSize.height = Math.max (m_MinimumSize.height, d.height);

		return m_MinimumSize;		
	}

	//---------------------------------------------------------------------------
	public void setCompareMode (boolean on)
	{
		// Only switching on has an effect; the listener is asked for full-sized images before the
		// compare tab is shown.
		if(on && m_ImgComparePanel !=null)
		{
			if (m_ImgOverviewListener != null) {
			    m_ImgOverviewListener.getSelectedAsFullSized ();
			}
			m_TabbedPane.setSelectedComponent (m_ImgComparePanel);
			m_ImgComparePanel.setVisible(true);
		}
	}
	
	/**
	 * Selects the study in the panel first, then brings the study tab to the front.
	 */
	public void selectStudy (int studyID)
	{
		m_StudyPanel.setSelectedStudy(studyID);
		m_TabbedPane.setSelectedComponent (m_StudyPanel);
	}


	//---------------------------------------------------------------------------
	// Private
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	private void setButtonState (JToggleButton button, ArrayList<CDecodedImage> images, JComponent panel)
	{
		int imgCnt = 0;
		// A null or empty list hides the panel and leaves its button unselected and disabled.
		boolean bShow = (images != null && (imgCnt = images.size()) > 0);

		panel.setVisible (bShow);
		button.setSelected (bShow);
		button.setEnabled (bShow);
	}

	//---------------------------------------------------------------------------
	private void setButtonTitle (JToggleButton button, String title, ArrayList<CDecodedImage> images)
	{
		// Example: title Pano with 3 images becomes "Pano (3)"; with none the bare title is kept
		// and the button is disabled.
		int imgCnt = (images != null ? images.size() : 0);
		if (imgCnt > 0)
			title += " (" + imgCnt + ")";
		button.setText (title);
		button.setEnabled(imgCnt > 0);
	}

	//---------------------------------------------------------------------------
	private void setImgListCellSizes ()
	{
		// Reads the size of the grid panel that holds all kind panels, so it must run after that
		// panel has been laid out.
		JComponent panel = (JComponent) m_PanPanel.getParent();
		int panelW = panel.getWidth ();
		int panelH = panel.getHeight ();

		if (m_IntraPanel.isVisible ())
			panelW -= m_IntraPanel.getWidth ();

		int numVisible = 0;
		if (m_PanPanel.isVisible ())
			numVisible ++;
		if (m_CBCTPanel.isVisible ())
			numVisible ++;
		if (m_CephPanel.isVisible ())
			numVisible ++;
		if (m_PhotoPanel.isVisible ())
			numVisible ++;
		if (m_OtherPanel.isVisible ())
			numVisible ++;

		// With no kind panel visible there is nothing to size, and the thumbnails are not reset.
		if (numVisible == 0)
			return;

		// The height is raised to at least the navigator's required height so lists match the
		// navigator column.
		int navHeight = m_IntraNavigatorPanel.getRequiredHeight ();
		if (panelH < navHeight)
			panelH = navHeight;

		// each panel has a border of 2 pixels
		panelW -= 4* numVisible;
		panelH -= 4* numVisible;

		// Example: panelH 400, navigator 500 and 3 visible panels give panelH 500-12=488; a pan
		// panel 600 wide gets min(300, 488)=300, so cells of 600x290, keeping a 2:1 pan shape.
		if (m_PanPanel.isVisible ())
		{
			int panW = m_PanPanel.getWidth ();
			int panH = Math.min (panW / 2, panelH);
			m_PanList.setCellSize (panW, panH-10);
		}

		// The other kinds use square cells capped by the height: a ceph panel 250 wide gets
		// min(250, 488)=250, so 250x240.
		if (m_CephPanel.isVisible ())
		{
			int cephW = m_CephPanel.getWidth ();
			int cephH = Math.min (cephW, panelH);
			m_CephList.setCellSize (cephW, cephH-10);
		}

		if (m_CBCTPanel.isVisible ())
		{
			int cbctW = m_CBCTPanel.getWidth ();
			int cbctH = Math.min (cbctW, panelH);
			m_CBCTList.setCellSize (cbctW, cbctH-10);
		}

		if (m_PhotoPanel.isVisible ())
		{
			int camW = m_PhotoPanel.getWidth ();
			int camH = Math.min (camW, panelH);
			m_PhotoList.setCellSize (camW, camH-10);
		}

		if (m_OtherPanel.isVisible ())
		{
			int camW = m_OtherPanel.getWidth ();
			int camH = Math.min (camW, panelH);
			m_OtherList.setCellSize (camW, camH-10);
		}
		boolean deselect = false;
		// Thumbnails are rebuilt for the new cell sizes without dropping the current selection.
		if (m_ImgContext != null)
			m_ImgContext.resetThumbnails (deselect);
	}

	public void resize ()
	{
	}

	public void previewImages (ImgLoader imgLoader)
	{
	}

	//---------------------------------------------------------------------------
	private void create_GUI (IntraNavigatorState intraNavigatorState, Dimension screenSize, boolean isXrayModule, boolean isPrintEditor)
	{
		// Cell size is derived from the navigator so list rows match its height: a preferred
		// height of 300 gives 150, so pan cells of 298x148 and other cells of 148x140 until
		// setImgListCellSizes runs.
		int nCellSize = 0;

		//----------------------------------------------------
		m_IntraNavigatorPanel = new IntraNavigatorPanel (this, intraNavigatorState, screenSize, m_ImgOverviewListener);
		if (nCellSize == 0)
		{
			Dimension d = m_IntraNavigatorPanel.getPreferredSize ();
			nCellSize = d.height / 2;
		}

		// the image overview panel must have at least this much height
		m_MinimumSize.height = m_IntraNavigatorPanel.getPreferredSize().height;

		m_PanList = new ImageList ();
		m_PanList.setCellSize(nCellSize*2-2, nCellSize-2);
		m_PanList.addMouseListener (new ImageListMouseAdapter (m_PanList));

		m_CBCTList = new ImageList ();
		m_CBCTList.setCellSize(nCellSize-2, nCellSize-10);
		m_CBCTList.addMouseListener (new ImageListMouseAdapter (m_CBCTList));

		m_CephList = new ImageList ();
		m_CephList.setCellSize(nCellSize-2, nCellSize-10);
		m_CephList.addMouseListener (new ImageListMouseAdapter (m_CephList));

		m_PhotoList = new ImageList ();
		m_PhotoList.setCellSize(nCellSize-2, nCellSize-10);
		m_PhotoList.addMouseListener (new ImageListMouseAdapter (m_PhotoList));

		m_OtherList = new ImageList ();
		m_OtherList.setCellSize(nCellSize-2, nCellSize-10);
		m_OtherList.addMouseListener (new ImageListMouseAdapter (m_OtherList));

		//----------------------------------------------------
		m_PanPanel = createImageListPane (m_PanList, new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		m_CBCTPanel = createImageListPane (m_CBCTList, new Dimension(Short.MAX_VALUE/2, Short.MAX_VALUE));
		m_CephPanel = createImageListPane (m_CephList, new Dimension(Short.MAX_VALUE/2, Short.MAX_VALUE));
		m_PhotoPanel = createImageListPane (m_PhotoList, new Dimension(Short.MAX_VALUE/2, Short.MAX_VALUE));
		m_OtherPanel = createImageListPane (m_OtherList, new Dimension(Short.MAX_VALUE/2, Short.MAX_VALUE));

		boolean selectionEnabled = true;
		int panelHeight = 0;
		// Only the X-ray module passes the navigator height to the study panel; otherwise 0 is
		// passed.
		if (isXrayModule)
			panelHeight = m_MinimumSize.height;

		m_StudyPanel = new StudySelectionPanel (m_Parent, true, panelHeight, m_ImgOverviewListener);
		
		m_ImgComparePanel = new ImgComparePanel (m_Parent, m_ImagingProxy, m_MinimumSize.height,  m_ImgOverviewListener, m_App);
		// Both start hidden; JTabbedPane shows them when their tab is selected.
		m_StudyPanel.setVisible (false);
		m_ImgComparePanel.setVisible (false);
		//----------------------------------------------------
		JPanel centerPanel = new JPanel ();
		centerPanel.setAlignmentX (Component.LEFT_ALIGNMENT);
		centerPanel.setAlignmentY (Component.TOP_ALIGNMENT);

		setLayout (new BorderLayout ());

		centerPanel.setLayout (m_GridBagLayout);
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// The pan column gets weight 2 and each later column weight 1, so pan takes twice the
		// share of spare width.
		gbc.weightx = 2;
		gbc.weighty = 1;
		centerPanel.add (m_PanPanel, gbc);

		gbc.gridx ++;
		gbc.weightx = 1;
		centerPanel.add (m_CephPanel, gbc);

		gbc.gridx ++;
		centerPanel.add (m_CBCTPanel, gbc);			

		gbc.gridx ++;
		centerPanel.add (m_PhotoPanel, gbc);			

		gbc.gridx ++;
		centerPanel.add (m_OtherPanel, gbc);			

		gbc.gridx ++;
		m_IntraPanel = PanelFactory.createEmptyPanel (0);
		m_IntraFrame = new IntraFrame (m_ImgOverviewListener);
		m_IntraPanel.setLayout (new BorderLayout ());
		m_IntraPanel.add (m_IntraFrame.getMainPanel (), BorderLayout.CENTER);
		centerPanel.add (m_IntraPanel, gbc);			

		gbc.gridx++;
		JPanel overviewPanel = PanelFactory.createEmptyPanel (1);
		overviewPanel.setLayout (new BorderLayout ());
		overviewPanel.add (centerPanel, BorderLayout.CENTER);
		overviewPanel.add (m_IntraNavigatorPanel, BorderLayout.EAST);
		 
		m_TabbedPane = new JTabbedPane (JTabbedPane.LEFT);
		
		m_TabbedPane.addTab (ResImg.L_OVERVIEW, overviewPanel);
		
		// The study tab is added only under this license check, which is what makes IDX_STUDY
		// point at it.
		if (m_App.isModuleOrFeatureLicensed(20))
		{
			m_TabbedPane.addTab (ResImg.L_STUDY, m_StudyPanel);
		}
		
		// The compare tab is skipped in the X-ray module; in small-Y mode it uses the short label.
		if (!isXrayModule)
		{
			if (UITools.isInSmallYMode())
			{
				m_TabbedPane.addTab (ResImg.L_COMPARE_SHORT, m_ImgComparePanel); 
			}
			else
			{
				m_TabbedPane.addTab (ResImg.L_COMPARE, m_ImgComparePanel);
			}
			m_TabbedPane.setOpaque (false);
			setOpaque (false);			
		}
		add (m_TabbedPane);
		// Must run after m_StudyPanel exists, because createButtonPanel also adds the study button
		// row to it.
		JPanel buttonPanel = createButtonPanel(isXrayModule, isPrintEditor);
		overviewPanel.add (buttonPanel, BorderLayout.SOUTH);

		 // Selecting the compare tab by hand asks the listener for full-sized images, as
		 // setCompareMode does.
		 m_TabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
			    if (m_TabbedPane.getSelectedComponent() == m_ImgComparePanel){
			    	//tell the overview list that we want images that have the minimum required size for the compare panel
			    	if (m_ImgOverviewListener != null)
			    		m_ImgOverviewListener.getSelectedAsFullSized ();
			    }
			}
	    });
	}
	
	/**
	 * Hides refresh and disables the study tab, found by scanning tab components for a
	 * StudySelectionPanel; without such a tab nothing is disabled.
	 */
	public void initComponentForRxViewer()
	{
		m_ButtonRefresh.setVisible(false);
		
		int tabCount = m_TabbedPane.getTabCount();
		int studyTabIndex = -1;
		for (int i=0;i<tabCount; i++ )
		{
			Component comp = m_TabbedPane.getComponentAt(i);
			if ( comp instanceof StudySelectionPanel )
			{
				studyTabIndex = i;
				break;
			}
		}
		
		if ( studyTabIndex != -1 )
		{
			m_TabbedPane.setEnabledAt(studyTabIndex, false);
		}
	}

	//---------------------------------------------------------------------------
	protected JScrollPane createImageListPane (ImageList imageList, Dimension size)
	{		
		// Horizontal scrolling is turned off so cells fit the pane width; vertical scrolling steps
		// 20 pixels per unit and 100 per block.
		JScrollPane sp = new JScrollPane ();
		sp.getViewport().add (imageList);
		sp.setAlignmentX (JScrollPane.LEFT_ALIGNMENT);
		sp.setAlignmentY (JComponent.TOP_ALIGNMENT);
		sp.setMaximumSize (new Dimension (size));
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		sp.getVerticalScrollBar ().setBlockIncrement(100);
		sp.getVerticalScrollBar ().setUnitIncrement (20);

		return sp;
	}

	//---------------------------------------------------------------------------
	private void imageSelChanged (ImageList imageList)
	{
		// A single image toggles its own selection; a stack toggles each of its members, so a
		// stack is selected or cleared as a whole.
		Object image = imageList.getSelectedImage ();
		if (image != null)
		{
			if (image instanceof CDecodedImage)
			{
				((CDecodedImage)image).toggleSelection ();
			}
			else if((image != null) && (image instanceof Collection))
			{
				Collection c = (Collection) image;
				Iterator it = c.iterator();
				while (it.hasNext())
				{
					Object item = it.next();
					if ( item != null && item instanceof CDecodedImage)
					{
						((CDecodedImage)item).toggleSelection ();
					}
				}
			}
			
		    repaint();
		}
		// The listener is told even when nothing was under the selection.
		if (m_ImgOverviewListener != null)
			m_ImgOverviewListener.selectionChanged();
	}

	//---------------------------------------------------------------------------
	public void selectionChanged ()
	{
		updateSelectedLabel();
	}

	private void updateSelectedLabel()
	{
		int size = 0;
		if (m_ImgContext != null)
			size = m_ImgContext.getImageSelection().size ();
		// Both labels show the same count, one in the overview bar and one in the study bar.
		m_SelectedLabel.setText (ResImg.L_SELECTED+":"+size);
		m_SelectedLabelStudy.setText (ResImg.L_SELECTED+":"+size);
	}

	//---------------------------------------------------------------------------
	private JPanel createButtonPanel (boolean xrayModule, boolean isPrintEditor)
	{
		// Builds the overview toolbar and, as a side effect, the button row inside the study
		// panel; the field buttons it assigns are read later by setImages and onShow.
		JPanel panel = PanelFactory.createEmptyPanel (0);

		Action action = null;

		// All six kind buttons route to onShow, which reads every button's state, so which button
		// fired does not matter.
		action = new AbstractAction (RxText.L_PANO) { public void actionPerformed (ActionEvent e) { onShow(e);           }};
		m_ButtonPan = new JToggleButton (action);
		panel.add (m_ButtonPan);

		action = new AbstractAction (RxText.L_CBCT) { public void actionPerformed (ActionEvent e) { onShow(e);           }};
		m_ButtonCBCT = new JToggleButton (action);
		panel.add (m_ButtonCBCT);

		action = new AbstractAction (RxText.L_CEPH) { public void actionPerformed (ActionEvent e) { onShow(e);           }};
		m_ButtonCeph = new JToggleButton (action);
		panel.add (m_ButtonCeph);

		action = new AbstractAction (RxText.L_PHOTO) { public void actionPerformed (ActionEvent e) { onShow(e);            }};
		m_ButtonPhoto = new JToggleButton (action);
		panel.add (m_ButtonPhoto);

		action = new AbstractAction (RxText.L_OTHER) { public void actionPerformed (ActionEvent e) { onShow(e);            }};
		m_ButtonOther = new JToggleButton (action);
		panel.add (m_ButtonOther);

		action = new AbstractAction (RxText.L_INTRA) { public void actionPerformed (ActionEvent e) { onShow(e);            }};
		m_ButtonIntra = new JToggleButton (action);
		panel.add (m_ButtonIntra);

		// Add some empty space
		panel.add (Box.createRigidArea (new Dimension (12, 0)));

		
		action = new AbstractAction (ResImg.L_VIEW_SELECTED) { public void actionPerformed (ActionEvent e) { onViewSelected ();  }};
		m_ButtonViewSelected = new JButton (action);
		// Sized to the pan button's height so the plain buttons line up with the toggle buttons.
		int w = m_ButtonViewSelected.getPreferredSize ().width;
		int h = m_ButtonPan.getPreferredSize ().height;
		LayoutTools.setComponentSize (m_ButtonViewSelected, w, h);
		
		action = new AbstractAction (ResImg.L_VIEW_STUDY) { public void actionPerformed (ActionEvent e) { onViewStudy ();  }};
		m_ButtonViewStudy = new JButton (action);

		action = new AbstractAction (ResImg.L_DELETE_STUDY) { public void actionPerformed (ActionEvent e) { onDeleteStudy ();  }};
		m_ButtonDeleteStudy = new JButton (action);

		action = new AbstractAction (ResImg.L_VIEW_SELECTED) { public void actionPerformed (ActionEvent e) { onViewSelected ();  }};
		JButton buttonViewSelectedFromStudy = new JButton (action);

		action = new AbstractAction (ResImg.L_SET_COMMENT) { public void actionPerformed (ActionEvent e) { onSetStudyComment();  }};
		JButton buttonSetStudyComment = new JButton (action);

		JPanel studyBtnPanel = PanelFactory.createEmptyPanel (0);

		// Only the X-ray module shows view-selected in the overview and view and delete in the
		// study row; the print editor also loses the comment and delete buttons.
		if ( xrayModule )
		{
			panel.add (m_ButtonViewSelected);

			JComponent[] components = {m_ButtonViewStudy, m_ButtonDeleteStudy, buttonViewSelectedFromStudy};
			LayoutTools.makeSameSize(components, (short) 1);
			
			studyBtnPanel.add (m_ButtonViewStudy);
			studyBtnPanel.add (buttonViewSelectedFromStudy);
			studyBtnPanel.add (PanelFactory.createFillerX());
			studyBtnPanel.add (PanelFactory.createFillerX());
			if (!isPrintEditor)	// Print Editor shall not have a way to set Study Comment
			{
				studyBtnPanel.add (buttonSetStudyComment );
				studyBtnPanel.add (PanelFactory.createFillerX());
				studyBtnPanel.add (m_ButtonDeleteStudy);
			}
		}
		// The study row gets its own clear button, since a component can sit in only one parent.
		action = new AbstractAction (RxText.L_CLEAR_SELECTION) { public void actionPerformed (ActionEvent e) { clearSelection (); }};
		JButton buttonClearInStudy = new JButton (action);
		studyBtnPanel.add (buttonClearInStudy);
		// Add some empty space
		studyBtnPanel.add (Box.createRigidArea (new Dimension(12,0)));
		
		action = new AbstractAction (RxText.L_CLEAR_SELECTION) { public void actionPerformed (ActionEvent e) { clearSelection (); }};
		m_ButtonClear = new JButton (action);
		panel.add (m_ButtonClear);
		w = m_ButtonClear.getPreferredSize ().width;
		LayoutTools.setComponentSize (m_ButtonClear, w, h);
		
		m_StudyPanel.add (studyBtnPanel);
		
		// Add some empty space
		panel.add (Box.createRigidArea (new Dimension(12,0)));

		m_SelectedLabel = new JLabel (ResImg.L_SELECTED+":0");
		m_SelectedLabelStudy = new JLabel (ResImg.L_SELECTED+":0");
		panel.add (m_SelectedLabel);
		studyBtnPanel.add (m_SelectedLabelStudy);
		
		// Add some empty space
		panel.add (Box.createRigidArea (new Dimension(12,0)));

		// Refresh is always built and sized so initComponentForRxViewer can hide it, but it is
		// only placed in the panel outside the print editor.
		action = new AbstractAction (RxText.L_REFRESH) { public void actionPerformed (ActionEvent e) { refreshImageList (); }};
		m_ButtonRefresh = new JButton (action);
		if ( !isPrintEditor)
		{
			panel.add (m_ButtonRefresh);
		}
		w = m_ButtonRefresh.getPreferredSize ().width;
		LayoutTools.setComponentSize (m_ButtonRefresh, w, h);

		return panel;
	}

	//---------------------------------------------------------------------------
	private void onShow (ActionEvent e)
	{
		AbstractButton source = (AbstractButton) e.getSource ();
		boolean alreadySelected = source.isSelected();

		boolean hideOthers = false;
		boolean showOthers = !hideOthers;
		// Here we don't support default overviews if user makes bad selections
		if (!hideOthers && !showOthers)
		{
			m_PanPanel.setVisible( m_ButtonPan.isEnabled() && m_ButtonPan.isSelected() );
			m_CBCTPanel.setVisible( m_ButtonCBCT.isEnabled() && m_ButtonCBCT.isSelected() );
			m_CephPanel.setVisible( m_ButtonCeph.isEnabled() && m_ButtonCeph.isSelected() );
			m_PhotoPanel.setVisible ( m_ButtonPhoto.isEnabled() && m_ButtonPhoto.isSelected() );
			m_OtherPanel.setVisible ( m_ButtonOther.isEnabled() && m_ButtonOther.isSelected() );
			m_IntraPanel.setVisible ( m_ButtonIntra.isEnabled() && m_ButtonIntra.isSelected() );
			m_IntraNavigatorPanel.setVisible (m_IntraPanel.isVisible ());
		}
		else 
		{
			// Each kind panel is shown exactly when its toggle button is selected; the navigator
			// follows the intra button.
			m_PanPanel.setVisible( showOthers && m_ButtonPan.isSelected() );
			m_CBCTPanel.setVisible( showOthers && m_ButtonCBCT.isSelected() );
			m_CephPanel.setVisible( showOthers && m_ButtonCeph.isSelected() );
			m_PhotoPanel.setVisible ( showOthers && m_ButtonPhoto.isSelected() );
			m_OtherPanel.setVisible ( showOthers && m_ButtonOther.isSelected() );
			m_IntraPanel.setVisible ( showOthers && m_ButtonIntra.isSelected() );
			m_IntraNavigatorPanel.setVisible (showOthers && m_ButtonIntra.isSelected());
		}

		revalidate ();
		// Cell sizes are recomputed once the new set of visible columns has been laid out.
		SwingUtilities.invokeLater (new Runnable ()
		{
			public void run ()
			{
				setImgListCellSizes ();
				revalidate ();
			}
		});
	}
	

	/**
	 * Opens an input dialog prefilled with the current comment and sends an update only when the
	 * entry is non-blank and differs: entering "  " or the same text makes no server call.
	 */
	private void onSetStudyComment()
	{
		if ( m_ImgOverviewListener != null  )
		{
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if ( cstudy != null )
			{
				String comment = cstudy.getStudy().getStudyComment();
				if ( comment == null )
				{
					comment = "";
				}
				
				String inputs = new String(comment);
				String[] vals = null;

				Object uinput = JOptionPane.showInputDialog( this, null, ResImg.L_SET_COMMENT,
					                                           JOptionPane.QUESTION_MESSAGE, null,
					                                           vals, inputs);
				if ( uinput != null && uinput instanceof String )
				{
					String output = (String) uinput;
					//if user pressed cancel or tries to 
					//assign an empty value we don't issue any database call
					if ( output != null && output.trim().length() > 0 &&
							 !output.equals(comment))
					{
						// A copy of the study carries the new comment, cleared update date and
						// time, and the current user as editor into updateStudy.
						Study newStudy = new Study(cstudy.getStudy());
						newStudy.setStudyComment(output);
						newStudy.setUpdatedDate(0);
						newStudy.setUpdatedTime(0);
						newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());
						try{
							newStudy = m_ImagingProxy.updateStudy(cstudy.getStudy(),newStudy);
						}catch (Exception ex)
						{
							//the update failed on the server side; just log the error
							ex.printStackTrace(System.out);
							// On failure the study panel keeps showing the old comment.
							return;
						}
						
						// This runs only when updateStudy succeeded, so newStudy is the stored
						// study returned by the server.
						m_StudyPanel.updateSelectedStudy(newStudy);
						
					}
				}
			}
				

		}
	}
	//---------------------------------------------------------------------------
	private void onViewSelected ()
	{
		if (m_ImgOverviewListener != null)
		{
			// Tells the listener whether the request came while the study tab was showing.
			m_ImgOverviewListener.viewSelected (m_StudyPanel.isVisible());
		}
	}

	//---------------------------------------------------------------------------
	private void onViewStudy ()
	{
		if (m_ImgOverviewListener != null)
		{
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if (cstudy != null)
				m_ImgOverviewListener.viewStudy (cstudy);
		}
	}

	//---------------------------------------------------------------------------
	private void onDeleteStudy ()
	{
		// Deleting only works while the study panel is visible and a study is selected.
		if (m_ImgOverviewListener != null && m_StudyPanel.isVisible ())
		{
			CStudy cstudy = m_StudyPanel.getSelectedStudy();
			if (cstudy != null)
				m_ImgOverviewListener.deleteStudy (cstudy);
		}
	}
	
	//---------------------------------------------------------------------------
	// Adaptors and listeners
	//---------------------------------------------------------------------------
	@Override
	public void navigatorSelectionChanged (LinkedList<CDecodedImage> imageSelection)
	{
		// Shows the navigator's new selection in the intra frame before the listener is told.
		m_IntraFrame.update_GUI (imageSelection);
		repaint ();
		if (m_ImgOverviewListener != null)
		{
			m_ImgOverviewListener.selectionChanged();
			// The label is only updated when a listener exists.
			updateSelectedLabel();
		}
	}

	//---------------------------------------------------------------------------
	// Special overrides
	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	@Override public void paintComponent (Graphics g)
	{
		super.paintComponent (g);
	}

	//---------------------------------------------------------------------------
	// Inner classes
	//---------------------------------------------------------------------------
	public class IntraFrame extends MultiImageFrame
	{
		/**
		 * Entry n has counts that sum to n (entry 5 is {2,2,1}), so update_GUI picks the layout by
		 * number of selected images; entries go up to 20.
		 */
		private final ImageLayout[] m_Config = new ImageLayout[]
		{
				new ImageLayout (new int[] {1}, 1),
				new ImageLayout (new int[] {1}, 1),
				new ImageLayout (new int[] {1,1}, 1),
				new ImageLayout (new int[] {1,1,1}, 1),
				new ImageLayout (new int[] {1,1,1,1}, 1),
				new ImageLayout (new int[] {2,2,1}, 1),
				new ImageLayout (new int[] {2,2,2}, 1),
				new ImageLayout (new int[] {2,2,2,1}, 1),
				new ImageLayout (new int[] {2,2,2,2}, 1),
				new ImageLayout (new int[] {3,3,3}, 1),
				new ImageLayout (new int[] {3,3,3,1}, 1),
				new ImageLayout (new int[] {3,3,3,2}, 1),
				new ImageLayout (new int[] {3,3,3,3}, 1),
				new ImageLayout (new int[] {3,3,3,3,1}, 1),
				new ImageLayout (new int[] {3,3,3,3,2}, 1),
				new ImageLayout (new int[] {3,3,3,3,3}, 1),
				new ImageLayout (new int[] {4,4,4,4}, 1),
				new ImageLayout (new int[] {4,4,4,4,1}, 1),
				new ImageLayout (new int[] {4,4,4,4,2}, 1),
				new ImageLayout (new int[] {4,4,4,4,3}, 1),
				new ImageLayout (new int[] {4,4,4,4,4}, 1),
		};

		public IntraFrame (IImgOverviewListener imgOverviewListener)
		{
			super(m_Parent, null, null, imgOverviewListener, null);
			// The inherited flag makes the frame draw each image's date.
			m_PaintImageDate = true;
			getMainPanel ().addMouseListener (new MultiSelectionListener ());
		}

		//---------------------------------------------------------------------------
		@Override
		public ImageControl findControlAt (int x, int y)
		{
			return super.findControlAt (x, y);
		}

		//---------------------------------------------------------------------------
		private void setBackgrounds ()
		{
			// Each control gets a new Color built from a settings value.
			for (ImageControl ctrl : m_ImageControls)
				ctrl.setBackground (new Color (RxSettings.getGN (200, -13158596)));
		}				

		//--------------------------------------------------------------------------
		private void update_GUI (LinkedList <CDecodedImage> imageSelection)
		{
			// Clears the frame before refilling it, so images from the previous selection never
			// remain.
			m_Images.clear ();
			int size = imageSelection.size ();
			int index = 0;
			// Example: 7 selected images use m_Config[7], {2,2,2,1}; 25 are capped at 20, use
			// {4,4,4,4,4}, and the loop stops after 20 images.
			size = Math.min (size, m_Config.length-1);
			if (size == 0)
			{
				// An empty selection resets the frame to a single slot and restyles its
				// backgrounds.
				resetLayout (1);
				setBackgrounds ();
				return;
			}
			ImageLayout layout = m_Config[size];
			setImageLayout (layout, true);
			for (CDecodedImage cdimage : imageSelection)
			{
				addImageToFrame (cdimage);
				if (++index >= size)
					break;
			}
		}
	}

	//--------------------------------------------------------------------------
	// ImageListMouseAdapter
	//--------------------------------------------------------------------------
	private class ImageListMouseAdapter extends MouseAdapter
	{
		private ImageList m_List;
		public ImageListMouseAdapter (ImageList list)
		{
			m_List = list;
		}
		@Override
		public void mouseReleased (MouseEvent e)
		{
			// A popup trigger selects the entry under the cursor, reports a screen-relative
			// position to the listener and toggles that entry's selection; the event is then
			// consumed.
			if (e.isPopupTrigger ())
			{
				int index = m_List.locationToIndex (e.getPoint ());
				if (index >= 0)
				{
					m_List.setSelectedIndex (index);
					Object image = m_List.getSelectedImage ();
					if (m_ImgOverviewListener != null && image != null)
					{
						// The event's x and y are relative to the list, so the list's screen
						// origin is added to get screen coordinates.
						Point p = ((Component)e.getSource()).getLocationOnScreen();				
						m_ImgOverviewListener.imageRightClicked (image, e.getX()+p.x, e.getY()+p.y);
					}
					imageSelChanged (m_List);
				}					
				e.consume ();
				return;
			}

			// Only single-click releases toggle selection; double clicks are handled in
			// mouseClicked.
			if (e.getClickCount () < 2)
				imageSelChanged (m_List);
		}
		@Override
		public void mousePressed (MouseEvent e)
		{
		}

		//--------------------------------------------------------------------------
		@Override
		public void mouseClicked (MouseEvent e)
		{
			if (e.getClickCount () == 2)
			{
				if (m_List != null && !m_List.isEmpty ())
				{
					int index = m_List.locationToIndex (e.getPoint());
					m_List.setSelectedIndex (index);
					Object image = m_List.getSelectedImage ();

					if (image != null)
					{
						// Only the print editor refuses archived images; a stack counts as
						// archived if any member is.
						boolean denyArchivedImageSelection = m_isPrintEditor;
						boolean isArchived = false;
						if (image instanceof CDecodedImage )
						{
							isArchived = ((CDecodedImage) image).isArchived();
						}
						else if (image instanceof Collection)
						{
							Collection c = (Collection) image;
							Iterator it = c.iterator();
							while (it.hasNext())
							{
								Object o = it.next();
								if (o != null && o instanceof CDecodedImage)
								{
									isArchived |= ((CDecodedImage)o).getCImage().isArchived();										
								}
							}
						}
						
						if (denyArchivedImageSelection && isArchived)
						{
							// The double-click action is replaced by an error dialog for archived
							// images in the print editor.
							JOptionPane.showMessageDialog (m_Parent, ResImg.E_RETRIEVE_BEFORE_SELECTION, ResBase.L_LTA, JOptionPane.ERROR_MESSAGE);
						}
						else if (m_ImgOverviewListener != null && image != null)
							m_ImgOverviewListener.imageDblClicked (image);
					}
				}
			}
		}
	}
}
