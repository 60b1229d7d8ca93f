/*
 * Swing dialog for browsing an implant library, an optional abutment library, a crown library and
 * a search over implants, and for adding, replacing or attaching items in the current plan through
 * an IImplantActionController. Library data arrives through modelChangePerformed as hashtables
 * keyed by manufacturer and by "manufacturer|productLine". The trees, tables and search combo
 * boxes are rebuilt from them, and each table keeps its row vector so row indices map back to
 * library objects. Tab changes, tree selections and table selections all feed shared "current"
 * fields and then adjustMainButtonState, which decides what Add and Replace may do. An optional 3D
 * renderer is one component that moves between the implant and abutment tabs and is initialised
 * lazily, once.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.LAFConstants;

import ralradex.types.RxProperties;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplant;
import sellemex.types.CImplantLib;
import sellemex.typesg.Abutment;
import sellemex.typesg.Implant;

/**
 * Listens for model changes so the library hashtables and the plan's current implant stay in step
 * with the controller; every user action goes back out through m_Controller.
 */
public class ImplantLibraryDlg extends RxDialog implements ModelChangeListener{

	/**
	 * The implant tab is always added first, so its index is fixed at 0. The other indices depend
	 * on viewer mode and m_AbutmentsEnabled, and are -1 when their tab is absent, which never
	 * equals a real selected index.
	 */
	private int m_ImplantTabIndex = 0;
	/**
	 * With abutments enabled and not in viewer mode the tabs are 0 implant, 1 abutment, 2 crown, 3
	 * search. Without abutments crown is 1 and search 2. In viewer mode only search, at 1, follows
	 * the implant tab.
	 */
	private int m_AbutmentTabIndex,m_CrownTabIndex,m_SearchTabIndex; // these are set in method createPanel()
	private int m_Usage = 1;
	public DynamicTree m_DynamicTreeImp;
	public DynamicTree m_DynamicTreeAbut;
	private JTable m_ImplantTable, m_SearchTable,m_AbutmentTable;
	private ImplantTableModel m_ImplantTableModel,m_SearchTableModel,m_AbutmentTableModel;
	/**
	 * Maps "manufacturer|productLine" to the implants of that line, e.g. key "A|B" for product
	 * line B of manufacturer A. Each library event with id 3 replaces it wholesale, and its
	 * vectors are sorted in place when shown.
	 */
	private Hashtable<String, Vector<CImplantLib>> m_TableValuesImp = new Hashtable<String, Vector<CImplantLib>>();
	/**
	 * Same key scheme for abutments; an event with id 5 replaces it, but only when abutments are
	 * enabled.
	 */
	private Hashtable<String, Vector<CAbutmentLib>> m_TableValuesAbut = new Hashtable<String, Vector<CAbutmentLib>>();
	/**
	 * Maps a manufacturer to its product-line names. It drives the implant and abutment trees and,
	 * for implants, the search combo boxes. Both stay null until the first matching library event.
	 */
	private Hashtable<String, Vector<String>> m_ProdLnByManufacImp, m_ProdLnByManufacAbut;
	/**
	 * Button row of the implant tab in display order; a null entry becomes a 20-pixel gap when the
	 * row is laid out.
	 */
	private LinkedList<AbstractButton> m_LibraryButtonsImp = new LinkedList<AbstractButton>();
	/**
	 * Buttons for the search tab row. That row is laid out inside createLibrarySearchPanel, before
	 * m_ButtonAdd exists, so only the set-default button (when enabled) is placed there.
	 * m_ButtonAdd is added to this list later but ends up in the OK/Cancel row.
	 */
	private LinkedList<AbstractButton> m_SearchButtons = new LinkedList<AbstractButton>();
	private JToggleButton m_ButtonNew;
	private JButton m_ButtonDeleteImp, m_ButtonAsDefaultLImp,m_ButtonAdd;
	private JToggleButton m_ButtonCopyImp, m_ButtonPropertiesLImp;
	private JButton m_ButtonAsDefaultS;
	private JButton m_ButtonAddAllLImp;
	/**
	 * Read from the "implant_testing" property; the Add all button is shown only when it is true.
	 */
	private boolean m_ImplantCheck;
	private Frame m_DialogOwner;
	/**
	 * Created once in createLibraryButtons and reused for every later click; each is tied to the
	 * toggle button that opens it.
	 */
	private ImplantLibElementDlg m_ImplantPropDlg, m_ImplantAddDlg, m_ImplantCopyDlg;
	/**
	 * Library implant selected in the implant or search table. Add, Replace, Copy, Properties and
	 * Set default read it, and every tab change nulls it.
	 */
	private CImplantLib m_CurrentImplantLib;
	private CAbutmentLib m_CurrentAbutmentLib;
	/**
	 * Crown chosen on the crown tab through setSelectedCrown.
	 */
	private CImplantLib m_SelectedCrown;
	/**
	 * The plan's current implant, taken from state events with ids 1, 2 or 4. It decides which tab
	 * setVisible opens and whether Replace may be enabled.
	 */
	private CImplant m_CurrentImplant;
	/**
	 * Abutment of the current implant. It is set only when abutments are enabled and the implant
	 * has one. Null means Add on the abutment tab creates a new abutment rather than matching an
	 * existing one.
	 */
	private Abutment m_CurrentAbutment;
	/**
	 * The very vector from m_TableValuesImp that fills the implant table, so table row i is
	 * element i; null when no product line is shown.
	 */
	private Vector<CImplantLib> m_CurrentImplantTable;
	private Vector<CAbutmentLib> m_CurrentAbutmentTable;
	/**
	 * Implants matched by the last search, in the same order as the search table rows.
	 */
	private Vector<CImplantLib> m_CurrentSearchTable;
	private TreeSelectionListener m_TreeListenerImp,m_TreeListenerAbut;
	private JTabbedPane m_TabbedPanel;
	private ChangeListener m_TabbListener;
	private JComboBox m_ManuCombo, m_ProdLnCombo;
	private JTextField m_MinLengthField, m_MaxLengthField, m_MinDiameterField, m_MaxDiameterField;
	private ActionListener m_ManuActionListener;
	/**
	 * Toggle button that opened the dialog; close deselects it.
	 */
	private JToggleButton m_Source;
	private IImplantActionController m_Controller;
	private String m_CurrentManufacturerImp;
	private String m_CurrentManufacturerAbut;
	private ImplantModelRenderer m_ImplantRenderer;
	/**
	 * Guards the renderer's one-time init, which setVisible or either open-current method may
	 * trigger.
	 */
	private boolean m_Rendinitdone = false;
	private boolean m_DefaultEnabled = false;
	/**
	 * When false, m_ImplantRenderer, m_RendBaseImp and m_RendBaseAbut are never created, so every
	 * renderer use is wrapped in a check of this flag.
	 */
	private boolean m_RenderingEnabled = false;
	private boolean m_AbutmentsEnabled = false;
	private ImplantCrownPanel m_ImplantCrownPanel;
	private JPanel m_RendBaseImp;
	private JPanel m_RendBaseAbut;
	/**
	 * Viewer mode drops the abutment and crown tabs and leaves m_ImplantCrownPanel null. That is
	 * why clearValues and modelChangePerformed skip crown work when this flag is set.
	 */
	private boolean m_IsViewer = false;
	private boolean m_Lib2D = false;
	/**
	 * True while the renderer is attached to one of the two preview panels; setVisible uses it to
	 * attach the renderer to the implant panel the first time.
	 */
	private boolean m_RendererSet = false;


	/**
	 * The renderer is created before createPanel, which builds every tab, button and listener; the
	 * listeners, modelChangePerformed and setVisible all depend on those widgets.
	 */
	public ImplantLibraryDlg(Frame dialogOwner, IImplantActionController controller, 
			boolean defaultEnabled, boolean renderingEnabled, boolean abutmentsEnabled, boolean lib2d) {
		super(dialogOwner, ResImg.L_IMPLANT_LIBRARY, false, true);
		m_DialogOwner = dialogOwner;
		m_Controller = controller;
		m_DefaultEnabled = defaultEnabled;
		m_AbutmentsEnabled = abutmentsEnabled;
		m_RenderingEnabled = renderingEnabled;
		m_Lib2D = lib2d;
		// The renderer needs the controller's database controller. A null controller therefore
		// only works with rendering disabled, as in createAndShowGUI.
		if (m_RenderingEnabled)
			m_ImplantRenderer = new ImplantModelRenderer(m_Controller.getDatabaseController());
		m_ImplantCheck = RxProperties.getBoolProperty("implant_testing");
		m_IsViewer = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER);
		createPanel();
		if (dialogOwner!=null)
			this.setLocationRelativeTo(dialogOwner);
	}

	/**
	 * Tabs are added in a fixed order and the index fields record where each one ended up. Later
	 * code compares the selected index against these fields rather than against constants.
	 */
	private void createPanel(){
		m_TabbedPanel = new JTabbedPane();
		m_TabbedPanel.setBackground(LAFConstants.TAB_BLUE);
		m_TabbedPanel.setOpaque(false);
		m_TabbedPanel.setAlignmentX(0f);
		m_TabbedPanel.setAlignmentY(0f);
		m_TabbedPanel.addTab(" "+ResImg.L_IMPLANT_LIBRARY+" ", createImplantLibPanel());
		if (!m_IsViewer) {
			if (m_AbutmentsEnabled){
				m_TabbedPanel.addTab(" "+ResImg.L_ABUTMENT_LIBRARY, createAbutmentLibPanel());
				m_AbutmentTabIndex = 1;
				m_CrownTabIndex = 2;
				m_SearchTabIndex = 3;
			} else {
				m_AbutmentTabIndex = -1;
				m_CrownTabIndex = 1;
				m_SearchTabIndex = 2;
			}
			m_TabbedPanel.addTab(" "+ResImg.L_CROWN_LIBRARY, createCrownPanel());
		} else {
			m_AbutmentTabIndex = -1;
			m_CrownTabIndex = -1;
			m_SearchTabIndex = 1;
		}
		m_TabbedPanel.addTab(" "+ResImg.L_IMPLANT_LIB_SEARCH+" ", createLibrarySearchPanel());

		// Every tab switch clears the search fields, tree, tables, crown selection and preview,
		// and drops both current library selections, so nothing chosen on one tab carries into
		// another.
		m_TabbListener = new ChangeListener(){
			public void stateChanged(ChangeEvent ce){
				int index = m_TabbedPanel.getSelectedIndex();

				clearValues();

				m_CurrentImplantLib = null;
				m_CurrentAbutmentLib = null;

				// A Swing component can have only one parent, so the single renderer is moved:
				// onto the implant preview panel when that tab is shown and the panel is empty,
				// onto the abutment panel likewise, and off the implant panel for the crown and
				// search tabs. This moving only happens when abutments are enabled.
				if (m_AbutmentsEnabled) {
					if (index == m_ImplantTabIndex) {
						if (m_RenderingEnabled && m_RendBaseImp.getComponentCount() == 0) {
							try {
								m_RendBaseAbut.remove(m_ImplantRenderer);
								m_RendBaseImp.add(m_ImplantRenderer);
							} catch (Throwable ex) {
								ex.printStackTrace(System.out);
							}
							m_RendererSet = true;
						}
					}
					else if (index == m_AbutmentTabIndex) {
						if (m_RenderingEnabled && m_RendBaseAbut.getComponentCount()==0) {
							try {
								m_RendBaseImp.remove(m_ImplantRenderer);
								m_RendBaseAbut.add(m_ImplantRenderer);
							} catch (Throwable ex) {
								ex.printStackTrace(System.out);
							}
							m_RendererSet = true;
						}
						openCurrentAbutmentLib();
					}
					else if (index == m_CrownTabIndex || index == m_SearchTabIndex) {

						
						if (m_RenderingEnabled) {
							try {
								m_RendBaseImp.remove(m_ImplantRenderer);
							} catch (Throwable ex) {
								ex.printStackTrace(System.out);
							}

							m_RendererSet = false;
						}
					}
				}
				// Returning to the implant tab reselects the plan's current implant in the tree
				// and table. The setSelectedIndex(0) inside openCurrentImplantLib does not fire
				// this listener again, because the index is unchanged.
				if (index == 0) {
					openCurrentImplantLib();
				}
				adjustMainButtonState();
			}
		};
		m_TabbedPanel.addChangeListener(m_TabbListener);

		// Fixes the tabbed pane at 900 by 450 so its width is known after the first pack.
		Dimension views = new Dimension(900, 450);
		sizer(m_TabbedPanel, views);
		Container contentPane = getContentPane();
		contentPane.add(m_TabbedPanel);

		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onAddImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_ADD_IMPLANT_OF_TYPE);
		m_ButtonAdd = new JButton(action);
		m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
		m_ButtonAdd.setEnabled(false);
		m_SearchButtons.add(m_ButtonAdd);

		// The Add button goes in at child position 2 of the base dialog's OK/Cancel panel. OK is
		// relabelled Replace and Cancel is relabelled Close. Add and Replace stay disabled until
		// adjustMainButtonState finds a valid selection.
		JPanel rxPanel = addOkCancelPanel();
		rxPanel.add(m_ButtonAdd, 2);
		this.m_ButtonOK.setText(ResImg.L_REPLACE);
		m_ButtonOK.setEnabled(false);
		m_ButtonCancel.setText(ResImg.L_CLOSE);
		rxPanel.revalidate();

		// The first pack gives the tabbed pane its width. The content pane is then pinned to that
		// width and a height of 600, and a second pack applies this to the non-resizable dialog.
		pack();
		Dimension d = new Dimension(m_TabbedPanel.getWidth(), 600);
		contentPane.setMinimumSize(d);
		contentPane.setMaximumSize(d);
		contentPane.setPreferredSize(d);
		contentPane.setSize(d);
		setResizable(false);
		pack();
	}

	/**
	 * Builds the implant tab: a manufacturer and product-line tree on the left, the implant table
	 * on the right, an optional black preview panel beyond it, and the library button row
	 * underneath.
	 */
	private JPanel createImplantLibPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel labelPanel;
		labelPanel = labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10,40)));
		JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " + ResImg.L_PRODUCT);
		Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
		manuLabel.setFont(font);
		manuLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		JLabel impLabel = new JLabel(ResImg.L_IMPLANT);
		impLabel.setFont(font);
		impLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		JLabel prevLabel = new JLabel(ResImg.L_PREVIEW);
		prevLabel.setFont(font);
		prevLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);

		labelPanel.add(manuLabel);
		// Rigid gaps of 80 and 520 pixels push the headings roughly over the tree, table and
		// preview columns.
		labelPanel.add(Box.createRigidArea(new Dimension(80,0)));
		labelPanel.add(impLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(520,0)));
		labelPanel.add(prevLabel);
		basePanel.add(labelPanel);

		m_DynamicTreeImp = new DynamicTree();
		m_DynamicTreeImp.tree.expandRow(0);
		m_DynamicTreeImp.tree.setRootVisible(false);
		// A leaf is a product line under its manufacturer, so its table key is the parent name,
		// "|" and the leaf name, e.g. "A|B". A non-leaf is a manufacturer: selecting it empties
		// the table and records the name for Add all. Delete and Copy are enabled for either kind,
		// since onDelete and onCopyImplant handle a folder as well as rows.
		m_TreeListenerImp =	new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_DynamicTreeImp.tree.
				getLastSelectedPathComponent();

				// An empty selection disables the tree-driven buttons and forgets the
				// manufacturer.
				if (node == null){
					m_ButtonDeleteImp.setEnabled(false);
					m_ButtonCopyImp.setEnabled(false);
					m_CurrentManufacturerImp = null;
					m_ButtonAddAllLImp.setEnabled(false);
					return;
				}
				m_ButtonDeleteImp.setEnabled(true);
				m_ButtonCopyImp.setEnabled(true);

				/* if it's a leaf */
				if (node.isLeaf()){
					System.out.println("value changed: " + node.toString() + " " + node.getParent().toString());
					setImplantTableValues(node.getParent().toString() + "|" +  node.toString());
					m_ButtonAddAllLImp.setEnabled(true);
				}
				else {
					setImplantTableValues(null);
					m_CurrentManufacturerImp = node.toString();
					System.out.println(m_CurrentManufacturerImp);
					m_ButtonAddAllLImp.setEnabled(true);
				} 
			}
		};
		m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
		JScrollPane treeScrollPane = new JScrollPane(m_DynamicTreeImp); 

		m_ImplantTable = new JTable();
		m_ImplantTableModel = new ImplantTableModel(3);
		m_ImplantTable.setModel(m_ImplantTableModel);
		m_ImplantTable.setPreferredScrollableViewportSize(new Dimension(350, 150));
		m_ImplantTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_ImplantTable.setColumnSelectionAllowed(false);
		m_ImplantTable.getTableHeader().setReorderingAllowed(false); //disable column reordering
		m_ImplantTable.setRowSelectionAllowed(true);
		m_ImplantTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
		// Intermediate events while the user drags are skipped. With multiple selection, the
		// anchor row (the last one clicked) decides which implant becomes current and is
		// previewed. Its index maps straight into m_CurrentImplantTable because that vector
		// supplied the rows.
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()){
					m_ButtonPropertiesLImp.setEnabled(true);
					m_ButtonAsDefaultLImp.setEnabled(true);
					int selectedRow = lsm.getAnchorSelectionIndex();
					m_CurrentImplantLib = m_CurrentImplantTable.get(selectedRow);
					if (m_RenderingEnabled) {
						if (m_CurrentImplantLib==null) {
							m_ImplantRenderer.clear();
						} else {
							m_ImplantRenderer.updateImplant(m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), m_CurrentImplantLib.getLength());
						}
					}
				} else {
					m_ButtonPropertiesLImp.setEnabled(false);
					m_ButtonAsDefaultLImp.setEnabled(false);
					m_CurrentImplantLib = null;
					if (m_RenderingEnabled)
						m_ImplantRenderer.clear();
				}
				
				adjustMainButtonState();
			}
		}
		);
		JScrollPane tableScrollPane = new JScrollPane(m_ImplantTable);
		JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
		innerSplitPane.setOneTouchExpandable(false);
		innerSplitPane.setEnabled(false);
		innerSplitPane.setDividerLocation(220);
		innerSplitPane.setDividerSize(3);
		innerSplitPane.setPreferredSize(new Dimension(740, 450));
		innerSplitPane.setBorder(null);
		
		// The preview panel's width comes from placing the divider at 720 in a 900-wide pane. The
		// divider is disabled so the user cannot move it.
		if (m_RenderingEnabled) {
			m_RendBaseImp = new JPanel();
			m_RendBaseImp.setBackground(Color.BLACK);
			JSplitPane outerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, innerSplitPane, m_RendBaseImp);
			outerSplitPane.setOneTouchExpandable(false);
			outerSplitPane.setEnabled(false);
			outerSplitPane.getRightComponent().setMaximumSize(new Dimension(0, 0));
			outerSplitPane.getRightComponent().setMinimumSize(new Dimension(0, 0));
			outerSplitPane.setDividerLocation(720);
			outerSplitPane.setDividerSize(3);
			outerSplitPane.setPreferredSize(new Dimension(900, 450));
			outerSplitPane.setBorder(null);
			basePanel.add(outerSplitPane);
		} 
		else
			basePanel.add(innerSplitPane);

		// The 410-pixel strut offsets the buttons so they sit under the table;
		// createLibraryButtons must fill m_LibraryButtonsImp before the loop below reads it.
		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		createLibraryButtons();
		buttonPanel.add(Box.createRigidArea(new Dimension(410,60)));
		for (AbstractButton button: m_LibraryButtonsImp){
			if (button == null)
				buttonPanel.add(Box.createRigidArea(new Dimension(20,0)));
			else 
				buttonPanel.add(button);
		}

		basePanel.add(buttonPanel);
		return basePanel;
	}

	/**
	 * Same layout as the implant tab, but for abutments and without a button row; adding and
	 * attaching go through the shared Add button.
	 */
	private JPanel createAbutmentLibPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel labelPanel;
		labelPanel = labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10,40)));
		JLabel manuLabel = new JLabel(ResImg.L_MANUFACTURER + " - " + ResImg.L_PRODUCT);
		Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
		manuLabel.setFont(font);
		manuLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		JLabel impLabel = new JLabel(ResImg.L_ABUTMENT);
		impLabel.setFont(font);
		impLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		JLabel prevLabel = new JLabel(ResImg.L_PREVIEW);
		prevLabel.setFont(font);
		prevLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		System.out.println("  * manu " + manuLabel.getMaximumSize().getWidth() + 
				" implant " + impLabel.getMaximumSize().getWidth() + " preview " +
				prevLabel.getMaximumSize().getWidth());
		labelPanel.add(manuLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(80,0)));
		labelPanel.add(impLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(520,0)));
		labelPanel.add(prevLabel);
		basePanel.add(labelPanel);

		m_DynamicTreeAbut = new DynamicTree();
		m_DynamicTreeAbut.tree.expandRow(0);
		m_DynamicTreeAbut.tree.setRootVisible(false);
		// Same leaf and manufacturer rule as the implant tree; the key is built the same way but
		// looked up in m_TableValuesAbut.
		m_TreeListenerAbut =	new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_DynamicTreeAbut.tree.
				getLastSelectedPathComponent();

				if (node == null){
					m_CurrentManufacturerAbut = null;
					return;
				}

				/* if it's a leaf */
				if (node.isLeaf()){
					System.out.println("value changed: " + node.toString() + " " + node.getParent().toString());
					setAbutmentTableValues(node.getParent().toString() + "|" +  node.toString());
				}
				else {
					setAbutmentTableValues(null);
					m_CurrentManufacturerAbut = node.toString();
					System.out.println(m_CurrentManufacturerAbut);
				} 
			}
		};
		m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
		JScrollPane treeScrollPane = new JScrollPane(m_DynamicTreeAbut); 

		m_AbutmentTable = new JTable();
		m_AbutmentTableModel = new ImplantTableModel(4);
		m_AbutmentTable.setModel(m_AbutmentTableModel);
		m_AbutmentTable.setPreferredScrollableViewportSize(new Dimension(350, 150));
		m_AbutmentTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		m_AbutmentTable.setColumnSelectionAllowed(false);
		m_AbutmentTable.getTableHeader().setReorderingAllowed(false); //disable column reordering
		m_AbutmentTable.setRowSelectionAllowed(true);
		m_AbutmentTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
		// Selecting an abutment enables Add at once and previews the anchor row using the abutment
		// length. adjustMainButtonState then re-evaluates Add and disables it again when there is
		// no suitable current implant.
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()){
					m_ButtonAdd.setEnabled(true);
					int selectedRow = lsm.getAnchorSelectionIndex();
					m_CurrentAbutmentLib = m_CurrentAbutmentTable.get(selectedRow);
					if (m_RenderingEnabled) {
						if (m_CurrentAbutmentLib==null)
							m_ImplantRenderer.clear();
						else
							m_ImplantRenderer.updateImplant(m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), m_CurrentAbutmentLib.getAbutmentLength());
					}
				} else {
					m_CurrentAbutmentLib = null;
					if (m_RenderingEnabled)
						m_ImplantRenderer.clear();
				}
				adjustMainButtonState();
			}
		}
		);
		JScrollPane tableScrollPane = new JScrollPane(m_AbutmentTable);
		JSplitPane innerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScrollPane, tableScrollPane);
		innerSplitPane.setOneTouchExpandable(false);
		innerSplitPane.setEnabled(false);
		innerSplitPane.setDividerLocation(220);
		innerSplitPane.setDividerSize(3);
		innerSplitPane.setPreferredSize(new Dimension(740, 450));
		innerSplitPane.setBorder(null);

		if (m_RenderingEnabled) {
			m_RendBaseAbut = new JPanel();
			m_RendBaseAbut.setBackground(Color.BLACK);
			JSplitPane outerSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, innerSplitPane, m_RendBaseAbut);
			outerSplitPane.setOneTouchExpandable(false);
			outerSplitPane.setEnabled(false);
			outerSplitPane.getRightComponent().setMaximumSize(new Dimension(0, 0));
			outerSplitPane.getRightComponent().setMinimumSize(new Dimension(0, 0));
			outerSplitPane.setDividerLocation(720);
			outerSplitPane.setDividerSize(3);
			outerSplitPane.setPreferredSize(new Dimension(900, 450));
			outerSplitPane.setBorder(null);
			basePanel.add(outerSplitPane);
		} 
		else
			basePanel.add(innerSplitPane);

		return basePanel;
	}

	/**
	 * ImplantCrownPanel is handed this dialog; setSelectedCrown is the public entry through which
	 * a crown choice updates the buttons.
	 */
	private JPanel createCrownPanel() {
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		basePanel.setPreferredSize(new Dimension(700, 350));
		m_ImplantCrownPanel = new ImplantCrownPanel(this);
		JPanel crownPanel = m_ImplantCrownPanel.createPanel();
		crownPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

		basePanel.add(PanelFactory.createFillerY(80));
		basePanel.add(crownPanel);

		return basePanel;
	}

	/**
	 * Builds the search tab: manufacturer and product-line combos (both starting with the "any"
	 * entry at index 0), min and max text fields for length and diameter, Search and Clear
	 * buttons, and a single-selection result table.
	 */
	private JPanel createLibrarySearchPanel(){
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.add(Box.createRigidArea(new Dimension(10,40)));
		JLabel manuLabel = new JLabel(ResImg.L_SEARCH_OPTIONS);
		Font font = manuLabel.getFont().deriveFont(Font.BOLD, 12f);
		manuLabel.setFont(font);
		manuLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		JLabel impLabel = new JLabel(ResImg.L_SEARCH_RESULT);
		impLabel.setFont(font);
		impLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);

		labelPanel.add(manuLabel);
		labelPanel.add(Box.createRigidArea(new Dimension(120,0)));
		labelPanel.add(impLabel);
		basePanel.add(labelPanel);

		JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		optionPanel.add(Box.createRigidArea(new Dimension(0,20)));
		JPanel mpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel mlabel = new JLabel(ResImg.L_MANUFACTURER + ":");
		mpanel.add(mlabel);
		mpanel.add(Box.createHorizontalGlue());
		optionPanel.add(mpanel);
		m_ManuCombo = new JComboBox<String>();
		m_ManuCombo.addItem(ResImg.L_ANY);
		// The combo listener is created here but only attached by updateManufacturerCombo. Until
		// the first library event fills the manufacturer combo, the product-line combo does not
		// follow it.
		m_ManuActionListener = new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onManuAction();
			}
		};
		optionPanel.add(m_ManuCombo);
		optionPanel.add(PanelFactory.createSeparatorY());

		JPanel ppanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel plabel = new JLabel(ResImg.L_PRODUCT + ":");
		ppanel.add(plabel);
		ppanel.add(Box.createHorizontalGlue());
		optionPanel.add(ppanel);
		m_ProdLnCombo = new JComboBox<String>();
		m_ProdLnCombo.addItem(ResImg.L_ANY);
		optionPanel.add(m_ProdLnCombo);
		optionPanel.add(PanelFactory.createSeparatorY());

		JPanel lpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel llabel = new JLabel(ResImg.L_LENGTH_MIN_MAX);
		lpanel.add(llabel);
		lpanel.add(Box.createHorizontalGlue());
		optionPanel.add(lpanel);
		JPanel lenPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinLengthField = new JTextField();
		m_MaxLengthField = new JTextField();
		JLabel slabel1 = new JLabel("-");
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MinLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(slabel1);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.add(m_MaxLengthField);
		lenPanel.add(PanelFactory.createFillerX());
		lenPanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		optionPanel.add(lenPanel);
		optionPanel.add(PanelFactory.createSeparatorY());

		JPanel dpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JLabel dlabel = new JLabel(ResImg.L_DIAM_MIN_MAX);
		dpanel.add(dlabel);
		dpanel.add(Box.createHorizontalGlue());
		optionPanel.add(dpanel);
		JPanel diameterPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_MinDiameterField = new JTextField();
		m_MaxDiameterField = new JTextField();
		JLabel slabel2 = new JLabel("-");
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MinDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(slabel2);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.add(m_MaxDiameterField);
		diameterPanel.add(PanelFactory.createFillerX());
		diameterPanel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		optionPanel.add(diameterPanel);
		optionPanel.add(PanelFactory.createSeparatorY());

		JPanel opButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JButton searchButton = new JButton(ResImg.L_SEARCH);
		searchButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				onSearch();
			}
		});
		opButtonPanel.add(searchButton);
		JButton clearButton = new JButton(ResImg.L_CLEAR);
		clearButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				clearValues();
			}
		});
		opButtonPanel.add(clearButton);
		optionPanel.add(opButtonPanel);
		optionPanel.add(Box.createRigidArea(new Dimension(0,50)));

		m_SearchTable = new JTable();
		m_SearchTableModel = new ImplantTableModel(2);
		m_SearchTable.setModel(m_SearchTableModel);
		m_SearchTable.setPreferredScrollableViewportSize(new Dimension(500, 150));
		// With single selection, the minimum index is the one selected row. It indexes
		// m_CurrentSearchTable, which is in the same order as the result rows.
		m_SearchTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_SearchTable.setColumnSelectionAllowed(false);
		m_SearchTable.getTableHeader().setReorderingAllowed(false); //disable column reordering
		m_SearchTable.setRowSelectionAllowed(true);
		m_SearchTable.setDefaultRenderer(Color.class, new TableColorRenderer(true));
		ListSelectionModel rowSM = m_SearchTable.getSelectionModel();
		// Selecting a result enables Add and Set default. Clearing the selection disables Set
		// default and drops the current implant, leaving Add to adjustMainButtonState.
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (!lsm.isSelectionEmpty()){
					m_ButtonAsDefaultS.setEnabled(true);
					m_ButtonAdd.setEnabled(true);
					int selectedRow = lsm.getMinSelectionIndex();
					m_CurrentImplantLib = m_CurrentSearchTable.get(selectedRow);
				}
				else {
					m_ButtonAsDefaultS.setEnabled(false);
					m_CurrentImplantLib = null;
				}
				adjustMainButtonState();
			}
		}
		);	
		JScrollPane tableScrollPane = new JScrollPane(m_SearchTable);
		JSplitPane baseSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, optionPanel, tableScrollPane);
		baseSplitPane.setOneTouchExpandable(false);
		baseSplitPane.setEnabled(false);
		baseSplitPane.setDividerLocation(200);
		baseSplitPane.setDividerSize(3);
		baseSplitPane.setPreferredSize(new Dimension(800, 450));
		basePanel.add(baseSplitPane);

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		createLibSearchButtons();
		buttonPanel.add(Box.createRigidArea(new Dimension(450,60)));
		for (AbstractButton button: m_SearchButtons){
			buttonPanel.add(button);
		}
		basePanel.add(buttonPanel);
		return basePanel;
	}

	/**
	 * The listener is detached while the combo is refilled, so removeAllItems and addItem, which
	 * change the selection, do not call onManuAction on a half-built list. Manufacturers appear
	 * after the leading "any" entry in hashtable enumeration order.
	 */
	private void updateManufacturerCombo(){
		m_ManuCombo.removeActionListener(m_ManuActionListener);
		m_ManuCombo.removeAllItems();
		m_ManuCombo.addItem(ResImg.L_ANY);
		Enumeration e = m_ProdLnByManufacImp.keys();
		while (e.hasMoreElements()){
			String key = (String)e.nextElement();
			m_ManuCombo.addItem(key); 
		}
		m_ManuCombo.addActionListener(m_ManuActionListener);
	}

	/**
	 * Setting size, minimum, preferred and maximum to the same value stops layout managers from
	 * stretching or shrinking the component.
	 */
	private void sizer(JComponent c, Dimension d){
		c.setSize(d);
		c.setMinimumSize(d);
		c.setPreferredSize(d);
		c.setMaximumSize(d);
	}

	/**
	 * Exposes the content pane so it can be embedded in another window, as createAndShowGUI does.
	 */
	public Container getSplitPane(){
		return this.getContentPane();
	}

	/**
	 * The order of m_LibraryButtonsImp is the display order: New, Copy, Properties, Delete, a gap,
	 * then Set default if allowed and Add all if implant testing is on. All but New start disabled
	 * until a selection exists.
	 */
	private void createLibraryButtons(){

		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onNewImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_NEW_IMPLANT_TO_LIB);
		m_ButtonNew = new JToggleButton(action);
		m_ButtonNew.setText(ResImg.L_NEW);
		// New, Copy and Properties are toggle buttons, each bound to its own element dialog
		// created here.
		m_ImplantAddDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonNew, 1);
		m_LibraryButtonsImp.add(m_ButtonNew);

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onCopyImplant();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_CREATE_COPY_OF_IMPLANT);
		m_ButtonCopyImp = new JToggleButton(action);
		m_ButtonCopyImp.setText(ResImg.L_COPY);
		m_ButtonCopyImp.setEnabled(false);
		m_ImplantCopyDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonCopyImp, 3);
		m_LibraryButtonsImp.add(m_ButtonCopyImp);

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onProperties();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.L_IMPLANT_PROPERTIES);
		m_ButtonPropertiesLImp = new JToggleButton(action);
		m_ButtonPropertiesLImp.setText(ResImg.L_PROPERTIES);
		m_ButtonPropertiesLImp.setEnabled(false);
		m_ImplantPropDlg = new ImplantLibElementDlg(this, m_DialogOwner, m_ButtonPropertiesLImp, 2);
		m_LibraryButtonsImp.add(m_ButtonPropertiesLImp);

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onDelete();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_DELETE_IMPLANT_FROM_LIB);
		m_ButtonDeleteImp = new JButton(action);
		m_ButtonDeleteImp.setText(ResImg.L_DELETE);
		m_ButtonDeleteImp.setEnabled(false);
		m_LibraryButtonsImp.add(m_ButtonDeleteImp);
		// null marks a gap between button groups
		m_LibraryButtonsImp.add(null);

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onDefaultSet();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
		m_ButtonAsDefaultLImp = new JButton(action);
		m_ButtonAsDefaultLImp.setText(ResImg.L_SET_DEFAULT);
		m_ButtonAsDefaultLImp.setEnabled(false);

		// Set default is always created, because the selection listeners enable it, but it is
		// placed in the row only when setting a default is allowed.
		if (m_DefaultEnabled)
			m_LibraryButtonsImp.add(m_ButtonAsDefaultLImp);

		action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onAddAllImplants();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, "Adds all of selected product group.");
		m_ButtonAddAllLImp = new JButton(action);
		m_ButtonAddAllLImp.setText("Add all");
		m_ButtonAddAllLImp.setEnabled(false);

		if (m_ImplantCheck)
			m_LibraryButtonsImp.add(m_ButtonAddAllLImp);
	}

	/**
	 * Mirrors Set default for the search tab with a separate button, which the search table's
	 * selection enables.
	 */
	private void createLibSearchButtons(){
		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				onDefaultSet();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, ResImg.MSG_SET_SELECTED_IMPLANT_AS_DEFAULT);
		m_ButtonAsDefaultS = new JButton(action);
		m_ButtonAsDefaultS.setText(ResImg.L_SET_DEFAULT);
		m_ButtonAsDefaultS.setEnabled(false);

		if (m_DefaultEnabled)
			m_SearchButtons.add(m_ButtonAsDefaultS);
	}

	/**
	 * A null crown shows an error about missing crown files and leaves the buttons untouched; a
	 * real crown re-evaluates Add and Replace.
	 */
	public void setSelectedCrown(CImplantLib crown){
		m_SelectedCrown = crown;
		if (m_SelectedCrown == null){
			JOptionPane.showMessageDialog(m_DialogOwner, ResBase.L_CROWN_FILES_MISSING, ResBase.L_FAILURE, JOptionPane.ERROR_MESSAGE);
		}
		else
			adjustMainButtonState();
	}

	/**
	 * Reselects the plan's current implant. It switches to the implant tab and selects the
	 * implant's product-line node, whose tree listener loads the table. It then selects the first
	 * row whose external id equals the implant's library id. Nothing happens if the implant has no
	 * manufacturer, and the row search is skipped when no table was loaded.
	 */
	private void openCurrentImplantLib(){
		if (m_CurrentImplant == null || m_DynamicTreeImp == null)
			return;

		Implant imp = m_CurrentImplant.getImplant();
		if (imp.getManufacturer() == null)
			return;

		String imanu = imp.getManufacturer();
		openLibraryTab();

		String iprodLn = imp.getProductLine();
		if (imanu != null && iprodLn != null){
			DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
			m_DynamicTreeImp.setNodeSelected(node);
		}
		int libId = imp.getImplantLibID();
		if (m_CurrentImplantTable == null)
			return;
		for (int i = 0; i < m_CurrentImplantTable.size(); i++){
			int id = m_CurrentImplantTable.get(i).getExternalId();
			if (id == libId){
				// Selecting the row also fires the table listener, which sets m_CurrentImplantLib
				// and updates the preview. The renderer call below runs the one-time init first if
				// needed.
				ListSelectionModel rowSM = m_ImplantTable.getSelectionModel();
				rowSM.setSelectionInterval(i, i);
				m_CurrentImplantLib = m_CurrentImplantTable.get(i);
				if (m_RenderingEnabled) {
					if (!m_Rendinitdone) {
						m_ImplantRenderer.init(m_Lib2D);
						m_Rendinitdone = true;
					}
					if (m_CurrentImplantLib != null)
						m_ImplantRenderer.updateImplant(m_CurrentImplantLib.getSourceFile(), m_CurrentImplantLib.getColor(), m_CurrentImplantLib.getLength());
				}			
				break;
			}
		}
	}

	/**
	 * Same procedure as openCurrentImplantLib, applied on the abutment tab to the current
	 * implant's abutment; rows are matched by abutment library id.
	 */
	private void openCurrentAbutmentLib(){
		if (m_CurrentAbutment == null || m_CurrentAbutment.getManufacturer() == null)
			return;

		String imanu = m_CurrentAbutment.getManufacturer();
		openAbutmentTab();

		String iprodLn = m_CurrentAbutment.getProductLine();
		if (imanu != null && iprodLn != null){
			DefaultMutableTreeNode node = m_DynamicTreeAbut.locateNode(imanu, iprodLn);
			m_DynamicTreeAbut.setNodeSelected(node);
		}
		int libId = m_CurrentAbutment.getAbutmentLibID();
		if (m_CurrentAbutmentTable == null)
			return;
		for (int i = 0; i < m_CurrentAbutmentTable.size(); i++){
			int id = m_CurrentAbutmentTable.get(i).getExternalId();
			if (id == libId){
				ListSelectionModel rowSM = m_AbutmentTable.getSelectionModel();
				rowSM.setSelectionInterval(i, i);
				m_CurrentAbutmentLib = m_CurrentAbutmentTable.get(i);
				if (m_RenderingEnabled) {
					if (!m_Rendinitdone) {
						m_ImplantRenderer.init(m_Lib2D);
						m_Rendinitdone = true;
					}
					if (m_CurrentAbutmentLib != null)
						m_ImplantRenderer.updateImplant(m_CurrentAbutmentLib.getSourceFile(), m_CurrentAbutmentLib.getColor(), m_CurrentAbutmentLib.getAbutmentLength());
				}			
				break;
			}
		}
	}

	/**
	 * The properties dialog receives no product-line map, only the implant table map and the
	 * selected implant.
	 */
	private void onProperties(){
		m_ImplantPropDlg.setValues(null, m_TableValuesImp, m_CurrentImplantLib);
		m_ImplantPropDlg.setVisible(true);
	}

	/**
	 * Opens the add dialog with both maps but no implant, so it starts blank.
	 */
	private void onNewImplant(){
		m_ImplantAddDlg.setValues(m_ProdLnByManufacImp, m_TableValuesImp, null);
		m_ImplantAddDlg.setVisible(true);
	}

	/**
	 * Three paths. With no table row selected, a new CImplantLib built from zero values and blue
	 * takes the selected tree node's manufacturer and, for a leaf, product line, and is shown in
	 * the copy dialog. With an external library implant selected, a duplicate with library id 0 is
	 * stored at once and the toggle button is released. Otherwise the copy dialog opens on the
	 * selected implant.
	 */
	private void onCopyImplant(){
		if (m_CurrentImplantLib == null){
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_DynamicTreeImp.tree.
			getLastSelectedPathComponent();
			if (node != null){
				CImplantLib ilm = new CImplantLib(0.0, 0.0, 0.0, 0.0, Color.BLUE);
				if (node.isLeaf()){
					ilm.setManufacturer(node.getParent().toString());
					ilm.setProductLine(node.toString());
				}
				else
					ilm.setManufacturer(node.toString());
				m_ImplantCopyDlg.setValues(m_ProdLnByManufacImp, m_TableValuesImp, ilm);
			}
			else
				return;
		}
		else {
			if (m_CurrentImplantLib.external()){
				CImplantLib newImplant = new CImplantLib(m_CurrentImplantLib.getImplantLib());
				newImplant.getImplantLib().setImplantLibID(0);
				createNewImplant(newImplant);
				this.m_ButtonCopyImp.setSelected(false);
				return;
			}
			else {
				m_ImplantCopyDlg.setValues(m_ProdLnByManufacImp, m_TableValuesImp, m_CurrentImplantLib);
			}
		}
		m_ImplantCopyDlg.setVisible(true);
	}

	/**
	 * Shared by both Set default buttons; it sends whichever implant was last selected on the
	 * implant or search tab.
	 */
	private void onDefaultSet(){
		m_Controller.setDefaultImplant(m_CurrentImplantLib);
	}

	/**
	 * Dispatches by tab. The crown tab adds the chosen crown. The abutment tab adds a new abutment
	 * when the current implant has none, otherwise it matches the existing abutment to the
	 * selected library abutment. The implant and search tabs add the selected implant. The dialog
	 * then closes in every case.
	 */
	private void onAddImplant(){
		int selectedTab = m_TabbedPanel.getSelectedIndex();
		if (selectedTab == m_CrownTabIndex){
			if (m_SelectedCrown != null)
				m_Controller.setImplantAdding(m_SelectedCrown);
		}
		else if (selectedTab == m_AbutmentTabIndex){
			if (m_CurrentAbutment==null)
				m_Controller.addAbutment(m_CurrentAbutmentLib);
			else if (m_CurrentAbutmentLib != null) {
				m_Controller.matchCurrentAbutment(m_CurrentAbutmentLib);
			}
		} else
			m_Controller.setImplantAdding(m_CurrentImplantLib);
		close();
	}

	/**
	 * With a product line shown, all its implants are added. With only a manufacturer selected,
	 * the vectors of every key starting with that manufacturer name are gathered, e.g. "A|B" and
	 * "A|C" for manufacturer A. The dialog closes afterwards even if nothing was added.
	 */
	private void onAddAllImplants(){
		if (m_CurrentImplantTable == null){
			if (this.m_CurrentManufacturerImp != null){
				Vector<CImplantLib> manusImplants = new Vector<CImplantLib>();
				Enumeration e = m_TableValuesImp.keys();
				while (e.hasMoreElements()){
					String manuProduct = (String)e.nextElement();
					if (manuProduct.startsWith(m_CurrentManufacturerImp)){
						manusImplants.addAll(m_TableValuesImp.get(manuProduct));
					}
				}
				m_Controller.addAllImplants(manusImplants);
			}
		}
		else 
			m_Controller.addAllImplants(m_CurrentImplantTable);
		close();
	}

	/**
	 * With no rows selected, the selected tree node is deleted as a folder after confirmation. A
	 * manufacturer, whose parent is the root, is deleted as a whole; a product line is deleted on
	 * its own. With rows selected, each selected implant is deleted individually, then the
	 * product-line node is looked up again and its table reloaded.
	 */
	private void onDelete(){
		int[] selection = m_ImplantTable.getSelectedRows();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)m_DynamicTreeImp.tree.
		getLastSelectedPathComponent();
		if (selection.length == 0){
			if (node != null){
				int n = JOptionPane.showConfirmDialog(this, 
						ResImg.MSG_DELETE_FOLDER + " " + node.toString() + " " + ResImg.MSG_AND_ALL_ITS_CONTENTS,
						ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				if (n == JOptionPane.YES_OPTION){
					MutableTreeNode parent = (MutableTreeNode)node.getParent();
					if (parent != null){
						try {
							if (parent.equals(m_DynamicTreeImp.rootNode))
								m_Controller.deleteLibraryImplants(node.toString(), null);
							else 		
								m_Controller.deleteLibraryImplants(parent.toString(), node.toString());
						} catch (Exception e){
							e.printStackTrace(System.out);
						}
						setImplantTableValues(null);
					}
				}
			}
		}
		else {
			int n = JOptionPane.showConfirmDialog(this, 
					ResImg.MSG_DELETE_IMPLANT_FROM_LIB	, ResImg.MSG_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
			if (n == JOptionPane.YES_OPTION){
				// Rows are looked up in the shared vector for the node's key. It is the same
				// sorted vector the table shows, so the selected row numbers index it directly.
				Vector<CImplantLib> v = 	m_TableValuesImp.get(node.getParent().toString() + "|" +  node.toString());
				for (int i = 0; i < selection.length; i++){
					CImplantLib imp = v.get(selection[i]);
					try {
						m_Controller.deleteLibraryImplant(imp);
					} catch (Exception e){
						e.printStackTrace(System.out);
					}
				}
				System.out.println("node " + node.getParent());
				// node needs to be reupdated
				node = m_DynamicTreeImp.locateNode(node.getParent().toString(), node.toString());
				m_DynamicTreeImp.setNodeSelected(node);
				setImplantTableValues(node.getParent().toString() + "|" + node.toString());
			}
		}
	}

	/**
	 * Index 0 is the "any" entry, which leaves only "any" in the product-line combo. Any other
	 * manufacturer fills the combo with that manufacturer's product lines after "any".
	 */
	private void onManuAction(){
		if (m_ManuCombo.getSelectedIndex() != 0){
			String manu = (String)m_ManuCombo.getSelectedItem();
			Vector prodLns = (Vector)m_ProdLnByManufacImp.get(manu);
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
			for (int i = 0; i < prodLns.size(); i++){
				m_ProdLnCombo.addItem(prodLns.get(i));
			}
		}
		else {
			m_ProdLnCombo.removeAllItems();
			m_ProdLnCombo.addItem(ResImg.L_ANY);
		}
	}

	/**
	 * Resets every input to its neutral state. Once its listener is attached, selecting index 0 in
	 * the manufacturer combo fires onManuAction, which already trims the product-line combo to
	 * "any".
	 */
	private void clearValues(){
		m_ManuCombo.setSelectedIndex(0);
		m_ProdLnCombo.setSelectedIndex(0);
		m_MinLengthField.setText("");
		m_MaxLengthField.setText("");
		m_MinDiameterField.setText("");
		m_MaxDiameterField.setText("");

		// Null data empties the search table.
		m_SearchTableModel.setData((Object[][])null);

		m_DynamicTreeImp.collapseAll();
		setImplantTableValues(null);

		// The abutment and crown widgets exist only outside viewer mode.
		if (!m_IsViewer) {
			if (m_AbutmentsEnabled)
				setAbutmentTableValues(null);
			m_ImplantCrownPanel.clearSelection();
			m_SelectedCrown = null;
		}
		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		// The renderer is cleared only after its one-time init has run.
		if (m_RenderingEnabled) {
			if (m_Rendinitdone)
				m_ImplantRenderer.clear();
		}
	}

	/**
	 * A blank limit field counts as unset (-1), and a comma is accepted as decimal separator, so
	 * "3,5" parses as 3.5. The combos decide the scope: one product line, every line of one
	 * manufacturer, or every line of every manufacturer. m_CurrentSearchTable is rebuilt alongside
	 * the rows, and an empty result clears the table and shows a message.
	 */
	private void onSearch(){
		double minLen = -1, maxLen = -1, minDiam = -1, maxDiam = -1;
		// current holds the raw text of the field being parsed, so the error message can quote it.
		String current = null;
		try {
			String minl = m_MinLengthField.getText();
			String maxl = m_MaxLengthField.getText();
			String mind = m_MinDiameterField.getText();
			String maxd = m_MaxDiameterField.getText();

			if (!minl.trim().equals("")){
				current = minl;
				minl = minl.replaceAll(",", ".");
				minLen = Double.valueOf(minl).doubleValue();
			}
			if (!maxl.trim().equals("")){
				current = maxl;
				maxl = maxl.replaceAll(",", ".");
				maxLen = Double.valueOf(maxl).doubleValue();
			}
			if (!mind.trim().equals("")){
				current = mind;
				mind = mind.replaceAll(",", ".");
				minDiam = Double.valueOf(mind).doubleValue();
			}
			if (!maxd.trim().equals("")){
				current = maxd;
				maxd = maxd.replaceAll(",", ".");
				maxDiam = Double.valueOf(maxd).doubleValue();
			}
		} catch (NumberFormatException e){
			JOptionPane.showMessageDialog(m_DialogOwner, ResImg.MSG_INVALID_INPUT + ": " + current + "!", 
					ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
		}

		String manu = null;
		if (m_ManuCombo.getSelectedIndex() != 0)
			manu = (String)m_ManuCombo.getSelectedItem();
		String prodLn = null;
		if (m_ProdLnCombo.getSelectedIndex() != 0)
			prodLn = (String)m_ProdLnCombo.getSelectedItem();
		Vector<Object[]> tableValues = new Vector<Object[]>();

		m_CurrentSearchTable = new Vector<CImplantLib>();
		if (manu != null){
			if (prodLn != null){
				Vector<Object[]> tv = search(manu, prodLn, minLen, maxLen, minDiam, maxDiam);
				tableValues.addAll(tv);
			}
			else {
				Vector prodLns = (Vector)m_ProdLnByManufacImp.get(manu);
				for (int i = 0; i < prodLns.size(); i++){
					Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
					tableValues.addAll(tv);
				}
			}
		}
		else {
			Enumeration e = m_ProdLnByManufacImp.keys();
			while (e.hasMoreElements()){
				manu = (String)e.nextElement();
				Vector prodLns = (Vector)m_ProdLnByManufacImp.get(manu);
				for (int i = 0; i < prodLns.size(); i++){
					Vector<Object[]> tv = search(manu, (String)prodLns.get(i), minLen, maxLen, minDiam, maxDiam);
					tableValues.addAll(tv);
				}
			}
		}

		if (tableValues.size() == 0){
			m_SearchTableModel.setData((Object[][])null);
			JOptionPane.showMessageDialog(m_DialogOwner, "", ResImg.MSG_EMPTY_SEARCH_RESULT, JOptionPane.INFORMATION_MESSAGE);
		}
		else {
			// Each row array from search has six entries matching the search table columns; the
			// allocated inner arrays are replaced by those rows.
			Object[][] o = new Object[tableValues.size()][6];
			for (int i = 0; i < tableValues.size(); i++)
				o[i] = tableValues.get(i);
			m_SearchTableModel.setData(o);
		}
	}

	/**
	 * An implant is kept only if its length and display diameter satisfy every set limit,
	 * inclusive at both ends. For example, with minLen 8 and maxLen 12 an implant of length 12
	 * passes and one of length 13 fails. Matches are also appended to m_CurrentSearchTable, so its
	 * order matches the returned rows.
	 */
	private Vector<Object[]> search(String manufacturer, String productLn,
			double minLen, double maxLen, double minDiam, double maxDiam){
		Vector<Object[]> tableValues = new Vector<Object[]>();
		Vector<CImplantLib> v = m_TableValuesImp.get(manufacturer + "|" + productLn);
		boolean pass = true;

		for (int i = 0; i < v.size(); i++){
			CImplantLib implant = v.get(i);
			double len = implant.getLength();
			double diam = implant.getDisplayDiameter();
			// -1 means the limit is not set
			if (minLen != -1 && len < minLen)
				pass = false;
			if (maxLen != -1 && len > maxLen)
				pass = false;
			if (minDiam != -1 && diam < minDiam)
				pass = false;
			if (maxDiam != -1 && diam > maxDiam)
				pass = false;
			if (pass){
				Object[] value = { // these are all the columns in search table
						implant.getModel(),
						implant.getColor(),
						implant.getLength(),
						implant.getDisplayDiameter(),
						implant.getProductLine(),
						implant.getManufacturer()
				};
				tableValues.add(value);
				m_CurrentSearchTable.add(implant);
			}
			// Resets pass for the next implant, because the checks above only ever set it to
			// false.
			pass = true;
		}
		return tableValues;
	}

	/**
	 * Stores the implant through the controller, makes it current, selects its product-line node
	 * if one exists, and reloads that line's table from m_TableValuesImp. A controller exception
	 * is only printed; the tree and table refresh still runs.
	 */
	public void createNewImplant(CImplantLib implant){
		try {
			m_Controller.addLibraryImplant(implant);
		} catch (Exception e){
			e.printStackTrace(System.out);
		}

		m_CurrentImplantLib = implant;
		String imanu = implant.getManufacturer();
		String iprodLn = implant.getProductLine();

		String pl =imanu + "|" + iprodLn; 
		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
		if (node != null)
			m_DynamicTreeImp.setNodeSelected(node);
		System.out.println("set table values " + pl);
		setImplantTableValues(pl);
	}

	/**
	 * Same refresh as createNewImplant, after asking the controller to update the implant.
	 */
	public void updateImplant(CImplantLib implant){
		try {
			m_Controller.updateLibraryImplant(implant);
		} catch (Exception e){
			e.printStackTrace(System.out);
		}

		m_CurrentImplantLib = implant;
		String imanu = m_CurrentImplantLib.getManufacturer();
		String iprodLn = m_CurrentImplantLib.getProductLine();

		DefaultMutableTreeNode node = m_DynamicTreeImp.locateNode(imanu, iprodLn);
		m_DynamicTreeImp.setNodeSelected(node);
		setImplantTableValues(imanu + "|" + iprodLn);
	}

	/**
	 * setSelectedIndex fires the tab listener only when the index actually changes.
	 */
	public void openCrownTab() {
		m_TabbedPanel.setSelectedIndex(m_CrownTabIndex);
	}
	public void openLibraryTab() {
		m_TabbedPanel.setSelectedIndex(m_ImplantTabIndex);
	}

	public void openAbutmentTab() {
		m_TabbedPanel.setSelectedIndex(m_AbutmentTabIndex);
	}

	/**
	 * Id 3 delivers a new ImplantLibrary: product lines, implants and, outside viewer mode,
	 * crowns; the search combo and implant tree are then rebuilt. Id 5 delivers abutment data when
	 * abutments are enabled. Ids 1, 2 and 4 carry a plan notifier whose current implant, and its
	 * abutment if any, become current. Other ids are ignored.
	 */
	public void modelChangePerformed(ModelChangeEvent event) {
		int id = event.getID();

		if (id == 3){
			ImplantLibrary lib = (ImplantLibrary)event.getSource();
			m_ProdLnByManufacImp = lib.getImplantProdLinesByManufacturer();
			m_TableValuesImp = lib.getImplants();

			if (!m_IsViewer)
				m_ImplantCrownPanel.setCrowns(lib.getCrowns());

			updateManufacturerCombo();
			populateImplantTree();
		}
		else if (id == 5){
			if (m_AbutmentsEnabled) {
				ImplantLibrary lib = (ImplantLibrary)event.getSource();
				m_ProdLnByManufacAbut = lib.getAbutmentProdLinesByManufacturer();
				m_TableValuesAbut = lib.getAbutments();
				populateAbutmentTree();
			}
		}
		else if (id == 2 || 
				id == 4 ||
				id == 1){

			IImplantStateNotifier plan = (IImplantStateNotifier)event.getSource();
			m_CurrentImplant = plan.getCurrentImplant();
			m_CurrentAbutment = null;
			if (m_CurrentImplant != null && m_AbutmentsEnabled) {
				if (m_CurrentImplant.hasAbutment())
					m_CurrentAbutment = m_CurrentImplant.getAbutment();
			}

			adjustMainButtonState();
		}
	}

	/**
	 * Rebuilds the tree with the selection listener detached, so clearing and inserting nodes do
	 * not reload tables. Manufacturers come out of the hashtable in no fixed order and are
	 * insertion-sorted: each goes before the first entry that compares greater, so adding C to [B,
	 * D] stops at D and gives [B, C, D]. Product lines keep their vector order.
	 */
	public void populateImplantTree(){
		m_DynamicTreeImp.tree.removeTreeSelectionListener(m_TreeListenerImp);
		m_DynamicTreeImp.clear();
		m_DynamicTreeImp.tree.expandRow(0);
		m_DynamicTreeImp.tree.setRootVisible(false);
		Vector<String> orderedManus = new Vector<String>();
		Enumeration e = m_ProdLnByManufacImp.keys();
		while (e.hasMoreElements()){
			String manu = (String)e.nextElement();
			if (orderedManus.isEmpty()){
				orderedManus.add(manu);
			}
			else {
				int index = 0;
				for (String m: orderedManus){
					if (m.compareTo(manu) > 0){
						break;
					}
					index++;
				}
				orderedManus.add(index, manu);
			}
		}
		for (String omanu: orderedManus) {
			DefaultMutableTreeNode node = m_DynamicTreeImp.addObject(omanu);
			Vector<String> prodLns = m_ProdLnByManufacImp.get(omanu);
			for (int i = 0; i < prodLns.size(); i++){
				String prodLn = prodLns.get(i);
				m_DynamicTreeImp.addObject(node, prodLn);
			}
		}
		m_DynamicTreeImp.tree.addTreeSelectionListener(m_TreeListenerImp);
	}

	/**
	 * Same ordering and listener handling as populateImplantTree, applied to the abutment tree and
	 * m_ProdLnByManufacAbut.
	 */
	public void populateAbutmentTree(){
		m_DynamicTreeAbut.tree.removeTreeSelectionListener(m_TreeListenerAbut);
		m_DynamicTreeAbut.clear();
		m_DynamicTreeAbut.tree.expandRow(0);
		m_DynamicTreeAbut.tree.setRootVisible(false);
		Vector<String> orderedManus = new Vector<String>();
		Enumeration e = m_ProdLnByManufacAbut.keys();
		while (e.hasMoreElements()){
			String manu = (String)e.nextElement();
			if (orderedManus.isEmpty()){
				orderedManus.add(manu);
			}
			else {
				int index = 0;
				for (String m: orderedManus){
					if (m.compareTo(manu) > 0){
						break;
					}
					index++;
				}
				orderedManus.add(index, manu);
			}
		}
		for (String omanu: orderedManus) {
			DefaultMutableTreeNode node = m_DynamicTreeAbut.addObject(omanu);
			Vector<String> prodLns = m_ProdLnByManufacAbut.get(omanu);
			for (int i = 0; i < prodLns.size(); i++){
				String prodLn = prodLns.get(i);
				m_DynamicTreeAbut.addObject(node, prodLn);
			}
		}
		m_DynamicTreeAbut.tree.addTreeSelectionListener(m_TreeListenerAbut);
	}

	/**
	 * Null clears the table and forgets the row vector. Otherwise the vector for the key is sorted
	 * in place, so the shared library vector itself is reordered and row indices stay valid for
	 * later lookups. It is then converted into model, color, length and display diameter columns.
	 * An unknown key empties the table, and exceptions are printed.
	 */
	public void setImplantTableValues(String manuproduct){
		if (manuproduct == null){
			m_ImplantTableModel.setData((Object[][])null);
			m_CurrentImplantTable = null;
		}
		else {
			try {
				m_CurrentImplantTable = m_TableValuesImp.get(manuproduct);
				if (m_CurrentImplantTable != null)
				Collections.sort(m_CurrentImplantTable, new Comparator<CImplantLib>() {
					// sort by occlusal diameter, then by length
					public int compare(CImplantLib o1, CImplantLib o2) {
						// For example, (diameter 4.0, length 10), (3.5, 12) and (4.0, 8) sort to
						// (3.5, 12), (4.0, 8), (4.0, 10).
						double d1 = o1.getOcclusalDiameter();
						double d2 = o2.getOcclusalDiameter();
						if(d1 == d2){
							double l1 = o1.getLength();
							double l2 = o2.getLength();
							if(l1 < l2) return -1;
							if(l1 > l2) return 1;
							return 0;
						}
						if (d1 < d2) return -1;
						return 1;
					}
				}
				);
				if (m_CurrentImplantTable != null) {
					Object[][] tableData = new Object[m_CurrentImplantTable.size()][4];
					for (int i = 0; i < m_CurrentImplantTable.size(); i++){
						CImplantLib implant = m_CurrentImplantTable.get(i);
						tableData[i][0] = implant.getModel();
						tableData[i][1] = implant.getColor();
						tableData[i][2] = new Double(implant.getLength());
						tableData[i][3] = new Double(implant.getDisplayDiameter());
					}
					m_ImplantTableModel.setData(tableData);
				}
				else
					m_ImplantTableModel.setData((Object[][])null);
			}
			catch (Exception e){
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Works like setImplantTableValues for abutments but does not sort, so rows keep the library
	 * vector's order. The columns are model, color, collar length, extension length, platform
	 * diameter and extension angle.
	 */
	public void setAbutmentTableValues(String manuproduct){
		if (manuproduct == null){
			m_AbutmentTableModel.setData((Object[][])null);
			m_CurrentAbutmentTable = null;
		}
		else {
			try {
				m_CurrentAbutmentTable = m_TableValuesAbut.get(manuproduct);
				if (m_CurrentAbutmentTable != null) {
					Object[][] tableData = new Object[m_CurrentAbutmentTable.size()][6];
					for (int i = 0; i < m_CurrentAbutmentTable.size(); i++){
						CAbutmentLib abutment = m_CurrentAbutmentTable.get(i);
						tableData[i][0] = abutment.getModel();
						tableData[i][1] = abutment.getColor();
						tableData[i][2] = new Double(abutment.getCollarLength());
						tableData[i][3] = new Double(abutment.getExtensionLength());
						tableData[i][4] = new Double(abutment.getPlatformDiameter());
						tableData[i][5] = new Double(abutment.getExtensionAngle());
					}
					m_AbutmentTableModel.setData(tableData);
				}
				else
					m_AbutmentTableModel.setData((Object[][])null);
			}
			catch (Exception e){
				e.printStackTrace(System.out);
			}
		}
	}

	/**
	 * Replace acts only when the plan has a current implant. It matches that implant to the
	 * selected library implant and to the selected crown, whichever are set, then closes.
	 */
	@Override
	protected void onOK(){
		// replace the current implant with the selected library implant or crown
		if (m_CurrentImplant != null) {
			if (m_CurrentImplantLib!=null)
				m_Controller.matchCurrentImplant(m_CurrentImplantLib);
			if (m_SelectedCrown!=null) {
				m_Controller.matchCurrentImplant(m_SelectedCrown);
			}
		}
		close();
	}

	@Override
	protected int getHelpCode(){
		return 0x23B;
	}

	@Override
	protected void onCancel(){
		close();
	}

	/**
	 * Releases the opening toggle button, resets all inputs and selections, then disposes the
	 * dialog.
	 */
	private void close(){
		if (m_Source != null)
			m_Source.setSelected(false);
		clearValues();
		dispose();
	}

	/**
	 * The button passed here is deselected when the dialog closes.
	 */
	public void setSource(JToggleButton button){
		m_Source = button;
	}

	/**
	 * Before showing, it jumps to the crown tab if the plan's current implant is a crown,
	 * otherwise to the implant tab with that implant selected. It then initialises the renderer
	 * once, attaches it to the implant preview if not yet attached, and sets the buttons. The same
	 * steps also run for setVisible(false).
	 */
	@Override
	public void setVisible(boolean flag){
		if (m_CurrentImplant != null){
			if (m_CurrentImplant.isCrown()){
				openCrownTab();
			}
			else {
				openCurrentImplantLib();
				openLibraryTab();
			}
		}

		if (m_RenderingEnabled) {
			if (!m_Rendinitdone) {
				m_ImplantRenderer.init(m_Lib2D);
				m_Rendinitdone = true;
			}
		}
		
		if (m_RenderingEnabled) { 
			int index = m_TabbedPanel.getSelectedIndex();
			if (index == m_ImplantTabIndex) {
				if (!m_RendererSet) {
					try {
						m_RendBaseImp.add(m_ImplantRenderer);
					} catch (Throwable ex) {
						ex.printStackTrace(System.out);
					}
				}
			}
		}
		
		adjustMainButtonState();
		
		super.setVisible(flag);
	}

	/**
	 * Both main buttons start disabled and are re-enabled only when the selected tab's rules hold.
	 * On the abutment tab, Replace is hidden and Add becomes Attach. On the crown tab, Add needs a
	 * selected crown. On the implant and search tabs, Add needs a selected library implant. Tabs
	 * absent in viewer mode never match, because their index fields are -1.
	 */
	private void adjustMainButtonState() {
		int index = m_TabbedPanel.getSelectedIndex();

		m_ButtonAdd.setEnabled(false);
		m_ButtonOK.setEnabled(false);
		if (index != m_ImplantTabIndex && index != m_SearchTabIndex) {
			if (index == m_AbutmentTabIndex) {
				m_ButtonOK.setVisible(false);
				m_ButtonAdd.setText(ResImg.L_ATTACH);
				if (m_CurrentAbutmentLib == null || m_CurrentImplant == null || m_CurrentImplant.isSurfaceScan() || m_CurrentImplant.isCrown()) // nothing to attach, or target is a surface scan or crown
					return;
				m_ButtonAdd.setEnabled(true);
			} else if (index == m_CrownTabIndex) { // crown
				m_ButtonOK.setVisible(true);
				m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
				if (m_SelectedCrown!=null) {
					m_ButtonAdd.setEnabled(true); // user can always add a selected crown
					if (m_CurrentImplant != null && m_CurrentImplant.isCrown()) { // but can only replace a crown
						m_ButtonOK.setEnabled(true);
					}
				}
			}
		}
		else { // implant and search tabs
			m_ButtonOK.setVisible(true);
			m_ButtonAdd.setText(ResImg.L_ADD_TO_PLAN);
			if(m_CurrentImplantLib != null){
				m_ButtonAdd.setEnabled(true); // a selected implant can always be added
				if (m_CurrentImplant != null && !m_CurrentImplant.isSurfaceScan() && !m_CurrentImplant.isCrown()) { // but can only replace a regular implant
					m_ButtonOK.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Standalone launch with a null controller and rendering off, so the constructor never touches
	 * the controller. Only the dialog's content pane is shown, inside a plain frame that exits on
	 * close.
	 */
	private static void createAndShowGUI() {
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		ImplantLibraryDlg implantLib = new ImplantLibraryDlg(frame, null, 
				true, false, true, false);
		frame.getContentPane().add(implantLib.getSplitPane());
		frame.pack();
		frame.setVisible(true);
		
	}
	
	/**
	 * Builds the window on the Swing event thread through invokeLater.
	 */
	public static void main(String args[]) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				createAndShowGUI();
			}
		});
	}
}
