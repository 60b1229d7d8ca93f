/*
 * Mirrors the tree-table's row selection into the mouth model's selection on each left click, and
 * lets a repeat click on the single already-selected row clear it. The work is deferred with
 * invokeLater, so the tree's selection is read after the current event has been handled. lastClick
 * carries the selected row from one click to the next.
 */
package sytavio.txplan;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.LinkedList;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import sytavio.model.Mouth;
import sytavio.notes.PlainSelection;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;

public class ModelSelectionUpdater implements MouseListener, MouseMotionListener {
    LinkedList<Node> selection;
    TreeTableCellRenderer tree;
    Mouth model;
    /**
     * The lowest selected row after the previous click, or -1 when nothing was selected.
     */
    int lastClick = -1;
    
    public ModelSelectionUpdater(TreeTableCellRenderer treet, Mouth mouth) {
        tree = treet;
        model = mouth;
    }

    public void mouseMoved(MouseEvent me) {
        
    }

    public void mouseDragged(MouseEvent e) {
        
    }

    public void mouseClicked(final MouseEvent mouseEvent) {
        if (!SwingUtilities.isLeftMouseButton(mouseEvent)) return;
        final MouseEvent me = mouseEvent;
        SwingUtilities.invokeLater( new Runnable() {
            public void run() {
                PlainSelection ps = new PlainSelection();
                TreePath[] paths = tree.getSelectionPaths();
                selection = new LinkedList<Node>(); 
                if (paths != null) {
                    for(TreePath path : paths) {
                        Object o = path.getLastPathComponent();
                        // A Group row adds the selections of all its problem nodes' notes, empty
                        // ones included, but is not recorded in selection, so clicking a selected
                        // Group never toggles it off.
                        if(o instanceof Group) {
                            Group g = (Group)o;
                            for(Node n : g.m_Problems) {
                                if(n.getNote() != null)
                                    ps.add(n.getNote().getSelection());
                            }
                        } else if(o instanceof Node) {
                            Node n = (Node)o;
            
                            // A Node row adds its note's selection only when that selection is
                            // non-empty.
                            if(n.getNote() != null && !n.getNote().getSelection().isEmpty())
                                ps.add(n.getNote().getSelection());
            
                            selection.add((Node)o);
                        }
                    }
                }
                boolean modelset = false;
                TreePath p = tree.getPathForLocation(me.getX(), me.getY());
                /*
                 * If one is already selected and referring row is clicked, toggle selection.
                 */
                if(p != null && paths != null &&paths.length == 1) {
                    Object o = p.getLastPathComponent();
                    
                    boolean self = false;
                    for(Node s : selection) {
                        if(s == o) {
                            self = true;
                            break;
                        }
                    }
                    if(self) {
                        int curClick = tree.getMinSelectionRow();
                            
                        // Clears only when the same row was also the previous click and the model
                        // already shows exactly this selection, compared as strings. A first click
                        // on a row therefore always sets it, and a repeat click on an unchanged
                        // selection clears it.
                        if (curClick == lastClick && !ps.isEmpty()
                            && model.getSelection().getPlainSelection()
                                .asString().equals(ps.asString())) {
                            tree.setSelectionRow(-1);
                            model.setSelection(new PlainSelection());
                            modelset = true;
                        }
                    }
                }
                // In every other case, the model selection is replaced with the collected one,
                // which may be empty.
                if(! modelset)
                    model.setSelection(ps);
                if (paths == null)
                    lastClick = -1;
                else
                    lastClick = tree.getMinSelectionRow();
            }
        } );
    }

    public void mouseEntered(MouseEvent e) {
        
    }

    public void mouseExited(MouseEvent e) {
        
    }

    public void mousePressed(MouseEvent e) {
        
    }

    public void mouseReleased(MouseEvent e) {
        
    }
}
