/*
 * Panel that keeps the parent frame and resource proxy from its constructor and can load the
 * clinic list through that proxy. A load failure is shown to the user in an error dialog.
 */
package vallanix.patient;

import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxRes;

import solmetra.iserver.IResourceProxy;

public class UserPreferencesPanel extends RxPanel {

	private JList m_clinicList;
	/**
	 * Set by getClinics from the proxy; it keeps its earlier value when selectClinics throws,
	 * because the assignment never happens.
	 */
	private LinkedList m_clinics;
	private	JScrollPane m_scrollPane;
	private IResourceProxy m_resourceProxy;
	private Frame m_parentFrame;

	private static final short IDX_CLINIC = 0;
	private static final short IDX_DOCTOR = 1;

	public UserPreferencesPanel(Frame parentFrame, IResourceProxy resourceProxy, RxRes resRx,
			RxRes resResourceLabels, RxRes resAdm) {
		super(1, null);
		m_resourceProxy = resourceProxy;
		m_parentFrame = parentFrame;
		create_GUI();
	}

	private void create_GUI()
	{

	}

	/**
	 * Returns true after storing the proxy's clinics. On any exception it prints the stack trace,
	 * shows the message under the RxText.T_ERR_DB caption, and returns false.
	 */
	private boolean getClinics() {
		try {
			m_clinics = m_resourceProxy.selectClinics(null);
		} catch(Exception ex) {
			String strCaption = RxText.T_ERR_DB;
			ex.printStackTrace();
			JOptionPane.showMessageDialog(this, ex.getMessage(), strCaption, JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}


	@Override
	protected void onCancel() {

	}

	@Override
	protected void onOK() {

	}


}
