/*
 * Shows a dialog holding a CheckBoxTree of error codes, optionally preloaded with a given list,
 * and reports which codes the user checked or unchecked. The two change lists are filled only when
 * OK is pressed, just before the dialog is disposed. After Cancel, or before either button is
 * pressed, both getters return null, so callers read the results once the dialog has closed.
 */
package vallanix.admin.diagnostics;

import java.awt.Container;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import solmetra.iserver.IResourceProxy;

public class DeviceAlertCfgDlg extends RxDialog
{
	private IResourceProxy m_ResourceProxy = null;
	private CheckBoxTree m_Tree = null;
	
	
	/**
	 * These stay null until onOK copies the tree's differences into them.
	 */
	private LinkedList<Integer> m_AddedCodes = null;
	private LinkedList<Integer> m_RemovedCodes = null;
	private LinkedList<Integer> m_OriginalCodes = null;
	

	public DeviceAlertCfgDlg(Frame frameParent, IResourceProxy resourceProxy, String title)
	{
		super( frameParent, title, true );

		m_ResourceProxy = resourceProxy;

		setLocationByPlatform(true);
		setResizable(true);

		createUI();
	}
	
	public DeviceAlertCfgDlg(Frame frameParent, IResourceProxy resourceProxy, String title, LinkedList<Integer> codes)
	{
		super( frameParent, title, true );

		m_ResourceProxy = resourceProxy;

		// This must be set before createUI runs, because createUI passes it to the tree only when
		// it is not null.
		m_OriginalCodes = codes;
		
		setLocationByPlatform(true);
		setResizable(true);

		createUI();
	}
	
	/*
	 * @see RxDialog#getHelpCode()
	 */
	@Override
	protected int getHelpCode()
	{
		return 921;
	}

	private void createUI()
	{
		m_Tree = new CheckBoxTree();
		if ( m_OriginalCodes != null )
			m_Tree.setErrorCodes(m_OriginalCodes);
	
		Container contentPane = getContentPane();
		JPanel panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		panel.add( m_Tree );

		contentPane.add( PanelFactory.createFillerY() );
		contentPane.add( panel );
		contentPane.add( PanelFactory.createFillerY() );
		addOkCancelPanel();
		
		pack();
	}
	
	/*
	 * @see RxDialog#onOK()
	 */
	@Override
	protected void onOK()
	{
		// Both differences are read from the tree before dispose, so the getters still hold them
		// after the window has closed.
		m_AddedCodes = m_Tree.getAddedErrorCodes();
		m_RemovedCodes = m_Tree.getRemovedErrorCodes();
		dispose();
	}

	/*
	 * @see RxDialog#onCancel()
	 */
	@Override
	protected void onCancel()
	{
		dispose();
	}
	
	public LinkedList<Integer> getAddedErrorCodes()
	{
		return m_AddedCodes;
	}
	
	public LinkedList<Integer> getRemovedErrorCodes()
	{
		return m_RemovedCodes;
	}
}
