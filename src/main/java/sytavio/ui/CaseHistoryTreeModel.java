/*
 * Builds a Swing tree model of the case history by expanding each dental note's menu path into one
 * node per level, starting with a date-level node at nesting -1 under the root. The public insert
 * hands off to the recursive private insert. At each level it builds a candidate node and asks
 * canCombine about every existing child of the current node. If any child matches, the last
 * matching one is reused, and the note's selection and identity are merged into it. If none
 * matches, the candidate is appended through insertNodeInto, which stamps an increasing insert
 * order. canCombine weighs grouping, bridge actions, label text, perio measurements, tree level
 * and mucosal sites, while hasPerio caches its answer on the note.
 */
package sytavio.ui;

import java.awt.Point;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import sytavio.enums.ActionType;
import sytavio.enums.MucosalAreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.menueditor.ButtonDesc;
import sytavio.menueditor.ColumnDesc;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.PopupDesc;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.MucosalAreaSet;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;

import evronia.types.DRConstants;
import evronia.typesg.DentalNoteAttr;

public class CaseHistoryTreeModel extends DefaultTreeModel {

  private RootDesc m_ClinicalContent;
  
  private DentalRecord m_DR;
  
  /**
   * Next insert-order stamp; starts at 1 and is incremented by every insertNodeInto call, so it
   * always equals the number of insertions plus one.
   */
  private int m_Counter;
  
  public RootDesc getClinicalContent() { return m_ClinicalContent; }
  
  public CaseHistoryTreeModel(DentalRecord dr, CaseHistoryTreeNode root) {
    super(root);
    m_ClinicalContent = dr.getClinicalContent();
    m_DR = dr;
    m_Counter = 1;
  }

  
  /**
   * Returns the next insert-order value rather than a node count; after three insertions this
   * returns 4.
   */
  public int getOpenCount() { return m_Counter; }
  

  
  /**
   * True when any attribute lies in the perio measurement range with a non-zero int value; a note
   * with a null attribute list returns false without caching.
   */
  public static boolean hasPerio(ADentalNote note) {
    
    if (note.getDentalNoteAttrs() == null)
      return false;

    // The answer is cached on the note as a Boolean, so the attribute list is scanned at most once
    // per note.
    if (note.m_HasPerio != null)
      return note.m_HasPerio.booleanValue();

    for (DentalNoteAttr dna : note.getDentalNoteAttrs()) {
      
      // perio attributes occupy the attribute type range 2000..2511
      if (dna.getAttrType() >= DRConstants.ATTR_PERIO_MEASUREMENT_FIRST &&
          dna.getAttrType() < DRConstants.ATTR_PERIO_MEASUREMENT_LAST &&
          dna.getIntValue() != 0)
      {
        note.m_HasPerio = new Boolean(true);
        return true;
      }
    }

    note.m_HasPerio = new Boolean(false);
    return false;
    
  }
  /**
   * determines, if a new node can be merged into an existing one
   * without having to be added to the totally shown node count
   */
  private boolean canCombine(
      CaseHistoryTreeNode oldnode, CaseHistoryTreeNode newnode, int nesting, boolean combine,
      boolean lastchild, boolean oralstatus) {
    
    // The private insert always passes a freshly built, unattached candidate as newnode, so its
    // level is 0 and it has no children. Levels count from the root at 0: the date node is at
    // level 1, and a menu entry at nesting n is at level n + 2.
    MenuPath oldpath, newpath;
    
    oldpath = oldnode.m_Note.getMenuPath();
    newpath = newnode.m_Note.getMenuPath();
    
    // Two notes form a sequence only when they share a non-zero group; group 0 means ungrouped.
    boolean issequence = 
      (oldnode.m_Note.getGroup() == newnode.m_Note.getGroup());
    
    if (oldnode.m_Note.getGroup() == 0)
      issequence = false;
    
    String newn = newnode.toString(false);
    String oldn = oldnode.toString(false);

    boolean oldbridge = false, newbridge = false;
    
    // A note counts as a bridge action when its action type name contains BRIDGE, ABUTMENT or
    // PONTIC; both action IDs must be positive for either flag to be set.
    if (oldnode.m_Note.getActionID() > 0 &&
        newnode.m_Note.getActionID() > 0) {
      

      ActionType at = ActionType.fromInt(oldnode.m_Note.getActionID());
      String atname = at.asString();
      
      if (atname.indexOf("BRIDGE") >= 0 ||
          atname.indexOf("ABUTMENT") >= 0 ||
          atname.indexOf("PONTIC") >= 0) {      
        
        oldbridge = true;
      }
      
      at = ActionType.fromInt(newnode.m_Note.getActionID());
      atname = at.asString();
      
      if (atname.indexOf("BRIDGE") >= 0 ||
          atname.indexOf("ABUTMENT") >= 0 ||
          atname.indexOf("PONTIC") >= 0) {      
        
        newbridge = true;
      }
    }
    
    // Sequence members that are both leaves can merge early, either as MAF or canal inputs with
    // equal text, or as two bridge actions.
    if (issequence && 
        newnode.getChildCount() == 0 &&
        oldnode.getChildCount() == 0) {
      
      //only combine with the last entry of the parent
      if (oldnode.getParent().getChildAt(
          oldnode.getParent().getChildCount() - 1).equals(oldnode)) {
     
      
        if (oldnode.m_Note.getInputType() == NumericInputType.MAF &&
            newnode.m_Note.getInputType() == NumericInputType.MAF) {

          if (newn.equals(oldn)) 
            return true;
        }
        
        if (oldnode.m_Note.getInputType() == NumericInputType.CANAL &&
            newnode.m_Note.getInputType() == NumericInputType.CANAL) {

          if (newn.equals(oldn)) 
            return true;
        }
      }

      
      
      // Two bridge actions in the same sequence always combine. The bridge label is first taken
      // from the final menu item's parent text, then from the enclosing popup's text when the
      // button sits in a column of a popup, and finally from the default bridge name.
      if (oldbridge && newbridge) {

        MenuPath m_MenuPath = oldnode.m_Note.getMenuPath();
        
        if (m_MenuPath != null && !m_MenuPath.isEmpty()) {
          
          DentalMenuItem dmi = m_MenuPath.getFinalNode(m_DR.getClinicalContent());
          
          String value = "";
          
          if (dmi != null) {
            
            value = dmi.getParentText();
  
            if (value == null || value.trim().length() < 1) {
  
              ButtonDesc bd = m_DR.getClinicalContent().getButtonDesc(dmi.getID());
  
              if (bd != null) {
              
                if (bd.getParent() instanceof ColumnDesc) {
    
                  ColumnDesc cd = (ColumnDesc) bd.getParent();
                  
                  if (cd.getParent() instanceof PopupDesc) {
                    
                    PopupDesc pd = (PopupDesc) cd.getParent();
                    
                    value = pd.getNodeText();
                  }
                }
              }
              
              
              if (value == null || value.length() < 1)
                value = ButtonDesc.m_BridgeName;
                
            }
  
            // Both nodes receive the same label, but only when the final menu item resolves;
            // otherwise their bridge names are left unchanged.
            oldnode.m_BridgeName = value;
            newnode.m_BridgeName = value;
            
            
          }
        }
        
        return true; 
      }
      
      
    }
    
    // Label text is compared without the tooth range, so the same action on different teeth still
    // counts as equal here.
    boolean textequal = newn.equals(oldn);
    
    //if this modifies the appoval state of the existing note
    // do not combine
    if (textequal && 
          newnode.m_Note.getApprovalState() != oldnode.m_Note.getApprovalState() &&
          newnode.getChildCount() == 0 &&
          oldnode.getChildCount() == 0) {
      
      textequal = false;
    }
    
    
    if (textequal && 
        newnode.getChildCount() == 0 &&
        oldnode.getChildCount() == 0) {
          
          
      // For leaves, equal text is still rejected when only one side is a bridge action, when
      // either side opens an x-ray or retake, or when either menu path cannot be resolved to a
      // menu item.
      if (oldbridge != newbridge)
        textequal = false;
    
    
      DentalMenuItem dmiold, dminew;
      dmiold = oldpath.getFinalNode(m_ClinicalContent);
      dminew = newpath.getFinalNode(m_ClinicalContent);
  
      if (dmiold != null && dminew != null) {
  
        if (dmiold.isXrayEnabler() || dminew.isXrayEnabler() ||
            dmiold.isRetakeEnabler() || dminew.isRetakeEnabler()) {
    
          textequal = false;
        }
      }
      else
        textequal = false;

    }

    
    boolean oldhasperio = hasPerio(oldnode.m_Note);
    boolean newhasperio = hasPerio(newnode.m_Note);
    
    // The rules inside this block apply unless both notes carry perio measurements; perio pairs go
    // to the rules further down.
    if (!(oldhasperio && newhasperio)) {
      
      // A leaf deeper than level 3, that is at nesting 2 or more, merges only with the last child
      // of its parent, so repeated entries separated by other entries stay apart.
      if ((((oldnode.getLevel() > 3) && oldnode.getChildCount() == 0)
          ||
          ((newnode.getLevel() > 3) && newnode.getChildCount() == 0)) &&
          textequal) {

        //only combine last entries
        if (oldnode.getParent().getChildAt(oldnode.getParent().getChildCount() - 1).equals(oldnode))
          return true;
        else
          return false;
        
      }
      if (textequal) {

        //if new and old node have same subactions, then combine
        if (oldnode.getChildCount() > 0 && !issequence) {
          
          // For non-progress notes, the full labels including tooth range must match. If they do,
          // merging at level 2 (nesting 0) is further limited to the last child.
          if (newnode.m_Note.getNoteType() != NoteTypeType.PROGRESS_NOTE &&
              oldnode.m_Note.getNoteType() != NoteTypeType.PROGRESS_NOTE) {
          
            String newns = newnode.toString(true);
            String oldns = oldnode.toString(true);
            
            if (newns.equals(oldns)) {
              
              // Extraoral or mucosal selections below level 3 merge only when both nodes resolve
              // to the same mucosal point.
              if ((!newnode.m_Selection.containsExtraoral() && !newnode.m_Selection.containsMucosal()) ||
                  oldnode.getLevel() <= 3) {
                
                if (oldnode.getLevel() == 2) {
                  if (oldnode.getParent().getChildAt(oldnode.getParent().getChildCount() - 1).equals(oldnode))
                    return true;
                  else
                    return false;
                }
                return true;
              }
              else {
                if (newnode.m_Selection.containsMucosal()) {
                  
                  // p1 ends up as the last non-null point found across all entries and areas of
                  // the new selection; p2 below is found the same way for the existing node.
                  Point p1 = null;
                  
                  // get sites (points) from node we want to attach
                  
                  for (SelectionEntry se : newnode.m_Selection) {
                    
                    MucosalAreaSet mas = se.getMucosalAreas();
                    
                    Iterator masi = mas.iterator();
                   
                    while (masi.hasNext()) {
                      
                      MucosalAreaType mat = (MucosalAreaType) masi.next();
                      
                      if (mas.getPoint(mat.intValue()) != null) {
                        p1 = mas.getPoint(mat.intValue());
                      }
                    }
                  }
                  
                  
                  // get sites (points) from node that already exists
                  
                  Point p2 = null;
                  
                  for (SelectionEntry se : oldnode.m_Selection) {
                    
                    MucosalAreaSet mas = se.getMucosalAreas();
                    
                    Iterator masi = mas.iterator();
                   
                    while (masi.hasNext()) {
                      
                      MucosalAreaType mat = (MucosalAreaType) masi.next();
                      
                      if (mas.getPoint(mat.intValue()) != null) {
                        p2 = mas.getPoint(mat.intValue());
                      }
                    }
                  }
                  
                  
                  if (p1 != null &&
                      p2 != null) {
                    
                    // if the same site (point) is selected and it is the child,
                    // the nodes are interpreted as equal == combine
                      
                    if (p1.x == p2.x && 
                        p1.y == p2.y)
                      return true;
                  }
                }

                return false;
              }
            }
            else
              return false;
          }
          else {
            // Progress notes merge only at top-level menu depth (level 2) and only into the last
            // child.
            if (oldnode.getLevel() < 3) {
              if (oldnode.getParent().getChildAt(oldnode.getParent().getChildCount() - 1).equals(oldnode))
                return true;
              else
                return false;            
            }
            return false;
          }
        }
        else {          
          return true;
        }
      }
    }

    //combine perio
    
    if ((((oldnode.getLevel() > 2) && oldnode.getChildCount() == 0)
        ||
        ((newnode.getLevel() > 2) && newnode.getChildCount() == 0)) &&
        !(oldhasperio && newhasperio)) {

      // Outside the perio case, a leaf node below level 2 never merges past this point.
      return false;
      
    }
    
    // The private insert always passes oralstatus as true, so equal text with children on either
    // side combines.
    if (textequal &&
        (oldnode.getChildCount() > 0 ||
         newnode.getChildCount() > 0) &&
        oralstatus)
      return true;
    
    if (oldhasperio && newhasperio && issequence)
      return true;

    
    if (textequal && lastchild && issequence)
      return true;    
        
    // Any other grouped sequence merges only into the last child, and only when both nodes have
    // children.
    if ((oldnode.m_Note.getGroup() != 0) && issequence) {
      
      if (lastchild && oldnode.getChildCount() != 0 && newnode.getChildCount() != 0)
        return true;
      else
        return false;
        
    }
      
    return false;
  }
  
  
  /**
   * shows or hide the tooth number/range, depending if it is
   * similar to the parent nodes selection 
   */  
  private void addjustTootrangeVisibility(CaseHistoryTreeNode node) {
    
    // The node's range is hidden when its note cannot display one at this nesting. Under a
    // non-root parent, the range is shown when the parent hides its own.
    CaseHistoryTreeNode parent = (CaseHistoryTreeNode) node.getParent();
    
    // don't show tooth number/range where the note cannot display it
    if (!node.m_Note.canDisplayToothRange(m_ClinicalContent, node.m_Nesting))
      node.m_ShowRange = false;
    else {
      if (parent.m_Note != null) {
    
        if (!parent.m_ShowRange) {
          
          node.m_ShowRange = true;
        }
        else {
          // Reached only when the parent shows its range, so this expression is always false and
          // the child's range is hidden.
          node.m_ShowRange = !parent.m_Selection.equals(node.m_Selection) && 
          !parent.m_ShowRange;
        }
      }
      else
        node.m_ShowRange = true;
    }
    
    // Recurses over the whole subtree so that each descendant is re-evaluated against its updated
    // parent.
    for (int i = 0; i < node.getChildCount(); i++) {

      addjustTootrangeVisibility((CaseHistoryTreeNode) node.getChildAt(i));
      
    }
    
  }
  
  /**
   * merges an existing selection of tooth range, root and/or mucosal areas
   * into an existing node
   */
  private void mergeSelections(CaseHistoryTreeNode node, PlainSelection s) {
    
    //force recalculation of the text output by resetting cached strings
    node.m_StringWithoutRange = null;
    // Clearing both cached labels makes the next toString call rebuild them from the enlarged
    // selection.
    node.m_StringWithRange = null;
    node.m_Selection.add(s);
    
  }
  
  
  /**
   * Returns the deepest node of the note's path, either newly added or reused. Nesting -1 builds
   * the date-level node, and nesting 0 through size-1 build the menu levels.
   */
  private CaseHistoryTreeNode insert(CaseHistoryTreeNode node, ADentalNote note, ADentalNote orignote, int nesting,
      boolean combine, boolean oralstatus) {

    node.m_ShowRange = true;
    
    MenuPath menupath = note.getMenuPath();
    
    // stop once the whole menu path of the note has been inserted
    
    if (nesting >= menupath.size ())
      return node;
    
    // finalNode marks the node for the last element of the menu path; for a two-element path, only
    // the node at nesting 1 is final.
    CaseHistoryTreeNode nn = new CaseHistoryTreeNode(node.getModel(),
        note, orignote, nesting, (nesting == note.getMenuPath().size() - 1));
    
    nn.m_Timer = 0;
    nn.m_ShowRange = true;
    
    int childcount = node.getChildCount();
    CaseHistoryTreeNode cw = null;
    
    // Every child is tested and cw is overwritten, so the last combinable child wins; when combine
    // is false, no child is ever reused.
    for (int i = 0; i < childcount; i++) {
      
      CaseHistoryTreeNode ac = (CaseHistoryTreeNode) node.getChildAt(i);
      
      if (combine && canCombine(
          ac, nn, nesting, combine, (i == childcount - 1), true)) {
        
        cw = ac;
      }
    }

    
    if (cw != null) {

      // A reused node counts as a sequence only for a grouped progress note whose matching node
      // already has children.
      boolean issequence = 
        (cw.m_Note.getGroup() == note.getGroup());
      
      if (note.getGroup() == 0)
        issequence = false;
      
      if (note.getNoteType() != NoteTypeType.PROGRESS_NOTE)
        issequence = false;
      else {
        if (cw.getChildCount() == 0)
          issequence = false;
      }
      
      if (note.getSelection() != null && 
        cw.m_Note.getSelection() != null) {
            
        // The selection is merged only at the final path level and only for non-sequences;
        // intermediate nodes keep their own selection.
        if (nesting == menupath.size() - 1) {
            
          if (!issequence) {
            // only merge, if it is not part of a group

            mergeSelections(cw, note.getSelection());
          }
        }
      }
        
      //remember all notes combined into this node
      cw.addCombinedNote(note);
      
      nn = cw;
    }
    else {

      if (
       (menupath.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID ||
        menupath.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) &&
          (nesting != (menupath.size() - 1)) ) {
      }
      // Appending at the current child count keeps nodes in arrival order, which the last-child
      // rules in canCombine rely on.
      insertNodeInto(nn, node, node.getChildCount());
    }
    
    //recursive loop to build up the somewhat condensed treemodel
    return insert(nn, note, orignote, nesting + 1, combine, oralstatus);
    
  }
  
  @Override
  public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent,
      int index) {

    // Each node inserted through the model gets the current counter as its insert order, and the
    // counter advances even for other node types.
    super.insertNodeInto(newChild, parent, index);
    
    if (newChild instanceof CaseHistoryTreeNode)
      ((CaseHistoryTreeNode)newChild).m_InsertOrder = m_Counter;

    m_Counter++;

  }
  
  public CaseHistoryTreeNode insert(ADentalNote note, boolean combine) {
    
    // transform a single dental menu note into the
    // set of nodes that composes it's path within the clinical menu
    
    // to add identical entryies but have them shown only once,
    // merge them together
    
    MenuPath path = note.getMenuPath();
    
    // A note with an empty menu path produces no nodes and returns null.
    if (path.isEmpty())
      return null;
    
    if (path.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID ||
        path.getMenuIDat(0) == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) {
    }
    
    // Starting at nesting -1 makes the first created level the date node under the root.
    return insert((CaseHistoryTreeNode) getRoot(), note, note, -1, combine, false);
  }
  

}
