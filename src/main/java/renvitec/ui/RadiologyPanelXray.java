/*
 * Shows radiology findings next to an odontogram for the x-ray module and keeps a radiology
 * controller in step with the images and study chosen in a MultiImageFrame. The constructor
 * registers the panel with the controller as view 100 and subscribes to the frame. The frame's
 * callbacks, imageListChanged and studyChanged, pass each selection on and turn the UI on or off.
 * The show-all toggle built in createToolbarButtons is read both when the view-all flag goes to
 * the controller and when table properties are built.
 */
package renvitec.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.ui.IImageFrameListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.PanelFactory;

import sytavio.radiology.RadiologyTableModel;
import sytavio.radiology.RadiologyTools;
import sytavio.ui.DentalRecord;

import cyrerex.LAFConstants;

import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;

public class RadiologyPanelXray extends RadiologyPanel implements IImageFrameListener {

	private JToggleButton m_showAllBtn;

	public RadiologyPanelXray(DentalRecord dr, MultiImageFrame xrayModuleImgFrame) {
		super(dr, 1);
		this.m_controller.registerRadiologyView(100, this);

		// add listeners
		xrayModuleImgFrame.addImageFrameListener(this);

		// Pushes the toggle's starting state, so the controller's view-all flag matches the button
		// from the outset.
		updateShowAll();
	}

	@Override
	protected void createGUI() {

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentY(TOP_ALIGNMENT);
		setAlignmentX(LEFT_ALIGNMENT);
		setBackground(LAFConstants.TAB_BLUE);

		createAndRegisterPanes(m_moduleID);
		JPanel panelLeft = createFindingsPanel();

		JPanel panelRight = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panelRight.setBackground(LAFConstants.TAB_BLUE);
		panelRight.setOpaque(false);
		JPanel teethPanel = createToothGraphics(m_DR);
		// Tooth graphics may be absent; the right column then holds only the stretcher and the
		// menu pane.
		if (teethPanel != null) {
			teethPanel.setAlignmentY(TOP_ALIGNMENT);
			panelRight.add(teethPanel);
		}
		// Stretcher
		JPanel stretcher = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		stretcher.add(Box.createVerticalGlue());
		stretcher.add(Box.createRigidArea(new Dimension(0, 0)));

		panelRight.add(stretcher);
		panelRight.add(m_menuRootPane);

		add(wrapIntoBorderPanel(panelLeft, ResImg.L_RADIOLOGICAL_FINDINGS));
		add(wrapIntoBorderPanel(panelRight, ResImg.L_ODONTOGRAM));

		// update
		revalidate();

	}

	/**
	 * Decoded images without a CImage are dropped, and the controller gets the rest under the key
	 * "xray".
	 */
	public void imageListChanged(LinkedList<CDecodedImage> imageList) {
		LinkedList<CImage> images = new LinkedList<CImage>();
		for (CDecodedImage cdimage : imageList) {
			CImage cimage = cdimage.getCImage();
			if (cimage == null)
				continue;
			images.add(cimage);
		}
		if (m_controller != null)
			m_controller.setSelectedImages("xray", images);

		// The UI is enabled only when RadiologyTools judges the remaining list to be a single
		// image or a stack.
		boolean enableUI = RadiologyTools.containSingleImageOrStack(images);
		enableUI(enableUI);
	}

	/**
	 * A null study is still passed to the controller but leaves the enabled state as it was.
	 */
	public void studyChanged(CStudy study) {
		m_controller.setSelectedStudy(study);
		if (study != null) {
			enableUI(true);
		}
	}

	@Override
	protected AbstractButton[] createToolbarButtons() {
		m_showAllBtn = new JToggleButton(ResImg.L_SHOW_ALL_IMGS);
		m_showAllBtn.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		m_showAllBtn.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateShowAll();
			}
		});

		JButton btnFreeText = createFreeTextButton();

		AbstractButton[] btns = { m_showAllBtn, btnFreeText };
		return btns;

	}

	/**
	 * Needs createToolbarButtons to have run first, because m_showAllBtn is read here without a
	 * null check.
	 */
	private void updateShowAll() {
		if (m_controller != null)
			m_controller.setViewAllImages(m_showAllBtn.isSelected());
	}

	/**
	 * Studies are listed while views and 3D images are hidden; the all-images flag follows the
	 * toggle at the moment of the call.
	 */
	public RadiologyTableModel.ModelProperties getTableProperties() {
		RadiologyTableModel.ModelProperties props = new RadiologyTableModel.ModelProperties();
		props.showAllImages = m_showAllBtn.isSelected();
		props.showViews = false;
		props.showStudies = true;
		props.show3dImages = false;
		return props;
	}
}
