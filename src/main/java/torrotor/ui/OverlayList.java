/*
 * Builds a scrollable vertical panel with one element per overlay of a 3D image module.
 * initOverlayList fetches each module CT image of type 8 and subtype 100 through the proxy and
 * keeps one type-1 overlay per image, deleting duplicates, or creates one from the image's offset
 * and rotation attributes. It then keeps or creates one type 0 or 3 overlay for the voxel cube
 * image and deletes type-1 overlays whose image was not loaded. Finally it stores each element's
 * values in a map keyed by overlay ID. The get and update methods sync that map with the panel's
 * elements, and clearOverlayList empties both, so the map methods return an empty map or do
 * nothing until initOverlayList has run.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;

public class OverlayList extends JScrollPane
{
	/**
	 * Collaborators handed to every created OverlayListElement; the renderer, controller,
	 * orientation and proxy are set only by initOverlayList.
	 */
	private ActionController m_ActionController;
	private IImagingProxy m_ImagingProxy;
	private AbstractRenderingPanel m_RendererPanel;
	private ImageController m_ImageController;
	private CubeOrientation m_Orientation;

	private JPanel m_Panel;

	private Img3DModule m_Module;

	/**
	 * Overlay ID to element values; null before initOverlayList and again after clearOverlayList.
	 */
	private HashMap<Integer, OverlayListElementValues> m_ElementValues = null;

	public OverlayList(ActionController actionController, Img3DModule module)
	{
		m_ActionController = actionController;
		m_Module = module;

		m_Panel = PanelFactory.createEmptyPanel(1);
		m_Panel.setAlignmentX(JComponent.CENTER_ALIGNMENT);
		m_Panel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		this.getViewport().add(m_Panel);

		this.setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_AS_NEEDED);
		// A zero preferred size makes the scroll bars take no visible space, while the AS_NEEDED
		// policies still allow scrolling.
		this.getVerticalScrollBar().setPreferredSize(new Dimension(0, 0));
		this.setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_AS_NEEDED);
		this.getHorizontalScrollBar().setPreferredSize(new Dimension(0, 0));
		this.setBorder(BorderFactory.createEmptyBorder());
		this.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
	}

	@Override
	public void setVisible(boolean isVisible)
	{
		// Only the viewport is toggled and super is not called, so the scroll pane itself keeps
		// its visibility.
		getViewport().setVisible(isVisible);
	}

	public void initOverlayList(AbstractRenderingPanel rendererPanel, ImageController controller,
			CubeOrientation orientation, CPatient patient, IImagingProxy proxy)
	{
		m_RendererPanel = rendererPanel;
		m_ImageController = controller;
		m_Orientation = orientation;
		m_ImagingProxy = proxy;

		// existingImages holds the IDs of images fetched successfully; imageCount is how many
		// slots are filled, which is fewer than the array length when a fetch fails.
		int[] existingImages = null;
		int imageCount = 0;

		// CT hardcoded

		if (m_ImageController != null && m_ImagingProxy != null && m_Module.m_CTImages != null) {
			try {

				// A copy is filtered because getOnlyProFaceImages clears its argument; filtering
				// the module's list directly would empty it.
				LinkedList<ImageInfo> imageInfos = new LinkedList<ImageInfo>(m_Module.m_CTImages);
				imageInfos = getOnlyProFaceImages(imageInfos);

				existingImages = new int[imageInfos.size()];

				for (ImageInfo ii : imageInfos) {
					try {
						// If the fetch throws, the outer catch logs the image ID and skips the
						// image before it is counted.
						CImage cimage = m_ImagingProxy.getCImage(ii, false, true);
						existingImages[imageCount] = cimage.getImageID();
						imageCount++;

						// Ensures at most one element per image: the first matching type-1 overlay
						// gets an element, and later matches are removed from the renderer and the
						// controller.
						boolean alreadyAdded = false;

						// Any failure while matching or creating overlays is swallowed here, after
						// the image ID has already been recorded.
						try {
							LinkedList<Overlay> overlays = m_ImageController.getOverlays(m_Orientation);
							for (int i = 0; i < overlays.size(); i++) {
								if (overlays.get(i).getType() == 1
										&& cimage.getImageID() == overlays.get(i).getPfImageID()) {
									if (!alreadyAdded) {
										OverlayListElement element = new OverlayListElement(m_Panel, m_Module,
												m_RendererPanel, m_ActionController, m_ImagingProxy, m_ImageController,
												overlays.get(i), cimage);

										m_Panel.add(element);

										alreadyAdded = true;
									}
									else {
										if (m_RendererPanel != null)
											m_RendererPanel.deleteOverlay(overlays.get(i), true);

										m_ImageController.deleteOverlay(overlays.get(i));
									}
								}
							}

							// With no matching overlay, a new one is created only when the image
							// carries an offset X attribute.
							if (!alreadyAdded) {
								// attributes 301..303 hold the image offset, 304..306 the rotation
								if (cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null)  // Only one ProFace image added
								{
									double x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X);
									double y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);
									double z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);

									double rot_x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
									double rot_y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
									double rot_z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);

									// The new overlay is type 1, disabled, named by the image
									// date-time, has empty geometry and texture paths, half
									// transparency, and is linked to the image ID.
									Overlay overlay = new Overlay();
									overlay.setType(1);
									overlay.setEnabled(0);
									overlay.setName(cimage.getImageDateTime());
									overlay.setGeometryPath("");
									overlay.setTexturePath("");
									overlay.setTransparency(0.5d);
									overlay.setPfImageID(cimage.getImageID());

									overlay.setX(x);
									overlay.setY(y);
									overlay.setZ(z);
									overlay.setRotX(rot_x);
									overlay.setRotY(rot_y);
									overlay.setRotZ(rot_z);

									Color color = new Color(0, 128, 255);
									// Packs the colour as 0xRRGGBB: (0, 128, 255) gives 0x0080FF,
									// which is 33023.
									int rgb = ((color.getRed() & 0x000000FF) << 16) | ((color.getGreen() & 0x000000FF) << 8)
											| (color.getBlue() & 0x000000FF);
									overlay.setColor(rgb);

									if (m_RendererPanel != null)
										m_RendererPanel.addOverlay(overlay, true);

									// The element is built from the overlay returned by the
									// controller, not from the local object.
									overlay = m_ImageController.addOverlay(overlay);

									OverlayListElement element = new OverlayListElement(m_Panel, m_Module, m_RendererPanel,
											m_ActionController, m_ImagingProxy, m_ImageController, overlay, cimage);

									m_Panel.add(element);
								}
							}
						}
						catch (Exception ex) {
						}
					}
					catch (Exception e) {
						e.printStackTrace(System.out);
						RxLogWriter.writeLogMsg("OverlayList:initOverlayList() - Failed to get image (id=" + ii.getImageID()
								+ ") - " + e.getMessage(), true);
						continue;
					}
				}
			}
			catch (Throwable e) {
				e.printStackTrace(System.out);
				System.out.println("OverlayList:initOverlayList() - " + e);
			}

			try {
				// Cube overlays are read from the proxy, not the controller; types 0 and 3 both
				// count, the first one found is kept, and later ones are deleted from the
				// controller only, not from the renderer.
				if (m_Module.m_VoxelCube.getCImage() != null) {
					LinkedList<Overlay> overlays = m_ImagingProxy.getOverlays(m_Module.m_VoxelCube.getCImage().getImageID());
					boolean alreadyAdded = false;
					for (int i = 0; i < overlays.size(); i++) {
						if (overlays.get(i).getType() == 0
								|| overlays.get(i).getType() == 3) {
							if (!alreadyAdded) {
								OverlayListElement element = new OverlayListElement(m_Panel, m_Module, m_RendererPanel,
										m_ActionController, m_ImagingProxy, m_ImageController, overlays.get(i), null);
								m_Panel.add(element);
								alreadyAdded = true;
							}
							else {
								m_ImageController.deleteOverlay(overlays.get(i));
							}
						}
					}

					if (!alreadyAdded) {
						// Default soft-tissue overlay: type 0, disabled, threshold 400, half
						// transparency.
						Overlay overlay = new Overlay();
						overlay.setType(0);
						overlay.setEnabled(0);
						overlay.setName(ResImg3D.L_SOFT_TISSUE);
						overlay.setGeometryPath("");
						overlay.setTexturePath("");
						overlay.setTransparency(0.5d);
						overlay.setThreshold(400);

						Color color = new Color(128, 255, 255);
						// (128, 255, 255) packs to 0x80FFFF, which is 8454143.
						int rgb = ((color.getRed() & 0x000000FF) << 16) | ((color.getGreen() & 0x000000FF) << 8)
								| (color.getBlue() & 0x000000FF);
						overlay.setColor(rgb);

						if (m_RendererPanel != null)
							m_RendererPanel.addOverlay(overlay, true);

						overlay = m_ImageController.addOverlay(overlay);

						OverlayListElement element = new OverlayListElement(m_Panel, m_Module, m_RendererPanel,
								m_ActionController, m_ImagingProxy, m_ImageController, overlay, null);

						// A 2-pixel gap is added only before a newly created soft-tissue element.
						m_Panel.add(Box.createVerticalStrut(2));
						m_Panel.add(element);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}

		try {
			LinkedList<Overlay> overlays = m_ImageController.getOverlays(m_Orientation);
			// Pruning runs only when the controller holds more overlays than the loaded images
			// plus one for the cube; for example, 2 images and 4 overlays gives 4 > 3, so type-1
			// overlays whose image ID is not in existingImages are deleted.
			if (overlays != null && overlays.size() > imageCount + 1)
				for (int i = 0; i < overlays.size(); i++)
					if (overlays.get(i).getType() == 1) {
						boolean exists = false;
						for (int j = 0; j < existingImages.length; j++)
							if (existingImages[j] == overlays.get(i).getPfImageID())
								exists = true;
						if (!exists) {
							if (m_RendererPanel != null)
								m_RendererPanel.deleteOverlay(overlays.get(i), true);
							m_ImageController.deleteOverlay(overlays.get(i));
						}
					}
		}
		catch (Exception ex) {
			ex.printStackTrace(System.out);
		}

		// The map is rebuilt from the panel, skipping struts; two elements with the same overlay
		// ID would leave the later one's values.
		m_ElementValues = new HashMap<Integer, OverlayListElementValues>();

		OverlayListElement element = null;
		Overlay o = null;
		int elementCount = m_Panel.getComponentCount();
		for (int i = 0; i < elementCount; i++) {
			if (m_Panel.getComponent(i) instanceof OverlayListElement) {
				element = (OverlayListElement) m_Panel.getComponent(i);

				m_ElementValues.put(element.getOverlay().getOverlayID(), element.getElementValues());
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public HashMap<Integer, OverlayListElementValues> getOverlayListElementValues()
	{
		// Before initialisation or after clearing, a fresh empty map is returned rather than the
		// field.
		if (m_ElementValues == null)
			return new HashMap<Integer, OverlayListElementValues>();

		OverlayListElement element = null;

		// Refreshes each known key from the element with the same overlay ID; replacing the value
		// of an existing key is not a structural change, so the iterator stays valid. Keys with no
		// element keep their old values. The field itself is returned, so callers share it.
		Set s = m_ElementValues.entrySet();
		Iterator it = s.iterator();
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();

			for (int i = 0; i < m_Panel.getComponentCount(); i++) {
				if (m_Panel.getComponent(i) instanceof OverlayListElement) {
					element = (OverlayListElement) m_Panel.getComponent(i);
					if (((Integer) m.getKey()) == element.getOverlay().getOverlayID())
						m_ElementValues.put(((Integer) m.getKey()).intValue(), element.getElementValues());
				}
			}
		}

		return m_ElementValues;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void updateOverlayListElementValues(HashMap<Integer, OverlayListElementValues> elementValues)
	{
		OverlayListElementValues newElement = null;
		OverlayListElementValues oldElement = null;
		// First pass: only IDs already in the map take the new values; IDs not already present are
		// ignored, and nothing is copied when the map is null.
		Set sNew = elementValues.entrySet();
		Iterator itNew = sNew.iterator();
		while (itNew.hasNext()) {
			Map.Entry mNew = (Map.Entry) itNew.next();
			int newOverlayID = ((Integer) mNew.getKey()).intValue();

			if (m_ElementValues != null) {
				Set sOld = m_ElementValues.entrySet();
				Iterator itOld = sOld.iterator();
				while (itOld.hasNext()) {
					Map.Entry mOld = (Map.Entry) itOld.next();
					int oldOverlayID = ((Integer) mOld.getKey()).intValue();

					if (oldOverlayID == newOverlayID) {
						newElement = (OverlayListElementValues) mNew.getValue();
						m_ElementValues.put(oldOverlayID, newElement);
						break;
					}
				}
			}
		}

		OverlayListElement element = null;

		if (m_ElementValues == null)
			return;

		// Second pass: pushes every stored value to the elements whose overlay ID matches, so
		// elements also receive values that were not in the argument.
		Set s = m_ElementValues.entrySet();
		Iterator it = s.iterator();
		while (it.hasNext()) {
			Map.Entry m = (Map.Entry) it.next();

			for (int i = 0; i < m_Panel.getComponentCount(); i++) {
				if (m_Panel.getComponent(i) instanceof OverlayListElement) {
					element = (OverlayListElement) m_Panel.getComponent(i);
					if (((Integer) m.getKey()) == element.getOverlay().getOverlayID())
						element.setElementValues((OverlayListElementValues) m.getValue());
				}
			}
		}
	}

	/**
	 * Keeps images of type 8 and subtype 100 in a new list and empties the input, so callers must
	 * pass a list they own.
	 */
	private LinkedList<ImageInfo> getOnlyProFaceImages(LinkedList<ImageInfo> list)
	{
		LinkedList<ImageInfo> profaceList = new LinkedList<ImageInfo>();

		for (ImageInfo ii : list)
			if (ii.getImageType() == 8 && ii.getImageSubType() == 100)
				profaceList.add(ii);

		list.clear();

		return profaceList;
	}

	/**
	 * Passes the overlay to the first element with the same overlay ID; does nothing when none
	 * matches.
	 */
	public void updateOverlayList(Overlay overlay)
	{
		OverlayListElement element = null;
		int elementCount = m_Panel.getComponentCount();
		for (int i = 0; i < elementCount; i++) {
			if (m_Panel.getComponent(i) instanceof OverlayListElement) {
				element = (OverlayListElement) m_Panel.getComponent(i);
				if (element.getOverlay().getOverlayID() == overlay.getOverlayID()) {
					element.updateOverlayOffset(overlay);
					break;
				}
			}
		}
	}

	/**
	 * Removes every element and drops the map, so getOverlayListElementValues returns empty maps
	 * until initOverlayList runs again.
	 */
	public void clearOverlayList()
	{
		if (m_Panel.getComponentCount() != 0)
			m_Panel.removeAll();
		if (m_ElementValues != null) {
			m_ElementValues.clear();
			m_ElementValues = null;
		}
	}
}
