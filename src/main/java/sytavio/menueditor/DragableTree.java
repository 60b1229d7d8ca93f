/*
 * Draws and edits a tree of DragableNode objects on a JPanel, with expand boxes, selection,
 * keyboard and wheel navigation, drag-and-drop moves, copies and links, and a right-click menu for
 * creating and deleting nodes. Every layout, paint and hit test goes through visitExpanded, which
 * walks the visible nodes in row order and hands each one a Path from it back to the root. The
 * selection is a Path, while expansion state is a set of nodes, so a node shown at several places
 * expands everywhere at once. Edits are wrapped in Undoable objects handed to the UndoManager.
 * Text geometry needs the FontMetrics captured by the first paint.
 */
package sytavio.menueditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Constructor;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class DragableTree extends JPanel implements KeyListener
{
  // Tree Lines...

  private static Image m_BarIcon = ResDR.loadIcon("i_dt_bar.gif").getImage();
  private static Image m_AngleIcon = ResDR.loadIcon("i_dt_angle.gif").getImage();
  private static Image m_TeeIcon = ResDR.loadIcon("i_dt_tee.gif").getImage();

  // Plus/Minus Box...

  private static Image m_PlusIcon = ResDR.loadIcon("i_dt_plus.png").getImage();
  private static Image m_MinusIcon = ResDR.loadIcon("i_dt_minus.png").getImage();

  // Various Icons...

  private static Image m_ExpandedIcon = ResDR.loadIcon("i_dt_expanded.gif").getImage();
  private static Image m_CollapsedIcon = ResDR.loadIcon("i_dt_collapsed.gif").getImage();
  private static Image m_LeafIcon = ResDR.loadIcon("i_dt_leaf.gif").getImage();

  // Cursors...

  private static Image m_CopyCursorIcon = ResDR.loadIcon("c_dt_copy.gif").getImage();
  private static Image m_LinkCursorIcon = ResDR.loadIcon("c_dt_link.gif").getImage();
  /**
   * Both drag cursors use the image's top-left corner as the hotspot; mouseDragged picks one of
   * them from the Ctrl and Shift keys.
   */
  private static Cursor m_CopyCursor = Toolkit.getDefaultToolkit().createCustomCursor(m_CopyCursorIcon, new Point(0, 0), "");
  private static Cursor m_LinkCursor = Toolkit.getDefaultToolkit().createCustomCursor(m_LinkCursorIcon, new Point(0, 0), "");

  // Private Class Data...

  private static int m_IconWidth = m_BarIcon.getWidth(null);
  /**
   * The bar icon's width is the indent step and column unit for every rectangle below, and its
   * height is the row height.
   */
  private static int m_IconHeight = m_BarIcon.getHeight(null);
  private static Color m_SelectionColor = LAFConstants.TAB_BLUE;
  private static Color m_TextColor = Color.BLACK;
  private static Color m_DisabledTextColor = Color.GRAY;

  /**
   * When set, paint asks for text antialiasing from the look and feel and turns on shape
   * antialiasing before drawing.
   */
  private boolean     m_DoAntiAlias = true;
  /**
   * Stays null until the first paint, so getNodeTextRect and everything that calls it can only run
   * after the tree has been painted once.
   */
  private FontMetrics m_FontMetrics;
  private UndoManager m_UndoMgr;
  /**
   * When false, the root gets no row and its children start at row 0 and indent 0.
   */
  private boolean m_ShowRoot = false;
  /**
   * The extent measured by the last paint: the widest text right edge and the row count times the
   * row height.
   */
  private Dimension   m_TreeSize = new Dimension();
  /**
   * True from the first drag event until mouse release; paint draws the drop marker only while it
   * is set.
   */
  private boolean m_BeingDragged = false;
  /**
   * Link is Ctrl+Shift and copy is Ctrl alone, so at most one of these two flags is true;
   * tryDragItem reads them at release.
   */
  private boolean m_CreateLink;
  private boolean m_CreateCopy;

  // Current Node Boundry...

  private Rectangle m_NodeRect;
  /**
   * The drop zone under the pointer: before, on or after the node. mouseDragged sets at most one
   * of these three flags, and when none is set tryDragItem treats the drop as "into".
   */
  private boolean m_InsertOnNode;
  private boolean m_InsertBeforeNode;
  private boolean m_InsertAfterNode;

  // Drag Paths...

  private Path m_FromPath;
  /**
   * m_FromPath is fixed by the first drag event and m_ToPath follows the pointer; both are cleared
   * on mouse release.
   */
  private Path m_ToPath;

  /**
   * Called after every selection change; the argument is the tree whose selection changed.
   */
  public interface SelectionListener
  {
    public void selectionChanged(DragableTree src);
  }

  // A Path...

  public static final class Path
  {
    /**
     * A Path is a singly linked list that starts at a visible node and ends at the root, whose
     * next is null; two Paths can share their upper part.
     */
    public Path next;           // points up to root
    public DragableNode node;
    /**
     * True when a later visible sibling follows this node; paint uses it to choose a tee rather
     * than an angle and to continue vertical bars.
     */
    public boolean notLast;

    public String toString()
    {
      return (toString(this) + "]");
    }

    /**
     * Recurses up to the root first, so the text reads root to leaf, for example "[ root A B ]".
     */
    public static String toString(Path p)
    {
      if (p == null) return "[ ";
      return (toString(p.next) + p.node.toString() + " ");
    }

    public Path(Path nxt, DragableNode nde, boolean nl)
    {
      next = nxt;
      node = nde;
      notLast = nl;
    }

    /**
     * Two paths are equal only when they hold equal nodes at every level and have the same depth,
     * so the same node reached through different parents gives unequal paths.
     */
    public boolean equals(Object o)
    {
      if (o == null) return false;
      if (!(o instanceof Path)) return false;
      Path op = (Path)o;

      if (!node.equals(op.node)) return false;

      if (next == null)
        return (op.next == null);

      return (next.equals(op.next));
    }

    /**
     * Builds a root-first copy of a leaf-first path by pushing each element onto an accumulator;
     * for the path B→A→root it returns root→A→B.
     */
    private static Path reverse(Path n, Path p)
    {
      if (n == null) return p;
      return reverse(n.next, new Path(p, n.node, n.notLast));
    }

    /**
     * Works on root-first lists and returns true when p1 is a prefix of p2. Running out of p1
     * first means a match, and running out of p2 first means none; two null lists also match.
     */
    public static boolean isDescendant(Path p1, Path p2)
    {
      if (p1 == null || p2 == null)
      {

        return (p1 == null);
      }

      if (!p1.node.equals( p2.node )) return false;

      return isDescendant(p1.next, p2.next);
    }

    /**
     * Returns true when p is this path or lies below it. For example, this = root>A and p =
     * root>A>B reverse to [root,A] and [root,A,B], and [root,A] is a prefix, so the result is
     * true.
     */
    public boolean isDescendant(Path p) { return Path.isDescendant(Path.reverse(this, null), Path.reverse(p, null)); }
  }

  /**
   * Depth-first search through getChildAt from from, comparing with equals; tryDragItem uses it
   * before linking, because a link into its own subtree would make the graph cyclic.
   */
  public static boolean reachable(DragableTree tree, DragableNode from, DragableNode node)
  {
    if (from == null) return false;
    if (from.equals(node)) return true;

    int n = from.getChildCount();

    for (int i = 0; i < n; ++i)
      if (reachable(tree, from.getChildAt(tree, i), node))
        return true;

    return false;
  }

  // Our Tree's Root...

  private DragableNode m_Root;

  // The Selected Node...

  private Path m_Selection;

  /**
   * Returns the live Path object; null means nothing is selected.
   */
  public Path getSelection() { return m_Selection; }

  // selection listeners...

  private LinkedList m_SelectionListeners = new LinkedList();

  /**
   * Listeners are kept in a LinkedList and called in the order they were added; the same listener
   * added twice is called twice.
   */
  public void addSelectionListener(SelectionListener x)
  {
    m_SelectionListeners.add(x);
  }

  private void fireSelectionChanged()
  {
    Iterator i = m_SelectionListeners.iterator();
    while (i.hasNext())
    {
      SelectionListener l = (SelectionListener)i.next();
      l.selectionChanged(this);
    }
  }

  /**
   * Every selection change made by a click, a key or the wheel comes through here, so the Delete
   * and New items refresh their enabled state.
   */
  private void selectNode(Path p)
  {
    m_Selection = p;
    fireSelectionChanged();
  }

  // Expanded Things...

  private HashSet m_ExpandedNodes = new HashSet();

  /**
   * Expansion is stored per node and not per Path, using the node's equals and hashCode.
   */
  private boolean isExpanded(DragableNode n) { return m_ExpandedNodes.contains(n); }
  private void expandNode(DragableNode n) { if (!m_ExpandedNodes.contains(n)) m_ExpandedNodes.add(n); }
  private void collapsNode(DragableNode n) { if (m_ExpandedNodes.contains(n)) m_ExpandedNodes.remove(n); }

  /**
   * Flips the node's membership in the expanded set and repaints; the next visitExpanded shows or
   * hides its children to match.
   */
  private void toggleNode(DragableNode n)
  {
    if (m_ExpandedNodes.contains(n)) m_ExpandedNodes.remove(n); else m_ExpandedNodes.add(n);
    repaint();
  }

  // Hit Testing...

  private boolean pickLine(DragableNode  n,
                          int           row,
                          int           indent,
                          int           x,
                          int           y)
  {
    // The hit area joins the icon and text rectangles of the row.
    Rectangle r = getNodeTextRect(n, row, indent).union(getNodeIconRect(row, indent));

    // Only the left edge and the row's vertical band are tested, so a click anywhere to the right
    // of a node's text on the same row still picks that row.
    return (x >= r.x && y >= r.y && y < r.y + r.height);
  }

  /**
   * Hit-tests one mouse press against every visible row. A hit on the plus/minus box toggles
   * expansion, and a hit on a selectable row selects it, or clears the selection when that row was
   * already selected.
   */
  private void maybeExpandOrSelect(final MouseEvent e)
  {
    final int x = e.getX();
    final int y = e.getY();

    visitExpanded(new Visitor()
    {
      public void visitNode(DragableNode n, int row, int indent, Path path)
      {
        if (getExpandRect(row, indent).contains(x, y))
          toggleNode(n);

        if (n.canBeSelected())
          if (pickLine(n, row, indent, x, y))
          {
            // The comparison is by Path, so clicking the same node shown under another parent
            // selects that occurrence instead of clearing the selection.
            if (getSelection() != null && getSelection().equals(path))
              selectNode(null);
            else
              selectNode(path);
          }
      }
    });
  }

  /**
   * Sets the selection and calls the listeners exactly as selectNode does; the path is not checked
   * against the tree.
   */
  public void setSelection(Path p)
  {
    m_Selection = p;
    fireSelectionChanged();
  }

  /**
   * Adds every node from p up to the root to the expanded set, then repaints once when the
   * recursion passes the root.
   */
  public void expandPath(Path p)
  {
    if (p == null)
    {
      repaint();
      return;
    }

    expandNode(p.node);
    expandPath(p.next);
  }

  /**
   * Marks n and every node below it as expanded by following getChildAt recursively.
   */
  public void expandAll(DragableNode n)
  {
    this.expandNode(n);

    for (int i = 0;  i < n.getChildCount();  ++i)
      expandAll(n.getChildAt(this, i));
  }

  /**
   * Clears the set first, so the result is exactly the root and its descendants.
   */
  public void expandAll()
  {
    m_ExpandedNodes.clear();

    expandAll(getRoot());
  }

  /**
   * Results of the visitor are stored in fields because the anonymous Visitor cannot assign a
   * local variable of the enclosing method.
   */
  private Rectangle m_PathBounds;

  /**
   * Returns the text rectangle of the row whose Path equals p, or null when p is null or not
   * currently visible.
   */
  public Rectangle getPathBounds(final Path p)
  {
    m_PathBounds = null;

    visitExpanded(new Visitor()
    {
      public void visitNode(DragableNode n, int row, int indent, Path path)
      {
        if (path.equals(p))
          m_PathBounds = getNodeTextRect(n, row, indent);
      }
    });

    return m_PathBounds;
  }

  private Path m_pathForLocation;

  /**
   * When several rows match, the last row visited wins.
   */
  private Path getPathForLocation(final int x, final int y)
  {
    m_pathForLocation = null;

    visitExpanded(new Visitor()
    {
      public void visitNode(DragableNode n, int row, int indent, Path path)
      {
        // The pointer hits a row through either its text or its icon rectangle, but not through
        // the plus/minus box.
        if (getNodeTextRect(n, row, indent).contains(x, y) ||
            getNodeIconRect(row, indent).contains(x, y))
          m_pathForLocation = path;
      }
    });

    return m_pathForLocation;
  }

  public DragableNode getRoot()
  {
    return m_Root;
  }

  // Keyboard management...

  private int getIndex(DragableNode parent, DragableNode node)
  {
    // Finds the child by reference and not by equals; returns -1 when node is not a child of
    // parent.
    int n = parent.getChildCount();
    for (int i = 0; i < n; ++i)
      if (parent.getChildAt(this, i) == node) return i;

    return -1;
  }

  /**
   * Moves the selection to the visible row above or below for VK_UP and VK_DOWN. It first finds
   * the neighbours prev and next among the top-level nodes and their direct children, then visits
   * the visible rows to find the Path of the matching node.
   */
  public void keyPressed(KeyEvent ke) {
      
      Path s = getSelection();
      DragableNode root = getRoot();
      
      // Nothing happens without a selection, and with no selection the keys do not select a first
      // row.
      if (s == null || root == null)
          return;
      
          // A root with no children has nothing to move through.
          int i = root.getChildCount();
          
          if (i <= 0)
              return;
          
          DragableNode nod = null;
          DragableNode cnod = null;

          // Find the visible neighbours of the selected node among the top-level nodes and their children
          int l = 0;
          int k = 0;
          DragableNode prev = null, next = null;
          boolean found = false, found_next = false;
          int j = 0;
          // Trace: T1 is expanded with children [a,b] and T2 follows. With b selected, a becomes
          // prev, b sets found but has no later sibling, then the next pass of the loop makes T2
          // the next node. Up then selects a and Down selects T2.
          while (j < i) {
              nod = root.getChildAt(this,j);
              // The selected child was the last visible one, so this top-level node is the next row.
              if (found) {
                  next = nod;
                  break;
              }
              k = nod.getChildCount();
              // The children of the selected top-level node itself are skipped, so for that node
              // the next one is the following top-level node.
              if (k > 0 && nod != s.node) {
                  boolean ise = isExpanded(nod);
                  for (l = 0; l < k; l++) {
                      cnod = nod.getChildAt(this, l);
                      // A child counts as visible when its parent is expanded or the child is
                      // always visible; this is the same rule visitExpanded applies below the
                      // root.
                      if ((found && !found_next && ise) ||
                              (found && !found_next && !ise && cnod.isAlwaysVisible())) {
                          next = cnod;
                          found_next=true;
                          break;
                      }
                      // Matching is by reference against the selected Path's node.
                      if (cnod == s.node) {
                          found = true;
                          if ((l < k-1 && ise) ||
                                  (l < k-1 && !ise && nod.getChildAt(this,l+1).isAlwaysVisible())) {
                              next = nod.getChildAt(this, l+1);
                              found_next = true;
                              break;
                          }
                      }
                      // Every visible child before the selected one overwrites prev, so prev ends
                      // as the nearest one above.
                      if ((!found && ise) ||
                              (!found && !ise && cnod.isAlwaysVisible()))
                          prev = cnod;
                  }
                  // l < k means the inner loop ended with a break, and that break only occurs once
                  // a next node has been found.
                  if (l < k)
                      if (found_next)
                          break;
              }
              // A selected top-level node ends the search, and the following top-level node, when
              // there is one, becomes next.
              if (nod==s.node) {
                  if (j < i-1)
                      next = root.getChildAt(this,j+1);
                  break;
              }
              j++;
          }
          
      // Copied into final locals so that the anonymous Visitor can read them.
      final DragableNode pn = prev;
      final DragableNode nn = next;
      final int d = ke.getKeyCode();
      
      // Only selectable rows can take the selection, and when the same node object appears on
      // several visible rows, the last one visited becomes selected.
      visitExpanded(new Visitor() {

          @Override
          public void visitNode(DragableNode n, int row, int indent, Path path) {
              if (n.canBeSelected()) {
                  if (d==KeyEvent.VK_UP && n == pn)
                      selectNode(path);
                  if (d==KeyEvent.VK_DOWN && n == nn)
                      selectNode(path);
              }
          }
      });
      repaint();

  }
  
  /**
   * Only keyPressed does anything; release and typed events are ignored.
   */
  public void keyReleased(KeyEvent e) {
      return;
  }
  
  public void keyTyped(KeyEvent e) {
      return;
  }
  
  // Interfaces for easy visiting...

  private interface Visitor
  {
    /**
     * Called once for each visible row in top-to-bottom order with its row index, indent level and
     * leaf-to-root Path.
     */
    public void visitNode(DragableNode n,
                          int          row,
                          int          indent,
                          Path         path);
  }

  /**
   * Lays out the subtree of n in pre-order, starting at the given row and indent, and returns the
   * next free row. A hidden root takes no row and does not add to the indent. dim collects the
   * widest text right edge and the total height.
   */
  private int visitExpanded(boolean    isRoot,
                            Visitor    v,
                            DragableNode    n,
                            int        row,
                            int        indent,
                            Path       path,
                            Dimension  dim)
  {
    // Only the top call passes isRoot, so this guard can skip nothing but the root.
    if (m_ShowRoot||!isRoot) {
        v.visitNode(n, row, indent, path);

        Rectangle r = getNodeTextRect(n, row, indent);
        dim.width = Math.max(dim.width, r.x +  r.width);

        ++row;
        ++indent;
    }
    // A first pass marks which children will show and records the last visible index, because
    // notLast needs to know about later siblings before the first child is visited.
    boolean[] visitit = new boolean[n.getChildCount()];

    int last = 0;
    for (int i = 0; i < n.getChildCount(); ++i)
    {
        DragableNode ch = n.getChildAt(this, i);
        if (ch == null)
            continue;

        // Children of the root always show; deeper children show when their parent is expanded or
        // they are always visible. Null children stay unmarked and are skipped in both passes.
        visitit[i] = isExpanded(n) || ch.isAlwaysVisible() || isRoot;

        if (visitit[i])
            last = i;
    }

    for (int i = 0; i < n.getChildCount(); ++i)
    {
        DragableNode ch = n.getChildAt(this, i);
      if (visitit[i])
      {
        // The new Path shares the parent's path as its tail, so every Path reaches the root.
        Path path1 = new Path(path, ch, i != last);
        row = visitExpanded(false, v, ch, row, indent, path1, dim);
      }
    }

    // Rewritten after each subtree, so the outermost call leaves the height of all visited rows.
    dim.height = row * getRowHeight();

    return row;
  }

  private Dimension visitExpanded(Visitor v)
  {
    Dimension dim = new Dimension();

    // The root path has notLast false and a null next, which is how other code recognises the
    // root.
    visitExpanded(true,v, getRoot(), 0, 0, new Path(null,getRoot(),false), dim);

    return dim;
  }

  // Row Height...

  private int getRowHeight()
  {
    // Every row has the bar icon's height, so row n starts at y = n times that height.
    return m_IconHeight;
  }

  // Icon and Text rectangles...

  private Rectangle getNodeIconRect(int row, int indent)
  {
    // The icon slot starts one indent step to the right of the plus/minus box and is 17 pixels
    // wide.
    return new Rectangle((indent + 1) * m_IconWidth, row * getRowHeight(), 17, getRowHeight());
  }

  private Rectangle getNodeTextRect(DragableNode n, int row, int indent)
  {
    // The 2 extra pixels give the text a margin on both sides inside the selection fill;
    // drawString later offsets the text by 1.
    int w = m_FontMetrics.stringWidth(n.getNodeText()) + 2;

    // Text starts one pixel after the 17-pixel icon slot. If the icon width were 16, a row at
    // indent 1 would put its icon at x=32 and its text at x=50.
    return new Rectangle((indent + 1) * m_IconWidth + 17 + 1, row * getRowHeight(), w, getRowHeight());
  }

  // Plus/Minus Box...

  private Rectangle getExpandRect(int row, int indent)
  {
    // An 11-by-11 box, 4 pixels below the row top, in the same column as the tee or angle of the
    // node.
    return new Rectangle(indent * m_IconWidth, row * getRowHeight() + 4, 11, 11);
  }

  // Drawing Support...

  public Color getTextColor()
  {
    return m_TextColor;
  }

  public Color getSelectionColor() { return m_SelectionColor; }

  public FontMetrics getFontMetrics() { return m_FontMetrics; }

  /**
   * Clears the client area, then paints each visible row through visitExpanded: guide lines, the
   * plus/minus box and the node. It then updates the preferred size and overlays the drop marker
   * of a drag in progress.
   */
  public void paint(Graphics g)
  {
    super.paint(g);

    final Graphics2D g2 = (Graphics2D)g;

    if (m_DoAntiAlias) {
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }

    // Font metrics are captured once from the first Graphics, which is the precondition for every
    // text rectangle used in hit testing.
    if (m_FontMetrics == null) m_FontMetrics = g2.getFontMetrics();

    // Centres the text vertically: with a row height of 20 and an ascent of 12 the baseline is 16,
    // leaving 4 pixels above the glyph tops.
    final int baseline = (getRowHeight() + m_FontMetrics.getAscent()) / 2;

    // Clear...
    g2.setColor(DragableTree.this.getBackground());
    Insets ins = getInsets();
    // The fill stops 2 pixels short of the right inset.
    g2.fillRect(ins.left, ins.top, getWidth()-ins.left-ins.right-2, getHeight()-ins.top-ins.bottom);

    // Tree...

    m_TreeSize = visitExpanded
    (new Visitor() 
    { public void visitNode(DragableNode n, int row, int indent, Path path)
      {
        Image icon = m_BarIcon;

        int y = row * getRowHeight();

        // Draw any bars needed...
        Path p = path;
        // Walks up the path from the node's own column to the left, drawing a bar wherever the
        // node or an ancestor has a later visible sibling; all line drawing depends on
        // m_PaintLines.
        int x = (indent) * m_IconWidth;
        while (p != null)
        {
          if (m_PaintLines)
            if (p.notLast) g2.drawImage(icon, x, y, null);
          p = p.next;
          x -= m_IconWidth;
        }

        x = indent * m_IconWidth;
        // A tee means more visible siblings follow and an angle means this is the last one.
        icon = path.notLast ? m_TeeIcon : m_AngleIcon;

        boolean expanded = isExpanded(n);

        if (m_PaintLines)
          g2.drawImage(icon, x, y, null);

        // Draw boxed plus or minus if node can have children...

        if (n.canHaveChildren())
        {
          // The box is drawn for any node that can have children, empty or not, and it is drawn
          // whether or not lines are painted.
          icon = expanded ? m_MinusIcon : m_PlusIcon;
          g2.drawImage(icon, x, y, null);
        }

        // Prepare fo the painting of the node...

        Rectangle tr = getNodeTextRect(n, row, indent);

        Rectangle ir = getNodeIconRect(row, indent);

        // Selection is by Path, so only one occurrence of a linked node is highlighted.
        boolean se = path.equals(m_Selection);

        // First, give the Node a chance to paint itself...

        if (!n.paintNode(DragableTree.this, g2, ir, tr, baseline, se))
        {
          // Draw Selection color
          if (se)
          {
            g2.setColor(m_SelectionColor);
            g2.fillRect(tr.x, tr.y, tr.width, tr.height);
          }

          // Draw the Node...

          boolean disabled = false;

          // For Descriptor nodes, m_Hidden greys out the text, and only the three listed
          // subclasses get markers.
          if (n instanceof Descriptor)
          {
            Descriptor d = (Descriptor)n;
            disabled = d.m_Hidden;

            if (d instanceof ColumnDesc ||
                d instanceof ButtonDesc ||
                d instanceof SeparatorDesc)
            {
              // Each set flag adds a 9-pixel rounded marker and moves the next one 10 pixels
              // right; with two flags set, the markers start at tr.x and tr.x+10.
              int offx = 0;
              if (d.m_ShowInProgress)
              {
                g2.setColor(new Color(255, 200, 255));
                g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
                offx += 10;
              }
              if (d.m_ShowInHighLevel)
              {
                g2.setColor(new Color(200, 255, 200));
                g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
                offx += 10;
              }
              if (d.m_ShowInLowLevel)
              {
                g2.setColor(new Color(255, 220, 200));
                g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
                offx += 10;
              }
            }
          }

          // A DentalMenuItem can show up to six markers in a fixed order, and the text is drawn
          // over them.
          if (n instanceof DentalMenuItem)
          {
            DentalMenuItem dmi = (DentalMenuItem)n;
            disabled = dmi.isHidden();
            int offx = 0;
            if (dmi.m_ShowInHighLevel)
            {
              g2.setColor(new Color(200, 255, 200));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
            if (dmi.m_ShowInLowLevel)
            {
              g2.setColor(new Color(255, 220, 200));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
            if (dmi.m_ShowInScheduling)
            {
              g2.setColor(new Color(200, 200, 255));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
            if (dmi.m_ShowInProgress)
            {
              g2.setColor(new Color(255, 200, 255));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
            if (dmi.isStartTx())
            {
              g2.setColor(new Color(200, 255, 255));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
            if (dmi.isCompleteTx())
            {
              g2.setColor(new Color(200, 200, 200));
              g2.fillRoundRect(tr.x + offx, tr.y + 1, 9, tr.height - 2, 8, 8);
              offx += 10;
            }
          }

          // The disabled flag comes only from the Descriptor or DentalMenuItem checks above; other
          // node types always use the normal text colour.
          if (disabled)
            g2.setColor(m_DisabledTextColor);
          else
            g2.setColor(m_TextColor);

          g2.drawString(n.getNodeText(), tr.x + 1, tr.y + baseline);

          // Draw Icon
          icon = n.getNodeIcon();
          // A node without its own icon gets the open or closed folder icon when it can have
          // children, and the leaf icon otherwise.
          if (icon == null)
          {
            if (n.canHaveChildren())
              icon = expanded ? m_ExpandedIcon : m_CollapsedIcon;
            else
              icon = m_LeafIcon;
          }

          g2.drawImage(icon, ir.x, ir.y, null);
        }
      }
    }
    );

    // Handle size changes on the fly...

    if (! this.getSize().equals(m_TreeSize))
    {
      // Pushes the measured tree size into the preferred size and revalidates, so an enclosing
      // scroll pane picks up rows that were added or removed; it is skipped when the size already
      // matches.
      setPreferredSize(m_TreeSize);
      revalidate();
    }

    // Handle Drag and Drop...

    if (m_BeingDragged && m_NodeRect != null)
    {
      // "On" draws an outline around the target text, and "before" and "after" draw a 2-pixel bar
      // across its top or bottom edge.
      if (m_InsertOnNode) g2.draw(m_NodeRect);
      if (m_InsertBeforeNode)
      {
        Rectangle r = new Rectangle(m_NodeRect.x, m_NodeRect.y - 1, m_NodeRect.width, 2);
        g2.fill(r);
      }
      if (m_InsertAfterNode)
      {
        Rectangle r = new Rectangle(m_NodeRect.x, m_NodeRect.y + m_NodeRect.height - 1, m_NodeRect.width, 2);
        g2.fill(r);
      }
    }
  }

  // Miscellaneous Dialogs...

  private Frame getFrame(Component t)
  {
    // Climbs the parent chain to the top-level component and casts it to Frame to use as the
    // dialog owner.
    if (t.getParent() == null) return (Frame)t;
    else return getFrame(t.getParent());
  }

  private boolean confirmDelete()
  {
    // The "No" option is the default, so pressing Enter does not delete.
    Object[] options = {"Yes", "No"};
    int n = JOptionPane.showOptionDialog(getFrame(this),
                                         "Delete this Item and all sub items?",
                                         "Confirm Delete...",
                                         JOptionPane.YES_NO_OPTION,
                                         JOptionPane.QUESTION_MESSAGE,
                                         null,
                                         options,
                                         options[1]);

    // "Yes" is option 0, which equals YES_OPTION; closing the dialog returns CLOSED_OPTION, which
    // counts as a refusal.
    return (n == JOptionPane.YES_OPTION);
  }


  /**
   * Always returns true, so copies go ahead without asking.
   */
  private boolean confirmCopy()
  {
    return true;
  }

  /**
   * Always returns true, so links go ahead without asking.
   */
  private boolean confirmLink()
  {
    return true;
  }

  private void messageCantDeleteThat(String because)
  {
    JOptionPane.showMessageDialog(getFrame(this),
                                  "Can't delete that because " + because,
                                  "Can't Delete...",
                                  JOptionPane.ERROR_MESSAGE);
  }

  private void messageCantDropThere(String that, String there)
  {
    JOptionPane.showMessageDialog(getFrame(this),
                                  "Can't drop " + that + " on " + there + ".",
                                  "Bad Drop Target...",
                                  JOptionPane.ERROR_MESSAGE);
  }

  private void messageCantCopyThat()
  {
    JOptionPane.showMessageDialog(getFrame(this),
                                  "This type of Item is not Copyable.",
                                  "Can't Copy That",
                                  JOptionPane.ERROR_MESSAGE);
  }

  private void messageCantCreateLoop()
  {
    JOptionPane.showMessageDialog(getFrame(this),
                                  "Can't drop that here because it would create a loop in the graph.",
                                  "Bad Drop Target",
                                  JOptionPane.ERROR_MESSAGE);
  }

  private void messageCantDropParentOnDescendent()
  {
    JOptionPane.showMessageDialog(getFrame(this),
                                  "Can't drop a parent on its descendent.",
                                  "Bad Drop Target",
                                  JOptionPane.ERROR_MESSAGE);
  }

  // Action to test if mouse up was over a valid target and if so add the original dragged item as a child...

  private void tryDragItem(Path fr, Path to, boolean beforeItem, boolean afterItem)
  {
    // Checks a drop from fr onto to and turns it into an undoable move, copy or link. Any
    // exception thrown during the checks or the edit is printed and the drop is dropped.
    try
    {
      // A plain click also reaches this method from mouseReleased, with null paths, and stops
      // here.
      if (to == null) return;   // not over a target
      if (fr == null) return;
      if (to.equals(fr)) return; // not over itself
      if (to.next == null) return; // Can't drop on the root
      if (fr.next == null) return; // Can't move the root

      // Both paths have a parent at this point, because the root cases have already returned.
      DragableNode toparent = to.next.node;
      final DragableNode tonode = to.node;
      final DragableNode frparent = fr.next.node;
      final DragableNode frnode = fr.node;

      // Copying needs a node that implements Cloneable, since doIt calls createClone.
      if (m_CreateCopy)
        if (!(frnode instanceof Cloneable))
        {
          messageCantCopyThat();
          return;
        }

      // A link whose target is already reachable from the dragged node would close a cycle.
      if (m_CreateLink)
        if (reachable(this, frnode, tonode))
        {
          messageCantCreateLoop();
          return;
        }

      // Rejects any target that is fr itself or lies inside fr's own subtree.
      if (fr.isDescendant(to))
      {
        messageCantDropParentOnDescendent();
        return;
      }

      if (m_CreateCopy)
        if (!confirmCopy()) return;

      if (m_CreateLink)
        if (!confirmLink()) return;

      int ti = getIndex(toparent, tonode);
      // Index arithmetic: under parent [A,B,C,D], dragging A (fi 0) to after C (ti 2) gives ti 3,
      // then 2 because A comes out first, giving [B,C,A,D].
      int fi = getIndex(frparent, frnode);

      // Move drop on before/after node for tree graphics:

      if (afterItem) ti++;

      //Adjust insertion point when dropping node further down in same parent:

      if (frparent.equals(toparent))
        if (ti > fi) --ti;

      // This turns drops after and before into drop into:

      if (!(beforeItem | afterItem))
      {
        // A drop onto the middle of a node appends to that node's children, which replaces the
        // index worked out above.
        ti = tonode.getChildCount();
        toparent = tonode;
      }

      // The destination parent decides whether it accepts this node; the error names both Java
      // classes.
      if (!toparent.canInsert(frnode))
      {
        messageCantDropThere(frnode.getClass().getName(), toparent.getClass().getName());
        return;
      }

      // Only a plain move removes the node from its old parent; copy and link keep the source in
      // place.
      final boolean removeFromSource = !(m_CreateCopy | m_CreateLink);
      final boolean createCopy = m_CreateCopy;
      final int inserIndex = ti;
      final DragableNode insertNode = frnode;
      final DragableNode insertTo = toparent;
      final DragableNode removeNode = frnode;
      final DragableNode removeFrom = frparent;
      // The source index is recorded now so unDo can put the node back exactly where it was.
      final int removeIndex = getIndex(removeFrom, removeNode);

      m_UndoMgr.doIt
      (new Undoable(m_CreateCopy ? "Copy Node" : m_CreateLink ? "Link To Node" : "Move Node")
      { public void doIt()
        {
          // Removal comes before insertion, and the adjusted insertion index above relies on that
          // order.
          if (removeFromSource)
            removeFrom.remove(DragableTree.this, removeNode);

          // With a copy, a fresh clone is made on each doIt, and that clone is what unDo later
          // finds at inserIndex.
          insertTo.insert(DragableTree.this, createCopy ? (DragableNode)insertNode.createClone(DragableTree.this) : insertNode, inserIndex);   // undo does the clean-up...
          repaint();
        }

        public void unDo()
        {
          // unDo finds whatever sits at the insertion index and removes it, then restores the
          // source for a move.
          DragableNode t = insertTo.getChildAt(DragableTree.this, inserIndex);

          insertTo.remove(null, t);

          if (removeFromSource)
            removeFrom.insert(DragableTree.this, removeNode, removeIndex);

          repaint();
        }
      }
      );
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  //
  // Popup Menu...
  //

  private JPopupMenu m_RightClickPopup = new JPopupMenu();

  /**
   * Adds a menu item titled "New " plus menuText that builds a nodeClass instance by reflection.
   */
  public void addNodeCreator(JPopupMenu menu, final String menuText, final Class nodeClass)
  {
    menu.add(new NodeCreator(nodeClass, "New " + menuText));
  }

  public JPopupMenu getPopupMenu() { return m_RightClickPopup; }

  /**
   * A menu item that appends a new node of one class under the selected node, or under the root
   * when nothing is selected, as an undoable edit.
   */
  class NodeCreator extends JMenuItem
  {
    private Class  m_Class;
    private String m_Name;

    /**
     * Returns null when construction fails; the exception is printed and the caller then inserts
     * nothing.
     */
    protected DragableNode createNewNode()
    {
      // Prefer a public constructor taking the tree, otherwise fall back
      // to the no-argument constructor.

      Constructor c = null;
      DragableNode newNode = null;
      try
      {
        try
        {
          // getConstructor finds only a public constructor with exactly one DragableTree
          // parameter.
          c = m_Class.getConstructor(new Class[]{DragableTree.class});
          newNode = (DragableNode)c.newInstance(new Object[]{DragableTree.this});
        }

        catch (NoSuchMethodException e)
        {
        }

        // The fallback runs only when that constructor is missing; if it exists but throws, the
        // outer catch handles the failure and no fallback is tried.
        if (c == null)
        {
          // getDeclaredConstructor finds a no-argument constructor of any access level.
          c = m_Class.getDeclaredConstructor(new Class[]{});
          newNode = (DragableNode)c.newInstance(new Object[]{});
        }

      }

      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Set the default values for MenuItem...

      if (newNode instanceof DentalMenuItem)
      {
        ((DentalMenuItem)newNode).setRequiresApproval(true);
        ((DentalMenuItem)newNode).setRequiresEvaluation(true);
        ((DentalMenuItem)newNode).setExclusiveRules(true);
      }

      // A new DentalMenuItem starts with the approval, evaluation and exclusive-rules flags
      // already set to true.
      return newNode;
    }

    public NodeCreator(Class tpy, String ttl)
    {
      super(ttl);

      m_Class = tpy;
      m_Name = ttl;

      addSelectionListener
      ( new SelectionListener()
        {
          public void selectionChanged(DragableTree src)
          {
            // The item is re-enabled or disabled only when the selection changes, according to
            // whether the target accepts this class.
            Path p = m_Selection;
            DragableNode n;

            if (p == null)
              n = getRoot();
            else
              n = p.node;

            NodeCreator.this.setEnabled(n.canInsert(m_Class));
          }
        }
      );

      addActionListener
      ( new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            Path p = m_Selection;
            // The parent is fixed at click time, so the undo entry keeps working after the
            // selection moves.
            final DragableNode father = (p == null) ? getRoot() : p.node;

            m_UndoMgr.doIt
            (new Undoable("New " + m_Name)
              { public void doIt()
                {
                  try
                  {
                    DragableNode newNode = createNewNode();
                    // The new node is appended after the existing children, which is the position
                    // unDo relies on.
                    if (newNode != null) father.insert(DragableTree.this, newNode, father.getChildCount());
                  }
                  catch (Exception e)
                  {
                    e.printStackTrace();
                  }

                  DragableTree.this.repaint();
                }

                public void unDo()
                {
                  // Undo removes the last child, which is where doIt appended the new node.
                  DragableNode newNode = father.getChildAt(DragableTree.this, father.getChildCount() - 1);
                  // unDo removes the last child, so it depends on no other child having been
                  // appended after this one.
                  father.remove(DragableTree.this, newNode);
                  DragableTree.this.repaint();
                }
              }
            );

            // Expands the selected path so the new child is visible; with no selection it only
            // repaints.
            expandPath(p);
          }
        }
      );
    }
  }

  //
  // Our component can also manage an undo manager...
  //

  public UndoManager getUndoManager() { return m_UndoMgr; }

  /**
   * Changes only the flag; the new layout shows at the next paint.
   */
  public void setRootVisible(boolean visible) { m_ShowRoot = visible; }
  
  /**
   * When false, right-click menus and dragging are blocked, but clicks, keys and the wheel still
   * select rows.
   */
  private boolean m_Editable = true;
  public void setEditable(boolean editable) { m_Editable = editable; }
/**
 * Replaces the root and resets expansion and selection without calling the selection listeners, so
 * menu items keep their previous enabled state.
 */
public void setRoot(DragableNode x)
   {
      m_Root = x;

      // Clear...

      m_ExpandedNodes.clear();
      m_Selection = null;

      // Redraw...

      repaint();
   }

  // Tree lines are not painted...

  private boolean m_PaintLines = false;

  // Constructor...

  public DragableTree(final DragableNode root, UndoManager um, boolean wheelscroll)
  {
    // Wires up the mouse, drag, optional wheel and key handling, and fills the popup with a Delete
    // item; callers add New items through addNodeCreator.
    m_UndoMgr = um;
    
    setBackground(Color.WHITE);
    RomexisLookAndFeel.setFont(this);

    // Make the tree...

    m_Root = root;
    final JPanel m_TreePanel = this;
    final DragableTree m_Tree = this;
    
    // The panel must be focusable to receive the arrow keys, and every mouse press requests focus.
    setFocusable(true);
    addKeyListener(this);

    // Hookup UI Bits...

    MouseListener ml = 
    new MouseAdapter()
    {
      // Checked on both press and release, because platforms differ in which of the two is the
      // popup trigger.
      private void maybeShowPopup(MouseEvent e)
      {
          if (m_Editable && e.isPopupTrigger())
          {
              m_RightClickPopup.show(DragableTree.this, e.getX(), e.getY());
          }
      }

      public void mousePressed(MouseEvent e)
      {
        // Only the left button selects or expands.
        if (e.getButton() == 1) maybeExpandOrSelect(e);
        maybeShowPopup(e);
        m_TreePanel.requestFocus();
      }

      public void mouseReleased(MouseEvent e)
      {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        m_BeingDragged = false;
        repaint();
        // Uses the zone flags left by the last drag event; a release with no drag has null paths
        // and does nothing.
        tryDragItem(m_FromPath, m_ToPath, m_InsertBeforeNode, m_InsertAfterNode);
        m_ToPath = null;
        m_FromPath = null;
        maybeShowPopup(e);
      }
    };

    MouseMotionListener mml =
    new MouseMotionAdapter()
    {
      public void mouseDragged(MouseEvent e)
      {
          if (!m_Editable)
              return;
          
        // The modifier state is read again on every drag event, so it is the state at the last
        // move before release that counts.
        m_CreateLink = (e.isShiftDown() && e.isControlDown());
        m_CreateCopy = (!e.isShiftDown() && e.isControlDown());

        // Set Cursor based on actions...

        if (m_CreateCopy)
          setCursor(m_CopyCursor);
        else
          if (m_CreateLink)
            setCursor(m_LinkCursor);
          else
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        int x = e.getX();
        int y = e.getY();

        // The path is hit-tested by icon or text rectangle; a null path means the pointer is over
        // no row.
        Path path = getPathForLocation(e.getX(), e.getY());

        // The source is captured only by the first drag event, at the point where the drag
        // started.
        if (!m_BeingDragged) m_FromPath = path;
        m_ToPath = path;

        m_BeingDragged = true;
        m_InsertOnNode = false;
        m_InsertBeforeNode = false;
        m_InsertAfterNode = false;

        m_NodeRect = getPathBounds(path);

        if (m_NodeRect != null && m_NodeRect.contains(x, y))
        {
          // The text rectangle is cut into quarters: with a height of 20, h is 5, so the top 5
          // pixels mean before, the bottom 5 mean after and the middle 10 mean on. Over the icon
          // no zone is set, which tryDragItem treats as on.
          int h = m_NodeRect.height / 4;

          if (y < m_NodeRect.y + h)
            m_InsertBeforeNode = true;
          else
            if (y >= m_NodeRect.y + m_NodeRect.height - h)
              m_InsertAfterNode = true;
            else
              m_InsertOnNode = true;
        }

        repaint();
      }
    };
    addMouseMotionListener(mml);
    addMouseListener(ml);

    // Use the mouse wheel to navigate the tree...
    if (wheelscroll) {
        // Each notch of the wheel becomes a synthetic up or down key press, so a rotation of -3
        // moves the selection up three rows.
        MouseWheelListener mwl = new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                int i = e.getWheelRotation();
                int k;
                if (i<0)
                    k=-i;
                else
                    k=i;
                for (int l=0; l<k; l++) {
                    if (i<0)
                        m_Tree.keyPressed(new KeyEvent(m_Tree, 0, 0, 0, KeyEvent.VK_UP, (char) 0, 0));
                    else
                        m_Tree.keyPressed(new KeyEvent(m_Tree, 0, 0, 0, KeyEvent.VK_DOWN, (char) 0, 0));
                }
            }
        };
        addMouseWheelListener(mwl);
    }

    // Hookup Popup Menu Bits...

    JMenuItem delete = new JMenuItem("Delete");
    
    // Disabled until a selection exists.
    delete.setEnabled(false);

    addSelectionListener
    (
      new SelectionListener()
        {
          public void selectionChanged(DragableTree src)
          {
            // Enabled only when the selection has a parent, which excludes the root.
            delete.setEnabled(m_Selection != null && m_Selection.next != null);
          }
        }
      );

    m_RightClickPopup.add(delete);
    m_RightClickPopup.addSeparator();

    delete.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The root case cannot happen here, because the item is disabled for it, so p.next is not
        // null.
        Path p = m_Selection;
        if (p == null) return;

        final DragableNode deleteFrom = p.next.node;
        final DragableNode deleteNode = p.node;
        
        // The node can refuse its own deletion from this parent; a non-null message is shown and
        // nothing changes.
        String msg = deleteNode.cannotBeDeleted(DragableTree.this, deleteFrom);

        if (msg != null)
        {
          messageCantDeleteThat(msg);
          return;
        }

        if (!confirmDelete()) return;

        // The child's position is saved before removal so unDo can reinsert the node at the same
        // index.
        final int deleteIndex = getIndex(deleteFrom, deleteNode);

        m_UndoMgr.doIt
        (new Undoable("Delete")
          { public void doIt()
            {
              deleteFrom.remove(DragableTree.this, deleteNode);
              repaint();
            }

            public void unDo()
            {
              deleteFrom.insert(DragableTree.this, deleteNode, deleteIndex);
              repaint();
            }
          }
        );
      }
    }
    );
  }
}
