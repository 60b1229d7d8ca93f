/*
 * Builds and drives a Swing panel that shows and edits one patient's medical and dental history
 * held by a MedHistManager. The left column holds a chief-concern table and a tree of history
 * items with a detail pane for the selected item; the right column holds vital signs, pregnancy,
 * doctor contact, read-only medication and notes summaries, and an update-history tree with
 * approve and revert actions. Edits go to the manager as they happen, on focus loss, clicks or
 * table actions. The manager's data comes back into the widgets through the public callbacks
 * patientChanged, generalDataChanged, itemDataChanged, approvalsUpdated and viewDateTimeChanged. A
 * shared guiState decides which editing controls are live, and stopAllEditing runs before most
 * actions so that open cell edits in the three editable tables are committed first.
 */
package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.RxTextField;

import sytavio.menueditor.DragableTree;
import sytavio.menueditor.MedHistCategoryDesc;
import sytavio.menueditor.MedHistItemDesc;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.ui.ChiefConcernTab;

import vallanix.tools.LoginDialog;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.icons.Icons;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/**
 * Implements MedHistUpdateListener so that the manager can push refreshes into the panel; the
 * widgets are rebuilt from manager data rather than kept as an independent copy.
 */
public class MedicalHistoryPanel extends RxPanel implements MedHistUpdateListener
{
	/**
	 * INITIALIZE is set after a patient change, VIEW_HISTORY while the manager shows a past date
	 * and time, and NORMAL when it shows the current data again; setGuiState and all table
	 * selection listeners branch on it.
	 */
	enum guiState
		{ INITIALIZE, VIEW_HISTORY, NORMAL };

	/**
	 * Starts in INITIALIZE, so the selection listeners treat the panel as editable until
	 * viewDateTimeChanged switches it to VIEW_HISTORY.
	 */
	private guiState				m_guiState				= guiState.INITIALIZE;

	private JScrollPane				m_ChangeHistoryPanel;
	private JTree					m_UpdateHistoryTree;
	private DefaultTreeModel		m_UpdateHistoryTreeModel;
	private JTable					m_GMedHistoryTable;
	private JScrollPane				m_GMedHistoryPanel;
	private TableModelMedication	m_GMedTableModel;
	private FocussedTable					m_MedHistoryTable;
	private JScrollPane				m_MedHistoryPanel;
	private TableModelMedication	m_MedicationTableModel;
	private TableModelOverstrike	m_NotesTableModel;
	private FocussedTable					m_NoteHistoryTable;
	private JScrollPane				m_NoteHistoryPanel;
	private TableModelOverstrike	m_ChiefCTableModel;
	private FocussedTable					m_ChiefConcernTable;
	/**
	 * Single-column headers for the notes and chief-concern tables; the header row is removed from
	 * both tables, so these names only feed the table models.
	 */
	private static final String[]	NOTE_COLUMNS			= new String[]
															{ ResDR.L_ADDITIONAL_NOTES };
	private static final String[]	CC_COLUMNS				= new String[]
															{ ResDR.L_CHIEF_CONCERN };
	/**
	 * Regimen table columns for the selected item, while MED_HISTORY_COLUMNS adds a leading column
	 * for the read-only all-items medication summary.
	 */
	private static final String[]	MED_COLUMNS				= new String[]
															{ ResDR.L_MEDICATION_TYPE,
																	ResDR.L_ACTUAL_MEDICATION, ResDR.L_MEDICATION_DOSE };
	private static final String[]	MED_HISTORY_COLUMNS		= new String[]
															{ ResDR.L_HISTORY_ITEM,
																	ResDR.L_MEDICATION_TYPE, ResDR.L_ACTUAL_MEDICATION,
																	ResDR.L_MEDICATION_DOSE };
	/**
	 * Unit choices for the review override; udpateReviewPeriodValue, saveReviewOverride and
	 * onReviewComboChanged compare the selected string against these same constants with equals,
	 * so each entry decides how the number in the text field is converted.
	 */
	private static final String[]	REVIEW_COMBO_OPTIONS	= new String[]
															{ ResDR.L_REVIEW_OPT_ALWAYS,
																	ResDR.L_REVIEW_OPT_DAYS,
																	ResDR.L_REVIEW_OPT_WEEKS,
																	ResDR.L_REVIEW_OPT_MONTHS };

	/**
	 * Source and sink for all data shown here; the constructor and the panel builders call it
	 * directly, so it has to be set before any widget is built.
	 */
	private MedHistManager			m_HistoryMgr;

	// general panel components
	private JPanel					m_MedHistItemPanel;
	private JCheckBox				m_PregnentCheckBox;
	private RxTextField				m_DeliveryDateField;
	private JTextArea				m_DoctorContactPane;
	private JTextArea				m_ListOfNotesPane;
	private RxTextField				m_HeartRate;
	private RxTextField				m_RespirationRate;
	private RxTextField				m_Systolic;
	private RxTextField				m_Diastolic;
	private RxTextField				m_Temperature;
	/**
	 * Hidden field in the third row of the right vital-signs column, registered with attribute id
	 * -1.
	 */
	private RxTextField				m_Dummy;

	// medical history items panel components
	private DragableTree			m_MedHistTree;
	private JTextArea				m_ProbingLanguagePane;
	private TitledBorder			m_TitleBorder;
	private JPanel					m_TitlePanel;
	private JPanel					m_MedButtonPanel;
	private JPanel					m_NoteButtonPanel;
	private JPanel					m_ProbingLanguagePanel;
	private JLabel					m_ProbingLanguagePanelL;
	private JScrollPane				m_ProbingLanguagePanelSP;
	private JLabel					m_ReviewLabel;
	private JLabel					m_MedHistoryPanelL;
	private JLabel					m_NoteHistoryPanelL;
	private JRadioButton			m_YesHasCondition;
	private JRadioButton			m_NoHasCondition;
	private JCheckBox				m_IsAlertCheckBox;
	private RxTextField				m_ReviewOverrideTextF;
	private JComboBox				m_ReviewOverrideCombo;
	private JCheckBox				m_ReviewOverrideCheck;

	/**
	 * Item whose details fill the centre pane, or null when nothing is selected; the add, yes/no,
	 * alert and review handlers return early or do nothing on null.
	 */
	private MedicalHistoryItem		m_CurrentMedicalHistoryItem;

	// revert to and approve objects
	private UpdateHistoryTreeNode	m_selectedHistoryNode	= null;

	/**
	 * Shown beside the alert checkbox when the manager reports that the selected condition needs
	 * review.
	 */
	private static final String		m_ReviewRequiredText	= ResDR.L_REVIEW_REQUIRED;

	// actions for the update history
	private AbstractAction			m_RevertToAction;
	private AbstractAction			m_ToCurrentAction;
	private AbstractAction			m_NextHistory;
	private AbstractAction			m_PrevHistory;
	private AbstractAction			m_ApproveHistory;
	private EnableListener			m_EnableListener;

	private AbstractAction			m_AddNewMed;
	private AbstractAction			m_ClearMed;
	private AbstractAction			m_OverStrikeMed;
	private AbstractAction			m_AddNewNote;
	private AbstractAction			m_ClearNote;
	private AbstractAction			m_OverStrikeNote;
	private AbstractAction			m_AddNewChiefCNote;
	private AbstractAction			m_ClearChiefCNote;
	private AbstractAction			m_OverStrikeChiefCNote;

	private JLabel					m_ViewingHistoryLabel;

	/**
	 * Column widths in pixels: the left column, 710, is the tree width plus the centre width, 326
	 * + 384, and the right column is 480.
	 */
	static final int				WLEFT					= 710;
	static final int				WRIGHT					= 480;

	static final int				WTREE					= 326;
	static final int				WCENTER					= 384;

	/**
	 * Calls only the base RxPanel constructor; no widgets are built, and every field stays at its
	 * default.
	 */
	public MedicalHistoryPanel(MedicalHistoryMgr mhmgr, EnableListener cc)
	{
		super(1, null);
	}

	/**
	 * Builds the whole widget tree at once; m_HistoryMgr and m_EnableListener are assigned first
	 * because the table models, the update-history tree and the viewing label all read the manager
	 * while being built.
	 */
	public MedicalHistoryPanel(MedHistManager mhmgr, EnableListener cc)
	{
		super(1, null);
		m_HistoryMgr = mhmgr;
		m_EnableListener = cc;

		// Fires on any change of the panel's ancestors or showing state; if a past version is on
		// display at that moment, the manager is sent back to the current date and time.
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent he)
			{
				if (m_HistoryMgr == null)
					return;

				if (m_HistoryMgr.isViewingHistory())
				{
					revertToToday();
				}
			}
		});

		JPanel basePanel = createHorizontalBox();
		add(basePanel);

		// The left column stacks the chief-concern block above the tree and detail pane, and the
		// right column follows after an 8 px gap.
		JPanel leftSidePanel = createVerticalBox();
		JPanel chiefConcernPanel = createChiefConcernPanel();
		leftSidePanel.add(chiefConcernPanel);
		JPanel medicalHistPanel = createMedHistItemPanel();
		leftSidePanel.add(medicalHistPanel);
		basePanel.add(leftSidePanel);

		JPanel rightSidePanel = createRightSidePanel();
		basePanel.add(Box.createHorizontalStrut(8));
		basePanel.add(rightSidePanel);
		basePanel.add(Box.createHorizontalStrut(2));
		basePanel.add(Box.createHorizontalGlue());

		// The left column is pinned to 710 px wide with a 9999 px height cap, so extra horizontal
		// space goes to the trailing glue and not to the left side.
		leftSidePanel.setPreferredSize(new Dimension(WLEFT, 1000));
		leftSidePanel.setMaximumSize(new Dimension(WLEFT, 9999));
		rightSidePanel.setPreferredSize(new Dimension(WRIGHT, 1000));

		// Glue followed by an 8 px strut keeps the content at the top with a fixed margin below
		// it.
		add(Box.createVerticalGlue());
		add(Box.createVerticalStrut(8));
	}

	/**
	 * Builds the chief-concern label, table and button row; new chief-concern rows use condition
	 * code 0, the same code initializeDataToGui passes when it adds the blank row.
	 */
	private JPanel createChiefConcernPanel()
	{
		JPanel chiefc = createVerticalBox();
		m_ChiefCTableModel = new TableModelOverstrike(CC_COLUMNS,
				new LinkedList<OverstrickableAttribute>(), m_HistoryMgr, 7);

		JLabel ccLabel = new JLabel(ResDR.L_CHIEF_CONCERN);
		ccLabel.setAlignmentY(Component.TOP_ALIGNMENT);
		ccLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		chiefc.add(ccLabel);

		// Single selection with no header and no dragging; keystrokes move focus into the cell
		// editor so typing goes straight into a cell.
		m_ChiefConcernTable = new FocussedTable(m_ChiefCTableModel, false);
		m_ChiefConcernTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_ChiefConcernTable.setSurrendersFocusOnKeystroke(true);
		m_ChiefConcernTable.setDragEnabled(false);
		m_ChiefConcernTable.setTableHeader(null);
		JScrollPane ccTablePanel = new JScrollPane(m_ChiefConcernTable);
		ccTablePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		ccTablePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		ccTablePanel.setPreferredSize(new Dimension(WLEFT, 92));
		ccTablePanel.setColumnHeader(null);
		chiefc.add(ccTablePanel);
		// The three actions share addNewPressed, clearPressed and overstrikePressed with the item
		// tables, passing this table and model.
		m_AddNewChiefCNote = new AbstractAction(ResDR.L_ADD_NEW)
		{
			public void actionPerformed(ActionEvent ae)
			{
				addNewPressed(m_ChiefConcernTable, m_ChiefCTableModel, 0);
			}
		};
		m_ClearChiefCNote = new AbstractAction(ResDR.L_CLEAR)
		{
			public void actionPerformed(ActionEvent ae)
			{
				clearPressed(m_ChiefConcernTable, m_ChiefCTableModel);
			}
		};
		m_OverStrikeChiefCNote = new AbstractAction(ResDR.L_OVERSTRIKE)
		{
			public void actionPerformed(ActionEvent ae)
			{
				overstrikePressed(m_ChiefConcernTable, m_ChiefCTableModel);
			}
		};
		ListSelectionModel rowSM = m_ChiefConcernTable.getSelectionModel();
		// Keeps the three chief-concern buttons in step with the selection: in VIEW_HISTORY all
		// are off; with no row only Add is on; for an approved row Overstrike is on and Clear is
		// off, and for an unapproved row Clear is on and Overstrike is off.
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips intermediate events while a selection is still being dragged, so the
				// buttons are computed once, from the final selection.
				if (e.getValueIsAdjusting())
				{
					return;
				}
				if (m_guiState == guiState.VIEW_HISTORY)
				{
					m_AddNewChiefCNote.setEnabled(false);
					m_ClearChiefCNote.setEnabled(false);
					m_OverStrikeChiefCNote.setEnabled(false);
				}
				else
				{
					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					if (lsm.isSelectionEmpty())
					{
						// No rows are selected.
						m_AddNewChiefCNote.setEnabled(true);
						m_ClearChiefCNote.setEnabled(false);
						m_OverStrikeChiefCNote.setEnabled(false);
					}
					else
					{
						// Selected rows are lsm.getMinSelectionIndex() to lsm.getMaxSelectionIndex().
						int selectedRow = lsm.getMinSelectionIndex();
						// Single-selection mode makes the minimum index the only selected row.
						boolean approved = m_ChiefCTableModel.isApprovedRow(selectedRow);
						m_OverStrikeChiefCNote.setEnabled(approved);
						m_ClearChiefCNote.setEnabled(!approved);
						m_AddNewChiefCNote.setEnabled(true);
					}
				}
			}
		});
		// The buttons wrap the actions, so enabling or disabling an action also enables or
		// disables its button.
		JPanel m_CNoteButtonPanel = PanelFactory.createButtonPanel(new JButton[]
		{ new JButton(m_AddNewChiefCNote), new JButton(m_ClearChiefCNote),
				new JButton(m_OverStrikeChiefCNote)
		});
		m_CNoteButtonPanel.setOpaque(false);
		chiefc.add(m_CNoteButtonPanel);		
		chiefc.add(Box.createVerticalStrut(8));
		return chiefc;
	}

	/**
	 * Builds the item tree with a painted column header on the left and the item detail pane, with
	 * its yes/no, alert, review override, probing text, regimen and notes controls, on the right.
	 */
	private JPanel createMedHistItemPanel()
	{
		// fill left hand column with tree
		JPanel medHistPanel = createHorizontalBox();
		// Starts with an empty placeholder root; setUpMedicalHistoryContent replaces it with the
		// real item hierarchy.
		m_MedHistTree = new DragableTree(new MedicalHistoryNode(""), null, true);
		JComponent tc = new JScrollPane(m_MedHistTree);
		tc.setAlignmentY(Component.TOP_ALIGNMENT);
		tc.setAlignmentX(Component.LEFT_ALIGNMENT);
		medHistPanel.setPreferredSize(new Dimension(WLEFT, 1000));
		// The scroll pane is held at exactly WTREE, 326 px, wide with a free height, so the tree
		// column never widens.
		tc.setMinimumSize(new Dimension(WTREE, 100));
		tc.setPreferredSize(new Dimension(WTREE, 1000));
		tc.setMaximumSize(new Dimension(WTREE, 9999));
		tc.setSize(new Dimension(WTREE, 1000));
		tc.setBorder(null);
		
		// Vertical container that stacks the header strip above the tree; the matte border draws
		// the top, left and bottom edges in gray.
		JPanel tpp=PanelFactory.createEmptyPanel(1);		
		tpp.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, Color.GRAY));
		
		// Horizontal header strip whose right-hand gray edge lines up with the tree's own right
		// edge border.
		JPanel tppp=PanelFactory.createEmptyPanel(0);
		tppp.setBorder(BorderFactory.createMatteBorder(0, 0,0,1, Color.GRAY));
		
		
		// 15 px blank spacer ahead of the two header cells, so the strip is 15 + 188 + 122 = 325
		// px, one pixel short of WTREE.
		JLabel lp=new JLabel(" ");
				
		lp.setHorizontalAlignment(SwingConstants.LEFT);
		lp.setMinimumSize(new Dimension(15,14));
		lp.setPreferredSize(new Dimension(15,14));
		lp.setMaximumSize(new Dimension(15,14));
		tppp.add(lp);
		
		// label painted like a table header cell, used as column title above the tree
		class FakeTableHeader extends JLabel
		{
			/**
			 * The gradient is loaded for each header label; if loading yields null, paint falls
			 * through to a plain label.
			 */
			Image src=ImageFactory.loadImage(Icons.class, "grad1.png");
			FakeTableHeader(String title)
			{
				super(title);
				setBorder(   			
						UIManager.getBorder("TableHeader.cellBorder") 
				);
				// Non-opaque so that super.paint does not fill the background over the gradient
				// just drawn.
				setOpaque(false);
			}
			@Override
			public void paint(Graphics g)
			{
				if(src!=null)
				{
					// Scales the gradient from offset 1 to width-1 by height-1, leaving the
					// table-header border to be drawn around it, and then super.paint draws the
					// border and the text on top.
					g.drawImage(src, 1, 1,getWidth()-1, getHeight()-1, getBackground(),null);
				}
				super.paint(g);
			}

			
		}
		
		// Leading spaces push the item title right, roughly past the tree's expand handles; the
		// review title is padded on its right and right-aligned.
		lp=new FakeTableHeader("       "+ResDR.L_ITEM_TITLE);
		lp.setHorizontalAlignment(SwingConstants.LEFT);
		
		
		lp.setMinimumSize(new Dimension(188,23));
		lp.setPreferredSize(new Dimension(188,23));
		lp.setMaximumSize(new Dimension(188,23));
		
		m_MedHistTree.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
		
		tppp.add(lp);
		
		lp=new FakeTableHeader(ResDR.L_REVIEW_TITLE+"   ");
		lp.setHorizontalAlignment(SwingConstants.RIGHT);
		lp.setMinimumSize(new Dimension(122,23));
		lp.setPreferredSize(new Dimension(122,23));
		lp.setMaximumSize(new Dimension(122,23));
		tppp.add(lp);
		
		
		tpp.add(tppp);
		
		tpp.add(tc);
		
		medHistPanel.add(tpp);
		// On each tree selection change: commit open table edits, save a dirty override value if
		// override is on, then load the new item. The save comes first because saveReviewOverride
		// reads m_CurrentMedicalHistoryItem, which still refers to the previously selected item at
		// this point.
		m_MedHistTree.addSelectionListener(new DragableTree.SelectionListener()
		{
			public void selectionChanged(DragableTree tree)
			{
				stopAllEditing();
				if (m_ReviewOverrideCheck.isSelected() && (m_ReviewOverrideTextF.isDirty()))
				{
					saveReviewOverride();
					m_ReviewOverrideTextF.setClean();
				}
				selectMedicalHistoryItem();
				tree.repaint();
			}
		});

		// create medical history panel on right
		m_MedHistItemPanel = createVerticalBox();
		// The detail pane and the row behind it use the tab colour, so the pane reads as one block
		// beside the white tree.
		m_MedHistItemPanel.setBackground(getSelectionColor());
		final int bw = 8;
		Border inner = BorderFactory.createEmptyBorder(0, bw, 0, bw);
		Border outer = BorderFactory.createMatteBorder(1, 0, 1,1, Color.GRAY);
		
		// Gray frame on top, right and bottom only, because the header strip's left-side box
		// already draws the shared edge; 8 px of inner padding sits on each side.
		m_MedHistItemPanel.setBorder(BorderFactory.createCompoundBorder(outer,inner));
		
		medHistPanel.add(m_MedHistItemPanel);

		medHistPanel.add(Box.createHorizontalGlue());

		medHistPanel.setBackground(getSelectionColor());
		m_TitlePanel = new JPanel();
		m_TitlePanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_TitlePanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		m_TitlePanel.setLayout(new GridLayout(1, 1));
		// The title text is replaced with the selected item's full title by
		// updateMedHistItemPanel.
		m_TitleBorder = BorderFactory.createTitledBorder(ResDR.L_NOTHING_SELECTED);
		m_TitlePanel.setBorder(m_TitleBorder);
		m_TitlePanel.setOpaque(false);

		m_TitlePanel.setMaximumSize(new Dimension(WCENTER, 100));

		JPanel bc = new JPanel();
		bc.setLayout(new BoxLayout(bc, BoxLayout.X_AXIS));
		bc.setOpaque(false);
		m_TitlePanel.add(bc);

		JPanel lc = new JPanel();
		lc.setLayout(new GridLayout(2, 1));
		lc.setOpaque(false);
		bc.add(Box.createHorizontalStrut(4));
		bc.add(lc);

		// One listener for both radio buttons. They are not in a ButtonGroup, so yesNoClicked sets
		// the exclusive state itself, and updateMedHistItemPanel can leave both unselected when a
		// review is required.
		ActionListener yesnolsnr = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JRadioButton source = (JRadioButton) e.getSource();
				yesNoClicked(source);
			}
		};
		JRadioButton yes = m_YesHasCondition = new JRadioButton(ResDR.L_YES);
		yes.setOpaque(false);
		lc.add(yes);
		yes.addActionListener(yesnolsnr);
		JRadioButton no = m_NoHasCondition = new JRadioButton(ResDR.L_NO);
		no.setOpaque(false);
		lc.add(no);
		no.addActionListener(yesnolsnr);

		JPanel rc = new JPanel();
		rc.setLayout(new GridLayout(2, 1));
		rc.setOpaque(false);
		bc.add(rc);
		JCheckBox alert = m_IsAlertCheckBox = new JCheckBox(ResDR.L_ALERT_CONDITION);
		alert.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				alertClicked();
			}
		});
		rc.add(alert);
		m_ReviewLabel = new JLabel("");
		rc.add(m_ReviewLabel);

		JPanel rtc = new JPanel();
		rtc.setLayout(new GridLayout(2, 1));
		rtc.setOpaque(false);
		bc.add(rtc);

		Dimension dm = new Dimension(110, 24);
		// Toggling override enables or disables the value field and unit combo, and then saves the
		// period at once with the current field and combo contents.
		m_ReviewOverrideCheck = new JCheckBox(ResDR.L_OVERRIDE_REVIEW);
		m_ReviewOverrideCheck.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				boolean override = m_ReviewOverrideCheck.isSelected();
				setOverrideSelected(override);
				saveReviewOverride();
			}
		});
		rtc.add(m_ReviewOverrideCheck);

		JPanel rtcc = new JPanel();
		rtcc.setLayout(new BoxLayout(rtcc, BoxLayout.X_AXIS));
		rtcc.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		rtcc.setOpaque(false);
		rtc.add(rtcc);

		dm = new Dimension(55, 24);
		// Up to 10 characters; the initial 365 is overwritten whenever an item with a review
		// period is loaded.
		m_ReviewOverrideTextF = new RxTextField(4);
		m_ReviewOverrideTextF.setMaxLength(10);
		m_ReviewOverrideTextF.setText("365");
		m_ReviewOverrideTextF.setMinimumSize(dm);
		m_ReviewOverrideTextF.setPreferredSize(dm);
		m_ReviewOverrideTextF.setMaximumSize(dm);
		// Attribute id 13 is the case addAutoSaveFocusListener routes to saveReviewOverride when
		// the field loses focus while dirty.
		addAutoSaveFocusListener(m_ReviewOverrideTextF, 13);
		rtcc.add(m_ReviewOverrideTextF);
		rtcc.add(Box.createHorizontalStrut(6));

		dm = new Dimension(110, 24);
		m_ReviewOverrideCombo = new JComboBox(REVIEW_COMBO_OPTIONS);
		m_ReviewOverrideCombo.setMinimumSize(dm);
		m_ReviewOverrideCombo.setPreferredSize(dm);
		m_ReviewOverrideCombo.setMaximumSize(dm);
		rtcc.add(m_ReviewOverrideCombo);
		// Weeks is the starting unit; updateMedHistItemPanel keeps whatever unit was last chosen
		// unless the period is review-always.
		setReviewComboItem(ResDR.L_REVIEW_OPT_WEEKS);
		// Only SELECTED events are handled, because a combo change also sends a DESELECTED event
		// for the old item, and handling both would run the update twice.
		m_ReviewOverrideCombo.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (e.getStateChange() == ItemEvent.SELECTED)
				{
					onReviewComboChanged();
				}
			}
		});
		// Value and unit stay disabled until the override checkbox is ticked.
		m_ReviewOverrideTextF.setEnabled(false);
		m_ReviewOverrideCombo.setEnabled(false);

		m_MedHistItemPanel.add(m_TitlePanel);

		// The probing text is read-only, with four lines of wrapped text at the centre width.
		m_ProbingLanguagePane = createProbingPanel(false, m_MedHistItemPanel, ResDR.L_PROBING_LANGUAGE,
				4, WCENTER);
		m_ProbingLanguagePane.setLineWrap(true);
		m_ProbingLanguagePane.setWrapStyleWord(true);

		boolean readOnly = false;
		// readOnly false lets the regimen table for the selected item be edited, while the
		// medication summary on the right uses true.
		m_MedicationTableModel = new TableModelMedication(MED_COLUMNS,
				new LinkedList<MedicationSummary>(), m_HistoryMgr, readOnly);

		m_MedHistoryPanelL = new JLabel(ResDR.L_MEDICATION_REGIMEN);
		m_MedHistItemPanel.add(m_MedHistoryPanelL);
		m_MedHistoryTable = new FocussedTable(m_MedicationTableModel, false);
		m_MedHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_MedHistoryTable.setSurrendersFocusOnKeystroke(true);
		m_MedHistoryPanel = new JScrollPane(m_MedHistoryTable);
		m_MedHistoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_MedHistoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		m_MedHistoryPanel.setPreferredSize(new Dimension(WCENTER, 92));
		m_MedHistItemPanel.add(m_MedHistoryPanel);

		((DefaultCellEditor) m_MedHistoryTable.getDefaultEditor(String.class)).setClickCountToStart(1);
		// New medication and note rows are tagged with the selected item's condition code; with no
		// item selected the action does nothing.
		m_AddNewMed = new AbstractAction(ResDR.L_ADD_NEW)
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (m_CurrentMedicalHistoryItem != null)
				{
					int condCode = m_CurrentMedicalHistoryItem.getConditionCode();
					addNewPressed(m_MedHistoryTable, m_MedicationTableModel, condCode);
				}
			}
		};
		m_ClearMed = new AbstractAction(ResDR.L_CLEAR)
		{
			public void actionPerformed(ActionEvent ae)
			{
				clearPressed(m_MedHistoryTable, m_MedicationTableModel);
			}
		};
		m_OverStrikeMed = new AbstractAction(ResDR.L_OVERSTRIKE)
		{
			public void actionPerformed(ActionEvent ae)
			{
				overstrikePressed(m_MedHistoryTable, m_MedicationTableModel);
			}
		};
		m_MedButtonPanel = PanelFactory.createButtonPanel(new JButton[]
		{ new JButton(m_AddNewMed), new JButton(m_ClearMed), new JButton(m_OverStrikeMed) });
		m_MedButtonPanel.setOpaque(false);
		m_MedHistItemPanel.add(m_MedButtonPanel);

		// notes
		m_NotesTableModel = new TableModelOverstrike(NOTE_COLUMNS,
				new LinkedList<OverstrickableAttribute>(), m_HistoryMgr, 7);
		m_NoteHistoryPanelL = new JLabel(ResDR.L_ADDITIONAL_NOTES);
		m_MedHistItemPanel.add(m_NoteHistoryPanelL);
		m_NoteHistoryTable = new FocussedTable(m_NotesTableModel, false);
		m_NoteHistoryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_NoteHistoryTable.setSurrendersFocusOnKeystroke(true);
		m_NoteHistoryTable.setDragEnabled(false);
		m_NoteHistoryTable.setTableHeader(null);
		m_NoteHistoryPanel = new JScrollPane(m_NoteHistoryTable);
		m_NoteHistoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_NoteHistoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_NoteHistoryPanel.setPreferredSize(new Dimension(WCENTER, 92));
		m_NoteHistoryPanel.setColumnHeader(null);
		m_MedHistItemPanel.add(m_NoteHistoryPanel);

		((DefaultCellEditor) m_NoteHistoryTable.getDefaultEditor(String.class)).setClickCountToStart(1);
		m_AddNewNote = new AbstractAction(ResDR.L_ADD_NEW)
		{
			public void actionPerformed(ActionEvent ae)
			{
				if (m_CurrentMedicalHistoryItem != null)
				{
					int condCode = m_CurrentMedicalHistoryItem.getConditionCode();
					addNewPressed(m_NoteHistoryTable, m_NotesTableModel, condCode);
				}
			}
		};
		m_ClearNote = new AbstractAction(ResDR.L_CLEAR)
		{
			public void actionPerformed(ActionEvent ae)
			{
				clearPressed(m_NoteHistoryTable, m_NotesTableModel);
			}
		};
		m_OverStrikeNote = new AbstractAction(ResDR.L_OVERSTRIKE)
		{
			public void actionPerformed(ActionEvent ae)
			{
				overstrikePressed(m_NoteHistoryTable, m_NotesTableModel);
			}
		};
		m_NoteButtonPanel = PanelFactory.createButtonPanel(new JButton[]
		{ new JButton(m_AddNewNote), new JButton(m_ClearNote), new JButton(m_OverStrikeNote) });
		m_NoteButtonPanel.setOpaque(false);
		m_MedHistItemPanel.add(m_NoteButtonPanel);

		// Commits edits in the other two tables but not in this one, so that moving the selection
		// here does not cancel the cell the user is typing into. Button enabling follows the same
		// approved/unapproved rule as the chief-concern table.
		ListSelectionModel rowSM = m_MedHistoryTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				stopAllEditing(m_MedHistoryTable);
				if (m_guiState == guiState.VIEW_HISTORY)
				{
					m_AddNewMed.setEnabled(false);
					m_ClearMed.setEnabled(false);
					m_OverStrikeMed.setEnabled(false);
				}
				else
				{
					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					if (lsm.isSelectionEmpty())
					{
						// No rows are selected.
						m_AddNewMed.setEnabled(true);
						m_ClearMed.setEnabled(false);
						m_OverStrikeMed.setEnabled(false);
					}
					else
					{
						// Selected rows are lsm.getMinSelectionIndex() to
						// lsm.getMaxSelectionIndex().
						int selectedRow = lsm.getMinSelectionIndex();
						boolean approved = m_MedicationTableModel.isApprovedRow(selectedRow);
						m_OverStrikeMed.setEnabled(approved);
						m_ClearMed.setEnabled(!approved);
						m_AddNewMed.setEnabled(true);
					}
				}
			}
		});

		// Same logic for the notes table: in VIEW_HISTORY all buttons are off, no selection leaves
		// only Add on, and an approved row allows Overstrike while an unapproved row allows Clear.
		rowSM = m_NoteHistoryTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				stopAllEditing(m_NoteHistoryTable);
				if (m_guiState == guiState.VIEW_HISTORY)
				{
					m_AddNewNote.setEnabled(false);
					m_ClearNote.setEnabled(false);
					m_OverStrikeNote.setEnabled(false);
				}
				else
				{
					ListSelectionModel lsm = (ListSelectionModel) e.getSource();
					if (lsm.isSelectionEmpty())
					{
						// No rows are selected.
						m_AddNewNote.setEnabled(true);
						m_ClearNote.setEnabled(false);
						m_OverStrikeNote.setEnabled(false);
					}
					else
					{
						// Selected rows are lsm.getMinSelectionIndex() to
						// lsm.getMaxSelectionIndex().
						int selectedRow = lsm.getMinSelectionIndex();
						boolean approved = m_NotesTableModel.isApprovedRow(selectedRow);
						m_OverStrikeNote.setEnabled(approved);
						m_ClearNote.setEnabled(!approved);
						m_AddNewNote.setEnabled(true);
					}
				}
			}
		});
		// for filling missing place on the bottom
		m_MedHistItemPanel.add(Box.createVerticalGlue());
		// The detail pane is fixed at WCENTER-1, 383 px, for minimum, preferred, maximum and
		// current size, so that only its height varies.
		m_MedHistItemPanel.setMinimumSize(new Dimension(WCENTER-1, 200));
		m_MedHistItemPanel.setPreferredSize(new Dimension(WCENTER-1, 1000));
		m_MedHistItemPanel.setMaximumSize(new Dimension(WCENTER-1, 9999));
		m_MedHistItemPanel.setSize(new Dimension(WCENTER-1, 1000));

		return medHistPanel;
	}

	/**
	 * Builds the right column from top to bottom: vital signs grid, pregnancy row, doctor contact,
	 * medication summary, notes summary, the viewing label, and the update-history tree with its
	 * buttons.
	 */
	private JPanel createRightSidePanel()
	{
		JPanel rs = createVerticalBox();
		// vital signs panel
		rs.add(Box.createVerticalStrut(8));
		JPanel vitalSigns = createHorizontalBox();
		vitalSigns.setBorder(BorderFactory.createTitledBorder(ResDR.L_VITAL_SIGNS));
		rs.add(vitalSigns);

		// create left column
		Dimension dm = new Dimension(70, 24);
		Dimension dml = new Dimension(100, 24);
		JPanel btnsLeft = createVerticalBox();
		vitalSigns.add(btnsLeft);
		JPanel btns = createHorizontalBox();
		btnsLeft.add(btns);
		// The numbers 1 to 5 are the attribute types each field is saved and loaded under;
		// updateVitalSigns uses the same pairs, so a new field needs matching numbers in both
		// places.
		m_HeartRate = addVitalSign(1, btns, ResDR.L_HEART_RATE, dml, dm);
		btns = createHorizontalBox();
		btnsLeft.add(btns);
		m_Systolic = addVitalSign(4, btns, ResDR.L_SYSTOLIC, dml, dm);
		btns = createHorizontalBox();
		btnsLeft.add(btns);
		m_Diastolic = addVitalSign(5, btns, ResDR.L_DIASTOLIC, dml, dm);

		// create right column
		JPanel btnsRight = createVerticalBox();
		vitalSigns.add(btnsRight);
		btns = createHorizontalBox();
		btnsRight.add(btns);
		m_RespirationRate = addVitalSign(2, btns, ResDR.L_RESPIRATION_RATE, dml,
				dm);
		btns = createHorizontalBox();
		btnsRight.add(btns);
		m_Temperature = addVitalSign(3, btns, ResDR.L_TEMPERATURE, dml, dm);
		btns = createHorizontalBox();
		btnsRight.add(btns);
		int dummyId = -1;
		// Third row of the right column with a blank label; its field is hidden, and its focus
		// listener saves under attribute id -1.
		m_Dummy = addVitalSign(dummyId, btns, " ", dml, dm);
		m_Dummy.setVisible(false);

		// pregnancy box
		rs.add(Box.createVerticalStrut(8));
		JPanel pb = createHorizontalBox();
		rs.add(pb);
		m_PregnentCheckBox = new JCheckBox(ResDR.L_PREGNENT_EXPECTED_DELIVERY);
		pb.add(m_PregnentCheckBox);
		// Enables the delivery date field to match the checkbox, and saves only when the checkbox
		// disagrees with the manager's stored state.
		m_PregnentCheckBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				isPregnentClicked();
			}
		});
		m_DeliveryDateField = new RxTextField(30);
		m_DeliveryDateField.setOpaque(true);
		// Attribute id 12 makes focus loss of this field call pregnantInfoChanged, which saves the
		// checkbox and date together.
		addAutoSaveFocusListener(m_DeliveryDateField, 12);
		pb.add(m_DeliveryDateField);
		rs.add(Box.createVerticalStrut(8));

		// doctor contact center panel
		m_DoctorContactPane = createPanel(6, rs, ResDR.L_DOCTOR_CONTACT, 4, WRIGHT);
		addAutoSaveFocusListener(m_DoctorContactPane, 6);

		// medication list
		rs.add(Box.createVerticalStrut(8));
		rs.add(new JLabel(ResDR.L_LIST_OF_MEDICATION));
		boolean readOnly = true; // history items from database
		// Read-only model for the medication list across all items; updateMedicationHistory
		// refills it.
		m_GMedTableModel = new TableModelMedication(MED_HISTORY_COLUMNS,
				new LinkedList<MedicationSummary>(), m_HistoryMgr, readOnly);
		m_GMedHistoryTable = new JTable(m_GMedTableModel);
		ListSelectionModel gMedRowSM = m_GMedHistoryTable.getSelectionModel();
		// Selecting in the summary table only commits open edits in the editable tables.
		gMedRowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				if (e.getValueIsAdjusting())
				{
					return;
				}
				stopAllEditing();
			}
		});

		m_GMedHistoryPanel = new JScrollPane(m_GMedHistoryTable);
		m_GMedHistoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_GMedHistoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_GMedHistoryPanel.setPreferredSize(new Dimension(WRIGHT, 195));
		rs.add(m_GMedHistoryPanel);

		// notes panel
		rs.add(Box.createVerticalStrut(8));
		// Eight lines give 162 px; the area is filled only by updateNotesHistory and is not
		// editable.
		m_ListOfNotesPane = createPanel(-1, rs, ResDR.L_LIST_OF_NOTES, 8, WRIGHT);
		m_ListOfNotesPane.setEditable(false);

		// update history tree
		rs.add(Box.createVerticalGlue());
		// The label text is built once here from the manager's current view date and time, and the
		// label starts hidden.
		m_ViewingHistoryLabel = new JLabel(ResDR.L_VIEWING_HISTORY + " "
									+ RxTimeTools.formatDate(m_HistoryMgr.getCurViewDate()) + " "
									+ RxTimeTools.formatTime(m_HistoryMgr.getCurViewTime())
									+ "</b></font></body></html>");
		rs.add(m_ViewingHistoryLabel);
		m_ViewingHistoryLabel.setVisible(false);
		rs.add(Box.createVerticalGlue());
		rs.add(new JLabel(ResDR.L_UPDATE_HISTORY));
		TreeNode rootNode = m_HistoryMgr.getHistoryForTree();
		m_UpdateHistoryTreeModel = new DefaultTreeModel(rootNode);
		m_UpdateHistoryTree = new JTree(m_UpdateHistoryTreeModel);
		ToolTipManager.sharedInstance().registerComponent(m_UpdateHistoryTree);
		// approveSelected, updateHistoryTreeSelectionChanged and moveInUpdateTree cast the
		// selection model to UpdateHistoryTreeSelectionModel, so this model must stay in place.
		m_UpdateHistoryTree.setSelectionModel(new UpdateHistoryTreeSelectionModel());
		m_UpdateHistoryTree.setRootVisible(false);
		UpdateHistoryTreeCellRenderer renderer = new UpdateHistoryTreeCellRenderer(m_HistoryMgr);
		m_UpdateHistoryTree.setCellRenderer(renderer);
		// Several nodes can be picked so that approval can cover many updates at once;
		// viewDateTimeChanged switches to single selection while history is on display.
		m_UpdateHistoryTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		// Every selection change updates m_selectedHistoryNode and the history buttons through
		// updateHistoryTreeSelectionChanged.
		m_UpdateHistoryTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				updateHistoryTreeSelectionChanged(e);
			}
		});
		m_ChangeHistoryPanel = new JScrollPane(m_UpdateHistoryTree);
		m_ChangeHistoryPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		m_ChangeHistoryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_ChangeHistoryPanel.setPreferredSize(new Dimension(WRIGHT, 195));
		rs.add(m_ChangeHistoryPanel);
		m_ToCurrentAction = new AbstractAction(ResDR.L_REVERT_TO_TODAY)
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopAllEditing();
				revertToToday();
			}
		};
		m_RevertToAction = new AbstractAction(ResDR.L_REVERT_TO)
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopAllEditing();
				revertToHistory();
			}
		};
		// Moving the tree selection fires the tree selection listener, which sets
		// m_selectedHistoryNode to the new node before revertToHistory reads it; Prev works the
		// same way in the other direction.
		m_NextHistory = new AbstractAction(ResDR.L_NEXT_HIST)
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopAllEditing();
				moveInUpdateTree(true);
				revertToHistory();
			}
		};
		m_PrevHistory = new AbstractAction(ResDR.L_PREV_HIST)
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopAllEditing();
				moveInUpdateTree(false);
				revertToHistory();
			}
		};
		m_ApproveHistory = new AbstractAction(ResDR.L_APPROVE)
		{
			public void actionPerformed(ActionEvent ae)
			{
				stopAllEditing();
				approveSelected();
			}
		};
		// Buttons in order: Approve, Revert to, Revert to today, Previous, Next.
		rs.add( PanelFactory.createButtonPanel(new JButton[] { new JButton(
				m_ApproveHistory), new JButton(m_RevertToAction),
				new JButton(m_ToCurrentAction), new JButton(m_PrevHistory),
				new JButton(m_NextHistory) }) );
		return rs;
	}

	/**
	 * Adds a titled text area to the container. With more than one line it sits in a bordered
	 * scroll pane lines*20+2 px high, for example 4 lines give 82 px; with one line or fewer the
	 * bordered area itself gets lines*20 px.
	 */
	private JTextArea createPanel(int attrId, JPanel container, String title, int lines, int w)
	{
		JPanel t = createVerticalBox();
		t.setOpaque(false);
		JPanel tit = createHorizontalBox();
		tit.setOpaque(false);
		JLabel l = new JLabel(title);
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setAlignmentY(Component.TOP_ALIGNMENT);
		tit.add(l);
		tit.add(Box.createHorizontalGlue());
		t.add(tit);
		String tx = "";
		for (int i = 0; i < lines; i++)
		{
			tx = tx + "\n";
		}
		JTextArea tf = new JTextArea();
		boolean editable = true;
		tf.setEditable(editable);
		if (!editable)
		{
			tf.setBackground(SystemColor.controlHighlight);
		}
		tf.setAlignmentX(Component.LEFT_ALIGNMENT);
		tf.setAlignmentY(Component.TOP_ALIGNMENT);

		if (lines > 1)
		{
			JScrollPane sp = new JScrollPane(tf);
			sp.setAlignmentX(Component.LEFT_ALIGNMENT);
			sp.setAlignmentY(Component.TOP_ALIGNMENT);
			t.add(sp);
			container.add(t);
			Dimension dm = new Dimension(new Dimension(w, lines * 20 + 2));
			sp.setBorder(BorderFactory.createLineBorder(Color.black));
			sp.setPreferredSize(dm);
		}
		else
		{
			Dimension dm = new Dimension(new Dimension(w, lines * 20));
			tf.setBorder(BorderFactory.createLineBorder(Color.black));
			tf.setPreferredSize(dm);
			t.add(tf);
			container.add(t);
		}
		return tf;
	}

	/**
	 * Same layout as createPanel, but the panel, label and scroll pane are stored in fields so
	 * that selectMedicalHistoryItem can show or hide them. Only the branch for more than one line
	 * assigns m_ProbingLanguagePanelSP, which selectMedicalHistoryItem calls setVisible on.
	 */
	private JTextArea createProbingPanel(boolean editable, JPanel container, String title, int lines, int w)
	{
		JPanel t = createVerticalBox();
		m_ProbingLanguagePanel = t;
		t.setOpaque(false);
		JLabel l = new JLabel(title);
		m_ProbingLanguagePanelL = l;
		l.setAlignmentX(Component.LEFT_ALIGNMENT);
		l.setAlignmentY(Component.TOP_ALIGNMENT);
		t.add(l);
		String tx = "";
		for (int i = 0; i < lines; i++)
		{
			tx = tx + "\n";
		}
		JTextArea tf = new JTextArea();
		tf.setEditable(editable);
		if (!editable)
		{
			tf.setBackground(SystemColor.controlHighlight);
		}
		tf.setAlignmentX(Component.LEFT_ALIGNMENT);
		tf.setAlignmentY(Component.TOP_ALIGNMENT);

		if (lines > 1)
		{
			JScrollPane sp = new JScrollPane(tf);
			sp.setAlignmentX(Component.LEFT_ALIGNMENT);
			sp.setAlignmentY(Component.TOP_ALIGNMENT);
			m_ProbingLanguagePanelSP = sp;
			t.add(sp);
			container.add(t);
			// Four lines give an 80 px high scroll pane at the width passed in.
			Dimension dm = new Dimension(new Dimension(w, lines * 20));
			sp.setBorder(BorderFactory.createLineBorder(Color.black));
			sp.setPreferredSize(dm);
		}
		else
		{
			Dimension dm = new Dimension(new Dimension(w, lines * 20));
			tf.setBorder(BorderFactory.createLineBorder(Color.black));
			tf.setPreferredSize(dm);
			t.add(tf);
			container.add(t);
		}
		return tf;
	}

	/**
	 * Axis argument 0 gives the horizontal box and 1 the vertical box used throughout the layout.
	 */
	public JPanel createHorizontalBox()
	{
		return PanelFactory.createEmptyPanel(0);
	}

	public JPanel createVerticalBox()
	{
		return PanelFactory.createEmptyPanel(1);
	}

	/**
	 * Approves every selected update that is not yet approved. It returns at once if there are
	 * none, sets the dialog title and help text according to setting 305, and asks for a user. It
	 * calls approve only in stand-alone mode or when the user has permission 100, passing the
	 * evaluation the dialog collected. Any exception is logged and nothing is approved.
	 */
	private void approveSelected()
	{
		try
		{
			UpdateHistoryTreeSelectionModel model = (UpdateHistoryTreeSelectionModel) m_UpdateHistoryTree.getSelectionModel();
			LinkedList<CMedicalHistory> cmhToApprove = model.getSelectedUnapprovedHistories();
			if (cmhToApprove.size() == 0)
				return;

			// Any positive value of setting 305 switches the dialog to the evaluation-and-approval
			// wording.
			boolean requiresevaluation = RxSettings.getGN(305,0) > 0 ;
			
			LoginDialog approveDialog = m_HistoryMgr.getDR().getApproveDialog();
			String helpText;
			if(requiresevaluation)
			{
				approveDialog.setTitle("Evaluation And Approval");
				helpText = "<html>Set Evaluation and then Authorize Approval for this Medical/Dental History update.";
			}
			else
			{
				approveDialog.setTitle("Approval");
				helpText = "<html>Authorize Approval for this Medical/Dental History update.";
			}
			approveDialog.setHelpText( helpText );
			// Packed after the help text changes so that the dialog resizes to the new text before
			// it is shown.
			approveDialog.pack();
			CUser user=m_HistoryMgr.getDR().getApproveDialog().getApproval(this, false);
			// In stand-alone mode approval goes ahead even when the dialog returns no user.
			if (m_HistoryMgr.isStandAlone() || 
					(user != null && user.hasPermission(100)))
			{
				m_HistoryMgr.approve(cmhToApprove, user, approveDialog.getEvaluationInt(),
						approveDialog.getEvaluationString());
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg(
					"MedicalHistroyPanel: approveSelected: ", e);
		}
	}

	/**
	 * Exactly one selected node becomes the revert target; zero or several clear it, which in
	 * VIEW_HISTORY disables Next, Previous and Revert to.
	 */
	private void updateHistoryTreeSelectionChanged(TreeSelectionEvent e)
	{
		stopAllEditing();
		UpdateHistoryTreeSelectionModel model = (UpdateHistoryTreeSelectionModel) m_UpdateHistoryTree.getSelectionModel();
		LinkedList<UpdateHistoryTreeNode> selNodes = model.getSelectedNodes();
		int selCount = selNodes.size();
		if (selCount == 1)
		{
			m_selectedHistoryNode = selNodes.getFirst();
		}
		else
		{
			m_selectedHistoryNode = null;
		}
		updateHistoryButtonStates(selNodes);
	}

	/**
	 * Clears the current item, the tree selection and both item tables; the title, radio buttons
	 * and review fields keep their last values until another item is loaded.
	 */
	private void unselectMedicalHistoryItem()
	{
		m_CurrentMedicalHistoryItem = null;
		m_MedHistTree.setSelection(null);
		m_MedicationTableModel.clearData();
		m_NotesTableModel.clearData();
	}

	/**
	 * Walks up to the top-level ancestor and casts it to Frame, so the panel must sit inside a
	 * Frame when an overstrike is requested; the text typed into the dialog is returned unchecked.
	 */
	private String showReasonDialog(String title)
	{
		Component t = this;
		while (t.getParent() != null)
		{
			t = t.getParent();
		}
		InputDialog reason = new InputDialog(this, (Frame) t);
		reason.getInput(title);
		return reason.getText();
	}

	private void isPregnentClicked()
	{
		boolean isPregnant = m_PregnentCheckBox.isSelected();
		m_DeliveryDateField.setEnabled(isPregnant);
		if (m_HistoryMgr.isPregnant() != isPregnant) pregnantInfoChanged();
	}

	private void pregnantInfoChanged()
	{
		// Always saves the checkbox and date text together, so a date edit and a checkbox toggle
		// both write the full pregnancy state.
		boolean isPregnant = m_PregnentCheckBox.isSelected();
		String delivery = m_DeliveryDateField.getText();
		m_HistoryMgr.updatePregnantState(isPregnant, delivery);
	}

	/**
	 * Makes the clicked button the only selected one, then saves only when a current item exists
	 * and either the answer differs from the manager's value or a review is pending. For example,
	 * answering Yes again on an item that already has the condition and is due for review still
	 * saves, which records the review.
	 */
	private void yesNoClicked(JRadioButton button)
	{
		boolean newHasIt = false;
		if (button == m_YesHasCondition)
		{
			m_YesHasCondition.setSelected(true);
			m_NoHasCondition.setSelected(false);
			newHasIt = true;
		}
		else
		{
			m_YesHasCondition.setSelected(false);
			m_NoHasCondition.setSelected(true);
			newHasIt = false;
		}
		if (m_CurrentMedicalHistoryItem != null)
		{
			int condCode = m_CurrentMedicalHistoryItem.getConditionCode();
			boolean hasIt = m_HistoryMgr.hasCondition(condCode);
			boolean changed = (newHasIt != hasIt);
			boolean required = m_HistoryMgr.isReviewRequired(condCode);

			if ((changed) || (required))
			{
				// autocheck
				// if we are changing to having the condition update the alert
				if (newHasIt)
				{
					if (m_CurrentMedicalHistoryItem.isAutoAlert())
					{
						m_IsAlertCheckBox.setSelected(true);
					}
				}
				else
				{
					m_IsAlertCheckBox.setSelected(false);
				}

				saveItemCondition(condCode);
			}
		}

	}

	/**
	 * Saves the alert state for the current item; if a review is pending, Yes is selected first so
	 * that the save records the condition as present.
	 */
	private void alertClicked()
	{
		if (m_CurrentMedicalHistoryItem == null)
		{
			return;
		}
		int condCode = m_CurrentMedicalHistoryItem.getConditionCode();
		boolean required = m_HistoryMgr.isReviewRequired(condCode);
		if (required)
		{
			m_YesHasCondition.setSelected(true);
		}
		saveItemCondition(condCode);
	}

	/**
	 * Reads the radio button and checkbox directly, so callers must set those widgets before
	 * calling.
	 */
	private void saveItemCondition(int condCode)
	{
		boolean isAlert = m_IsAlertCheckBox.isSelected();
		boolean hasCondition = m_YesHasCondition.isSelected();
		m_HistoryMgr.updateConditionState(condCode, hasCondition, isAlert);
	}

	/**
	 * Decides whether the outside control tied to m_EnableListener is usable. It is always on in
	 * stand-alone mode, and also on for the listed patient access reasons or when the user holds
	 * permission 1 or 170. Otherwise it is on only when the manager has no unsaved changes and no
	 * unreviewed conditions; a dirty manager with none of the other cases turns it off.
	 */
	private void updateEnableListener()
	{
		boolean clean = !m_HistoryMgr.isDirty();
		boolean hasUnreviews = m_HistoryMgr.hasUnreviewedConditions();

		CUser user = m_HistoryMgr.getUser();
		CPatient patient = m_HistoryMgr.getPatient();
		if (m_HistoryMgr.isStandAlone())
			m_EnableListener.setEnabled(true);
		else if ( (patient != null &&
				((user != null && patient.getAccessReason() == 2) || 
					patient.getAccessReason() == 20 || 
					patient.getAccessReason() == 30)) 
					|| (user != null && (user.hasPermission(1) 
					|| user.hasPermission(170))) )
			m_EnableListener.setEnabled(true);
		else				
			m_EnableListener.setEnabled(clean && !hasUnreviews);

	}

	/**
	 * Loads one item into the detail pane. A pending review clears both Yes and No so that the
	 * user has to answer again; otherwise the radios mirror hasCondition. The review controls,
	 * notes and medication tables are then refilled, and each table gets a trailing blank row only
	 * outside history viewing. Exceptions are logged with all thread stack traces.
	 */
	private void updateMedHistItemPanel(MedicalHistoryItem mhItem)
	{
		if (mhItem == null)
		{
			return;
		}
		try
		{
			m_TitleBorder.setTitle(mhItem.getFullTitle());
			m_TitlePanel.repaint();
			int condCode = mhItem.getConditionCode();
			boolean required = m_HistoryMgr.isReviewRequired(condCode);
			if (required)
			{
				m_ReviewLabel.setText(m_ReviewRequiredText);
				m_YesHasCondition.setSelected(false);
				m_NoHasCondition.setSelected(false);
			}
			else
			{
				m_ReviewLabel.setText("");
				boolean hasCondition = m_HistoryMgr.hasCondition(condCode);
				m_YesHasCondition.setSelected(hasCondition);
				m_NoHasCondition.setSelected(!hasCondition);
			}
			boolean isAlert = m_HistoryMgr.isAlertCondition(condCode);
			m_IsAlertCheckBox.setSelected(isAlert);
			String probes = mhItem.getProbingLanguage();
			if (probes == null)
			{
				probes = "";
			}
			m_ProbingLanguagePane.setText(probes);
			// A null period means the item has no review schedule: override is turned off, the
			// field shows 0, and the unit resets to weeks.
			ReviewPeriod period = m_HistoryMgr.getReviewPeriod(condCode);
			if (period != null)
			{
				boolean overridden = period.getIsOverridden();
				setOverrideSelected(overridden);
				if (period.getReviewAlways())
				{
					setReviewComboItem(ResDR.L_REVIEW_OPT_ALWAYS);
				}
				else
				{
					// Keeps the unit the user last chose across items, except that a stale Always
					// is replaced by Weeks when the new item's period is not review-always.
					String item = (String) m_ReviewOverrideCombo.getSelectedItem();
					if (item.equals(ResDR.L_REVIEW_OPT_ALWAYS))
					{
						item = ResDR.L_REVIEW_OPT_WEEKS;
					}
					setReviewComboItem(item);
				}
				// Recomputed after setReviewComboItem, so the value is shown in whatever unit the
				// combo now holds.
				udpateReviewPeriodValue(period, (String) m_ReviewOverrideCombo.getSelectedItem());
			}
			else
			{
				setOverrideSelected(false);
				m_ReviewOverrideTextF.setText("0");
				m_ReviewOverrideCombo.setEnabled(false);
				setReviewComboItem(ResDR.L_REVIEW_OPT_WEEKS);
			}
			LinkedList<OverstrickableAttribute> noteList = m_HistoryMgr.getNotes(condCode);
			m_NotesTableModel.setData(noteList);
			if (!m_HistoryMgr.isViewingHistory())
			{
				// The blank row at the end is where a new note is typed.
				m_NotesTableModel.addEmptyRow(condCode);
			}

			LinkedList<MedicationSummary> medicationList = m_HistoryMgr.getMedication(condCode);
			m_MedicationTableModel.setData(medicationList);
			if (!m_HistoryMgr.isViewingHistory())
			{
				m_MedicationTableModel.addEmptyRow(condCode);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg(
					"MedicalHistoryPanel: updateMedHistItemPanel: ", e);
			RxLogWriter.writeAllStackTraces();
		}
	}

	private void setOverrideSelected(boolean selected)
	{
		m_ReviewOverrideCheck.setSelected(selected);
		m_ReviewOverrideTextF.setEnabled(selected);
		m_ReviewOverrideCombo.setEnabled(selected);
	}

	/**
	 * Shows the period in the chosen unit: the override days if overridden, otherwise the default
	 * days, converted by MedHistTools for weeks and months. For example, a non-overridden period
	 * with 365 default days under Days shows 365 with field and combo disabled. Always shows a
	 * dash with the field disabled and the combo enabled even when not overridden.
	 */
	private void udpateReviewPeriodValue(ReviewPeriod period, String comboItem)
	{
		boolean comboEnabled = true;
		boolean textEnabled = true;
		String value = "0";
		boolean overridden = period.getIsOverridden();
		int overrideDays = period.getOverridePeriodInDays();
		int defaultDays = period.getDefaultPeriodInDays();
		if (!overridden)
		{
			comboEnabled = false;
			textEnabled = false;
		}
		if (comboItem.equals(ResDR.L_REVIEW_OPT_ALWAYS))
		{
			textEnabled = false;
			comboEnabled = true;
			value = "-";
		}
		else if (comboItem.equals(ResDR.L_REVIEW_OPT_DAYS))
		{
			if (overridden)
			{
				value = Integer.toString(overrideDays);
			}
			else
			{
				value = Integer.toString(defaultDays);
			}
		}
		else if (comboItem.equals(ResDR.L_REVIEW_OPT_WEEKS))
		{
			if (overridden)
			{
				int weeks = MedHistTools.daysToWeeks(overrideDays);
				value = Integer.toString(weeks);
			}
			else
			{
				int weeks = MedHistTools.daysToWeeks(defaultDays);
				value = Integer.toString(weeks);
			}
		}
		else if (comboItem.equals(ResDR.L_REVIEW_OPT_MONTHS))
		{
			if (overridden)
			{
				int months = MedHistTools.daysToMonths(overrideDays);
				value = Integer.toString(months);
			}
			else
			{
				int months = MedHistTools.daysToMonths(defaultDays);
				value = Integer.toString(months);
			}
		}
		m_ReviewOverrideTextF.setText(value);
		m_ReviewOverrideTextF.setEnabled(textEnabled);
		m_ReviewOverrideCombo.setEnabled(comboEnabled);
	}

	/**
	 * Changes the combo selection with every action and item listener detached, so that setting it
	 * from code does not trigger onReviewComboChanged and an unwanted save; the listeners are put
	 * back afterwards in their original order.
	 */
	private void setReviewComboItem(String comboItem)
	{
		try
		{
			ActionListener[] list = m_ReviewOverrideCombo.getActionListeners();
			for (ActionListener al : list)
			{
				m_ReviewOverrideCombo.removeActionListener(al);
			}
			ItemListener[] itemList = m_ReviewOverrideCombo.getItemListeners();
			for (ItemListener il : itemList)
			{
				m_ReviewOverrideCombo.removeItemListener(il);
			}
			m_ReviewOverrideCombo.setSelectedItem(comboItem);
			for (ActionListener al : list)
			{
				m_ReviewOverrideCombo.addActionListener(al);
			}
			for (ItemListener il : itemList)
			{
				m_ReviewOverrideCombo.addItemListener(il);
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: setReviewComboItem: ",
					e);
		}
	}

	/**
	 * Builds a fresh tree model from the manager's history root each time, so nodes from the
	 * previous model are no longer in the tree after this call.
	 */
	private void updateUpdateHistoryTree()
	{
		TreeNode rootNode = m_HistoryMgr.getHistoryForTree();
		m_UpdateHistoryTreeModel = new DefaultTreeModel(rootNode);
		m_UpdateHistoryTree.setModel(m_UpdateHistoryTreeModel);
	}

	/**
	 * Attribute types must match the ids the fields were created with in createRightSidePanel.
	 */
	private void updateVitalSigns()
	{
		updateVitalSign(m_HeartRate, 1);
		updateVitalSign(m_RespirationRate, 2);
		updateVitalSign(m_Systolic, 4);
		updateVitalSign(m_Diastolic, 5);
		updateVitalSign(m_Temperature, 3);
	}

	private void updateDoctorContact()
	{
		String contact = m_HistoryMgr.getDoctorContact();
		m_DoctorContactPane.setText(contact);
	}

	/**
	 * For female patients shows the stored state; the checkbox stays locked while history is on
	 * display, and otherwise the date field is enabled only while pregnant. For others both
	 * controls are disabled and cleared.
	 */
	private void updatePregnantInfo()
	{
		if (m_HistoryMgr.isPatientFemale())
		{
			boolean pregnant = m_HistoryMgr.isPregnant();
			m_PregnentCheckBox.setSelected(pregnant);
			m_DeliveryDateField.setText(m_HistoryMgr.getDeliveryDate());
			if (m_HistoryMgr.isViewingHistory())
			{
				m_PregnentCheckBox.setEnabled(false);
				m_DeliveryDateField.setEnabled(false);
			}
			else
			{
				m_PregnentCheckBox.setEnabled(true);
				m_DeliveryDateField.setEnabled(pregnant);
			}
		}
		else
		{
			m_PregnentCheckBox.setEnabled(false);
			m_DeliveryDateField.setEnabled(false);
			m_PregnentCheckBox.setSelected(false);
			m_DeliveryDateField.setText("");
		}
	}

	/**
	 * Shows the attribute's string value and a tooltip built from its record, or empty text and no
	 * tooltip when the manager has none. setClean afterwards stops the focus listener from saving
	 * a value that was only loaded.
	 */
	private void updateVitalSign(RxTextField textField, int attrType)
	{
		CMedicalHistory cmh = m_HistoryMgr.getVitalSign(attrType);
		if (cmh != null)
		{
			MedHistAttr attr = cmh.getAttrOfType(attrType);
			String value = attr.getStringValue();
			textField.setText(value);
			String toolTip = m_HistoryMgr.createAttribToolTip(cmh);
			textField.setToolTipText(toolTip);
		}
		else
		{
			textField.setText("");
			textField.setToolTipText(null);
		}
		textField.setClean();
	}

	/**
	 * Refreshes the chief-concern table, then the static ChiefConcernTab, and, when the treatment
	 * plan panel exists, clears and re-adds its chief concerns as strings in the manager's order.
	 */
	private void updateChiefConcerns()
	{
		LinkedList<OverstrickableAttribute> ccList = m_HistoryMgr.getChiefConcerns();
		m_ChiefCTableModel.setData(ccList);
		ChiefConcernTab.updateChiefConcerns();
		TreatmentPlanPanel txPlan = m_HistoryMgr.getDR().getTreatmentPlanPanel2();
		if( txPlan != null )
		{
			txPlan.clearChiefConcerns();
			LinkedList<String> ccListAsString = m_HistoryMgr.getChiefConcernsAsString();
			for( String cc : ccListAsString )
			{
				txPlan.addChiefConcern( cc );
			}
		}
	}

	/**
	 * Builds the read-only notes summary with all chief concerns first, then every note with its
	 * condition as the title. Each entry ends in a newline, and the last newline is cut off, so
	 * two entries give "A\tx\nB\ty" and none give an empty pane.
	 */
	private void updateNotesHistory()
	{
		LinkedList<String> chiefConcerns = m_HistoryMgr.getChiefConcernsAsString();
		String sumOfNotes = "";
		for( String cc : chiefConcerns )
		{
			sumOfNotes = addToSumOfNotes( sumOfNotes, ResDR.L_CHIEF_CONCERN, cc );
		}
		LinkedList<OverstrickableAttribute> noteList = m_HistoryMgr.getAllNotes();
		for( OverstrickableAttribute note : noteList )
		{
			sumOfNotes = addToSumOfNotes( sumOfNotes, note.getConditionAsString(), note.getStringValue() );
		}
		if( sumOfNotes.length() > 0 )
		{
			m_ListOfNotesPane.setText( sumOfNotes.substring( 0, sumOfNotes.length() - 1 ));
		}
		else
		{
			m_ListOfNotesPane.setText( "" );
		}
		m_ListOfNotesPane.repaint();
	}

	/**
	 * Formats one summary entry as title, tab or two tabs, then the text. A title narrower than 88
	 * px gets a second tab so that the texts line up. A text wider than 314 px, measured with a
	 * JLabel's minimum width, is wrapped at whitespace into lines no wider than 314 px, each
	 * continuation starting with two tabs.
	 */
	private String addToSumOfNotes(String sumOfNotes, String title, String text)
	{
		String newLine = "";
		int w = 0;
		JLabel c = new JLabel();
		c.setText(title);
		w += c.getMinimumSize().width;
		newLine = title + "\t";
		if (w < 88)
		{
			newLine += "\t";
		}
		c.setText(text);
		w = c.getMinimumSize().width;
		if (w > 314)
		{
			String s = text;
			int l = s.length();
			int k = 0;
			int m = 0;
			String q = "";
			String p = "";
			while (true)
			{
				// m remembers where the current word starts, so that the word can be read again on
				// the next line when it does not fit.
				m = k;
				while ((k < l) && (!Character.isWhitespace(s.charAt(k))))
				{
					p += s.charAt(k);
					k++;
					if (k >= l)
					{
						break;
					}
				}
				c.setText(p);
				w = c.getMinimumSize().width;
				// The growing line p still fits, so the whitespace after the word is added and
				// scanning continues with the next word.
				if (w <= 314)
				{
					while ((k < l) && (Character.isWhitespace(s.charAt(k))))
					{
						p += s.charAt(k);
						k++;
						if (k >= l)
						{
							break;
						}
					}
				}
				else
				{
					// When nothing fit before this word, q is empty and the overlong text is
					// emitted as it is instead of rewinding, so a single word wider than 314 px
					// cannot loop forever.
					if (q.length() == 0)
					{
						q = p;
					}
					else
					{
						// Rewinds to the start of the word that overflowed, so that it begins the
						// next line, and emits the last text that fit.
						k = m;
					}
					newLine += q + "\n\t\t";
					p = "";
				}
				q = p;
				// End of text: whatever is still in p becomes the final line.
				if (k >= l)
				{
					newLine += p + "\n";
					break;
				}
			}
		}
		else
		{
			// Short texts are trimmed and added without wrapping.
			newLine += text.trim() + "\n";
		}
		sumOfNotes += newLine;
		return sumOfNotes;
	}

	private void updateMedicationHistory()
	{
		LinkedList<MedicationSummary> history = m_HistoryMgr.getMedicationHistory();
		m_GMedTableModel.setData(history);
	}

	/**
	 * Makes the item current, loads its data, and shows or hides the probing, medication and notes
	 * groups according to the item's flags.
	 */
	private void selectMedicalHistoryItem(MedicalHistoryItem mhi)
	{
		m_CurrentMedicalHistoryItem = mhi;
		updateMedHistItemPanel(mhi);
		final boolean showQuestions = mhi.showRelatedQuestions();
		m_ProbingLanguagePane.setVisible(showQuestions);
		m_ProbingLanguagePanel.setVisible(showQuestions);
		m_ProbingLanguagePanelL.setVisible(showQuestions);
		m_ProbingLanguagePanelSP.setVisible(showQuestions);
		final boolean showMedication = mhi.showMedication();
		m_MedHistoryPanelL.setVisible(showMedication);
		m_MedHistoryPanel.setVisible(showMedication);
		m_MedHistoryTable.setVisible(showMedication);
		m_MedButtonPanel.setVisible(showMedication);
		final boolean showNotes = mhi.showNotes();
		m_NoteHistoryPanelL.setVisible(showNotes);
		m_NoteHistoryPanel.setVisible(showNotes);
		m_NoteHistoryTable.setVisible(showNotes);
		m_NoteButtonPanel.setVisible(showNotes);
	}

	private void selectMedicalHistoryItem()
	{
		// The tree selection's node is cast to MedicalHistoryItem, so selectable nodes are
		// expected to be items.
		if (m_MedHistTree.getSelection() != null)
		{
			MedicalHistoryItem mhi = (MedicalHistoryItem) m_MedHistTree.getSelection().node;
			selectMedicalHistoryItem(mhi);
			// Makes every direct child of the detail pane visible again after an empty selection
			// hid them.
			for (Component c : m_MedHistItemPanel.getComponents())
			{
				c.setVisible(true);
			}
		}
		else
		{
			for (Component c : m_MedHistItemPanel.getComponents())
			{
				// Box.Filler glue stays visible so that the empty pane still fills its column.
				if (!(c instanceof Box.Filler))
				{
					c.setVisible(false);
				}
			}
		}
	}

	public static Color getSelectionColor()
	{
		return LAFConstants.TAB_BLUE;
	}

	/**
	 * Null, empty and whitespace-only strings all count as empty.
	 */
	private boolean isEmptyString(String str)
	{
		if (str == null)
		{
			return true;
		}
		if (str.length() == 0)
		{
			return true;
		}
		if (str.trim().length() == 0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Replaces the item tree with the described hierarchy. Elements that are neither item nor
	 * category descriptors are ignored. Visible top-level items become tree nodes, and hidden ones
	 * are kept only if they are chief concerns; every top-level item kept is also registered
	 * through MedicalHistoryCategory.addItem. Hidden categories are skipped together with all
	 * their children.
	 */
	public void setUpMedicalHistoryContent(LinkedList lst)
	{
		MedicalHistoryNode root = new MedicalHistoryNode(ResDR.L_MEDICAL_AND_DENTAL_HISTORY);
		m_MedHistTree.setRoot(root);
		m_MedHistTree.setRootVisible(false);
		m_MedHistTree.setEditable(false);
		for( Object ob: lst )
		{
			MedHistItemDesc mhi = null;
			if( ob instanceof MedHistItemDesc )
			{
				mhi = (MedHistItemDesc) ob;
			}
			if( (mhi != null) && ((!mhi.isHidden()) || (mhi.isChiefConcern())) )
			{
				MedicalHistoryItem nmhi = new MedicalHistoryItem(m_HistoryMgr, mhi.getFullTitle(), mhi.getNodeText(), 
						mhi.getConditionCode(), mhi.getReviewPeriod(), mhi.getProbingLanguage(), 
						mhi.isAutoAlert(), mhi.showRelatedQuestions(), mhi.showMedication(), mhi.showNotes(), 
						mhi.isChiefConcern(), null );
				if( !mhi.isHidden() )
				{
					root.add( nmhi );
				}
				MedicalHistoryCategory.addItem( nmhi );
			}
			MedHistCategoryDesc mhc = null;
			if( ob instanceof MedHistCategoryDesc )
			{
				mhc = (MedHistCategoryDesc) ob;
			}
			if( (mhc != null) && (!mhc.isHidden()) )
			{
				MedicalHistoryCategory category = new MedicalHistoryCategory( mhc.getNodeText() );
				root.add( category );
				for( int i = 0; i < mhc.getChildCount(); i++ )
				{
					// Every child of a category descriptor is cast to an item descriptor.
					mhi = (MedHistItemDesc) mhc.getChildAt( null, i );
					if( (!mhi.isHidden()) || (mhi.isChiefConcern()) )
					{
						MedicalHistoryItem cmhi = new MedicalHistoryItem( m_HistoryMgr, mhi.getFullTitle(), mhi.getNodeText(), 
								mhi.getConditionCode(), mhi.getReviewPeriod(), mhi.getProbingLanguage(), 
								mhi.isAutoAlert(), mhi.showRelatedQuestions(), mhi.showMedication(), mhi.showNotes(), 
								mhi.isChiefConcern(), category );
						// Visible children go under their category node; hidden chief-concern
						// children are only registered.
						if( !mhi.isHidden() )
						{
							category.add( cmhi );
						}
						else
						{
							MedicalHistoryCategory.addItem( cmhi );
						}
					}
				}
			}
		}
	}

	/**
	 * Sets each column's maximum width so that the columns together fill the viewport. The header
	 * text widths are measured, and the spare width is spread cumulatively so that rounding is
	 * shared out. Example: viewport 480 with header widths 100, 100 and 80 gives extra 200 and
	 * adjustments 66, 67, 67, so the widths are 166, 167, 147, summing to 480. A negative extra
	 * shrinks the columns in the same way.
	 */
	public static void optimizeColumnWidths( JTable table )
	{
		// get preferred widths
		int wt = 0;
		JLabel c = new JLabel();
		int cc = table.getColumnCount();
		int[] w = new int[cc];
		for( int i = 0; i < cc; i++ )
		{
			TableColumn column = table.getColumnModel().getColumn( i );
			c.setText( column.getHeaderValue().toString() );
			w[i] = c.getMinimumSize().width;
			wt += w[i];
		}

		// redistribute
		Dimension d = table.getPreferredScrollableViewportSize();
		int aw = d.width;
		int extra = aw - wt;
		wt = 0;
		int padj = 0;
		for( int i = 0; i < cc; i++ )
		{
			int adj = (extra * (i + 1) / cc) - padj;
			padj += adj;
			w[i] += adj;
			wt += w[i];
		}
		// Any remainder from integer division goes to the first column so that the total matches
		// the viewport exactly.
		w[0] += aw - wt;

		// make changes
		for( int i = 0; i < cc; i++ )
		{
			TableColumn column = table.getColumnModel().getColumn( i );
			column.setMaxWidth( w[i] );
		}
	}

	/**
	 * Commits open edits, then appends a blank row tagged with the condition code. Models of other
	 * types are left unchanged. Selecting, scrolling to and editing the new last row is queued
	 * with invokeLater so that it runs after this action has finished and sees the new row count.
	 */
	private void addNewPressed( final JTable table, RxTableModel model, int condCode )
	{
		try
		{
			stopAllEditing();
			if( model instanceof TableModelOverstrike )
			{
				((TableModelOverstrike)model).addEmptyRow( condCode );
			}
			else if( model instanceof TableModelMedication )
			{
				((TableModelMedication)model).addEmptyRow( condCode );
			}
			else
			{
				return;
			}
			SwingUtilities.invokeLater( new Runnable()
			{
				@Override
				public void run()
				{
					int lastRowIndex = table.getRowCount() - 1;
					table.setRowSelectionInterval( lastRowIndex, lastRowIndex );
					table.scrollRectToVisible( table.getCellRect( lastRowIndex, 0, true ) );
					table.requestFocus();
					table.editCellAt( lastRowIndex, 0 );
				}
			} );
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: addNewPressed: ", e );
		}
	}

	/**
	 * Overstrikes the selected row after asking for a reason, and does nothing when no row is
	 * selected; the reason is passed on even if empty. Selection listeners allow this only for
	 * approved rows.
	 */
	private void overstrikePressed( JTable table, RxTableModel model )
	{
		try
		{
			stopAllEditing();
			int selectedRow = table.getSelectedRow();
			if( selectedRow > -1 )
			{
				String reason = showReasonDialog( ResDR.L_ADDITIONAL_NOTES );
				if( model instanceof TableModelOverstrike )
				{
					((TableModelOverstrike)model).overstrikeRow( selectedRow, reason );
				}
				else if( model instanceof TableModelMedication )
				{
					((TableModelMedication)model).overstrikeRow( selectedRow, reason );
				}
			}
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: overstrikePressed: ", e );
		}
	}

	/**
	 * Clears the selected row through the matching model; the selection listeners enable this only
	 * for unapproved rows.
	 */
	private void clearPressed( JTable table, RxTableModel model )
	{
		try
		{
			stopAllEditing();
			int selectedRow = table.getSelectedRow();
			if( selectedRow > -1 )
			{
				if( model instanceof TableModelOverstrike )
				{
					((TableModelOverstrike)model).clearRow( selectedRow );
				}
				else if( model instanceof TableModelMedication )
				{
					((TableModelMedication)model).clearRow( selectedRow );
				}
			}
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: clearPressed: ", e );
		}
	}

	public void stopAllEditing()
	{
		stopAllEditing( null );
	}

	/**
	 * Stops the cell editor of each of the three editable tables except the one passed in, so that
	 * a table's own selection listener does not end the edit it is hosting; null stops all three.
	 * Stopping commits the value typed so far into the model.
	 */
	public void stopAllEditing(JTable allExceptThis)
	{
		JTable[] allEditTables =
		{ m_MedHistoryTable, m_ChiefConcernTable, m_NoteHistoryTable };
		try
		{
			for (JTable editTable : allEditTables)
			{
				boolean stop = true;
				if ((allExceptThis != null) && (editTable == allExceptThis))
				{
					stop = false;
				}
				if (stop)
				{
					TableCellEditor tce = editTable.getCellEditor();
					if (tce != null)
					{
						tce.stopCellEditing();
					}
				}
			}
		}
		catch (Exception e)
		{
			RxLogWriter.writeLogMsg("MedicalHistoryPanel: stopAllCellEditors: ",
					e);
		}
	}

	private void revertToToday()
	{
		m_HistoryMgr.setDateTimeToCurrent();
	}

	/**
	 * Needs exactly one selected history node; its date and time become the manager's view point.
	 */
	private void revertToHistory()
	{
		if( m_selectedHistoryNode == null )
		{
			return;
		}
		try
		{
			int date = m_selectedHistoryNode.getDate();
			int time = m_selectedHistoryNode.getTime();
			m_HistoryMgr.setViewDateTime( date, time );
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: revertToHistory: ", e );
		}
	}

	/**
	 * Moves the selection one visible row down or up from the first selected row. Rows count every
	 * expanded node, and the hidden root is not a row. Moving past either end gives no path and
	 * leaves the selection unchanged.
	 */
	private void moveInUpdateTree( boolean forward )
	{
		try
		{
			UpdateHistoryTreeSelectionModel selModel = (UpdateHistoryTreeSelectionModel)m_UpdateHistoryTree.getSelectionModel();
			int rows[] = selModel.getSelectionRows();
			if( rows.length > 0 )
			{
				int rowIndex = rows[0];
				if( forward )
				{
					rowIndex++;
				}
				else
				{
					rowIndex--;
				}
				TreePath newPath = m_UpdateHistoryTree.getPathForRow( rowIndex );
				if( newPath != null )
				{
					selModel.setSelectionPath( newPath );
					m_UpdateHistoryTree.scrollPathToVisible( newPath );
				}
			}
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: moveInUpdateTree: ", e );
		}
	}

	/**
	 * Same ancestor walk as showReasonDialog; the top component must be a Frame.
	 */
	private Frame getFrame( JComponent p )
	{
		Component t = p;
		while (t.getParent() != null)
		{
			t = t.getParent();
		}
		return (Frame) t;
	}

	/**
	 * Adds a right-aligned 100 px label and a 70 px field, taking at most 50 characters, to the
	 * row, with glue on both sides, and saves the field under attrId when it loses focus.
	 */
	private RxTextField addVitalSign( int attrId, JPanel btns, String label, Dimension dml, Dimension dm )
	{
		JLabel la = new JLabel( label, SwingConstants.RIGHT );
		la.setAlignmentX( Component.LEFT_ALIGNMENT );
		la.setAlignmentY( Component.TOP_ALIGNMENT );
		la.setMaximumSize( dml );
		la.setPreferredSize( dml );
		btns.add( la );
		btns.add( Box.createHorizontalGlue() );
		RxTextField tf = new RxTextField( 6 );
		tf.setMaxLength( 50 );
		tf.setMaximumSize( dm );
		tf.setPreferredSize( dm );
		tf.setAlignmentX( Component.LEFT_ALIGNMENT );
		tf.setAlignmentY( Component.TOP_ALIGNMENT );
		btns.add( tf );
		btns.add( Box.createHorizontalGlue() );
		addVitalSignsFocusListener( tf, attrId );
		return tf;
	}

	/**
	 * Saves the override for the current item's review period. The field text is parsed as an
	 * integer; anything unparsable, such as the "-" shown for Always, counts as 0. Weeks and
	 * months are converted to days, so "3" under Days saves 3 days, and Always saves reviewAlways
	 * true with the parsed number.
	 */
	private void saveReviewOverride()
	{
		if( m_CurrentMedicalHistoryItem == null )
		{
			return;
		}
		ReviewPeriod period = m_HistoryMgr.getReviewPeriod( m_CurrentMedicalHistoryItem.getConditionCode() );
		if( period == null )
		{
			return;
		}
		try
		{
			String item = (String)m_ReviewOverrideCombo.getSelectedItem();
			boolean reviewAlways = false;
			String dateStr = m_ReviewOverrideTextF.getText();
			int date = 0;
			try
			{
				date = Integer.parseInt( dateStr );
			}
			catch( NumberFormatException nfe )
			{
			}
			if( item.equals( ResDR.L_REVIEW_OPT_ALWAYS ) )
			{
				reviewAlways = true;
			}
			else if( item.equals( ResDR.L_REVIEW_OPT_WEEKS ) )
			{
				date = MedHistTools.weeksToDays( date );
			}
			else if( item.equals( ResDR.L_REVIEW_OPT_MONTHS ) )
			{
				date = MedHistTools.monthsToDays( date );
			}
			boolean override = m_ReviewOverrideCheck.isSelected();
			m_HistoryMgr.updateReviewPeriod( period, override, reviewAlways, date );
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: reviewOverrideChecked: ", e );
		}
	}

	/**
	 * Switching to Always, or away from a period stored as review-always, saves at once. Switching
	 * among days, weeks and months only shows the stored period in the new unit, and the typed
	 * value is saved later on focus loss or when the override is toggled.
	 */
	private void onReviewComboChanged()
	{
		if( m_CurrentMedicalHistoryItem == null )
		{
			return;
		}
		ReviewPeriod period = m_HistoryMgr.getReviewPeriod( m_CurrentMedicalHistoryItem.getConditionCode() );
		if( period == null )
		{
			return;
		}
		try
		{
			boolean oldRevAlways = period.getReviewAlways();
			String item = (String)m_ReviewOverrideCombo.getSelectedItem();
			if( item.equals( ResDR.L_REVIEW_OPT_ALWAYS ) )
			{
				udpateReviewPeriodValue( period, item );
				saveReviewOverride();
			}
			else
			{
				if( oldRevAlways )
				{
					udpateReviewPeriodValue( period, item );
					saveReviewOverride();
				}
				else
				{
					udpateReviewPeriodValue( period, item );
				}
			}
		}
		catch( Exception e )
		{
			RxLogWriter.writeLogMsg( "MedicalHistoryPanel: onReviewComboChanged: ", e );
		}
	}

	/**
	 * Saves the field under its attribute type only when its text changed since the last load or
	 * save; gaining focus commits open table edits first.
	 */
	private void addVitalSignsFocusListener( final RxTextField tf, final int attrType )
	{
		tf.addFocusListener( new FocusListener()
		{
			public void focusLost( FocusEvent fe )
			{
				if (tf.isDirty())
				{
					String text = tf.getText();
					m_HistoryMgr.updateSimpleAttributeValue(attrType, text);
					tf.setClean();
				}
			}

			public void focusGained( FocusEvent fe )
			{
				stopAllEditing();
			}
		} );
	}

	/**
	 * Dirty text fields are routed by id: 13 saves the review override and 12 saves the pregnancy
	 * state. Other ids are only marked clean.
	 */
	private void addAutoSaveFocusListener( final RxTextField tf, final int attrType )
	{
		tf.addFocusListener( new FocusListener()
		{
			public void focusLost( FocusEvent fe )
			{
				if (tf.isDirty())
				{
					if (attrType == 13)
					{
						saveReviewOverride();
					}
					else if (attrType == 12)
					{
						pregnantInfoChanged();
					}
					tf.setClean();
				}
			}

			public void focusGained( FocusEvent fe )
			{
				stopAllEditing();
			}
		} );
	}

	/**
	 * Text areas have no dirty tracking, so their text is saved on every focus loss, even when
	 * unchanged.
	 */
	private void addAutoSaveFocusListener( final JTextArea textArea, final int attrType )
	{
		textArea.addFocusListener( new FocusListener()
		{
			public void focusLost( FocusEvent fe )
			{
				String text = textArea.getText();
				m_HistoryMgr.updateSimpleAttributeValue(attrType, text);
			}

			public void focusGained( FocusEvent fe )
			{
				stopAllEditing();
			}
		} );
	}
	
	/**
	 * Called when the viewed date and time change. The history tree allows a single pick while the
	 * past is on display, so that Next and Previous have one anchor. The panel then clears the
	 * item selection, resets the history buttons and reloads the general data.
	 */
	public void viewDateTimeChanged()
	{
		if( m_HistoryMgr.isViewingHistory() )
		{
			m_UpdateHistoryTree.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
			setGuiState( guiState.VIEW_HISTORY );
		}
		else
		{
			m_UpdateHistoryTree.getSelectionModel().setSelectionMode( TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION );
			setGuiState( guiState.NORMAL );
		}
		unselectMedicalHistoryItem();
		updateHistoryButtonStates( new LinkedList<>() );
		initializeDataToGui();
	}
	
	/**
	 * Reloads everything for the patient and expands the item tree only for a new patient. The
	 * state is set to INITIALIZE last, so that its button settings win over any set while loading.
	 */
	public void patientChanged(boolean newPatient)
	{
		unselectMedicalHistoryItem();
		initializeDataToGui();
		updateTheseOnEveryEvent();
		if (newPatient)
		{
			m_MedHistTree.expandAll();
		}
		setGuiState( guiState.INITIALIZE );
	}

	public void generalDataChanged()
	{
		initializeDataToGui();
		updateTheseOnEveryEvent();
	}

	/**
	 * After an item-level change, refreshes the chief concerns, the open item, both summaries and
	 * the history tree, then returns focus to the item tree.
	 */
	public void itemDataChanged()
	{
		updateChiefConcerns();
		updateMedHistItemPanel(m_CurrentMedicalHistoryItem);
		updateNotesHistory();
		updateMedicationHistory();
		updateTheseOnEveryEvent();
		m_MedHistTree.repaint();
		m_MedHistTree.requestFocus();
	}

	/**
	 * Every callback that calls this rebuilds the update-history tree and re-evaluates the outside
	 * enable state.
	 */
	private void updateTheseOnEveryEvent()
	{
		updateUpdateHistoryTree();
		updateEnableListener();
	}

	/**
	 * Approval changes which rows count as approved, and so which of Clear and Overstrike the
	 * table listeners allow.
	 */
	public void approvalsUpdated()
	{
		updateChiefConcerns();
		updateMedHistItemPanel( m_CurrentMedicalHistoryItem );
		updateTheseOnEveryEvent();
	}
	
	/**
	 * Refills the general widgets in a fixed order; the blank row with condition code 0 is added
	 * after updateChiefConcerns has loaded the table, so that a new concern can always be typed.
	 */
	private void initializeDataToGui()
	{
		updateVitalSigns();
		updateDoctorContact();
		updatePregnantInfo();
		updateChiefConcerns();
		m_ChiefCTableModel.addEmptyRow( 0 );
		updateMedicationHistory();
		updateNotesHistory();
		m_MedHistTree.repaint();
	}
	
	/**
	 * In VIEW_HISTORY, Next, Previous and Revert to follow whether a single node is held, Revert
	 * to today is on and Approve is off. Otherwise one node allows Approve and Revert to, several
	 * allow only Approve, none allow neither, and Next and Previous stay off.
	 */
	private void updateHistoryButtonStates( LinkedList<UpdateHistoryTreeNode> selectedNodes )
	{
		if( m_guiState == guiState.VIEW_HISTORY )
		{
			if( m_selectedHistoryNode == null )
			{
				m_NextHistory.setEnabled( false );
				m_PrevHistory.setEnabled( false );
				m_RevertToAction.setEnabled( false );
			}
			else
			{
				m_NextHistory.setEnabled( true );
				m_PrevHistory.setEnabled( true );
				m_RevertToAction.setEnabled( true );
			}
			m_ToCurrentAction.setEnabled( true );
			m_ApproveHistory.setEnabled( false );
		}
		else
		{
			int selectionCount = selectedNodes.size();
			if( selectionCount == 0 )
			{
				m_ApproveHistory.setEnabled( false );
				m_RevertToAction.setEnabled( false );
			}
			else if( selectionCount == 1 )
			{
				m_ApproveHistory.setEnabled( true );
				m_RevertToAction.setEnabled( true );
			}
			else
			{
				m_ApproveHistory.setEnabled( true );
				m_RevertToAction.setEnabled( false );
			}
			m_NextHistory.setEnabled( false );
			m_PrevHistory.setEnabled( false );
		}
	}
	
	/**
	 * Stores the state and enables or disables every editing control with it; in VIEW_HISTORY
	 * everything except Revert to today is locked. The checkbox's enabled state is set before the
	 * delivery field's, and the delivery field is enabled only for a female patient with the
	 * checkbox ticked.
	 */
	private void setGuiState( guiState state )
	{
		m_guiState = state;

		boolean enabled = true;
		if( state == guiState.VIEW_HISTORY )
		{
			enabled = false;
		}

		boolean pregnantEnabled = (m_HistoryMgr.isPatientFemale() && enabled);
		m_PregnentCheckBox.setEnabled( pregnantEnabled );
		boolean deliveryEnabled = (m_PregnentCheckBox.isSelected() && pregnantEnabled);
		m_DeliveryDateField.setEnabled( deliveryEnabled );
		m_HeartRate.setEnabled( enabled );
		m_RespirationRate.setEnabled( enabled );
		m_Systolic.setEnabled( enabled );
		m_Diastolic.setEnabled( enabled );
		m_Temperature.setEnabled( enabled );
		m_DoctorContactPane.setEnabled( enabled );
		m_YesHasCondition.setEnabled( enabled );
		m_NoHasCondition.setEnabled( enabled );
		m_IsAlertCheckBox.setEnabled( enabled );
		m_ReviewOverrideCheck.setEnabled( enabled );
		m_ReviewOverrideCombo.setEnabled( enabled );
		m_ReviewOverrideTextF.setEnabled( enabled );
		m_MedHistoryTable.setEnabled( enabled );
		m_NoteHistoryTable.setEnabled( enabled );
		m_ChiefConcernTable.setEnabled(enabled);
		
		if( state == guiState.VIEW_HISTORY )
		{
			m_AddNewNote.setEnabled( false );
			m_ClearNote.setEnabled( false );
			m_OverStrikeNote.setEnabled( false );
			m_AddNewMed.setEnabled( false );
			m_ClearMed.setEnabled( false );
			m_OverStrikeMed.setEnabled( false );
			m_AddNewChiefCNote.setEnabled( false );
			m_ClearChiefCNote.setEnabled( false );
			m_OverStrikeChiefCNote.setEnabled( false );
		
			m_ApproveHistory.setEnabled( false );
			m_ToCurrentAction.setEnabled( true );
		}
		else if( state == guiState.INITIALIZE )
		{
			m_AddNewMed.setEnabled( true );
			m_ClearMed.setEnabled( false );
			m_OverStrikeMed.setEnabled( false );
			
			m_AddNewNote.setEnabled( true );
			m_ClearNote.setEnabled( false );
			m_OverStrikeNote.setEnabled( false );
			m_AddNewChiefCNote.setEnabled( true );
			m_ClearChiefCNote.setEnabled( false );
			m_OverStrikeChiefCNote.setEnabled( false );
		
			updateHistoryButtonStates( new LinkedList<UpdateHistoryTreeNode>() );
		}
		else if( state == guiState.NORMAL )
		{
			m_ToCurrentAction.setEnabled( false );
			m_AddNewMed.setEnabled( true );
			m_AddNewNote.setEnabled( true );
			m_AddNewChiefCNote.setEnabled( true );
		}
	}
}
