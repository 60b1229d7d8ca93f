/*
 * Shows the record's non-graphical findings as a tree inside a one-tab pane, with free-text status
 * notes listed after them. compileNonGraphicStatus reads the mouth model's global and per-site
 * custom conditions. It merges site findings that share a descriptor and attribute values, builds
 * each row's HTML text and sorts the rows. It then rebuilds the tree under semicolon-separated
 * category paths and highlights rows with priority below 1000 in yellow. Size changes and
 * addedLastNote start a rebuild, and expansion state is carried over by node text. Selecting a
 * leaf selects notes in the case history panel, and expandNoteNode reveals the nodes that belong
 * to a given note.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ClinicalConditionCategory;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.ClinicalConditionRoot;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.CustomCondition;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

/**
 * m_DR is static, so the most recently constructed pane's record is the one that every instance
 * and the static helpers getParentText and findParent use.
 */
public class StatusTextPane extends JTabbedPane implements DentalNoteListener {

	/**
	 * A category node keeps in m_NGF the item whose insertion created it. A finding leaf keeps its
	 * item and that item's attribute values. A free-text leaf keeps the note it was built from in
	 * m_Note.
	 */
	class NoteNode extends DefaultMutableTreeNode {
		public ADentalNote m_Note;
		public LinkedList<AttributeValue> m_Attr;
		public NonGraphicalStatusItem m_NGF;

		public NoteNode(Object userObject) {
			super(userObject);
		}

		public NoteNode(Object userObject, boolean allowsChildren) {
			super(userObject, allowsChildren);
		}

	}

	private JTextPane m_TextPane;
	private JTree m_TextTree;
	private DefaultTreeModel m_TreeModel;
	private NoteNode m_TreeRoot;

	private Dimension m_OldSize;

	public static boolean m_HasAlertTab = false;
	public static boolean m_HasChiefConcernTab = false;

	public AlertTab m_AlertTab;

	public ChiefConcernTab m_ChiefConcernTab;

	/**
	 * Formatted descriptions collected by addNote; they appear in the tree only at the next
	 * rebuild and stay until clearNotes.
	 */
	private LinkedList<String> m_TextNotes = new LinkedList<String>();

	private LinkedList<NonGraphicalStatusItem> collection = new LinkedList<NonGraphicalStatusItem>();

	/**
	 * Keyed by the same formatted string as m_TextNotes so a tree node can find its note again; a
	 * second note with identical text replaces the first in this map.
	 */
	private Hashtable<String, ADentalNote> m_StatusToDentalNotes = new Hashtable<String, ADentalNote>();

	private static DentalRecord m_DR;

	private JScrollPane m_Scroll;

	/**
	 * HTML of every finding row joined by <br>, reset at the start of each rebuild.
	 */
	private String m_NonGraphicStatus = "";

	/**
	 * Shown instead of the default leaf icon on rows whose tooth number was suppressed because the
	 * row above covers the same tooth.
	 */
	private static Icon m_EmptyLeaf = ResDR.loadIcon("i_ngf_empty_tree_leaf.png");

	/**
	 * Creates the non-graphical findings tab with its tree and context menu.
	 */
	public StatusTextPane(DentalRecord DR) {

		// Any exception during construction is printed to standard output and the pane is left
		// partly built.
		try {
			m_DR = DR;
			JPopupMenu jpop = new JPopupMenu();
			JMenuItem jmitem = new JMenuItem("Enter A Free Text Finding");
			JMenuItem jmitem12 = new JMenuItem("Enter A Consultation");

			// Opens the input dialog for the free-text menu item and generates a note on the
			// model's current selection only when the dialog returns true.
			ActionListener enterText = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.FREE_TEXT_MENU_ID);
						MenuViewItem mvi = new MenuViewItem(m_DR, "", dmi);
						if (InputDialog.getInput(m_DR, StatusTextPane.this, mvi, -1, -1, false)) {
							mvi.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), 0, 0, false, false);
						}
					} catch (Exception ee) {
						System.out.println("StatusTextPane:Free Text:" + ee);
						for (StackTraceElement ste : ee.getStackTrace()) {
							System.out.println(ste);
						}
					}

				}

			};

			// The consultation is tied to the ID of the first note selected in the case history
			// panel, or to 0 when nothing is selected.
			ActionListener enterConsult = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						LinkedList<ADentalNote> lst = m_DR.getCaseHistoryPanel().getSelectedNotes(true);
						int noteref = 0;
						if ((lst != null) && (!lst.isEmpty())) {
							noteref = lst.getFirst().getNoteID();
						}

						CaseHistoryPanel.addConsult(noteref, StatusTextPane.this, false);
					} catch (Exception ee) {
						System.out.println("StatusTextPane:Consult:" + ee);
						for (StackTraceElement ste : ee.getStackTrace()) {
							System.out.println(ste);
						}
					}
				}

			};

			jmitem.addActionListener(enterText);

			jmitem12.addActionListener(enterConsult);

			jpop.add(jmitem);
			jpop.add(jmitem12);

			JPopupMenu jpop2 = new JPopupMenu();
			JMenuItem jmitem2 = new JMenuItem("Enter A Free Text Finding");
			JMenuItem jmitem22 = new JMenuItem("Enter A Consultation");

			jmitem2.addActionListener(enterText);

			jmitem22.addActionListener(enterConsult);

			jpop2.add(jmitem2);
			jpop2.add(jmitem22);

			// jpop serves both as the tab's context menu through this client property and as the
			// tree's right-click menu below.
			this.putClientProperty("ROMEXIS_TABBEDPANE_CONTEXTMENU", jpop);

			// Both listeners below compare the current size against this value and store the new
			// size after each rebuild.
			m_OldSize = new Dimension(getPreferredSize());

			// Any property change rebuilds the tree, but only once the pane has a nonzero width
			// and height, so no rebuild runs before layout has given it a size.
			addPropertyChangeListener(new PropertyChangeListener() {

				public void propertyChange(PropertyChangeEvent e) {
					Dimension csize = StatusTextPane.this.getSize();
					if ((csize != m_OldSize) && (csize.height != 0) && (csize.width != 0)) {
						compileNonGraphicStatus();
						m_OldSize = csize;
					}

				}
			});

			// Hide, show, move and resize all go through resize(), so row wrapping is recomputed
			// against the pane's current width.
			addComponentListener(new ComponentListener() {

				public void componentHidden(ComponentEvent e) {
					resize();

				}

				public void componentShown(ComponentEvent e) {
					resize();

				}

				public void componentMoved(ComponentEvent e) {
					resize();

				}

				public void componentResized(ComponentEvent e) {
					resize();
				}

				private void resize() {
					Dimension csize = StatusTextPane.this.getSize();
					if (csize != m_OldSize) {
						compileNonGraphicStatus();
						m_OldSize = csize;
					}

				}

			});

			// Placeholder root and model; compileNonGraphicStatus replaces both on every rebuild.
			m_TreeRoot = new NoteNode("Root");
			m_TreeModel = new DefaultTreeModel(m_TreeRoot);

			m_TextTree = new JTree(m_TreeModel);

			// With the root hidden and no root handles, the top-level category nodes form the
			// first visible rows.
			m_TextTree.setRootVisible(false);
			m_TextTree.setShowsRootHandles(false);

			m_Scroll = new JScrollPane(m_TextTree);
			// Horizontal scrolling is off because the cell renderer wraps each row's text to the
			// viewport width instead.
			m_Scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			// The popup is checked on both press and release because which event counts as the
			// popup trigger depends on the platform.
			MouseListener ml = new MouseAdapter() {
				private void maybeShowPopup(MouseEvent e) {
					if (e.isPopupTrigger()) {
						jpop.show(m_TextTree, e.getX(), e.getY());
					}
				}

				public void mousePressed(MouseEvent e) {
					maybeShowPopup(e);
				}

				public void mouseReleased(MouseEvent e) {
					maybeShowPopup(e);
				}
			};
			m_TextTree.addMouseListener(ml);

			setBackground(LAFConstants.TAB_BLUE);
			addTab(ResDR.L_NON_GRAPHICAL_FINDINGS, m_Scroll);
			// Index 0 is the findings tab just added, the only tab this constructor creates.
			setBackgroundAt(0, LAFConstants.TAB_BLUE);

			int h = 50;

			setAlignmentY(Component.TOP_ALIGNMENT);
		} catch (Exception ee) {
			System.out.println("StatusTextPane:init:" + ee);
			for (StackTraceElement ste : ee.getStackTrace()) {
				System.out.println(ste);
			}
		}
	}

	/**
	 * Only notes whose menu path ends in a status-text menu item are kept. The stored text is the
	 * note's formatted description, which becomes visible at the next rebuild.
	 */
	public void addNote(ADentalNote note) {
		DentalMenuItem menu = note.getMenuPath().getFinalNode(m_DR.getClinicalContent());
		if ((menu != null) && (menu.isStatusText())) {
			String s = new String(note.getFormattedDescription(menu.getDescription(), true));
			m_TextNotes.add(s);
			m_StatusToDentalNotes.put(s, note);
		}
	}

	/**
	 * One finding row: a descriptor, one or more conditions, and a selection that grows as the
	 * same finding is found on further sites. m_Text is the display text with attributes and tooth
	 * range filled in, and m_CText is the raw template used as the last sort key.
	 */
	public static class NonGraphicalStatusItem implements java.lang.Comparable<NonGraphicalStatusItem> {

		public String m_Text;
		public String m_CText;
		private ClinicalConditionDesc m_Descriptor;
		private LinkedList<CustomCondition> m_Conditions;
		private PlainSelection m_Selection;

		private ToothSiteType m_Site;

		public String getText() {
			return m_Text;
		}

		public ClinicalConditionDesc getDescriptor() {
			return m_Descriptor;
		}

		public LinkedList<CustomCondition> getConditions() {
			return m_Conditions;
		}

		public PlainSelection getSelection() {
			return m_Selection;
		}

		/**
		 * Comparison goes by category order first; within one category by last non-NONE tooth
		 * site, then priority, then tag-stripped m_CText.
		 */
		public int compareTo(NonGraphicalStatusItem cmp) {
			// Example: category orders 2 and 5 give -3, so this item sorts first regardless of
			// site or priority.
			if (cmp.getDescriptor().getCategory() != getDescriptor().getCategory()) {
				return getDescriptor().getCategory().getOrder() - cmp.getDescriptor().getCategory().getOrder();
			}

			// now we are in the same category

			if ((m_Selection != null) && (cmp.m_Selection != null)) {
				// The loop keeps the last non-NONE site, so for an item merged over several sites
				// the entry added last decides.
				ToothSiteType tst1 = ToothSiteType.NONE;
				for (SelectionEntry se : m_Selection) {
					if (se.getToothSite() != ToothSiteType.NONE) {
						tst1 = se.getToothSite();
					}
				}

				ToothSiteType tst2 = ToothSiteType.NONE;
				for (SelectionEntry se : cmp.m_Selection) {
					if (se.getToothSite() != ToothSiteType.NONE) {
						tst2 = se.getToothSite();
					}
				}
				// Site decides only when at least one side has a site and the two differ; two
				// site-less items fall through to priority. With intValue 3 and 7 the result is
				// -4.
				if (((tst1 != ToothSiteType.NONE) || (tst2 != ToothSiteType.NONE)) && (tst1 != tst2)) {
					return tst1.intValue() - tst2.intValue();
				}
			}

			// A lower priority value sorts first; the same values below 1000 are highlighted by
			// compileNonGraphicStatus.
			if (getDescriptor().getPriority() != cmp.getDescriptor().getPriority()) {
				return getDescriptor().getPriority() - cmp.getDescriptor().getPriority();
			}

			String t1 = m_CText;
			String t2 = cmp.m_CText;

			// Tags are stripped so markup does not affect alphabetical order; m_CText must already
			// be set, which compileNonGraphicStatus does before sorting.
			t1 = StrTools.stripTags(t1);
			t2 = StrTools.stripTags(t2);

			return t1.compareTo(t2);
		}

		/**
		 * Item without a site: empty selection and site NONE.
		 */
		public NonGraphicalStatusItem(ClinicalConditionDesc descriptor, CustomCondition condition) {
			LinkedList<CustomCondition> conditions = new LinkedList<CustomCondition>();
			conditions.add(condition);
			m_Conditions = conditions;
			m_Descriptor = descriptor;
			m_Selection = new PlainSelection();
			m_Site = ToothSiteType.NONE;
		}

		public NonGraphicalStatusItem(ClinicalConditionDesc descriptor, LinkedList<CustomCondition> conditions) {
			this(descriptor, conditions, null);
		}

		/**
		 * m_Site is fixed here from the first entry and does not change when addSelectionEntry
		 * adds further sites.
		 */
		public NonGraphicalStatusItem(ClinicalConditionDesc descriptor, CustomCondition condition, SelectionEntry se) {
			LinkedList<CustomCondition> conditions = new LinkedList<CustomCondition>();
			conditions.add(condition);
			m_Conditions = conditions;
			m_Descriptor = descriptor;
			m_Selection = new PlainSelection();
			if (se != null) {
				addSelectionEntry(se);
				m_Site = se.getToothSite();
			} else {
				m_Site = ToothSiteType.NONE;
			}
		}

		public NonGraphicalStatusItem(ClinicalConditionDesc descriptor, LinkedList<CustomCondition> conditions,
																	SelectionEntry se) {
			m_Conditions = conditions;
			m_Descriptor = descriptor;
			m_Selection = new PlainSelection();
			if (se != null) {
				addSelectionEntry(se);
				m_Site = se.getToothSite();
			} else {
				m_Site = ToothSiteType.NONE;
			}
		}

		/**
		 * Copies each area of the entry into this item's selection with the entry's primary flag
		 * and tooth site; an entry with no areas adds nothing.
		 */
		public void addSelectionEntry(SelectionEntry se) {
			Iterator j = se.getAreas().iterator();
			while (j.hasNext()) {
				AreaType area = (AreaType) j.next();
				m_Selection.add(se.isPrimary(), se.getToothSite(), area);
			}
		}

		/**
		 * Concatenates the attribute values of all conditions in list order; the result feeds text
		 * substitution, the merge test and leaf selection.
		 */
		public LinkedList<AttributeValue> getAttributeValues() {
			LinkedList<AttributeValue> vals = new LinkedList<AttributeValue>();
			for (CustomCondition cc : m_Conditions) {
				vals.addAll(cc.getAttributeValues(null));
			}

			return vals;
		}

		/**
		 * The template is the category's node text when the category is both mutually exclusive
		 * and an attribute container (its parent's text if it is an attribute group), otherwise
		 * the descriptor's condition description. Returns the filled text and the raw template, in
		 * that order.
		 */
		public static String[] finalizeTexts(ClinicalConditionDesc m_Descriptor, PlainSelection m_Selection,
																					CustomCondition cc, LinkedList<AttributeValue> vals) {
			String parentText = getParentText(m_Descriptor);
			String m_Text;
			if (m_Descriptor.getCategory().isMutuallyExclusive() && m_Descriptor.getCategory().isAttributeContainer()) {
				if (!m_Descriptor.getCategory().isAttributeGroup()) {
					m_Text = m_Descriptor.getCategory().getNodeText();
				} else {
					m_Text = StatusTextPane.findParent(m_Descriptor.getCategory()).getNodeText();
				}
			} else {
				m_Text = m_Descriptor.getConditionDescription();
			}
			// Copy taken before any substitution so the sort key holds the raw template.
			String m_CText = new String(m_Text);

			m_Text = ADentalNote.plugInAttributes(m_Text, vals);
			// If no selection entry has any area, the tooth range and input text come from the
			// first condition's note, when it has one. Otherwise the range comes from this
			// selection and mucosal areas are filled too. A null selection skips tooth
			// substitution entirely.
			if (m_Selection != null) {
				boolean empty = true;
				for (SelectionEntry se : m_Selection) {
					if (se.getAreas().iterator().hasNext()) {
						empty = false;
						break;
					}
				}
				if (empty) {
					if (cc.getNote() != null) {
						String range = ADentalNote.getToothRangeString(cc.getNote().getSelection());
						m_Text = ADentalNote.plugInTootRange(m_Text, range);
						m_Text = cc.getNote().plugInInputText(m_Text);
					}
				} else {
					String range = ADentalNote.getToothRangeString(m_Selection);
					m_Text = ADentalNote.plugInTootRange(m_Text, range);
					m_Text = ADentalNote.plugInMucosalArea(m_Text, range);
				}
			}

			// The [parent] placeholder takes the text from getParentText, and plugInComma runs
			// last on the fully substituted string.
			m_Text = ADentalNote.plugin(m_Text, "[parent]", parentText);
			m_Text = ADentalNote.plugInComma(m_Text);
			return new String[]{m_Text, m_CText};
		}
	}

	/**
	 * For a mutually exclusive attribute-container category that is not an attribute group, the
	 * top-level categories are walked in order. A top-level match gives its own text, and
	 * otherwise the first top-level subtree that contains the category gives the direct parent's
	 * text. Any other category gives its own node text. The result is the empty string when the
	 * walk finds nothing.
	 */
	public static String getParentText(ClinicalConditionDesc desc) {
		String parentText = "";
		if (desc.getCategory().isMutuallyExclusive() && desc.getCategory().isAttributeContainer()
			&& !desc.getCategory().isAttributeGroup()) {
			ClinicalConditionRoot root = m_DR.getClinicalContent().getClinicalConditionRoot();
			for (ClinicalConditionCategory gry : root) {
				if (desc.getCategory().equals(gry)) {
					parentText = gry.getNodeText();
					break;
				}
				ClinicalConditionCategory parentgry = findParent(desc.getCategory(), gry);
				if (parentgry != null) {
					parentText = parentgry.getNodeText();
					break;
				}
			}
		} else {
			parentText = desc.getCategory().getNodeText();
		}
		return parentText;
	}

	/**
	 * Returns the direct parent from the first top-level subtree that contains the child; when
	 * none does, such as for a top-level category, the child itself is returned, so the result is
	 * never null here.
	 */
	public static ClinicalConditionCategory findParent(ClinicalConditionCategory child) {
		ClinicalConditionRoot root = m_DR.getClinicalContent().getClinicalConditionRoot();
		for (ClinicalConditionCategory gry : root) {
			ClinicalConditionCategory parentgry = findParent(child, gry);
			if (parentgry != null) {
				return parentgry;
			}
		}

		return child;
	}

	/**
	 * Depth-first walk that skips non-category children; returns gry when the child is a direct
	 * member, the deeper parent when found below, or null when the child is not in this subtree.
	 */
	public static ClinicalConditionCategory findParent(ClinicalConditionCategory child, ClinicalConditionCategory gry) {
		for (Object ob : gry) {
			if (ob instanceof ClinicalConditionCategory) {
				ClinicalConditionCategory ca = (ClinicalConditionCategory) ob;
				if (ca.equals(child)) {
					return gry;
				}
				ClinicalConditionCategory test = findParent(child, ca);
				if (test != null) {
					return test;
				}
			}
		}

		return null;
	}

	/**
	 * Renderer components shared by every row: created once on the first JLabel render and reused,
	 * so each call resizes and refills them for the row being painted.
	 */
	private JEditorPane m_Editor = null;
	private JPanel m_Panel = null;
	private JLabel m_EditorLabel = null;
	private JPanel m_IconPanel = null;
	private TreeSelectionListener m_SelectionListener = null;

	public void compileNonGraphicStatus() {
		m_NonGraphicStatus = "";
		Mouth mouth = m_DR.getModel();
		// This local list shadows the field of the same name; every step below works on the local
		// one.
		LinkedList<NonGraphicalStatusItem> collection = new LinkedList<NonGraphicalStatusItem>();
		ClinicalConditionRoot root = m_DR.getClinicalContent().getClinicalConditionRoot();
		Hashtable<String, CustomCondition> conditions = mouth.getCustomConditions();

		// first we collect all non graphic conditions
		for (String conditionName : conditions.keySet()) {
			// Global conditions count only when their HAS_CONDITION attribute equals TRUE and
			// their descriptor has showInNGF set; a name without a descriptor is logged and
			// skipped.
			CustomCondition condition = conditions.get(conditionName);
			if ((condition.getAttribute(AttributeType.HAS_CONDITION) != null)
				&& (condition.getAttribute(AttributeType.HAS_CONDITION).equals(Boolean.TRUE))) {
				ClinicalConditionDesc descriptor = root.getClinicalCondition(conditionName);
				if (descriptor != null) {
					NonGraphicalStatusItem ngsi = new NonGraphicalStatusItem(descriptor, condition);
					if (descriptor.showInNGF()) {
						collection.add(ngsi);
					}
				} else {
					// should not occur
					System.out.println("StatusTextPane:compileNonGraphicStatus:Clinical Condition missing:"
														 + conditionName);
				}
			}
		}

		// next we collect the site specific conditions
		Hashtable<SelectionEntry, Hashtable<String, CustomCondition>> hashes = mouth.getSiteCustomConditions();
		// Site-specific conditions pass the same HAS_CONDITION and showInNGF tests as the global
		// ones, checked separately for each selection entry.
		for (SelectionEntry se : hashes.keySet()) {
			Hashtable<String, CustomCondition> conditions1 = hashes.get(se);
			for (String conditionName : conditions1.keySet()) {
				CustomCondition condition = conditions1.get(conditionName);
				ClinicalConditionDesc descriptor = root.getClinicalCondition(conditionName);
				if ((condition.getAttribute(AttributeType.HAS_CONDITION) == Boolean.TRUE)
					&& (descriptor != null) && (descriptor.showInNGF())) {
					NonGraphicalStatusItem item = null;
					boolean addedtosel = false;
					// Every collected item with the same descriptor instance and equal attribute
					// lists receives this site's areas. For example, one finding on two teeth with
					// identical attributes becomes a single row showing both teeth.
					for (NonGraphicalStatusItem ngsi : collection) {
						item = ngsi;
						if ((ngsi.getDescriptor() == descriptor)
							&& condition.compareLists(item.getAttributeValues(), condition.getAttributeValues(null))) {
							// same finding, other tooth
							// we add the selection
							item.addSelectionEntry(se);
							addedtosel = true;
						}
					}

					// No matching item: the finding gets its own row with this entry's site.
					if (!addedtosel) {
						collection.add(new NonGraphicalStatusItem(descriptor, condition, se));
					}
				}
			}
		}

		// now we create strings
		for (NonGraphicalStatusItem item : collection) {
			// entries on primary teeth are marked as primary
			for (SelectionEntry se : item.m_Selection) {
				// Entries on teeth the model reports as primary are flagged before the texts are
				// built, so the tooth range string can reflect it.
				if ((se.getToothSite() != null) && (se.getToothSite() != ToothSiteType.NONE)
					&& (m_DR.getModel().getTooth(se.getToothSite()).isPrimary())) {
					se.setPrimary(true);
				}
			}

			// Only the first condition supplies the fallback note for tooth range and input text;
			// attribute values come from all conditions.
			String[] texts = NonGraphicalStatusItem.finalizeTexts(item.m_Descriptor, item.m_Selection,
																														item.m_Conditions.getFirst(), item.getAttributeValues());
			item.m_Text = texts[0];
			item.m_CText = texts[1];
		}

		// we sort them by category and priority order
		LinkedList<NonGraphicalStatusItem> list = collection;

		// Order follows NonGraphicalStatusItem.compareTo: category order, site, priority, then
		// stripped template text.
		Collections.sort(list);

		// remember which nodes of the old tree were expanded
		Hashtable<String, Boolean> expanded = new Hashtable<String, Boolean>();
		if (m_TreeRoot != null) {
			// Expansion state is keyed by node text, so a node keeps its state only if its text is
			// unchanged, and nodes with identical text share one entry.
			getExpandedCollapsedStatus(expanded, m_TreeRoot);
		}
		m_TreeRoot = new NoteNode("Root");
		// With asksAllowsChildren true, leaf status follows allowsChildren: category nodes show as
		// folders even when empty, and finding nodes show as leaves.
		m_TreeModel = new DefaultTreeModel(m_TreeRoot, true);
		m_TextTree.setModel(m_TreeModel);

		// cats holds every cumulative category path already inserted in this rebuild; parents maps
		// each path to its node.
		LinkedList<String> cats = new LinkedList<String>();
		Hashtable<String, NoteNode> parents = new Hashtable<String, NoteNode>();

		// now we transfer the sorted conditions to the tree
		// inserting missing categories and subcategories
		// as we go and marking them as highlighted or not

		ToothSiteType lastsite = null;
		ClinicalConditionCategory lastcat = null;

		LinkedList<String> m_Empties = new LinkedList<String>();

		for (NonGraphicalStatusItem item : list) {
			String t = item.getText();
			boolean addspaces = false;
			// Five &nbsp entities stand in for the suppressed prefix; this row is also recorded in
			// m_Empties so its leaf is drawn with the empty icon.
			if ((item.m_Site != ToothSiteType.NONE) && (item.m_Site == lastsite) && (item.m_Descriptor.getCategory() == lastcat)) {
				// the last finding is about the same tooth and in the same category
				// so we can suppress the number
				if (Character.isDigit(t.charAt(0))) {
					// remove the first two characters
					t = t.substring(2, t.length());
				}
				addspaces = true;
			}
			// Updated after the check so each item compares with the one placed just before it.
			// Example: two rows for the same site in one category, where the second text "7
			// caries" becomes "caries" and is indented.
			lastsite = item.m_Site;
			lastcat = item.m_Descriptor.getCategory();

			// Rows with priority below 1000 get a yellow background, and red also marks new
			// category nodes for this item as highlighted.
			boolean red = false;
			if (item.getDescriptor().getPriority() < 1000) {
				if (addspaces) {
					t = "<html><body>&nbsp&nbsp&nbsp&nbsp&nbsp<font bgcolor=\"yellow\">" + t + "</font>";
				} else {
					t = "<html><body><font bgcolor=\"yellow\">" + t + "</font>";
				}

				red = true;
			} else {
				if (addspaces) {
					t = "<html><body>&nbsp&nbsp&nbsp&nbsp&nbsp " + t + "</font>";
				}
			}
			// Each row is wrapped as a full HTML document so the renderer's HTML editor can lay it
			// out.
			if (!t.startsWith("<html>")) {
				t = "<html><body>" + t;
			}
			t = t + "</body></html>";

			// The stored string is the final HTML, compared exactly with the label text when
			// rendering.
			if (addspaces) {
				m_Empties.add(new String(t));
			}

			m_NonGraphicStatus += t + "<br>";

			// A path such as "A;B" creates or reuses node "A", then "A;B" under it, and the leaf
			// goes under the deepest one.
			String fcat = item.getDescriptor().getCategoryNGF();

			String[] subcats = fcat.split(";");
			String cat = "";

			NoteNode parentnode = m_TreeRoot;
			for (String subcat : subcats) {
				if (cat.length() > 0) {
					cat += ";" + subcat;
				} else {
					cat += subcat;
				}
				// A newly inserted level is highlighted if this item is urgent, or if any item
				// whose NGF category equals the full path or this prefix has priority below 1000.
				// Once red, deeper new levels for this item stay red. Reused levels keep their
				// original look.
				if (!cats.contains(cat)) {
					cats.add(cat);
					if (!red) {
						for (NonGraphicalStatusItem ii : list) {
							if ((ii.getDescriptor().getCategoryNGF().equals(fcat))
								|| (ii.getDescriptor().getCategoryNGF().equals(cat))) {
								if (ii.getDescriptor().getPriority() < 1000) {
									red = true;
									break;
								}
							}
						}
					}
					if (red) {
						String rcat = "<html><font bgcolor=\"yellow\">" + subcat + "</font></html>";
						NoteNode catnode = new NoteNode(rcat, true);
						// The category node records the item that caused its creation;
						// expandNoteNode later matches on it.
						catnode.m_NGF = item;
						m_TreeModel.insertNodeInto(catnode, parentnode, parentnode.getChildCount());
						parentnode = catnode;
					} else {
						NoteNode catnode = new NoteNode(subcat, true);
						catnode.m_NGF = item;
						m_TreeModel.insertNodeInto(catnode, parentnode, parentnode.getChildCount());
						parentnode = catnode;
					}
					parents.put(cat, parentnode);
				} else {
					parentnode = parents.get(cat);
				}
			}

			// Leaf text is the final HTML. Attribute values and the item are attached for the
			// selection listener and expandNoteNode.
			NoteNode condnode = new NoteNode(t, false);
			condnode.m_Attr = item.getAttributeValues();
			condnode.m_NGF = item;
			m_TreeModel.insertNodeInto(condnode, parentnode, parentnode.getChildCount());
			TreePath p = new TreePath(condnode.getPath());
		}
		int rows = m_TextTree.getRowCount();

		BasicTreeUI basicTreeUI = (BasicTreeUI) m_TextTree.getUI();
		// Width reserved for the vertical scrollbar, subtracted from the viewport width when
		// wrapping rows.
		int scrollw = m_Scroll.getVerticalScrollBar().getPreferredSize().width;

		final int childident =
			basicTreeUI.getRightChildIndent() + basicTreeUI.getLeftChildIndent() + m_EmptyLeaf.getIconWidth();

		// Replaces the default label with a panel holding an icon and an HTML editor sized to the
		// available width, so long findings wrap over several lines instead of scrolling sideways.
		m_TextTree.setCellRenderer(new DefaultTreeCellRenderer() {
			@Override
			public Component
			getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
																	 boolean hasFocus) {
				Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				if (c instanceof JLabel) {
					// Width budget: pane width minus scrollbar, less 40 for paths of three or more
					// nodes and 20 for each node beyond three. Example: 300 wide, scrollbar 15,
					// path count 5 gives 285 - 40 - 40 = 205.
					int maxw = m_Scroll.getSize().width - scrollw;
					TreePath tp = tree.getPathForRow(row);
					int pathcount = 0;
					if (tp != null) {
						pathcount = tp.getPathCount();
						if (tp.getPathCount() >= 3) {
							maxw -= 40;
							maxw -= (tp.getPathCount() - 3) * 20;
						}
					}
					JLabel l = (JLabel) c;
					if (m_Editor == null) {
						m_Editor = new JEditorPane("text/html", l.getText());
						// The style rule copies the Label.font family and size so wrapped rows
						// match the other labels.
						Font font = UIManager.getFont("Label.font");
						String bodyRule = "body { font-family: " + font.getFamily() + "; " + "font-size: "
							+ font.getSize() + "pt; }";

						((HTMLDocument) m_Editor.getDocument()).getStyleSheet().addRule(bodyRule);
						m_Editor.setEditable(false);
						m_Editor.setOpaque(false);
						m_Panel = new JPanel();
						m_Panel.setLayout(new BoxLayout(m_Panel, BoxLayout.X_AXIS));
						m_EditorLabel = new JLabel();
						m_EditorLabel.setOpaque(false);
						// The icon label is fixed to the leaf icon's size. The 2 px strut and the
						// glue keep the icon at the top of tall wrapped rows.
						Dimension id = new Dimension(m_EmptyLeaf.getIconWidth(), m_EmptyLeaf.getIconHeight());
						m_EditorLabel.setMinimumSize(id);
						m_EditorLabel.setPreferredSize(id);
						m_EditorLabel.setMaximumSize(id);
						m_EditorLabel.setSize(id);
						m_IconPanel = new JPanel();
						m_IconPanel.setLayout(new BoxLayout(m_IconPanel, BoxLayout.Y_AXIS));
						m_IconPanel.setOpaque(false);
						m_IconPanel.add(Box.createVerticalStrut(2));

						m_IconPanel.add(m_EditorLabel);
						m_IconPanel.add(Box.createVerticalGlue());
						Dimension id2 = new Dimension(id.width, 9999);
						m_IconPanel.setMaximumSize(id2);
						m_Panel.add(m_IconPanel);
						m_Panel.add(m_Editor);
					}

					try {
						// Parse failures are printed and the editor keeps its previous text.
						m_Editor.setText(l.getText());
					} catch (Throwable ex) {
						ex.printStackTrace(System.out);
					}

					// Two-pass sizing: with constraints cleared and the width fixed at a very
					// large height, the preferred size gives the wrapped height for that width.
					// The editor is then pinned to that height minus one.
					Dimension d = new Dimension(maxw, 9999);

					m_Editor.setMinimumSize(null);
					m_Editor.setPreferredSize(null);
					m_Editor.setMaximumSize(null);
					m_Editor.setSize(d);

					// the preferred height at the given width
					Dimension p = m_Editor.getPreferredSize();
					d = new Dimension(maxw, (int) p.getHeight() - 1);
					m_Editor.setMinimumSize(d);
					m_Editor.setPreferredSize(d);
					m_Editor.setMaximumSize(d);
					m_Editor.setSize(d);

					// now try to set panel size
					Dimension d2 = new Dimension(d);
					// Panel width adds the icon panel's current width to the text width.
					d2.width += m_IconPanel.getWidth();

					m_Panel.setMinimumSize(d2);
					m_Panel.setPreferredSize(d2);
					m_Panel.setMaximumSize(d2);
					m_Panel.setSize(d2);

					// Selection background is set by hand because the returned panel replaces the
					// default label's highlighting.
					if (sel) {
						m_Panel.setBackground(LAFConstants.TAB_BLUE);
					} else {
						m_Panel.setBackground(Color.WHITE);
					}

					// Only leaves listed in m_Empties show the empty icon; everything else shows
					// the icon the default renderer chose.
					if (leaf) {
						if (m_Empties.contains(l.getText())) {
							m_EditorLabel.setIcon(m_EmptyLeaf);
						} else {
							m_EditorLabel.setIcon(l.getIcon());
						}
					} else {
						m_EditorLabel.setIcon(l.getIcon());
					}

					return m_Panel;
				}

				return c;

			}

		});

		// now we do the text notes if there are any

		if (!m_TextNotes.isEmpty()) {
			// Free-text notes follow the findings at root level in the order they were added, each
			// linked back to its note through the text map.
			for (String t : m_TextNotes) {
				NoteNode tnode = new NoteNode(new String(t), false);
				tnode.m_Note = m_StatusToDentalNotes.get(t); // map from the processed string to the dental notes
				m_TreeModel.insertNodeInto(tnode, m_TreeRoot, m_TreeRoot.getChildCount());
				TreePath p = new TreePath(tnode.getPath());
				Rectangle r = m_TextTree.getPathBounds(p);
				m_TextTree.expandPath(p);
			}
		}

		// The selection listener of the previous rebuild is removed before the new one is added.
		if (m_SelectionListener != null) {
			m_TextTree.getSelectionModel().removeTreeSelectionListener(m_SelectionListener);
		}
		// Only leaves react. A free-text leaf selects its note in the case history panel, and a
		// finding leaf selects the notes matching its attribute values. Path count of at least 2
		// excludes the hidden root.
		m_SelectionListener = new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent tse) {
				TreePath p = tse.getPath();
				if ((p != null) && (p.getPathCount() >= 2) && (p.getLastPathComponent() instanceof NoteNode)) {
					NoteNode notenode = (NoteNode) p.getLastPathComponent();
					if (notenode.isLeaf()) {
						if (notenode.m_Note != null) {
							LinkedList<ADentalNote> ls = new LinkedList<ADentalNote>();
							ls.add(notenode.m_Note);
							m_DR.getCaseHistoryPanel().selectNotes(ls);
						}

						if ((notenode.m_Attr != null) && (!notenode.m_Attr.isEmpty())) {
							// select all notes that match the attribute values of this finding
							LinkedList<AttributeValue> advs = notenode.m_Attr;
							if ((advs != null) && (!advs.isEmpty())) {
								m_DR.getCaseHistoryPanel().selectNotesFromAttributes(advs);
							}
						}
					}
				}

			}

		};
		m_TextTree.getSelectionModel().addTreeSelectionListener(m_SelectionListener);

		// Expansion is restored only after the whole new tree and renderer are in place.
		replayExpandedCollapsedStatus(expanded, m_TreeRoot);

		if (m_DR.inStandAloneMode()) {
			m_TextTree.expandRow(0);
		}
		// Deferred until current event processing ends; updateUI reinstalls the tree UI so row
		// heights are recomputed through the new renderer.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				m_TreeModel.nodeChanged(m_TreeRoot);
				m_TextTree.updateUI();

			}

		});
	}

	/**
	 * Depth-first: each parent is expanded before its children are visited, and text absent from
	 * the map leaves its node collapsed.
	 */
	private void replayExpandedCollapsedStatus(Hashtable<String, Boolean> expanded, TreeNode root) {
		int cc = root.getChildCount();
		for (int i = 0; i < cc; i++) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) root.getChildAt(i);
			TreeNode[] path = tn.getPath();
			TreePath tp = new TreePath(path);
			if (tn != null) {
				Boolean expand = expanded.get(tn.toString());
				if ((expand != null) && (expand == true)) {
					m_TextTree.expandPath(tp);
				}
				if (tn.getChildCount() > 0) {
					replayExpandedCollapsedStatus(expanded, tn);
				}
			}
		}

	}

	/**
	 * Records a state for every node by text; a later node with the same text overwrites an
	 * earlier entry.
	 */
	private void getExpandedCollapsedStatus(Hashtable<String, Boolean> expanded, TreeNode root) {
		int cc = root.getChildCount();
		for (int i = 0; i < cc; i++) {
			DefaultMutableTreeNode tn = (DefaultMutableTreeNode) root.getChildAt(i);
			TreeNode[] path = tn.getPath();
			TreePath tp = new TreePath(path);

			if (m_TextTree.isCollapsed(tp)) {
				expanded.put(tn.toString(), Boolean.FALSE);
			} else {
				expanded.put(tn.toString(), Boolean.TRUE);
			}

			if (tn.getChildCount() > 0) {
				getExpandedCollapsedStatus(expanded, tn);
			}
		}
	}

	public void addedLastNote() {
		try {
			// Rebuild after the note source finishes a batch; failures print only the stack trace.
			compileNonGraphicStatus();
		} catch (Exception e) {
			for (StackTraceElement ste : e.getStackTrace()) {
				System.out.println(ste);
			}
		}
	}

	public boolean receivesNoLongerAppliesNotes() {
		// Always false.
		return false;
	}

	/**
	 * Clears only free-text status; findings from the model reappear at the next rebuild.
	 */
	public void clearNotes() {
		m_TextNotes.clear();
		m_StatusToDentalNotes.clear();
	}

	/**
	 * Scratch state shared by the two expandNoteNode overloads and reset at each public call.
	 */
	private ClinicalConditionCategory m_ParentCategory = null;
	private NoteNode m_ClosestMatch = null;

	/**
	 * The target category comes from the last of the note's attribute values that names a known
	 * condition; with none, nothing is expanded. After the walk, the closest-match node is
	 * expanded and scrolled into view.
	 */
	public void expandNoteNode(ADentalNote note) {

		m_ClosestMatch = null;
		m_ParentCategory = null;

		LinkedList<AttributeValue> attrs = note.getAttributeValues();
		if (attrs != null) {
			for (AttributeValue av : attrs) {
				ClinicalConditionDesc ccd = m_DR.getClinicalContent().getClinicalConditionRoot()
					.getClinicalCondition(av.m_CustomCondition);
				if (ccd != null) {
					m_ParentCategory = ccd.getCategory();
				}
			}
		}

		if (m_ParentCategory != null) {
			NoteNode root = (NoteNode) m_TreeModel.getRoot();
			expandNoteNode(root, note);
			if (m_ClosestMatch != null) {
				TreePath p = new TreePath(m_ClosestMatch.getPath());
				m_TextTree.expandPath(p);
				Rectangle r = m_TextTree.getPathBounds(p);
				if (r != null) {
					// A 1 px wide, 32 px tall rectangle at the node's y moves the view vertically
					// only.
					m_TextTree.scrollRectToVisible(new Rectangle(0, r.y, 1, 32));
				}

			}
		}

	}

	/**
	 * Walks the whole tree depth-first. A node with an item records itself as closest match when
	 * any of its conditions lies in the target category, and is expanded where a condition holds
	 * this very note instance. Free-text nodes match by note ID. Every path returns false, so the
	 * walk always covers every node and the last match wins.
	 */
	private boolean expandNoteNode(NoteNode parent, ADentalNote note) {

		for (int i = 0; i < parent.getChildCount(); i++) {
			NoteNode n = (NoteNode) parent.getChildAt(i);

			if ((n.m_NGF != null) && (n.m_NGF.m_Conditions != null)) {
				for (CustomCondition cc : n.m_NGF.m_Conditions) {
					ClinicalConditionDesc ccd = m_DR.getClinicalContent().getClinicalConditionRoot()
						.getClinicalCondition(cc.getName());
					if (ccd.getCategory() == m_ParentCategory) {
						m_ClosestMatch = n;
					}
					for (ADentalNote ccnote : cc.getAllNotes()) {
						if ((ccnote != null) && (ccnote == note)) {
							TreePath p = new TreePath(n.getPath());
							m_TextTree.expandPath(p);
							Rectangle r = m_TextTree.getPathBounds(p);
							if (r != null) {
								m_TextTree.scrollRectToVisible(new Rectangle(0, r.y, 1, 32));
							}
						}
					}
				}
			} else {
				if ((n.m_Note != null) && (n.m_Note.getNoteID() == note.getNoteID())) {
					TreePath p = new TreePath(n.getPath());
					m_TextTree.expandPath(p);
					Rectangle r = m_TextTree.getPathBounds(p);
					if (r != null) {
						m_TextTree.scrollRectToVisible(new Rectangle(0, r.y, 1, 32));
					}
				}
			}

			if (n.getChildCount() > 0) {
				boolean test = expandNoteNode(n, note);
				if (test) {
					return true;
				}
			}
		}

		return false;
	}
}
