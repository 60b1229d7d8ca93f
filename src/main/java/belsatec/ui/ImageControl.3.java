package belsatec.ui;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import sellemex.tools.ImageTools;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.Annotation;

import solmetra.types.CUser;

@SuppressWarnings("serial")
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();

	protected ImagePanel       m_ImagePanel;
	private JPanel             m_AnnotationPanel;
	private CAnnotation        m_AnnotationSelection;

	private AdjustmentDlg      m_AdjustmentDlg;
	/**
	 * When the overview dialog is open, this field and m_AdjustmentDlg hold the same instance.
	 * Closing one must also account for the other.
	 */
	private AdjustmentDlg      m_OverviewDlg; // refers to m_AdjustmentDlg as well
	protected ImageOpHistoryDlg  m_ImageOpHistoryDlg;

	public MultiImageFrame m_Parent;
	protected Frame m_ParentFrame;

	private ImgListener m_CurrentListener;
	private FlashlightListener m_FlashListener;
	private int m_SubImgSize = 10;

	private ROIListener          m_ROIListener;
	private CalibrationListener  m_CalibrationListener;
	private AdjustmentListener   m_AdjustmentListener;
	private ProfileListener      m_ProfileListener;

	private ZoomMouseWheelListener  m_ZoomMouseWheelListener;
	private FlashMouseWheelListener m_FlashMouseWheelListener;
	private StackMouseWheelListener m_StackMouseWheelListener;

	private FlashlightSettings m_FlashSettings;
	private BufferedImage m_FlashBufferBig;

	private static Cursor m_MagnifierCursor;
	private static Cursor m_DrawingCursor;
	private static Cursor m_AdjustmentCursor;

	private boolean m_ZoomFactorChanged;
	
	protected boolean m_AllowIPoperations = true;

	private ImgPropertiesDlg m_PropertiesDlg;

	private final class CalibrationListener extends DrawListener {

		public void mouseReleased (MouseEvent e) {
			// A right click or a double click ends calibration. The measured length is applied
			// only when it is positive; otherwise the line stays in progress.
			if (SwingUtilities.isRightMouseButton(e) || (e.getClickCount() == 2)) {
				double length = m_ImageView.getCalibrationLenght();
				if (length > 0) {
					addCalibration(length);
					m_ImageView.resetAnnotation();
					m_InAnnotation = false;
				}
			}
			else {
				super.mouseReleased(e);
				repaint();
			}
		}
	}


	/** Deletes the given annotation type from the images of the stack.
	 * The images themselves are not deleted.
	 * 
	 * @param annotationType the annotation type to remove
	 */
	public void removeAnnosOfType(int annotationType) {
		if (null == m_ImageViewStack || m_ImageViewStack.isEmpty()) {
			return;
		}
		
		for (ImageView imageView : m_ImageViewStack) {
			if (null == imageView) {
				continue;
			}
			CDecodedImage cdimage = imageView.getViewImage();
			if (cdimage == null) {
				continue;
			}

			LinkedList<CAnnotation> toBeRemoved = new LinkedList<CAnnotation>();
			CImage cimage = cdimage.getCImage();

			LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
			if (cannotations != null) {
				for (CAnnotation cann : cannotations) {
					if (cann.getType() == annotationType) {
						toBeRemoved.add(cann);
					}
				}
				// Removal runs in a second pass because removing from the list while iterating
				// over it would throw ConcurrentModificationException.
				for (CAnnotation cann : toBeRemoved) {
					cannotations.remove(cann);
				}
				toBeRemoved.clear();
			}
		}
	}

	/** Returns the number of active annotations that are selected. */
	public int getSelectedAnnoCount() {

		int selectedCount = 0;

		if (m_ImageView == null) {
			return selectedCount;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		if (cdimage == null) {
			return selectedCount;
		}

		CImage cimage = cdimage.getCImage();
		LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				// Only annotations whose status is 1 are counted. Annotations marked 3 by
				// deleteSelectedAnnotations stay selected but are no longer counted.
				if (cann.isSelected() && (cann.getStatus() == 1)) {
					++selectedCount;
				}
			}
		}

		return selectedCount;
	}

	public boolean isOKtoDeleteAnnotations() {
		if (m_AdjustmentDlg != null && m_AdjustmentDlg.isShowing()) {
			return false;
		}
		return true;
	}

	public void deleteSelected(CUser cuser) {
		if (m_PropertiesDlg != null && m_PropertiesDlg.isVisible()) {
			m_PropertiesDlg.deleteSelectedText();
		}
		else {
			deleteSelectedAnnotations(cuser);
		}
	}

	/** Sets the Status and Updated attributes for the selected
	 *  annotations in the current image, but does not delete the annotations.
	 *  Regenerates the display image. */
	public void deleteSelectedAnnotations(CUser cuser) {

		if (!isOKtoDeleteAnnotations()) {
			return;
		}

		if (m_ImageView == null) {
			return;
		}

		CDecodedImage cdimage = m_ImageView.getViewImage();
		if (cdimage == null) {
			return;
		}

		ArrayList<Integer> deleted = new ArrayList<Integer>();

		CImage cimage = cdimage.getCImage();
		LinkedList<CAnnotation> cannotations = cimage.getCAnnotations();
		if (cannotations != null) {
			for (CAnnotation cann : cannotations) {
				if (cann.isSelected()) {
					Annotation ann = cann.getAnnotation();
					// Deletion is soft: status 3 marks the annotation, and it stays in the list.
					// The updated date and time are zeroed and the deleting user is recorded.
					ann.setStatus(3);
					ann.setUpdatedDate(0);
					ann.setUpdatedTime(0);
					ann.setUpdatedBy(cuser.getPersonID());
					cann.resetShapes();
					// Only type 9 annotations own image operations. Their IDs are collected so
					// those operations can be retired below.
					if (cann.getType() == 9) {
						deleted.add(ann.getAnnotationID());
					}
				}
			}
		}

		// Also remove image operations owned by the deleted annotations
		LinkedList<CImageOp> cimageops = cimage.getImageOps();
		if (cimageops != null) {
			for (Integer id : deleted) {
				// An ID of 0 is never matched against operations, so operations that have no
				// owning annotation are never retired this way.
				if (id != 0) {
					for (CImageOp ciop : cimageops) {
						// Operations already at status 3 are skipped, so their recorded updater is
						// not overwritten.
						if (ciop.getStatus() != 3) {
							if (id.intValue() == ciop.getAnnotationNumber()) {
								ciop.setStatus(3);
								ciop.setUpdatedDate(0);
								ciop.setUpdatedTime(0);
								ciop.setUpdatedBy(cuser.getPersonID());
							}
						}
					}
				}
			}
			// The image is regenerated only when an operation list exists, because the operations
			// change the rendered pixels.
			cdimage.regenerateImage();
			m_ImageView.resetDisplayImage();
			repaintFrame();
		}

		if (m_ROIListener != null) {
			m_ROIListener.resetListener();
		}

		// Implant deletion triggers a separate repaint; -1 is passed as given to update2DImplants.
		if (m_ImageView.deleteActivatedImplants()) {
			update2DImplants(-1);
			repaintFrame();
		}
	}

	public boolean activeImplants() {
		if (m_ImageView != null) {
			return m_ImageView.activeImplants();
		}
		return false;
	}

	public void setShowAnnotationsMode(boolean bSet) {
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				imageView.setShowAnnotationsMode(bSet);
			}
			// Hiding annotations or measurements also leaves any drawing mode in progress.
			if (!bSet) {
				setDefaultMode();
			}
		}
	}

	public void setShowMeasurementsMode(boolean bSet) {
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				imageView.setShowMeasurementsMode(bSet);
			}
			if (!bSet) {
				setDefaultMode();
			}
		}
	}

	public void setCalibrationMode(boolean bSet) {
		if (m_CalibrationListener == null) {
			m_CalibrationListener = new CalibrationListener();
		}
		m_CalibrationListener.setAnnotationType(50);
		if (m_DrawingCursor == null) {
			m_DrawingCursor = ResImg.getCursor("c_draw.gif");
		}
		setMode(m_CalibrationListener, m_DrawingCursor, bSet, true);
	}

	public void setMeasureAngleMode(boolean bSet) {
		setDrawMode(21, bSet);
	}

	public void setMeasureLengthMode(boolean bSet) {
		CDecodedImage cdimage = getViewImage();
		// Length measurement needs a calibration scale. Without one, the user is warned and the
		// control returns to the default mode.
		if (cdimage != null && getCalibScale(cdimage, true) > 0.0) {
			setDrawMode(20, bSet);
		}
		else {
			setDefaultMode();
		}
	}

	public void setMeasureProfileMode(boolean bSet) {
		if (m_ImageView == null) {
			return;
		}
		setDefaultMode();
		if (!bSet) {
			return;
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null ||  m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}
		int depth = ImageTools.getBitDepth(image);
		// The profile tool and the histogram accept only 8 or 16 bit images; any other depth
		// leaves the default mode active.
		if (depth != 8 && depth != 16) {
			return;
		}
		m_ImageView.deselectAnnotations();
		if (m_ProfileListener == null) {
			m_ProfileListener = new ProfileListener();
		}
		m_ProfileListener.setAnnotationType(52);
		setMode(m_ProfileListener, ResImg.getCursor("c_adjust.gif"), bSet, true);
	}

	public void setShowHistogramMode(boolean bSet) {

		if (m_ImageView == null) {
			return;
		}

		setDefaultMode();
		if (!bSet) {
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null ||  m_ImageView.getViewImage() == null || m_ImageView.getViewImage().getImage() == null) {
			return;
		}

		int depth = ImageTools.getBitDepth(image);
		if (depth != 8 && depth != 16) {
			return;
		}

		Component source = null;
		boolean showPseudos = false;
		m_AdjustmentDlg = new HistogramDlg(
				m_ParentFrame, 
				source, this, 
				m_ImageView.getViewImage().getImage(), 
				m_ImageView, getActiveROI(), 
				showPseudos);
		setAdjustMode(1, false);
	}

	/** Opens or closes the overview dialog for the current image view. */
	public void setShowOverviewMode(boolean bSet, AbstractButton source) {

		if (m_ImageView == null)
			return;

		// A null source means an internal refresh. In that case the current mode is kept and only
		// the overview is reopened.
		if (source != null) {
			setDefaultMode();
		}

		if (m_OverviewDlg != null) {
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}

		if (!bSet) {
			return;
		}

		BufferedImage image = m_ImageView.getDisplayImage();
		if (image == null) {
			return;
		}

		ImageView imageView = m_ImageView;
		m_AdjustmentDlg = new OverviewDlg(m_ParentFrame, m_Parent, source, this, imageView);
		// The overview shares the adjustment dialog slot, so setAdjustMode can position it.
		// setDefaultMode skips OverviewDlg instances, so the overview stays open.
		m_OverviewDlg = m_AdjustmentDlg;
		setAdjustMode(3, true);
	}

	public void setFlashlightMode(boolean bSet) {
		setDefaultMode();
		if (!bSet || m_ImageView == null) {
			return;
		}
		if (m_FlashListener == null) {
			m_FlashListener = new FlashlightListener();
		}
		if (m_MagnifierCursor == null) {
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		}

		Point offset = m_ImageView.getOffset();
		int w = getWidth() - 2 * offset.x;
		int h = getHeight() - 2 * offset.y;
		// The flashlight window is a third of the smaller usable side, and never negative. For
		// example, an 800x600 panel with offset (50,30) gives min(700,540)/3 = 180.
		int m = Math.min(w, h);
		m = Math.max(0,m);

		m_SubImgSize = m / 3;
		setMode(m_FlashListener, m_MagnifierCursor, bSet, true);

		if (m_FlashMouseWheelListener == null) {
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}
		calculateFlashBuffer();
	}

	public void setFlashlightSetupMode(boolean bSet) {
		setDefaultMode();
		if (!bSet || m_ImageView == null) {
			return;
		}
		if (m_FlashListener == null) {
			m_FlashListener = new FlashlightListener();
		}
		if (m_MagnifierCursor == null) {
			m_MagnifierCursor = ResImg.getCursor("c_blank.gif");
		}

		Point offset = m_ImageView.getOffset();
		int w = getWidth() - 2 * offset.x;
		int h = getHeight() - 2 * offset.y;
		int m = Math.min(w, h);
		m = Math.max(0,m);

		m_SubImgSize = m / 3;
		setMode(m_FlashListener, m_MagnifierCursor, bSet, true);
		if (m_FlashMouseWheelListener == null) {
			m_FlashMouseWheelListener = new FlashMouseWheelListener();
			addMouseWheelListener(m_FlashMouseWheelListener);
		}
		BufferedImage image = m_ImageView.getDisplayImage();
		calculateFlashBuffer();
		m_AdjustmentDlg = new FlashlightSetupDlg(m_ParentFrame, null, this, image, m_FlashSettings);
		moveAdjustmentDialog(1, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
	}

	/** 
	 * Scales the view image by the current zoom factor into the flashlight buffer.
	 */
	private boolean calculateFlashBuffer() {
		if (m_ImageView == null || m_ImageView.getViewImage() == null) {
			return false;
		}
		BufferedImage bi = m_ImageView.getViewImage().getImage();

		double zoomFactor = m_ImageView.getZoomFactor();
		AffineTransform scale = new AffineTransform();
		scale.setToScale(zoomFactor, zoomFactor);

		int type = AffineTransformOp.TYPE_BILINEAR;
		// Nearest neighbour is used at exactly 1.0, where pixels map one to one, and at 0.2 or
		// below; bilinear is used for every other zoom.
		if (zoomFactor <= 0.2 || zoomFactor == 1.0) {
			type = AffineTransformOp.TYPE_NEAREST_NEIGHBOR;
		}
		AffineTransformOp atop = new AffineTransformOp(scale, type);

		// Adding 0.5 before truncating rounds to the nearest pixel. For example, a 1001 pixel
		// width at zoom 0.5 gives 501, not 500.
		int width = (int) (bi.getWidth() * zoomFactor + 0.5);
		int height = (int) (bi.getHeight() * zoomFactor + 0.5);

		// The buffer is reused only when its type and width match. A change in height alone keeps
		// the old buffer.
		if (m_FlashBufferBig == null || (m_FlashBufferBig.getType() != bi.getType()) || (m_FlashBufferBig.getWidth() != width)) {
			// A type of 0 means a custom image type, which the BufferedImage(width, height, type)
			// constructor cannot build, so a compatible image is derived from the source instead.
			if (bi.getType() > 0) {
				m_FlashBufferBig = new BufferedImage(width, height, bi.getType());
			}
			else {
				m_FlashBufferBig = ImageTools.createCompatibleImage(bi, width, height);
			}
		}

		// The filter may return a new image rather than writing into the given destination, so the
		// field takes the result.
		m_FlashBufferBig = atop.filter(bi, m_FlashBufferBig);

		return true;
	}

	/** Common references to m_AdjustmentDlg and m_OverviewDlg referring to the same instance. */
	public void close() {
		if (m_OverviewDlg != null) {
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}
	}

	// Clean up all temporary modes and listeners and reset cursors
	public void setDefaultMode() {

		if (m_AdjustmentDlg != null) {
			// The overview dialog is left open here. It is closed only through close() or
			// setShowOverviewMode.
			if (!(m_AdjustmentDlg instanceof OverviewDlg)) {
				// A global adjustment is committed, while any other adjustment is rolled back.
				if (m_AdjustmentDlg.isGlobalAdjustment()) {
					m_AdjustmentDlg.onOK();
				}
				else {
					m_AdjustmentDlg.onCancel();
				}
			}
		}

		if (m_OverviewDlg != null) {
			if (m_OverviewDlg.isVisible()) {
				((OverviewDlg)m_OverviewDlg).refreshImage();
				((OverviewDlg)m_OverviewDlg).repaint();
			}
		}

		if (m_CurrentListener != null) {
			m_ImagePanel.removeMouseListener(m_CurrentListener);
			m_ImagePanel.removeMouseMotionListener(m_CurrentListener);
		}

		// This also drops the flashlight and stack wheel listeners. The flashlight modes therefore
		// add their wheel listener after setMode, which calls this method.
		removeAllMouseWheelListeners();

		m_AllowIPoperations = true;
		m_CurrentListener = null;
		m_ImagePanel.setCursor(null);
		if (m_ImageView != null && m_ImageView.getViewImage() != null) {
			if (m_ImageView.getViewImage().isOptimizeContrast()) {
				setOptContrastMode(true, false);
			}
		}
		if (m_ImageView != null) {
			// Annotations of type 9 keep their selection, matching the type whose owned image
			// operations deleteSelectedAnnotations also retires.
			m_ImageView.deselectAnnotationsWithException(9);
			m_ImageView.resetAnnotation();
			if (m_AnnotationPanel != null) {
				m_AnnotationPanel.setVisible(false); 	
			}
			m_AnnotationSelection = null;
			m_ImageView.removeImplantCursorShape();
			repaint();
		}
	}

	private void removeAllMouseWheelListeners() {
		if (m_StackMouseWheelListener != null) {
			removeMouseWheelListener(m_StackMouseWheelListener);
			m_StackMouseWheelListener = null;
		}
		if (m_FlashMouseWheelListener != null) {
			removeMouseWheelListener(m_FlashMouseWheelListener);
			m_FlashMouseWheelListener = null;
		}
		if (m_ZoomMouseWheelListener != null) {
			removeMouseWheelListener(m_ZoomMouseWheelListener);
			m_ZoomMouseWheelListener = null;
		}
	}

	private void closeOpHistoryDlg() {
		if (m_ImageOpHistoryDlg != null) {
			if (m_ImageOpHistoryDlg.isVisible()) {
				// The history dialog is closed and released only while it is visible. A hidden
				// instance is kept.
				m_ImageOpHistoryDlg.close();
				m_ImageOpHistoryDlg = null;
			}
		}		
	}

	public void prevStudyImage() {
		m_Parent.maximizePrevNextCtrl(this, true);
	}

	public void nextStudyImage() {
		m_Parent.maximizePrevNextCtrl(this, false);
	}

	public void zoomToFit() {
		setDefaultMode();
		if (m_ImageView != null) {
			m_ImageView.zoomToFit();
			repaintFrame();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}

	public void zoomActual() {
		setDefaultMode();
		if (m_ImageView != null) {
			m_ImageView.zoom(-1, -1, 3);
			repaintFrame();
			updateOverview();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}

	public void zoomOnce(int zoomType) {
		setDefaultMode();
		if (m_ImageView != null) {
			Rectangle rc = m_ImagePanel.getBounds();
			m_ImageView.zoom(rc.x + rc.width / 2, rc.y + rc.height / 2, zoomType);
			repaintFrame();
			updateOverview();
			m_ZoomFactorChanged = true;
		}
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}

	/**
	 * zoomOnce already resets the parent's mode, so this call repeats that reset.
	 */
	public void zoomInOnce() {
		zoomOnce(1);
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}

	public void zoomOutOnce() {
		zoomOnce(2);
		if (m_Parent != null) {
			m_Parent.setDefaultMode();
		}
	}

	// HELPERS ======================================================================================
	private CDecodedImage getViewImage() {
		CDecodedImage cdimage = null;
		if (m_ImageView != null) {
			cdimage = m_ImageView.getViewImage();
		}
		return cdimage;
	}

	private double getCalibScale(CDecodedImage cdimage, boolean warnIfNotCalib) {
		CImage cimage = cdimage.getCImage();
		// Attribute 20 overrides the image's own calibration. A negative value means it is not
		// set, and the image's calibration is used instead.
		double scale = cimage.getDoubleAttrib(20);
		if (scale < 0) {
			scale = cimage.getCalibScale();
			// The warning appears only when neither source gives a scale. The negative scale is
			// still returned, so callers must test for a value above 0.
			if (scale < 0 && warnIfNotCalib) {
				JOptionPane.showMessageDialog(this,
						"Warning: the image has not been calibrated for length measurements.\nMeasurements may be inaccurate.");
			}
		}
		return scale;
	}

	private void setMode(ImgListener listener, Cursor cursor, boolean set, boolean setDefaultMode) {
		if (!set) {
			listener = null;
			cursor = null;
		}
		if (setDefaultMode) {
			setDefaultMode();
		}
		// When set is false, the current listener becomes null. The add calls below then pass
		// null, which Swing ignores.
		m_CurrentListener = listener;

		boolean islistener = false;
		// This checks for identity so the same listener is never registered twice when a mode is
		// re-entered without setDefaultMode.
		for (MouseListener ml : m_ImagePanel.getMouseListeners()) {
			if (ml == listener) {
				islistener = true;
			}
		}
		if (!islistener) {
			m_ImagePanel.addMouseListener(m_CurrentListener);
		}

		islistener = false;
		for (MouseMotionListener ml : m_ImagePanel.getMouseMotionListeners()) {
			if (ml == listener) {
				islistener = true;
			}
		}
		if (!islistener) {
			m_ImagePanel.addMouseMotionListener(m_CurrentListener);
		}
		m_ImagePanel.setCursor(cursor);
	}

	private abstract class ImgListener implements MouseListener, MouseMotionListener {
		private boolean multiSelect(MouseEvent e) {
			return (e.isShiftDown() || e.isControlDown() || SwingUtilities.isRightMouseButton(e));
		}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
		public void mouseClicked(MouseEvent e) {}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseDragged(MouseEvent e) {}
		public void mouseMoved(MouseEvent e) {}
	}

	public void setAdjustMode(int corner, boolean addAdjustListener) {

		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
		if (m_AdjustmentListener == null) {
			m_AdjustmentListener = new AdjustmentListener();
		}
		if (m_AdjustmentCursor == null) {
			m_AdjustmentCursor = ResImg.getCursor("c_adjust.gif");
		}
		boolean set = true;
		boolean setDefaultMode = false;
		// When no adjust listener is wanted, the cached listener is dropped and setMode installs
		// no mouse handling, only the cursor.
		if (!addAdjustListener) {
			m_AdjustmentListener = null;
		}
		setMode(m_AdjustmentListener, m_AdjustmentCursor, set, setDefaultMode);
	}

	public void setCephAdjustMode(int corner) {
		moveAdjustmentDialog(corner, m_AdjustmentDlg);
		m_AdjustmentDlg.setVisible(true);
	}
}
