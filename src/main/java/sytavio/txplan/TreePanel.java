/*
 * Builds a panel with a title bar above a scrolling tree or tree table, and attaches a right-click
 * menu for editing per-node free-text notes and consultations. The constructor does all the work.
 * It resolves the tree component into m_Tree, and into m_TreeTable when one is given. It builds
 * three popup actions that act on each selected Node, and a tree selection listener enables or
 * disables their menu items. It then lays out the title, the action buttons and the scroll pane.
 * Each edit updates the Node, then fires a change event through the tree's BaseTreeModel so views
 * redraw the row.
 */
package sytavio.txplan;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import sytavio.auxs.AuxStuff;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.ui.CaseHistoryPanel;

import cyrerex.LAFConstants;

// -------------------------------------------------------------------------
/**
 *  General purpose tree panel that combines a tree inside a scrolling
 *  area with a titlebar on top.
 */
public class TreePanel extends JPanel
{
    //~ Instance/static variables .............................................

	@SuppressWarnings("unused")
	private boolean m_FirstTime = true;
    /**
     * Width of the rigid gap placed after each non-null action button, except a button at the last
     * index of the actions array.
     */
    private final Dimension d    = new Dimension(2, 0);
    /**
     * Wider gap put in place of a null entry in the actions array, so a null entry acts as a
     * separator between button groups.
     */
    private final Dimension dSep = new Dimension(14, 0);
    private JScrollPane m_ScrollPane;
    /**
     * The tree the popup actions and the selection listener read the selection and the model from;
     * it is the argument itself or the tree taken from the tree table.
     */
    private TreeTableCellRenderer m_Tree;
    /**
     * Set only when the argument is a JTreeTable; it is used to attach the popup listener to the
     * table as well.
     */
    private JTreeTable        m_TreeTable;
    private JPanel            m_ButtonPanel;


    //~ Constructors ..........................................................

    // ----------------------------------------------------------
    /**
     * Creates a new TreePanel object.
     */
    public TreePanel(final JComponent tree, final String title, final Action[] actions)
    {
        // The argument must be one of these two types, because m_Tree is dereferenced below
        // without a null check. A JTreeTable supplies its tree through getTree.
        if (tree instanceof TreeTableCellRenderer)
        {
            m_Tree = (TreeTableCellRenderer)tree;
        }

        if (tree instanceof JTreeTable)
        {
            m_TreeTable = (JTreeTable)tree;
            m_Tree = m_TreeTable.getTree();
        }

        // Registering with the shared tooltip manager lets the tree's tooltip text be shown.
        ToolTipManager.sharedInstance().registerComponent(tree);

        // Add a popup for entering free-text notes
        final JPopupMenu contextmenu = new JPopupMenu();

        // create an entry for the popup-menu
        AbstractAction addnote = new AbstractAction("Enter A Free Text Note")
        {
            public void actionPerformed(ActionEvent e)
            {
                // Acts on every selected path, so with several Nodes selected the dialog opens
                // once per Node, in selection order.
                TreePath[] paths = m_Tree.getSelectionModel()
                    .getSelectionPaths();
                if ((paths != null) && (paths.length > 0))
                {
                    for (TreePath tp : paths)
                    {
                        Object o = tp.getLastPathComponent();
                        if (o instanceof Node)
                        {
                            Node n = (Node)o;

                            System.out.println("Adding new text note");
                            String[] vals = null;
                            // The dialog is pre-filled with the existing note, so this action
                            // serves both entering and editing; a node with no note shows an empty
                            // field.
                            String inputs = new String();
                            if (n.m_NoteText != null)
                            {
                                inputs = n.m_NoteText;
                            }
                            // With a null choice array the dialog shows a free text field and
                            // returns its String, or null when cancelled, which leaves the note
                            // unchanged.
                            Object input = JOptionPane.showInputDialog(
                                TreePanel.this,
                                null,
                                "Edit Item Note",
                                JOptionPane.QUESTION_MESSAGE,
                                null,
                                vals,
                                inputs);

                            if ((input != null) && (input instanceof String))
                            {
                                n.m_NoteText = (String)input;
                                // Notifying the node alone is not enough: the model must also fire
                                // treeNodesChanged with an event built from the node's path so the
                                // tree and the table repaint the row. The cast requires the tree's
                                // model to be a BaseTreeModel.
                                n.fireNodeChanged();

                                BaseTreeModel btm = (BaseTreeModel)m_Tree
                                    .getModel();
                                TreeModelEvent event = btm.createEvent(n);
                                btm.fireTreeNodesChanged(event);
                            }
                        }
                    }
                }
            }
            ;
        };

        JMenuItem addnoteitem = new JMenuItem(addnote);
        addnoteitem.setEnabled(false);
        contextmenu.add(addnoteitem);

        // create an entry for the popup-menu
        AbstractAction clearnote = new AbstractAction("Clear Free Text Note")
        {
            public void actionPerformed(ActionEvent e)
            {
                TreePath[] paths = m_Tree.getSelectionModel()
                    .getSelectionPaths();
                if (paths != null && paths.length > 0)
                {
                    for (TreePath tp : paths)
                    {
                        Object o = tp.getLastPathComponent();
                        if (o instanceof Node)
                        {
                            Node n = (Node)o;

                            // Clears without asking for confirmation; null rather than empty text
                            // is what the selection listener checks to treat the node as having no
                            // note.
                            n.m_NoteText = null;
                            n.fireNodeChanged();

                            BaseTreeModel btm = (BaseTreeModel)m_Tree.getModel();
                            TreeModelEvent event = btm.createEvent(n);
                            btm.fireTreeNodesChanged(event);
                        }
                    }
                }
            }
            ;
        };

        JMenuItem clearnoteitem = new JMenuItem(clearnote);
        clearnoteitem.setEnabled(false);
        contextmenu.add(clearnoteitem);

        AbstractAction addconsult = new AbstractAction(
            "Enter A Consultation")
        {
            public void actionPerformed(ActionEvent e)
            {
                TreePath[] paths = m_Tree.getSelectionModel()
                    .getSelectionPaths();
                if (paths != null && paths.length > 0)
                {
                    for (TreePath tp : paths)
                    {
                        Object o = tp.getLastPathComponent();
                        if (o instanceof Node)
                        {
                            final Node n = (Node)o;

                            // Zero means no note reference. A node with a note uses its note ID,
                            // replaced by the mapped value when ParseOralStatus.m_NoteIDMap has an
                            // entry for it; for example, ID 12 mapped to 40 passes 40 to
                            // addConsult.
                            int noteref = 0;
                            if (n.getNote() != null)
                            {
                                noteref = n.getNote().getNoteID();

                                Integer mapref = ParseOralStatus.m_NoteIDMap.get(noteref);
                                if (mapref != null)
                                {
                                    noteref = mapref.intValue();
                                }
                            }

                            CaseHistoryPanel.addConsult(
                                    noteref,
                                TreePanel.this,
                                false);

                            // The copy-back runs only when a note reference exists. invokeLater
                            // defers it until events already queued on the event-dispatch thread
                            // have run. It then copies the consult text of the first NonProblem
                            // whose note ID equals this node's unmapped note ID.
                            if (noteref != 0)
                            {
                                SwingUtilities.invokeLater(
                                    new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            for (NonProblem pr : TreatmentPlanPanel.m_DataModel.m_NonProblems)
                                            {
                                                if ((pr.getNote() != null)
                                                    && (pr.getNote()
                                                        .getNote().getNoteID() == n.getNote()
                                                    .getNoteID()))
                                                {
                                                    String input = pr.getConsultText();
                                                    if (input == null)
                                                    {
                                                        // A matching entry that has no consult text is
                                                        // skipped, and the search goes on to later entries.
                                                        continue;
                                                    }

                                                    n.m_ConsultText = new String(input);
                                                    n.fireNodeChanged();

                                                    BaseTreeModel btm = (BaseTreeModel)m_Tree.getModel();
                                                    TreeModelEvent event = btm.createEvent(n);
                                                    btm.fireTreeNodesChanged(event);

                                                    break;
                                                }
                                            }
                                        }
                                    });
                            }
                        }
                    }
                }
            }
            ;
        };

        JMenuItem addconsultitem = new JMenuItem(addconsult);
        addconsultitem.setEnabled(false);
        contextmenu.add(addconsultitem);

        // Some platforms report the popup trigger on press and others on release, so both events
        // are checked.
        MouseAdapter popupAdapter = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            public void mouseReleased(MouseEvent e)
            {
                maybeShowPopup(e);
            }

            private void maybeShowPopup(MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    contextmenu.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        };

        // Listening on the panel, the tree and the table lets a right-click on any of them open
        // the same menu at the click point.
        addMouseListener(popupAdapter);
        m_Tree.addMouseListener(popupAdapter);
        if (m_TreeTable != null)
        {
            m_TreeTable.addMouseListener(popupAdapter);
        }

        m_Tree.getSelectionModel().addTreeSelectionListener(
            new TreeSelectionListener()
            {
                public void valueChanged(TreeSelectionEvent e)
                {
                    // The menu state comes from the first selected Node found, after which the
                    // method returns; if no selected path ends in a Node, all three items are
                    // disabled. The clear item is enabled here only when that node's note has
                    // non-blank text, and in that case the add item's label switches to editing.
                    TreePath[] paths = m_Tree.getSelectionPaths();
                    if (paths != null && paths.length > 0)
                    {
                        for (TreePath path : paths)
                        {
                            Object o = path.getLastPathComponent();
                            if (o instanceof Node)
                            {
                                addnoteitem.setEnabled(true);
                                if (((Node)o).m_NoteText != null
                                    && ((Node)o).m_NoteText.trim().length() > 0)
                                {
                                    clearnoteitem.setEnabled(true);
                                    addnoteitem.setText("Edit Free Text Note");
                                }
                                else
                                {
                                    addnoteitem
                                    .setText("Enter A Free Text Note");
                                }
                                addconsultitem.setEnabled(true);
                                return;
                            }
                        }
                    }

                    addnoteitem.setEnabled(false);
                    clearnoteitem.setEnabled(false);
                    addconsultitem.setEnabled(false);
                }
            });

        setAlignmentY(JComponent.TOP_ALIGNMENT);
        setAlignmentX(JComponent.LEFT_ALIGNMENT);
        // Stacks the title bar above the tree area.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel top    = AuxStuff.createHorizontalBox();
        // The title bar doubles as the button panel that getButtonPanel hands out.
        m_ButtonPanel             = top;
        top.setBackground(LAFConstants.TAB_BLUE);

        JPanel bottom = AuxStuff.createHorizontalBox();

        add(top);
        add(bottom);

        JLabel llb = new JLabel("  " + title);
        top.add(llb);
        // A 500 pixel preferred width lets the title claim room ahead of the glue, and the two
        // leading spaces pad it off the left edge.
        llb.setPreferredSize(new Dimension(500, llb.getPreferredSize().height));

        // The bar's height comes from a sample button's preferred height, so the bar fits its
        // action buttons exactly.
        int h = new JButton("X").getPreferredSize().height;
        top.setMinimumSize(new Dimension(0, h));
        top.setPreferredSize(new Dimension(0, h));

        // The glue pushes the action buttons to the right end of the bar.
        top.add(Box.createHorizontalGlue());

        // Now add the action buttons:
        if (actions != null)
        {
            JButton[] buttons = new JButton[actions.length];

            // Example: actions {A, null, B} yield button A, a 2 pixel gap, a 14 pixel separator,
            // then button B; no gap follows the button at the last index.
            for (int i = 0; i < actions.length; i++)
            {
                if (actions[i] != null)
                {
                    buttons[i] = new JButton(actions[i]);
                    top.add(buttons[i]);
                    buttons[i].setAlignmentX(JComponent.LEFT_ALIGNMENT);
                    // Storing the button in the action under the key "button" lets code that holds
                    // only the action reach its button.
                    actions[i].putValue("button", buttons[i]);
                    if (i < buttons.length - 1)
                    {
                        top.add(Box.createRigidArea(d));
                    }
                }
                else
                {
                    buttons[i] = null;
                    top.add(Box.createRigidArea(dSep));
                }
            }
        }

        // A large maximum width with the preferred height lets BoxLayout stretch the bar across
        // the panel without growing it vertically.
        Dimension ms = top.getPreferredSize();
        top.setMaximumSize(new Dimension(10000, ms.height));

        // Now add the tree:
        m_ScrollPane = new JScrollPane(tree);

        bottom.add(m_ScrollPane);
    }

    public JScrollPane getScrollPane()
    {
        return m_ScrollPane;
    }

    public JPanel getButtonPanel()
    {
        return m_ButtonPanel;
    }
}
