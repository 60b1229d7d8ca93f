/*
 * Base tree node for the medical history drag tree, holding a display name and an ordered list of
 * child nodes. By default it cannot be selected, paints nothing, has no icon and refuses inserts.
 * Subclasses such as MedicalHistoryItem override these methods. Visibility rolls up the tree: a
 * group is always visible when any descendant is.
 */
package sytavio.medicalhistory;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.menueditor.Descriptor;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;

public class MedicalHistoryNode implements DragableNode
{
  private String                  m_Name;
  /**
   * Protected so that subclasses can reach it; createClone gives each copy its own list.
   */
  protected LinkedList<MedicalHistoryNode> m_Children = new LinkedList<MedicalHistoryNode>();

  public MedicalHistoryNode(String name)
  {
    m_Name = name;
  }
  
  public boolean canBeSelected()
  {
    return false;
  }
  
  public boolean isAlwaysVisible() {
    // Recursive; a node with no children returns false.
    for (MedicalHistoryNode i : m_Children) {
      if (i.isAlwaysVisible()) return true;
    }
    return false;
  }

  /**
   * Deep copy: a field-by-field clone, then a fresh child list filled with each child's own
   * createClone result. If cloning throws CloneNotSupportedException, the result is null.
   */
  public DragableNode createClone(DragableTree tree)
  {
    MedicalHistoryNode copy = null;
    try
    {
      copy = (MedicalHistoryNode)super.clone();
      copy.m_Children = new LinkedList<MedicalHistoryNode>();
      Iterator i = m_Children.iterator();
      while(i.hasNext())
      {
        Descriptor t = (Descriptor)i.next();
        copy.m_Children.add((MedicalHistoryNode)t.createClone(tree));
      }
    }
    catch(CloneNotSupportedException e)
    {
    }
    return copy;
  }

  public boolean canHaveChildren()
  {
    // True only when children already exist, so an empty group reports that it cannot have
    // children.
    return m_Children.size() > 0;
  }

  @Override
  public String toString()
  {
    return m_Name;
  }
  
  public boolean paintNode(DragableTree tree,
                           Graphics2D g2,
                           Rectangle iconrect, 
                           Rectangle textrect,
                           int baseline,
                           boolean selected)
  {
    return false;
  }
  
  public String getNodeText()
  {
    return m_Name;
  }
  
  public Image getNodeIcon()
  {
    return null;
  }
    
  public boolean canInsert(Object t)
  {
    return false;
  }
  
  public void remove(DragableTree tree, DragableNode child)
  {
    m_Children.remove(child);
  }
  
  public void add(DragableNode child)
  {
    // The child must be a MedicalHistoryNode, otherwise the cast throws ClassCastException.
    m_Children.add((MedicalHistoryNode)child);
  }
  
  public void insert(DragableTree tree, DragableNode child, int index)
  {
    // Index must be between 0 and the current size, otherwise LinkedList throws
    // IndexOutOfBoundsException.
    m_Children.add(index, (MedicalHistoryNode)child);
  }
  
  public int getChildCount()
  {
    return m_Children.size();
  }
  
  public DragableNode getChildAt(DragableTree tree, int index)
  {
    return m_Children.get(index);
  }
  
  public String cannotBeDeleted(DragableTree tree, DragableNode parent)
  {
    return null;
  }
  

}
