/*
 * Builds a properties dialog for one surface scan image. It has a read-only block with the
 * exposure date and time and the mesh width and height, a read-only serial number, and an editable
 * comments field. The constructor takes a copy of the image info. create_GUI builds a temporary
 * image from that copy, the cloned attributes and the image's operation and implant lists, so onOK
 * can compare edited values against the original. onOK writes back only the values that differ,
 * then disposes. onCancel disposes without writing anything.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * The dialog edits m_CImage in place; no result is returned to the caller, so only onOK's writes
 * are visible afterwards.
 */
public class SurfaceScanPropertiesDlg extends RxDialog {
	private DateComboBox					m_ExpDateCombo;
	private RxTextField						m_SerialNumberField;
	private RxTextField						m_ExpTimeField;
	private RxTextField						m_ExpQualityField;
	private RxTextField						m_CommentsField;
	private JCheckBox 						m_DicomStorageCheckBox;
	private IImagingProxy					m_ImagingProxy;
	/**
	 * Image whose attributes onOK writes to; also the source for every value the dialog shows
	 * apart from the exposure date and time.
	 */
	private final CImage					m_CImage;
	/**
	 * Copy of the image info taken in the constructor; the exposure date and time shown in the
	 * file info panel come from this copy.
	 */
	private final ImageInfo					m_ImageInfo;
	/**
	 * Working image built from cloned attributes; onOK compares its DICOM storage status against
	 * m_CImage's to decide whether to write.
	 */
	private CImage							m_TmpImage;

	public SurfaceScanPropertiesDlg(Frame owner, Component source, IImagingProxy imagingProxy, CImage cimage) {
		super(owner, ResImg3D.L_IMAGE_PROPERTIES, false, false, true);

		m_ImagingProxy			= imagingProxy;
		m_CImage				= cimage;
		m_CImage.getImageInfo().setClean();
		// The copy is taken after setClean, so it starts from the same state as the image's own
		// info.
		m_ImageInfo				= new ImageInfo(m_CImage.getImageInfo());

		create_GUI();

		if (source != null) {
			setLocationRelativeTo(source);
		}
	}

	protected void create_GUI() {
		getContentPane();

		JPanel		paramPanel			= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		paramPanel.setBorder(BorderFactory.createEmptyBorder(0,16,16,16));
		paramPanel.setOpaque(false);

		JPanel fileInfoPanel = createFileInfoPanel();
		paramPanel.add(Box.createVerticalStrut(8));
		paramPanel.add(fileInfoPanel);
		paramPanel.add(Box.createVerticalStrut(8));
		fileInfoPanel.setOpaque(false);
		
		JPanel ssParamPanel = createSurfaceScanParamsPanel();
		paramPanel.add(Box.createVerticalStrut(8));
		paramPanel.add(ssParamPanel);
		paramPanel.add(Box.createVerticalStrut(8));
		ssParamPanel.setOpaque(false);

		// Must run after createSurfaceScanParamsPanel, because it writes into m_SerialNumberField,
		// which that panel creates.
		setSurfaceScanParams((short)0);

		LinkedList<CImageOp> imageOps = m_CImage.getImageOps();
		LinkedList<ImageAttrib> imageAttribs = m_CImage.cloneAttributes();
		LinkedList<CImplant> implants = m_CImage.getImplants();
		// Built here rather than in the constructor, but still before any button can fire, so onOK
		// can always read its attributes.
		m_TmpImage = new CImage(m_ImageInfo, null, imageAttribs, null, null, null, imageOps, implants);

		m_OutermostPanel.add(paramPanel);

		m_CommentsField = new RxTextField(30);
		m_CommentsField.setMaxLength(260);
		m_CommentsField.setBackground(Color.DARK_GRAY);
		m_CommentsField.setForeground(Color.WHITE);
		PanelFactory.createRoundShadedBorder(m_CommentsField);
		JPanel commentsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		commentsPanel.setOpaque(false);
		commentsPanel.add(m_CommentsField);
		PanelFactory.setTitleBorder(commentsPanel, ResImg3D.L_COMMENTS);
		paramPanel.add(Box.createVerticalStrut(8));
		paramPanel.add(commentsPanel);

		JPanel okPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		okPanel.setOpaque(false);
		JButton okButton = new JButton(ResBase.L_OK);
		okButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(okButton);
		JButton cancelButton = new JButton(ResBase.L_CANCEL);
		cancelButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(cancelButton);

		okButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		cancelButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);

		okPanel.add(Box.createHorizontalGlue());
		okPanel.add(okButton);
		okPanel.add(Box.createHorizontalStrut(4));
		okPanel.add(cancelButton);
		paramPanel.add(Box.createVerticalStrut(8));
		paramPanel.add(okPanel);

		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onCancel();
			}
		});

		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onOK();
			}
		});

		// Both buttons share one size: the cancel button's minimum width, and a height of the font
		// size plus 10, so a 12-point font gives 22 pixels.
		Dimension	bdim = new Dimension(cancelButton.getMinimumSize().width, cancelButton.getFont().getSize() + 10);

		okButton.setPreferredSize(bdim);
		cancelButton.setPreferredSize(bdim);

		JComponent[] components = new JComponent[] { fileInfoPanel, paramPanel, commentsPanel, okPanel};
		// The comments panel's preferred width measured below is taken after this call has sized
		// it alongside the other panels.
		LayoutTools.makeSameSize(components, (short) 1);

		// Widen the comments field until it fills the comments panel:
		int				n		= 0;
		// Target is the panel width less 20 pixels; each pass adds one column, and n caps the loop
		// at 20 passes, so the field grows by at most 20 columns from its starting 30.
		final int paramWidth = commentsPanel.getPreferredSize().width - 20;
		int commentsWidth = m_CommentsField.getPreferredSize().width;

		while (commentsWidth < paramWidth && n++ < 20) {
			final int columns = m_CommentsField.getColumns() + 1;
			m_CommentsField.setColumns(columns);
			commentsWidth = m_CommentsField.getPreferredSize().width;
		}

		String comments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS);

		// A null or empty stored comment leaves the field blank.
		if (comments != null && comments.length() > 0) {
			m_CommentsField.setText(comments);
		}
		m_CommentsField.setClean();
		
		pack();
	}

	@Override
	protected int getHelpCode() {
		return 520;
	}

	@Override
	protected void onOK() {
		// Reads the live info on the image, not the constructor's copy, so the comparison is
		// against current values.
		ImageInfo imageInfo = m_CImage.getImageInfo();

		// See if image date has been changed:
		if (m_ExpDateCombo != null && imageInfo.getImageDate() != m_ExpDateCombo.getDateInt()) {
			// Written only when the date combo exists and its date integer differs from the
			// image's.
			m_CImage.setImageDate(m_ExpDateCombo.getDateInt());
		}

		if (m_DicomStorageCheckBox != null) {
			final int storageStatus1 = m_CImage.getIntAttrib(CImage.AT_DICOM_STORAGE);
			// The temporary image holds cloned attributes, so this value differs from
			// storageStatus1 only if it was changed on m_TmpImage.
			final int storageStatus2 = m_TmpImage.getIntAttrib(CImage.AT_DICOM_STORAGE);

			// Only update image attributes if DICOM storage status was changed:
			if (storageStatus1 != storageStatus2) {
				m_CImage.replaceAttribute(CImage.AT_DICOM_STORAGE, storageStatus2);
			}
		}

		String comments = m_CommentsField.getText();

		if (comments != null) {
			// A missing stored comment counts as "", so an empty field on an image without
			// comments writes nothing.
			String savedComments = m_CImage.getStringAttrib(CImage.AT_IMAGE_COMMENTS, ""); 

			if (!comments.equals(savedComments)) {
				m_CImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, comments);
			}
		}
		// Both buttons end in dispose; only this path changes the image.
		dispose();
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	private JPanel createExpDatePanel() {
		boolean			editable	= true;
		JPanel			expDatePanel		= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);

		// Offers years from 1990 through the current year.
		m_ExpDateCombo = new DateComboBox(1990, RxTimeTools.getCurrentYear(),  editable);
		expDatePanel.add(m_ExpDateCombo);

		int date = m_ImageInfo.getImageDate();

		// A stored date of 0 is shown as today's date.
		if (date == 0) {
			date = RxTimeTools.getDateInt();
		}

		m_ExpDateCombo.setDateInt(date);
		expDatePanel.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_EXPOSURE_DATE));
		return expDatePanel;
	}

	private JPanel createFileInfoPanel() {
		String[]		titles				= new String[] { ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_MESH	+ " " + RxText.L_WIDTH, 
			ResImg3D.L_MESH + " " + RxText.L_HEIGHT };
		RxTextField[]	fields				= new RxTextField[] { 
				new RxTextField(9), new RxTextField(4), new RxTextField(4) 
		};
		int width = 0;
		int height = 0;
		// Both values come from the image's attributes and replace the 0 defaults set just above.
		width = m_CImage.getIntAttrib(CImage.AT_WIDTH);
		height = m_CImage.getIntAttrib(CImage.AT_HEIGHT);

		fields[0].setMaxLength(20);
		// Date and time are joined by one space, and the field allows up to 20 characters.
		fields[0].setText(RxTimeTools.formatDate(m_ImageInfo.getImageDate()) + " " + RxTimeTools.formatTime(m_ImageInfo.getImageTime()));
		fields[1].setText(Integer.toString(width));
		fields[2].setText(Integer.toString(height));
		// All three fields are display-only: not editable, not focusable, and right-aligned.
		for (int n = 0; n < fields.length; n++) {
			fields[n].setEditable(false);
			fields[n].setFocusable(false);
			fields[n].setHorizontalAlignment(JTextField.RIGHT);
		}
		JPanel		panel				= PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);

		PanelFactory.setTitleBorder(panel, ResImg3D.L_FILE_INFO);
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	private JPanel createSurfaceScanParamsPanel() {
		String[] titles = new String[] { ResImg.L_XRAY_SERIAL_NUMBER };

		m_SerialNumberField = new RxTextField(12);
		RxTextField[] fields = new RxTextField[] { m_SerialNumberField };

		m_SerialNumberField.setEditable(false);
		m_SerialNumberField.setFocusable(false);

		JPanel  panel = PanelFactory.createInputPanel(titles, fields, null, true, null, false, true);
		// The border draws only a 1-pixel gray line along the top, with a bold white title in the
		// look-and-feel font.
		panel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
				"ProFace " + ResImg3D.L_PARAMETERS, TitledBorder.LEADING, TitledBorder.TOP, RomexisLookAndFeel.getFont().deriveFont(Font.BOLD), Color.WHITE));
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	private void setSurfaceScanParams(short tagExpTime) {
		String value;
		// When the image has no value for this parameter, the serial number field stays empty.
		value = m_CImage.getStringParam(500);

		if (value != null) {
			m_SerialNumberField.setText(value);
		}
	}
}
