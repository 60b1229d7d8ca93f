/*
 * Edits the two overlays shown for one image: a threshold overlay (name, color, threshold,
 * transparency, optional outline) and a photo overlay (a chosen surface-scan image with its
 * offset, rotation and transparency). The constructor takes both overlays from the controller's
 * list, or creates blank ones, and keeps snapshot copies of them. It then builds the widgets in
 * createPanel and fills them in setValues, in that order. While the dialog is open, each control
 * writes into the live overlay objects through getValues and pushes them to the rendering panel as
 * a preview. onOK stores both overlays through the controller and writes the chosen type back into
 * the image attribute; onCancel puts the snapshots back into the renderer.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.SurfaceScanSelectionDlg;

import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;

/**
 * Receives colors from ColorChooserDlg through IColorReceiver.setColor. Every preview change goes
 * to m_RendererPanel, and storage happens only in onOK.
 */
public class OverlayPropertiesDlg
	extends RxDialog
	implements IColorReceiver
{
	Frame m_DialogOwner;
	/**
	 * Set by casting the constructor's source, so that argument must be a JToggleButton or null.
	 * onOK and onCancel deselect it when the dialog closes.
	 */
	JToggleButton m_Source;

	IImagingProxy m_ImagingProxy;
	CImage m_CImage;
	CPatient m_CPatient;

	ImageController m_Controller;

	JPanel m_NamePanel;
	JTextField m_NameField;
	JTextField m_ColorField;
	JToggleButton m_ColorButton;
	ColorChooserDlg m_ColorDlg;
	JLabel m_ThresholdValueLb;
	JTextField m_ThresholdField;
	JSlider m_ThresholdSlider;
	JLabel m_ThrTranspValueLb;
	JSlider m_ThrTranspSlider;

	/**
	 * Shared by the threshold slider and the threshold transparency slider; the update methods
	 * detach it while they set values from code.
	 */
	ChangeListener m_ThrSliderListener;

	JLabel m_ProFaceTranspValueLb;
	JSlider m_ProFaceTranspSlider;

	ChangeListener m_ProFaceSliderListener;

	JTabbedPane m_TabbedPane;
	JComboBox m_TypeCombo;
	/**
	 * Drawn by OverlayLabel, which paints a placeholder frame while this is null.
	 */
	BufferedImage m_OverlayThumbnail;
	OverlayLabel m_OverlayLabel;
	JFileChooser m_FileChooser;

	JCheckBox m_Outline;

	JToggleButton m_ShowOverlayButton;

	/**
	 * Initial threshold for a new overlay when a rendering panel is present; without one,
	 * setValues uses 1500 instead.
	 */
	private static final int DEFAULT_SOFT_TISSUE_THRESHOLD = 800;
	private Color m_DefaultColor;
	/**
	 * The live threshold overlay, edited in place by the controls and replaced by the controller's
	 * returned object in onOK.
	 */
	private Overlay m_ThresholdOverlay;
	/**
	 * Copy of the threshold overlay taken in the constructor before any edit. onOK passes it to
	 * updateOverlay as the old state, and onCancel restores it.
	 */
	private Overlay m_ThresholdOverlayBeforeMods;
	private Overlay m_ProFaceOverlay;
	/**
	 * Pre-edit copy of the photo overlay, used the same way as the threshold copy.
	 */
	private Overlay m_ProFaceOverlayBeforeMods;
	private AbstractRenderingPanel m_RendererPanel;
	private boolean m_IsNew = true;
	/**
	 * When false, only the threshold tab panel goes into the content pane, with no type combo and
	 * no tabs.
	 */
	private boolean m_ShowPhotoTab = true;
	/**
	 * Combo index read from the image's overlay type attribute; stays 0 when the image or the
	 * attribute is absent.
	 */
	private int m_InitiallySelectedType = 0;
	private boolean m_InitShowOverlaysInRend = false;

	// ---------------------------------------------------------------------------------------------

	public OverlayPropertiesDlg(
		final Frame dialogOwner,
		final Component source,
		final IImagingProxy imagingProxy,
		final CImage cimage,
		final CPatient cpatient,
		final ImageController controller,
		final AbstractRenderingPanel rendererPanel,
		final CubeOrientation orientation,
		final boolean isNew,
		final JToggleButton showOverlayButton)
	{
		super(
			dialogOwner,
			ResImg3D.L_OVERLAY_PROPERTIES,
			false,
			true);

		m_IsNew = isNew;
		m_DialogOwner = dialogOwner;
		// A source that is not a JToggleButton throws ClassCastException here; null passes the
		// cast.
		m_Source = (JToggleButton) source;
		m_ImagingProxy = imagingProxy;
		m_CImage = cimage;
		m_CPatient = cpatient;
		m_Controller = controller;
		m_ShowOverlayButton = showOverlayButton;

		if (cimage != null) {
			// attribute 250 holds the overlay type
			ImageAttrib overlayTypeAttrib =
					cimage.getAttrib(CImage.AT_OVERLAY_TYPE);

			if (overlayTypeAttrib != null) {
				m_InitiallySelectedType = overlayTypeAttrib.getIntValue();
			}
		}

		// Only read when editing. With a single element, the missing kind is created blank; with
		// two or more, the first element's type decides which of the first two is which.
		LinkedList<Overlay> overlays = controller.getOverlays(orientation);

		// get/set overlays
		if (!m_IsNew &&
				overlays.size() >= 1) {

			// Example: a list holding one overlay of type 0 becomes the threshold overlay, and a
			// new enabled type 1 overlay is made for the photo side.
			if (overlays.size() == 1) {
				// existing overlay is of type Profaces
				if (overlays.getFirst().getType() == 1) {
					m_ProFaceOverlay = overlays.getFirst();
					m_ThresholdOverlay = new Overlay();
					m_ThresholdOverlay.setEnabled(1);
					m_ThresholdOverlay.setType(0);

					setOverlayNotNullFields(m_ThresholdOverlay);
				}
				// existing overlay is of type Tresholding
				else {
					m_ThresholdOverlay = overlays.getFirst();
					m_ProFaceOverlay = new Overlay();
					m_ProFaceOverlay.setEnabled(1);
					m_ProFaceOverlay.setType(1);

					setOverlayNotNullFields(m_ProFaceOverlay);
				}
			}

			// The second element is taken as the other kind without checking its own type, and any
			// elements after the second are ignored.
			if (overlays.size() >= 2) {
				if (overlays.getFirst().getType() == 1) {
					m_ProFaceOverlay = overlays.getFirst();
					m_ThresholdOverlay = overlays.get(1);
				}
				else {
					m_ThresholdOverlay = overlays.getFirst();
					m_ProFaceOverlay = overlays.get(1);
				}
			}
		}
		else {
			// Reached for a new dialog, and also when editing with an empty list, so both overlays
			// always exist after the constructor.
			m_ThresholdOverlay = new Overlay();
			m_ThresholdOverlay.setEnabled(1);
			m_ThresholdOverlay.setType(0);

			setOverlayNotNullFields(m_ThresholdOverlay);

			m_ProFaceOverlay = new Overlay();
			m_ProFaceOverlay.setEnabled(1);
			m_ProFaceOverlay.setType(1);

			setOverlayNotNullFields(m_ProFaceOverlay);
		}

		// Built after both overlays are settled, so the snapshots hold the state from before any
		// control in this dialog touches them.
		m_ThresholdOverlayBeforeMods = new Overlay(m_ThresholdOverlay);
		m_ProFaceOverlayBeforeMods = new Overlay(m_ProFaceOverlay);

		m_RendererPanel = rendererPanel;
		m_DefaultColor = new Color(33, 128, 164); // Blue

		if (m_RendererPanel != null) {
			// Overlays are shown while editing; onOK and onCancel set visibility back to the state
			// of m_ShowOverlayButton.
			m_RendererPanel.setShowOverlays(true);
		}

		// createPanel must run first because setValues writes into the widgets it creates.
		createPanel();
		setValues();

		// A null argument centers the dialog on the screen.
		setLocationRelativeTo(null);
	}

	// ---------------------------------------------------------------------------------------------

	private void setOverlayNotNullFields(Overlay overlay)
	{
		// Gives a fresh overlay empty strings instead of unset name and path fields.
		overlay.setName("");
		overlay.setGeometryPath("");
		overlay.setTexturePath("");
	}

	/**
	 * This function sets the overlay values, when new overlay dialog initialized,
	 * or when opening existing overlay.
	 */
	public void setValues()
	{
		// New overlay: the type combo starts at index 0 and the sliders get defaults. The update
		// helpers detach the listeners, so these defaults are not yet written into the overlays.
		if (m_IsNew) {

			m_TypeCombo.setSelectedIndex(0);
			m_TypeCombo.setEnabled(true);

			m_NameField.setEnabled(true);

			if (m_RendererPanel != null) {

				m_ColorField.setBackground(m_DefaultColor);

				// The value must lie in the threshold slider's range of 1 to 4095.
				this.updateThresholdSlider(DEFAULT_SOFT_TISSUE_THRESHOLD);
			}
			else {
				this.updateThresholdSlider(1500);
			}

			// 0.5 becomes slider position 50 and the label "50 %".
			this.updateThrTransparencySlider(0.5);
			this.updateProFaceTransparencySlider(0.5);
		}
		else {
			// Existing overlay: the name comes from the overlay matching the stored type, while
			// the color, threshold and outline always come from the threshold overlay.
			m_TypeCombo.setSelectedIndex(m_InitiallySelectedType);

			Overlay activeOverlay = m_ThresholdOverlay;

			if (m_TypeCombo.getSelectedIndex() == 1) {
				activeOverlay = m_ProFaceOverlay;
			}

			m_NameField.setText(activeOverlay.getName());
			// new Color(int) uses only the RGB bits and makes the color opaque; getValues stores
			// getRGB, so a color survives the round trip.
			m_ColorField.setBackground(new Color(m_ThresholdOverlay.getColor()));

			updateThresholdSlider(m_ThresholdOverlay.getThreshold());
			updateThrTransparencySlider(m_ThresholdOverlay.getTransparency());
			// Type 3 is how getValues records a selected Outline box, so it is read back here as
			// the checkbox state.
			m_Outline.setSelected(m_ThresholdOverlay.getType() == 3);

			updateProFaceTransparencySlider(m_ProFaceOverlay.getTransparency());

			try {
				ImageInfo ii = new ImageInfo();
				int thumbImageID = m_ProFaceOverlay.getPfImageID();

				// A photo image ID of 0 or less means no photo was chosen. Any fetch or decode
				// failure leaves the thumbnail null, so the placeholder stays.
				if (thumbImageID > 0) {
					ii.setImageID(thumbImageID);
					boolean getPixels = true;
					boolean getThumbnail = true;
					CImage cimage = m_ImagingProxy.getCImage(
														ii,
														getPixels,
														getThumbnail);

					CDecodedImage cdimage = new CDecodedImage(cimage);
					cdimage.decode();
					m_OverlayThumbnail = cdimage.getDisplayImage(false);
					m_OverlayLabel.invalidate();
				}
			} catch (Exception ex) { }
		}
	}

	/**
	 * This function gets the overlay values from the dialog fields.
	 */
	public void getValues(Overlay overlay, int type)
	{
		// Type 1 copies only the photo transparency. Any other type copies the whole threshold
		// tab. Sliders store percent, so position 35 becomes 0.35.
		if (type == 1) {
			double prof_transparency = (double) m_ProFaceTranspSlider.getValue() / 100;
			overlay.setTransparency(prof_transparency);
		}
		else {
			overlay.setName(m_NameField.getText());
			overlay.setColor(m_ColorField.getBackground().getRGB());

			// Fallback threshold kept if reading the slider throws.
			int threshold = 1500;

			try {
				threshold = m_ThresholdSlider.getValue();
			} catch (Exception ignore) { }

			overlay.setThreshold(threshold);

			double thr_transparency = (double) m_ThrTranspSlider.getValue() / 100;
			overlay.setTransparency(thr_transparency);

			// The Outline box is stored in the overlay's type, so a threshold overlay is type 3
			// when outlined and type 0 otherwise.
			if (m_Outline.isSelected()) {
				overlay.setType(3);
			}
			else {
				overlay.setType(0);
			}
		}

		// Both paths are cleared on every read, for either kind of overlay.
		overlay.setGeometryPath("");
		overlay.setTexturePath("");
	}

	/**
	 * This function is called when the layout of the dialog is initialized for
	 * the first time. It creates all the GUI elements and configures them.
	 */
	private void createPanel()
	{
		Container contentPane = getContentPane();
		// The window's close button does not dispose the dialog by itself.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		JPanel basePanel = PanelFactory.createEmptyPanel(1);

		// >>> combo box overlay type
		m_TypeCombo = new JComboBox(OverlayListDlg.m_TYPES);
		m_TypeCombo.setAlignmentX(LEFT_ALIGNMENT);
		m_TypeCombo.setPreferredSize(new Dimension(170, 25));
		m_TypeCombo.setMinimumSize(new Dimension(170, 25));
		m_TypeCombo.setMaximumSize(new Dimension(170, 25));
		// Index 1 enables the photo overlay and its tab and disables the threshold ones; any other
		// index does the reverse. Both overlays are then pushed to the renderer so the enabled
		// flags take effect. The tab is selected by the same index, so the combo order must match
		// the tab order added below.
		m_TypeCombo.addActionListener(new AbstractAction() {
			public void actionPerformed(ActionEvent ae) {
				try {
					JComboBox cb = (JComboBox) ae.getSource();
					if (cb.getSelectedIndex() == 1) {

						m_ThresholdOverlay.setEnabled(0);
						m_ProFaceOverlay.setEnabled(1);

						// Enable only the Photo tab
						m_TabbedPane.setEnabledAt(0, false);
						m_TabbedPane.setEnabledAt(1, true);
					}
					else {

						m_ThresholdOverlay.setEnabled(1);
						m_ProFaceOverlay.setEnabled(0);

						// Enable only the Soft Tissue / Skin / Bone tab.
						m_TabbedPane.setEnabledAt(0, true);
						m_TabbedPane.setEnabledAt(1, false);
					}

					if (m_RendererPanel != null) {
						m_RendererPanel.updateOverlay(m_ThresholdOverlay, true);
						m_RendererPanel.updateOverlay(m_ProFaceOverlay, true);
					}

					// Make the relevant tab of the tabbed pane visible.
					m_TabbedPane.setSelectedIndex(cb.getSelectedIndex());
				} catch (Exception ignore) { }
			}
		});

		JPanel typePanel = PanelFactory.createEmptyPanel(0);
		JLabel typeLabel = new JLabel(ResImg3D.L_TYPE + ":");
		typePanel.add(typeLabel);
		typePanel.add(Box.createHorizontalGlue());
		typePanel.add(m_TypeCombo);
		// <<< combo box overlay type

		if (m_ShowPhotoTab) {
			basePanel.add(typePanel);
		} // end check should display photo tab

		basePanel.add(PanelFactory.createSeparatorY());

		// >>> overlay properties panel
		// Tabbed pane for type-specific panels
		m_TabbedPane = new JTabbedPane();
		m_TabbedPane.setAlignmentX(LEFT_ALIGNMENT);

		// >>> panel soft tissue / skull / bone
		JPanel tab1Panel = PanelFactory.createEmptyPanel(1);
		JPanel tab2Panel = PanelFactory.createEmptyPanel(1);

		// >>> label name
		JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
		nameLabel.setAlignmentX(LEFT_ALIGNMENT);
		// <<< label name

		// >>> panel name
		tab1Panel.add(PanelFactory.createSeparatorY());
		m_NamePanel = PanelFactory.createEmptyPanel(0);
		m_NameField = new JTextField();
		m_NameField.setPreferredSize(new Dimension(170, 25));
		m_NameField.setMinimumSize(new Dimension(170, 25));
		m_NameField.setMaximumSize(new Dimension(170, 25));
		m_NamePanel.add(nameLabel);
		m_NamePanel.add(Box.createHorizontalGlue());
		m_NamePanel.add(m_NameField);
		// <<< panel name

		basePanel.add(PanelFactory.createSeparatorY());

		// if the current renderer is VolPro - Outline display can be applied.
		JPanel outlinePanel = PanelFactory.createEmptyPanel(0);

		// Copies all threshold-tab values, including the new outline type, into the threshold
		// overlay and previews it.
		m_Outline = new JCheckBox(new AbstractAction("Outline") {
			public void actionPerformed(ActionEvent ae) {
				if (m_RendererPanel != null && m_ThresholdOverlay != null) {
					if (m_ThresholdOverlay != null) {
						getValues(m_ThresholdOverlay, 0);
					}
					m_RendererPanel.updateOverlay(m_ThresholdOverlay, true);
				}
			}
		});

		outlinePanel.add(m_Outline);

		// The checkbox is only placed for rendering type 1. getValues still reads it when hidden,
		// so a hidden box keeps type 3 if setValues selected it.
		if (m_RendererPanel != null &&
			m_RendererPanel.getRenderingType() == 1) {
			tab1Panel.add(outlinePanel);
		}

		// >>> overlay color
		JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");
		m_ColorField = new JTextField();
		m_ColorField.setEditable(false);
		ImageIcon icon = ResImg3D.loadIcon("i_choose_color.png");
		ImageIcon selectedIcon = ResImg3D.loadIcon("i_choose_color_s.png");
		m_ColorButton = new JToggleButton();
		m_ColorButton.setIcon(icon);
		m_ColorButton.setSelectedIcon(selectedIcon);
		m_ColorButton.setPressedIcon(selectedIcon);
		m_ColorButton.setRolloverIcon(selectedIcon);
		m_ColorButton.setRolloverSelectedIcon(selectedIcon);

		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		m_ColorButton.setMinimumSize(new Dimension(w, h));
		m_ColorButton.setPreferredSize(new Dimension(w, h));
		m_ColorButton.setMaximumSize(new Dimension(w, h));
		m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
		m_ColorButton.setAlignmentX(RIGHT_ALIGNMENT);
		// The color dialog is created on first use and reused afterward; it hands the chosen color
		// back through setColor.
		m_ColorButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (m_ColorDlg == null) {
					m_ColorDlg = new ColorChooserDlg(m_DialogOwner, OverlayPropertiesDlg.this, m_ColorButton);
				}

				m_ColorDlg.setVisible(true);
			}
		});

		JPanel colorPanel = PanelFactory.createEmptyPanel(0);
		colorPanel.add(colorLabel);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorField);
		colorPanel.add(PanelFactory.createFillerX());
		colorPanel.add(m_ColorButton);
		tab1Panel.add(colorPanel);
		// <<< overlay color

		// >>> lower treshold label/slider
		JLabel thresholdLabel = new JLabel(ResImg3D.L_THRESHOLD + ": ");
		thresholdLabel.setAlignmentX(LEFT_ALIGNMENT);

		JLabel thrTranspLabel = new JLabel(ResImg3D.L_TRANSPARENCY + ": ");
		thrTranspLabel.setAlignmentX(LEFT_ALIGNMENT);

		tab1Panel.add(PanelFactory.createSeparatorY());
		m_ThresholdValueLb = new JLabel();
		m_ThresholdValueLb.setAlignmentX(LEFT_ALIGNMENT);
        // Range 1 to 4095 with 1500 as the start value. Its change listener is attached by
        // updateThresholdSlider, which setValues calls in both branches.
        m_ThresholdSlider = new JSlider(JSlider.HORIZONTAL, 1, 4095, 1500);
        m_ThresholdSlider.setAlignmentX(LEFT_ALIGNMENT);
		if (!m_IsNew) {
		}

		m_ThrTranspValueLb = new JLabel();
		m_ThrTranspValueLb.setAlignmentX(LEFT_ALIGNMENT);
		// Transparency in percent, from 0 to 100.
		m_ThrTranspSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		m_ThrTranspSlider.setAlignmentX(LEFT_ALIGNMENT);

		// Uses the combo index as the getValues type: with index 0 the whole threshold tab is
		// copied into the threshold overlay before the preview. The overlay object itself is
		// updated, and the stored record changes only in onOK.
		m_ThrSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Overlay activeOverlay = m_ThresholdOverlay;

				if (activeOverlay != null) {
					getValues(
						activeOverlay,
						m_TypeCombo.getSelectedIndex());
				}

				if (e.getSource() != null) {
					if (e.getSource() == m_ThrTranspSlider) {
						// The label shows the value as a double here, for example "35.0 %", while
						// the update helpers write "35 %".
						double transparency = (double) m_ThrTranspSlider.getValue();
						m_ThrTranspValueLb.setText(
							String.valueOf(transparency) + " %");
						// keep changes in non-permanent object
						if (m_RendererPanel != null && activeOverlay != null) {
							m_RendererPanel.updateOverlay(activeOverlay, true);
						}
					}
					else if (e.getSource() == m_ThresholdSlider) {
						int threshold = m_ThresholdSlider.getValue();
						m_ThresholdValueLb.setText(
							String.valueOf(threshold));
						// keep changes in non-permanent object
						if (m_RendererPanel != null && activeOverlay != null) {
							m_RendererPanel.updateOverlay(activeOverlay, true);
						}
					}
				}
			}
		};
		// Only the transparency slider is attached here; the threshold slider gets the same
		// listener in updateThresholdSlider.
		m_ThrTranspSlider.addChangeListener(m_ThrSliderListener);

		// Create panels of slider elements
		JPanel thresholdPanel = PanelFactory.createEmptyPanel(1);
		JPanel thresoldValuePanel = PanelFactory.createEmptyPanel(0);
		JPanel thrTranspPanel = PanelFactory.createEmptyPanel(1);

		JPanel valuePanel = PanelFactory.createEmptyPanel(0);
		valuePanel.add(thrTranspLabel);
		valuePanel.add(Box.createHorizontalGlue());
		valuePanel.add(m_ThrTranspValueLb);

        thrTranspPanel.add(valuePanel);
        thrTranspPanel.add(m_ThrTranspSlider);

		thresoldValuePanel.add(thresholdLabel);
		thresoldValuePanel.add(Box.createHorizontalGlue());
		thresoldValuePanel.add(m_ThresholdValueLb);
		thresoldValuePanel.add(PanelFactory.createFillerX());

		// Add panels to the thresholdPanel
		thresholdPanel.add(PanelFactory.createSeparatorY());
        // Transparency is laid out above the threshold label and slider.
        thresholdPanel.add(thrTranspPanel);
		thresholdPanel.add(PanelFactory.createSeparatorY());
        thresholdPanel.add(thresoldValuePanel);
        thresholdPanel.add(PanelFactory.createSeparatorY());
        thresholdPanel.add(m_ThresholdSlider);

		// Add all panels of the thresholdTab
        tab1Panel.add(thresholdPanel);
		// <<< lower treshold label/slider

		// >>> overlay thumbnail
		m_OverlayLabel = new OverlayLabel();
		// Fixed 150 by 150 box; OverlayLabel stretches the thumbnail to fill it.
		int labelW = 150;
		int labelH = 150;
		m_OverlayLabel.setPreferredSize(new Dimension(labelW, labelH));
		m_OverlayLabel.setMinimumSize(new Dimension(labelW, labelH));
		m_OverlayLabel.setMaximumSize(new Dimension(labelW, labelH));
		m_OverlayLabel.setAlignmentY(TOP_ALIGNMENT);
		// <<< overlay thumbnail

		// >>> button select overlay
		JButton browseProFaceButton = new JButton(ResImg3D.L_BROWSE);
		// After the selection dialog closes, a return value of 0 is treated as a confirmed choice.
		// The image is then fetched again with pixels and thumbnail, decoded into the label's
		// thumbnail, and its pose is copied into the photo overlay.
		browseProFaceButton.addActionListener(new AbstractAction() {
			public void actionPerformed(final ActionEvent ae) {
				boolean includeRenderingSnapshots = false;
				SurfaceScanSelectionDlg sssd = new SurfaceScanSelectionDlg(
													m_DialogOwner,
													m_ImagingProxy,
													m_CPatient,
													includeRenderingSnapshots);
				sssd.setPreferredSize(new Dimension(400, 400));
				sssd.setMinimumSize(new Dimension(400, 400));
				sssd.setLocationRelativeTo(null);
				sssd.setVisible(true);

				if (sssd.getReturnValue() == 0)
				{
					CImage cimage = sssd.getSelectedImage();

					if (cimage != null) {
						try {
							// Fill the image from the server
							boolean getPixels = true;
							boolean getThumbnail = true;
							cimage = m_ImagingProxy.getCImage(
														cimage.getImageInfo(),
														getPixels,
														getThumbnail);

							// Decode the image
							CDecodedImage cdimage = new CDecodedImage(cimage);
							cdimage.decode();
							m_OverlayThumbnail = cdimage.getDisplayImage(false);

							// Update the thumbnail and redraw the label
							m_OverlayLabel.invalidate();
							m_OverlayLabel.repaint();

							// attributes 301..306 hold the position and rotation
							if (cimage.getAttrib(CImage.AT_PF_OFFSET_X) != null) {
								double x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_X);
								double y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Y);
								double z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_Z);
								double rot_x = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_X);
								double rot_y = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Y);
								double rot_z = cimage.getDoubleAttrib(CImage.AT_PF_OFFSET_ROT_Z);

								m_ProFaceOverlay.setX(x);
								m_ProFaceOverlay.setY(y);
								m_ProFaceOverlay.setZ(z);
								m_ProFaceOverlay.setRotX(rot_x);
								m_ProFaceOverlay.setRotY(rot_y);
								m_ProFaceOverlay.setRotZ(rot_z);
							}
						} catch (Exception ex) {
							// On failure, the image ID from the selection is still stored below,
							// and the overlay is re-added with whatever thumbnail and pose it had
							// before.
							RxLogWriter.writeLogMsg(
								"OverlayPropertiesDlg:createPanel() - " +
								"Failed to get cimage from list " +
								"(image_id=" + String.valueOf(cimage.getImageID()) + ") - " +
								ex.getMessage(),
								true
							);
						}

						// Links the photo overlay to the selected image; onOK later stores this
						// ID.
						m_ProFaceOverlay.setPfImageID(cimage.getImageID());

						if (m_RendererPanel != null) {
							// The photo overlay is removed and added again rather than updated, so
							// the renderer gets it with the new image.
							m_RendererPanel.deleteOverlay(m_ProFaceOverlay, false);
							m_RendererPanel.addOverlay(m_ProFaceOverlay, true);
						}
					}
				}
			}
		});
		// <<< button select overlay

		// >>> panel overlay
		JPanel overlaySelectionPanel = PanelFactory.createEmptyPanel(0);
		JPanel browsePanel = PanelFactory.createEmptyPanel(1);
		browsePanel.add(browseProFaceButton);
		browsePanel.add(Box.createVerticalGlue());
		browsePanel.add(PanelFactory.createFillerY());
		browsePanel.add(Box.createRigidArea(new Dimension(1, 50)));
		browsePanel.setAlignmentY(TOP_ALIGNMENT);
		overlaySelectionPanel.add(m_OverlayLabel);
		overlaySelectionPanel.add(Box.createHorizontalGlue());
		overlaySelectionPanel.add(browsePanel);
		// <<< panel overlay

		// >>> slider prof transparency
		m_ProFaceTranspValueLb = new JLabel();
		m_ProFaceTranspValueLb.setAlignmentX(LEFT_ALIGNMENT);
		m_ProFaceTranspSlider = new JSlider(JSlider.HORIZONTAL, 0, 100, 50);
		m_ProFaceTranspSlider.setAlignmentX(LEFT_ALIGNMENT);

		// The photo tab has one control, so this listener copies only the transparency into the
		// photo overlay and previews it.
		m_ProFaceSliderListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Overlay activeOverlay = m_ProFaceOverlay;

				if (activeOverlay != null) {
					getValues(activeOverlay, 1);
				}

				if (e.getSource() != null) {
					if (e.getSource() == m_ProFaceTranspSlider) {
						double transparency = (double) m_ProFaceTranspSlider.getValue();
						m_ProFaceTranspValueLb.setText(
							String.valueOf(transparency) + " %");
						// keep changes in non-permanent object
						if (m_RendererPanel != null && activeOverlay != null) {
							m_RendererPanel.updateOverlay(activeOverlay, true);
						}
					}
				}
			}
		};
		m_ProFaceTranspSlider.addChangeListener(m_ProFaceSliderListener);

		JLabel proFaceTranspLabel = new JLabel(ResImg3D.L_TRANSPARENCY + ": ");

		// Create panels of slider elements
		JPanel proFaceTranspPanel = PanelFactory.createEmptyPanel(1);
		JPanel proFaceTranspValuePanel = PanelFactory.createEmptyPanel(0);

		// Add all elements to proFaceTranspValuePanel
		proFaceTranspValuePanel.add(proFaceTranspLabel);
		proFaceTranspValuePanel.add(Box.createHorizontalGlue());
		proFaceTranspValuePanel.add(m_ProFaceTranspValueLb);

		// Add panels to the proFaceTranspPanel
		proFaceTranspPanel.add(proFaceTranspValuePanel);
		proFaceTranspPanel.add(m_ProFaceTranspSlider);
		// <<< slider prof transparency

		// Add all panels of the profaceTab
		tab2Panel.add(PanelFactory.createFillerY());
		tab2Panel.add(PanelFactory.createSeparatorY());
        tab2Panel.add(overlaySelectionPanel);
        tab2Panel.add(PanelFactory.createSeparatorY());
		tab2Panel.add(proFaceTranspPanel);
        tab2Panel.add(Box.createVerticalGlue());

		// Tab 0 is the threshold tab and tab 1 the photo tab, matching the combo indexes from the
		// first two entries of OverlayListDlg.m_TYPES.
		m_TabbedPane.addTab(OverlayListDlg.m_TYPES[0], null, tab1Panel, "");
		m_TabbedPane.addTab(OverlayListDlg.m_TYPES[1], null, tab2Panel, "");
		if (m_ShowPhotoTab) {
			basePanel.add(m_TabbedPane);
		} // end check should display photo tab
		else {
			contentPane.add(tab1Panel);
		}
		// <<< panel properties

		// >>> action buttons
		contentPane.add(basePanel);
		// m_ButtonCancel is created by the base class in addOkCancelPanel.
		addOkCancelPanel();
		m_ButtonCancel.setText(ResBase.L_CANCEL);
		// <<< action buttons

		pack();

		// adjust dialog size so title is not hidden
		String title = getTitle();
		// The first pack makes the dialog displayable, so getGraphics can return a context for
		// measuring the title.
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);

		// Title width plus 28 pixels of margin. Example: a title 200 pixels wide gives 228; if the
		// content pane is narrower, it is widened to 228 at its minimum height, and the second
		// pack applies it.
		w = (int) r2d.getWidth() + 28;
		int width = contentPane.getWidth();
		if (w > width) {
			// Resizing is switched on only while the size is forced and then switched off again.
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(
				new Dimension(w, d.height));
			contentPane.setMaximumSize(
				new Dimension(w, d.height));
			contentPane.setPreferredSize(
				new Dimension(w, d.height));
			contentPane.setSize(
				new Dimension(w, d.height));
			setResizable(false);
		}
		pack();
	}

	/**
	 * Detaches the listener while setting the value, so programmatic updates do not write into the
	 * overlay or the renderer. The cast truncates: 0.357 becomes 35.
	 */
	private void updateThrTransparencySlider(double value)
	{
		m_ThrTranspSlider.removeChangeListener(m_ThrSliderListener);
		int sliderValue = (int) (value * 100);
		m_ThrTranspSlider.setValue(sliderValue);
		m_ThrTranspValueLb.setText(
			String.valueOf(sliderValue) + " %");
		m_ThrTranspSlider.addChangeListener(m_ThrSliderListener);
	}

	/**
	 * Same detach, set and reattach pattern as the threshold version, for the photo transparency
	 * slider and its listener.
	 */
	private void updateProFaceTransparencySlider(double value)
	{
		m_ProFaceTranspSlider.removeChangeListener(m_ProFaceSliderListener);
		int sliderValue = (int) (value * 100);
		m_ProFaceTranspSlider.setValue(sliderValue);
		m_ProFaceTranspValueLb.setText(
			String.valueOf(sliderValue) + " %");
		m_ProFaceTranspSlider.addChangeListener(m_ProFaceSliderListener);
	}

	/**
	 * Removing a listener that is not attached does nothing, so the first call also attaches the
	 * listener to this slider.
	 */
	private void updateThresholdSlider(int thresholdValue)
	{
		m_ThresholdSlider.removeChangeListener(m_ThrSliderListener);
		m_ThresholdSlider.setValue(thresholdValue);
		m_ThresholdValueLb.setText(
			String.valueOf(thresholdValue));
		m_ThresholdSlider.addChangeListener(m_ThrSliderListener);
	}

	/**
	 * The preview uses a copy, so the live threshold overlay gets the new color only when
	 * getValues reads the field again, for example on a slider move, an Outline click or OK.
	 */
	public void setColor(Color color)
	{
		m_ColorField.setBackground(color);

		if (m_RendererPanel != null && m_ThresholdOverlay != null) {
			Overlay curPropOverlay = new Overlay(m_ThresholdOverlay);
			getValues(curPropOverlay, 0);
			m_RendererPanel.updateOverlay(curPropOverlay, true);
		}
	}

	@Override
	public void onOK()
	{
		if (m_ThresholdOverlay != null && m_ProFaceOverlay != null) {
			if (m_TypeCombo.getSelectedIndex() == 1) {
			}

			// Both overlays are refreshed from the controls, so settings on the tab that is not
			// selected are saved too.
			getValues(m_ThresholdOverlay, 0);
			getValues(m_ProFaceOverlay, 1);

			if (m_IsNew) {
				try {
					if (m_Controller != null) {

						if (m_RendererPanel != null) {
							// Browse may already have added the photo overlay to the renderer, so
							// it is removed before the stored version is added.
							m_RendererPanel.deleteOverlay(m_ProFaceOverlay, true);
						}

						// The controller returns the stored overlays, and they replace the live
						// ones.
						m_ThresholdOverlay = m_Controller.addOverlay(m_ThresholdOverlay);
						m_ProFaceOverlay = m_Controller.addOverlay(m_ProFaceOverlay);

						if (m_RendererPanel != null) {
							m_RendererPanel.addOverlay(m_ThresholdOverlay, true);
							m_RendererPanel.addOverlay(m_ProFaceOverlay, true);
						}
					} // end check overlay controller not null
				} catch (Exception ex) {
					// The dialog stays open with the new overlay, to be saved again or cancelled.
					String msg = ResBase.E_FAILED_TO_UPDATE_DB + "\n" + ex;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(this, msg, ResImg3D.L_OVERLAY_PROPERTIES, JOptionPane.ERROR_MESSAGE);
					// Returning keeps the dialog open after the error.
					return;
				} // end update rendererPanel with new overlay
			} // end adding new overlay
			else {
				try {
					if (m_Controller != null) {

						// An image ID of 0 marks an overlay that has not been stored yet, so it is
						// added instead of updated.
						if (m_ThresholdOverlay.getImageID() == 0) {
							m_ThresholdOverlay = m_Controller.addOverlay(m_ThresholdOverlay);

							if (m_RendererPanel != null) {
								m_RendererPanel.addOverlay(m_ThresholdOverlay, true);
							}
						}
						else {
							// The pre-edit snapshot is passed with the edited overlay, so the
							// controller gets both the old and the new state.
							m_ThresholdOverlay = m_Controller.updateOverlay(
									m_ThresholdOverlayBeforeMods,
									m_ThresholdOverlay);

							if (m_RendererPanel != null) {
								m_RendererPanel.updateOverlay(m_ThresholdOverlay, true);
							}
						}

						// The photo overlay follows the same rule; it is removed from the renderer
						// first, because Browse may have added it there.
						if (m_ProFaceOverlay.getImageID() == 0) {

							if (m_RendererPanel != null) {
								m_RendererPanel.deleteOverlay(m_ProFaceOverlay, true);
							}

							m_ProFaceOverlay = m_Controller.addOverlay(m_ProFaceOverlay);

							if (m_RendererPanel != null) {
								m_RendererPanel.addOverlay(m_ProFaceOverlay, true);
							}
						}
						else {
							m_ProFaceOverlay = m_Controller.updateOverlay(
									m_ProFaceOverlayBeforeMods,
									m_ProFaceOverlay);

							if (m_RendererPanel != null) {
								m_RendererPanel.updateOverlay(m_ProFaceOverlay, true);
							}
						}
					} // end check controller not null
				} catch (Exception ex) {
					// The dialog stays open with the edits, to be saved again or cancelled.
					String msg = ResBase.E_FAILED_TO_UPDATE_DB + "\n" + ex;
					RxLogWriter.writeLogMsg(msg, true);
					JOptionPane.showMessageDialog(this, msg, ResImg3D.L_OVERLAY_PROPERTIES, JOptionPane.ERROR_MESSAGE);
					return;
				} // end adding new overlay to relevant array
			} // end updating existing overlay

			if (m_CImage != null) {
				// Stores the chosen combo index, which the constructor reads back as
				// m_InitiallySelectedType next time.
				int overlayType = m_TypeCombo.getSelectedIndex();
				m_CImage.replaceAttribute(
					CImage.AT_OVERLAY_TYPE,
					overlayType);
			}
		} // end check overlays are not null

		dispose();

		if (m_RendererPanel != null  && m_ShowOverlayButton != null) {
			// Overlay visibility goes back to whatever the toggle button shows, undoing the
			// constructor's setShowOverlays(true).
			m_RendererPanel.setShowOverlays(m_ShowOverlayButton.isSelected());
		}

		if (m_Source != null) {
			m_Source.setSelected(false);
		}
	}

	/**
	 * Draws the photo thumbnail stretched to the label size with bilinear interpolation. With no
	 * thumbnail, it draws two nested frames and the text "No Thumbnail" at x 35 and half the
	 * height, which is y 75 for a 150-pixel label.
	 */
	private class OverlayLabel
		extends JLabel
	{
		public OverlayLabel()
		{
			super();
		}

		@Override
		public void paint(Graphics gfx)
		{
			super.paint(gfx);
			Graphics2D g2d = (Graphics2D) gfx;
			g2d.setRenderingHint(
				RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);

			if (m_OverlayThumbnail != null) {
				g2d.drawImage(m_OverlayThumbnail, 0, 0, getWidth(), getHeight(), null);
			}
			else {
				g2d.setColor(Color.BLACK);
				g2d.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				g2d.setColor(Color.DARK_GRAY);
				g2d.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
				g2d.drawString("No Thumbnail", 35, getHeight() / 2);
			}

			g2d.dispose();
		}
	}

	/**
	 * Override the onCancel to revert to the values before the changes
	 */
	@Override
	public void onCancel()
	{
		if (m_RendererPanel != null) {
			// Restoration follows the type stored in the image, not the combo's current value.
			if (m_InitiallySelectedType == 1) { // profaces overlay
				m_RendererPanel.deleteOverlay(
					m_ProFaceOverlay,
					true);
				m_RendererPanel.addOverlay(
					m_ProFaceOverlayBeforeMods,
					true);
				// The type combo and the threshold tab change the threshold overlay only through
				// updateOverlay, so it is set back the same way.
				m_RendererPanel.updateOverlay(
					m_ThresholdOverlayBeforeMods,
					true);
			}
			else {
				// The threshold overlay is taken out and its snapshot put back.
				m_RendererPanel.deleteOverlay(
					m_ThresholdOverlay,
					true);
				m_RendererPanel.addOverlay(
					m_ThresholdOverlayBeforeMods,
					true);
				// The type combo and Browse change the photo overlay too.
				m_RendererPanel.deleteOverlay(
					m_ProFaceOverlay,
					true);
				m_RendererPanel.addOverlay(
					m_ProFaceOverlayBeforeMods,
					true);
			}
		}

		// Restores visibility from the toggle button, as onOK does.
		if (m_RendererPanel != null && m_ShowOverlayButton != null) {
			m_RendererPanel.setShowOverlays(m_ShowOverlayButton.isSelected());
		}

		dispose();

		if (m_Source != null) {
			m_Source.setSelected(false);
		}
	}

    /* (non-Javadoc)
     * @see belsatec.uikit.RxDialog#getHelpCode()
     */
    @Override
    protected int getHelpCode()
    {
        // Returns 0 as this dialog's help code.
        return 0;
    }

	// ---------------------------------------------------------------------------------------------
}
