/*
 * Shows every image of one study in a MultiImageFrame laid out by setStudyLayout; OK and Cancel
 * both just close the dialog.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;

import belsatec.ui.IImgOverviewListener;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.RxDialog;

import sellemex.types.CStudy;

/**
 * Study preview dialog.
 */
public class StudyPreviewDlg extends RxDialog {

	/**
	 * Must be set before createGUI, because the inner panel passes it to the MultiImageFrame
	 * constructor.
	 */
	private Frame m_Owner;

	/**
	 * Study preview panel.
	 */
	private class StudyPreviewPanel extends MultiImageFrame {

		public StudyPreviewPanel(IImgOverviewListener imgOverviewListener) {
			super(m_Owner, null, null, imgOverviewListener, null);

			// m_SelectionEnabled starts false and nothing here sets it, so this listener is not
			// attached.
			if (m_SelectionEnabled) {
				StudyPreviewDlg.this.addMouseListener(new MultiSelectionListener());
			}
		}

	}

	private StudyPreviewPanel m_StudyPreviewPanel;
	private boolean m_SelectionEnabled = false;

	/**
	 * Study preview dialog, shows an overview of all the images of a study.
	 * 
	 * @see MultiImageFrame.setStudyLayout
	 */
	public StudyPreviewDlg(Frame owner, Component source, String title,
			CStudy cstudy) {
		super(owner, title, true);

		m_Owner = owner;
		createGUI();
		if (source != null) {
			setLocationRelativeTo(source);
		}
		// The study layout is applied after pack has run inside createGUI, so the dialog's size is
		// fixed before the study's images are set.
		m_StudyPreviewPanel.setStudyLayout(cstudy);
	}

	@Override
	protected void onCancel() {
		dispose();
	}

	@Override
	protected void onOK() {
		dispose();
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

	private void createGUI() {
		int maxHeight = 0;
		m_StudyPreviewPanel = new StudyPreviewPanel(null);
		getContentPane().add(m_StudyPreviewPanel.getMainPanel());
		addOkCancelPanel();
		pack();
	}

}
