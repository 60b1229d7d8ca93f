/*
 * Operations a DragableTree node offers: cloning, painting, and child access, insertion and
 * removal, which take the tree as context. It also answers queries on children, insertion,
 * selection, deletion and visibility, and supplies its text and icon.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * A node of a DragableTree.
 */
public interface DragableNode
{
   public Object createClone(DragableTree tree);

   public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline, boolean selected);

   public void remove(DragableTree tree, DragableNode child);

   public void insert(DragableTree tree, DragableNode child, int index);

   public DragableNode getChildAt(DragableTree tree, int index);

   public int getChildCount();

   public boolean canHaveChildren();

   public boolean canInsert(Object t);

   public boolean canBeSelected();

   public String cannotBeDeleted(DragableTree tree, DragableNode parent);

   public String getNodeText();

   public Image getNodeIcon();

   public boolean isAlwaysVisible();
}
