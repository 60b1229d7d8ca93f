/*
 * Abstract base for modal dialogs that edit one DICOM application entity. Construction keeps a
 * clone of the entity as it was and builds a read-only AE title row, an empty input panel for
 * subclasses to fill, and OK/Cancel buttons. On OK, changes go to the imaging server with both the
 * original and the edited entity, and the attributes the server returns are copied back into the
 * edited one.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.res.RxText;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;
import sellemex.typesg.DicomAe;
import sellemex.typesg.DicomAeAttrib;

public abstract class DicomSetupDlg extends RxDialog
{
	protected IImagingProxy m_ImagingProxy;
	private CDicomAe m_OrigCAe;
	protected CDicomAe m_CAe;
	protected RxTextField m_AeTitleField = new RxTextField(16);
	protected JPanel m_InputPanel;
	
	public DicomSetupDlg(Frame owner, 
			Component source, 
			String title,
			IImagingProxy imagingProxy, 
			CDicomAe cae)
	{
		super(owner, title, true, true);
		init(source, imagingProxy, cae);
	}

	public DicomSetupDlg(JDialog owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy,
			CDicomAe cae)
	{
		super(owner, title, true, true);
		init(source, imagingProxy, cae);
	}
	
	@Override
	protected int getHelpCode()
	{
		return 0;
	}
	
	private void init(Component source, IImagingProxy imagingProxy, CDicomAe cae)
	{
		m_CAe = cae;
		// The clone is taken before any edits, so onOK can pass the unedited state next to the
		// edited one.
		m_OrigCAe = CDicomAe.cloneAe(cae);
		m_ImagingProxy = imagingProxy;
		// The input panel exists once this returns, which subclass constructors rely on when they
		// add their controls after super.
		create_GUI(source);
		initAe();
	}
	
	@Override
	protected void onCancel() 
	{
		dispose();
	}

	@Override
	protected void onOK() 
	{
		// With no proxy or no changes, OK just closes the dialog. Any failure, including runtime
		// errors, shows the message and keeps the dialog open with the edits in place.
		if (m_ImagingProxy != null && m_CAe.isDirty())
		{
			try
			{
				CDicomAe cae = m_ImagingProxy.updateDicomAe(m_OrigCAe, m_CAe);
				LinkedList<DicomAeAttrib> attribs = cae.getAttributes();
				m_CAe.setAttributes(attribs);
			}
			catch (Throwable e)
			{
				JOptionPane.showMessageDialog(this, AdmText.E_MSG_DICOM_UPDATE_FAILED +
						"\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		dispose();
	}

	private void create_GUI(Component source)
	{
		String[] labels = {AdmText.L_AE_TITLE};
		RxTextField[] fields = {m_AeTitleField};
		JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
		add(panel);
		add(PanelFactory.createFillerY());
		m_InputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		add(m_InputPanel);
		add(PanelFactory.createFillerY());
		addOkCancelPanel();
		if (source != null) {
			setLocationRelativeTo(source);
		}
	}

	private void initAe()
	{
		DicomAe ae = m_CAe.getAe();
		m_AeTitleField.setText(ae.getAeTitle());
		m_AeTitleField.setEditable(false);
		m_AeTitleField.setFocusable(false);
	}
	
}
