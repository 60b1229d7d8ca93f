package renvitec.ui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.uikit.RxDialog;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

/**
 * The Class StudySelectionDlg.
 */
public class StudySelectionDlg extends RxDialog
{

	private Frame m_Owner;

	private StudySelectionPanel m_StudySelectionPanel;

	private boolean m_SelectionEnabled;

	private boolean m_AllowWithoutStudy;

	/**
	 * Instantiates a new study selection dlg.
	 *
	 * @param owner the owner
	 * @param title the title
	 * @param selectionEnabled the selection enabled
	 */
	public StudySelectionDlg(Frame owner, String title, boolean selectionEnabled,
			boolean allowWithoutStudy)
	{
		// The dialog is modal, so the caller blocks until OK, Cancel or "Without Study" disposes
		// it.
		super(owner, title, true);
		m_Owner = owner;
		m_SelectionEnabled = selectionEnabled;
		m_AllowWithoutStudy = allowWithoutStudy;

		create_GUI();

		setLocationRelativeTo(m_Owner);
	}

	/**
	 * Fills the study selection panel.
	 *
	 * @return true, if studies or templates were loaded
	 */
	public boolean fill(IImagingProxy imagingProxy, ImgContext imgContext, boolean getStudies,
			boolean getTemplates)
	{
		return m_StudySelectionPanel.fill(imagingProxy, imgContext, getStudies, getTemplates);
	}

	/**
	 * Gets the selected study.
	 *
	 * @return the selected study
	 */
	public CStudy getSelectedStudy()
	{
		return m_StudySelectionPanel.getSelectedStudy();
	}

	/**
	 * Gets the studies.
	 *
	 * @return the studies
	 */
	public ArrayList<CStudy> getStudies()
	{
		return m_StudySelectionPanel.getStudies();
	}

	@Override
	protected void onCancel()
	{
		dispose();
	}

	@Override
	protected void onOK()
	{
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

	// --------------------------- INSTANCE METHODS ---------------------------

	/**
	 * Creates the gui.
	 */
	private void create_GUI()
	{
		// A height of 0 disables downscaling, so the preview keeps its default 512x384 size.
		int maxHeight = 0;
		m_StudySelectionPanel = new StudySelectionPanel(m_Owner, m_SelectionEnabled,
				maxHeight, null);
		getContentPane().add(m_StudySelectionPanel);

		JPanel buttons = addOkCancelPanel();

		if (m_AllowWithoutStudy)
		{
			AbstractAction without = new AbstractAction("Without Study")
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// return value for closing the dialog without a study
					m_ReturnValue = 3;
					dispose();
				}
			};
			buttons.add(new JButton(without));
		}

		// Packing comes after the optional extra button is added, so the dialog is sized to
		// include it.
		pack();

	}

} // end StudySelectionDlg class
