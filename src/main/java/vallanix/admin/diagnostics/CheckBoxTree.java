/*
 * Shows a fixed catalogue of error codes as a Swing tree of check boxes and records which codes
 * the user turns on or off relative to a starting set. The nested root array is turned into
 * CheckNode objects by processHierarchy, and createUI installs them in a JTree whose renderer and
 * editor both hand out each node's own JCheckBox. setData then checks every leaf whose code is in
 * m_OriginalCodes, and checks each group whose children are all checked. Every check change,
 * whether from a click or from setSelected, goes through reportCheck into m_NewCodes.
 * getAddedErrorCodes and getRemovedErrorCodes then compare that list with m_OriginalCodes.
 */
package vallanix.admin.diagnostics;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CheckBoxTree extends JPanel 
{
  /**
   * ERROR_LOW_DECIMAL is the single bit 0x1000 and ERROR_HELP_CODE the single bit 0x800; neither
   * overlaps the priority values below.
   */
  static final int ERROR_LOW_DECIMAL = 0x1000;
  static final int ERROR_HELP_CODE = 0x800;

  /**
   * The priority values step by 0x2000 from 0x0000 to 0xE000, so they only ever occupy the three
   * top bits selected by ERROR_PRI_MASK.
   */
  static final int ERROR_PRI_DEBUG = 0xE000;
  static final int ERROR_PRI_ERROR = 0xC000;
  static final int ERROR_PRO_SERV = 0xA000;
  static final int ERROR_PRI_PROG = 0x8000;
  static final int ERROR_PRI_HELP = 0x6000;
  static final int ERROR_PRI_INSTR = 0x4000;
  static final int ERROR_PRI_IDLE = 0x2000;
  static final int ERROR_PRI_NONE = 0x0000;

  /**
   * Equals ERROR_LOW_DECIMAL | ERROR_CODE_NUMBER_MASK, so applying it keeps bit 0x1000 and the low
   * ten bits and clears the priority bits and bits 0x800 and 0x400; for example 0x3065 & 0x13FF
   * gives 0x1065.
   */
  static final int ERROR_CODE_MASK = 0x13FF;
  static final int ERROR_CODE_NUMBER_MASK = 0x3FF;
  static final int ERROR_PRI_MASK = 0xE000;
  static final int ERROR_PRI_MASK_SHIFT = 0x1000;
  
  
  private JTree m_Tree1; 
  private CheckNode m_Root;
  /**
   * Must hold codes already masked with ERROR_CODE_MASK, because setData compares them with
   * CheckNode.getErrorCode, which returns the masked value; an unmasked 0x3065 would never match.
   */
  private LinkedList<Integer> m_OriginalCodes;  // Error codes defined in the constructor or set later, by the method setErrorCodes()
  /**
   * Only leaf codes enter it, through errorAdded and errorRemoved, because reportCheck skips group
   * nodes.
   */
  private LinkedList<Integer> m_NewCodes;  // This contains the error codes selected in this class.
  
  /**
   * Starts with no original codes, so setData checks nothing and both difference lists stay empty
   * until the user clicks or setErrorCodes is called.
   */
  public CheckBoxTree() 
  {
    m_OriginalCodes = new LinkedList<Integer>();
    m_NewCodes = new LinkedList<Integer>();
    createUI();
    setData();  // Here the original values are fetched, AFTER the UI has been created.
  }

  /**
   * Keeps the caller's list object itself as m_OriginalCodes, so getOriginalErrorCodes returns
   * that same list; m_NewCodes starts as a separate copy so the two can differ.
   */
  public CheckBoxTree(LinkedList<Integer> viCodes) 
  {
    m_OriginalCodes = viCodes;
    m_NewCodes = new LinkedList<Integer>();
    m_NewCodes.addAll(m_OriginalCodes);    
    // createUI must come first because setData walks m_Root and expands paths in m_Tree1, which
    // are both created there.
    createUI();
    setData();  // Here the original values are fetched, AFTER the UI has been created.
  }

  /**
   * The field root is filled by an instance initializer that runs before any constructor body, so
   * getTreeRoot already sees the full array when this is called.
   */
  private void createUI()
  {
    m_Root     = getTreeRoot();
    m_Tree1    = new JTree(m_Root);
    JScrollPane scroller; 

    scroller = new JScrollPane(m_Tree1);

    CheckRenderer renderer1 = new CheckRenderer();
    CheckEditor editor1 = new CheckEditor();
    // Editing must be on for CheckEditor to receive clicks; without it the check boxes are only
    // painted and cannot be toggled.
    m_Tree1.setEditable(true);
    m_Tree1.setCellRenderer(renderer1);
    m_Tree1.setCellEditor(editor1);
    
    this.setLayout(new BorderLayout());
    this.add(scroller, BorderLayout.CENTER);    // Just one scroller for all
  }

  /**
   * Applies m_OriginalCodes bottom up: leaves first, then their groups, then the groups above
   * those, then the root. This covers the deepest nesting in the root array, which is root,
   * category, subgroup, leaf.
   */
  private void setData()
  {
    Enumeration e;
    CheckNode value;
    LinkedList<CheckNode> alParents1, alParents2;

    // depthFirstEnumeration visits children before their parents; this loop acts only on the
    // leaves it meets.
    e = m_Root.depthFirstEnumeration();

    alParents1 = new LinkedList<CheckNode>();
    alParents2 = new LinkedList<CheckNode>();
    
    while (e.hasMoreElements())
      {
      value  = (CheckNode) e.nextElement();

      // Groups are skipped here even though getErrorCode would give them 0, so only leaves are
      // matched against codes.
      if (value.isLeaf())
        {
        if (m_OriginalCodes.contains(value.getErrorCode()))
          {
          value.setSelected(true);  // This automatically causes a update to be sent to the tree

          // Parents are collected without duplicates so each group is tested once even when
          // several of its leaves match; raw codes 0x3065 and 0x3066, masked to 0x1065 and 0x1066,
          // both lead to the E1.nn group.
          CheckNode parent1 = (CheckNode) value.getParent();

          if (alParents1.contains(parent1) == false)
            alParents1.add(parent1);
          
          // For a leaf placed straight under a category, such as E7, this grandparent is the root
          // itself, so the root may also be tested in the second loop.
          if (alParents2.contains((CheckNode) parent1.getParent()) == false)
            alParents2.add((CheckNode) parent1.getParent());          
          }
        }
      }

    // Checking a group calls setSelected, which selects all its children again; they are already
    // selected, and errorAdded ignores codes it holds, so no extra codes appear.
    for (Iterator<CheckNode> iterator = alParents1.iterator(); iterator.hasNext();) 
      { 
      CheckNode node = iterator.next(); 
      
      if (allChildrenChecked(node) == true)      // Are at least all the leaves (children) checked ?
        node.setSelected(true);  // Then check the parent node also
      
      m_Tree1.expandPath(new TreePath(node.getPath()));        // Expand the tree nodes below this parent
      }    

    //
    // Second level checking of nodes
    //
    for (Iterator<CheckNode> iterator = alParents2.iterator(); iterator.hasNext();) 
      { 
      // Runs after the first loop so that a category sees the checks just set on its subgroups;
      // with the loops reversed, a category whose subgroups all become checked would stay
      // unchecked.
      CheckNode node = iterator.next(); 
      
      if (allChildrenChecked(node) == true)      // Are at least all the leaves (children) checked ?
        node.setSelected(true);  // Then check the parent node also      
      }
    
    
    // allChildrenChecked looks only at direct children, so the root is checked only if every
    // category was checked by the loops above.
    if (allChildrenChecked(m_Root) == true)   // Check for the root
      m_Root.setSelected(true);
  }
  
  /**
   * Looks only at direct children and returns true when there are none, since the loop then never
   * runs.
   */
  private boolean allChildrenChecked(CheckNode node)
  {
    CheckNode value;
    
    for (Enumeration<TreeNode> children = node.children(); children.hasMoreElements();) 
      { 
      value  = (CheckNode) children.nextElement();
          
      if (value.isSelected() == false)
        return false;
      }
    
    return true;
  }
  
  /**
   * getRowCount is read on every pass and grows as rows open, so nodes revealed by expanding row i
   * are reached later in the same loop.
   */
  private void expandAll()
  {
    for (int i = 0; i < m_Tree1.getRowCount(); i++) 
      m_Tree1.expandRow(i);
  }

  /**
   * The renderer hands out live JCheckBox objects and changing them does not notify the tree, so
   * the tree is revalidated and repainted to show the new states.
   */
  protected void repaintTree() 
  {
    m_Tree1.revalidate();
    m_Tree1.repaint();
  }  // method

  /**
   * Called through reportCheck for every leaf that becomes checked; the contains test keeps each
   * code at most once even when setData and a later click select the same leaf.
   */
  protected void errorAdded(Error error) 
  {
    Integer value = new Integer(error.m_nCode);
    if (m_NewCodes.contains(value) == false)
      m_NewCodes.add(value);
  }  // method

  /**
   * The value is boxed, so LinkedList.remove(Object) removes the matching code; passing an int
   * would select remove(int) and remove by position instead.
   */
  protected void errorRemoved(Error error) 
  {
    Integer value = new Integer(error.m_nCode);
    if (m_NewCodes.contains(value) == true)
      m_NewCodes.remove(value);
  }

  /**
   * Returns the codes in m_NewCodes that are absent from m_OriginalCodes, in m_NewCodes order;
   * e.g. originals [0x1065, 0x10C9] and new [0x10C9, 0x0022] give [0x0022].
   */
  public LinkedList<Integer> getAddedErrorCodes()
  {
    LinkedList<Integer> alCodesToAdd = new LinkedList<Integer>();
    
    for (Iterator<Integer> iterator = m_NewCodes.iterator(); iterator.hasNext();)
      {
      Integer value = iterator.next();

      if (m_OriginalCodes.contains(value) == false)
        alCodesToAdd.add(value);      
      }   
    
    return(alCodesToAdd);
  }

  /**
   * Mirror of getAddedErrorCodes: the originals no longer present in m_NewCodes; with the same
   * example it gives [0x1065].
   */
  public LinkedList<Integer> getRemovedErrorCodes()
  {
    LinkedList<Integer> alCodesToRemove = new LinkedList<Integer>();
    for (Iterator<Integer> iterator = m_OriginalCodes.iterator(); iterator.hasNext();)
      {
      Integer value = iterator.next();

      if (m_NewCodes.contains(value) == false)
        alCodesToRemove.add(value);
      }   
    
    return(alCodesToRemove);
  }
    
  /**
   * Returns the list object held, not a copy, so changes made to it alter what the two difference
   * methods compare against.
   */
  public LinkedList<Integer> getOriginalErrorCodes()
  {
    return m_OriginalCodes;
  }
  
  /**
   * Appends the new originals to m_NewCodes without removing earlier entries, and setData only
   * turns checks on, so boxes checked before this call stay checked.
   */
  public void setErrorCodes(LinkedList<Integer> viCodes)
  {
    m_OriginalCodes = viCodes; 
    m_NewCodes.addAll(m_OriginalCodes);    
    setData();
  }
  
  /**
   * @see java.awt.Component#getPreferredSize()
   */
  @Override
  public Dimension getPreferredSize() 
  {
    // Fixed at 600 by 650 pixels whatever the tree holds.
    return new Dimension(400 + 200, 500 + 150);
  }

  /**
   * @see java.awt.Component#getMinimumSize()
   */
  @Override
  public Dimension getMinimumSize() 
  {
    // Returning the preferred size keeps layouts from shrinking the panel below 600 by 650.
    return getPreferredSize();
  }
  
  /**
   * This class represents an error which can be checked 
   */
  class Error 
  {
    /**
     * One catalogue entry: a group entry carries only display text and code 0, while a leaf
     * carries a masked numeric code plus its short code label; two raw codes differing only in
     * masked-off bits compare equal here.
     */
    int m_nCode;
    String m_Code;    
    String m_Text;
    boolean m_bGroup;
    private boolean m_bChecked = false;  // It is all false when the tree is created; the checks are not restored here
    
    Error(int code, String codeText, String text) 
    {
      // For example 0x82DB becomes 0x02DB, because its only bit outside the mask is 0x8000.
      m_nCode = code & ERROR_CODE_MASK;
      m_Code = codeText;
      m_Text = text;
      m_bGroup = false;
    } 

    Error(String text) 
    {
      // m_Code stays null for groups; toString never reads it in that case, so group labels show
      // only the text.
      m_Text = text;
      m_nCode = 0;
      m_bGroup = true;
    } 

    boolean isChecked()
    {
      return(m_bChecked);
    }
    
    boolean isGroupObject()
    {
      return(m_bGroup);
    }

    void setChecked(boolean value)
    {
      m_bChecked = value;
    }
    
    // This returns the string to be displayed by the renderer.
    @Override
    public String toString() 
    {
      // Leaf labels join the short code and the text, e.g. "E1.01 Main water valve short
      // circuit.".
      if (m_bGroup == true)
        return(m_Text);
      else
        return(m_Code + " " + m_Text);
    }
  }  // class Error
  
  /**
   * This class represents a node in a CheckBoxTree.
   */
  class CheckNode extends DefaultMutableTreeNode 
  {
    /**
     * Each node owns one box that both the renderer and the editor reuse, so the box's selected
     * state is the node's checked state.
     */
    JCheckBox m_CheckBox;

    /**
     * The text of the given error becomes the text for the check box. 
     */
    public CheckNode(Error err) 
    {
      // The Error becomes the user object, which getErrorCode and reportCheck read back by
      // casting.
      super(err);
      
      // The label is fixed here from toString and is not refreshed if the Error changes later.
      m_CheckBox = new JCheckBox(err.toString());

      // Action events come from user clicks, not from JCheckBox.setSelected, so this listener
      // handles clicks while setSelected below reports changes made in code.
      m_CheckBox.addActionListener(new ActionListener() 
      {
        public void actionPerformed(ActionEvent ev) 
        {
          reportCheck(m_CheckBox.isSelected());
          updateDescendants(); 
        }
      });
    }
    
    // This gives the error code but only if this is a leaf, that is, a selectable item.
    public Integer getErrorCode() 
    {
      // Groups return 0, so setData's contains test matches only leaves unless m_OriginalCodes
      // holds 0.
      Error err = (Error) getUserObject();
      
      if (err.isGroupObject() == true)
        return(new Integer(0));
      else
        return(new Integer(err.m_nCode));
    }
    
    /**
     * If this node is clicked, its children should reflect 
     * this state. 
     */
    public void updateDescendants()
    {
      Enumeration e;  
      CheckNode      value;
      
      // children is the inherited child list, which is null until a child is added, so leaves go
      // straight to the repaint.
      if (children != null) 
        {
        // The state is read once and pushed into each child through setSelected, which recurses,
        // so a click on a category checks or clears every node below it.
        boolean check = m_CheckBox.isSelected();
        
        for (e=children.elements(); e.hasMoreElements(); ) 
          {
          value  = (CheckNode) e.nextElement();
          value.setSelected(check);
          }
        } 
      
      // Runs once per node reached, so one click on a large group triggers a repaint for each node
      // beneath it.
      repaintTree();
    } 

    public boolean isSelected() 
    {
      return m_CheckBox.isSelected(); 
    } 

    public void setSelected(boolean b) 
    {
      // AbstractButton.setSelected fires no action event, so the report and the cascade must be
      // called explicitly here.
      m_CheckBox.setSelected(b); 
      reportCheck(b);
      updateDescendants();
    } 
    
    public void reportCheck(boolean b) 
    {
      // Only leaf state is recorded; groups return early so their 0 code never enters m_NewCodes.
      Error err = (Error) getUserObject();
      
      if (err.isGroupObject() == true)
        return;
      
      if (b == true)
        errorAdded(err);
      else 
        errorRemoved(err);
    } 

    public JCheckBox getCheckBox() { return m_CheckBox; } 
  } 

  /**
   * The TreeCellRenderer. All this does is hand the tree the checkbox which was  
   * created by the Node.  
   */
  class CheckRenderer implements TreeCellRenderer 
  {
    /**
     * The tree's selection and focus flags are ignored, so selected rows look the same as others.
     */
    public Component getTreeCellRendererComponent( 
      JTree tree, Object value, boolean isSelected, boolean isExpanded, 
                       boolean isLeaf, int row, boolean focus) 
    {
      CheckNode node = (CheckNode)value; 
      return node.getCheckBox(); 

    } // method
  } // class

  /**
   * The TreeCellEditor. This is basically the same thing as the renderer. 
   */
  class CheckEditor implements TreeCellEditor 
  {
    /**
     * Returns the same box the renderer paints, so the click lands on it and fires the node's
     * action listener.
     */
    public Component getTreeCellEditorComponent(
      JTree tree, Object value, boolean isSelected, boolean expanded, 
                        boolean leaf, int row) 
    {
      CheckNode node = (CheckNode)value; 
      return node.getCheckBox(); 
    } 

    /**
     * The returned value carries no state; node state lives in the check boxes themselves.
     */
    public Object getCellEditorValue() { return this; } 

    // The real listeners will be the Check boxes, not these containers. 
    public void addCellEditorListener(CellEditorListener l) { } 
    public void removeCellEditorListener(CellEditorListener l) { } 

    public void cancelCellEditing() { } 

    /**
     * Always accepts ending the edit, so the tree can leave editing mode whenever it asks.
     */
    public boolean stopCellEditing() { return true; } 

    /**
     * Editing starts only on mouse events with a click count of 1; keyboard events and the later
     * clicks of a multi-click return false.
     */
    public boolean isCellEditable(EventObject event) 
    {
      if (event instanceof MouseEvent) 
        {
        MouseEvent mouseEvent = (MouseEvent)event;
        if (mouseEvent.getClickCount() == 1) return true; 
        } 

      return false;
    } 

    /**
     * Clicking a box also selects its row in the tree.
     */
    public boolean shouldSelectCell(EventObject event) { return true; } 
  }
  
  /**
   * Each array starts with the group Error for its node; later entries are leaf Errors or nested
   * arrays for subgroups, in display order. Codes are written raw here and masked by the Error
   * constructor.
   */
  Object root[] = 
    {
      new Error("PLANMECA COMPACT UNIT ERROR CODES"),
      new Object[] 
        {
        new Error("General errors"),
        new Object[] 
          {
          new Error("E1.nn Output short circuit on MCB."),
          new Error(0x3065, "E1.01", "Main water valve short circuit."),
          new Error(0x3066, "E1.02", "Main air valve short circuit."),
          new Error(0x3067, "E1.03", "Bowl rinse valve short circuit."),
          new Error(0x3068, "E1.04", "Cup filling valve short circuit."),
          new Error(0x3069, "E1.05", "Water flush valve short circuit"),
          new Error(0x306A, "E1.06", "Separator pulse valve short circuit (only with Microvac\u2019s)."),
          new Error(0x306B, "E1.07", "Ejector valve short circuit (only if defined as an option)."),
          new Error(0x306C, "E1.08", "Extra out 1 short circuit (High volume membrane valve, reserved)."),
          new Error(0x306D, "E1.09", "Extra out 2 short circuit (Saliva suction membrane valve, reserved)."),
          new Error(0x306E, "E1.10", "Extra out 3 short circuit (Reserved)."),
          new Error(0x306F, "E1.11", "Separator start signal/Microvac\u2019s start valve short circuit."),
          new Error(0x3070, "E1.12", "Assistant syringe water valve short circuit."),
          new Error(0x3071, "E1.13", "Separator alarm reset signal short circuit."),
          new Error(0x3072, "E1.14", "PLANET output (ELMP) short circuit."),    
          },
        new Object[] 
          {
          new Error("E2.nn Output (Valve/Aux) open circuit on MCB."),
          new Error(0x30C9, "E2.01", "Incoming water valve open circuit."),
          new Error(0x30CA, "E2.02", "Incoming air valve open circuit."),
          new Error(0x30CB, "E2.03", "Bowl rinse valve open circuit."),
          new Error(0x30CC, "E2.04", "Cup filling valve open circuit."),
          new Error(0x30CE, "E2.06", "Separator pulse valve open circuit (only with Microvac\u2019s)."),
          new Error(0x30D3, "E2.11", "Separator start signal open circuit / Microvac valve open circuit."),
          new Error(0x30D4, "E2.12", "Assistant syringe water valve open circuit."),
          new Error(0x30D5, "E2.13", "Separator alarm reset signal open circuit."),
          },
        new Object[] 
          {
          new Error("E3.n General pressure problem"),
          new Error(0x401F, "E3.1", "Incoming air pressure compared to the water pressure is too low."),
          new Error(0x4022, "E3.4", "Internal air pressure (after pressure regulator) is too low."),
          new Error(0x4023, "E3.5", "Internal air pressure (after pressure regulator) is too high."),
          },
        new Object[] 
          {
          new Error("E4.n Short circuit in the cable from the MCB to the control panel/suction holder."),
          new Error(0x2029, "E4.1", "Short circuit in branch 1."),
          new Error(0x202A, "E4.2", "Short circuit in branch 2."),
          },  
        },
      new Object[] 
        {
        new Error("Power supply errors"),
        new Error(0x2046, "E7", "IPS (Instrument Power Supply) voltage failure on MCB."),
        new Error(0x205A, "E9", "Internal operating voltage too low (or mains < 15% under nominal rating)."),
        new Error(0x2064, "E10", "Internal operating voltage too high (or mains >15% over nominal rating)."),
        new Object[] 
          {
          new Error("E11.n Secondary fuse blown on MCB."),
          new Error(0x206F, "E11.1", "OP-light fuse (F5) and/or Water heater fuse (F7) is blown on the MCB."),
          new Error(0x2070, "E11.2", "Separator fuse (F6) and/or the Syringe heater fuse (F8) is blown on the MCB."),
          new Error(0x2071, "E11.3", "Either of the +24V electronics fuses (F9 or F10) is blown on the MCB."),
          },
        new Error(0x2082, "E13", "Mains frequency is outside acceptable range (< 47 or >63 Hz)."),
        new Error(0x208C, "E14", "IPS heatsink temperature measurement sensor error."),
        new Error(0x2096, "E15", "IPS heatsink running too hot on MCB (heatsink not attached properly to elec\u00adtronics box)."),
        new Object[] 
          {
          new Error("E16.n Attached scaler electronics is of new type."),
          new Error(0x40A1, "E16.1", "New type of scaler electronics is attached to MCB."),
          new Error(0x40A2, "E16.2", "New type of scaler electronics is attached to IMUX."),
          },
        },
      new Object[] 
        {
        new Error("Control panel errors"),
        new Object[] 
          {
          new Error("E19.n Control panel is of new type, update software on MCB."),
          new Error(0x20BF, "E19.1", "Control panel in branch 1 is of new type."),
          new Error(0x20C0, "E19.2", "Control panel in branch 2 is of new type."),    
          },
        new Object[] 
          {
          new Error("E20.n Control panel key is stuck during selftest."),
          new Error(0x20C9, "E20.1", "Control panel key 1 stuck."),
          new Error(0x20CA, "E20.2", "Control panel key 2 stuck."),
          },
        },
      new Object[] 
        {
        new Error("Instrument errors"),
        new Error(0x40E6, "E23", "Polymerization (light curing) light bulb is overheated, blown, or not in the socket."),
        new Error(0x40FA, "E25", "Satelec mini L.E.D. polymerization light requires IMUX PCB version F or later."),
        },   
      new Object[] 
        {
        new Error("Instrument multiplexer errors"),
        new Object[] 
          {
          new Error("E28.n Error in instrument hose identification system in IMUX."),
          new Error(0x4119, "E28.1", "Reference resistor signal out of bounds  when unit is switched on."),
          new Error(0x411A, "E28.2", "Active instrument signal out of bounds."),
          new Error(0x411B, "E28.3", "Syringe signal out of bounds."),
          new Error(0x411C, "E28.4", "Reference resistor signal out of bounds when instrument is activated."),
          new Error(0x411D, "E28.5", "Syringe signal changes during use (blinking)."),
          },
        new Error(0x2122, "E29", "Voltage error in fibre light power supply in IMUX."),
        new Object[] 
          {
          new Error("E32.n Error in serial communication between MCB and IMUX."),
          new Error(0x4141, "E32.1", "IMUX is not responding. IMUX cable disconnected or failure in cable or IMUX."),
          new Error(0x4142, "E32.2", "IMUX software is not compatible (IMUX is of new type), with the MCB software."),
          new Error(0x4143, "E32.3", "IMUX data error (cable short circuit) (data low all the time)."),
          new Error(0x4144, "E32.4", "IMUX communication error (checksum or parity) (1 sec timeout)."),
          new Error(0x4145, "E32.5", "Wrong IMUX type or wrong unit type, see service mode 100 and 103."),
          },  
        new Object[] 
          {
          new Error("E33.n IMUX output short circuit (valve or wire short circuit).)"),
          new Error(0x414B, "E33.1", "Syringe select valve open circuit."),
          new Error(0x414C, "E33.2", "Instrument 1 select valve open circuit."),
          new Error(0x414D, "E33.3", "Instrument 2 select valve open circuit."),
          new Error(0x414E, "E33.4", "Instrument 3 select valve open circuit."),
          new Error(0x414F, "E33.5", "Instrument 4 select valve open circuit."),
          new Error(0x4151, "E33.7", "Drive/Cooling air valve open circuit."),
          new Error(0x4152, "E33.8", "Air coolant valve circuit."),
          new Error(0x4153, "E33.9", "Water coolant valve circuit."),
          }, 
        new Object[] 
          {
          new Error("E34.n IMUX output open circuit (valve or wire open circuit).)"),
          new Error(0x2155, "E34.1", "Syringe select valve open circuit."),
          new Error(0x4156, "E34.2", "Instrument 1 select valve open circuit."),
          new Error(0x4157, "E34.3", "Instrument 2 select valve open circuit."),
          new Error(0x4158, "E34.4", "Instrument 3 select valve open circuit."),
          new Error(0x4159, "E34.5", "Instrument 4 select valve open circuit."),
          new Error(0x215B, "E34.7", "Drive/Cooling air valve open circuit."),
          new Error(0x215C, "E34.8", "Air coolant valve circuit."),
          new Error(0x215D, "E34.9", "Water coolant valve circuit."),
          }, 
        new Object[] 
          {
          new Error("E35.n IMUX pressure sensor offset error (signal outside range)."),
          new Error(0x215F, "E35.1", "Drive/Cooling air pressure sensor output <0.2V."),
          new Error(0x2160, "E35.2", "Air coolant pressure sensor output <0.2V."),
          new Error(0x2161, "E35.3", "Water coolant pressure sensor output <0.2V."),
          new Error(0x2162, "E35.4", "Differential pressure sensor output <0.2V."),
          }, 
        new Object[] 
          {
          new Error("E36.n IMUX pressure sensor error (signal voltage too high)."),
          new Error(0x2169, "E36.1", "Drive/Cooling air pressure sensor output >5V."),
          new Error(0x216A, "E36.2", "Air coolant pressure sensor output >5V."),
          new Error(0x216B, "E36.3", "Water coolant pressure sensor output >5V."),
          new Error(0x216C, "E36.4", "Differential pressure sensor output >5V."),
          }, 
        new Error(0x2172, "E37", "Pressure sensor cable not properly attached to the IMUX."),
        new Error(0x4186, "E39", "Drive (cooling) air valve control servo cannot maintain pressure to instrument."),
        new Error(0x41A4, "E42", "Air coolant (spray air) valve control servo cannot maintain pressure to instru\u00adment."),
        new Error(0x41C2, "E45", "Water coolant (spray water) valve control servo cannot maintain pressure to instrument."),
        },
      new Object[] 
        {
        new Error("Suction tube holder errors"),
        new Object[] 
          {
          new Error("E47.n Suction tube holder is of new type. Update MCB software."),
          new Error(0x21D7, "E47.1", "Suction holder in branch 1 is of new type."),
          new Error(0x21D8, "E47.2", "Suction holder in branch 2 is of new type."),
          },
        new Object[] 
          {
          new Error("E48.n Number of attached suction tube holders is wrong."),
          new Error(0x21E1, "E48.1", "No suction holders detected."),
          },
        new Object[] 
          {
          new Error("E49.n Suction holder PCB or its cable is faulty"),
          new Error(0x21EB, "E49.1", "Suction holder PCB or its cable is faulty in branch 1."),
          new Error(0x21EC, "E49.2", "Suction holder PCB or its cable is faulty in branch 2."),
          },
        },
      new Object[] 
        {
        new Error("Foot control errors"),
        new Object[] 
          {
          new Error("E51.n Cable from foot control is loose or connected into wrong connector on MCB."),
          new Error(0x2200, "E51.2", "Foot control is not responding."),
          },
        new Error(0x2208, "E52", "Foot control is of a new type. Update software on MCB."),
        new Error(0x2212, "E53", "Foot control serial communication (data) failure."),
        new Object[] 
          {
          new Error("E54.n Foot control calibration error."),
          new Error(0x221C, "E54.0", "Unknown error."),
          new Error(0x221D, "E54.1", "Foot control EEPROM write failure."),
          new Error(0x221E, "E54.2", "Foot control EEPROM read failure."),
          new Error(0x221F, "E54.3", "Pedal too far from the sensors, channel A."),
          new Error(0x2220, "E54.4", "Pedal too far from the sensors, channel B."),
          new Error(0x2221, "E54.5", "Sensor plate is too much tilted to either side, checksum error."),
          new Error(0x2222, "E54.6", "Sensor plate is too close to the PCB, channel A."),
          new Error(0x2223, "E54.7", "Sensor plate is too close to the PCB, channel B."),
          new Error(0x2224, "E54.8", "Foot control re-trigger error. Calibrate the foot control."),
          },
        },
      new Object[] 
        {
        new Error("Operating light errors"),
        new Error(0x2230, "E56", "OP-light is erroneously connected (bulb and push-button cross-connected)."),  
        new Error(0x2244, "E58", "Operating light bulb burned out."),
        },
      new Object[] 
        {
        new Error("Separator system errors"),
        new Object[]
          {
          new Error("E59.n The separator is reporting an functional error."),
          new Error(0x224F, "E59.1", "The Metasys separator is reporting an functional error."),
          new Error(0x2250, "E59.2", "The D\u00fcrr separator is reporting an functional error."),
          },
        new Error(0x2258, "E60", "The separator (only D\u00fcrr or Metasys) is not responding or the cable is faulty."),
        new Error(0x2262, "E61", "The separator is flooded (only Microvac) with too much water."),
        new Error(0x226C, "E62", "The newly attached separator is of unknown type. Please update the MCB software."),
        new Object[] 
          {
          new Error("E63.n Water Management System error."),
          new Error(0x2277, "E63.1", "There is WMS installed and there should not be (according to service mode)."),
          new Error(0x2278, "E63.2", "There is no WMS found and there should be according to service mode."),
          },
        },
      new Object[] 
        {
        new Error("Patient chair errors"),
        new Error(0x2280, "E64", "Seat position potentiometer or its cable is faulty or disconnected."),
        new Error(0x228A, "E65", "Lift motor does not run or no signal from position sensing potentiometer."),
        new Error(0x2294, "E66", "Lift motor or its position pot cable has a wrong connection."),
        new Error(0x229E, "E67", "Backrest position potentiometer or its cable is faulty or disconnected."),
        new Error(0x22A8, "E68", "Backrest motor does not run or no signal from position sensing potentiometer."),
        new Error(0x22B2, "E69", "Backrest motor or its position pot cable has a wrong connection."),
        },
        new Object[] 
          {
          new Error("Main CPU errors"),
          new Object[]
            {
            new Error("E72.n Software chip (EPROM or Flash-EPROM) error."),
            new Error(0x42D1, "E72.1", "Main software is corrupted. Replace Flash- EPROM."),            
            new Error(0x22D2, "E72.2", "Program (Flash-EPROM) error. Boot software is corrupted. Replace Flash- EPROM."),
            },
          new Object[]
            {
            new Error("E73.n CPU internal EEPROM error."),
            new Error(0x82DB, "E73.1", "EEPROM error, CPU EEPROM erase/program failure, replace CPU."),            
            new Error(0x82DC, "E73.2", "CPU configuration register contents are wrong, replace CPU."),            
            new Error(0x42DD, "E73.3", "CPU EEPROM checksum error."),            
            new Error(0x82DE, "E73.4", "CPU EEPROM checksum programmed. Replace CPU if error occurs often."),            
            },
          new Object[]
            {
            new Error("E74.n CPU RAM problem."),
            new Error(0x22E5, "E74.1", "RAM error, External RAM test failure, replace RAM."),            
            new Error(0x22E6, "E74.2", "CPU RAM test failure, replace CPU."),            
            },
          new Object[]
            {
            new Error("E75.n Program structure error."),
            new Error(0x82EF, "E75.1", "CPU error, Watchdog reset."),            
            new Error(0x82F0, "E75.2", "Illegal OP-code."),            
            new Error(0x82F1, "E75.3", "Illegal vector."),            
            new Error(0x82F4, "E75.6", "Mains voltage failure."),            
            new Error(0x82F5, "E75.7", "Clock monitor reset."),            
            },
          new Error(0x8302, "E77", "Error in communicating with external serial device."),            
          },
        new Object[] 
          {
          new Error("Headrest errors"),
          new Object[]
            {
            new Error("E80.n Headrest error."),
            
            new Error(0x4321, "E80.1", "Headrest should be installed but is not found (according to service mode)."),
            new Error(0x2322, "E80.2", "Headrest should not be installed but is found (according to service mode)."),
            },
          new Object[]
            {
            new Error("E81.n Headrest communication error."),
            new Error(0x432B, "E81.1", "Headrest communication error."),
            },
          new Object[]
            {
            new Error("E82.n Headrest software error."),  
            new Error(0x4334, "E82.0", "Headrest has wrong software version."),  
            new Error(0x2335, "E82.1", "MCB Flash has different headrest SW than it is compatible."),  
            },  
          },
      };

  /**
   * This returns the root of the tree. It just parses
   * the array above.
   */
  public CheckNode getTreeRoot() 
  {
    // Builds new nodes on every call; only the tree built in createUI is shown, so a later call
    // returns nodes not attached to m_Tree1.
    return processHierarchy(root); 
  }

  private CheckNode processHierarchy(Object[] hierarchy) 
  {
    CheckNode menuNode; 
    Object nodeSpecifier;

    // Index 0 must be an Error, or the cast throws ClassCastException; an array holding only that
    // entry yields a node with no children.
    menuNode = new CheckNode((Error) hierarchy[0]);
    
    for (int i = 1; i < hierarchy.length; i++) 
      {
      Object obj = hierarchy[i]; 

      // Nested arrays recurse into subgroup nodes; anything else must be an Error and becomes a
      // leaf.
      if (obj instanceof Object[]) 
        nodeSpecifier = processHierarchy((Object[])obj);
      else
        nodeSpecifier = new CheckNode((Error)obj); // Leaf 

      // add appends, so children keep the order of the array, which is the order the tree shows.
      menuNode.add((CheckNode) nodeSpecifier);
    }

    return menuNode;
  }
}  // class
