/*
 * Shows templates and studies in a list backed by m_CStudies, next to a preview panel that lays
 * out the selected entry's template. fill first loads templates through loadTemplates, wrapping
 * each in a CStudy, and then appends the ImgContext's studies. setStudyModel rebuilds the list
 * model over that list and selects the first row. A selection change, from the list listener or a
 * left click, rebuilds the preview, marks its image controls selected and notifies the optional
 * overview listener. Every lookup uses the list's selected index directly as a position in
 * m_CStudies, so the two must stay aligned.
 */
package renvitec.ui;

import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CStudy;
import sellemex.types.CTemplate;
import sellemex.types.ImgContext;
import sellemex.typesg.Study;

/**
 * The Class StudySelectionPanel.
 */
public class StudySelectionPanel extends RxPanel
{

	/** The owner. */
	private Frame m_Owner;

	/** The c studies. */
	private ArrayList<CStudy> m_CStudies;

	/** The study list model. */
	private StudyListModel m_ListModel;

	/** The study panel. */
	private StudyPreviewPanel m_StudyPanel;

	/** The study list. */
	private JList m_StudyList;

	/* Listener, der bei Auswahl weiterer Bilder im ImageOverviewPanel benachrichtigt wird */
	protected IImgOverviewListener m_ImgOverviewListener;

	/**
	 * When true, loaded templates get all their images selected, and the preview panel attaches a
	 * MultiSelectionListener to this panel.
	 */
	private boolean m_SelectionEnabled;

	public StudySelectionPanel(Frame owner, boolean selectionEnabled, int maxHeight,
			IImgOverviewListener imgOverviewListener)
	{
		super(1, null);
		m_Owner = owner;
		m_SelectionEnabled = selectionEnabled;
		m_ImgOverviewListener = imgOverviewListener;
		// A maxHeight of zero or less keeps the default 512 by 384 preview size.
		create_GUI(maxHeight);
	}

	public ArrayList<CStudy> getStudies()
	{
		// Returns the panel's own list rather than a copy, so changes made by the caller show up
		// in the list model.
		return m_CStudies;
	}

	public CStudy getSelectedStudy()
	{
		if (m_CStudies != null)
		{
			// The list row maps one-to-one onto m_CStudies because the model reads its rows from
			// that list.
			int index = m_StudyList.getSelectedIndex();
			if (index >= 0)
			{
				return m_CStudies.get(index);
			}

		}
		return null;
	}

	public void updateSelectedStudy(Study newStudy)
	{
		if (m_CStudies != null)
		{
			int index = m_StudyList.getSelectedIndex();
			if (index >= 0)
			{
				CStudy c = m_CStudies.get(index);
				// Replaces the Study inside the selected entry. The repaint redraws the row, whose
				// text getElementAt rebuilds on every call.
				c.setStudy(newStudy);
				m_StudyList.repaint();
			}

		}
	}

	public void setSelectedStudy(int studyID)
	{
		if (m_CStudies != null)
		{
			int index = 0;
			for (CStudy std : m_CStudies)
			{
				// Linear scan that selects the first matching entry. If nothing matches, the
				// current selection stays. Rows with ID 0 are shown as templates, so passing 0
				// selects the first such row.
				if (std.getStudy().getStudyID() == studyID)
				{
					m_StudyList.setSelectedIndex(index);
					return;
				}
				index++;
			}
		}
	}

	/**
	 * Replace studies.
	 *
	 * @param cstudies the cstudies
	 */
	public void replaceStudies(ArrayList<CStudy> cstudies)
	{
		// Clears the selection and preview before swapping lists. setStudyModel then selects row 0
		// of a non-empty list, and an empty or null list gets the reset again.
		m_StudyList.setSelectedIndex(-1);
		m_StudyPanel.resetLayout(1);

		m_CStudies = cstudies;
		setStudyModel();
		if (cstudies == null || cstudies.isEmpty())
		{
			m_StudyList.setSelectedIndex(-1);
			m_StudyPanel.resetLayout(1);
		}

	}

	/**
	 * Refresh studies.
	 *
	 * @param cstudies the cstudies
	 */
	public void refreshStudies(ArrayList<CStudy> cstudies)
	{
		// Keeps the old row when the list size is unchanged and otherwise falls back to row 0. For
		// example, 5 rows with row 2 selected, refreshed to 5 rows, selects row 2 again; refreshed
		// to 6 rows, it selects row 0. A previously empty list leaves oldSize at -1, which never
		// matches.
		int index = 0;
		int oldSize = -1;
		int newSize = -1;

		if (m_CStudies != null && m_CStudies.size() > 0)
		{
			index = m_StudyList.getSelectedIndex();
			oldSize = m_CStudies.size();
		}
		m_CStudies = cstudies;
		setStudyModel();
		// setStudyModel has already selected row 0. Clearing here makes the following selection a
		// real change from -1, so it fires again.
		m_StudyList.setSelectedIndex(-1);
		if (cstudies != null)
		{
			newSize = cstudies.size();
			if (newSize == oldSize && index < newSize)
				m_StudyList.setSelectedIndex(index);
			else if (newSize > 0)
				m_StudyList.setSelectedIndex(0);
		}

	}

	/**
	 * Clear selection.
	 */
	public void clearSelection()
	{
		CStudy cstudy = getSelectedStudy();
		if (cstudy != null)
		{
			CTemplate ctemplate = cstudy.getCTemplate();
			// Deselects every image of the selected entry's template and leaves the list selection
			// itself unchanged.
			ctemplate.selectAll(false);
		}

	}

	/**
	 * Fills the list with templates and/or studies.
	 *
	 * @param imagingProxy the imaging proxy
	 * @param imgContext the img context
	 * @return true, if successful
	 */
	public boolean fill(IImagingProxy imagingProxy, ImgContext imgContext, boolean getStudies,
			boolean getTemplates)
	{

		// Reset so that loadTemplates starts a new list instead of appending to the previous one.
		m_CStudies = null;

		// Templates
		if (getTemplates && !loadTemplates(imagingProxy))
			return false;

		// Templates und ggf. Studies zusammenstellen für Anzeige
		if (getStudies)
		{
			// Templates come first and studies are appended after them. Without templates, the
			// context's own list object becomes m_CStudies.
			ArrayList<CStudy> cstudies = imgContext.getCStudies(); // ab hier sind Templates und
																															// Studies zusammen
			if (cstudies != null && cstudies.size() > 0)
			{
				if (m_CStudies == null)
					m_CStudies = cstudies; // einfache Uebernahme, Templates gab es nicht
				else
				{ // an die Templates dranhaengen
					int size = cstudies.size();
					for (int n = 0; n < size; n++)
						m_CStudies.add(cstudies.get(n));
				}
			}
		}

		setStudyModel();

		// False when the template load failed, or when neither templates nor studies were found.
		return m_CStudies != null;
	}

	public boolean loadTemplates(IImagingProxy imagingProxy)
	{
		ArrayList<CTemplate> ctemplates = null;

		try
		{
			// Any Throwable is shown as a database error dialog and reported as false.
			ctemplates = imagingProxy.selectCTemplates();
		}
		catch (Throwable ex)
		{
			JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), RxText.T_ERR_DB,
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// An empty result counts as success and leaves m_CStudies untouched.
		if (ctemplates == null || ctemplates.isEmpty())
			return true;

		if (m_CStudies == null)
			m_CStudies = new ArrayList<CStudy>(ctemplates.size());
		for (CTemplate ctemp : ctemplates)
		{
			if (m_SelectionEnabled)
			{
				// for selection select all images
				ctemp.selectAll(true);
			}
			// Each template becomes an entry whose Study carries only the template ID.
			Study study = new Study();
			study.setTemplateID(ctemp.getTemplateID());
			CStudy cstudy = new CStudy(study, ctemp);
			m_CStudies.add(cstudy);
		}
		return true;
	}

	/**
	 * Sets the study model.
	 */
	private void setStudyModel()
	{
		// Builds a fresh model on every call. The StudyListListener is added only while the list
		// has no selection listeners, so it is registered once.
		m_ListModel = new StudyListModel();
		m_StudyList.setModel(m_ListModel);

		if (m_CStudies != null && !m_CStudies.isEmpty())
		{
			ListSelectionListener[] listeners = m_StudyList.getListSelectionListeners();
			if (listeners == null || listeners.length == 0)
				m_StudyList.addListSelectionListener(new StudyListListener());
			// Selecting row 0 fires the StudyListListener, which lays out the preview and marks
			// its controls selected. The loop then clears those marks, so a newly filled list
			// starts with no preview images selected.
			m_StudyList.setSelectedIndex(0);
			for (ImageControl ctr : m_StudyPanel.m_ImageControls)
				ctr.setSelected(false);
			if (m_ImgOverviewListener != null)
				m_ImgOverviewListener.selectionChanged();
		}

	}

	/**
	 * Creates the gui.
	 */
	private void create_GUI(final int maxHeight)
	{
		add(PanelFactory.createFillerY());

		JPanel panel = PanelFactory.createEmptyPanel(0);

		m_StudyList = new JList();
		JScrollPane sp = new JScrollPane();
		sp.getViewport().add(m_StudyList);
		sp.setAlignmentY(TOP_ALIGNMENT);
		panel.add(sp);
		panel.setOpaque(false);

		m_StudyList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent me)
			{
				// A click on the row that is already selected fires no selection event, so this
				// handler rebuilds the preview directly.
				if (SwingUtilities.isLeftMouseButton(me)
						&& m_StudyList.getModel().getSize() >= 1)
				{
					int index = m_StudyList.locationToIndex(me.getPoint());
					if (index >= 0)
						listSelection();
				}
			}
		});

		m_StudyPanel = new StudyPreviewPanel(m_ImgOverviewListener);

		int width = 512;
		int height = 384;

		// scale down to the maximum height, keeping a 4:3 aspect
		if (maxHeight > 0 && height > maxHeight)
		{
			// Scales a 1024 by 768 base to the height limit. For maxHeight 300: dscale = 300 / 768
			// = 0.390625, so width = 400 and height = 300.
			double dscale = (double) maxHeight / 768;
			width = (int) ((double) 1024 * dscale);
			height = maxHeight;

		}

		JComponent tp = m_StudyPanel.getMainPanel();

		LayoutTools.setComponentSize(tp, width, height);

		tp.setBorder(BorderFactory.createEtchedBorder());
		panel.add(tp);

		// The list gets half the preview's width and its full height.
		LayoutTools.setComponentSize(sp, width / 2, height);
		add(panel);

		add(PanelFactory.createFillerY());
		add(PanelFactory.createFillerY());
	}

	private void onSelectionChanged()
	{
		repaint();
		super.repaint();
	}

	private void listSelection()
	{

		int nIndex = m_StudyList.getSelectedIndex();
		if (nIndex >= 0)
		{
			CStudy cstudy = m_CStudies.get(nIndex);
			CTemplate ctemplate = cstudy.getCTemplate();

			// Clears the old marks, switches the preview to the template's layout, then marks
			// every control of the new layout selected. listSelection and StudyListListener repeat
			// these steps identically.
			for (ImageControl ctr : m_StudyPanel.m_ImageControls)
				ctr.setSelected(false);

			// Darstellung wechseln
			m_StudyPanel.setTemplateLayout(ctemplate);
			m_StudyPanel.repaintFrame();

			for (ImageControl ctr : m_StudyPanel.m_ImageControls)
				ctr.setSelected(true);
			if (m_ImgOverviewListener != null)
				m_ImgOverviewListener.selectionChanged();

			onSelectionChanged();
		}
		else
			m_StudyPanel.resetLayout(1);

	}

	/**
	 * The Class StudyListModel.
	 */
	private class StudyListModel extends AbstractListModel
	{
		@Override
		public Object getElementAt(int index)
		{
			if (m_CStudies == null)
				return null;

			CStudy cstudy = m_CStudies.get(index);
			Study study = cstudy.getStudy();
			CTemplate ctemplate = cstudy.getCTemplate();
			String text = null;

			// A study ID of 0 marks a template, shown indented by six spaces. A study row starts
			// with its formatted date and adds its comment when one is present.
			if (study.getStudyID() == 0)
			{ // Template
				text = "      " + ctemplate.getDescription();
			}
			else
			{ // Study
				String date = RxTimeTools.formatDate(study.getStudyDate());
				text = date + "  " + ctemplate.getDescription();
				if (study.getStudyComment() != null)
					text += " " + study.getStudyComment();
			}
			return text;
		}

		@Override
		public int getSize()
		{
			if (m_CStudies == null)
				return 0;
			else
				return m_CStudies.size();
		}

		public void elementAdded(int nIndex)
		{
			// Notifies the list about a single row, using the same index for the start and end of
			// the interval.
			fireIntervalAdded(this, nIndex, nIndex);
		}

		public void elementChanged(int nIndex)
		{
			fireContentsChanged(this, nIndex, nIndex);
		}

	}

	/**
	 * Updates the preview when the selection in the study list changes.
	 */
	private class StudyListListener implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent e)
		{
			int nIndex = m_StudyList.getSelectedIndex();
			if (nIndex >= 0)
			{
				CStudy cstudy = m_CStudies.get(nIndex);
				CTemplate ctemplate = cstudy.getCTemplate();

				for (ImageControl ctr : m_StudyPanel.m_ImageControls)
					ctr.setSelected(false);

				// Darstellung wechseln
				m_StudyPanel.setTemplateLayout(ctemplate);
				m_StudyPanel.repaintFrame();

				for (ImageControl ctr : m_StudyPanel.m_ImageControls)
					ctr.setSelected(true);
				if (m_ImgOverviewListener != null)
					m_ImgOverviewListener.selectionChanged();

				onSelectionChanged();
			}
			else
				m_StudyPanel.resetLayout(1);

		}
	}

	/**
	 * The Class StudyPreviewPanel.
	 */
	private class StudyPreviewPanel extends MultiImageFrame
	{

		public StudyPreviewPanel(IImgOverviewListener imgOverviewListener)
		{
			super(m_Owner, null, null, imgOverviewListener, null);

			// The multi-selection mouse listener is attached to the outer panel only when
			// selection is enabled.
			if (m_SelectionEnabled)
			{
				StudySelectionPanel.this.addMouseListener(new MultiSelectionListener());
			}
		}
	}

}
