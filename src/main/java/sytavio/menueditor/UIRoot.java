/*
 * The root node of the menu tree: a TabDesc named "User Interface" that is stored under its own
 * XML name and, unlike TabDesc, answers cannotBeDeleted with a message instead of null.
 */
package sytavio.menueditor;

import java.io.Serializable;

/**
 *  The root of the menu tree
 */

public class UIRoot extends TabDesc implements Serializable, XMLInterface 
{
    private static final String XML_NAME = "ui-root";
    
    /**
     * Appends the tab as a child through the inherited add.
     */
    public void oldRegisterTab(TabDesc tab)
    {
        super.add(tab);                                                                                                                                                  
    }
    
    public UIRoot()
    {
        super("User Interface");
    }
    
    public String cannotBeDeleted(DragableTree tree, DragableNode parent)
    {
        return "User Interface Root cannot be deleted";
    }    
}
