/*
 * Dialog for the MPPS settings of a DICOM application entity, built on the base DICOM setup
 * dialog, which supplies the read-only AE title row, the input panel and the save on OK.
 */
package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

public class DicomMPPSSetupDlg extends DicomSetupDlg
{
	private JCheckBox m_EnableMPPSCheckBox;
	private JTextField m_MaxRetry;
	private JTextField m_RetryInterval;
	
	public DicomMPPSSetupDlg(Frame owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy, 
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}

	public DicomMPPSSetupDlg(JDialog owner, 
			Component source, 
			String title, 
			IImagingProxy imagingProxy, 
			CDicomAe cae)
	{
		super(owner, source, title, imagingProxy, cae);
		initDlg();
	}
	
	/**
	 * Runs after the base constructor returns, so the base input panel and the AE title field
	 * already exist when these steps run.
	 */
	private void initDlg()
	{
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
		super.onOK();
	}

	private void addToGUI()
	{
	}

	private void onSetMpps()
	{
	}

	private void initFields()
	{
	}

	private void getValues()
	{
	}
}
