/*
 * Searches the clinical-content tree for a case-insensitive substring and shows each hit as a path
 * in an undecorated, modeless popup below the given component. setSearchString resets the result
 * model and hit count. findChild then walks descriptors and menu items depth-first, building a
 * ';'-joined path of labels, and addNode merges each matching path into the result tree so that
 * shared prefixes appear once. The close button only hides the dialog, so the same instance can
 * take a new search.
 */
package sytavio.ui;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.Descriptor;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.TabDesc;
import sytavio.menueditor.UIRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;

import cyrerex.LAFConstants;

import ralradex.tools.StrTools;

public class ContentSearchDialog extends JDialog {

    RootDesc m_CC;
    UIRoot m_UIRoot;
    JButton m_CloseButton;
    JTree m_ResultTree;
    JScrollPane m_ResultContainer;

    class MyTreeModel extends DefaultTreeModel {

        public MyTreeModel(TreeNode root) {
            super(root);
        }
    }

    MyTreeModel m_Model;
    DefaultMutableTreeNode m_Root;
    JLabel titleLabel;
    int m_HitCount;

    /**
     * parent must be showing on screen, because its screen location and size are read to place the
     * dialog below it.
     */
    public ContentSearchDialog(RootDesc cc, Mouth model, JComponent parent) {
        super(SwingUtilities.getWindowAncestor(parent), "Search Clinical Content", Dialog.ModalityType.MODELESS);

        m_CC = cc;

        setUndecorated(true);

        AbstractAction closeAction
                = new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        setVisible(false);
                    }
                };

        setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        JPanel title = new JPanel();
        title.setLayout(new BoxLayout(title, BoxLayout.X_AXIS));
        title.setBackground(LAFConstants.TAB_BLUE);
        titleLabel = new JLabel("Search Clinical Content");
        m_CloseButton = new JButton(closeAction);
        m_CloseButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
        m_CloseButton.setIcon(ResImg.loadIcon("i_image_close_16.png"));
        m_CloseButton.setBackground(LAFConstants.TAB_BLUE);
        title.add(titleLabel);
        title.add(Box.createHorizontalGlue());
        title.add(m_CloseButton);
        getRootPane().setBorder(BorderFactory.createLineBorder(LAFConstants.BORDER_LINE_COLOR));

        m_UIRoot = cc.getUIRoot();

        UITools.centerOnComponent(parent, this);

        Point pp = parent.getLocationOnScreen();
        Dimension pd = parent.getSize();
        m_ResultTree = new JTree();
        m_ResultContainer = new JScrollPane(m_ResultTree);
        add(title);
        add(m_ResultContainer);

        pack();
        // Place the dialog directly below the parent component.
        setBounds(pp.x, pp.y + pd.height, pd.width, 300);
    }

    /**
     * A fresh root and model are built on each call, so earlier results are discarded; the search
     * text is lowercased once and compared with lowercased labels.
     */
    public void setSearchString(String search) {
        m_Root = new DefaultMutableTreeNode();
        m_Model = new MyTreeModel(m_Root);

        m_HitCount = 0;

        findChild(m_UIRoot, search.toLowerCase(), "");

        titleLabel.setText("Search Clinical Content (" + m_HitCount + " results)");

        m_ResultTree.setModel(m_Model);
        m_ResultTree.setRootVisible(false);
        m_ResultTree.setShowsRootHandles(true);
        // Expands from the last top-level row upward: expanding a row inserts its children below
        // it, so going bottom-up keeps rows 0 to j-1 on the top-level results. With three results,
        // expanding row 0 first would push the second result down, and row 1 would then be a child
        // of the first.
        int j = m_Root.getChildCount();
        for (int i = j - 1; i >= 0; i--) {
            m_ResultTree.expandRow(i);
        }
    }

    /**
     * path carries the labels of labelled ancestors, each followed by ';'. A hidden descriptor
     * cuts off its whole subtree, while a hidden menu item is only skipped itself and its children
     * are still searched.
     */
    private void findChild(DragableNode c, String search, String path) {

        if (c instanceof Descriptor) {
            Descriptor d = (Descriptor) c;

            if (d.m_Hidden) {
                return;
            }

            // Only tabs, buttons and popups, never the UIRoot, add a label to the path and can
            // match; other descriptors pass through without extending it.
            if ((c instanceof TabDesc
                    || c instanceof ButtonDesc
                    || c instanceof PopupDesc)
                    && !(c instanceof UIRoot)) {
                String text = StrTools.stripTags(c.getNodeText());
                path += text + ";";

                if (text.toLowerCase().indexOf(search) >= 0) {
                    m_HitCount++;
                    addNode(path, m_Root);
                }
            }

            if (c instanceof ButtonDesc) {
                ButtonDesc bd = (ButtonDesc) c;
                // A button with a positive menu ID searches the linked menu item from m_CC instead
                // of its own children; an ID with no menu item ends that branch.
                if (bd.getMenuID() > 0) {
                    DentalMenuItem dmi = m_CC.getMenu(bd.getMenuID());
                    if (dmi != null) {
                        findChild(dmi, search, path);
                    }
                } else {
                    for (DragableNode n : d.m_Children) {
                        findChild(n, search, path);
                    }
                }
            } else {
                for (DragableNode n : d.m_Children) {
                    findChild(n, search, path);
                }
            }
        }

        if (c instanceof DentalMenuItem) {
            DentalMenuItem d = (DentalMenuItem) c;

            if (!d.isHidden()) {
                String text = StrTools.stripTags(d.getDescription());
                path += text + ";";

                // Example: tab "Exam", button "Caries" and menu item "Deep" searched for "e" match
                // at each level, giving paths "Exam;", "Exam;Caries;" and "Exam;Caries;Deep;", a
                // hit count of three and one chain of three nodes.
                if (text.toLowerCase().indexOf(search) >= 0) {
                    m_HitCount++;
                    addNode(path, m_Root);
                }
            }

            for (DentalMenuItem n : d.m_Children) {
                findChild(n, search, path);
            }
        }
    }

    // Adds a ';'-separated path to the result tree, reusing existing nodes.
    private void addNode(String node, TreeNode cur) {
        // split drops trailing empty strings, so "Exam;Caries;" gives ["Exam", "Caries"] and cnod
        // "Exam"; an empty remainder yields no cnod and ends the recursion.
        String nodes[] = node.split(";");
        String cnod = null;

        if (nodes.length > 0 && nodes[0].length() > 0) {
            cnod = nodes[0];
        } else if (node.length() > 0) {
            cnod = node;
        }

        if (cnod != null && cnod.length() > 0) {
            int j = cur.getChildCount();
            boolean found = false;

            // Every existing child with text equal to cnod receives the rest of the path, here
            // "Caries;".
            for (int i = 0; i < j; i++) {
                TreeNode tn = cur.getChildAt(i);
                if (tn.toString().equals(cnod)) {
                    try {
                        addNode(node.substring(cnod.length() + 1, node.length()), tn);
                    } catch (Exception e) {
                        e.printStackTrace(System.out);
                    }
                    found = true;
                }
            }

            if (!found) {
                TreeNode tn = new DefaultMutableTreeNode(cnod);
                // Inserting through the model at the end of the children notifies the JTree, so
                // the node appears without a reload.
                m_Model.insertNodeInto((DefaultMutableTreeNode) tn, (DefaultMutableTreeNode) cur, j);
                // Paths from findChild end in ';', so the substring past cnod and its separator
                // stays in range; any exception is printed to standard output and the rest of that
                // path is not added.
                try {
                    addNode(node.substring(cnod.length() + 1, node.length()), tn);
                } catch (Exception e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }
}
