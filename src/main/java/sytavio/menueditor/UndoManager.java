/*
 * Keeps two stacks of Undoable actions, newest first, and drives the Undo and Redo menu items from
 * them. doIt clears the redo stack, pushes the action onto the undo stack and runs it. The menu
 * handlers move the head of one stack onto the other and then call unDo or reDo. The menu text and
 * enabled state are refreshed before each action runs.
 */
package sytavio.menueditor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.JMenuItem;

public class UndoManager 
{
    /**
     * Head is the most recent action; the undo item moves it to m_Redoables.
     */
    private LinkedList m_Undoables = new LinkedList();
    private LinkedList m_Redoables = new LinkedList();
    
    private JMenuItem m_UndoMenuItem;
    private JMenuItem m_RedoMenuItem;
    
    public UndoManager(JMenuItem undoitem, JMenuItem redoItem)
    {
        m_UndoMenuItem = undoitem;
        m_UndoMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doUndo();
            }
        });
        
        m_RedoMenuItem = redoItem;
        m_RedoMenuItem.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                doRedo();
            }
        });
        
        // Both lists start empty, so both items start disabled and show only "Undo" and "Redo".
        updateMenuItems();
    }
    
    private void doRedo()
    {
        // The item is disabled when this list is empty, so the handler is only reachable with a
        // non-empty list.
        Undoable doable = (Undoable)m_Redoables.removeFirst();
        m_Undoables.addFirst(doable);
        updateMenuItems();
        doable.reDo();
    }
    
    private void doUndo()
    {
        Undoable doable = (Undoable)m_Undoables.removeFirst();
        m_Redoables.addFirst(doable);
        updateMenuItems();
        doable.unDo();        
    }
    
    private void updateMenuItem(String text, LinkedList doables, JMenuItem menuItem)
    {
        // An empty list disables the item; otherwise the head's name is appended, e.g. an action
        // named "Delete" gives "Undo Delete".
        if(doables.isEmpty())
        {
            menuItem.setEnabled(false);
            menuItem.setText(text);
        }
        else
        {
            menuItem.setEnabled(true);
            menuItem.setText(text + " " + ((Undoable)doables.getFirst()).getName());
        }
    }
    
    private void updateMenuItems()
    {
        updateMenuItem("Undo", m_Undoables, m_UndoMenuItem);
        updateMenuItem("Redo", m_Redoables, m_RedoMenuItem);
    }
    
    public void doIt(Undoable doer)
    {
        // A new action discards the redo history, so only undone actions newer than the last new
        // action can be redone.
        m_Redoables.clear();
        m_Undoables.addFirst(doer);
        updateMenuItems(); 
        doer.doIt();
    }
}
