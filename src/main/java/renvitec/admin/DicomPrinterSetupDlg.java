/*
 * Dialog that edits the film box settings of a DICOM printer application entity, on top of the
 * base DICOM setup dialog. The constructors let the base build the frame, then add a titled panel
 * of three combo boxes and five text fields and load them from the entity's attributes. On OK,
 * getValues writes each non-default choice and each non-empty field back into the entity, and only
 * then does the base send the changes to the server. A number that fails to parse stops the save
 * and keeps the dialog open.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomPrinterSetupDlg extends DicomSetupDlg
{
	private JComboBox m_OrientationCombo;
	private JComboBox m_MagnificationTypeCombo;
	private JComboBox m_FilmSizeCombo;
	private JTextField m_SmoothingTypeField;
	private JTextField m_MagnificationFactorField;
	private JTextField m_HeaderTextHeightField;
	private JTextField m_FooterTextHeightField;
	private JTextField m_AnnotationTextHeightField;
	
	public DicomPrinterSetupDlg(Frame owner, 
			Component source, 
			String title,
			IImagingProxy imagingProxy, 
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	public DicomPrinterSetupDlg(JDialog owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy,
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	private void initDlg()
	{
		// Layout must come before initFields, which sets values on the combos and fields that
		// addToGUI creates.
		addToGUI();
		initFields();
	}
	
	@Override
	protected void onCancel()
	{
		dispose();
	}

	@Override
	protected void onOK() 
	{
		try {
			// Fields handled before the one that failed to parse have already been written into
			// m_CAe when the error box appears.
			getValues();
		} catch (NumberFormatException e) {
			// Text that is not a number is shown in an error box and the dialog stays open.
			JOptionPane.showMessageDialog(this, ResImg.MSG_INVALID_INPUT,
					ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
			return;
		}
		super.onOK();
	}
	
	private void addToGUI()
	{
		JPanel filmBoxPanel = createFilmBoxPanel();
		m_InputPanel.add(filmBoxPanel);
		m_InputPanel.add(PanelFactory.createFillerY());
		pack();
	}

	private JPanel createFilmBoxPanel()
	{
		// Index 0 is the default entry, which getValues treats as leaving the stored orientation
		// unchanged.
		String[] orientations = {RxText.L_DEFAULT, "PORTRAIT", "LANDSCAPE"};
		m_OrientationCombo = new JComboBox(orientations);
		String[] filmSizes = DcmConstants.getFilmSizes();
		filmSizes[0] = RxText.L_DEFAULT;
		m_FilmSizeCombo = new JComboBox(DcmConstants.FILM_SIZES);
		m_FilmSizeCombo.setMaximumRowCount(filmSizes.length + 1);
		String[] magnifications = {RxText.L_DEFAULT, AdmText.L_MAGN_REPLICATE, AdmText.L_MAGN_BILINEAR, 
				AdmText.L_MAGN_CUBIC, AdmText.L_MAGN_NONE};
		
		m_MagnificationTypeCombo = new JComboBox(magnifications);

		m_SmoothingTypeField = new RxTextField(16);
		m_MagnificationFactorField = new RxTextField(4, 5);
		m_HeaderTextHeightField = new RxTextField(2, 4);
		m_FooterTextHeightField = new RxTextField(2, 4);
		m_AnnotationTextHeightField = new RxTextField(2, 4);

		// Labels and fields are paired by position, so both arrays must keep the same order and
		// length.
		String[] labels = {AdmText.L_ORIENTATION, AdmText.L_FILM_SIZE, AdmText.L_MAGN_TYPE, 
				AdmText.L_SMOOTHING_TYPE, AdmText.L_MAGN_FACTOR, 
				AdmText.L_HEADER_HEIGHT, AdmText.L_FOOTER_HEIGHT,
				AdmText.L_ANNOTATION_HEIGHT};
		JComponent[] fields = {m_OrientationCombo, m_FilmSizeCombo, m_MagnificationTypeCombo,
				m_SmoothingTypeField, m_MagnificationFactorField,
				m_HeaderTextHeightField, m_FooterTextHeightField,
				m_AnnotationTextHeightField};
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		panel.setBorder(BorderFactory.createTitledBorder(AdmText.L_FILM_BOX));
		return panel;
	}
	
	private void initFields()
	{
		// A stored string that is not among the combo's items leaves the default entry selected,
		// because a non-editable JComboBox ignores setSelectedItem for values it does not contain.
		String value = m_CAe.getStringAttrib(CDicomAe.ATP_ORIENTATION);
		if (value != null) {
			m_OrientationCombo.setSelectedItem(value);
		}
		value = m_CAe.getStringAttrib(CDicomAe.ATP_MAGNIFICATION_TYPE);
		if (value != null) {
			m_MagnificationTypeCombo.setSelectedItem(value);
		}
		value = m_CAe.getStringAttrib(CDicomAe.ATP_FILM_SIZE_ID);
		if (value != null) {
			m_FilmSizeCombo.setSelectedItem(value);
		}
		
		value = m_CAe.getStringAttrib(CDicomAe.ATP_SMOOTHING_TYPE);
		if (value != null) {
			m_SmoothingTypeField.setText(value);
		}
		value = m_CAe.getStringAttrib(CDicomAe.ATP_MAGNIFICATION_FACTOR);
		if (value != null) {
			m_MagnificationFactorField.setText(value);
		}
		
		int nValue;
		
		// A stored height of zero or less leaves the field empty, and getValues skips empty
		// fields, so such a value is kept as it is on OK.
		nValue = m_CAe.getIntAttrib(CDicomAe.ATP_HEADER_TEXT_HEIGHT);
		if (nValue > 0) {
			m_HeaderTextHeightField.setText(Integer.toString(nValue));
		}
		nValue = m_CAe.getIntAttrib(CDicomAe.ATP_FOOTER_TEXT_HEIGHT);
		if (nValue > 0) {
			m_FooterTextHeightField.setText(Integer.toString(nValue));
		}
		nValue = m_CAe.getIntAttrib(CDicomAe.ATP_ANNOTATION_TEXT_HEIGHT);
		if (nValue > 0) {
			m_AnnotationTextHeightField.setText(Integer.toString(nValue));
		}
	}
	
	private void getValues()
	{
		// An index above 0 means a real choice. With the default entry selected the attribute
		// keeps its previous value, so choosing the default cannot clear a stored value.
		if (m_OrientationCombo.getSelectedIndex() > 0)
		{
			String value = (String) m_OrientationCombo.getSelectedItem();
			m_CAe.replaceAttribute(CDicomAe.ATP_ORIENTATION, value);
		}
		if (m_MagnificationTypeCombo.getSelectedIndex() > 0)
		{
			String value = (String) m_MagnificationTypeCombo.getSelectedItem();
			m_CAe.replaceAttribute(CDicomAe.ATP_MAGNIFICATION_TYPE, value);
		}
		if (m_FilmSizeCombo.getSelectedIndex() > 0)
		{
			String value = (String) m_FilmSizeCombo.getSelectedItem();
			m_CAe.replaceAttribute(CDicomAe.ATP_FILM_SIZE_ID, value);
		}
		// Empty text also leaves the attribute unchanged, and non-empty text is stored exactly as
		// typed, with no trimming.
		String value = m_SmoothingTypeField.getText();
		if (value != null && value.length() > 0) {
			m_CAe.replaceAttribute(CDicomAe.ATP_SMOOTHING_TYPE, value);
		}
		value = m_MagnificationFactorField.getText();
		if (value != null && value.length() > 0) {
			// A factor outside 0.5 to 3.0 is saved as "0"; for example, 4 is saved as "0".
			double val = Double.parseDouble(value);
			if (val < 0.5 || val > 3.0) {
				value = "0";
			}
			m_CAe.replaceAttribute(CDicomAe.ATP_MAGNIFICATION_FACTOR, value);
		}
		
		value = m_HeaderTextHeightField.getText();
		int height;
		if (value != null && value.length() > 0) {
			// Integer.parseInt rejects surrounding blanks and decimals, for example "12 " or
			// "1.5", and the NumberFormatException it throws reaches onOK.
			height = Integer.parseInt(value);
			m_CAe.replaceAttribute(CDicomAe.ATP_HEADER_TEXT_HEIGHT, height);
		}
		value = m_FooterTextHeightField.getText();
		if (value != null && value.length() > 0){
			height = Integer.parseInt(value);
			m_CAe.replaceAttribute(CDicomAe.ATP_FOOTER_TEXT_HEIGHT, height);
		}
		value = m_AnnotationTextHeightField.getText();
		if (value != null && value.length() > 0){
			height = Integer.parseInt(value);
			m_CAe.replaceAttribute(CDicomAe.ATP_ANNOTATION_TEXT_HEIGHT, height);
		}
	}
}
