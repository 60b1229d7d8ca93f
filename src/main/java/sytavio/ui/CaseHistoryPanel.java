/*
 * Shows a patient's dental case-history notes in a Swing panel, either as a tree or as a
 * tooth-by-tooth table, and runs actions on the selected notes: approve, remove approval, delete,
 * highlight, link images, attach files, add free-text or consultation notes, strike through, edit
 * the tooth selection, replay up to a point, search, filter and print. Notes come in through the
 * listener callbacks in a fixed order: clearNotes, then addNote for each note that passes the
 * tooth and image filters, then one addedLastNote that expands the tree, scrolls and fills the
 * tables. The constructor only stores references, so initGUI must run before anything that touches
 * the tree, tables, buttons or menus. The dental record is held in a static field shared by all
 * instances, and the static helpers addConsult and triggerHyperLink depend on it. Most actions
 * read the selection through getSelectedNotes and end by asking the notes manager to update the
 * database.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import belsatec.printing.PFDocument;
import belsatec.printing.PFFrame;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFMacro;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFParagraph;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.printing.PFUnit;
import belsatec.printing.RomexisHeader;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import sytavio.auxs.AuxStuff;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AreaType;
import sytavio.enums.AttributeType;
import sytavio.enums.ExtraoralAreaType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.TargetType;
import sytavio.enums.ToothSiteType;
import sytavio.enums.XrayImageType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.DentalNoteListener;
import sytavio.notes.ExtraoralAreaSet;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.radiology.CaseHistoryMemento;
import sytavio.radiology.NoteRow;
import sytavio.radiology.RadiologyController;
import sytavio.radiology.RadiologyTableCellRenderer;
import sytavio.radiology.RadiologyTableModel;
import sytavio.res.ResDR;
import sytavio.txplan.PrintPlan;
import sytavio.txplan.datamodel.Node;
import sytavio.view.View;

import vallanix.module.LoginModule;
import vallanix.res.DiagResource;
import vallanix.tools.GlobalStatusText;
import vallanix.tools.LoginDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.datatips.DataTipManager;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import sellemex.iclient.IImageSelectionListener;
import sellemex.iclient.IImagingServices;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Receives note replays as a DentalNoteListener, tooth and area selection changes as a
 * SelectionListener, image selection changes as an IImageSelectionListener, and patient changes.
 * Its Swing parts exist only after initGUI has run.
 */
public class CaseHistoryPanel implements DentalNoteListener, SelectionListener, IImageSelectionListener, IPatientChangeListener {

	/**
	 * Last image selection reported through selectionChanged(LinkedList). It is null until the
	 * first report and again after setPatient(null); while it is null, the image filter in
	 * showThisNote hides every note.
	 */
	private LinkedList<CImage> m_ImageSelection;

	// component parts
	private JPanel m_CaseHistoryTools;

	/**
	 * Holds the tree or one of the two tables; updateToTableOrTreeView swaps the viewport view
	 * between them.
	 */
	protected JScrollPane m_CaseHistoryScrollPane;

	/**
	 * Scroll pane heights recorded the first time updateToTableOrTreeView runs; -1 means not yet
	 * recorded. They are restored whenever the radiology table is not the visible view.
	 */
	private int m_scrollPanePrefHeightInDR = -1;
	private int m_scrollPaneMaxHeightInDR = -1;

	// reference to the data model

	private Mouth m_Model;

	/**
	 * Static so that the static helpers addConsult, triggerImageHyperLink and triggerHyperLink can
	 * reach it. Every constructor call overwrites it, so those helpers use the record of the most
	 * recently constructed panel.
	 */
	protected static DentalRecord m_DR;

	// the panel to show
	private JPanel m_Panel;

	// the tree
	private JTree m_Tree;

	// the tree model
	private CaseHistoryTreeModel m_TreeModel;

	/**
	 * Table shown in tooth-by-tooth mode while m_isInDR is true; its rows come from a
	 * CaseHistoryTableModel.
	 */
	private JTable m_Table;

	private CaseHistoryTableModel m_TableModel;

	/**
	 * Table shown in tooth-by-tooth mode while m_isInDR is false. createTables builds it only
	 * outside stand-alone mode and when feature 25 is licensed, so it and its model may be null
	 * and most uses check for that.
	 */
	private RxTable m_RadiologyTable;

	private RadiologyTableModel m_RadiologyTableModel;

	/**
	 * True selects the regular table and the full popup menu; false selects the radiology table
	 * and a popup with only Delete and Edit Tooth Selection. setUIState sets it from a memento.
	 */
	private boolean m_isInDR = true;

	// the root node
	private CaseHistoryTreeNode m_RootNode;

	private ADentalNote m_LastTopNote;

	private JMenuItem m_ApproveMenu;
	private JMenuItem m_DeleteMenu;
	private JMenuItem m_AttachMenu;
	private JMenuItem m_HighlightMenu;
	private JMenuItem m_ImageAddMenu;
	private JMenuItem m_AddFreeTextMenu;
	private JMenuItem m_AddConsultMenu;
	private JMenuItem m_EditSelectionMenu;
	private JMenuItem m_SearchMenu;
	private JMenuItem m_PrintMenu;
	private JMenuItem m_FilterMenu;
	private JCheckBoxMenuItem m_ExpandMenu;
	private JMenuItem m_GoBackMenu;
	private AbstractButton m_ApproveButton;
	private AbstractButton m_PrintButton;
	private AbstractButton m_DeleteButton;
	private AbstractButton m_AttachmentButton;
	private JDialog m_ApproveDialog;
	private TreeSelectionModel m_SelectioModel;
	private JButton m_ExpandAllButton;
	private JButton m_CollapseAllButton;
	private JButton m_ExpandTopLevelButton;
	private AbstractButton m_ExpandButton;
	private AbstractButton m_SearchButton;
	private AbstractButton m_ImageAddButton;
	private AbstractButton m_HighlightButton;
	private AbstractButton m_GoBackButton;
	private AbstractButton m_ShowOnlySelectedToothHistoryButton;
	private AbstractButton m_ShowOnlySelectedImageHistoryButton;
	private AbstractButton m_ShowToothByToothHistoryButton;

	/**
	 * Read from setting 305 on the first approve call and cached; null means it has not been read
	 * yet.
	 */
	private Boolean m_EnforceEvaluate = null;

	/**
	 * Static x offset that the tree click handler subtracts before testing link rectangles;
	 * initGUI sets it.
	 */
	private static int m_ColOffset;

	/**
	 * Status text shown while a "replay up to here" history limit is active; a blank value means
	 * no limit. It is static, so all instances share it, and it keeps the go-back controls enabled
	 * when nothing is selected.
	 */
	static String m_HistoryText = "";

	/**
	 * When false, expandChildren expands only the parent path of a top-level oral status update
	 * note instead of walking its subtree.
	 */
	private Boolean m_ExpandUpdate = true;

	/**
	 * Set by setPatient. The next addedLastNote consumes it, does a top-level expansion and turns
	 * the expand toggle on.
	 */
	private Boolean m_PatientChanged = true;

	/**
	 * The status icons are loaded once, when the class loads, and are shared by all instances; the
	 * table model's approval column uses the approved and requires-approval icons.
	 */
	protected static Icon m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");

	protected static Icon m_NoApprovalRequiredIcon = ResDR.loadIcon("i_ch_no_approval_required.png");

	protected static Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
	
	public static Icon m_ExpandedIcon = ResDR.loadIcon("i_ch_expanded.png");
	
	protected static Icon m_ApprovedExpiresIcon = ResDR.loadIcon("i_ch_approved_expires.png");

	protected static Icon m_ApprovedExpiredIcon = ResDR.loadIcon("i_ch_approved_expired.png");
	
	public static Icon m_CollapsedIcon = ResDR.loadIcon("i_ch_collapsed.png");

	public static Icon m_CollapsedReqApprIcon = ResDR.loadIcon("i_ch_collapsed_requires_approval.png");

	public static Icon m_CollapsedApprovedIcon = ResDR.loadIcon("i_ch_collapsed_approved.png");
	
	public static Icon m_ExpandedReqApprIcon = ResDR.loadIcon("i_ch_expanded_requires_approval.png");

	public static Icon m_ExpandedApprovedIcon = ResDR.loadIcon("i_ch_expanded_approved.png");

	public static Icon m_EmptyIcon;
	
	/**
	 * Set to true by the hyperlink listener added to a renderer's editor pane when it reports
	 * ENTERED; each tree mouse move first resets it to false.
	 */
	boolean m_OverHyperLink = false;

	boolean m_OverHyperLinkCursor = false;

	/**
	 * Tells addedLastNote to run a full expansion pass. addedLastNote or expandTopLevel clears it,
	 * and clearNotes and the expand action set it again.
	 */
	boolean m_NeedToExpand = true;

	/**
	 * View position saved by clearNotes with x forced to 0, so that addedLastNote can restore the
	 * vertical scroll position after a replay; it is set back to null after use.
	 */
	Point clearPoint;

	/**
	 * Tree node built for the most recently added note; addedLastNote and replaceNote scroll to it
	 * and select it.
	 */
	private CaseHistoryTreeNode m_LastNode;

	/**
	 * Counts inserted notes since the last clearNotes; clearNotes resets it to 0.
	 */
	private int m_Inserted;
	
	/**
	 * Coordinates of the last popup trigger on the tree, stored when the popup is shown.
	 */
	private int m_PopX;
	private int m_PopY;

	private JMenuItem m_UnApproveMenuItem;
	
	/**
	 * Created on the first search and reused afterwards, so the dialog keeps its state between
	 * searches.
	 */
	private CaseHistorySearch m_SearchDialog;
	
	// the no longer applies menu item
	private JMenuItem m_NoLongerAppliesMenuItem;
	
	// the no longer applies action
	private Action m_NoLongerAppliesAction;
	
	// the popup menu
	private JPopupMenu m_RightClickPopup;
	
	/** Returns the "no longer applies" menu item.
	 * 
	 * @return
	 */
	public JMenuItem getNoLongerAppliesMenuItem() {
		return m_NoLongerAppliesMenuItem;
	}
	
	/** Returns the "no longer applies" action.
	 * 
	 * @return
	 */
	public Action getNoLongerAppliesAction() {
		return m_NoLongerAppliesAction;
	}
	
	/** Returns the popup menu instance for this object.
	 *  
	 */
	public JPopupMenu getPopupMenu() {
		return m_RightClickPopup;
	}
	
	/**
	 * Shows or hides "Remove Approval"; it does nothing before initGUI has created the item.
	 */
	public void showUnApproveItem(boolean show) {
		if (m_UnApproveMenuItem != null) {
			m_UnApproveMenuItem.setVisible(show);
		}
	}
	
	public RadiologyTableModel getRadiologyTableModel() {
		return m_RadiologyTableModel;
	}
	
	/** Resets the current patient.
	 * 
	 * @param cpatient
	 */
	public void setPatient(CPatient cpatient) {
		// The cast expects the CaseHistoryTreeCellRenderer installed by initGUI; clearing its
		// cache drops rendering cached for the previous patient. The two flags make the next
		// addedLastNote redo the top-level expansion. A null patient also empties the tree, both
		// tables and the image selection, which also requires initGUI to have run because
		// clearTableData uses the table model.
		if (m_Tree != null) {
			CaseHistoryTreeCellRenderer cellRenderer = (CaseHistoryTreeCellRenderer)m_Tree.getCellRenderer();
			cellRenderer.clearCache();
		}
		m_ExpandUpdate = true;
		m_PatientChanged = true;
		if (cpatient == null) {
			clearNotes();
			clearTableData();
			m_ImageSelection = null;
		}
	}
	
	/** Clears the table that was showing notes per tooth-by-tooth.
	 */
	private void clearTableData() {
		// Passing null clears the model's current list in place, while the radiology model gets a
		// new empty list.
		m_TableModel.setData(null);
		if (m_RadiologyTableModel != null) {
			m_RadiologyTableModel.setData(new ArrayList<ADentalNote>());
		}
	}

	/** Should return true if it is ok to close this panel, false otherwise.
	 * 
	 * @return
	 */
	public boolean canClose() {
		return true;
	}

	/** Returns the instance of a concrete memento object storing the state information.
	 * 
	 * @return
	 */
	public CaseHistoryMemento getUIState() {
		// Saves toolbar visibility, whether tooth-by-tooth table mode is on, the DR flag and the
		// sizes returned by updateProgNotesSizeVariables. setUIState restores the first three.
		CaseHistoryMemento memento = new CaseHistoryMemento();
		memento.setButtonsVisible(m_CaseHistoryTools.isVisible());
		memento.setIsTableMode(m_ShowToothByToothHistoryButton.isSelected());
		memento.setIsInDR(m_isInDR);
		memento.setDimensions(m_DR.updateProgNotesSizeVariables());
		return memento;
	}

	/** Sets the new UI state with data from the given memento. A null memento is
	 * logged and ignored.
	 * 
	 * @param memento
	 */
	public void setUIState(CaseHistoryMemento memento) {
		if (memento == null) {
			RxLogWriter.writeLogMsg("CaseHistoryPanel: setUIState: internal error, memento is null");
			return;
		}
		m_CaseHistoryTools.setVisible(memento.getButtonsVisible());
		m_ShowToothByToothHistoryButton.setSelected(memento.getIsTableMode());
		m_isInDR = memento.isInDR();
		// The popup has to be rebuilt because its items depend on m_isInDR; the view is then
		// switched and replayed to match the restored table mode.
		createPopupMenu(m_isInDR);
		updateToTableOrTreeView();
	}
	
	/**
	 * Builds a new popup from the menu items that initGUI created, so it must run after they
	 * exist. Swing components have only one parent, so adding an item here moves it out of any
	 * earlier popup. With showAll false, only Delete and Edit Tooth Selection are offered.
	 */
	private void createPopupMenu(boolean showAll) {
		m_RightClickPopup = new JPopupMenu();
		if (showAll) {
			m_RightClickPopup.add(m_ApproveMenu);
			m_RightClickPopup.add(m_DeleteMenu);
			m_RightClickPopup.add(m_AttachMenu);
			m_RightClickPopup.add(m_HighlightMenu);
			m_RightClickPopup.add(m_ImageAddMenu);
			m_RightClickPopup.add(m_AddFreeTextMenu);
			m_RightClickPopup.add(m_AddConsultMenu);
			m_RightClickPopup.add(m_EditSelectionMenu);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_GoBackMenu);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_SearchMenu);
			m_RightClickPopup.add(m_PrintMenu);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_NoLongerAppliesMenuItem);
			m_RightClickPopup.addSeparator();
			m_RightClickPopup.add(m_FilterMenu);
			m_RightClickPopup.add(m_UnApproveMenuItem);
		} else {
			m_RightClickPopup.add(m_DeleteMenu);
			m_RightClickPopup.add(m_EditSelectionMenu);
		}
	}

	/**
	 * Decides whether a note passes the active filters. With neither filter toggle on, every note
	 * passes. The tooth filter accepts a note when one of its selection entries shares a mucosal
	 * area, an extraoral area or, for entries without areas, a tooth site with the current mouth
	 * selection. The image filter accepts a note whose own image ID or one of whose linked image
	 * IDs matches an image in m_ImageSelection. With both filters on, the note must pass both.
	 */
	private boolean showThisNote(ADentalNote note)
	{
		if (!	 m_ShowOnlySelectedToothHistoryButton.isSelected() && !m_ShowOnlySelectedImageHistoryButton.isSelected()) return true;
		boolean toothshow=true;
		boolean imageshow=true;

		if (m_ShowOnlySelectedToothHistoryButton.isSelected()) {
			toothshow = false;
			//process possible selections
			PlainSelection ns = note.getSelection();

			PlainSelection cs = m_DR.getModel().getSelection().getPlainSelection();

			Iterator i = ns.iterator();
			while (i.hasNext())
			{
				SelectionEntry se = (SelectionEntry)i.next();

				// An entry with mucosal areas is compared by area only, against those entries of
				// the current selection that also carry mucosal areas; its tooth site is not
				// checked.
				if (se.getMucosalAreas() != null && !se.getMucosalAreas().isEmpty())
				{
					MucosalAreaSet a = se.getMucosalAreas();

					Iterator j = cs.iterator();
					while (j.hasNext())
					{
						SelectionEntry cse = (SelectionEntry)j.next();

						MucosalAreaSet b = cse.getMucosalAreas();

						if (b != null && !b.isEmpty())
						{
							Iterator k = a.iterator();
							while (k.hasNext())
							{
								MucosalAreaType mat = (MucosalAreaType)k.next();
								if (b.contains(mat))
								{
									toothshow=true;
									break;
								}
							}
						}
					}
				}
				else if (se.getExtraoralAreas() != null && !se.getExtraoralAreas().isEmpty())
				{
					ExtraoralAreaSet a = se.getExtraoralAreas();

					Iterator j = cs.iterator();
					while (j.hasNext())
					{
						SelectionEntry cse = (SelectionEntry)j.next();

						ExtraoralAreaSet b = cse.getExtraoralAreas();

						if (b != null && !b.isEmpty())
						{
							Iterator k = a.iterator();
							while (k.hasNext())
							{
								ExtraoralAreaType mat = (ExtraoralAreaType)k.next();
								if (b.contains(mat))
								{
									toothshow=true;
									break;
								}
							}
						}
					}
				}
				else
				{
					// An entry without areas is matched by tooth site against the whole current
					// selection; a match ends the scan of the note's entries because the note
					// already qualifies.
					if (cs.contains(se.getToothSite())) {
						toothshow=true;
						break;
					}
				}
			}
		}

		if (m_ShowOnlySelectedImageHistoryButton.isSelected()) {
			imageshow = false;

			if (m_ImageSelection != null) {
				Iterator imageIterator = m_ImageSelection.iterator();
				while (imageIterator.hasNext()) {
					CImage image = (CImage)imageIterator.next();
					// A note's own image ID counts as a match just as a linked image does; with an
					// empty image selection nothing matches and the note is hidden.
					if (note.getImageID() == image.getImageID()) {
						imageshow = true;
						break;
					}
					if (note.getImageLinkIds() != null) {
						if (note.getImageLinkIds().contains(new Integer(image.getImageID()))) {
							imageshow = true;
							break;
						}
					}
				}
			}
		}

		// Exactly one filter on returns that filter's result; both on require both results to be
		// true.
		if (m_ShowOnlySelectedToothHistoryButton.isSelected() && !m_ShowOnlySelectedImageHistoryButton.isSelected())
			return toothshow;
		if (!m_ShowOnlySelectedToothHistoryButton.isSelected() && m_ShowOnlySelectedImageHistoryButton.isSelected())
			return imageshow;
		return imageshow && toothshow;
	}

	/**
	 * Tooth selection changes matter only while the tooth filter is on, and then the notes are
	 * replayed into this panel.
	 */
	public void selectionChanged(Selection s)
	{
		if (m_ShowOnlySelectedToothHistoryButton.isSelected())refreshView();
	}

	public void selectionChanged(LinkedList<CImage> s)
	{
		// The new image selection is stored even when the image filter is off, so that turning the
		// filter on later uses it.
		m_ImageSelection = s;
		if (m_ShowOnlySelectedImageHistoryButton.isSelected()) refreshView();
	}

	/** Returns the node associated to the given path in the tree.
	 */
	private Object findNode(final TreeModel model, TreePath path) {
		// Returns the last component of the path; the model argument is not consulted.
		return path.getPathComponent(path.getPathCount() - 1);
	}

	/** Returns a list containing all selected denatl notes.
	 * 
	 * @param nowarn
	 * @return
	 */
	public LinkedList<ADentalNote> getSelectedNotes(boolean nowarn) {
		// In table mode, reads the selected rows of whichever table is active and skips radiology
		// header rows and rows without a note. In tree mode, collects the notes of every selected
		// node and all of its descendants through addNodesToList. If a selected node's note has ID
		// 0 and nowarn is false, an error dialog appears and an empty list is returned, so callers
		// then do nothing. The result is never null.
		if (m_ShowToothByToothHistoryButton.isSelected()) {
			LinkedList<ADentalNote> lst = new LinkedList<ADentalNote>();
			if (m_isInDR) {
				for (int row : m_Table.getSelectedRows()) {
					ADentalNote note = m_TableModel.getNoteAt(row);
					if (note != null) lst.add(note);
				}
			} else {
				if (m_RadiologyTable != null) {
					for (int row : m_RadiologyTable.getSelectedRows()) {
						NoteRow noteRow = m_RadiologyTableModel.getNoteRowAt(row);
						if (noteRow != null && !noteRow.isHeader()) {
							ADentalNote note = noteRow.getNote();
							if (note != null) lst.add(note);
						}
					}					
				}
			}
			return lst;
		} else {
			LinkedList<ADentalNote> lst = new LinkedList<ADentalNote>();
			TreeSelectionModel sm = m_Tree.getSelectionModel();
			TreePath[] pths = sm.getSelectionPaths();
			// No selection in tree mode gives an empty list.
			if (pths == null) return lst;
			boolean warn = false;
			for (int i = 0; i < pths.length; i++) {
				Object ptn = pths[i].getPathComponent(pths[i].getPathCount() - 1);
				addNodesToList(lst, ptn);
				if (ptn instanceof CaseHistoryTreeNode) {
					CaseHistoryTreeNode chtn = (CaseHistoryTreeNode)ptn;
					// According to the dialog text, ID 0 marks a note whose entry menu is still
					// open; only the selected node itself is checked, not its descendants.
					if (chtn.m_Note.getNoteID() == 0) {
						warn = true;
					}
				}
			}
			if (warn && !nowarn) {
				JOptionPane.showMessageDialog(m_Panel, "Unable to complete this operation when note entry menu is still open.", "Non Final Notes Selected", JOptionPane.ERROR_MESSAGE);
				return new LinkedList<ADentalNote>();
			}
			return lst;
		}
	}

	/**
	 * Lists every tree node in depth-first pre-order, which is display order, then drops the root
	 * that comes first. print and addTable both walk this list and depend on getting the same
	 * order from both calls.
	 */
	private LinkedList<CaseHistoryTreeNode> getNodes() {
		LinkedList<CaseHistoryTreeNode> lst = new LinkedList<CaseHistoryTreeNode>();
		CaseHistoryTreeNode root = (CaseHistoryTreeNode)m_Tree.getModel().getRoot();
		addTreeNodesToList(lst, root);
		lst.removeFirst();
		return lst;
	}
	
	/**
	 * Adds the node, then recurses into its children; the contains check keeps a node from being
	 * listed twice.
	 */
	private static void addTreeNodesToList(LinkedList<CaseHistoryTreeNode> lst, Object ptn) {
		if (ptn instanceof CaseHistoryTreeNode) {
			CaseHistoryTreeNode chtn = (CaseHistoryTreeNode)ptn;
			if (!lst.contains(chtn)) lst.addLast(chtn);
		}
		if (ptn instanceof TreeNode) {
			TreeNode node = (TreeNode)ptn;
			for (int i = 0; i < node.getChildCount(); i ++) {
				addTreeNodesToList(lst, node.getChildAt(i));
			}
		}		
	}
	
	/**
	 * Adds the node's original note if it has one, otherwise its current note, then any combined
	 * notes, then recurses into children. The contains checks keep each note once even when
	 * selected paths overlap, for example when a parent and one of its children are both selected.
	 */
	private static void addNodesToList(LinkedList<ADentalNote> lst, Object ptn) {
		if (ptn instanceof CaseHistoryTreeNode) {
			CaseHistoryTreeNode chtn = (CaseHistoryTreeNode)ptn;
			if (chtn.m_OrigNote != null && !lst.contains(chtn.m_OrigNote)) lst.addLast(chtn.m_OrigNote);
			else if (chtn.m_OrigNote == null && chtn.m_Note != null && !lst.contains(chtn.m_Note)) lst.addLast(chtn.m_Note);
			
			for ( ADentalNote note : chtn.m_CombinedNotes ) {
				if ( !lst.contains(note) ) lst.addLast(note);
			}
		}
		if (ptn instanceof TreeNode) {
			TreeNode node = (TreeNode)ptn;
			for (int i = 0; i < node.getChildCount(); i ++) {
				addNodesToList(lst, node.getChildAt(i));
			}
		}		
	}
	
	/**
	 * Recomputes enabled states and tooltips of buttons and menu items from the current selection;
	 * every selection listener calls it. req is true when any selected note is not approved, and
	 * it enables Delete, image linking and Edit Tooth Selection. For example, selecting one
	 * approved and one unapproved note enables Delete, because req is true, while the delete flag
	 * only picks the tooltip's explanation text.
	 */
	private void updateUIComponents() {
		LinkedList<ADentalNote> lst = getSelectedNotes(true);
		boolean req = false;
		boolean delete = lst.size() > 0;
		boolean xray = false;
		boolean approved = false;
		for (ADentalNote dn : lst) {
			if (dn.getApprovalState() != ApprovalStatus.APPROVED) req = true;
			if (dn.getApprovalState() == ApprovalStatus.APPROVED) {
				delete = false;
				approved = true;
			}
			// A note counts toward xray only when its final menu item exists, has an X-ray image
			// type other than NONE, and the note is approved.
			DentalMenuItem mi = dn.getMenuPath().getFinalNode(m_DR.getClinicalContent());
			if (mi != null && mi.getXrayImageType() != XrayImageType.NONE && dn.getApprovalState() == ApprovalStatus.APPROVED) xray = true;
		}
		String t = "";
		CUser cuser = m_DR.getCUser();
		// Approve and Search stay enabled whatever is selected.
		m_ApproveButton.setToolTipText("<html>" + "Approve Selected Case History Notes" + t + "</html>");
		m_ApproveButton.setEnabled(true);
		m_ApproveMenu.setEnabled(true);
		
		m_AttachmentButton.setToolTipText("Add New Attachment to Case History");
		
		m_PrintButton.setToolTipText("Print Odontogram and Current View of Case History Notes");
		t = delete ? "" : "<br>(Disabled because you have selected <b>Approved</b> Case History notes)";
		t = lst.size() > 0 ? t : "<br>(Disabled because you have <b>not selected</b> any Case History notes)";
		m_DeleteButton.setToolTipText("<html>" + "Delete Selected Case History Notes" + t + "</html>");
		m_DeleteButton.setEnabled(req);
		m_DeleteMenu.setEnabled(req);
		m_ExpandButton.setToolTipText("Expand/Collapse All Case History Notes");
		m_ShowOnlySelectedToothHistoryButton.setToolTipText("Show Case History for Selected Tooth or Area Only");
		m_ShowOnlySelectedImageHistoryButton.setToolTipText("Show Case History for Selected Image Only");
		m_ShowToothByToothHistoryButton.setToolTipText("Show Case History Tooth by Tooth");
		m_SearchButton.setToolTipText("Search Case History Notes");
		m_SearchButton.setEnabled(true);
		m_SearchMenu.setEnabled(true);
		m_HighlightButton.setToolTipText("Highlight Case History Note as an Alert");
		m_HighlightButton.setEnabled(lst.size() > 0);
		m_HighlightMenu.setEnabled(lst.size() > 0);
		m_GoBackButton.setToolTipText("Show Case History upto this point");
		
		m_FilterMenu.setEnabled(lst.size() > 0);
		// With nothing selected, go-back stays enabled while a history text is active, so the
		// replay limit can still be switched off.
		m_GoBackButton.setEnabled(lst.size() > 0 || (m_HistoryText != null && m_HistoryText.trim().length() > 0));
		m_GoBackMenu.setEnabled(lst.size() > 0 || (m_HistoryText != null && m_HistoryText.trim().length() > 0));
		m_ImageAddButton.setToolTipText("Add Image Link to Case History Notes");
		m_ImageAddButton.setEnabled( req );
		m_ImageAddMenu.setEnabled( req );		
		m_EditSelectionMenu.setEnabled( req );

		t = xray ? "" : "<br>(Disabled because you have not selected any approved imaging request)";
		if (!(cuser != null && cuser.hasPermission(71))) {
			xray = false;
			t = "<br>(Disabled because you have no Permission to Acquire X-Ray Images)";
		}
	}

	/** Shows the search dialog.
	 */
	private void searchNote() {
		// The dialog is bound to the tree and is not modal (fourth argument false) as passed here.
		if ( m_SearchDialog == null ) {
			m_SearchDialog = new CaseHistorySearch(m_Tree, m_DR.getMainFrame(), "Search Case History Notes", false, true);
		}
		m_SearchDialog.setVisible(true);
	}

	/** Shows only the case history related to the selection of the selected notes.
	 */
	private void filterNote() {
		// Merges the selections of all selected notes into one PlainSelection, makes it the mouth
		// model's selection, turns the tooth filter on and replays. Notes with empty selections
		// add nothing, and if every selection is empty nothing changes at all.
		LinkedList<ADentalNote> lst = getSelectedNotes(true);
		PlainSelection ps = new PlainSelection();
		for (ADentalNote dn : lst) {
			if (!dn.getSelection().isEmpty()) {
				ps.add(dn.getSelection());
			}
		}
		if (!ps.isEmpty()) {
			m_DR.getModel().setSelection(ps);
			m_ExpandButton.setSelected(false);
			m_ShowOnlySelectedToothHistoryButton.setSelected(true);
			refreshView();
		}
	}

	/**
	 * Flips each selected note's alert flag and mirrors the change in AlertTab using the note's
	 * plain string, so a mixed selection flips each note separately. The database is updated only
	 * if at least one note was selected; any exception is printed to standard output instead of
	 * being thrown.
	 */
	private void highlightNote() {
		try {
			LinkedList<ADentalNote> lst = getSelectedNotes(false);
			for (ADentalNote dn : lst) {
				if (dn.isAlert()) {
					AlertTab.removeAlert(ADentalNote.getPlainString(dn));
					dn.setIsAlert(false);
				} else {
					AlertTab.addAlert(ADentalNote.getPlainString(dn));
					dn.setIsAlert(true);
				}
			}
			if (lst.size() > 0)  {
				m_DR.getDentalNotesMgr().updateDatabase();
			}
			m_Tree.repaint();
		} catch (Exception e) {
			System.out.println("CaseHistoryPanel:highlightNote:" + e);
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Links every image in the current image selection to each selected note that is not yet
	 * approved; approved notes are skipped. An empty image selection shows an error and returns.
	 * For an image that is already linked, the user is asked: Cancel (index 1) returns at once,
	 * before the database update, and Remove continues to dn.addImage for that image.
	 */
	private void addImageToNote() {
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		if (lst == null || lst.size() < 1 ) return;
		boolean updates = false;
		for (ADentalNote dn : lst) {
			if (dn.getApprovalState() != ApprovalStatus.APPROVED) {
				LinkedList<CImage> is = m_DR.getModel().getImageSelection();
				if (is.size() < 1) {
					JOptionPane.showMessageDialog(m_Panel, "Select Images to Link to this Case Note.", "Error Adding Image Link", JOptionPane.ERROR_MESSAGE);
					return;
				}
				for (CImage iis : is) {
					if (dn.getImageLinkIds() != null) {
						if (dn.getImageLinkIds().contains(iis.getImageID())) {
							String[] options = { "Remove", "Cancel" };
							int n =  JOptionPane.showOptionDialog(m_Panel, "This Image (" + MenuViewItem.formImageRefString(iis) + ") is already Linked to this Case Note.  Do you want to remove the link?", "Remove Image Link", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
							if (n == 1) return;
						}
					}
					dn.addImage(iis);
					updates = true;
				}
			}
		}
		// The database is written and the tree repainted only if at least one link call was made.
		if (updates) {
			m_DR.getDentalNotesMgr().updateDatabase();
			m_Tree.repaint();
		}
	}

	/**
	 * Walks the rows by index while expanding them. Expanding a row inserts its children right
	 * after it, so getRowCount grows and the loop reaches the new rows too, and the whole tree
	 * ends up expanded.
	 */
	private void expandAll() {
		TreeModel m = m_Tree.getModel();
		Object ro = m.getRoot();
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			m_Tree.expandPath(m_Tree.getPathForRow(i));
		}
	}

	/**
	 * Collapses everything, expands the root and each top-level node so the second level shows,
	 * then walks the rows. Nodes more than two levels below the root (path count above 3) are
	 * collapsed unless their original note was recorded today; other rows are expanded, and the
	 * rows they reveal are reached later in the same loop. Finally it scrolls to the last row.
	 * Clearing m_NeedToExpand first keeps addedLastNote from running a second expansion pass.
	 */
	private void expandTopLevel() {
		m_NeedToExpand = false;
		collapseAll();
		TreeModel m = m_Tree.getModel();
		Object root = m.getRoot();
		m_Tree.expandPath(new TreePath( root ));
		for (int i = 0; i < m.getChildCount(m.getRoot()); i++) {
			CaseHistoryTreeNode n = (CaseHistoryTreeNode)m.getChild(root, i);
			Object[] obs = { root, n };
			m_Tree.expandPath(new TreePath(obs));
		}
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			CaseHistoryTreeNode n = (CaseHistoryTreeNode)m_Tree.getPathForRow(i).getLastPathComponent();
			// Every visible node is assumed to carry an original note.
			boolean today = n.m_OrigNote.getRecordedDate() == RxTimeTools.getDateInt();
			if (m_Tree.getPathForRow(i).getPathCount() > 3 && !today) {
				m_Tree.collapsePath(m_Tree.getPathForRow(i));
			} else {
				m_Tree.expandPath(m_Tree.getPathForRow(i));
			}
		}
		m_Tree.scrollPathToVisible(m_Tree.getPathForRow(m_Tree.getRowCount() - 1));

	}

	/**
	 * Collapsing row i takes its descendants out of the row numbering, so index i+1 is the next
	 * sibling and every top-level row ends up collapsed.
	 */
	private void collapseAll() {
		TreeModel m = m_Tree.getModel();
		Object ro = m.getRoot();
		for (int i = 0; i < m_Tree.getRowCount(); i++) {
			m_Tree.collapsePath(m_Tree.getPathForRow(i));
		}
	}

	/**
	 * Replays the notes with this panel as the target, which rebuilds the tree and tables, and
	 * turns the expand toggle off.
	 */
	private void refreshView() {
		m_DR.getDentalNotesMgr().replayNotes(CaseHistoryPanel.this);
		m_ExpandButton.setSelected(false);
	}
	/**
	 * Replays with a null target instead of this panel; onGoBack uses it after changing the
	 * history limit.
	 */
	private void refreshViewAll() {
		m_DR.getDentalNotesMgr().replayNotes(null);
		m_ExpandButton.setSelected(false);
	}

	/**
	 * Follows the last child down to a leaf. The node passed in must have children, because
	 * getChildAt(-1) fails on a leaf.
	 */
	private CaseHistoryTreeNode getLastChild(CaseHistoryTreeNode no) {
		no = (CaseHistoryTreeNode)no.getChildAt(no.getChildCount() - 1);
		if (!no.isLeaf()) return getLastChild(no);
		return no;
	}

	/**
	 * Creates the case history panel.
	 *
	 * @param plan Not used.
	 * @param model The data model to associate with the panel.
	 * @param dr The dental record the panel belongs to.
	 */
	public CaseHistoryPanel(boolean plan, Mouth model, DentalRecord dr) {
		// Only stores the references; initGUI builds the GUI. The plan flag is ignored, and
		// assigning the static m_DR changes the record that the static helpers use.
		m_Model = model;
		m_DR = dr;
	}

	/**
	 * Returns 0 before initGUI has created the tree.
	 */
	public int getOpenCount() {
		if (m_Tree != null) {
			return ((CaseHistoryTreeModel)m_Tree.getModel()).getOpenCount();
		}
		return 0;
	}

	/**
	 * Switches the table model between its 8-column and its 5-column layout. A structure change
	 * makes JTable rebuild its columns from the model, which loses custom widths, so they are
	 * applied again.
	 */
	public void setToExpandedState(boolean expanded) {
		m_TableModel.setIsExpanded(expanded);
		m_TableModel.fireTableStructureChanged();
		resizeTableColumns(m_Table.getColumnModel());
	}
	
	/**
	 * Widths for the expanded 8-column layout or the compact 5-column one. In the compact layout,
	 * column 4 shows the link column and gets the same 200 as column 7 in the expanded layout.
	 */
	private void resizeTableColumns(TableColumnModel tcm) {
		int colCount = tcm.getColumnCount();
		if (colCount >= 8) {
			tcm.getColumn(0).setPreferredWidth(110);
			tcm.getColumn(1).setPreferredWidth(16);
			tcm.getColumn(2).setPreferredWidth(70);
			tcm.getColumn(3).setPreferredWidth(600);
			tcm.getColumn(4).setPreferredWidth(110);
			tcm.getColumn(5).setPreferredWidth(110);
			tcm.getColumn(6).setPreferredWidth(110);
			tcm.getColumn(7).setPreferredWidth(200);
		} else if (colCount >= 5) {
			tcm.getColumn(0).setPreferredWidth(110);
			tcm.getColumn(1).setPreferredWidth(16);
			tcm.getColumn(2).setPreferredWidth(70);
			tcm.getColumn(3).setPreferredWidth(600);
			tcm.getColumn(4).setPreferredWidth(200);			
		}
	}
	
	/**
	 * Table model over a list of notes, one note per row. In compact mode, a view column index is
	 * mapped through m_ColumnMap: 0 to 3 map to themselves and 4 maps to COL_LINK, so the compact
	 * table shows date, approval icon, site, notes and link. In expanded mode, indexes are used as
	 * they are and eight columns are shown.
	 */
	private class CaseHistoryTableModel extends DefaultTableModel {
		
		private boolean m_isExpanded = false;
		
		/**
		 * Five entries, so getColumnCount returns 5 in compact mode.
		 */
		private Hashtable<Integer,Integer> m_ColumnMap = new Hashtable<Integer,Integer>();
		
		private static final int COL_DATE = 0;
		private static final int COL_APPROVED_ICON = 1;
		private static final int COL_SITE = 2;
		private static final int COL_NOTES = 3;
		private static final int COL_CREATED_BY = 4;
		private static final int COL_APPROVED = 5;
		private static final int COL_APPROVED_BY = 6;
		private static final int COL_LINK = 7;
		
		/**
		 * setData replaces this list with the caller's list and does not copy it.
		 */
		private ArrayList<ADentalNote> m_TableData = new ArrayList<ADentalNote>();
		
		CaseHistoryTableModel() {
			super();
			createColumnMap();
		}
		
		public void setIsExpanded(boolean expanded) {
			m_isExpanded = expanded;
		}
		
		private void createColumnMap() {
			m_ColumnMap.put(CaseHistoryTableModel.COL_DATE, CaseHistoryTableModel.COL_DATE);
			m_ColumnMap.put(CaseHistoryTableModel.COL_APPROVED_ICON, CaseHistoryTableModel.COL_APPROVED_ICON);
			m_ColumnMap.put(CaseHistoryTableModel.COL_SITE, CaseHistoryTableModel.COL_SITE);
			m_ColumnMap.put(CaseHistoryTableModel.COL_NOTES, CaseHistoryTableModel.COL_NOTES);
			m_ColumnMap.put(CaseHistoryTableModel.COL_CREATED_BY, CaseHistoryTableModel.COL_LINK);
		}
		
		@Override
		public int getRowCount() {
			// Counts no rows when the data is null.
			if (m_TableData == null) {
				return 0;
			}
			return m_TableData.size();
		}
		
		@Override
		public Class<?> getColumnClass(int col) {
			// For example, compact column 4 maps to 7 (COL_LINK), whose class is String; only the
			// approval icon column reports Icon.
			if (!m_isExpanded) col = (int)(m_ColumnMap.get(col));
			if (col == CaseHistoryTableModel.COL_APPROVED_ICON) return Icon.class; 
			return String.class;
		}
		
		/**
		 * Out-of-range rows, including -1, return null rather than throwing.
		 */
		public ADentalNote getNoteAt(int row) {
			if (row < m_TableData.size() && row >= 0) {
				return m_TableData.get(row);
			}
			return null;
		}
		
		/**
		 * A non-null list becomes the model's data directly, so later changes to that list appear
		 * in the table. Null clears the current list. Either way, listeners are told that all data
		 * changed.
		 */
		public void setData(ArrayList<ADentalNote> notes) {
			if (notes != null) {
				m_TableData = notes;
			} else {
				m_TableData.clear();
			}
			this.fireTableDataChanged();
		}
		
		@Override
		public Object getValueAt(int row, int col) {
			// Rows past the end give null. Several columns compare with the previous row so that
			// repeated values are shown less prominently.
			if (row >= m_TableData.size()) return null;
			ADentalNote note = getNoteAt(row);
			ADentalNote prevNote = (row == 0 ? null : getNoteAt(row - 1));

			if (!m_isExpanded) col = (int)(m_ColumnMap.get(col));
			switch (col) {
				case COL_DATE:
					String s = "<html>";
					String curdate = RxTimeTools.formatDate(note.getRecordedDate()); 
					if (prevNote != null && note.getRecordedDate() == prevNote.getRecordedDate() ) {
						// same date as the previous row: hide it by drawing it white
						s = s + "<font color=white>" + curdate + "</font>";
					} else {
						s = s + curdate;
					}
					s = s + " " + RxTimeTools.formatTime(note.getRecordedTime());
					return s;
				case COL_APPROVED_ICON:
					// The icon depends on whether any approval date is stored, not on the note's
					// approval state.
					if (note.getApprovedDates() != null && !note.getApprovedDates().isEmpty()) {
						return m_ApprovedIcon;
					} else {
						return m_RequiresApprovalIcon;
					}
				case COL_SITE: return note.getSelection().asString(false);
				case COL_NOTES: {
					// Builds HTML: bold for alerts and consultations, strikethrough for notes that
					// no longer apply, a colour chosen by the first menu ID, then each menu path
					// level except the last, then the note's own text. A level whose text equals
					// the previous row's text at the same depth becomes fixed spacing, so repeated
					// prefixes indent instead of repeating. Example: after "Exam Caries A", a row
					// "Exam Caries B" shows two blocks of spacing followed by its own text.
					MenuPath p = note.getMenuPath();
					MenuPath pp = prevNote == null ? null : prevNote.getMenuPath();
					if (p != null) {
						s = "<html>";
						if (note.isAlert() || note.getNoteType() == NoteTypeType.CONSULTATION) {
							s = s + "<b>";
						}
						if (note.getNoLongerApplies()) {
							s = s + "<font style=\"text-decoration:line-through\">";
						}
						if (p.getMenuIDat(0) == MenuRoot.MAIN_EXAMINATION) {
							s = s + "<font color=green>";
						}
						if (p.getMenuIDat(0) == MenuRoot.MAIN_RADIOGRAPHIC) {
							s = s + "<font color=#800080>";
						}
						if (p.getMenuIDat(0) == MenuRoot.MAIN_DIAGNOSIS) {
							s = s + "<font color=#FF8C00>";
						}
						if (p.getMenuIDat(0) == MenuRoot.MAIN_PROGRESS_NOTES) {
							s = s + "<font color=blue>";
						}
						for (int i = 0; i < p.size() - 1; i++) {
							String curstr = StrTools.stripTags(p.getMenuText(m_DR.getClinicalContent(), i));
							if (pp != null && i < pp.size()) {
								String prestr = StrTools.stripTags(pp.getMenuText(m_DR.getClinicalContent(), i));
								if (prestr.equals(curstr)) {
									s = s + "&nbsp &nbsp &nbsp &nbsp ";
								} else {
									s = s + StrTools.stripTags(curstr);
									s = s + " ";
								}
							} else {
								s = s + StrTools.stripTags(curstr);
								s = s + " ";
							}
						}
						String fs = note.asString(m_DR.getClinicalContent(), true);
						s = s + StrTools.stripTags(fs);
						String[] s1 = CaseHistoryTreeCellRenderer.splitString(fs);
						String[] ss = { s1[0], s1.length > 1 ? s1[1] : "", s1.length > 2 ? s1[2] : "" };
						return s;
					}
					// A note without a menu path falls out of the switch, and the cell shows "-".
					break;
				}
				case COL_CREATED_BY: return note.getRecordedName();
				case COL_APPROVED:
					if (note.getApprovedDates() != null && !note.getApprovedDates().isEmpty()) {
						// Only the first approval's date and time are shown.
						return RxTimeTools.formatDate(note.getApprovedDates().get(0)) + " " + RxTimeTools.formatTime(note.getApprovedTimes().get(0));
					} else {
						return " ";
					}
				case COL_APPROVED_BY:
					// Joins all approver names with ", " and then drops the trailing separator;
					// for example, ["A", "B"] builds "A, B, " and returns "A, B".
					ArrayList<String> approvals = note.getApprovedName();
					if (approvals != null && !approvals.isEmpty()) {
						String approvers = "";
						for (String app : approvals) {
							approvers = approvers + app + ", ";
						}
						return approvers.substring(0, approvers.length() - 2);
					}
					return " ";
				case COL_LINK: {
						// Scans every menu level text for the "[i]" and "[dn]" tags. "[i]" adds a
						// link to the study reference, or to the image reference when there is no
						// study. "[dn]" adds the no-longer-applies reference link. Image links,
						// the consultation string and the free-text string are appended when
						// present. If none applies, the result is just "<html>".
						MenuPath p = note.getMenuPath();
						boolean hasilinktag = false, hasdlinktag = false;
						if (p != null) {
							for (int i = 0; i < p.size(); i++) {
								String curstr = p.getMenuText(m_DR.getClinicalContent(),i);
								if (curstr.indexOf("[i]") >= 0) {
									hasilinktag = true;
								}
								if (curstr.indexOf("[dn]") >= 0) {
									hasdlinktag = true;
								}
							}
						}
						String withlink = "<html>";
						if (hasilinktag) {
							if (note.getStudyRefString() != null) {
								withlink = withlink + " " + StrTools.getLinkString(note.getStudyRefString());
							} else if (note.getImageRefString() != null) {
								withlink = withlink + " " + StrTools.getLinkString(note.getImageRefString());
							}
						}
						if (hasdlinktag) {
							if (note.getNoLongerAppliesRefString() != null) {
								withlink = withlink + " " + StrTools.getLinkString(note.getNoLongerAppliesRefString());
							}
						}
						if (note.getImageLinksString() != null) {
							withlink = withlink + " " + note.getImageLinksString();
						}
						if (note.getConsultString() != null) {
							withlink = withlink + " <b>" + note.getConsultString() + "</b>";
						}
						if (note.getFreeTextString() != null) {
							withlink = withlink + " <b>" + note.getFreeTextString() + "</b>";
						}
						return withlink;
					}
				default:
					break;
			}
			return "-";
		}
		
		@Override
		public String getColumnName(int col) {
			// Uses the same compact remapping as getValueAt, so compact column 4 is titled "Link".
			if (!m_isExpanded) col = (int)(m_ColumnMap.get(col));
			switch (col) {
				case COL_DATE: return DiagResource.L_DATE;
				case COL_APPROVED_ICON: return "A";
				case COL_SITE: return "Site";
				case COL_NOTES: return ResDR.L_ADDITIONAL_NOTES;
				case COL_CREATED_BY: return "Created By";
				case COL_APPROVED: return "Approved";
				case COL_APPROVED_BY: return "By";
				case COL_LINK: return "Link";
				default: return "-"; 
			}
		}
		
		@Override
		public int getColumnCount() {
			// Eight in expanded mode, otherwise the size of the column map.
			if (m_isExpanded) return 8;
			return m_ColumnMap.size();
		}

		/**
		 * Every cell is read-only; the table is for display and selection.
		 */
		public boolean isCellEditable(int row, int col) { 
            return false;
		}
		
	}
	
	/**
	 * Builds the regular table and, outside stand-alone mode and when feature 25 is licensed, the
	 * radiology table; otherwise it returns early and leaves the radiology fields null. Both
	 * tables show the shared m_RightClickPopup, which initGUI creates later, before any popup can
	 * be triggered.
	 */
	private void createTables() {
		m_TableModel = new CaseHistoryTableModel();
		m_Table = new JTable(m_TableModel);
		resizeTableColumns(m_Table.getColumnModel());
		
		DataTipManager.get().register(m_Table);
		ToolTipManager.sharedInstance().registerComponent(m_Table);
		
		// add popup menu trigger
		MouseListener mlt = new MouseAdapter() { 
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_RightClickPopup.show(m_Table, e.getX(), e.getY());
				}
			}
			// Which event is the popup trigger depends on the platform, so press and release are
			// both checked. On a trigger, the row under the pointer is selected first so the
			// popup's actions apply to it.
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) {
					int row = m_Table.rowAtPoint(e.getPoint());
					m_Table.getSelectionModel().setSelectionInterval(row, row);
				}
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		};
		m_Table.addMouseListener(mlt);	
		
		// add listener for selection change
		m_Table.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateUIComponents();
			}
		});
		
		// Stand-alone mode skips the licence check and counts as unlicensed.
		boolean radiologyLicensed = (m_DR.inStandAloneMode() ? false : m_DR.getApp().isModuleOrFeatureLicensed(25));
		if (!radiologyLicensed) return;

		m_RadiologyTableModel = new RadiologyTableModel(m_DR);
		m_RadiologyTable = new RxTable(m_RadiologyTableModel, false);
		m_RadiologyTable.setTableHeader(null);
		m_RadiologyTable.setBackground(Color.WHITE);
		RadiologyTableCellRenderer renderer = new RadiologyTableCellRenderer(m_DR);
		m_RadiologyTable.setCellRenderer(renderer);
		
		//
		// add popup menu trigger
		//
		MouseAdapter mltRadiology = new MouseAdapter() { 
			
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_RightClickPopup.show(m_RadiologyTable, e.getX(), e.getY());
				}
			}
			
			// An ordinary press is passed to the radiology controller as a click on a note row and
			// column. A popup trigger selects the row unless it is a header row, then shows the
			// popup.
			public void mousePressed(MouseEvent e) {
				if (!e.isPopupTrigger()) {
					mouseClickedOnNote(e);
				} else {
					if (!isNoteHeader(e)) { // select row only if not header
						int row = m_RadiologyTable.rowAtPoint(e.getPoint());
						m_RadiologyTable.getSelectionModel().setSelectionInterval(row, row);
					}
					maybeShowPopup(e);
				}
			}
			
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}

			// Shows the hand cursor only over a link: column 0 for header rows and column 1 for
			// note rows.
			public void mouseMoved(MouseEvent e) {
				boolean linkCursor = false;
				int col = m_RadiologyTable.columnAtPoint(e.getPoint());
				if (hasLink(e)) {
					if (isNoteHeader(e)) {
						if (col == 0) { // header notes' link is at left col
							linkCursor = true;
						}
					} else {
						if (col == 1) { // non-header notes' link is at right col
							linkCursor = true;
						}
					}
				}
				if (linkCursor) {
					m_RadiologyTable.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				} else {
					m_RadiologyTable.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
			
			/** Returns true if this is a note header.
			 * 
			 * @param e
			 * @return
			 */
			private boolean isNoteHeader(MouseEvent e) {
				NoteRow note = getClickedNoteRow(e);
				if (note != null) {
					return note.isHeader();
				}
				return false;
			}
			
			/** Returns true if the note has a link.
			 * 
			 * @param e
			 * @return
			 */
			private boolean hasLink(MouseEvent e) {
				NoteRow note = getClickedNoteRow(e);
				if (note != null) {
					return note.hasLink();
				}
				return false;
			}
			
			/** Returns the note row that was mouse clicked or null.
			 * 
			 * @param e
			 * @return
			 */
			private NoteRow getClickedNoteRow(MouseEvent e) {
				int row = m_RadiologyTable.rowAtPoint(e.getPoint());
				return m_RadiologyTableModel.getNoteRowAt(row);
			}
			
			// Exceptions from the controller are logged and swallowed, so the press handler
			// returns normally.
			private void mouseClickedOnNote(MouseEvent e) {
				try {
					int col = m_RadiologyTable.columnAtPoint(e.getPoint());
					NoteRow noteRow = getClickedNoteRow(e);
					if (noteRow != null ) {
						RadiologyController ctrl = RadiologyController.getInstance();
						if (ctrl != null) {
							ctrl.noteClicked(noteRow, col);
						}
					}
				} catch (Exception ex) {
					RxLogWriter.writeLogMsg("CaseHistoryPanel: mouseClickedOnHeader: ", ex);
					ex.printStackTrace();
				}
			}
		};
		m_RadiologyTable.addMouseListener(mltRadiology);
		// The same adapter is registered for motion too, so its mouseMoved keeps the cursor up to
		// date.
		m_RadiologyTable.addMouseMotionListener(mltRadiology);
		
		// add listener for selection change
		m_RadiologyTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				updateUIComponents();
			}
		});
		
	}
	
	/**
	 * Sets up the internal GUI structures.
	 */
	public void initGUI() {

		// create a new model
		m_TreeModel = new CaseHistoryTreeModel(m_DR, null);
		// create the root node
		m_RootNode = new CaseHistoryTreeNode(m_TreeModel, null, null, 0, false);
		// add the root node to the new model
		m_TreeModel.setRoot(m_RootNode);

		// Builds the tree model with an empty root, the tree, both tables, the actions, toolbar
		// buttons, menu items, popup and the toolbar, then registers the listeners; it must run
		// once, after the constructor. The renderer is created from the main frame's Graphics, so
		// the main frame must already exist.
		CaseHistoryTreeCellRenderer renderer = new CaseHistoryTreeCellRenderer(m_DR.getMainFrame().getGraphics());

		m_Tree = new JTree(m_TreeModel)
		{
			public void setVisible(boolean f) {
				super.setVisible(f);
			}
		};

		// create a new table model
		createTables();

		// With the root hidden, the visible top-level rows are the root's children, which the
		// path-count checks in expandTopLevel rely on.
		m_Tree.setRootVisible(false);
		m_Tree.setShowsRootHandles(false);
		RomexisLookAndFeel.setFont(m_Tree);
		m_Tree.setLargeModel(true);
		// A row height of 0 makes JTree ask the renderer for each row's height, so multi-line
		// notes get taller rows.
		m_Tree.setRowHeight(0);
		// x offset of the hyperlink rectangles within a tree row
		m_ColOffset = 19;
		
		addTreeListeners();
		m_Tree.setCellRenderer(renderer);
		renderer.setBackgroundSelectionColor(Color.LIGHT_GRAY);
		
		m_CaseHistoryScrollPane = new JScrollPane( m_Tree );
		m_CaseHistoryScrollPane.setAlignmentX(0.0f);
		m_CaseHistoryScrollPane.setAlignmentY(0.0f);
		m_CaseHistoryScrollPane.getViewport().setBackground(Color.WHITE);
		m_CaseHistoryScrollPane.addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
			}
		});
		// A resize clears the renderer cache and reloads the model so row heights are computed
		// again for the new width. Reloading collapses the tree, so it is then expanded again to
		// match the expand toggle: top level when the toggle is selected, every row otherwise.
		m_CaseHistoryScrollPane.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				try {
					renderer.clearCache();
					((DefaultTreeModel)m_Tree.getModel()).reload();
					if (m_ExpandButton.isSelected()) {
						expandTopLevel();
					} else {
						expandAll();						
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			@Override
			public void componentShown(ComponentEvent e) {
			}
		});
		// create the popup menu items
		m_NoLongerAppliesAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				onNoLongerAppliesAction();
			}
		};

		Action unApproveAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				removeApproval();
			}
		};

		AbstractAction approveaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				approve();
			}
		};
		AbstractAction deleteaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				deleteSelectedNotes();
			}
		};
		AbstractAction attachaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				attach();
			}
		};
		// A selected expand toggle shows the top-level view; a deselected one expands every row.
		AbstractAction expandaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				if ((m_ExpandButton).isSelected()) {
					m_NeedToExpand = true;
					expandTopLevel();
				} else {
					expandAll();
				}
			}
		};

		AbstractAction addfreetextaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAddFreeText();
			}
		};
		
		AbstractAction addconsultaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onAddConsult();
			}
		};
	
		AbstractAction editselection = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				editToothSelection();
			}
		};

		// The button and the menu item share this action; onGoBack tells them apart by the event
		// source.
		AbstractAction gobackaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onGoBack(e);
			}
		};
		 
		AbstractAction toothaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				updateToTableOrTreeView();
			}
		};
		
		// Both filter toggles share this action; showThisNote reads their states during the
		// replay.
		AbstractAction filteraction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				refreshView();
			}
		};
		
		AbstractAction imageaddaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				addImageToNote();
			}
		};
		
		AbstractAction searchaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				searchNote();
			}
		};
		
		AbstractAction highlightaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				highlightNote();
			}
		};

		AbstractAction printaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onPrint();
			}
		};

		AbstractAction relatedaction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				filterNote();
			}
		};
		
		// create the button with appropriate icons
		m_ApproveButton = createButton(approveaction, 
				ResDR.loadIcon("i_approve_case.png"), 
				ResDR.loadIcon("i_approve_case_s.png"), 
				ResDR.loadIcon("i_approve_case_h.png"),
				null, false);
		
		m_DeleteButton = createButton(deleteaction,
				ResDR.loadIcon("i_delete_case.png"), 
				ResDR.loadIcon("i_delete_case_s.png"), 
				ResDR.loadIcon("i_delete_case_h.png"),
				null, false);
		
		m_AttachmentButton = createButton(attachaction,
				ResDR.loadIcon("i_add_attachment.png"),
				ResDR.loadIcon("i_add_attachment_s.png"), 
				ResDR.loadIcon("i_add_attachment_h.png"),
				null, false);
		
		m_HighlightButton = createButton(highlightaction,
				ResDR.loadIcon("i_highlight_case.png"),
				ResDR.loadIcon("i_highlight_case_s.png"), 
				ResDR.loadIcon("i_highlight_case_h.png"),
				null, false);
		
		m_ImageAddButton = createButton(imageaddaction,
				ResDR.loadIcon("i_link_case.png"),
				ResDR.loadIcon("i_link_case_s.png"), 
				ResDR.loadIcon("i_link_case_h.png"),
				null, false);
		
		// Go-back, expand, the two filters and tooth-by-tooth are toggle buttons (last argument
		// true), because their selected state is read elsewhere; the other buttons are plain push
		// buttons.
		m_GoBackButton = createButton(gobackaction,
				ResDR.loadIcon("i_upto_this_case.png"),
				ResDR.loadIcon("i_upto_this_case_s.png"), 
				ResDR.loadIcon("i_upto_this_case_h.png"),
				null, true);
		
		m_SearchButton = createButton(searchaction,
				ResDR.loadIcon("i_search_case.png"),
				ResDR.loadIcon("i_search_case_s.png"), 
				ResDR.loadIcon("i_search_case_h.png"),
				null, false);
		
		
		m_PrintButton = createButton(printaction, ResDR.loadIcon("i_print_case.png"), ResDR.loadIcon("i_print_case_s.png"), ResDR.loadIcon("i_print_case_h.png"), null, false);
		
		m_ExpandButton = createButton(expandaction, ResDR.loadIcon("i_expand_case.png"), ResDR.loadIcon("i_expand_case_s.png"), ResDR.loadIcon("i_expand_case_h.png"), null, true);
		
		m_ShowOnlySelectedToothHistoryButton = createButton(filteraction, ResDR.loadIcon("i_sel_tooth_case.png"), ResDR.loadIcon("i_sel_tooth_case_s.png"), ResDR.loadIcon("i_sel_tooth_case_h.png"), null, true);

		m_ShowOnlySelectedImageHistoryButton = createButton(filteraction, ResDR.loadIcon("i_sel_image_case.png"), ResDR.loadIcon("i_sel_image_case_s.png"), ResDR.loadIcon("i_sel_image_case_h.png"), null, true);
		
		m_ShowToothByToothHistoryButton = createButton(toothaction, ResDR.loadIcon("i_tooth_by_tooth.png"), ResDR.loadIcon("i_tooth_by_tooth_s.png"), ResDR.loadIcon("i_tooth_by_tooth_h.png"), null, true);
		
		// create the menu items
		m_ApproveMenu = new JMenuItem("Approve...", ResDR.loadIcon("i_16_approve_case.png"));
		m_ApproveMenu.addActionListener(approveaction);
		
		m_DeleteMenu = new JMenuItem("Delete", ResDR.loadIcon("i_16_delete_case.png"));
		m_DeleteMenu.addActionListener(deleteaction);
		
		m_AttachMenu = new JMenuItem("Add Attachment...", ResDR.loadIcon("i_16_add_attachment.png"));
		m_AttachMenu.addActionListener(attachaction);
		
		m_ExpandMenu = new JCheckBoxMenuItem(expandaction);
		m_ExpandMenu.setIcon(ResDR.loadIcon("i_16_expand_case.png"));
		
		m_AddFreeTextMenu = new JMenuItem("Enter A Free Text Note");
		m_AddFreeTextMenu.addActionListener(addfreetextaction);

		m_AddConsultMenu = new JMenuItem("Enter A Consultation");
		m_AddConsultMenu.addActionListener(addconsultaction);

		m_EditSelectionMenu = new JMenuItem("Edit Tooth Selection");
		m_EditSelectionMenu.addActionListener(editselection);

		m_GoBackMenu = new JMenuItem("Replay Upto Here", ResDR.loadIcon("i_16_upto_this_case.png"));
		m_GoBackMenu.addActionListener(gobackaction);
		
		m_ImageAddMenu = new JMenuItem("Add Image Link", ResDR.loadIcon("i_16_link_case.png"));
		m_ImageAddMenu.addActionListener(imageaddaction);
		
		m_SearchMenu = new JMenuItem("Search...", ResDR.loadIcon("i_16_search_case.png"));
		m_SearchMenu.addActionListener(searchaction);
		
		m_HighlightMenu = new JMenuItem("Highlight", ResDR.loadIcon("i_16_highlight_case.png"));
		m_HighlightMenu.addActionListener(highlightaction);
		
		m_PrintMenu = new JMenuItem("Print...", ResDR.loadIcon("i_16_print_case.png"));
		m_PrintMenu.addActionListener(printaction);
		
		// The item shown as "Strikethrough" runs onNoLongerAppliesAction.
		m_NoLongerAppliesMenuItem = new JMenuItem("Strikethrough");
		m_NoLongerAppliesMenuItem.addActionListener(getNoLongerAppliesAction());

		m_UnApproveMenuItem = new JMenuItem("Remove Approval");
		m_UnApproveMenuItem.addActionListener(unApproveAction);

		m_FilterMenu = new JMenuItem("Show Related Case History");
		m_FilterMenu.addActionListener(relatedaction);
		
		// The popup is built only after every item exists, because createPopupMenu adds them by
		// reference.
		createPopupMenu(m_isInDR);
		
		// initial toolbar button states
		m_ApproveButton.setEnabled( true );
		m_PrintButton.setEnabled( true );
		// Delete starts disabled; updateUIComponents enables it once a selection allows it.
		m_DeleteButton.setEnabled( false );
		m_AttachmentButton.setEnabled( true );

		// add buttons to the panel
		m_CaseHistoryTools = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_CaseHistoryTools.setOpaque(false);
		
		m_CaseHistoryTools.add( m_ApproveButton );
		m_CaseHistoryTools.add( m_DeleteButton );
		m_CaseHistoryTools.add( m_AttachmentButton );
		m_CaseHistoryTools.add( Box.createHorizontalStrut(4));
		m_CaseHistoryTools.add( m_ImageAddButton );
		m_CaseHistoryTools.add( Box.createHorizontalStrut(6));
		m_CaseHistoryTools.add( m_GoBackButton );
		m_CaseHistoryTools.add( Box.createHorizontalStrut(4));
		m_CaseHistoryTools.add( m_SearchButton );
		m_CaseHistoryTools.add( Box.createHorizontalStrut(4));
		m_CaseHistoryTools.add( m_PrintButton );
		m_CaseHistoryTools.add( Box.createHorizontalStrut(8));
		m_CaseHistoryTools.add( m_ExpandButton );
		m_CaseHistoryTools.add( m_ShowOnlySelectedToothHistoryButton );
		m_CaseHistoryTools.add( m_ShowOnlySelectedImageHistoryButton);		
		m_CaseHistoryTools.add( m_ShowToothByToothHistoryButton);
		m_CaseHistoryTools.add( Box.createHorizontalGlue());
		
		// fix the final layout for the panel
		m_CaseHistoryTools.setMaximumSize( new Dimension( m_CaseHistoryTools.getMaximumSize().width, m_CaseHistoryTools.getPreferredSize().height ) );
		
		// add the children to the main panel
		m_Panel = AuxStuff.createVerticalBox();
		m_Panel.setOpaque(false);
		m_Panel.add( m_CaseHistoryScrollPane );
		m_Panel.add( m_CaseHistoryTools );
		
		// set custom component size of the Case History Panel
		m_Panel.setPreferredSize( new Dimension( 380, 9999 ) );
		// With a height of 9999, the vertical box can give the panel whatever height is available,
		// while its width stays at 380.
		m_Panel.setMaximumSize( new Dimension( 380, 9999 ) );
		
		// register listeners
		m_Panel.addHierarchyListener( new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent he) {
				// When addedLastNote ran while the panel was hidden, it left m_DidNotUpdate set;
				// the first hierarchy change that finds the panel showing completes that work.
				if (m_DidNotUpdate && m_Panel.isShowing()) {
					addedLastNote();
				}
			}
		});

		// add selection listener for mouth model
		m_DR.getModel().getSelection().addListener(this);
		
		// add selection listener for image selection model
		if (m_DR.getDRImaginServices() != null) {
			// The image listener is registered only when imaging services exist; otherwise
			// m_ImageSelection stays null.
			m_DR.getDRImaginServices().addImageSelectionListener(this);
		}

		// Sets the initial enabled states from the empty selection.
		updateUIComponents();
		
	}
	
	// text components of the table which has already added an HyperLinkListener.
	private boolean[] m_MouseMoveHyperLinkListenerAdded = new boolean[1024];
	/**
	 * Flags indexed by a node's m_InsertOrder record whether a hyperlink listener was already
	 * added to the renderer's editor pane for that node, so repeated mouse moves and clicks do not
	 * stack listeners. When an index does not fit, the array is copied to that index plus 256.
	 */
	private boolean[] m_MouseClickedHyperLinkListenerAdded = new boolean[1024];
	/**
	 * Node under the last tree click; the editor pane's hyperlink listener reads it later, when it
	 * reports ACTIVATED.
	 */
	private CaseHistoryTreeNode m_ClickedNode;

	boolean m_DidNotUpdate;
	/**
	 * th is the text height measured from the patient paragraph in print and is used as the row
	 * height; sth is the height of one 10-point line and is used to count how many lines a wrapped
	 * paragraph takes. Once th is set, getParagraph gives every paragraph that height.
	 */
	PFUnit th;
	PFUnit sth;

	private void addTreeListeners(){
		
		// for mouse hand cursor
		m_Tree.addMouseMotionListener(new MouseMotionAdapter() {
			// Renders the hovered node's cell, expects its second child to be a JEditorPane, and
			// repeats the mouse move on that pane with coordinates moved into the pane, so that
			// the pane's own hyperlink detection can report ENTERED. The x coordinate is taken
			// relative to the row bounds and shifted by a further 16 pixels.
			public void mouseMoved(MouseEvent me) {
				m_OverHyperLink = false; 
				TreePath path = m_Tree.getPathForLocation(me.getX(), me.getY());
				if(path == null)
					return;
				TreeNode node = (TreeNode)path.getLastPathComponent();
				JPanel p = (JPanel) m_Tree.getCellRenderer()
						.getTreeCellRendererComponent(m_Tree, node, false, m_Tree.isExpanded(path), node.isLeaf(), 0, false);
				// entire TreeNode.
				Rectangle raPath = m_Tree.getPathBounds(path);
				
				// component 1 is expected to be the JEditorPane.
				if( !(p.getComponent(1) instanceof JEditorPane)) return;
				JEditorPane jep = (JEditorPane) p.getComponent(1);
				// use insert order to ensure the same cell uses the same flag.
				int irow = ((CaseHistoryTreeNode)node).m_InsertOrder;
				if(irow >= m_MouseMoveHyperLinkListenerAdded.length)
					m_MouseMoveHyperLinkListenerAdded = Arrays.copyOf(m_MouseMoveHyperLinkListenerAdded, irow+256);
				if( !m_MouseMoveHyperLinkListenerAdded[irow]){
					m_MouseMoveHyperLinkListenerAdded[irow] = true;
					jep.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
							HyperlinkEvent.EventType type = hyperlinkEvent.getEventType();
							URL url = hyperlinkEvent.getURL();
							if (type == HyperlinkEvent.EventType.ENTERED) {
								m_OverHyperLink = true;
							}
						}
					});
				}
				// MouseMoved offsets are relative to TreeNode, we need to make it relative to
				// the JEditorPane.
				MouseEvent me2 = new MouseEvent(
						jep, //Component source, 
						me.getID(),//int id, 
						me.getWhen(),//long when, 
						me.getModifiers(),//int modifiers, 
						me.getX()-raPath.x-16,//int x, 
						me.getY()-raPath.y,//int y, 
						me.getClickCount(),//int clickCount, 
						me.isPopupTrigger()//boolean popupTrigger)
						);
				// If we're no longer within the jep, do not invoke mouse moved action on the jep to update the
				// hyper link text under the mouse cursor. The jep is partially cut by the tree node now, 
				// the text under the mouse cursor may be it's next line's.
				if(me2.getX() < 0)
					return;
				// Moves outside the row's width are dropped as well, like those to the left of the
				// pane.
				if(me2.getX() > raPath.width)
					return;
				// The renderer component is only painted, never shown, so the move is delivered by
				// calling its listeners directly.
				for(MouseMotionListener ml : jep.getMouseMotionListeners()){
					ml.mouseMoved(me2);
				}
			}
		});
		
		// for mouse click on hyper link word.
		m_Tree.addMouseListener(new MouseAdapter() {
			// Repeats clicks on the renderer's editor pane in the same way. When the pane reports
			// ACTIVATED, the URL text is split at ';' and the second part is parsed as the link
			// number; for example, a URL ending in ";2" triggers link 2 of the clicked node's
			// note. A second part that is not a number makes parseInt throw.
			public void mouseClicked(MouseEvent me) {
				// find the tree path of the node we've clicked.
				TreePath path = m_Tree.getPathForLocation(me.getX(), me.getY());
				if(path == null)
					return;
				// these will be updated in the JEditorPane's HyperLinkUpdated event.
				m_ClickedNode = (CaseHistoryTreeNode)path.getLastPathComponent();
				// update the node to the cell renderer.
				JPanel p = (JPanel) m_Tree.getCellRenderer()
						.getTreeCellRendererComponent(m_Tree, m_ClickedNode, false, m_Tree.isExpanded(path), m_ClickedNode.isLeaf(), 0, false);
				// entire TreeNode.
				Rectangle raPath = m_Tree.getPathBounds(path);
				
				if( !(p.getComponent(1) instanceof JEditorPane)) return;
				JEditorPane jep = (JEditorPane) p.getComponent(1);
				int irow = m_ClickedNode.m_InsertOrder;
				// use insert order to ensure the same cell uses the same flag.
				if(irow >= m_MouseClickedHyperLinkListenerAdded.length)
					m_MouseClickedHyperLinkListenerAdded = Arrays.copyOf(m_MouseClickedHyperLinkListenerAdded, irow+256);
				if( !m_MouseClickedHyperLinkListenerAdded[irow]){
					m_MouseClickedHyperLinkListenerAdded[irow] = true;
					jep.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent) {
							HyperlinkEvent.EventType type = hyperlinkEvent.getEventType();
							URL url = hyperlinkEvent.getURL();
							if (type == HyperlinkEvent.EventType.ACTIVATED) {
								// user clicked on the hyper link text.
								System.out.println("URL: " + url + " :Activated");
								String []lnk = url.toString().split(";");
								if(lnk.length > 1){
									int linkno = Integer.parseInt(lnk[1]);
									System.out.println("NOTE:"+
											m_ClickedNode.m_Note.asString(m_DR.getClinicalContent(),true)+
											":"+linkno);
									triggerHyperLink(m_ClickedNode.m_Note, linkno);
								}
							}
						}
					});
				}

				// MouseMoved offsets are relative to TreeNode, we need to make it relative to
				// the JEditorPane.
				MouseEvent me2 = new MouseEvent(
						jep, //Component source, 
						me.getID(),//int id, 
						me.getWhen(),//long when, 
						me.getModifiers(),//int modifiers, 
						me.getX()-raPath.x-16,//int x, 
						me.getY()-raPath.y,//int y, 
						me.getClickCount(),//int clickCount, 
						me.isPopupTrigger()//boolean popupTrigger)
						);
				for(MouseListener ml : jep.getMouseListeners()){
					ml.mouseClicked(me2);
				}
			}
		});
		
		// use this instead of default to enable long tooltip text.
		ToolTipManager.sharedInstance().registerComponent(m_Tree);

		// finally, add this panel as a listener when the user changes the tree selection
		m_Tree.addTreeSelectionListener(new TreeSelectionListener() {
			// getSelectedNotes(true) is used so that a selection change never opens the warning
			// dialog; Strikethrough is enabled only when the selection yields notes.
			public void valueChanged(TreeSelectionEvent tse) {
				// update the view to reflect the selection
				if ( getSelectedNotes(true).isEmpty() ) {
					// nothing is selected
					m_NoLongerAppliesMenuItem.setEnabled(false);
				} else {
					// notes are selected
					m_NoLongerAppliesMenuItem.setEnabled(true);
				}
			}
		} );
		
		// On a popup trigger, the row under the pointer is selected and the point is stored before
		// the popup opens.
		MouseListener ml = new MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					m_PopX = e.getX();
					m_PopY = e.getY();
					m_RightClickPopup.show(m_Tree, e.getX(), e.getY());
				}
			}
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger()) 
				{
					m_Tree.setSelectionRow(m_Tree.getRowForLocation(e.getX(), e.getY()));
				}
				maybeShowPopup(e);
			}
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		};
		m_Tree.addMouseListener(ml);
		// Finds the closest row, turns the click into coordinates within that row minus
		// m_ColOffset, and tests them against the node's link rectangles, stored per link number.
		// A hit triggers that link while a wait cursor is shown. Example: for a row starting at
		// x=40, a click at x=100 is tested at x=41 (100 - 40 - 19).
		m_Tree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				TreePath path = m_Tree.getClosestPathForLocation(e.getX(), e.getY());
                if(path != null) {
                        Rectangle r = m_Tree.getPathBounds(path);
                        if(r != null) {
                        	int x = e.getX() - r.x - m_ColOffset;
							CaseHistoryTreeNode node = (CaseHistoryTreeNode)path.getLastPathComponent();
							if (node.m_Note != null) {
								
								int lnkno = -1;
								if (!node.m_LinkList.isEmpty()) {
									int y = e.getY() - r.y;
									for( Integer lnk : node.m_LinkList.keySet()) {
										for(Rectangle re : node.m_LinkList.get(lnk) ) {
											if(re.contains(x, y)) {
												lnkno = lnk;
												break;
											}
										}
									}
								}
								if (lnkno >= 0) {
									m_DR.getMainFrame().setCursor(Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ));
									triggerHyperLink(node.m_Note, lnkno);
									m_DR.getMainFrame().setCursor(Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ));
								}
							}
                        }
				}
			}
		});
		// The selection model is kept in a field, and every change to it refreshes the button
		// states.
		m_SelectioModel = m_Tree.getSelectionModel();
		// add listener for selection change
		m_SelectioModel.addTreeSelectionListener( new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				updateUIComponents();
			}
		});
	}
	
	/**
	 * Marks the selected notes as no longer applying and adds a referring
	 * "no longer applies" note for each of them.
	 */
	private void onNoLongerAppliesAction() {
		// For each selected note, creates a NO_LONGER_APPLIES note with an empty selection that
		// refers back to the note's ID, and copies the original's requires-approval setting from
		// its final menu item. The original is marked as no longer applying, with the person, the
		// name, and the new note's recorded date and time. The new notes are added to the manager,
		// and the database is written once at the end.
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		if (lst == null || lst.isEmpty()) return;
		for (ADentalNote anote : lst)
		{
			boolean requiresapproval = anote.getMenuPath().getFinalNode(m_DR.getClinicalContent()).requiresApproval();
			ADentalNote note = ADentalNote.createNote(m_DR, NoteTypeType.NO_LONGER_APPLIES, ActionType.NONE, new PlainSelection(), new MenuPath(MenuRoot.NO_LONGER_APPLIES_MENU_ID), requiresapproval);
			note.setNoLongerAppliesRef(anote.getNoteID());
			
			// Without a current user, person ID 2 and the name "2" are recorded.
			int personid = 2;
			String personname = "2";
			if (m_DR.getCUser() != null) {
				personid = m_DR.getCUser().getPersonID();
				personname = m_DR.getDentalNotesMgr().getName(personid);
			}
			
			anote.setNoLongerAppliesBy(personid);
			anote.setNoLongerAppliesName(personname);
			anote.setNoLongerAppliesDate(note.getRecordedDate());
			anote.setNoLongerAppliesTime(note.getRecordedTime());

			anote.setNoLongerApplies(true, true);

			m_DR.getDentalNotesMgr().addNote(note);
		}
		m_DR.getDentalNotesMgr().updateDatabase();
	}
	
	/**
	 * Wraps the action in a toggle button or a push button, sets the normal, selected, pressed and
	 * rollover icons, clears the text so only the icon shows, and fixes all four sizes to the
	 * icon's image size so BoxLayout cannot stretch the button. The icon must not be null, since
	 * its image is read for the size. Every call here passes a null tooltip; updateUIComponents
	 * sets the tooltips.
	 */
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon, ImageIcon rolloverIcon, String toolTip, boolean toggleButton)
	{
		if (toolTip != null)
		{
			action.putValue(Action.SHORT_DESCRIPTION, toolTip);
		}
		AbstractButton button;
		if (toggleButton)
			button = new JToggleButton(action);
		else
			button = new JButton(action);
		
		if (icon != null) button.setIcon(icon);
		if (selectedIcon != null)
		{
			button.setSelectedIcon(selectedIcon);
			button.setPressedIcon(selectedIcon);
		}
		if (rolloverIcon != null) button.setRolloverIcon(rolloverIcon);
		
		button.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
		
		button.setHorizontalAlignment(SwingConstants.CENTER);
		
		button.setText(null);
		
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);

		button.setSize( new Dimension( w, h ) );
		button.setMinimumSize( new Dimension( w, h ) );
		button.setPreferredSize( new Dimension( w, h ) );
		button.setMaximumSize( new Dimension( w, h ) );
		
		button.setBackground( new Color( 252, 253, 254 ) );

		return button;
	}
	
	/**
	 * Adds a free-text note with no referenced note, placing its input dialog over this panel.
	 */
	public void addRadiologyFreeText() {
		addConsult(0, getPanel(), true);
	}
	
	/**
	 * Opens the input dialog for the free-text or consultation menu; on cancel nothing is created.
	 * It then sets the menu panel's note type, takes the approver ID from InputDialog.user (0 when
	 * there is none), updates the image selection, generates the note against the current mouth
	 * selection with noteref as the referenced note, and rechecks the no-longer-applies
	 * references. It is static and works on the shared m_DR.
	 */
	public static void addConsult(int noteref, JComponent panel, boolean freetext) {
		DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(freetext ? MenuRoot.FREE_TEXT_NOTE_MENU_ID : MenuRoot.CONSULTATION_MENU_ID);
		MenuViewItem mvi = new MenuViewItem(m_DR, "", dmi);
		if (!InputDialog.getInput(m_DR, panel, mvi, -1, -1, false)) return;
		
		m_DR.getMenuPanel().setNoteType(freetext ? NoteTypeType.FREE_TEXT_NOTE : NoteTypeType.CONSULTATION);
		
		// if this is an appproved note
		int apprid = 0;
		if (InputDialog.user != null) apprid = InputDialog.user.getPersonID();
		
		// set the current image selection
		mvi.updateImageSelection();
		
		// generate the dental note
		mvi.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), apprid, noteref, false, false);
		
		// update "no longer applies" references
		m_DR.getDentalNotesMgr().checkNoLongerAppliesRefs();
	}

	/**
	 * Makes two passes: the first finds the tallest preferred height, the second gives every child
	 * that height as preferred and maximum height and aligns it to the top. For example, heights
	 * of 20, 24 and 22 all become 24. Every child must be a JComponent or the cast fails.
	 */
	public static void uniformizeHeights( JComponent container ) {
		int h = 0;
		for( int i = 0; i < container.getComponentCount(); i++ ) {
			Component c = container.getComponent( i );
			h = Math.max( h, c.getPreferredSize().height );
		}
		for( int i = 0; i < container.getComponentCount(); i++ ) {
			JComponent c = (JComponent)container.getComponent( i );
			c.setAlignmentY( 0.0f );
			c.setPreferredSize( new Dimension( c.getPreferredSize().width, h ) );
			c.setMaximumSize( new Dimension( c.getPreferredSize().width, h ) );
		}
	}
	
	/**
	 * Utility method, which creates a key for the given note.
	 *
	 * @param cc Not used.
	 * @param note The note whose key is wanted.
	 * @param nesting The nesting level of the note.
	 *
	 * @return The key for the given note.
	 */
	private Object generateKey(RootDesc cc, ADentalNote note, int nesting)
	{
		// The key is the note's generated text at that nesting level; cc is ignored.
		return note.generateText(nesting);
	}

	
	// ****************************************************************************************
	// Public API
	// ****************************************************************************************
	
	/**
	 * Returns the panel that represents the Case History Panel's front-end.
	 *
	 * @return The page (panel) representing the Case History part of the GUI.
	 */
	public JComponent getPanel()
	{
		return m_Panel;
	}

	/**
	 * Returns the scroll panel that represents the Case History.
	 *
	 * @return The scroll pane representing the Case History part of the GUI.
	 */
	public JScrollPane getScrollPanel()
	{
		return m_CaseHistoryScrollPane;
	}

	/**
	 * Clears the data structures on the panel, necessary e.g. n case a new file has been opened
	 * and the previous one closed.
	 */
	public void clearNotes()
	{
		// Saves the vertical scroll position, with x reset to 0, for addedLastNote to restore;
		// clears the alert data; and installs a brand-new tree model with a fresh root instead of
		// emptying the old one. m_NeedToExpand is set so that the next addedLastNote expands the
		// rebuilt tree.
		clearPoint = m_CaseHistoryScrollPane.getViewport().getViewPosition();
		clearPoint.x = 0;
		m_Inserted = 0;
		AlertTab.clearAlertsDS();
		m_LastNode = null;
		m_TreeModel = new CaseHistoryTreeModel(m_DR, null);
		// create the root node
		m_RootNode = new CaseHistoryTreeNode(m_TreeModel, null, null, 0, false);
		// add the root node to the new model
		m_TreeModel.setRoot(m_RootNode);
		m_Tree.setModel(m_TreeModel);
		m_NeedToExpand = true;
	}

	/**
	 * Inserts like addNote, but repaints, scrolls to and selects the new node at once instead of
	 * waiting for addedLastNote. An alert is registered even when the filters then reject the
	 * note.
	 */
	public void replaceNote(ADentalNote note, ADentalNote oldnote)
	{
		if (note.isAlert()) {
			AlertTab.addAlert(ADentalNote.getPlainString(note));
		}
		if (!showThisNote(note)) return;
		CaseHistoryTreeNode nn = m_TreeModel.insert(note, true);
		m_LastNode = nn;
		m_Inserted++;

		m_Tree.repaint();
		// The target row defaults to the last row and is replaced by the inserted node's row when
		// there is one.
		int row = m_Tree.getRowCount() - 1;
		if (m_LastNode != null) { 
			TreePath t = new TreePath(m_TreeModel.getPathToRoot(m_LastNode));
			m_Tree.getModel().valueForPathChanged(t, m_LastNode);
			if (t != null) {
				row = m_Tree.getRowForPath(t);
			}
		}
		m_Tree.scrollRowToVisible(row);
		m_Tree.setSelectionRow(row);		
	}
	
	
	/**
	 * Adds a dental note to the Case History Panel's current note hierarchy. The
	 * tree is not expanded and scrolled until addedLastNote is called; this
	 * allows simulations of replays and at the end a single call to addedLastNote
	 * must be made.
	 */
	public void addNote(ADentalNote note)
	{
		// The alert is registered before the filter check, so an alert note that the filters hide
		// still reaches the alert tab.
		if (note.isAlert()) {
			AlertTab.addAlert(ADentalNote.getPlainString(note));
		}
		if (!showThisNote(note)) return;
		CaseHistoryTreeNode nn = m_TreeModel.insert(note, true);
		m_LastNode = nn;
		m_Inserted++;
	}
	
	

	/**
	 * This method must be called when all notes have been added via addNote. It expands
	 * the tree, scrolls to and selects the last entered node and refreshes the tables.
	 */
	public void addedLastNote() {
		// If the panel is not showing, the work is postponed through m_DidNotUpdate and the
		// hierarchy listener finishes it later. Otherwise there are three cases: after a patient
		// change, a top-level expansion runs now and the expand toggle is selected later on the
		// event queue; when a full expansion is pending, it is either a top-level expansion
		// (toggle on) or an expansion of every leaf under the root; otherwise only the subtree of
		// the last inserted node is expanded. Then the last node is selected, the scroll position
		// restored and both tables refilled.
		if (!m_Panel.isShowing()) {
			m_DidNotUpdate = true;
			return;
		}
		m_DidNotUpdate = false;
		// add all these items to the model, but don't reload, bcoz reloading
		// after each insert is time-consuming.
		TreeNode tn = (TreeNode)m_Tree.getModel().getRoot();
		// Because the flag is cleared here, only the first batch after a patient change gets the
		// top-level treatment.
		if (m_PatientChanged){
			m_PatientChanged = false;
			// JScrollPane's Viewport size calculation will be messed if we dont finish expanding early.
			expandTopLevel();
			SwingUtilities.invokeLater(new Runnable() { 
					// setSelected on a toggle button does not fire its action, so this only
					// updates the toggle's look to match the expansion just done.
					public void run() {m_ExpandButton.setSelected(true);} 
				}); 
		} else if (m_NeedToExpand) {
			if (m_ExpandButton.isSelected()) {
				SwingUtilities.invokeLater(new Runnable() { 
					public void run() {expandTopLevel();} 
				});
			} else {
				expandChildren(tn);
				m_NeedToExpand = false;
			}
		} else if (m_LastNode != null) {
			expandChildren( m_LastNode );
		}
		m_ExpandUpdate = true;
		m_Tree.repaint();
			int row = m_Tree.getRowCount() - 1;
			if (m_LastNode != null) {
				TreePath t = new TreePath(m_TreeModel.getPathToRoot(m_LastNode));
				m_Tree.getModel().valueForPathChanged(t, m_LastNode);
				if (t != null) {
					row = m_Tree.getRowForPath(t);
				}
			}
		m_Tree.scrollRowToVisible(row);
		m_Tree.setSelectionRow(row);
		// The position saved by clearNotes wins; without one, the vertical position is kept and
		// the view is scrolled fully left.
		if (clearPoint != null) {
			m_CaseHistoryScrollPane.getViewport().setViewPosition(clearPoint);
		} else {
			Point old = m_CaseHistoryScrollPane.getViewport().getViewPosition();
			old.x = 0;
			m_CaseHistoryScrollPane.getViewport().setViewPosition(old);
		}
		clearPoint = null;
		
		// Both table models receive the same fresh copy of the manager's note list.
		ArrayList<ADentalNote> notes = new ArrayList<ADentalNote>(m_DR.getDentalNotesMgr().getDentalNotes());
		m_TableModel.setData(notes);
		m_Table.scrollRectToVisible(m_Table.getCellRect(m_TableModel.getRowCount() - 1, 0, true));
		if (m_RadiologyTableModel != null) {
			m_RadiologyTableModel.setData(notes);
		}
	}

	/** Returns true if this panel receives "no longer applies" notes in a separate notes stream.
	 * 
	 * @return
	 */
	public boolean receivesNoLongerAppliesNotes() {
		// Always true, so the notes stream delivers no-longer-applies notes to this panel as well.
		return true;
	}
	
	public void clearTreeSelection() {
		m_Tree.clearSelection();
	}

	/** Selects a node on the tree.
	 * 
	 * @param note
	 */
	public void selectNote(ADentalNote note) {

		// Searches the whole tree for nodes whose current note equals the given note and selects
		// the last match in pre-order. If none is found, it prints a message and leaves the
		// selection unchanged.
		LinkedList<CaseHistoryTreeNode> list = new LinkedList<CaseHistoryTreeNode>();
		getNode((CaseHistoryTreeNode)m_TreeModel.getRoot(), note, list);
		if (list.isEmpty()) {
			System.out.println("CaseHistoryPanel:selectNote:node with note not found");
			return;
		}
		CaseHistoryTreeNode node = list.getLast();
		TreePath path = new TreePath(m_TreeModel.getPathToRoot(node));
		m_Tree.setSelectionPath(path);
		m_Tree.scrollRowToVisible(m_Tree.getRowForPath(path));
	}

	
	/** Add to selection a node on the tree.
	 * 
	 * @param note
	 */
	public void selectNoteAppend(ADentalNote note) {

		// Adds the found path to the current selection by building a new array one longer. For
		// example, with two paths selected, the new array holds those two followed by the new
		// path; with none selected, it holds only the new path.
		LinkedList<CaseHistoryTreeNode> list = new LinkedList<CaseHistoryTreeNode>();
		getNode((CaseHistoryTreeNode)m_TreeModel.getRoot(), note, list);
		if (list.isEmpty()) {
			System.out.println("CaseHistoryPanel:selectNote:node with note not found");
			return;
		}
		CaseHistoryTreeNode node = list.getLast();
		TreePath path = new TreePath(m_TreeModel.getPathToRoot(node));
		TreePath[] paths = m_Tree.getSelectionPaths();
		int pathl = paths == null ? 1 : paths.length + 1;
		TreePath[] append = new TreePath[pathl];
		if (paths != null) {
			for (int i = 0; i < paths.length; i++) {
				append[i] = paths[i];
			}
		}
		append[pathl - 1] = path;
		
		m_Tree.setSelectionPaths(append);
		m_Tree.scrollRowToVisible(m_Tree.getRowForPath(path));
	}
	/** Selects the nodes of the given notes on the tree.
	 * 
	 * @param notes
	 */
	public void selectNotes(LinkedList<ADentalNote> notes) {
		// Clears the selection, then adds each note's path. It stops at the first note that cannot
		// be found and keeps the paths already added; afterwards it scrolls to the last path
		// added.
		m_Tree.clearSelection();
		TreePath path=null;
		for (ADentalNote note : notes) {
			LinkedList<CaseHistoryTreeNode> list = new LinkedList<CaseHistoryTreeNode>();
			getNode((CaseHistoryTreeNode)m_TreeModel.getRoot(), note, list);
			if (list.isEmpty()) {
				System.out.println("CaseHistoryPanel:selectNote:node with note not found");
				return;
			}
			CaseHistoryTreeNode node = list.getLast();
			path = new TreePath(m_TreeModel.getPathToRoot(node));
			m_Tree.addSelectionPath(path);
			
		}
		if (path != null) m_Tree.scrollRowToVisible(m_Tree.getRowForPath(path));
	}

	/**
	 * Same as selectNotes, but finds nodes through attribute values instead of notes.
	 */
	public void selectNotesFromAttributes(LinkedList<AttributeValue> notes)
	{
		m_Tree.clearSelection();
		TreePath path=null;
		for (AttributeValue note : notes) {
			LinkedList<CaseHistoryTreeNode> list = new LinkedList<CaseHistoryTreeNode>();
			getNode((CaseHistoryTreeNode)m_TreeModel.getRoot(), note, list);
			if (list.isEmpty()) {
				System.out.println("CaseHistoryPanel:selectNote:node with attributevalue not found");
				return;
			}
			CaseHistoryTreeNode node = list.getLast();
			path = new TreePath(m_TreeModel.getPathToRoot(node));
			m_Tree.addSelectionPath(path);

		}
		if (path != null) m_Tree.scrollRowToVisible(m_Tree.getRowForPath(path));
	}


	/**
	 * A node matches when its original note has an attribute value with an equal custom condition
	 * and the same attribute type; the whole subtree is searched, so several nodes may match.
	 */
	private void getNode(CaseHistoryTreeNode parent, AttributeValue note, LinkedList<CaseHistoryTreeNode> list)
	{
		if (parent.m_OrigNote != null && parent.m_OrigNote.getAttributeValues() != null) {
			boolean isthere=false;
			for (AttributeValue av : parent.m_OrigNote.getAttributeValues()) {
				if (av.m_CustomCondition.equals(note.m_CustomCondition) && av.m_AttributeType == note.m_AttributeType) {
					isthere=true;
					break;
				}
			}
			if (isthere) {
				list.add(parent);
			}
		}
		int i = parent.getChildCount();
		for (int j = 0; j < i; j++) {
			getNode((CaseHistoryTreeNode)parent.getChildAt(j), note, list);
		}
	}


	/**
	 * Matching uses equals on the node's current note, not on its original note.
	 */
	private void getNode(CaseHistoryTreeNode parent, ADentalNote note, LinkedList<CaseHistoryTreeNode> list)
	{
		if (parent.m_Note != null && parent.m_Note.equals(note)) list.add(parent);
		int i = parent.getChildCount();
		for (int j = 0; j < i; j++) {
			getNode((CaseHistoryTreeNode)parent.getChildAt(j), note, list);
		}
	}


	/**
	 * This is an auxiliary method which is called from the public addedLastNote.
	 * It expands the paths down to the leaves; for top-level oral status update
	 * notes only the parent path is expanded.
	 *
	 * @param tn The tree node whose children are to be expanded.
	 */
	private void expandChildren(TreeNode tn)
	{
		// Visits the subtree last child first. For every leaf, its parent path is expanded, and
		// JTree also expands all of that path's ancestors, so every leaf becomes visible. While
		// m_ExpandUpdate is false, a top-level oral status update note expands only its parent,
		// and its own subtree is skipped.
		if (!m_ExpandUpdate && tn instanceof CaseHistoryTreeNode) {
			CaseHistoryTreeNode n = (CaseHistoryTreeNode)tn;
			if (n.m_Note != null && n.m_Nesting == 0) {

				MenuPath mp = n.m_Note.getMenuPath();
				if (mp != null && (mp.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID || mp.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD)) {

					TreePath t = new TreePath(m_TreeModel.getPathToRoot(tn));
					TreePath p = t.getParentPath();
					m_Tree.expandPath( p );
					return;
				}
			}
		}

		int i = tn.getChildCount();
		if (i == 0) {
			TreePath t = new TreePath(m_TreeModel.getPathToRoot(tn));
			TreePath p = t.getParentPath();
			m_Tree.expandPath( p );
		}

		for (int j = i - 1; j >= 0; j--) {
			expandChildren(tn.getChildAt(j));
		}
	}

	/**
	 * Returns false in stand-alone mode. Otherwise it shows the note's own image, or else its
	 * first linked image, by switching the bottom panel to tab 0 and selecting that image; it
	 * returns false when the note has neither.
	 */
	public static boolean triggerImageHyperLink(ADentalNote note) {
		if (m_DR.inStandAloneMode()) return false;
		if (note.getImageID() != 0) {
			DentalMenuItem dmi = note.getMenuPath().getFinalNode(m_DR.getClinicalContent());
			if (dmi != null && dmi.getNodeText().indexOf("[i]") >= 0) {
			}
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(note.getImageID());
			return true;
		}
		if (note.getImageLinkIds() != null && note.getImageLinkIds().size() > 0) {
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(note.getImageLinkIds().get(0));
			return true;
		}
		return false;
	}
	
	
	/**
	 * Triggers link 0 in radiology mode, so an image link adds the image to the view and closes
	 * the others instead of switching tabs.
	 */
	public static boolean triggerRadiologyHyperLink(ADentalNote note) {
		return triggerHyperLink(note, 0, true);
	}
	
	/**
	 * Goes to the link of a dental note
	 */
	public static boolean triggerHyperLink(ADentalNote note, int lnkno) {
		// Ordinary tree and table clicks use the non-radiology behaviour.
		return triggerHyperLink(note, lnkno, false);
	}
	
	/** Triggers a link action.
	 * 
	 * @param note
	 * @param lnkno
	 * @param radiology - indicates that this operation was initiated by a click on the radiology cell.
	 * @return
	 */
	public static boolean triggerHyperLink(ADentalNote note, int lnkno, boolean radiology) {
		// Link numbers follow the order of a note's links: 0 is the primary link (material, then a
		// loaded study, then the note's image). After that, a material takes one number, the
		// no-longer-applies reference takes the next, and then come consultation, free-text, image
		// and ergo links, each range offset by the sizes of the ranges before it. Example: no
		// material or reference, with 2 consultation links, 1 free-text link and 3 image links;
		// link 4 fails the first two ranges (2 and 3 are not at least 5) and selects image link
		// index 4 - 3 = 1.
		if (lnkno == 0) {
			if (note.getMaterialID() != 0) {
				m_DR.showMaterialInfoDialog(note);
				return true;
			}
			if (note.getStudyID() != 0) {
				// A study is selected only if it is among the loaded studies; otherwise the image
				// check follows.
				ArrayList<CStudy> studies = m_DR.getImaginServices().getStudies();
				if (studies != null) {
					for( CStudy cstudy : studies ) {
						if (cstudy.getStudy().getStudyID() == note.getStudyID()) {
							m_DR.getBottomPanel().setSelectedIndex(0);
							m_DR.getDRImaginServices().setStudySelected(note.getStudyID());
							return true;
						}
					}
				}			
			}
			if (note.getImageID() != 0) {
				DentalMenuItem dmi = note.getMenuPath().getFinalNode(m_DR.getClinicalContent());
				if (dmi != null && dmi.getNodeText().indexOf("[i]") >= 0) {
				}
				if (radiology) {
					boolean closeOthers = true;
					m_DR.getImaginServices().addImageToView(note.getImageID(), closeOthers);
				} else {
					m_DR.getBottomPanel().setSelectedIndex(0);
					m_DR.getDRImaginServices().setImageSelected(note.getImageID());
				}
				return true;
			}
		}
		// The material uses up one link number, so the remaining numbers shift down by one.
		if (note.getMaterialID() != 0) {
			lnkno -= 1;
		}
		// The no-longer-applies reference takes the next number; if the referenced note is not in
		// the manager, false is returned.
		if (note.getNoLongerAppliesRef() > 0) {
			if (lnkno == 0) {
				for( ADentalNote adn : m_DR.getDentalNotesMgr().getNotes()) {
					if (adn.getNoteID() == note.getNoLongerAppliesRef()) {
						m_DR.getCaseHistoryPanel().selectNote(adn);
						return true;
					}
				}
				return false;
			}
			lnkno -= 1;
		}
		// In stand-alone mode, only the material and no-longer-applies links can be followed.
		if (m_DR.inStandAloneMode()) return false;
		if (note.getConsultLinks().size() >= lnkno + 1) {
			int cref = note.getConsultRefs().get(lnkno);
			for( ADentalNote adn : m_DR.getDentalNotesMgr().getNotes()) {
				if (adn.getNoteID() == cref) {
					m_DR.getCaseHistoryPanel().selectNote(adn);
					return true;
				}
			}
		}
		if (note.getConsultLinks().size() + note.getFreeTextLinks().size() >= lnkno + 1) {
			lnkno -= note.getConsultLinks().size();
			int cref = note.getFreeTextRefs().get(lnkno);
			for( ADentalNote adn : m_DR.getDentalNotesMgr().getNotes()) {
				if (adn.getNoteID() == cref) {
					m_DR.getCaseHistoryPanel().selectNote(adn);
					return true;
				}
			}
		}
		if (note.getConsultLinks().size() + note.getFreeTextLinks().size() + note.getImageLinkIds().size() >= lnkno + 1) {
			lnkno -= note.getConsultLinks().size() + note.getFreeTextLinks().size();
			m_DR.getBottomPanel().setSelectedIndex(0);
			m_DR.getDRImaginServices().setImageSelected(note.getImageLinkIds().get(lnkno));
			return true;
		}
		if (note.getConsultLinks().size() + note.getFreeTextLinks().size() + note.getImageLinkIds().size() + note.getErgoLinkIds().size() >= lnkno + 1) {
			lnkno -= note.getConsultLinks().size() + note.getFreeTextLinks().size() + note.getImageLinkIds().size();
			m_DR.getErgoPanel().setErgoSelected(note.getErgoLinkIds().get(lnkno));
			return true;
		}
		return false;
	}


	/**
	 * Column widths in inches; print sets the same values as literals for c1w to c4w.
	 */
	final double NOTE = 4.93;
	final double CREATED = 0.5;
	final double CREATEDBY = 0.47;
	final double APPROVED = 1.1;
	final double APPROVEDBY = 0.47;

	/**
	 * Left edge and width of each print column in inches. c0w, the note column, gets the printable
	 * width minus 2.54 inches, which is what the other four columns take together: 0.5 + 0.47 +
	 * 1.1 + 0.47.
	 */
	PFInchUnit c0, c0w, c1, c1w, c2, c2w, c3, c3w, c4, c4w;
	/**
	 * Maps printed short names to full names; print prints it as a legend under the table.
	 */
	Hashtable<String, String> m_Initials = new Hashtable<String, String>();
	/**
	 * Builds a print document with half-inch margins, a header and footer, the patient block and
	 * the odontogram, then the case-history table starting 4.25 inches down. A first pass lays out
	 * each node's text on a scratch basis to count its lines and record where pages must break;
	 * tables are then added page by page through addTable, with "Continued..." and page numbers.
	 * The preview comes last, and unless it returns 2 a user event is logged.
	 */
	public void print()
	{
		PFDocument document = new PFDocument();
		PFPage page = document.getPrinterPage();

		PFPageFormat pf = page.getPageFormat();
		pf.setBottomMargin(new PFInchUnit(0.5d));
		pf.setTopMargin(new PFInchUnit(0.5d));
		pf.setRightMargin(new PFInchUnit(0.5d));
		pf.setLeftMargin(new PFInchUnit(0.5d));
		page.setPageFormat(pf);

		int bottom = 3;

		RomexisHeader.setRomexisHeader(page, "Case History", true);
		RomexisHeader.setRomexisFooter(page);

		PFParagraph paragraph_patient = getParagraph("Patient:", 0.0d, 0.0d, 5.0d, false);
		page.add(paragraph_patient);
		
		// The patient paragraph's text height becomes th, and the D.O.B. and ID lines are placed
		// at one and two multiples of it.
		th = paragraph_patient.getTextHeight();
		th.divide(12);

		PFParagraph paragraph_dob = getParagraph("D.O.B:", 0.0d, th.getUnits(), 5.0d, false);
		PFParagraph paragraph_id = getParagraph("Patient ID:", 0.0d, th.multiply(2d).getUnits(), 5.0d, false);
		page.add(paragraph_dob);
		page.add(paragraph_id);

		PFParagraph paragraph_patient_t = getParagraph(m_DR.getCPatient().getFirstName() + m_DR.getCPatient().getLastName(), 0.8d, 0.0d, 5.0d, true);
		PFParagraph paragraph_dob_t     = getParagraph(RxTimeTools.formatDate(m_DR.getCPatient().getPerson().getDateOfBirth()), 0.8d, th.multiply(1d).getUnits(), 5.0d, true);
		PFParagraph paragraph_id_t      = getParagraph(m_DR.getCPatient().getPerson().getExternalID(), 0.8d, th.multiply(2d).getUnits(), 5.0d, true);
		page.add(paragraph_patient_t);
		page.add(paragraph_dob_t);
		page.add(paragraph_id_t);

		PrintPlan.addOdontogram(m_DR, page, new PFInchUnit(1.05), th);

		// Vertical position, in inches, where the table starts on the first page, below the
		// odontogram.
		double ppos = 4.25d;
		int pageno = 1;
		c0 = new PFInchUnit(0.0d);
		c0w = new PFInchUnit(page.getPrintableAreaSize().getWidth().substract(2.54d).getUnits());
		c1 = (PFInchUnit)((new PFInchUnit(0.0d)).add(c0w));
		c1w = new PFInchUnit(0.5d);
		c2 = (PFInchUnit)((new PFInchUnit(0.0d)).add(c0w).add(c1w));
		c2w = new PFInchUnit(0.47d);
		c3 = (PFInchUnit)((new PFInchUnit(0.0d)).add(c0w).add(c1w).add(c2w));
		c3w = new PFInchUnit(1.1d);
		c4 = (PFInchUnit)((new PFInchUnit(0.0d)).add(c0w).add(c1w).add(c2w).add(c3w));
		c4w = new PFInchUnit(0.47d);
		m_Initials = new Hashtable<String,String>();
		// The body runs once, for phaseno 1, whose title is "Case History Notes".
		for (int phaseno = 1; phaseno < 2; phaseno++) {
			int k = 0;

			LinkedList<CaseHistoryTreeNode> nodes = getNodes();
			// A scratch paragraph measures one 10-point line to set sth and is removed again.
			PFParagraph optiontitle = getParagraph("test", c0, new PFInchUnit(ppos), c0w, false);
			page.add(optiontitle);
			page.remove(optiontitle);
			sth = optiontitle.getTextHeight();
			// Rows that fit below ppos, minus a reserve of `bottom` rows. For example, 6 inches
			// left with a th of 0.2 inch gives 30 rows, and 27 after the reserve.
			PFInchUnit remains = (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
			int rowsleft = (int)(remains.getUnits()/th.getUnits());
			rowsleft -= bottom;
			LinkedList<Integer> breakpoints = new LinkedList<Integer>();
			int breakmax = 0;
			int breakrowsleft = rowsleft;
			// Measuring pass: each node's text is indented 0.2 inch per nesting level plus one,
			// narrowed by the same amount, and counted in lines. When the lines since the last
			// break, plus 2 rows for title and header, exceed what the current page holds, the
			// running line index becomes a break point and a fresh page's capacity applies from
			// then on. Example: capacity 27, last break 0, index 24, node of 2 lines: 24 + 2 + 2 =
			// 28 > 27, so page 1 breaks at 24.
			for (CaseHistoryTreeNode no : nodes) {
				PFInchUnit offset = new PFInchUnit(0.2d*(no.m_Nesting+1));
				optiontitle = getParagraph(StrTools.stripTags(no.toString(true)), (PFInchUnit)(c0.add(offset)), new PFInchUnit(ppos), (PFInchUnit)(c0w.substract(offset)), false);
				page.add(optiontitle);
				int rows = (int)(optiontitle.getTextHeight().divide(sth).getUnits());
				if (breakrowsleft < (k + 2 + rows - breakmax)) {				
					breakpoints.add(k);
					breakmax = k;
					PFPage paget = document.getPrinterPage();

					pf = paget.getPageFormat();
					pf.setBottomMargin(new PFInchUnit(0.5d));
					pf.setTopMargin(new PFInchUnit(0.5d));
					pf.setRightMargin(new PFInchUnit(0.5d));
					pf.setLeftMargin(new PFInchUnit(0.5d));
					paget.setPageFormat(pf);
					remains = (PFInchUnit)paget.getPrintableAreaSize().getHeight();
					breakrowsleft = (int)(remains.getUnits()/th.getUnits());
					breakrowsleft -= bottom;
				}
				k += rows;
				page.remove(optiontitle);
			}

			// A tree with no lines prints no table.
			if (k != 0) {
				String phasetitle = "";
				if (phaseno == 1) {
					phasetitle = "Case History Notes";
				}
				if (phaseno == 2) {
					phasetitle = "Phase 2: Rehabilitation";
				}
				if (phaseno == 3) {
					phasetitle = "Phase 3: Maintenance";
				}

				PFInchUnit hpos = null;
				// More lines than fit, counting title and header, take the multi-page loop;
				// otherwise one table holds everything.
				if (rowsleft < (k + 2)) {
					int currow = 0;
					int breakpc = 0;
					// Each pass prints the lines from currow up to whichever limit comes first:
					// the page capacity, k, or the next break point. It then adds "Continued..."
					// and a page number, stores the page and starts a new one at position 0.
					do {
						if (rowsleft > 0) {
							int bp = k;
							if (breakpc < breakpoints.size()) bp = breakpoints.get(breakpc);
							int last = currow + rowsleft - 1;
							int count = last - currow + 1;
							if (last >= k ) {
								last = k;
								count = last - currow + 1;
							}
	
							if (last > bp) {
								last = bp;
								count = last - currow + 1;
							}
							hpos = addTable(page, ppos, phasetitle, Node.intToPhase(phaseno, 1), currow, last, count);
							ppos = hpos.getUnits() + 1d;
							currow = last;
							remains = (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(ppos);
							rowsleft = (int)(remains.getUnits()/th.getUnits());
							rowsleft -= bottom;
							// Stops without starting another page once the last lines are printed
							// and the current page still has room.
							if (rowsleft > -(bottom-3) && currow >= k - 1) {
								break;
							}
						}
						if (hpos != null) {
							PFParagraph t1 = getParagraph("Continued...",
									new PFInchUnit(0), //x = 
									hpos, //y = 
									(PFInchUnit)page.getPrintableAreaSize().getWidth(), //width = 
									true //bold = 
									);
							t1.setHorizontalAlignment(1);
							page.add(t1);
						}
						PFParagraph t2 = getParagraph("Page "+ pageno,
						new PFInchUnit(0), //x = 
						(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(1d)), //y = 
						(PFInchUnit)page.getPrintableAreaSize().getWidth(), //width = 
						false //bold = 
						);
						t2.setHorizontalAlignment(1);
						page.add(t2);

						document.addPage(page);
						page = document.getPrinterPage();

						pf = page.getPageFormat();
						pf.setBottomMargin(new PFInchUnit(0.5d));
						pf.setTopMargin(new PFInchUnit(0.5d));
						pf.setRightMargin(new PFInchUnit(0.5d));
						pf.setLeftMargin(new PFInchUnit(0.5d));
						page.setPageFormat(pf);


						remains = (PFInchUnit)page.getPrintableAreaSize().getHeight();
						rowsleft = (int)(remains.getUnits()/th.getUnits());
						rowsleft -= bottom;
						ppos = 0;
						pageno++;
						breakpc++;
					} while (currow < k + 2);
				} else {
					hpos = addTable(page, ppos, phasetitle, Node.intToPhase(phaseno, 1), 0, k, k + 1);
					ppos = hpos.getUnits() + 1d;
				}
				// Prints a legend such as "Initials: AB=full name, CD=other name", built from the
				// short names that addTable recorded.
				if (m_Initials.size() > 0) {
					Set<String> keys = m_Initials.keySet();
					String text = "Initials: ";
					for (String key : keys) {
						text += key + "=" + m_Initials.get(key) + ", ";
					}
					text = text.substring(0, text.length() - 2);
					PFParagraph t = getParagraph(text,
							(PFInchUnit)(c0.add(0.05d)), //x = 
							hpos, //y = 
							(PFInchUnit)(page.getPrintableAreaSize().getWidth().substract(0.05d)), //width = 
							true //bold = 
							);
					page.add(t);
				}

				hpos = (PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th).substract(5d);
				PFInchUnit vpos = (PFInchUnit)page.getPrintableAreaSize().getWidth().substract(5d);
				PFParagraph t2 = getParagraph("Page "+ pageno,
				new PFInchUnit(0), //x = 
				(PFInchUnit)page.getPrintableAreaSize().getHeight().substract(th.multiply(1d)), //y = 
				(PFInchUnit)page.getPrintableAreaSize().getWidth(), //width = 
				false //bold = 
				);
				t2.setHorizontalAlignment(1);
				page.add(t2);
			}
		}
		// The last page, holding the final table and its page number, is added after the loop.
		document.addPage(page);

		document.setDocumentName("Case History");
		document.showPageDialog(false);
		document.showPrintDialog(true);
		
		int retval = document.printPreview((Frame)SwingUtilities.getRoot(m_Panel) );
		
		// add user event record to database, for reporting
		if( retval != 2 )
		{
			// Failing to record the print event is only printed; the document has already gone to
			// preview.
			try
			{
				// add user event record to database, for reporting
				LoginModule.addUserEvent( 
					m_DR.getResourceProxy(),
					m_DR.getApp().getClientWorkstation(),
					m_DR.getCUser(),
					5, 
					m_DR.getCPatient());
			}
			catch( Exception ex )
			{
				// we've already tried to print it, so no need to warn
				System.out.println( "Error adding user event clinical info printed" );
				ex.printStackTrace( System.out );
			}
		}
	}
	
	/**
	 * Adds a table for case history.
	 */
	private PFInchUnit addTable(PFPage page, double vpos, String title, String phase, int first, int last, int count) {
		// Draws the title, a grey header row with five column titles, the table outline and three
		// inner column frames. It then walks all nodes again and counts lines as the measuring
		// pass did; only nodes whose running line index k lies in [first, last) keep their text
		// and columns on this page, and the rest are laid out and removed. It returns the vertical
		// position after the last printed row.
		PFParagraph phasetitle = getParagraph(title, 0, vpos, page.getPrintableAreaSize().getWidth().getUnits(), true);
		page.add(phasetitle);
		PFUnit th = phasetitle.getTextHeight();
		PFUnit voff = th.divide(12d);
		PFInchUnit hpos = new PFInchUnit(0.0d);

		PFFrame plantable = new PFFrame();
		PFFrame titleframe = new PFFrame();
		page.add(plantable);

		hpos = (PFInchUnit)hpos.add(voff);

		PFParagraph tabletitle0 = getParagraph("Note",
				(PFInchUnit)(c0.add(0.05d)),
				hpos,
				c0w, true);
		titleframe.add(tabletitle0);
		PFParagraph tabletitle1 = getParagraph("Creat.",
			(PFInchUnit)(c1.add(0.05d)),
			hpos,
			c1w, true);
		titleframe.add(tabletitle1);
		PFParagraph tabletitle2 = getParagraph("By",
				(PFInchUnit)(c2.add(0.05d)),
				hpos,
				c2w, true);
		titleframe.add(tabletitle2);
		PFParagraph tabletitle3 = getParagraph("Approved",
			(PFInchUnit)(c3.add(0.05d)),
			hpos,
			c3w, true);
		titleframe.add(tabletitle3);
		PFParagraph tabletitle4 = getParagraph("By",
				(PFInchUnit)(c4.add(0.05d)),
				hpos,
				c4w, true);
		titleframe.add(tabletitle4);

		hpos = (PFInchUnit)hpos.substract(voff);

		String lastc = "";
		String lastcb = "";
		String lasta = "";
		String lastab = "";

		int k = count;
		// The frame height is count rows of text height.
		PFInchUnit tableheight = new PFInchUnit(k);
		tableheight = (PFInchUnit)tableheight.multiply(th);
		hpos = new PFInchUnit(vpos + 0.25d);
		plantable.setSize( new PFSize(page.getPrintableAreaSize().getWidth(), tableheight));
		plantable.setPosition( new PFPoint(new PFInchUnit(0.0d), hpos));
		plantable.setLineColor(Color.BLACK);
		titleframe.setSize( new PFSize(page.getPrintableAreaSize().getWidth(), th));
		titleframe.setPosition( new PFPoint(new PFInchUnit(0.0d), hpos));
		titleframe.setLineColor(Color.BLACK);
		titleframe.setFillColor(Color.LIGHT_GRAY);
		PFFrame columnframe1 = new PFFrame();
		columnframe1.setSize(new PFSize(c1w, tableheight));
		columnframe1.setPosition(new PFPoint(c1, hpos));
		PFFrame columnframe2 = new PFFrame();
		columnframe2.setSize(new PFSize(c2w, tableheight));
		columnframe2.setPosition(new PFPoint(c2, hpos));
		PFFrame columnframe3 = new PFFrame();
		columnframe3.setSize(new PFSize(c3w, tableheight));
		columnframe3.setPosition(new PFPoint(c3, hpos));
		page.add(titleframe);
		page.add(columnframe1);
		page.add(columnframe2);
		page.add(columnframe3);
		hpos = (PFInchUnit)hpos.add(th).add(voff);
		PFInchUnit offset = null;
		k = 0;
		LinkedList<CaseHistoryTreeNode> nodes = getNodes();
		for (CaseHistoryTreeNode no : nodes) {
			offset = new PFInchUnit(0.2d*(no.m_Nesting+1));
			String notetext = no.toString(true);
			// Leaf nodes with image or ergo links get the image link string appended in
			// parentheses.
			if (((no.m_Note.getImageLinks() != null && no.m_Note.getImageLinks().size() > 0) || (no.m_Note.getErgoLinks() != null && no.m_Note.getErgoLinks().size() > 0)) && no.isLeaf()) {
				notetext += " (" + no.m_Note.getImageLinksString() + ")";
			}
			PFParagraph optiontitle = getParagraph(StrTools.stripTags(notetext), (PFInchUnit)(c0.add(offset).add(0.05d)), hpos, (PFInchUnit)(c0w.substract(offset)), false);
			optiontitle.setWidth((PFInchUnit)(c0w.substract(offset)));
			optiontitle.setHeight(th);
			page.add(optiontitle);
			int adder = (int)(optiontitle.getTextHeight().divide(sth).getUnits());
			if (k >= first && k < last) {
				String created = RxTimeTools.formatTime(no.m_Note.getRecordedTime());
				// The shortened creator name is used as the printed initials. If that short form
				// already belongs to a different full name, a numeric suffix starting at 2 is
				// added until it is free; for example, a taken "AB" becomes "AB2".
				String createdby = StrTools.shorten(no.m_Note.getRecordedName(), 2);
				String previous = m_Initials.get(createdby);
				if (previous != null && !previous.equals(no.m_Note.getRecordedName())) {
					int loop = 2;
					String tap = createdby + loop;
					while (m_Initials.get(tap) != null) {
						loop ++;
						tap = createdby + loop;
					}
					createdby = tap;
					m_Initials.put(createdby, no.m_Note.getRecordedName());
				} else if (previous == null) {
					m_Initials.put(createdby, no.m_Note.getRecordedName());
				}
				String approved = " ";
				String approvedby = " ";
				if (no.m_Note.getApprovalState() == ApprovalStatus.APPROVED) {
					approved = RxTimeTools.formatDate(no.m_Note.getApprovedDates().get(0)) + " " + RxTimeTools.formatTime(no.m_Note.getApprovedTimes().get(0));
					approvedby = StrTools.shorten( no.m_Note.getApprovedName().get(0), 2);
					previous = m_Initials.get(approvedby);
					if (previous != null && !previous.equals(no.m_Note.getApprovedName().get(0))) {
						int loop = 2;
						String tap = approvedby + loop;
						while (m_Initials.get(tap) != null) {
							loop ++;
							tap = approvedby + loop;
						}
						approvedby = tap;
						m_Initials.put(approvedby, no.m_Note.getApprovedName().get(0));
					} else if (previous == null) {
						m_Initials.put(approvedby, no.m_Note.getApprovedName().get(0));
					}
				}
				// A value equal to the previous row's value is replaced by a ditto mark ("), so
				// rows show only changes; blank approval values never become ditto marks.
				if (!created.equals(lastc)) {
					lastc = created;
				} else {
					created = "\"";
				}
				optiontitle = getParagraph(created, (PFInchUnit)(c1.add(0.05d)), hpos, (PFInchUnit)(c1w.substract(0.05d)), false);
				page.add(optiontitle);
				if (!createdby.equals(lastcb)) {
					lastcb = createdby;
				} else {
					createdby = "\"";
				}
				optiontitle = getParagraph(createdby, (PFInchUnit)(c2.add(0.05d)), hpos, (PFInchUnit)(c2w.substract(0.05d)), false);
				page.add(optiontitle);
				if (approved.equals(lasta) && !approved.equals(" ")) {
					approved = "\"";
				} else {
					lasta = approved;
				}
				optiontitle = getParagraph(approved, (PFInchUnit)(c3.add(0.05d)), hpos, (PFInchUnit)(c3w.substract(0.05d)), false);
				page.add(optiontitle);
				if (approvedby.equals(lastab) && !approvedby.equals(" ")) {
					approvedby = "\"";
				} else {
					lastab = approvedby;
				}
				optiontitle = getParagraph(approvedby, (PFInchUnit)(c4.add(0.05d)), hpos, (PFInchUnit)(c4w.substract(0.05d)), false);
				page.add(optiontitle);
				// Moves down by the node's line count times th, so wrapped notes take several
				// rows.
				hpos = (PFInchUnit)hpos.add(th.multiply(adder));
			} else {
				page.remove(optiontitle);
			}
			k += adder;
		}
		return hpos;
	}

	/**
	 * The double overload prints 12-point text; the PFInchUnit overload below prints 10-point.
	 */
	PFParagraph getParagraph(String t, double hpos, double vpos, double w, boolean bold) {
		return getParagraph(t, new PFInchUnit(hpos), new PFInchUnit(vpos), new PFInchUnit(w), bold, 12);
	}

	PFParagraph getParagraph(String t, PFInchUnit hpos, PFInchUnit vpos, PFInchUnit w, boolean bold) {
		return getParagraph(t, hpos, vpos, w, bold, 10);
	}

	PFParagraph getParagraph(String t, PFInchUnit hpos, PFInchUnit vpos, PFInchUnit w, boolean bold, int fsize) {
		// Null or empty text becomes a single space so the paragraph still has a run to style.
		if (t == null || t.length() < 1) {
			t = new String(" ");
		}
		PFParagraph p = new PFParagraph();
		AttributedString as = new AttributedString(t);
		as.addAttribute(TextAttribute.FONT, new Font("sans serif", bold ? Font.BOLD : Font.PLAIN, fsize),0, t.length());
		new PFMacro();
		p.setText( PFMacro.expandMacro( as ));
		p.setPosition(new PFPoint(hpos, vpos));
		if (th != null) p.setHeight(th);
		p.setWidth(w);
		return p;
	}

	// ****************************************************************************************
	// Action methods
	// ****************************************************************************************
	private void removeApproval()
	{
		// Does nothing in stand-alone mode. It collects the selected approved notes and shows an
		// error if there are none; otherwise it asks for confirmation with their count. Each
		// approved note is reset to REQUIRES_APPROVAL under the current user's ID, and its linked
		// image attributes are rewritten, with ID 0 because the note is no longer approved. The
		// database is written once. A current user must exist.
		if (m_DR.inStandAloneMode()) return;
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		if (lst == null || lst.isEmpty()) return;
		boolean includesapproved = false;
		boolean includesnonapproved = false;
		int count = 0;
		ArrayList<ADentalNote> notes = new ArrayList<ADentalNote>();
		for (ADentalNote dn : lst) {
			if (dn.getApprovalState() == ApprovalStatus.APPROVED) {
				includesapproved = true;
				count++;
				notes.add(dn);
			}
			if (dn.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL) includesnonapproved = true;
		}
		if (includesapproved) {
			int r = JOptionPane.showConfirmDialog(m_Panel, "Are you sure you want to remove approval from these " + count + " Case Notes?", "Remove Approval", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (r != JOptionPane.YES_OPTION) return;
		} else {
			JOptionPane.showMessageDialog(m_Panel, null, "No Approved Case Notes Selected", JOptionPane.ERROR_MESSAGE);
			return;
		}

		for (ADentalNote note : notes) {
			ApprovalStatus newstatus = ApprovalStatus.REQUIRES_APPROVAL; 
			note.setApproved(m_DR, newstatus, m_DR.getCUser().getPersonID());
			updateImageLinkAttributes(note);
		}
		m_DR.getDentalNotesMgr().updateDatabase();
	}
	
	/**
	 * Does nothing without a current user. It gathers the note's own image and its linked images
	 * without duplicates and finds them among the imaging context's images plus those from
	 * getImages(9). An image evaluation note writes the evaluation-approval attribute, and a note
	 * whose last menu ID is the attachment menu writes the attachment-approval attribute; the
	 * value is the approver's ID when approved and 0 otherwise. The old and new attributes go to
	 * the imaging proxy, where failures are only printed, and the image is added to the imaging
	 * services again.
	 */
	private void updateImageLinkAttributes(ADentalNote dn) {
		if (m_DR.getCUser() != null ) {
			int id = 0;
			if (dn.getApprovalState() == ApprovalStatus.APPROVED) id = m_DR.getCUser().getPersonID();
			if (dn.getImageID() > 0 || dn.getImageLinkIds() != null) {
				LinkedList<Integer> linked = new LinkedList<Integer>();
				if (dn.getImageLinkIds() != null) linked.addAll(dn.getImageLinkIds());
				if (dn.getImageID() > 0) {
					if (!linked.contains(new Integer(dn.getImageID()))) linked.add(new Integer(dn.getImageID()));
				}
				ImgContext imgc = (((IImagingServices)m_DR.getApp().getServiceProvider(IImagingServices.class)).getImageContext());
				ArrayList<CDecodedImage> images = imgc.getImages();
				images.addAll(imgc.getImages(9));
				for (Integer link : linked) {
					for (CDecodedImage cdi : images) {
						if (cdi.getImageID() == link) {
							ImageAttrib olda = null;
							ImageAttrib newa = null;
							if (dn.getNoteType() == NoteTypeType.IMAGE_EVALUATION) {
								System.out.println("CaseHistoryPanel:approve:image evaluation note approval:" + id);
								ImageAttrib cura = cdi.getCImage().getAttrib( CImage.AT_EVALUATION_APPROVAL );
								if (cura != null) olda = new ImageAttrib(cura);
								cdi.getCImage().replaceAttribute( CImage.AT_EVALUATION_APPROVAL, id );
								newa = new ImageAttrib( cdi.getCImage().getAttrib( CImage.AT_EVALUATION_APPROVAL ) );
							} else if (dn.getMenuPath().getMenuIDat(dn.getMenuPath().size() - 1) == MenuRoot.ATTACHMENT_MENU_ID) {
								System.out.println("CaseHistoryPanel:approve:attachment note approval:" + id);
								ImageAttrib cura = cdi.getCImage().getAttrib( CImage.AT_ATTACHMENT_APPROVAL );
								if (cura != null) olda = new ImageAttrib(cura);
								cdi.getCImage().replaceAttribute( CImage.AT_ATTACHMENT_APPROVAL, id );
								newa = new ImageAttrib( cdi.getCImage().getAttrib( CImage.AT_ATTACHMENT_APPROVAL ) );
							} 
							if (newa != null) {
								try {
									newa = (m_DR.getApp().getImagingProxy()).updateImageAttrib(olda, newa);
								} catch (Exception ex) {
									ex.printStackTrace(System.out);
								}
								((IImagingServices)(m_DR.getApp().getServiceProvider(IImagingServices.class))).addImage(cdi);
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the attachment input dialog, requires a chosen file that exists, and reads its bytes;
	 * an unreadable file ends the call. An ImageInfo is built from the file's modification date
	 * and time, its extension, size, source 3, type 9 and the patient ID, and operator fields are
	 * set when a user exists. After the insert, the new image becomes the image selection just
	 * long enough for the generated attachment note to link it, is cleared again, and is added to
	 * the imaging services.
	 */
	public void attach()
	{
		DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.ATTACHMENT_MENU_ID);
		MenuViewItem mvi = new MenuViewItem(m_DR, "", dmi);
		if ( !InputDialog.getInput(m_DR, getPanel(), mvi, -1, -1, false)) return;
		if (mvi.m_Attach == null || !mvi.m_Attach.exists()) {
			JOptionPane.showMessageDialog(m_Panel, null, "No File to Attach", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String fullPath = mvi.m_Attach.getAbsolutePath();

		byte[] arr = null;
		try {
			arr = FileTools.readAsBytes(mvi.m_Attach);
		} catch (IOException ex1) {
			ex1.printStackTrace(System.out);
		}
		// the file could not be read
		if (arr == null) return;
		ImageInfo ii = new ImageInfo();

		long filedate = mvi.m_Attach.lastModified();
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(filedate);
		int dateint = RxTimeTools.getDateInt(ca);
		int timeint = RxTimeTools.getTimeInt(ca);
		ii.setImageDate(dateint);
		ii.setImageTime(timeint);

		int dot = fullPath.lastIndexOf('.');
		// The extension is the text after the last dot of the full path, or "-" when there is no
		// dot; for example, "report.pdf" gives "pdf".
		String extension = dot >= 0 ? fullPath.substring(dot + 1) : "-";
		ii.setImageFormat( extension );
		ii.setImageSize( arr.length );
		ii.setImageSource( 3 );
		ii.setImageType( 9 );
		ii.setPatientID( m_DR.getCPatient().getPerson().getPersonID() );
		CImage cimage = new CImage( ii, arr );
		if ( m_DR.getCUser() != null ) {
			ii.setUpdatedBy(m_DR.getCUser().getPersonID());
			ii.setOperatorID(m_DR.getCUser().getPersonID());
			cimage.replaceAttribute( CImage.AT_OPERATOR_ID, m_DR.getCUser().getPersonID() );
		}
		
		cimage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, mvi.getInputText() );
		String attrs = AttributeType.getTag(AttributeType.CUSTOM);
		attrs = ADentalNote.plugInAttributes(attrs, mvi.getAttributeValues());
		cimage.replaceAttribute( CImage.AT_ATTACHMENT_TYPE, attrs );
		cimage.replaceAttribute( CImage.AT_ATTACHMENT_ORIG_NAME, fullPath );
		System.out.println("CaseHistoryPanel:attach:storing comment attr:" + mvi.getInputText() + ":type attr:" + attrs + ":name attr:" + fullPath);
		try {
			// If the insert fails the user is told and no note is generated.
			cimage = m_DR.getApp().getImagingProxy().insertImage(
					m_DR.getCPatient(),
					null, 
					cimage,
					arr,
					m_DR.getApp().getClientWorkstation().getDeviceID(),
					false );
		} catch (RemoteException ex) {
			RxLogWriter.writeLogMsg("CaseHistoryPanel: attach: insertImage failed: ", ex);
			JOptionPane.showMessageDialog(m_Panel, "Unable to store the attached file.", "Error Adding Attachment", JOptionPane.ERROR_MESSAGE);
			return;
			
		} catch (Exception ex) {
			RxLogWriter.writeLogMsg("CaseHistoryPanel: attach: insertImage failed: ", ex);
			JOptionPane.showMessageDialog(m_Panel, "Unable to store the attached file.", "Error Adding Attachment", JOptionPane.ERROR_MESSAGE);
			return;
		}
		LinkedList<CImage> sel = new LinkedList<CImage>();
		sel.add(cimage);
		m_DR.getModel().setImageSelection(sel);
		m_DR.getMenuPanel().setNoteType(NoteTypeType.ATTACHMENT);
		// if this is an appproved note
		int apprid = 0;
		if (InputDialog.user != null) apprid = InputDialog.user.getPersonID();
		// set the current image selection
		mvi.updateImageSelection();
		// generate the dental note
		mvi.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), apprid, 0, false, false);
		// update "no longer applies" references
		m_DR.getDentalNotesMgr().checkNoLongerAppliesRefs();
		m_DR.getModel().setImageSelection(new LinkedList<CImage>());
		CDecodedImage cdi = new CDecodedImage( cimage );
		(((IImagingServices)m_DR.getApp().getServiceProvider(IImagingServices.class))).addImage(cdi);
	}

	/**
	 * Outside stand-alone mode, it decides whether evaluation is needed (setting 305 above 0, or
	 * any final menu item that requires it), resolves mixed selections through option dialogs, and
	 * obtains an authorizing user from the approve dialog. Approval goes ahead in stand-alone mode
	 * or when that user has permission 100. The notes approved are those needing approval, plus
	 * already approved ones when an additional approval was chosen.
	 */
	private void approve()
	{
		CUser user = null;
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		if (lst == null || lst.size() < 1) return;

		boolean approveagain = false;
		if (!m_DR.inStandAloneMode()) {
			int ls = lst.size();
			boolean requiresevaluation = false;
			boolean includesapproved = false;
			boolean includesnonapproved = false;
			if (m_EnforceEvaluate == null) m_EnforceEvaluate = RxSettings.getGN(305, 0) > 0;
			if (m_EnforceEvaluate) requiresevaluation = true;
			for (ADentalNote dn : lst)
			{
				if (dn.getApprovalState() == ApprovalStatus.APPROVED) includesapproved = true;
				if (dn.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL) includesnonapproved = true;
				MenuPath mp = dn.getMenuPath();
				if (mp != null) {
					DentalMenuItem dmi = mp.getFinalNode(m_DR.getClinicalContent());
					if (dmi != null && dmi.requiresEvaluation()) requiresevaluation = true;
				}
			}
			// When every selected note is already approved, evaluation is dropped, because only an
			// additional approval is being added.
			if (!m_DR.inStandAloneMode() && includesapproved) {
				if (includesnonapproved) {
					String[] options = { "Add Additional Approval", "Approve Only Unapproved", "Cancel" };
					int i = JOptionPane.showOptionDialog(m_Panel, "Do you want to Approve only the Unapproved Case Notes\nor do you want to add an Additional Approval for them?", "Selection contains both Approved and Unapproved Notes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					// Option indexes: 0 adds an additional approval, 1 approves only the
					// unapproved notes, 2 cancels. Closing the dialog returns -1, which leaves
					// approveagain false and continues.
					if (i == 2) return;
					if (i == 0) {
						approveagain = true;
					}
				} else {
					String[] options = { "Add Additional Approval", "Cancel" };
					int i = JOptionPane.showOptionDialog(m_Panel, "Do you want to add an Additional Approval for them?", "Selection contains already Approved Notes", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
					if (i == 1) return;
					if (i == 0) {
						approveagain = true;
					}
					requiresevaluation = false;
				}
			}

			String ht = "";
			if (requiresevaluation) {
				m_DR.getApproveDialog().setTitle("Evaluation And Approval");
				ht = "<html>Set Evaluation for " + (ls > 1 ? "these " + ls + " Case Notes" : "this Case Note");
				ht += " and then Authorize the Evaluation and Approval.";
			} else {
				ht = "<html>Authorize Approval for " + (ls > 1 ? "these " + ls + " Case Notes" : "this Case Note");
				ht += ".";
				m_DR.getApproveDialog().setTitle("Approval");
			}
			m_DR.getApproveDialog().setHelpText(ht);

			m_DR.getApproveDialog().pack();

			user = m_DR.getApproveDialog().getApproval(m_CaseHistoryScrollPane, requiresevaluation);
		}
		if (m_DR.inStandAloneMode() || (user != null && user.hasPermission(100))) {
			int evalint = m_DR.getApproveDialog().getEvaluationInt();
			String evalstring = m_DR.getApproveDialog().getEvaluationString();
			int approvalcount = 0;
			int removalcount = 0;
			int lowdate = lst.getFirst().getRecordedDate();
			int lowtime = lst.getFirst().getRecordedTime();
			int highdate = lst.getFirst().getRecordedDate();
			int hightime = lst.getFirst().getRecordedTime();
			LinkedList<ADentalNote> approvednotes = new LinkedList<ADentalNote>();
			for (ADentalNote dn : lst)
			{
				// Skips every note except those needing approval, and approved ones when
				// approveagain is set; NONE_REQUIRED notes are always skipped.
				if (dn.getApprovalState() != ApprovalStatus.REQUIRES_APPROVAL  && (!approveagain || dn.getApprovalState() != ApprovalStatus.APPROVED)) continue;
				ApprovalStatus newstatus = ApprovalStatus.APPROVED;
				approvalcount++;
				// Tracks the earliest and latest recorded date-time among the approved notes,
				// comparing dates first and times within the same date; the starting values come
				// from the first selected note even if it is skipped.
				if (dn.getRecordedDate() < lowdate) {
					lowdate = dn.getRecordedDate();
					lowtime = dn.getRecordedTime();
				}
				if ((dn.getRecordedDate() == lowdate) && (dn.getRecordedTime() < lowtime)) {
					lowdate = dn.getRecordedDate();
					lowtime = dn.getRecordedTime();
				}

				if (dn.getRecordedDate() > highdate) {
					highdate = dn.getRecordedDate();
					hightime = dn.getRecordedTime();
				}
				if ((dn.getRecordedDate() == highdate) && (dn.getRecordedTime() > hightime)) {
					highdate = dn.getRecordedDate();
					hightime = dn.getRecordedTime();
				}
				if (m_DR.inStandAloneMode()) {
					dn.setApproved(m_DR, newstatus, 2);
				} else {
					dn.setApproved(m_DR, newstatus, user.getPersonID());
				}
				approvednotes.add(dn);
				updateImageLinkAttributes(dn);
			}
			// Written twice: once after the approval states change, and again after the
			// evaluations are applied to the approved notes.
			m_DR.getDentalNotesMgr().updateDatabase();
			for (ADentalNote dn : approvednotes) {
				// An evaluation is applied only when the dialog produced a value of 0 or more or a
				// non-null string.
				if (evalint >= 0 || evalstring != null) dn.setEvaluation(evalstring, evalint);
			}
			m_DR.getDentalNotesMgr().updateDatabase();
			// The summary note reads like "name (3 notes, earliest - latest)"; when earliest and
			// latest format the same, only one time is shown, as in "name (1 note, date time)".
			if (approvalcount > 0 && DentalRecord.m_CreateApprovalNote) { 
				try {
					DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(MenuRoot.APPROVAL_MENU_ID);
					MenuViewItem mvi = new MenuViewItem(m_DR, "", dmi);
					String username = m_DR.getDentalNotesMgr().getName(user.getPersonID());
					String lowtimes = RxTimeTools.formatDate(lowdate) + " " + RxTimeTools.formatTime(lowtime);
					String hightimes = RxTimeTools.formatDate(highdate) + " " + RxTimeTools.formatTime(hightime);
					String times = lowtimes.equals(hightimes) ? lowtimes : lowtimes + " - " + hightimes;
					mvi.setInputText(username + " (" + approvalcount + (approvalcount > 1 ? " notes, " : " note, ") + times + ")");
					mvi.generateDentalNote(m_DR, m_DR.getModel().getCurrentSelection(), user.getPersonID(), 0, false, false);
				} catch (Exception ee) {
					System.out.println("CaseHistoryPanel:ApprovalNote:" + ee);
					ee.printStackTrace(System.out);
				}
			}
			m_Tree.repaint();
			m_Tree.getSelectionModel().clearSelection();
		} else if (user != null) {
			JOptionPane.showMessageDialog(
				m_DR.getMainFrame(), 
				"User '" + user.getName() + "' does not have the rights necessary\n" +
					"to approve clinical info.",
				"No Approve Clinical Info rights error",
				JOptionPane.ERROR_MESSAGE );
		}
	}

	/**
	 * Outside DR mode, this assumes the radiology table exists.
	 */
	private boolean isRowSelectedFromTable() {
		if (m_isInDR) {
			return m_Table.getSelectedRow() >= 0;
		} else {
			return m_RadiologyTable.getSelectedRow() >= 0;
		}
	}
	
	/**
	 * Header rows in the radiology table yield no note.
	 */
	private ADentalNote getSelectedNoteFromTable() {
		ADentalNote note = null;
		if (isRowSelectedFromTable()) {
			if (m_isInDR) {
				note = m_TableModel.getNoteAt(m_Table.getSelectedRow());
			} else {
				NoteRow noteRow = m_RadiologyTableModel.getNoteRowAt(m_RadiologyTable.getSelectedRow());
				if (noteRow != null && !noteRow.isHeader()) {
					note = noteRow.getNote();
				}
			}
		}
		return note;
	}
	
	/**
	 * In table mode with a row selected, the row's note is wrapped in a temporary node; otherwise
	 * the selected tree node is used, descending to its last leaf when it has children. If the
	 * node combines several notes, the user picks one by its text, and the choice is matched back
	 * by string, so of two notes with the same text the first is edited. A modal selection dialog
	 * then edits the chosen note's tooth selection.
	 */
	private void editToothSelection() {
		CaseHistoryTreeNode no = null;
		TreePath p = null;
		if (  m_ShowToothByToothHistoryButton.isSelected() && isRowSelectedFromTable()) {
			ADentalNote aden = getSelectedNoteFromTable();
			no = new CaseHistoryTreeNode(m_TreeModel, aden, aden, 0, true);
		} else {
			p = m_Tree.getSelectionPath();
			if (p != null) {
			   no = (CaseHistoryTreeNode)p.getLastPathComponent();
		   		if (!no.isLeaf()) no = getLastChild(no);
			}
		}
		if (no == null || no.m_Note == null) return;
		ADentalNote note = no.m_Note;
		LinkedList<ADentalNote> comb = new LinkedList<ADentalNote>();
		comb.add(note);
		if (no.m_CombinedNotes != null) {
			for (ADentalNote cnote : no.m_CombinedNotes) {
				if (!comb.contains(cnote)) comb.addLast(cnote);
			}
		}
		if (comb.size() > 1) {
			String[] options = new String[comb.size()];
			int c = 0;
			for (ADentalNote n : comb) {
				options[c++] = new String(n.asString(m_DR.getClinicalContent(),true));
			}
			Object o = JOptionPane.showInputDialog(m_Panel, "Choose One of the Case Notes to Edit", "Selection Contains Multiple Case Notes", JOptionPane.QUESTION_MESSAGE, null, 
					options, options[0]);
			if (o == null) return;
			c = 0;
			for (String s : options) {
				if (s.equals((String)o)) break;
				c++;
			}
			note = comb.get(c);
		}


		if (no != null) {
			final CaseHistoryTreeNode ffno = no;
			final ADentalNote fnote = note;
			// Builds a private Mouth filled by replaying all notes and shows the note's selection
			// on an odontogram. While open, it replaces the record's selection restriction with
			// one limited to the note's target and turns off the menu item's disable-guidance
			// flag. OK writes the new selection to the note, restores the guidance flag on the
			// current restriction item and the previous restriction, clears the history limit,
			// saves, detaches the mouth and replays everything. Cancel restores and replays
			// without saving.
			class SelectionDialog extends RxDialog {
				Mouth mo = new Mouth(m_DR);
				DentalMenuItem old;
				boolean disableg;
				public SelectionDialog() {
					super(m_DR.getMainFrame(), ResDR.L_EDIT_TOOTH_SELECTION, true, true);

					View vi = new View(mo);
					// The dialog's mouth is registered as a note listener so the replays below
					// fill it; both OK and Cancel unregister it.
					m_DR.getDentalNotesMgr().addDentalNoteListener(mo);

					mo.setSelection(fnote.getSelection());
		            old = m_DR.getSelectionRestrictionItem();
					DentalMenuItem dmi = fnote.getDentalMenuItem();
					DentalMenuItem dmin = new DentalMenuItem(true);
					dmin.setTarget(dmi.getTarget());
					m_DR.setSelectionRestrictionItem(dmin);
					disableg = dmi.isDisableGuidance();
					dmi.setDisableGuidance(false);
					for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
						mo.getTooth(i).m_HidePerio = true;
					}
					ToothGraphicsPanel tgp = new ToothGraphicsPanel(m_DR, vi, mo);
					Dimension d = new Dimension(613, 366);
					tgp.setSize(d);
					tgp.setMinimumSize(d);
					tgp.setPreferredSize(d);
					tgp.setMaximumSize(d);
					SelectionControlPanel selpanel = new SelectionControlPanel(m_DR, mo, true);
					selpanel.setAlignmentX(0.5f);
					add( selpanel );
					add(tgp);

					JPanel optpanel = new JPanel();
					optpanel.setLayout(new BoxLayout(optpanel, BoxLayout.X_AXIS));
					// Index 0 restores the note's own menu item as the restriction; any other
					// index becomes a TargetType through fromInt and a restriction item for that
					// target.
					final JComboBox seltype = new JComboBox(new String[] {"Selection Type From Note","Crown Surface","Root Canal","Root as a Whole","Crown as a Whole","Tooth as a Whole","Upper Jaw","Lower Jaw","Abutment","Pontic","Root Caries Surface", "Soft Tissue Surface", "Tooth Range"});
					JPanel opt = PanelFactory.createComboBoxPanel("Restrict To", seltype);
					seltype.setSelectedIndex(0);
					// Index 0 shows an empty odontogram reset for the patient's age in months; 1
					// replays up to just before the note; 2 includes the note; 3 replays
					// everything, which is the starting state set below.
					final JComboBox statustype = new JComboBox(new String[] {ResDR.L_EMPTY_ODONTOGRAM, ResDR.L_STATUS_TO_CUR_NOTE, ResDR.L_STATUS_INC_CUR_NOTE, ResDR.L_CUR_STATUS});
					JPanel opt2 = PanelFactory.createComboBoxPanel(ResDR.L_SHOW_ORAL_STATUS, statustype);
					statustype.setSelectedIndex(3);
					// A limit of -1 replays every note into the dialog's mouth.
					m_DR.getDentalNotesMgr().setHistoryLimit( -1);
					m_DR.getDentalNotesMgr().replayNotes(mo);
					optpanel.add(Box.createHorizontalGlue());
					optpanel.add( opt2 );
					seltype.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							if (seltype.getSelectedIndex() == 0) {
					            m_DR.setSelectionRestrictionItem(dmi);
								tgp.repaint();
							} else {
								int index = seltype.getSelectedIndex();
								TargetType tt = TargetType.fromInt(index);
								DentalMenuItem d = new DentalMenuItem();
								d.setTarget(tt);
								m_DR.setSelectionRestrictionItem(d);
								PlainSelection ps = new PlainSelection();
								for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
									if (tt == TargetType.SURFACE) {
										ps.add(true, i, AreaType.CROWN_BUCCAL);
										ps.add(true, i, AreaType.CROWN_DISTAL);
										ps.add(true, i, AreaType.CROWN_LINGUAL);
										ps.add(true, i, AreaType.CROWN_MESIAL);
										ps.add(true, i, AreaType.CROWN_OCCLUSAL);
									}
									if (tt == TargetType.APEX) {
										ps.add(true, i, AreaType.ROOT_BUCCAL);
										ps.add(true, i, AreaType.ROOT_DISTAL);
										ps.add(true, i, AreaType.ROOT_LINGUAL);
										ps.add(true, i, AreaType.ROOT_MESIAL);
									}
									if (tt == TargetType.ROOT) {
										ps.add(true, i, AreaType.ROOT);
									}
									if (tt == TargetType.CROWN) {
										ps.add(true, i, AreaType.CROWN);
									}
									if (tt == TargetType.TOOTH || tt == TargetType.TOOTH_RANGE) {
										ps.add(true, i, AreaType.TOOTH);
									}
									if (tt == TargetType.UPPER_JAW) {
										ps.add(true, i, AreaType.UPPER_JAW);
									}
									if (tt == TargetType.LOWER_JAW) {
										ps.add(true, i, AreaType.LOWER_JAW);
									}
									if (tt == TargetType.ABUTMENT) {
										ps.add(true, i, AreaType.ABUTMENT);
									}
									if (tt == TargetType.PONTIC) {
										ps.add(true, i, AreaType.PONTIC);
									}
									if (tt == TargetType.ROOT_SURFACE) {
										ps.add(true, i, AreaType.ROOT_SURFACE_BUCCAL);
										ps.add(true, i, AreaType.ROOT_SURFACE_DISTAL);
										ps.add(true, i, AreaType.ROOT_SURFACE_LINGUAL);
										ps.add(true, i, AreaType.ROOT_SURFACE_MESIAL);
									}
									if (tt == TargetType.SOFT_TISSUE_SURFACE) {
										ps.add(true, i, AreaType.SOFT_TISSUE_BUCCAL);
										ps.add(true, i, AreaType.SOFT_TISSUE_DISTAL);
										ps.add(true, i, AreaType.SOFT_TISSUE_LINGUAL);
										ps.add(true, i, AreaType.SOFT_TISSUE_MESIAL);
									}
								}
								tgp.repaint();
							}
						}
					});
					statustype.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent ae) {
							int index = statustype.getSelectedIndex();
							if (index == 0) {
								mo.clear();
								CPatient patient = m_DR.getCPatient();
								int age = 0;
								if (patient != null) {
									int dob = patient.getPerson().getDateOfBirth();
									if (dob > 0) age = RxTimeTools.getAgeInMonths(dob);
								}
								for (ToothSiteType i = ToothSiteType.FIRST; i != ToothSiteType.END; i = (ToothSiteType)i.next()) {
									mo.getTooth(i).m_HidePerio = true;
									if (age > 0) {
										mo.resetTeeth(age);
									}
								}
								mo.setSelection(fnote.getSelection());
							}
							if (index == 1) {
								// Subtracting 1 from the note's date-time leaves the note itself
								// out of the replay.
								m_DR.getDentalNotesMgr().setHistoryLimit(fnote.getRecordedDateTime() - 1) ;
								m_DR.getDentalNotesMgr().replayNotes(mo);
								mo.setSelection(fnote.getSelection());
								tgp.repaint();
							}
							if (index == 2) {
								m_DR.getDentalNotesMgr().setHistoryLimit(fnote.getRecordedDateTime());
								m_DR.getDentalNotesMgr().replayNotes(mo);
								mo.setSelection(fnote.getSelection());
								tgp.repaint();
							}
							if (index == 3) {
								m_DR.getDentalNotesMgr().setHistoryLimit(-1);
								m_DR.getDentalNotesMgr().replayNotes(mo);
								mo.setSelection(fnote.getSelection());
								tgp.repaint();
							}
						}
					});
					add( optpanel );
					setHelpText(StrTools.stripTags(fnote.asString(m_DR.getClinicalContent(), true),true));
					addOkCancelPanel();
					JLabel lt = new JLabel("--Save Changes--");
					// OK is widened to fit the label "--Save Changes--", and Cancel is then given
					// the same size.
					m_ButtonOK.setText(ResDR.L_SAVE_CHANGES);
					LayoutTools.setComponentSize(m_ButtonOK, lt.getPreferredSize().width, m_ButtonOK.getPreferredSize().height);
					LayoutTools.makeSameSize(new JComponent[] {m_ButtonOK,m_ButtonCancel}, (short) 1);
					pack();
					LoginDialog.centerOnComponent(m_DR.getMainFrame(), this);
				}

				// Implementation of the abstract function from the base class.
				@Override
				public void onOK() {
					fnote.changeSelection(mo.getCurrentSelection());
					m_DR.getSelectionRestrictionItem().setDisableGuidance(disableg);
					m_DR.setSelectionRestrictionItem(old);
					m_DR.getDentalNotesMgr().setHistoryLimit( -1);
					m_DR.getDentalNotesMgr().updateDatabase();
					m_DR.getDentalNotesMgr().removeDentalNoteListener(mo);

					m_DR.getDentalNotesMgr().replayNotes(null);
					dispose();
				}

				// Implementation of the abstract function from the base class.
				@Override
				public void onCancel() {
					m_DR.getDentalNotesMgr().removeDentalNoteListener(mo);
					m_DR.setSelectionRestrictionItem(old);
					m_DR.getDentalNotesMgr().setHistoryLimit( -1);
					m_DR.getDentalNotesMgr().replayNotes(null);
					dispose();
				}

				// Implementation of the abstract function from the base class.
				@Override
				protected int getHelpCode() {
					return 0;
				}

			}
			// Afterwards the original tree path is selected again and scrolled into view, because
			// the replay rebuilt the tree.
			RxDialog selection = new SelectionDialog();
			try {
				selection.setLocationRelativeTo(m_DR.getToothGraphicsPanel());
			} catch (Exception exx) {
				exx.printStackTrace(System.out);
			}
			selection.setVisible(true);
			if (p != null) {
				m_Tree.setSelectionPath(p);
				m_Tree.scrollPathToVisible(p);
			}
		}
	}

	/**
	 * Deletes all user-selected nodes from the dnetal notes set (set them flagged for removal)
	 */
	private void deleteSelectedNotes()
	{
		// Asks for confirmation; option 1 or closing the dialog (-1) cancels. For a perio note,
		// every note of the same group that needs approval or needs none is marked deleted. The
		// selected note itself is marked deleted only in those two states, so approved notes
		// survive. The database is written once.
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		if (lst == null || lst.isEmpty()) return;
		String[] options = {RxText.L_DELETE, RxText.L_CANCEL};
		int n =  JOptionPane.showOptionDialog(m_Panel,
				ResDR.MSG_ARE_YOU_SURE_TO_DELETE_1 + " " + lst.size() + " " + ResDR.MSG_ARE_YOU_SURE_TO_DELETE_2,
				ResDR.L_DELETE_NOTES,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[1]);
		if (n == 1 || n == -1) return;

		ADentalNote perionote = null;
		for (ADentalNote dn : lst)
		{
			if (CaseHistoryTreeModel.hasPerio(dn)) {
				LinkedList<ADentalNote> l = m_DR.getDentalNotesMgr().getDentalNotes();
				int i = dn.getGroup();
				for(ADentalNote dns : l) {
					if (dns.getGroup() == i && (dns.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL || dns.getApprovalState() == ApprovalStatus.NONE_REQUIRED)) {
						dns.setDeleted();
					}
				}
			}
			if (dn.getApprovalState() != ApprovalStatus.REQUIRES_APPROVAL && dn.getApprovalState() != ApprovalStatus.NONE_REQUIRED) continue;
			dn.setDeleted();
		}
		m_DR.getDentalNotesMgr().updateDatabase();
		m_Tree.repaint();
		m_Tree.getSelectionModel().clearSelection();
	}

	/**
	 * The first selected note's ID becomes the reference of the new free-text note; afterwards the
	 * selected path's node is reported as changed so the tree redraws it with the new link.
	 */
	private void onAddFreeText() {
		TreePath pth = null;
		Object node = null;
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		int noteref = 0;
		if (lst != null && !lst.isEmpty()) {
			noteref = lst.getFirst().getNoteID();
			TreeSelectionModel sm = m_Tree.getSelectionModel();
			pth = sm.getSelectionPath();
			if (pth != null) node = pth.getLastPathComponent();
		}
		addConsult(noteref, m_CaseHistoryScrollPane, true);
		if (pth != null && node != null) {
			System.out.println("addFreeText:valueChanged:pth:"+ pth + ":node:" + node);
			m_Tree.getModel().valueForPathChanged(pth, node);
		}
	}

	/**
	 * Same as onAddFreeText, but creates a consultation note.
	 */
	private void onAddConsult() {
		TreePath pth = null;
		Object node = null;
		LinkedList<ADentalNote> lst = getSelectedNotes(false);
		int noteref = 0;
		if (lst != null && !lst.isEmpty()) {
			noteref = lst.getFirst().getNoteID();
			TreeSelectionModel sm = m_Tree.getSelectionModel();
			pth = sm.getSelectionPath();
			if (pth != null) node = pth.getLastPathComponent();
		}
		addConsult(noteref, m_CaseHistoryScrollPane, false);
		if (pth != null && node != null) {
			System.out.println("addConsultation:valueChanged:pth:"+ pth + ":node:" + node);
			m_Tree.getModel().valueForPathChanged(pth, node);
		}

	}

	/**
	 * Keeps the button and the menu item in step: a button click copies its state to the item, and
	 * a menu click flips the button. When both end up off and a history text is active, the limit
	 * is cleared and everything is replayed. Otherwise, the selected node, or its last leaf, sets
	 * the history limit to its recorded date-time and shows that time as status text. Without a
	 * tree selection, nothing changes.
	 */
	private void onGoBack(ActionEvent e) {
		if (e.getSource().equals(m_GoBackButton))
		{
			m_GoBackMenu.setSelected(m_GoBackButton.isSelected());
		}
		if (e.getSource().equals(m_GoBackMenu))
		{
			m_GoBackButton.setSelected(!m_GoBackButton.isSelected());
		}
		if (!m_GoBackButton.isSelected() && !m_GoBackMenu.isSelected()) {
			if (m_HistoryText != null && m_HistoryText.trim().length() > 0) {
				GlobalStatusText.removeStatus(m_HistoryText);
				m_HistoryText = "";
				m_DR.getDentalNotesMgr().setHistoryLimit( -1);
				refreshViewAll();
				updateUIComponents();
			}
		} else {
			TreePath p = m_Tree.getSelectionPath();
		  	if (p != null) {
		  		if (m_HistoryText != null && m_HistoryText.trim().length() > 0) {
		  			GlobalStatusText.removeStatus(m_HistoryText);
		  		}
				CaseHistoryTreeNode no = (CaseHistoryTreeNode)p.getLastPathComponent();
		   		if (!no.isLeaf()) no = getLastChild(no);
				m_HistoryText = ResDR.L_VIEWING_HISTORY + " " + RxTimeTools.formatDate(no.m_Note.getRecordedDate()) + " " + RxTimeTools.formatTime(no.m_Note.getRecordedTime());
				GlobalStatusText.setStatus(m_HistoryText, -1, true);
				m_DR.getDentalNotesMgr().setHistoryLimit(no.m_Note.getRecordedDateTime());
				refreshViewAll();
			}
		}
	}
	
	/**
	 * The first call records the scroll pane's original heights. It then shows the tree, or the
	 * table matching m_isInDR in tooth-by-tooth mode, sets the scroll pane's height, and replays
	 * into this panel so the new view is filled.
	 */
	private void updateToTableOrTreeView() {
		
		if (m_scrollPanePrefHeightInDR < 0) {
			m_scrollPanePrefHeightInDR = m_CaseHistoryScrollPane.getPreferredSize().height;
			m_scrollPaneMaxHeightInDR = m_CaseHistoryScrollPane.getMaximumSize().height;
		}
		
		// switch bottom view into tree or table mode
		boolean showTable = m_ShowToothByToothHistoryButton.isSelected();
		if (showTable) {
			if (m_isInDR) {
				m_CaseHistoryScrollPane.setViewportView(m_Table);
			} else {
				m_CaseHistoryScrollPane.setViewportView(m_RadiologyTable);
			}
		} else {
			m_CaseHistoryScrollPane.setViewportView(m_Tree);
		}
		
		// the radiology table uses a fixed height, otherwise the initial heights are restored
		int newHeight = m_scrollPanePrefHeightInDR;
		int newMaxHeight = m_scrollPaneMaxHeightInDR;
		
		if (showTable && !m_isInDR) {
			newHeight = 300;
			newMaxHeight = 300;
		} 
 		
		Dimension d = new Dimension(
				m_CaseHistoryScrollPane.getPreferredSize().width, 
				newHeight);
		
		Dimension dMax = new Dimension(
				m_CaseHistoryScrollPane.getMaximumSize().width, 
				newMaxHeight);
		
		m_CaseHistoryScrollPane.setPreferredSize(d);
		m_CaseHistoryScrollPane.setMaximumSize(dMax);
		
        refreshView();
	}
	
	/**
	 * If the current user lacks permission 63, another user who has it must authorize through the
	 * approve dialog; otherwise it prints directly. A current user must exist, and any exception
	 * is printed instead of thrown.
	 */
	private void onPrint()
	{
		try
		{
			if( !m_DR.getCUser().hasPermission( 63 ) )
			{
				CUser user = m_DR.getApproveDialog().getApproval( m_CaseHistoryScrollPane );
				if(user != null && user.hasPermission( 63 ) )
				{
					print();
				}
				else
				{
					if( user != null )
					{
						JOptionPane.showMessageDialog(
							m_DR.getMainFrame(), 
							"User '" + user.getName() + "' does not have the rights necessary\n" +
								"to print clinical info.",
							"No Print Clinical Info rights error",
							JOptionPane.ERROR_MESSAGE );
					}
				}
			}
			else
			{
				print();
			}
		}
		catch (Exception ex)
		{
			System.out.println("CaseHistoryPanel:Error Printing Case History:" + ex);
			ex.printStackTrace(System.out);
		}
	}
}
