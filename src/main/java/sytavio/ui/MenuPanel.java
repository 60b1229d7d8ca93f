/*
 * Builds and tears down the dental treatment menus that replace a tab's content in the button
 * area. activateMenu records which tab is showing, builds a ProgressMenuView through
 * createMenuPanel and swaps the menu panel into that tab. It either leaves the menu open or runs
 * it at once and closes it again. The close action, deactivateMenu and deactivateAllMenus undo the
 * swap, restore or release the frozen tooth selection, and reset tooth highlighting. Each opened
 * view keeps a fixed slot in the shared static list m_TreeViews, and listeners reach their view
 * through that slot index.
 */
package sytavio.ui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ConcurrentModificationException;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.uikit.PanelFactory;

import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.txplan.TreatmentPlanPanel;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

import sellemex.iclient.IImageSelectionListener;
import sellemex.types.CImage;

public class MenuPanel extends JPanel {
	private static final String BUTTONS = "BUTTONS";
	private static final String MENUS = "MENUS";
	private CardLayout m_CardLayout;
	private ProgressMenuView m_TreeView;
	/**
	 * One slot per menu opened since construction; a closed menu's slot is set to null rather than
	 * removed, so indices captured by listeners and close actions stay valid.
	 */
	private volatile static LinkedList<ProgressMenuView> m_TreeViews;
	private DentalRecord m_DR;
	private JLabel m_CurrentMenuLabel;
	private NoteTypeType m_NoteType;
	private LinkedList m_Listeners = new LinkedList();
	private JPanel m_ButtonContainerPanel;

	private static JPanel m_Menus;
	/**
	 * Snapshot of the tab that the newest menu displaced: its pane, index, title and original
	 * component, used to put that component back on close.
	 */
	private JComponent m_OldPanel;
	private JTabbedPane m_OldTab;
	private int m_OldIndex;
	private String m_OldTitle;
	private JButton m_DoneButton;
	private boolean m_MenuOpen = false;
	/**
	 * Index in m_TreeViews of the most recently created view, which anonymous listeners copy at
	 * creation time.
	 */
	private static int m_Last; // index
	private static String m_Title;
	private JScrollPane m_MenuScroll;
	private PerioButtonsPanel m_PerioButtonsPanel;

	private JPanel m_TopPanel = null;

	/**
	 * only set once a perio menu has been opened
	 */
	public PerioButtonsPanel getPerioButtonsPanel() {
		return m_PerioButtonsPanel;
	}

	public JButton getCloseButton() {
		return m_DoneButton;
	}

	public void setTopPanelVisible(boolean visible) {
		if (m_TopPanel != null) {
			m_TopPanel.setVisible(visible);
		}
	}

	/**
	 * Know if a Menu is already opened
	 */
	public boolean isMenuOpen() {
		return m_MenuOpen;
	}

	public NoteTypeType getNoteType() {
		return m_NoteType;
	}

	public void setNoteType(NoteTypeType type) {
		m_NoteType = type;
	}

	public void addChangeListener(ChangeListener cl) {
		m_Listeners.add(cl);
	}

	/**
	 * A fresh ChangeEvent with this panel as source is sent to each listener registered through
	 * addChangeListener, in registration order.
	 */
	private void broadcastChange() {
		ListIterator i = m_Listeners.listIterator();
		while (i.hasNext()) {
			((ChangeListener) i.next()).stateChanged(new ChangeEvent(this));
		}

	}

	public MenuPanel(DentalRecord dr, Container buttons) {
		m_ButtonContainerPanel = (JPanel) buttons;
		m_DR = dr;
		// The list is replaced on every construction, so slots from views created earlier are
		// dropped for every instance.
		m_TreeViews = new LinkedList<ProgressMenuView>();
		setAlignmentY(Component.TOP_ALIGNMENT);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		m_CardLayout = new CardLayout();
		setLayout(m_CardLayout);
		// The button container is the only card added here; menus are shown by swapping them into
		// its tab pane.
		add(buttons, BUTTONS);
		if (m_DR.getDRImaginServices() != null) {
			m_DR.getDRImaginServices().addImageSelectionListener(new IImageSelectionListener() {

				@Override
				public void selectionChanged(LinkedList<CImage> lst) {
					m_DR.setImageSelection(lst);
				}
			});
		}
	}

	/**
	 * Lays out a title row with the done button above a scrolling ProgressMenuView, adds that view
	 * to m_TreeViews and sizes the panel from the button container.
	 */
	private ProgressMenuView createMenuPanel(final JPanel menus, String title, final JButton doneBtn, final boolean inPlanTab,
			boolean highLevel, boolean inScheduling) {
		menus.setLayout(new BoxLayout(menus, BoxLayout.Y_AXIS));
		menus.add(Box.createVerticalStrut(3));

		m_TopPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel topRow = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_TopPanel.add(topRow);

		m_TopPanel.add(Box.createVerticalStrut(3));

		final ProgressMenuView tv = new ProgressMenuView(m_DR, inPlanTab, highLevel, inScheduling);
		// The size before adding equals the new view's index, e.g. with two earlier slots the view
		// lands at index 2.
		m_Last = m_TreeViews.size();
		m_TreeViews.add(tv);
		m_MenuScroll = new JScrollPane(tv);
		m_Title = title;
		m_MenuScroll.getVerticalScrollBar().setUnitIncrement(18);
		m_MenuScroll.getViewport().addChangeListener(new ChangeListener() {
			// The slot index is copied now because m_Last changes when the next menu opens.
			final int no = m_Last;

			/**
			 * to notify registered Menu views about the current scroll position
			 */
			public void stateChanged(ChangeEvent e) {
				int scrly = m_MenuScroll.getViewport().getViewPosition().y;
				// The slot is null once the menu has been closed, so scroll events after closing
				// are ignored.
				if (m_TreeViews.get(no) != null) {
					m_TreeViews.get(no).setScrollOffset(scrly);
				}
			}

		});
		// refresh the menu's enabled state whenever the selection changes
		m_DR.getModel().getSelection().addListener(new SelectionListener() {
			// The index and title are copied now, as later menus overwrite m_Last and m_Title.
			final int no = m_Last;
			final String ti = m_Title;

			@Override
			public void selectionChanged(Selection s) {
				if (m_TreeViews.get(no) != null)
					m_TreeViews.get(no).updateEnableStatus(m_DR);
			}
		});
		if (m_DR.getDRImaginServices() != null) {
			m_DR.getDRImaginServices().addImageSelectionListener(new IImageSelectionListener() {
				final int no = m_Last;

				@Override
				public void selectionChanged(LinkedList<CImage> lst) {
					m_DR.setImageSelection(lst);
					if (m_TreeViews.get(no) != null)
						m_TreeViews.get(no).updateEnableStatus(m_DR);
				}
			});
		}

		JLabel titleLabel = new JLabel(title);
		topRow.add(titleLabel);
		topRow.add(Box.createHorizontalGlue());
		topRow.add(doneBtn);
		topRow.add(Box.createHorizontalStrut(1));
		JPanel all = new JPanel();
		all.setLayout(new BorderLayout());
		all.add(m_TopPanel, BorderLayout.NORTH);
		all.add(m_MenuScroll, BorderLayout.CENTER);
		menus.add(all);
		// With a 300x500 container and a 30-pixel title row, width becomes 300-14=286 and height
		// 500-(30-14)=484.
		Dimension dim = new Dimension(m_ButtonContainerPanel.getPreferredSize());
		dim.width -= 2 * 7;
		dim.height -= topRow.getPreferredSize().height - 2 * 7;
		menus.setPreferredSize(dim);
		menus.setMaximumSize(dim);
		menus.setMinimumSize(dim);
		menus.revalidate();
		Dimension d = doneBtn.getPreferredSize();
		// The label takes the row width left over after the done button and one pixel, e.g.
		// 286-100-1=185 for a 100-pixel button.
		d.width = dim.width - d.width - 1;
		titleLabel.setMaximumSize(d);
		titleLabel.setPreferredSize(d);
		titleLabel.setMinimumSize(d);
		// The tooltip shows the full title when the fixed label width cuts it off.
		titleLabel.setToolTipText(title);

		return tv;
	}

	/**
	 * Toggles the viewport between the fixed small height and the height it had on the first call.
	 */
	public void setPrefHeightForScrollArea(boolean toSmallMode) {
		JViewport view = m_MenuScroll.getViewport();
		// The normal height is captured only once, so later switches back to normal mode restore
		// that first height.
		if (m_ScrollNormalHeight < 0)
			m_ScrollNormalHeight = view.getPreferredSize().height;
		int height = toSmallMode ? m_ScrollSmallHeight : m_ScrollNormalHeight;
		Dimension newDim = new Dimension(view.getPreferredSize().width, height);
		view.setPreferredSize(newDim);
		view.setMaximumSize(newDim);
	}

	/**
	 * -1 marks that the normal height has not been captured yet.
	 */
	private int m_ScrollNormalHeight = -1;
	private int m_ScrollSmallHeight = 200;

	public JComponent getMenuScroll() {
		return m_MenuScroll;
	}

	private void showButtons(final JPanel menus, final int OldIndex, final JTabbedPane OldTab, final String OldTitle,
			final JComponent OldPanel) {
		// The return makes the restore idempotent: if the menu panel is no longer in the tab, it
		// was already swapped back.
		if (OldTab.indexOfComponent(menus) < 0) {
			return;
		}
		OldTab.remove(menus);
		// The original component goes back under its old title at its old index, and that tab is
		// selected again.
		OldTab.add(OldPanel, OldTitle, OldIndex);
		OldTab.setBackground(LAFConstants.TAB_BLUE);
		OldTab.setSelectedIndex(OldIndex);
	}

	private void showMenus(final JPanel menus, final int OldIndex, final JTabbedPane OldTab, final String OldTitle,
			final JComponent OldPanel) {
		// The menu panel takes the original component's index and title, so the tab keeps its
		// place in the pane.
		OldTab.remove(OldPanel);
		OldTab.add(menus, OldTitle, OldIndex);
		OldTab.setBackground(LAFConstants.TAB_BLUE);
		OldTab.setSelectedIndex(OldIndex);
	}

	/**
	 * Deactivates all open Menus
	 */
	public void deactivateAllMenus() {
		if (m_TreeViews == null || m_TreeViews.size() < 1)
			return;
		boolean retry = false;
		int retrycount = 0;
		// Each close action calls deactivateMenu, which removes and re-inserts a list slot while
		// this loop iterates; the resulting ConcurrentModificationException restarts the pass
		// after 100 ms, up to 10 passes, and slots already nulled are skipped.
		do {
			try {
				retry = false;
				for (final ProgressMenuView tv : m_TreeViews) {
					if (tv != null)
						tv.getCloseAction().actionPerformed(new ActionEvent(tv, 0, null));
				}
			} catch (ConcurrentModificationException e) {
				try {
					Thread.sleep(100);
				} catch (Exception ee) {
				}
				retry = true;
			}
			retrycount++;
		} while (retry && retrycount < 10);
		// we always reset all teeth
		m_DR.setSelectionRestrictionItem(null);
		m_DR.setSelectionRestrictionItem(null);
		// Walks every tooth site from FIRST up to END, hiding soft tissue and root surfaces; in
		// highlight modes 1 and 4 it also clears illumination on each area.
		for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			m_DR.getModel().setShowSoftTissue(i, false);
			m_DR.getModel().setShowRootSurfaces(i, false);
			if ((m_DR.m_HighlightMode == 1 || m_DR.m_HighlightMode == 4)) {
				m_DR.getModel().getTooth(i).setIlluminated(false);
				m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
				m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
				m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
				m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
			}

		}
	}

	public void deactivateMenu(ProgressMenuView tv) {
		// The four abutment and pontic button types never froze the selection in activateMenu, so
		// they restore the initial selection instead of unfreezing it.
		if (tv.getButtonType() != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON
				&& tv.getButtonType() != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON
				&& tv.getButtonType() != SpecialButtonType.PONTIC_ADHESIVE_BUTTON
				&& tv.getButtonType() != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON) {
			/*
			 * restore the initial selection after it got frozen at menu opening
			 */
			m_DR.getModel().unfreezeInitialSelection();
		} else {
			m_DR.getModel().restoreInitialSelection(true);
		}

		// replay the notes so provisional progress notes leave the note panel
		if (tv.getFocusedMenu() != null && tv.getFocusedMenu().m_Provisional != null) {
			m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
		}
		// Clearing the view's current menu before its slot is emptied; the slot is nulled in place
		// so other captured indices keep pointing at their own views.
		tv.setCurrentMenu(0, 0, null);
		int i = m_TreeViews.indexOf(tv);
		m_TreeViews.remove(i);
		m_TreeViews.add(i, null);
		m_MenuOpen = false;
	}

	/**
	 * instantiates and returns a MenuView which has been opened
	 */
	public ProgressMenuView activateMenu(NoteTypeType noteType, SpecialButtonType buttonType, int prefixid, int prefixid2,
			DentalMenuItem effectiveRootItem, int planID, boolean inPlanTab, boolean highLevel, boolean progressmenu,
			boolean inScheduling, boolean setupDetailing) {
		m_MenuOpen = true;
		m_OldPanel = null;
		m_OldTab = null;
		// Every JTabbedPane among the container's children records its selected tab, so when there
		// are several, the last one scanned is the one the menu replaces.
		final Component[] l = m_ButtonContainerPanel.getComponents();
		for (Component co : l) {
			if (co instanceof JTabbedPane) {
				JTabbedPane t = (JTabbedPane) co;
				Component coco = t.getSelectedComponent();
				if (coco == null || coco instanceof JTabbedPane) {
					m_OldTab = t;
					m_OldIndex = t.getSelectedIndex();
					m_OldTitle = t.getTitleAt(m_OldIndex);
					m_OldPanel = (JComponent) t.getSelectedComponent();
				} else {
					if (co instanceof JTabbedPane) {
						m_OldTab = t;
						m_OldIndex = t.getSelectedIndex();
						m_OldTitle = t.getTitleAt(m_OldIndex);
						m_OldPanel = (JComponent) t.getSelectedComponent();
					}
				}
			}
		}

		JPanel menus = new JPanel();

		JButton doneButton = new JButton("CLOSE MENU");
		m_NoteType = noteType;
		/*
		 * initial selection is frozen during menu building
		 */
		if (buttonType != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON
				&& buttonType != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON
				&& buttonType != SpecialButtonType.PONTIC_ADHESIVE_BUTTON
				&& buttonType != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON) {
			// The frozen selection is released in deactivateMenu or, further down, when the target
			// has no tooth site.
			m_DR.getModel().freezeInitialSelection();
		}

		String title = "";
		String range = "";
		if (effectiveRootItem != null) {
			title = effectiveRootItem.getDescription();
			/*
			 * without any tooth site the initial selection is released again
			 */
			PlainSelection plainSel = (PlainSelection) m_DR.getModel().getCurrentSelection().clone();
			plainSel = plainSel.adjustSelection(effectiveRootItem.getTarget());
			boolean hassite = false;
			for (SelectionEntry se : plainSel) {
				if (se.getToothSite() != ToothSiteType.NONE) {
					hassite = true;
					break;
				}
			}
			// Without any tooth site the selection is neither frozen nor kept as the initial one.
			if (!hassite) {
				m_DR.getModel().unfreezeInitialSelection();
				m_DR.getModel().setAdditionSelectionMode(false);
			} else {
				// store that module-based selection BEFORE it's getting set
				if (buttonType != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON
						&& buttonType != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON
						&& buttonType != SpecialButtonType.PONTIC_ADHESIVE_BUTTON
						&& buttonType != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON) {
					m_DR.getModel().setInitialSelection(plainSel);
				}
			}
			m_DR.getModel().setSelection(plainSel);
			range = plainSel.asString();
		}

		// The perio update root menu gets the perio buttons panel and the perio close steps.
		boolean IsPerio = effectiveRootItem != null ? effectiveRootItem.getID() == MenuRoot.PERIO_UPDATE_MENU_ID : false;

		// The range string from the adjusted selection is merged into the root description, and
		// tags are stripped for the plain label.
		title = StrTools.stripTags(ADentalNote.plugInTootRange(title, range));
		final ProgressMenuView progMenuView = createMenuPanel(menus, title, doneButton, inPlanTab, highLevel, inScheduling);
		progMenuView.setButtonType(buttonType);
		m_Menus = menus;

		// The fields below snapshot this menu's tab state, slot index and panel, so opening
		// another menu later cannot redirect this close action.
		final ActionListener doneAction = new ActionListener() {

			private int OldIndex = m_OldIndex;
			private JTabbedPane OldTab = m_OldTab;
			private String OldTitle = m_OldTitle;
			private JComponent OldPanel = m_OldPanel;

			private int no = m_Last;
			private JPanel m = m_Menus;

			public void actionPerformed(ActionEvent e) {
				if (IsPerio) {
					doPerioAction();
				}
				showButtons(m, OldIndex, OldTab, OldTitle, OldPanel);

				// When a view fires its own close action it is the event source and is closed
				// directly; the done button instead closes the view in the captured slot, unless
				// that slot is already null.
				if (e.getSource() instanceof ProgressMenuView) {
					ProgressMenuView pmv = (ProgressMenuView) e.getSource();
					if (m_TreeViews.contains(pmv)) {
						deactivateMenu(pmv);
					}
				} else if (m_TreeViews.get(no) != null) {
					deactivateMenu(m_TreeViews.get(no));
				}

				TreatmentPlanPanel tpPanel = m_DR.getTreatmentPlanPanel2();
				if (tpPanel != null) {
					// Clears the treatment plan panel's pending what-where treatment when the menu
					// closes.
					tpPanel.m_WhatWhereTreatment = null; // deactivate
				}
				if (m_DR.getModel().isInWhatWhereMode()) {
					doWhatWhereAction();
				}
				m_DR.setSelectionRestrictionItem(null);
				m_DR.setSelectionRestrictionItem(null);
				for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
					m_DR.getModel().setShowSoftTissue(i, false);
					m_DR.getModel().setShowRootSurfaces(i, false);
					if ((m_DR.m_HighlightMode == 1 || m_DR.m_HighlightMode == 4)) {
						m_DR.getModel().getTooth(i).setIlluminated(false);
						m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.CROWN);
						m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT);
						m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.ROOT_SURFACE);
						m_DR.getModel().getTooth(i).setIlluminated(false, AreaType.SOFT_TISSUE);
					}
				}
			}

		};
		doneButton.addActionListener(doneAction);
		m_DoneButton = doneButton;
		progMenuView.setCloseAction(doneAction);
		progMenuView.setCurrentMenu(prefixid, prefixid2, effectiveRootItem);
		if (IsPerio) {
			createAndAddPerioButtonsPanel(menus);
		}
		showMenus(menus, m_OldIndex, m_OldTab, m_OldTitle, m_OldPanel);
		// The menu stays open when it has a root item and either sits outside the plan tab or has
		// children; otherwise it is treated as empty.
		if (progMenuView.getTreeTopItem() != null
				&& (!inPlanTab || (!progMenuView.getTreeTopItem().getChildren().isEmpty()))) {
			if (effectiveRootItem != null) {
				if (progressmenu && !inPlanTab) {

					MenuViewItem root = progMenuView.getTreeTopItem();
					// Progress menus outside the plan tab produce a dental note for the root right
					// away, using the current selection.
					root.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), 0, 0, false, false);
				}
				// Auto-execution applies when the item always auto-executes, or high-level and not
				// scheduling with the HTx flag, or in plan tab, low-level and not scheduling with
				// the LTx flag.
				boolean autoexecute = false;
				if (effectiveRootItem.isAutoExecute()) {
					autoexecute = true;
				} else {
					if (highLevel) {
						if (effectiveRootItem.isAutoExecuteHTx()) {
							if (!inScheduling) {
								autoexecute = true;
							}
						}
					}
					if (inPlanTab)
						if (effectiveRootItem.isAutoExecuteLTx()) {
							if (!highLevel)
								if (!inScheduling)
									autoexecute = true;
						}
				}
				if (autoexecute) {
					MenuViewItem root = progMenuView.getTreeTopItem();
					// The root is clicked once and the menu is closed at once, so the user never
					// works inside it.
					root.itemClicked(progMenuView, -1, -1);
					showButtons(menus, m_OldIndex, m_OldTab, m_OldTitle, m_OldPanel);
					deactivateMenu(progMenuView); // also reset selection (i.e.
					// restore initial selection)
				}

			}
			return progMenuView;
		} else {
			// An empty plan-tab menu still runs its root once unless detailing is being set up.
			if (progMenuView.getTreeTopItem() != null
					&& progMenuView.getTreeTopItem().getChildren() != null && inPlanTab
					&& progMenuView.getTreeTopItem().getChildren().isEmpty() && !setupDetailing) {
				MenuViewItem root = progMenuView.getTreeTopItem();
				root.itemClicked(progMenuView, -1, -1);
			}

			System.out.println("MenuPanel:createMenuPanel:empty menu panel:" + title);
			// Empty menus are swapped back and closed straight away, though the built view is
			// still returned.
			showButtons(menus, m_OldIndex, m_OldTab, m_OldTitle, m_OldPanel);
			deactivateMenu(progMenuView);
		}
		return progMenuView;

	}

	/**
	 * Leaves perio editing and delta modes, clears the active perio entry, then commits
	 * measurements in one of two ways.
	 */
	private void doPerioAction() {
		m_DR.getModel().setPerioEditMode(false);
		m_DR.getModel().setPerioDeltaMode(false);
		m_DR.getModel().setActivePerioEntry(ToothSiteType.NONE, null);
		if (PerioButtonsPanel.m_StartButtons) {
			// In start-buttons mode the model's measurements are replaced only when they are
			// marked dirty; otherwise the perio panel closes and commits itself.
			if (PerioButtonsPanel.m_MeasurementsDirty) {
				LinkedList<ADentalNote> latestPerios = PerioButtonsPanel.getLatestPerioMeasurements();
				m_DR.getModel().setPerioMeasurements(latestPerios);
			}
		} else {
			m_DR.getMenuPanel().getPerioButtonsPanel().closeAndCommit();
		}
	}

	/**
	 * A pending provisional what-where note is marked for insert, written to the notes manager and
	 * database, then dropped before the mode is switched off.
	 */
	private void doWhatWhereAction() {
		MenuViewItem mvic = m_DR.getModel().getCurrentMenuViewItem();
		if (mvic != null && mvic.m_ProvisionalWW != null) {
			System.out.println("CLOSE ACTION:Writing:" + mvic.m_ProvisionalWW.getSelection().asString());
			mvic.m_ProvisionalWW.setDirty(ADentalNote.Dirty.INSERT);
			mvic.m_ProvisionalWW.updateSelectionAttributes();
			m_DR.getDentalNotesMgr().addNote(mvic.m_ProvisionalWW);
			m_DR.getDentalNotesMgr().updateDatabase();
			mvic.m_ProvisionalWW = null;
		}
		m_DR.getModel().setCurrentMenuViewItem(null);

		m_DR.getModel().setWhatWhereMode(false);
	}

	/**
	 * Puts the perio buttons panel where the menu scroll pane was, at the same child index,
	 * checking the menu panel's children and their children.
	 */
	private void createAndAddPerioButtonsPanel(JPanel menus) {
		PerioButtonsPanel pbp = new PerioButtonsPanel(m_DR);
		m_PerioButtonsPanel = pbp;
		m_PerioButtonsPanel.hideDone();
		int chc = menus.getComponentCount();
		for (int i = 0; i < chc; i++) {
			Component c = menus.getComponent(i);
			// The scroll pane sits inside the BorderLayout panel built in createMenuPanel, so it
			// is found at the second level.
			if (c.equals(m_MenuScroll)) {
				menus.remove(i);
				menus.add(pbp, i);
			} else if (c instanceof Container) {
				Container cc = (Container) c;
				int ccc = cc.getComponentCount();
				for (int j = 0; j < ccc; j++) {
					Component cccc = cc.getComponent(j);
					if (cccc.equals(m_MenuScroll)) {
						cc.remove(j);
						cc.add(pbp, j);
					}
				}
			}
		}
	}

}
