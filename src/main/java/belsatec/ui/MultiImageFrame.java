/*
 * Lays out a grid of image controls inside a Swing panel, places decoded images or image stacks
 * into them, and keeps two parallel lists of what is open: a flat list of every decoded image and
 * a list of "browser sets" holding single images or stack lists. Changing the layout always
 * rebuilds every control, then re-places images from the browser sets, or from the current
 * template when one is set. In study mode, adding, moving, swapping or detaching images also
 * writes study-image rows through the imaging proxy. Edits are saved back and thumbnails
 * regenerated when images are closed or the layout is replaced. Mouse listener inner classes drive
 * selection, popups and drag-to-rearrange. Registered frame listeners are told when the image list
 * or the study changes.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.iclient.IDRImagingServices;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplate;
import sellemex.types.CTemplateImage;
import sellemex.types.DidapiParams;
import sellemex.types.ImageLayout;
import sellemex.types.ImgContext;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;

import solmetra.iclient.IFiles;
import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Abstract base for image frames; subclasses can override initControllers, createImageControl,
 * setDefaultMode, refreshButtonMode and getMoveListener to add behaviour around the shared layout
 * and image bookkeeping.
 */
public abstract class MultiImageFrame {

	protected final static Cursor MOVE_CURSOR = Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);

	/**
	 * Controls in the order setImageLayout built them: row by row for layout type 1, column by
	 * column otherwise. The widest-free search relies on this order matching the layout array.
	 */
	public LinkedList<ImageControl> m_ImageControls = new LinkedList<ImageControl>();
	/**
	 * Flat list of every decoded image open in the frame, including each member of a stack; it is
	 * what listeners receive and what isInFrame searches.
	 */
	protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	/**
	 * Each entry is either a single CDecodedImage or an ArrayList holding one stack, whose
	 * elements are CDecodedImage or, for template slots, CStudyImage. Rebuilding the layout
	 * re-places images from this list, so an image must leave it before a rebuild or it comes
	 * back.
	 */
	public final LinkedList<Object> m_BrowserImageSets = new LinkedList<Object>();

	/**
	 * Largest 1-based row and column numbers handed to createImageControl since the last rebuild;
	 * setImageLayout resets both to 1.
	 */
	protected int m_MaxRow, m_MaxCol;

	protected boolean m_SetBorders, m_ShowTitlePanel;
	protected boolean m_PaintSelection, m_ShowAnnotations;
	protected boolean m_PaintImageDate;

	protected IImagingProxy m_ImagingProxy;
	protected IBaseProxy m_BaseProxy;

	protected Frame m_ParentFrame;

	public IImgOverviewListener m_ImgOverviewListener;

	private LinkedList<IImageFrameListener> m_listeners = new LinkedList<IImageFrameListener>();

	protected ImageLayout m_ViewLayout;
	protected ImageControl m_LastSelectedCtrl;
	protected ImageControl m_MaximizedCtrl;
	protected CTemplate m_CTemplate;
	protected CStudy m_CStudy;
	protected CUser m_CUser;
	protected CPatient m_CPatient;

	protected final GridBagConstraints m_GBConstraints = new GridBagConstraints();
	protected final JPanel m_StudyTitlePanel = PanelFactory.createEmptyPanel(0);

	protected final JPanel m_MainPanel = PanelFactory.createEmptyPanel(0);
	public final JPanel m_ImagePanel = new ImagePanel();

	/* --- Image Frame Title Bar --- */
	protected final JLabel m_StudyTitleLabel = new JLabel();

	// Image control on which the mouse was pressed (drag source)
	private ImageControl m_ImageCtrlOnPressed = null;

	/**
	 * Set by setWeights and consumed by ImagePanel.paintComponent, which then applies uniform
	 * scaling once before the next paint.
	 */
	protected boolean m_ScalingNeeded;
	/**
	 * Constructor
	 */
	public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy) {
		// No base proxy, overview listener or application; with a null application, detachImage
		// never frees image data.
		this(parentFrame, imagingProxy, null, null, null);
	}

	/**
	 * Constructor
	 */
	public MultiImageFrame(Frame parentFrame, IImagingProxy imagingProxy, IBaseProxy baseProxy, IImgOverviewListener imgOverviewListener, IRxApplication app) {
		// Fields are assigned before initControllers and create_GUI run, because building the GUI
		// calls back into overridable methods. Those overrides execute before any subclass field
		// initializers.
		m_ParentFrame = parentFrame;
		m_ImagingProxy = imagingProxy;
		m_BaseProxy = baseProxy;
		m_ImgOverviewListener = imgOverviewListener;
		m_SetBorders = false;
		m_ShowTitlePanel = false;
		m_PaintSelection = true;
		m_PaintImageDate = false;
		m_App = app;
		initControllers();
		create_GUI();
	}

	protected void initControllers() {

	}

	/**
	 * Compares by image ID, not identity. Controls other than the given one are checked first;
	 * then the frame's image list is checked without excluding anything, so an image still listed
	 * in m_Images counts as open even when only the given control shows it.
	 */
	public boolean  isImageOpen(CDecodedImage cdimage, ImageControl control) {
		boolean open = false;
		if (this.m_ImageControls != null) {
			// Check other image controls in this frame for the same image
			for (ImageControl ic : this.m_ImageControls) {
				if (ic != control) {
					if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
						if (ic.getImageView().getViewImage().getImageID() == cdimage.getImageID()) {
							open = true;
							break;
						}
					}
				}
			}
		}
		for (CDecodedImage image : this.m_Images) {
			if (image.getImageID() == cdimage.getImageID()) {
				open = true;
				break;
			}
		}
		return open;
	}
	/**
	 * Frees full size image data if no other copies of the image are open.
	 * @param cdimage
	 * @return true if image detached
	 */
	public boolean detachImage(CDecodedImage cdimage, ImageControl control) {
		boolean detached = false;
		// In viewer mode no data is ever freed.
		if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)) {
			return false;
		}
		if (!isImageOpen(cdimage, control)) {
			if (m_App != null) {
				// no other copies open
				// check for copies opened in other modules
				boolean open = false;
				if (this.m_ImgOverviewListener != null) {
					// Copies held by other modules are found through application services, chosen
					// by the suffix of the overview listener's class name; a listener matching
					// neither suffix leaves open false.
					if (this.m_ImgOverviewListener.getClass().getName().endsWith("XRayModule")) {
						IDRImagingServices idrs = (IDRImagingServices)m_App.getServiceProvider(IDRImagingServices.class);
						if (idrs != null) {
							if (idrs.isImageOpen(cdimage)) {
								open = true;
							}
						}
					}
					if (this.m_ImgOverviewListener.getClass().getName().endsWith("DRImagingModule")) {
						IImagingServices iis = (IImagingServices)m_App.getServiceProvider(IImagingServices.class);
						if (iis != null) {
							if (iis.isImageOpen(cdimage)) {
								open = true;
							}
						}
					}
				}
				if (!open) {
					// no other copies opened
					System.out.println("MultiImageFrame:detachImage:no other copies open, can free full size image data:"+cdimage.getImageID());
					// The full image can only be dropped if a thumbnail exists to show in its
					// place. The image is cleared, the thumbnail re-stored and then installed as
					// the image itself, the CImage is marked as a thumbnail, and the modified flag
					// is reset so the reduced image is not treated as an edit.
					BufferedImage thumb = cdimage.getImageThumbnail();
					if (thumb != null) {
						cdimage.setImage(null);
						cdimage.setImageThumbnail(thumb);
						cdimage.setImage(thumb);
						cdimage.getCImage().setIsThumbnail(true);
						cdimage.resetModifiedFlag();
						detached = true;
					}
					else {
						System.out.println("MultiImageFrame:detachImage:no thumbnail for image, not freeing");
					}
				}
				else {
					System.out.println("MultiImageFrame:detachImage:other copies open in another module, can not free full size image data");
				}
			}
			else {
				System.out.println("MultiImageFrame:detachImage:error checking other copies in other modules:app == null");
			}
		}
		else {
			System.out.println("MultiImageFrame:detachImage:other copies open, can not free full size image data");
		}
		return detached;
	}

	/**
	 * add a listener for listening various changes in this class
	 *
	 * @param listener
	 */
	public void addImageFrameListener(IImageFrameListener listener) {
		// No duplicate check; adding the same listener twice makes it receive each notification
		// twice.
		m_listeners.add(listener);
	}

	/**
	 * notify listeners about image list changes.
	 */
	protected void notifyListenersForImgChange() {
		for (IImageFrameListener l : m_listeners) {
			// Listeners receive the live list, not a copy.
			l.imageListChanged(m_Images);
		}
	}

	/**
	 * notify listeners about study changes.
	 */
	protected void notifyListenersForStudyChange() {
		for (IImageFrameListener l : m_listeners) {
			l.studyChanged(m_CStudy);
		}
	}

	public JComponent getMainPanel() {
		return m_MainPanel;
	}

	public LinkedList<CDecodedImage> getImageList() {
		return m_Images;
	}

	public IImagingProxy getImagingProxy() {
		return m_ImagingProxy;
	}

	public void setUser(CUser cuser) {
		m_CUser = cuser;
	}

	public void setPatient(CPatient cpatient) {
		m_CPatient = cpatient;
		// A null patient also empties every control; a non-null patient only replaces the
		// reference.
		if (cpatient == null) {
			for (ImageControl ic : this.m_ImageControls) {
				ic.setImage(null, true);
			}
		}
	}

	/**
	 * Saves edits, empties every control, optionally drops the template and study, then rebuilds
	 * the grid from a copy of the given layout. resetTemplate is what separates a plain re-layout
	 * from leaving study mode.
	 */
	public void setImageLayout(ImageLayout layout, boolean resetTemplate) {
		saveModified();
		// close and release all images
		try {
			for (ImageControl ic : m_ImageControls) {
				ic.setImage(null, true);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		if (resetTemplate) {
			m_CTemplate = null;
			m_CStudy = null;
			notifyListenersForStudyChange();
		}

		int[] inLayout = layout.getLayout();
		int type = layout.getLayoutType();
		// The new layout gets its own array rather than the caller's. The shared static defaults
		// are passed through here.
		int[] newLayout = new int[inLayout.length];

		for (int n = 0; n < inLayout.length; n++) {
			newLayout[n] = inLayout[n];
		}
		m_ViewLayout = new ImageLayout(newLayout, type);
		setImageLayout();
		setDefaultMode();
	}

	public boolean isInStudyMode() {
		return m_CStudy != null;
	}

	/**
	 * Appends to the given list and returns that same list; controls with no view image are
	 * skipped.
	 */
	public LinkedList<CDecodedImage> getViewedImages(LinkedList<CDecodedImage> images) {
		if (m_ImageControls != null) {
			for (ImageControl ic : m_ImageControls) {
				if (ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
					images.add(ic.getImageView().getViewImage());
				}
			}
		}
		return images;
	}
	public void refreshButtonMode(ImageControl controlToUpdate) {
	}

	protected void clearLists() {
		m_Images.clear();
		// Stack lists are emptied in place before being dropped, so any other holder of the same
		// list also sees it empty.
		for (Object obj : m_BrowserImageSets) {
			if (obj instanceof ArrayList<?>) {
				((ArrayList<?>)obj).clear();
			}
		}
		m_BrowserImageSets.clear();
		notifyListenersForImgChange();
	}

	/**
	 * Empties the controls, builds the grid from the template and clears both image lists.
	 * setImageLayout then fills the slots from the template's study images because m_CTemplate is
	 * set first. A null template gives whatever layout ImageLayout.fromTemplate returns for null.
	 */
	public void setTemplateLayout(CTemplate ctemplate) {
		// close and release all images
		for (ImageControl ic : m_ImageControls) {
			ic.setImage(null, true);
		}
		m_ViewLayout = ImageLayout.fromTemplate(ctemplate);
		clearLists();
		m_CTemplate = ctemplate;
		setImageLayout();

		if (ctemplate != null) {
			// When the template description equals one of the configured smart-pan program names,
			// uniform zoom for image type 1 is queued on the event thread so it runs after the new
			// controls exist.
			for (String progname : DidapiParams.m_SmartPanModes.values()) {
				if (ctemplate.getDescription().equals(progname)) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							System.out.println("setTemplateLayout:Setting Uniform Zoom");
							setUniformScaling(1);
						}
					});
					break;
				}
			}
		}
	}

	/**
	 * m_CStudy must be set before setTemplateLayout because createImageControl hides close buttons
	 * while a study is active. The title is set afterwards because setImageLayout clears the
	 * label.
	 */
	public void setStudyLayout(CStudy cstudy) {
		m_AddAll = false;
		m_CStudy = cstudy;
		setTemplateLayout(cstudy.getCTemplate());
		Study study = cstudy.getStudy();
		String date = RxTimeTools.formatDate(study.getStudyDate());
		String title = ResBase.T_STUDY + ": " + cstudy.getCTemplate().getDescription() + "  " + date;
		if (cstudy.getStudy().getStudyComment() != null) {
			title += " " + cstudy.getStudy().getStudyComment();
		}
		m_StudyTitleLabel.setText(title);
		notifyListenersForStudyChange();
	}
	/**
	 * Single-cell layouts of type 1 (row panels) and type 2 (column panels) used by
	 * setDefaultLayout; setImageLayout copies their arrays.
	 */
	public static ImageLayout m_DefaultRowLayout = new ImageLayout(new int[] {1}, 1);
	public static ImageLayout m_DefaultColumnLayout = new ImageLayout(new int[] {1}, 2);
	/**
	 * Set default layout for modules.
	 */
	public void setDefaultLayout(int layoutType) {
		// Any value other than 2 selects the row layout.
		if (layoutType == 2) {
			setImageLayout(m_DefaultColumnLayout, true);
		}
		else {
			setImageLayout(m_DefaultRowLayout, true);
		}
	}

	/**
	 * Sets default layout
	 */
	public void resetLayout(int newLayoutType) {
		// Saves edits before the lists are cleared so changes are not lost.
		saveModified();
		m_CTemplate = null;
		m_CStudy = null;
		notifyListenersForStudyChange();
		clearLists();
		try {
			// A concurrent change to the control list while rebuilding is only logged.
			setDefaultLayout(newLayoutType);
		}
		catch (ConcurrentModificationException cme) {
			System.out.println("MultiImageFrame:resetLayout:ConcurrentModificationException");
		}
	}

	public void closeAll() {
		// Edits are saved before anything is cleared; the frame then returns to the single-cell
		// column layout.
		saveModified();
		clearLists();
		for (ImageControl ic : m_ImageControls) {
			ic.setImage(null, true);
		}
		m_CTemplate = null;
		m_CStudy = null;
		notifyListenersForStudyChange();
		setDefaultLayout(2);
		repaintFrame();
	}

	public ImageLayout getCurrentLayout() {
		return m_ViewLayout;
	}
	/**
	 * Reset to false by setStudyLayout and otherwise only exposed for outside code.
	 */
	public boolean m_AddAll = false;

	/**
	 * Adds image to the image frame.
	 */
	public void addImageToFrame(CDecodedImage cdimage) {
		// While a control is maximized, new images are refused with a warning.
		if (m_MaximizedCtrl != null) {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "", JOptionPane.WARNING_MESSAGE);

			return;
		}
		//
		// Images can be added to study only if thera are free slots for the
		// images in the study
		//
		if (m_CStudy != null) {
			boolean inStudy = false;

			inStudy = m_CStudy.getCTemplate().isImageInStudy(cdimage.getImageID());
			if (inStudy) {
				JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);

				return;
			}
		}
		//
		// Copy the image if it is opened (not in the study)
		//
		if (isInFrame(cdimage.getImageID())) {
			cdimage = cdimage.cloneImage();
			cdimage.getCImage().setReadOnly(true);
		}
		//
		// Goes through the controlers and finds the both first free control
		// and the widest free control
		//
		ImageControl ctrl = null;
		// Zero means "any control type"; the image's own type restricts the search only in study
		// mode, so study slots take only matching images.
		int imageType = 0;

		if (m_CStudy != null) {
			imageType = cdimage.getImageType();
		}
		// A type 1 image in a row layout, or a type 2 image in a column layout, goes to the free
		// control in the line with fewest cells; every other combination takes the first free
		// control.
		if ((cdimage.getImageType() == 1 && m_ViewLayout.getLayoutType() == 1) || (cdimage.getImageType() == 2 && m_ViewLayout.getLayoutType() == 2)) {
			ctrl = findWidestFreeImageControl(imageType);
		}
		else {
			ctrl = findFirstFreeImageControl(imageType);
		}

		boolean added = false;
		if (ctrl != null) {
			if (m_CStudy != null) {
			}
			// Both lists are updated before the control shows the image. In study mode a
			// study-image row is then inserted for the chosen slot.
			m_Images.add(cdimage);
			m_BrowserImageSets.add(cdimage);
			ctrl.setImage(cdimage, m_ShowAnnotations);
			setWeights();
			if (m_CStudy != null) {
				addImageToStudy(cdimage, ctrl);
			}
			added = true;
		}
		else if (m_CStudy == null) {
			m_Images.add(cdimage);
			m_BrowserImageSets.add(cdimage);
			m_ViewLayout.addCell();
			setImageLayout();
			added = true;
		}
		else {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
		}
		setDefaultMode();
		if (added) {
			notifyListenersForImgChange();
		}
	}

	/**
	 * Adds image to the image frame.
	 */
	public void addImageToFrame(ArrayList<CDecodedImage> cdimageStack) {
		// Works on a shallow copy so that replacing elements with read-only clones below does not
		// alter the caller's list. The middle element decides the image type: for 5 images it is
		// index 2. An empty list throws from get.
		cdimageStack = (ArrayList<CDecodedImage>)cdimageStack.clone();
		CDecodedImage cdimageMiddle = cdimageStack.get(cdimageStack.size() / 2);
		if (m_MaximizedCtrl != null) {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGES_CANT_BE_ADDED_IN_MAXIMIZED_STATE, "", JOptionPane.WARNING_MESSAGE);

			return;
		}
		//
		// Images can be added to study only if thera are free slots for the
		// images in the study
		//
		if (m_CStudy != null) {
			boolean inStudy = false;
			for (CDecodedImage cdimage : cdimageStack) {
				if (cdimage != null && m_CStudy.getCTemplate().isImageInStudy(cdimage.getImageID())) {
					inStudy = true;
				}
			}
			if (inStudy) {
				JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_IMAGE_IS_ALREADY_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);

				return;
			}
		}
		//
		// Copy the image if it is opened (not in the study)
		//
		boolean alreadyOpened = false;
		// If any member of the stack is already open, every member is cloned and marked read-only,
		// not just the duplicates.
		for (CDecodedImage cdimage : cdimageStack) {
			if (isInFrame(cdimage.getImageID())) {
				alreadyOpened = true;
			}
		}
		if (alreadyOpened) {
			for (int i = 0; i < cdimageStack.size(); i++) {
				CDecodedImage cdimage = cdimageStack.get(i).cloneImage();
				cdimage.getCImage().setReadOnly(true);
				cdimageStack.set(i, cdimage);
			}
		}
		//
		// Goes through the controlers and finds the both first free control
		// and the widest free control
		//
		ImageControl ctrl = null;
		int imageType = 0;

		if (m_CStudy != null) {
			imageType = cdimageMiddle.getImageType();
		}
		if ((cdimageMiddle.getImageType() == 1 && m_ViewLayout.getLayoutType() == 1) || (cdimageMiddle.getImageType() == 2 && m_ViewLayout.getLayoutType() == 2)) {
			ctrl = findWidestFreeImageControl(imageType);
		}
		else {
			ctrl = findFirstFreeImageControl(imageType);
		}

		boolean added = false;

		if (ctrl != null) {
			if (m_CStudy != null) {
			}
			m_Images.addAll(cdimageStack);
			// The stack is added to the browser sets as one list, so removing any member later
			// removes the whole stack.
			m_BrowserImageSets.add(cdimageStack);
			if (m_CStudy == null) {
				ctrl.setImageStack(cdimageStack, m_ShowAnnotations);
			}
			else {
				// In study mode one study-image row is inserted per stack member; the control is
				// then reloaded from its template image so it shows the new study images.
				addImagesToStudy(cdimageStack, ctrl);
				ctrl.setCTemplateImage(ctrl.getImageView().getCTemplateImage(), m_ShowAnnotations);
			}
			setWeights();
			added = true;
		}
		else if (m_CStudy == null) {
			m_Images.addAll(cdimageStack);
			m_BrowserImageSets.add(cdimageStack);
			m_ViewLayout.addCell();
			setImageLayout();
			added = true;
		}
		else {
			JOptionPane.showMessageDialog(m_MainPanel, ResBase.T_NO_FREE_SLOT_FOUND_IN_THE_STUDY, "", JOptionPane.WARNING_MESSAGE);
		}
		setDefaultMode();
		if (added) {
			notifyListenersForImgChange();
		}
	}
	/**
	 * Closes every adjustment dialog first, even when there is no proxy to save to. Each image in
	 * each control's stack is then saved and its thumbnail refreshed; the first failure skips the
	 * rest of that control's stack and carries on with the next control.
	 */
	public void saveModified() {
		//
		// Close any image adjustment dialogs that are open.
		//
		for (ImageControl ic : m_ImageControls) {
			ic.closeAdjustmentDlg();
		}
		boolean isClosing = true;
		// Save the changes on images which are in use.
		//
		if (m_ImagingProxy == null) return;

		// Per-control cursors are cleared so the wait cursor set on the main panel is visible; it
		// is cleared again at the end.
		resetCursor();
		m_MainPanel.setCursor(UITools.WAIT_CURSOR);

		for (ImageControl ctrl : m_ImageControls) {
			ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack();
			if (imageViewStack != null) {
				for (ImageView view : imageViewStack) {
					if (view != null) {
						CDecodedImage cdimage = view.getViewImage();
						if (cdimage != null) {
							CImage cimage = cdimage.getCImage();
							if (!updateImage(cdimage, isClosing) || !updateThumbnail(cdimage)) {
								break;
							}
						}
					}
				}
			}
		}
		m_MainPanel.setCursor(null);
	}

	/**
	 * Updates image info attributes.
	 */
	public boolean updateImage(CDecodedImage cdimage, boolean isClosing) {
		// Without a user or proxy nothing can be saved, so this counts as success and saveModified
		// carries on.
		if (m_CUser == null || m_ImagingProxy == null) {
			return true;
		}
		CImage cimage = cdimage.getCImage();
		//
		// Add attribute 102 to PM images and images from sources 3 and 5, if enabled in settings
		//
		if (m_CUser != null && m_ImagingProxy != null && RxSettings.getGN(175, 0) == 1 && (cimage.isPmImage() || cimage.getImageInfo().getImageSource() == 5 || cimage.getImageInfo().getImageSource() == 3)) {
			ImageAttrib attrib = cimage.getAttrib(CImage.AT_DICOM_STORAGE);
			if (attrib == null) {
				attrib = new ImageAttrib();
				attrib.setImageID(cimage.getImageID());
				attrib.setAttribType(102);
				attrib.setIntValue(1);
				attrib.setUpdatedBy(m_CUser.getPersonID());
				cimage.replaceAttribute(attrib);
			}
		}
		// Read-only clones and unchanged images are never written back.
		if (cimage.isDirty() && !cimage.isReadOnly() && m_ImagingProxy != null) {
			cimage.resetShapes();
			//
			// Update ImageInfo for the image with the changes.
			//
			boolean imageInfoDirty = false;
			ImageInfo imageInfo = cimage.getImageInfo();
			if (imageInfo.isDirty()) {
				imageInfo.setUpdatedBy(m_CUser.getPersonID());
				// The updater is stamped with the current user; date and time are set to zero
				// before the update is sent.
				imageInfo.setUpdatedDate(0);
				imageInfo.setUpdatedTime(0);
				imageInfoDirty = true;
			}
			try {
				//
				// If attribute 600 has not been set, store the current width and height
				//
				if (cimage.getIntAttrib(CImage.AT_WIDTH) < 0) {
					cimage.replaceAttribute(CImage.AT_WIDTH, cdimage.getWidth());
					cimage.replaceAttribute(CImage.AT_HEIGHT, cdimage.getHeight());
				}
				// The server's returned image is merged back into the local CImage so local state
				// matches what was stored.
				CImage updatedImage = m_ImagingProxy.updateImage(cimage);
				cimage.updateContents(updatedImage);

				// The overview is refreshed only when image info changed and the frame is not
				// closing the image.
				if (!isClosing && imageInfoDirty && m_ImgOverviewListener != null) {
					boolean resetFrame = false;
					m_ImgOverviewListener.setOverviewImages(false);
				}
			}
			catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainPanel, 
											  ResImg.E_UPDATE_IMAGE + "\n\n" + e.getMessage(),
											  RxText.T_ERR_DB,
											  JOptionPane.ERROR_MESSAGE);
				// False makes saveModified stop saving the rest of this control's stack.
				return false;
			}
		}
		return true;
	}

	/**
	 * Updates thumbnail for the modified image.
	 */
	public boolean updateThumbnail(CDecodedImage cdimage) {
		// Uses this frame's proxy and reports errors over the main panel.
		return updateThumbnail(cdimage, m_ImagingProxy, m_MainPanel);
	}

	/**
	 * Updates thumbnail for the modified image.
	 */
	public static boolean updateThumbnail(CDecodedImage cdimage,
			IImagingProxy m_ImagingProxy, JPanel m_MainPanel) {
		CImage cimage = cdimage.getCImage();
		// Runs only for writable images that are modified or have no thumbnail yet.
		if ((cdimage.isModified() || !cimage.hasThumbnail()) && !cimage.isReadOnly()) {
			boolean readOnly = true;
			BufferedImage image = cdimage.getDisplayImage(readOnly);
			if (image == null) {
				System.out.println("MultiImageFrame:updateThumbnail:getDisplayImage returned null");
				return true;
			}
			//
			// Calculate the scale for the thumbnail image so that its
			// larger dimension fits the maximum thumbnail size.
			//
			double maxSize = cimage.getMaxThumbnailSize();
			double scaleX = maxSize / image.getWidth();
			double scaleY = maxSize / image.getHeight();
			// Uses the smaller ratio so the longer side fits. With a maximum of 200 and a 1000x500
			// image, scaleX is 0.2, scaleY 0.4 and the thumbnail is 200x100. A 150x100 image gives
			// 1.33 and the current thumbnail is left as is.
			double scale = Math.min(scaleX, scaleY);
			if (scale > 1.0) {
				// if the new thumbnail is larger then the original image,
				// do not change the current thumbnail
				return true;
			}
			BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);

			ImageInfo imageInfo = new ImageInfo(cimage.getImageInfo());
			LinkedList<ImageAttrib> attribs = cimage.getAttributes();
			TransferImage transferImage = new TransferImage(thumbnailImage);
			// The thumbnail travels in a separate CImage that carries a copy of the image info and
			// the current attributes; the attributes the server returns replace the local ones.
			CImage tcimage = new CImage(imageInfo, null);
			tcimage.setTransferImage(transferImage);
			tcimage.setAttributes(attribs);

			try {
				if (m_ImagingProxy != null) {
					CImage updatedImage = m_ImagingProxy.replaceThumbnail(tcimage);
					attribs = updatedImage.getAttributes();
					cimage.setAttributes(attribs);
				}
			}
			catch (Throwable e) {
				JOptionPane.showMessageDialog(m_MainPanel, 
											  ResBase.T_FAILED_TO_UPDATE_THUMBNAIL_FOR_THE_IMAGE + "\n\n" + e.getMessage(), 
											  RxText.T_ERR_DB,
											  JOptionPane.ERROR_MESSAGE);
				e.printStackTrace(System.out);
				return false;
			}

			// The local thumbnail changes only after the server accepted it, or when there is no
			// proxy at all.
			cdimage.setImageThumbnail(thumbnailImage);
		}

		return true;
	}

	/**
	 * Inactivates image (called from image context menu).
	 */
	public void inactivateImage(ImageControl ctrl) {
		// Needs both the overview listener, which performs the operation, and the proxy.
		if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
			return;
		}

		if (m_CStudy != null) {
			JOptionPane.showMessageDialog(ctrl, ResBase.T_INACTIVATING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, 
										  RxText.L_INACTIVATE, 
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		ArrayList<ImageView> imageViewStack = ctrl.getImageViewStack();
		CDecodedImage cdimage = ctrl.getImageView().getViewImage();
		boolean inactivateStack = false;
		boolean inactivated = false;

		// Asks only for stacks of more than one view; the full stack passed on skips views without
		// an image.
		if (imageViewStack != null && imageViewStack.size() > 1) {
			// Stacked image; ask whether we should inactivate the whole stack
			if (JOptionPane.showConfirmDialog(m_MainPanel, ResImg.Q_INACTIVATE_WHOLE_STACK, 
											  RxText.L_INACTIVATE,
											  JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				inactivateStack = true;
			}
		}
		if (inactivateStack) {
			ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
			for (ImageView imageView : imageViewStack) {
				CDecodedImage cdi = imageView.getViewImage();
				if (cdi != null) {
					cdimageStack.add(cdi);
				}
			}
			inactivated = m_ImgOverviewListener.inactivateImage(ctrl, cdimageStack);
		}
		else {
			inactivated = m_ImgOverviewListener.inactivateImage(ctrl, cdimage);
		}
		if (inactivated) {
			// Removes by the displayed image; removeImageCtrl then also removes the stack the
			// image belongs to.
			removeImageCtrls(cdimage);
		}
	}

	/**
	 * Deletes image (called from image context menu).
	 */
	public void deleteImage(ImageControl ctrl) {
		if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
			return;
		}

		if (m_CStudy != null) {
			JOptionPane.showMessageDialog(ctrl, ResBase.T_DELETING_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, 
										  RxText.L_DELETE, 
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		CDecodedImage cdimage = ctrl.getImageView().getViewImage();
		// The overview listener performs the deletion; the frame only removes the controls when it
		// reports success.
		boolean deleted = m_ImgOverviewListener.deleteImage(ctrl, cdimage);

		if (deleted) {
			removeImageCtrls(cdimage);
		}
	}


	/**
	 * Assigns face photo (called from image context menu).
	 */
	public void assignPhoto(ImageControl ctrl) {
		if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
			return;
		}
		CDecodedImage cdimage = ctrl.getImageView().getViewImage();

		// Only type 4 images can be assigned.
		if (cdimage.getImageType() != 4) {
			JOptionPane.showMessageDialog(ctrl, ResBase.T_ONLY_PHOTOS_CAN_BE_ASSIGNED, 
										  ResImg.L_ASSIGN_PHOTO, 
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		ImgContext ct = m_ImgOverviewListener.getImageContext(); 
		ArrayList<CDecodedImage> images = ct.getImages();
		// Any other type 4 image already carrying subtype 10 is reset to subtype 0 first, so one
		// image holds the assignment afterwards. A failure on one of them is printed and the loop
		// continues.
		for (CDecodedImage image : images) {
			if (image.getImageType() == 4 
					&& image.getImageInfo().getImageSubType() == 10) {
				// Remove previous assignemnt
				ImageInfo ni = new ImageInfo(image.getImageInfo());
				ni.setUpdatedBy(m_CUser.getPersonID());
				ni.setImageSubType(0);
				try {
					m_ImagingProxy.updateImageInfo(image.getImageInfo(), ni);
					System.out.println("MultiImageFrame:assignPhoto:removing previous face photo assignment:"+image.getImageInfo().getImageID());
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
			}
		}

		ImageInfo ni = new ImageInfo(cdimage.getImageInfo());
		ni.setUpdatedBy(m_CUser.getPersonID());
		ni.setImageSubType(10);
		try {
			m_ImagingProxy.updateImageInfo(cdimage.getImageInfo(), ni);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		System.out.println("MultiImageFrame:assignPhoto:new face photo assignment:"+cdimage.getImageInfo().getImageID());
		// Refresh files module
		IFiles m_FilesService = (IFiles)m_ImgOverviewListener.getApp().getServiceProvider(IFiles.class);
		if (m_FilesService != null) {
			System.out.println("MultiImageFrame:assignPhoto:refresh to files module");
			m_FilesService.setPatient(m_CPatient);
		}
	}

	/**
	 * Moves image to another patient
	 */
	public void moveImage(ImageControl ctrl) {
		if (m_ImgOverviewListener == null || m_ImagingProxy == null) {
			return;
		}

		if (m_CStudy != null) {
			JOptionPane.showMessageDialog(ctrl, ResBase.T_MOVING_IMAGE_DIRECTLY_FROM_STUDY_IS_NOT_SUPPORTED, 
										  ResImg.L_MOVE_IMAGE, 
										  JOptionPane.WARNING_MESSAGE);
			return;
		}

		CDecodedImage cdimage = ctrl.getImageView().getViewImage();
		boolean moved = false;
		// Ask whether user is going to move the whole stack or just current representation
		boolean moveStack = false;
		if (ctrl.isStackedControl()) {
			// Option index 0 is the whole stack and the default is the current layer; closing the
			// dialog also means the current layer.
			Object[] options = {ResBase.T_WHOLE_STACK, ResBase.T_CURRENT_LAYER};
			if (JOptionPane.showOptionDialog(m_MainPanel,
					ResBase.T_WHICH_IMAGES_TO_MOVE,
					ResImg.L_MOVE_IMAGE,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[1]) == 0) {
				moveStack = true;
			}
		}
		if (moveStack) {
			ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();
			ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
			try {
				for (ImageView imageView : imageViews) {
					if (imageView != null && imageView.getViewImage() != null) {
						cdimageStack.add(imageView.getViewImage());
					}
				}
				// Errors while moving a stack leave moved false, so the controls stay open.
				moved = m_ImgOverviewListener.moveImage(ctrl, cdimageStack);
			}
			catch (Exception e) {
				// errors are ignored here without a message
			}
			cdimageStack.clear();
			cdimageStack = null;
		}
		else { 
			moved = m_ImgOverviewListener.moveImage(ctrl, cdimage);
		}
		if (moved) {
			removeImageCtrls(cdimage);
		}
	}

	public CUser getUser() {
		return m_CUser;
	}

	public void repaintFrame() {
		m_MainPanel.repaint();
	}

	public void resetCursor() {
		m_MainPanel.setCursor(null);
		m_ImagePanel.setCursor(null);
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.resetCursor();
		}
	}

	/**
	 * Returns true if a image is opened in the image frame
	 */
	private boolean isInFrame(int imageID) {
		for (CDecodedImage cdimage : m_Images) {
			if (cdimage != null && cdimage.getImageID() == imageID) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Inserts new StudyImage to the Study.
	 */
	private void addImageToStudy(CDecodedImage cdimage, ImageControl ctrl) {
		// Wraps the single image in a one-element list so both paths insert rows the same way.
		if (cdimage != null && ctrl != null) {
			ArrayList<CDecodedImage> tmpList = new ArrayList<CDecodedImage>(1);
			tmpList.add(cdimage);
			addImagesToStudy(tmpList, ctrl);
			tmpList.clear();
			tmpList = null;
		}
	}

	/**
	 * Add images stack to the Study.
	 */
	private void addImagesToStudy(ArrayList <CDecodedImage> cdimages, ImageControl ctrl) {
		// Does nothing when the control has no view or the view has no template slot. Each image
		// gets its own study-image row for the slot, and the row the server returns is kept with
		// the image in the template image. Any error, including from the proxy, shows a database
		// error dialog.
		try {
			Study study = m_CStudy.getStudy();
			ImageView view = ctrl.getImageView();
			if (view != null) {
				CTemplateImage ctemplateImage = view.getCTemplateImage();
				if (ctemplateImage != null) {
					for (CDecodedImage cdimage : cdimages) {
						StudyImage studyImage = new StudyImage();
						studyImage.setStudyID(study.getStudyID());
						studyImage.setTemplateImageID(ctemplateImage.getTemplateImageID());
						studyImage.setImageID(cdimage.getImageID());
						studyImage.setUpdatedBy(m_CUser.getPersonID());
	
						studyImage = m_ImagingProxy.insertStudyImage(studyImage);
						CStudyImage cstudyImage = new CStudyImage(studyImage);
						cstudyImage.setCDecodedImage(cdimage);
						ctemplateImage.addCStudyImage(cstudyImage);
					}

					if (this.m_ImgOverviewListener != null) {
						boolean resetFrame = false;
						this.m_ImgOverviewListener.setOverviewImages(false);
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_MainPanel, 
										  RxText.T_ERR_DB + "\n" + ex.getMessage(), 
										  "Romexis", 
										  JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Marks StudyImage decativated (status == 3).
	 */
	private void detachFromStudy(CDecodedImage cdimage, ImageView view) {
		// Writes a copy of the study image with status 3, then removes it from the template slot
		// and clears the view. Nothing changes locally unless the server update succeeds.
		try {
			CTemplateImage ctemplateImage = view.getCTemplateImage();
			if (ctemplateImage != null) {
				CStudyImage cstudyImage = ctemplateImage.getCStudyImage(cdimage.getImageID());
				if (cstudyImage != null) {
					StudyImage oldStudyImage = cstudyImage.getStudyImage();
					StudyImage newStudyImage = new StudyImage(oldStudyImage);

					newStudyImage.setStatus(3);
					newStudyImage.setUpdatedBy(m_CUser.getPersonID());
					newStudyImage.setUpdatedDate(0);
					newStudyImage.setUpdatedTime(0);
					m_ImagingProxy.updatedStudyImage(oldStudyImage, newStudyImage);
					ctemplateImage.removeCStudyImage(cstudyImage);
					view.setViewImage(null);

					if (this.m_ImgOverviewListener != null) {
						boolean resetFrame = false;
						this.m_ImgOverviewListener.setOverviewImages(false);
					}
				}
			}
		}
		catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_MainPanel, 
										  RxText.T_ERR_DB + "\n" + ex.getMessage(), 
										  "Romexis", 
										  JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Arrange images and updates the Study.
	 */
	private void arrangeImages(ImageView view1, ImageView view2, boolean swap) {
		// Moves the topmost study image of view1 into view2's slot and, when swap is set and view2
		// has one, moves that one back into view1's slot. Each move marks the existing row with
		// status 3 and inserts it again with status 1 under the other template image ID. The local
		// objects are moved only after both server calls succeed.
		CTemplateImage ctemplateImage1 = view1.getCTemplateImage();
		CTemplateImage ctemplateImage2 = view2.getCTemplateImage();
		CStudyImage cstudyImage1 = ctemplateImage1.getTopmostStudyImage();
		CStudyImage cstudyImage2 = ctemplateImage2.getTopmostStudyImage();
		int templateImageID_1 = ctemplateImage1.getTemplateImageID();
		int templateImageID_2 = ctemplateImage2.getTemplateImageID();
		StudyImage studyImage1 = cstudyImage1.getStudyImage();
		// Copy kept as the "old" row for the update call, since studyImage1 itself is changed
		// below.
		StudyImage oldStudyImage = new StudyImage(studyImage1);
	//
	// Mark old StudyImage inactivated
	//
		studyImage1.setStatus(3);
		studyImage1.setUpdatedBy(m_CUser.getPersonID());
		studyImage1.setUpdatedDate(0);
		studyImage1.setUpdatedTime(0);
		try {
	//
	// Mark old StudyImage inactivated and create new StudyImage
	//
			studyImage1 = m_ImagingProxy.updatedStudyImage(oldStudyImage, studyImage1);

			studyImage1.setStatus(1);
			studyImage1.setTemplateImageID(templateImageID_2);
			studyImage1.setUpdatedDate(0);
			studyImage1.setUpdatedTime(0);
			studyImage1 = m_ImagingProxy.insertStudyImage(studyImage1);
			cstudyImage1.setStudyImage(studyImage1);
			ctemplateImage1.removeCStudyImage(cstudyImage1);
			ctemplateImage2.addCStudyImage(cstudyImage1);
		} catch (Throwable ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(m_MainPanel, 
										  RxText.T_ERR_DB + "\n" + ex.getMessage(), 
										  "Romexis", 
										  JOptionPane.ERROR_MESSAGE);
		}
		if (cstudyImage2 != null && swap) {
			StudyImage studyImage2 = cstudyImage2.getStudyImage();
			oldStudyImage = new StudyImage(studyImage2);

			//
			// Mark old StudyImage inactivated
			//
			studyImage2.setStatus(3);
			studyImage2.setUpdatedBy(m_CUser.getPersonID());
			studyImage2.setUpdatedDate(0);
			studyImage2.setUpdatedTime(0);
			try {
				//
				// Mark old StudyImage inactivated and create new StudyImage
				//
				studyImage2 = m_ImagingProxy.updatedStudyImage(oldStudyImage, studyImage2);

				studyImage2.setStatus(1);
				studyImage2.setTemplateImageID(templateImageID_1);
				studyImage2.setUpdatedDate(0);
				studyImage2.setUpdatedTime(0);
				studyImage2 = m_ImagingProxy.insertStudyImage(studyImage2);
				cstudyImage2.setStudyImage(studyImage2);
				ctemplateImage2.removeCStudyImage(cstudyImage2);
				ctemplateImage1.addCStudyImage(cstudyImage2);
			} catch (Throwable ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(m_MainPanel, 
											  RxText.T_ERR_DB + "\n" + ex.getMessage(), 
											  "Romexis", 
											  JOptionPane.ERROR_MESSAGE);
			}
		}
		if (this.m_ImgOverviewListener != null) {
			boolean resetFrame = false;
			this.m_ImgOverviewListener.setOverviewImages(false);
		}
	}

	/**
	 * The control's parent is its row or column panel. With setToParent the panel's weight in the
	 * image panel changes too, so the whole line grows. Failures such as layout cast errors are
	 * ignored.
	 */
	private void setCtrlWeight(ImageControl ctrl, double wx, double wy, boolean setToParent) {
		try {
			JPanel panel = (JPanel) ctrl.getParent();

			if (setToParent) {
				GridBagLayout gbl = (GridBagLayout) m_ImagePanel.getLayout();
				GridBagConstraints gbc = gbl.getConstraints(panel);
				gbc.weightx = wx;
				gbc.weighty = wy;
				gbl.setConstraints(panel, gbc);
			}

			GridBagLayout gblSub = (GridBagLayout) panel.getLayout();
			GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
			gbcCtrl.weightx = wx;
			gbcCtrl.weighty = wy;
			gblSub.setConstraints(ctrl, gbcCtrl);
		} catch (Throwable ex) {
		}
	}

	/**
	 * Sets default mode. Subclasses can override this.
	 */
	public void setDefaultMode() {
	}

	/**
	 * Maximizes the previous or next control that shows an image, in exposure order, wrapping at
	 * both ends. An existing maximized state is restored first, so maximizeImageCtrl below always
	 * maximizes.
	 */
	public void maximizePrevNextCtrl(ImageControl ctrl, boolean prev) {
		if (m_ImageControls.size() == 1) {
			return;
		}

		if (m_MaximizedCtrl != null) {
			for (ImageControl c : m_ImageControls) {
				c.setAdjustVisible(true);
				c.setVisible(true);
			}
			setWeights();
			m_MaximizedCtrl.toggleMaximize(false);
			m_MaximizedCtrl = null;
		}
		LinkedList<ImageControl> controls = (LinkedList<ImageControl>) m_ImageControls.clone();

		// Orders by template exposure order when both controls have template images, otherwise
		// treats them as equal. Collections.sort is stable, so non-template controls keep their
		// layout order.
		Collections.sort(controls, new Comparator<ImageControl>() {
			@Override
			public int compare(ImageControl ic1, ImageControl ic2) {
				if (ic1.hasTemplateImage(true) && ic2.hasTemplateImage(true)) {
					int ord1 = ic1.getImageView().getCTemplateImage().getExposureOrder();
					int ord2 = ic2.getImageView().getCTemplateImage().getExposureOrder();
					return ord1 - ord2;
				}
				return 0;
			}
		});
		ImageControl tomax = null;
		ImageControl first = null, previous = null;
		// This first pass leaves previous at the last control with an image. With prev set and
		// ctrl being the first image control, this value makes the selection wrap around to the end.
		ListIterator<ImageControl> iterator = controls.listIterator();
		ImageControl c = iterator.next();
		while (c != null) {
			if (c.hasImage()) {
				previous = c;
			}
			c = iterator.hasNext() ? iterator.next() : null;
		}
		// With controls A, B and C all holding images: ctrl A and prev gives C from the first
		// pass; ctrl B and next gives C; ctrl C and next finds no successor and takes A. If ctrl
		// shows no image, tomax stays null and nothing is maximized.
		iterator = controls.listIterator();
		c = iterator.next();
		// The loop tests every element of the sorted list, including the last one.
		while (c != null) {
			if (c.hasImage()) {
				if (first == null) {
					first = c;
				}
				if (c.equals(ctrl)) {
					if (prev) {
						tomax = previous;
						break;
					}
					else if (iterator.hasNext()) {
						// Skips controls without images; if none follows, the selection wraps to
						// the first control with an image.
						do {
							tomax = iterator.next();
						}
						while (!tomax.hasImage() && iterator.hasNext());
						if (!tomax.hasImage()) {
							tomax = first;
						}
						break;
					}
					else {
						tomax = first;
						break;
					}
				}
				previous = c;
			}
			c = iterator.hasNext() ? iterator.next() : null;
		}
		if (tomax != null) {
			maximizeImageCtrl(tomax);
			tomax.toggleMaximize(false);
		}
	}
	/**
	 * Maximizes image control to full size.
	 */
	public boolean maximizeImageCtrl(ImageControl ctrl) {
		// Toggles state: with nothing maximized it maximizes ctrl, otherwise it restores every
		// control whatever ctrl is. A single control cannot be maximized and returns false.
		if (m_MaximizedCtrl == null) { // maximize
			if (m_ImageControls.size() == 1) {
				return false;
			}
			m_MaximizedCtrl = ctrl;
			boolean setToParent = false;

			for (ImageControl c : m_ImageControls) {
				if (c != ctrl) {
					setCtrlWeight(ctrl, 0.1, 0.1, setToParent);
					c.setAdjustVisible(false);
					c.setVisible(false);
				}
			}
			setToParent = true;
			// The weight of 1000 against the others' 0.1 gives the maximized control nearly all
			// extra space in both GridBag layouts.
			setCtrlWeight(ctrl, 1000, 1000, setToParent);
		}
		else { // restore
			for (ImageControl c : m_ImageControls) {
				c.setAdjustVisible(true);
				c.setVisible(true);
			}
			// Recomputes normal weights from the images instead of remembering earlier values.
			setWeights();
			m_MaximizedCtrl = null;
		}

		return true;
	}

	/** Removes all image controls that show the given image. */
	public void removeImageCtrls(CDecodedImage cdimage) {
		// Matches by image ID in every layer of each control's stack, so clones of the same image
		// are removed as well.
		int imageID = cdimage.getImageID();
		ImageControl ctrlToBeRemoved = null;
		CDecodedImage imageToBeRemoved = null;
		CDecodedImage image = null;
		// Iterates a copy because removeImageCtrl can rebuild the layout, which clears and refills
		// m_ImageControls.
		LinkedList<ImageControl> ctrlListCopy = new LinkedList<ImageControl>(m_ImageControls);

		for (ImageControl ctrl : ctrlListCopy) {
			ctrlToBeRemoved = null;
			imageToBeRemoved = null;
			ArrayList<ImageView> imageViews = ctrl.getImageViewStack();
			for (ImageView imageView : imageViews) {
				if (imageView != null) {
					image = imageView.getViewImage();
					if (image != null && image.getImageID() == imageID) {
						ctrlToBeRemoved = ctrl;
						imageToBeRemoved = image;
					}
				}
			}

			if (ctrlToBeRemoved != null && imageToBeRemoved != null) {
				removeImageCtrl(ctrlToBeRemoved, imageToBeRemoved);
			}
		}
		ctrlListCopy.clear();
	}

	/**
	 *  Find whole image stack associated to an image.
	 *  Only fouding free standing images that are not assigned to study templates.
	 */
	private ArrayList<CDecodedImage> getAssociatedImages(CDecodedImage cdimage) {
		// Returns the live stack list that contains this exact object, using the list's equals
		// test. Single images are stored bare, so they return null.
		for (Object o : m_BrowserImageSets) {
			if (o instanceof ArrayList<?>) {
				@SuppressWarnings("unchecked")
				ArrayList<CDecodedImage> stack = (ArrayList<CDecodedImage>) o;
				if (stack != null) {
					if (stack.contains(cdimage)) {
						return stack;
					}
				}
			}
		}
		return null;
	}

	/**
	 *  Update image and thumbnail changes to server when closing images
	 *  if registered status and not read only
	 */
	private void updateCloseForCDImage(CDecodedImage image) {
		// Only images with status 1 are saved on close; others are skipped.
		if (image != null) {
			CImage cimage = image.getCImage();
			boolean isClosing = true;
			// only update if on server, if not skip
			if (cimage.getImageInfo().getStatus() == 1) {
				// Save the changes when closing sets of images which are in use.
				updateImage(image, isClosing);
				updateThumbnail(image);
			}
		}
	}
	/**
	 *  Remove image control and decoded image from frame.
	 *  If many images have been added to the same control together, these are removed also.
	 */
	public void removeImageCtrl(ImageControl ctrl, CDecodedImage cdimage) {
		// Discover the stack of images which were added to the same control
		ArrayList<CDecodedImage> imageStack = getAssociatedImages(cdimage);
		// With no stack found, the image was added alone or belongs to a template stack. The bare
		// entry is removed if present; otherwise a stack list is searched whose first element has
		// the same image ID, either directly or through a CStudyImage.
		if (imageStack == null || imageStack.isEmpty()) {
			//
			// Save the changes on images which are in use.
			//
			updateCloseForCDImage(cdimage);
			m_Images.remove(cdimage);
			if (!m_BrowserImageSets.contains(cdimage)) {
				ArrayList removeStackO = null;
				for (Object o : m_BrowserImageSets) {
					if (o == null) continue;
					if (o instanceof ArrayList<?>) {
						ArrayList imageStackO = (ArrayList) o;
						if (imageStackO.size() > 0) {
							Object stacko = imageStackO.get(0);
							if (stacko instanceof CDecodedImage) {
								CDecodedImage cdimage2 = (CDecodedImage)stacko;
								if(cdimage2.getImageID() == cdimage.getImageID()) {
									removeStackO = imageStackO;
									break;
								}
							}
							if (stacko instanceof CStudyImage) {
								CDecodedImage cdimage2 = ((CStudyImage)stacko).getCDecodedImage();
								if(cdimage2.getImageID() == cdimage.getImageID()) {
									removeStackO = imageStackO;
									break;
								}
							}
						}
					}
				}
				if (removeStackO != null) {
					System.out.println("MultiImageFrame:removeImageCtrl:removing from stacked image sets:"+cdimage.getImageID());
					m_BrowserImageSets.remove(removeStackO);
				}
			}
			else {
				m_BrowserImageSets.remove(cdimage);
			}
		}
		else {
			// Remove the associated stack
			for (CDecodedImage image : imageStack) {
				if (image != null) {
					//
					// Save the changes on images which are in use.
					//
					updateCloseForCDImage(image);
					m_Images.remove(image);
				}
			}
			// For a stack, every member is saved and removed, and the list is emptied so other
			// references to it see no images.
			m_BrowserImageSets.remove(imageStack);
			imageStack.clear();;
			imageStack = null;
		}
		// The lists are updated before the grid is rebuilt below, since setImagesToControls
		// re-places everything still listed.
		ctrl.setImage(null, m_ShowAnnotations);
		// With several controls, the index of the row or column panel holding ctrl is found and
		// that cell is removed from the layout; the last remaining control is only emptied.
		if (m_ImageControls.size() > 1) {
			Component[] components = m_ImagePanel.getComponents();
			boolean found = false;

			for (int n = 0; !found && n < components.length; n++) {
				if (components[n] instanceof JPanel) {
					JPanel panel = (JPanel) components[n];
					Component[] cs = panel.getComponents();
					for (int i = 0; !found && i < cs.length; i++) {
						if (cs[i] == ctrl) {
							found = true;
						}
					}
					if (found) {
						m_ViewLayout.removeCell(n);
					}
				}
			}
			setImageLayout();
		}
		// A rebuild already clears the maximized control; this restores it when no rebuild
		// happened.
		if (m_MaximizedCtrl != null) {
			maximizeImageCtrl(m_MaximizedCtrl);
		}
		m_MaximizedCtrl = null;

		boolean allclosed = true;
		for (ImageControl ic : m_ImageControls) {
			if (ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
				allclosed = false;
			}
		}
		// Once no control shows an image, the overview is shown again.
		if (allclosed && this.m_ImgOverviewListener != null) {
			this.m_ImgOverviewListener.showOverview(true);
		}
		setDefaultMode();
		notifyListenersForImgChange();
	}

	//
	// Moves or swaps the image dragged from the pressed control to the given
	// control, or detaches it when released outside of any control.
	//
	public void setImageCtrlOnReleased(ImageControl ctrl) {
		// Runs when a left-button drag from a control showing an image ends. ctrl is the control
		// under the release point, or null outside every control. Releasing on the source control,
		// or with no source, only clears the drag state.
		boolean imgListChanged = false;

		if (m_ImageCtrlOnPressed != null && m_ImageCtrlOnPressed != ctrl) {

			if (ctrl != null && ctrl.isVoid()) {
				return;
			}

			// Rearranging only works with the top layer of each stack, on both the source and the
			// target.
			if (!m_ImageCtrlOnPressed.isShowingTopmostImage() || ctrl != null && !ctrl.isShowingTopmostImage()) {
				JOptionPane.showMessageDialog(m_MainPanel, 
											  ResBase.T_ONLY_TOPMOST_IMAGES_CAN_BE_ARRANGED,
											  ResBase.T_ARRANGE_IMAGES, 
											  JOptionPane.WARNING_MESSAGE);
				return;
			}

			ImageView view1 = m_ImageCtrlOnPressed.getImageView();

			if (view1 != null) {
				if (ctrl != null) {
					CDecodedImage cdimage1 = view1.getViewImage();

					if (cdimage1 == null) {
						return;
					}
					int imageType1 = cdimage1.getImageType();
					// An empty target takes the source type, so the type check below passes for
					// empty slots with no view.
					int imageType2 = imageType1;
					ImageView view2 = ctrl.getImageView();
					CDecodedImage cdimage2 = null;

					if (view2 != null) {
						cdimage2 = view2.getViewImage();
						imageType2 = view2.getImageType();
					}
					boolean swap = true;
					if (m_CStudy != null) {
						if (imageType1 != imageType2) {
							JOptionPane.showMessageDialog(m_MainPanel, 
														  ResBase.T_INCOMPATIBLE_IMAGE_TYPES,
														  ResBase.T_ARRANGE_IMAGES, 
														  JOptionPane.WARNING_MESSAGE);
							m_ImageCtrlOnPressed = null;
							return;
						}
						int ret = 0;

						if (cdimage2 != null) {
							String[] options = {ResBase.T_MOVE_IMAGE, ResBase.T_SWAP_IMAGES, ResBase.L_CANCEL };
							int optionType = JOptionPane.YES_NO_OPTION;
							Icon icon = null;
							Object initialValue = null;

							int option = JOptionPane.showOptionDialog(m_MainPanel, 
																	  ResBase.T_ARRANGE_IMAGES_IN_STUDY,
																	  ResBase.T_ARRANGE_IMAGES, 
																	  optionType,
																	  JOptionPane.QUESTION_MESSAGE, 
																	  icon, 
																	  options,initialValue);
							// Option 0 moves and option 1 swaps; cancel or closing the dialog
							// returns. In this branch ret stays 0, which equals YES_OPTION, so the
							// check below passes.
							swap = option == 1;
							if (option > 1 || option < 0) {
								return;
							}
						} else {
							ret = JOptionPane.showConfirmDialog(m_MainPanel, 
																ResBase.T_ARRANGE_IMAGES_IN_STUDY,
																ResBase.T_ARRANGE_IMAGES, 
																JOptionPane.YES_NO_OPTION, 
																JOptionPane.QUESTION_MESSAGE);
							// Moving into an empty study slot asks for confirmation and never
							// swaps.
							swap = false;
						}
						if (ret != JOptionPane.YES_OPTION) {
							return;
						}

						arrangeImages(view1, view2, swap);
					}
					// Outside a study, dropping onto an occupied control always swaps; onto an
					// empty one it moves.
					if (swap && cdimage2 != null) {
						ctrl.removeTopMostImage(m_ShowAnnotations);
						m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
						ctrl.addImage(cdimage1, m_ShowAnnotations);
						m_ImageCtrlOnPressed.addImage(cdimage2, m_ShowAnnotations);
					} else {
						m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
						ctrl.addImage(cdimage1, m_ShowAnnotations);
					}
				}
				else {
					CDecodedImage cdimage = view1.getViewImage();

					// Released outside any control: in a study the image is first detached from
					// its slot after confirmation.
					if (m_CStudy != null) {
						int ret = JOptionPane.showConfirmDialog(m_MainPanel, 
																ResBase.T_DETACH_IMAGE_FROM_STUDY,
																ResBase.T_DETACH_IMAGE, 
																JOptionPane.YES_NO_OPTION, 
																JOptionPane.QUESTION_MESSAGE);

						if (ret != JOptionPane.YES_OPTION) {
							return;
						}
						detachFromStudy(cdimage, view1);
					}
					// Discover the stack of images which were added to the same control
					ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(cdimage);
					if (imageStackToBeRemoved != null) {
						// The image is removed from its stack list in place, so the stack stays in
						// m_BrowserImageSets without it. For a single image, the
						// m_BrowserImageSets entry is removed as well.
						imageStackToBeRemoved.remove(cdimage);
						m_Images.remove(cdimage);
					}
					else {
						m_Images.remove(cdimage);
						m_BrowserImageSets.remove(cdimage);
					}
					m_ImageCtrlOnPressed.removeTopMostImage(m_ShowAnnotations);
					imgListChanged = true;
				}
				setWeights();
				m_ImagePanel.revalidate();
				repaintFrame();
			}
		}
		// Cleared on every path that reaches here, so the next press starts a new drag.
		m_ImageCtrlOnPressed = null;
		if (imgListChanged) {
			notifyListenersForImgChange();
		}
	}

	/**
	 * Intializes ImageFrame GUI.
	 */
	private void create_GUI() {
		// Builds the initial single-cell column grid while m_ImagePanel is still detached from the
		// main panel; the title panel sits above the image panel.
		setImageLayout(new ImageLayout(new int[] { 1 }, 2), true);
		m_MainPanel.setLayout(new BorderLayout());

		m_StudyTitlePanel.add(PanelFactory.createFillerX());
		m_StudyTitlePanel.add(m_StudyTitleLabel);
		m_StudyTitlePanel.setBackground(UITools.DARK_BLUE);

		JPanel panel = PanelFactory.createEmptyPanel(1);
		panel.setLayout(new BorderLayout());
		panel.add(m_StudyTitlePanel, BorderLayout.NORTH);
		panel.add(m_ImagePanel, BorderLayout.CENTER);
		m_MainPanel.add(panel, BorderLayout.CENTER);
	}

	/**
	 * Finds widest free image controller
	 */
	public ImageControl findWidestFreeImageControl(int imageType) {
		ImageControl widest = null;
		int minCols = 100;
		Iterator<ImageControl> it = m_ImageControls.iterator();
		int[] layoutRows = m_ViewLayout.getLayout();

		for (int n = 0; n < layoutRows.length; n++) {
			// Walks the layout counts and m_ImageControls together; this holds only while the
			// control list was built from the same layout.
			for (int m = 0; m < layoutRows[n]; m++) {
				if (it.hasNext()) {
					ImageControl ctrl = it.next();

					if (!ctrl.hasImage() && !ctrl.isVoid() && (imageType <= 0 || ctrl.getImageType() == imageType)) {
						if (layoutRows[n] < minCols) {
							widest = ctrl;
							minCols = layoutRows[n];
						}
					}
				}
			}
		}
		return widest;
	}

	/**
	 * Finds first free image controller
	 */
	public ImageControl findFirstFreeImageControl(int imageType) {
		for (ImageControl ctrl : m_ImageControls) {
			// A non-positive type accepts any control.
			if (!ctrl.hasImage() && !ctrl.isVoid() && (imageType <= 0 || ctrl.getImageType() == imageType)) {
				return ctrl;
			}
		}
		return null;
	}

	//
	// Creates ImageControl object. Subclasses can override this.
	//
	protected ImageControl createImageControl(int row, int col) {
		// Rows and columns are 1-based. The close button is shown only outside a study, so
		// m_CStudy must be set before controls are built.
		ImageControl ctrl = new ImageControl(m_ParentFrame, this, m_SetBorders, m_ShowTitlePanel, row, col);
		ctrl.setPaintSelection(m_PaintSelection);
		ctrl.showCloseButton(m_CStudy == null);
		ctrl.setPaintImageDate(this.m_PaintImageDate);
		m_MaxRow = Math.max(m_MaxRow, row);
		m_MaxCol = Math.max(m_MaxCol, col);
		return ctrl;
	}

	/**
	 * Adds image controls in row to a JPanel.
	 */
	private void addControlsToRow(JPanel panel, int row, int cols) {
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;

		for (int n = 0; n < cols; n++) {
			// The row index passed in is 0-based and stored as 1-based; columns run from 1 to cols
			// left to right.
			ImageControl ctrl = createImageControl(row + 1, n + 1);
			m_ImageControls.add(ctrl);
			panel.add(ctrl, gbc);
			gbc.gridx++;
		}
	}

	/**
	 * Adds image controls in column to a JPanel.
	 */
	private void addControlsToColumn(JPanel panel, int rows, int col) {
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.weighty = (double) 1;
		gbc.weightx = (double) 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridx = 0;
		gbc.gridy = 0;

		for (int n = 0; n < rows; n++) {
			// Column n holds rows 1 to rows from top to bottom.
			ImageControl ctrl = createImageControl(n + 1, col + 1);
			m_ImageControls.add(ctrl);
			panel.add(ctrl, gbc);
			gbc.gridy++;
		}
	}

	/**
	 * Set images to the controlers.
	 */
	private void setImagesToControls() {
		int imageType = 0;
		LinkedList<CDecodedImage> imagesToBeRemoved = null;
		ArrayList imageStackO = null;
		ArrayList<CDecodedImage> imageStack = null;
		CDecodedImage cdimage = null;
		for (Object o : m_BrowserImageSets) {
			ImageControl ctrl = null;
			imageStack = null;
			// Single images are placed directly. For a stack, the middle element decides the type,
			// as in addImageToFrame.
			if (o != null && o instanceof CDecodedImage) {
				cdimage = (CDecodedImage) o;
			}
			else if (o != null && o instanceof ArrayList<?>) {
				imageStackO = (ArrayList) o;
				if (imageStackO.size() > 0) {
					Object stacko = imageStackO.get(imageStackO.size()/2);
					if (stacko instanceof CDecodedImage) {
						cdimage = (CDecodedImage)stacko;
						imageStack = imageStackO;
					}
					// Template stacks hold CStudyImage objects; their decoded images form the
					// stack, and a one-element stack is placed as a single image.
					if (stacko instanceof CStudyImage) {
						cdimage = ((CStudyImage)stacko).getCDecodedImage();
						imageStack = new ArrayList<CDecodedImage>();
						for (Object oo : imageStackO) {
							imageStack.add(((CStudyImage)oo).getCDecodedImage());
						}
						if (imageStack.size() == 1) {
							o = imageStack.get(0);
						}
					}
				}
			}

			if (cdimage == null) continue;
			// Same placement rule as addImageToFrame, except that a missed widest-free search
			// still falls back to the first free control.
			if ((cdimage.getImageType() == 1 && m_ViewLayout.getLayoutType() == 1) || (cdimage.getImageType() == 2 && m_ViewLayout.getLayoutType() == 2)) {
				ctrl = findWidestFreeImageControl(imageType);
			}
			if (ctrl == null) {
				ctrl = findFirstFreeImageControl(imageType);
			}
			if (ctrl != null) {
				if (o != null && o instanceof CDecodedImage) {
					ctrl.setImage(cdimage, m_ShowAnnotations);
				}
				else if (o != null && o instanceof ArrayList<?>) {
					ctrl.setImageStack(imageStack, m_ShowAnnotations);
				}
			}
			else { // Cannot set this image; remove it from the lists below
				System.out.println("Out of image slots ...");
				if (imagesToBeRemoved == null) {
					imagesToBeRemoved = new LinkedList<CDecodedImage>();
				}
				imagesToBeRemoved.add(cdimage);
			}
		}
		boolean removed = false;

		// Remove all images that couldn't be set to control
		if (imagesToBeRemoved != null) {
			for (CDecodedImage image : imagesToBeRemoved) {
				m_Images.remove(image);
				removed = true;
				// Discover the stack of images which were added to the same control
				ArrayList<CDecodedImage> imageStackToBeRemoved = getAssociatedImages(image);
				if (imageStackToBeRemoved != null) {
					m_BrowserImageSets.remove(imageStackToBeRemoved);
					imageStackToBeRemoved.clear();
				}
			}
			imagesToBeRemoved.clear();
		}
		setWeights();
		if (removed) {
			notifyListenersForImgChange();
		}
	}

	//
	// Places images from template to the current layout
	//
	protected void setTemplateImagesToControls() {
		// Clears both lists and refills them from study images in slots whose template image has
		// status 1; void controls and inactive slots stay empty.
		if (m_CTemplate == null) {
			return;
		}
		clearLists();
		boolean added = false;

		for (ImageControl ctrl : m_ImageControls) {
			if (ctrl.isVoid()) {
				continue;
			}
			int col = ctrl.getCol();
			int row = ctrl.getRow();
			CTemplateImage ctimage = m_CTemplate.getImageByRowAndCol(row, col);
			if (ctimage != null) {
				if (ctimage.getTemplateImage().getStatus() == 1) {
					ctrl.setCTemplateImage(ctimage, m_ShowAnnotations);
					LinkedList<CStudyImage> studyImages = ctimage.getCStudyImages();
					if (studyImages != null) {
						for (CStudyImage csimage : studyImages) {
							CDecodedImage cdimage = csimage.getCDecodedImage();
							if (cdimage != null) {
								m_Images.add(cdimage);
							}
							ArrayList<CStudyImage> imageStack = new ArrayList<CStudyImage>(studyImages);
							m_BrowserImageSets.add(imageStack);
							added = true;
						}
					}
				}
			}
		}

		setWeights();

		if (added) {
			notifyListenersForImgChange();
		}
	}

	//
	// Sets new layout (after clearing all controllers)
	//
	private void setImageLayout() {
		// close and release all images
		for (ImageControl ic : m_ImageControls) {
			ic.setImage(null, true);
		}
		// The study title is cleared on every rebuild; setStudyLayout sets it afterwards.
		m_StudyTitleLabel.setText(null);
		m_MaximizedCtrl = null;
		m_ImagePanel.removeAll();
		m_MaxRow = 1;
		m_MaxCol = 1;

		// Old controls are cleaned up before the list is cleared, since nothing else keeps them.
		cleanupImageControls();
		m_ImageControls.clear();

		int[] layout = m_ViewLayout.getLayout();
		int type = m_ViewLayout.getLayoutType();

		m_ImagePanel.setLayout(new GridBagLayout());
		// The shared constraints field is reused for every panel; GridBagLayout stores a copy when
		// a component is added, so later changes do not affect panels already added.
		GridBagConstraints gbc = m_GBConstraints;
		m_GBConstraints.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		for (int n = 0; n < layout.length; n++) {
			JPanel panel = new JPanel();

			// Type 1: each layout entry is the number of controls in a row panel, stacked
			// vertically. Otherwise: each entry is the number of controls in a column panel,
			// placed side by side. {2,3} in type 1 gives two controls above three.
			if (type == 1) {
				addControlsToRow(panel, n, layout[n]);
				m_GBConstraints.gridx = 0;
				m_GBConstraints.gridy = n;
			}
			else {
				addControlsToColumn(panel, layout[n], n);
				m_GBConstraints.gridx = n;
				m_GBConstraints.gridy = 0;
			}
			m_ImagePanel.add(panel, m_GBConstraints);
		}

		m_ImagePanel.revalidate();

		// Template slots are filled from the template; otherwise listed images are re-placed,
		// retrying up to 10 times with 10 ms pauses when the lists change during iteration.
		if (m_CTemplate != null) {
			setTemplateImagesToControls();
		} else if (!m_Images.isEmpty()) {
			// Retry a few times if the image lists are modified concurrently
			int c = 0;
			while (true) {
				try {
					setImagesToControls();
					break;
				} catch (ConcurrentModificationException cme) {
					try {
						Thread.sleep(10);
					}
					catch (Exception ex) {
					}
					if (++c >= 10) {
						break;
					}
				}
			}
		}

		resizeImageControls();
	}
	/**
	 * Sets weights to the controllers.
	 */
	public void setWeights() {
		// Each control gets the weights it reports for the current images. Each line panel's
		// cross-axis weight is the largest of its controls' values, never below 0.5: a row with
		// controls reporting 0.3 and 1.2 gets weighty 1.2.
		Component[] components = m_ImagePanel.getComponents();
		boolean rowLayout = m_ViewLayout.getLayoutType() == 1;

		for (int n = 0; n < components.length; n++) {
			double maxWeight = 0.5;
			ImageControl ctrl = null;

			if (components[n] instanceof JPanel) {
				JPanel panel = (JPanel) components[n];
				GridBagLayout gblSub = (GridBagLayout) panel.getLayout();
				Component[] cs = panel.getComponents();

				for (int i = 0; i < cs.length; i++) {
					double val;
					if (cs[i] instanceof ImageControl) {
						ctrl = (ImageControl) cs[i];
						GridBagConstraints gbcCtrl = gblSub.getConstraints(ctrl);
						gbcCtrl.weightx = ctrl.getImageWeightX(m_Images);
						gbcCtrl.weighty = ctrl.getImageWeightY(m_Images);
						gblSub.setConstraints(ctrl, gbcCtrl);
						if (rowLayout) {
							val = ctrl.getImageWeightY(m_Images);
						}
						else {
							val = ctrl.getImageWeightX(m_Images);
						}
						if (val > maxWeight) {
							maxWeight = val;
						}
					}
				}

				GridBagLayout gbl = (GridBagLayout) m_ImagePanel.getLayout();
				GridBagConstraints gbc = gbl.getConstraints(panel);
				if (rowLayout) {
					gbc.weighty = maxWeight;
				}
				else {
					gbc.weightx = maxWeight;
				}
				gbl.setConstraints(panel, gbc);
			}
		}

		resizeImageControls();
		// Scaling waits for the next paint of the image panel so it uses the new sizes.
		m_ScalingNeeded = true;
	}

	/** Sets most suitable scaling for all images of a certain type. */
	protected boolean setUniformScaling(int imageType) {
		// Finds the smallest scale among views of the given type, ignoring values of 0.01 or less
		// and values of 1 or more. Scales 0.5, 0.3 and 0.005 give 0.3. Views with a CImage and
		// template-only views are counted and scaled separately.
		double minScale = 1;
		double minScaleT = 1;
		int numScaled = 0;
		int numScaledT = 0;
		double scale;
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null && view.getImageType() == imageType) {
				scale = view.getImageScale();
				if (view.getCImage() != null) {
					numScaled++;
					if (scale < minScale && scale > 0.01) {
						minScale = scale;
					}
				}
				else if (view.getCTemplateImage() != null) {
					numScaledT++;
					if (scale < minScaleT && scale > 0.01) {
						minScaleT = scale;
					}
				}
			}
		}
		if (numScaled > 1 || numScaledT > 0) {
			for (ImageControl ctrl : m_ImageControls) {
				if (ctrl == null) {
					continue;
				}
				ImageView view = ctrl.getImageView();
				if (view != null && view.getImageType() == imageType ) {
					if (view.getCImage() != null) {
						// Views with images are rescaled only when at least two exist, and
						// template views likewise.
						if (numScaled > 1) {
							ctrl.setImageScale(minScale);
						}
					}
					else {
						if (numScaledT > 1) {
							ctrl.setImageScale(minScaleT);
						}
					}
				}
			}
		}
		// True when at least one scaling group qualified.
		return numScaled > 1 || numScaledT > 0;
	}

	/** Resets the display images of all image views. */
	public void resetDisplayImages() {
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null) {
				view.resetDisplayImage();
			}
		}
	}
	
	/**
	 * Calls frameMoved() of all image controls.
	 */
	public void frameMoved() {
		// A failure in one control stops the rest and is only printed.
		try {
			for (ImageControl ctrl : m_ImageControls){
				ctrl.frameMoved();
			}
		}
		catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void unselectImageControls() {
		for (ImageControl c : m_ImageControls) {
			c.setSelected(false);
		}
	}

	/** Cleans up image controls before they are removed. */
	private void cleanupImageControls() {
		try {
			for (ImageControl ctrl : m_ImageControls) {
				ctrl.cleanUp();
			}
		}
		catch (ConcurrentModificationException cme) {
			cme.printStackTrace(System.out);
		}
	}

	/** Resizes all image controls. */
	private void resizeImageControls() {
		try {
			for (ImageControl ctrl : m_ImageControls) {
				ctrl.resizeContents();
			}
		}
		catch (ConcurrentModificationException cme) {
			cme.printStackTrace(System.out);
		}
	}

	/** Finds an image control by image ID.  */
	public ImageControl findControlByImageId(int id) {
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null) {
				CImage cimage = view.getCImage();
				if (cimage != null && cimage.getImageID() == id) {
					return ctrl;
				}
			}
		}
		return null;
	}

	/**  Finds an image control by template image. */
	public ImageControl findControlByTemplateImage(CTemplateImage ctimage) {
		for (ImageControl ctrl : m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null && view.getCTemplateImage() == ctimage) {
				return ctrl;
			}
		}
		return null;
	}

	/** Finds an image control by row and column. */
	public ImageControl findControlByRowAndCol(int row, int col) {
		for (ImageControl ctrl : m_ImageControls) {
			int crow = ctrl.getRow();
			int ccol = ctrl.getCol();
			if (row == crow && col == ccol) return ctrl;
		}
		return null;
	}

	/** Find image control at the current position. */
	protected ImageControl findControlAt(int x, int y) {
		Rectangle rect = new Rectangle();
		// The image panel's grandparent bounds give the offset from the mouse listener's
		// coordinates to the image panel. When its x offset is zero the y offset is dropped as
		// well.
		Rectangle bounds = m_ImagePanel.getParent().getParent().getBounds();
		
		if (bounds.x == 0) { 
			bounds.x = 0;
			bounds.y = 0;
		}

		Iterator<ImageControl> it = m_ImageControls.iterator();
		ImageControl ctrl = null;
		// Returns the first control whose bounds, shifted by its line panel and that offset,
		// contain the point; null if none.
		while (it.hasNext() && ctrl == null) {
			ctrl = it.next();
			ctrl.getBounds(rect);
			Container parent = ctrl.getParent();
			rect.x += parent.getX();
			rect.y += parent.getY();
			rect.x += bounds.x;
			rect.y += bounds.y;
			if (!rect.contains(x, y)) ctrl = null;
		}
		return ctrl;
	}

	/** Select or unselect image control at the current mouse position. */
	protected void toggleSelection(int x, int y) {
		// Void controls cannot be selected. The last selected control is remembered, or cleared
		// when the toggle unselects it.
		ImageControl ctrl = findControlAt(x, y);
		if (ctrl != null && !ctrl.isVoid()) {
			ctrl.toggleSelection();
			if (ctrl.isSelected())
				m_LastSelectedCtrl = ctrl;
			else
				m_LastSelectedCtrl = null;
			repaintFrame();
		}
	}

	/**
	 * Zooms all image controllers to 1:1.
	 */
	public void zoomOneToOne() {
		for (ImageControl ctrl : m_ImageControls) {
			ctrl.zoomActual();
		}
		repaintFrame();
	}

	/**
	 * MultiSelectionListener.
	 */ 
	public class MultiSelectionListener extends MouseAdapter {

		/**
		 * On a popup trigger over a control with an image, the listener receives screen
		 * coordinates computed from the event source's screen location.
		 */
		public void mouseReleased(MouseEvent e) {
			//
			// Show popup menu if it is a trigger
			//
			if (e.isPopupTrigger()) {
				ImageControl ctrl = findControlAt(e.getX(), e.getY());
				if (ctrl != null && ctrl.hasImage()) {
					CDecodedImage cdimage = ctrl.getImageView().getViewImage();
					if (cdimage != null) {
						Point p = ((Component)e.getSource()).getLocationOnScreen();
						if (m_ImgOverviewListener != null) {
							m_ImgOverviewListener.imageRightClicked(cdimage, e.getX()+p.x,e.getY()+p.y);
						}
					}
				}
			}
		}
		public void mouseClicked(MouseEvent e) {
			// A double click opens the image through the listener; any other click count toggles
			// selection and reports the change.
			if (e.getClickCount() == 2) {
				ImageControl ctrl = findControlAt(e.getX(), e.getY());
				if (ctrl != null) {
					if (ctrl.hasImage()) {
						CDecodedImage cdimage = ctrl.getImageView().getViewImage();
						if (m_ImgOverviewListener != null) {
							if (cdimage != null) {
								m_ImgOverviewListener.imageDblClicked(cdimage);
							}
						}
					}
				}
			}
			else {
				toggleSelection(e.getX(), e.getY());
				if (m_ImgOverviewListener != null) {
					m_ImgOverviewListener.selectionChanged();
				}
			}
		}
	}

	public MoveListener getMoveListener() {
		// Returns null here, so no move listener exists unless a subclass supplies one.
		return null;
	}

	public class MoveListener implements MouseListener, MouseMotionListener {

		/**
		 * @return true if popup was shown
		 */
		private boolean showPopupIfRequested(ImageControl ctrl, MouseEvent e) {
			if (e.isPopupTrigger()) {
				// Converts the event point into the control's own coordinates by subtracting its
				// offset within its line panel and the image panel's parent bounds.
				Rectangle bounds = m_ImagePanel.getParent().getBounds();
				Rectangle rect = ctrl.getBounds();
				Container parent = ctrl.getParent();
				rect.x += parent.getX();
				rect.y += parent.getY();
				rect.x += bounds.x;
				rect.y += bounds.y;
				ctrl.showPopup(e.getX() - rect.x, e.getY() - rect.y);
				return true;
			}
			return false;
		}

		public void mouseClicked(MouseEvent e) { }

		public void mousePressed(MouseEvent e) {
			ImageControl ctrl = findControlAt(e.getX(), e.getY());

			// A left press on a control showing an image starts a drag; any other left press
			// cancels one.
			if (SwingUtilities.isLeftMouseButton(e)) {
				if (ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null) {
					m_ImageCtrlOnPressed = ctrl;
					m_ImagePanel.setCursor(MOVE_CURSOR);
				}
				else {
					m_ImageCtrlOnPressed = null;
				}
			}
			else if (ctrl != null) {
				showPopupIfRequested(ctrl, e);
			}
		}

		public void mouseReleased(MouseEvent e) {
			ImageControl ctrl = findControlAt(e.getX(), e.getY());
			// The move cursor from the press is always cleared, even when no drag was active.
			m_ImagePanel.setCursor(null);

			if (SwingUtilities.isLeftMouseButton(e)) {
				if (m_ImageCtrlOnPressed != null) {
					setImageCtrlOnReleased(ctrl);
				}
			}
			else if (ctrl != null) {
				showPopupIfRequested(ctrl, e);
			}
		}

		public void mouseEntered(MouseEvent e) { }
		public void mouseExited(MouseEvent e) { }
		public void mouseDragged(MouseEvent e) { }
		public void mouseMoved(MouseEvent e) { }
	}

	/**
	 * Image panel that applies uniform scaling before painting when needed.
	 */
	protected class ImagePanel extends JPanel {
		/**
		 * The box layout set here is replaced by a GridBagLayout at the first layout build in
		 * create_GUI.
		 */
		protected ImagePanel() {
			super();
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			setAlignmentX(0);
			setAlignmentY(0);	
		}

		public void paintComponent(Graphics g) {
			// The flag is cleared before scaling, so an exception does not retry on every paint.
			// Scaling of image type 3 is tried up to 10 times with 100 ms pauses; one success ends
			// the loop.
			if (m_ScalingNeeded) {
				m_ScalingNeeded = false;
				int c = 10;
				do {
					try {
						if (setUniformScaling(3)) {
						}
						c = 0;
					}
					catch (Exception e) {
						try {
							Thread.sleep(100);
						}
						catch (Exception ee) {}
						c--;
					}
				} while (c > 0);
			}
			super.paintComponent(g);
		};
	}
	
	/**
	 * Counts downwards from -1, so successive calls return -1, -2, -3 and so on; these negative
	 * values never collide with positive IDs.
	 */
	private int m_ROIcounter = -1;
	public int getROI_ID() {
		int retVal = m_ROIcounter;
		m_ROIcounter --;
		return (retVal);
	}

	/**
	 * Set only by the five-argument constructor. detachImage needs it to look up services of other
	 * modules.
	 */
	protected IRxApplication m_App;

}
