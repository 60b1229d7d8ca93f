/*
 * Represents one level of a note's menu path in the case-history tree and produces its label. The
 * root shows a fixed title, a nesting of -1 shows the note's recorded date, and deeper levels show
 * the note's generated text with the selection's tooth range plugged in. Both label variants are
 * computed once in the constructor and cached. The model clears these caches when it merges
 * selections, and toString() picks a variant from m_ShowRange.
 */
package sytavio.ui;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;

import sytavio.enums.TargetType;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.PlainSelection;

import ralradex.tools.RxTimeTools;

/**
 * tree node of the case history, representing a dental note
 * at one nesting level of its menu path, with cached label texts.
 */
public class CaseHistoryTreeNode extends DefaultMutableTreeNode {

  public ADentalNote m_Note, m_OrigNote;
  public PlainSelection m_Selection;
  public int m_Nesting;
  public boolean m_ShowRange;
  public boolean m_FinalNode;
  public int m_InsertOrder;
  public CaseHistoryTreeModel m_Model;

  protected String m_StringWithRange, m_StringWithoutRange;
  
  protected String m_BridgeName;
  
  protected LinkedList<Point> m_Links = new LinkedList<Point>(); 
  protected Hashtable<Integer, LinkedList<Rectangle>> m_LinkList = new Hashtable<Integer, LinkedList<Rectangle>>();

  /**
   * Distinct notes that the model merged into this node, compared with contains, so a note added
   * twice is stored once.
   */
  public LinkedList<ADentalNote> m_CombinedNotes = new LinkedList<ADentalNote>();
  
  public long m_Timer;
  
  /**
   * m_Selection is assigned before the labels are built, because the ranged label reads it; a null
   * note leaves it unset, which the "Case History" early return tolerates.
   */
  public CaseHistoryTreeNode(CaseHistoryTreeModel model, ADentalNote note, ADentalNote orignote, int nesting,
      boolean finalNode) {
    
    super();
    m_Model = model;
    
    m_Note = note;
    m_OrigNote = orignote;
    
    if (note != null)
      m_Selection = note.getSelection();
    
    this.m_Nesting = nesting;
    this.m_FinalNode = finalNode;
    
    m_StringWithRange = toString(true);

    m_StringWithoutRange = toString(false);
  }
  
  public CaseHistoryTreeModel getModel() { return m_Model; }
  
  public void addCombinedNote(ADentalNote note) {
    
    if (!m_CombinedNotes.contains(note))
      m_CombinedNotes.add(note);
          
  }

  /**
   * The cached strings are returned when present, so labels only change after a caller nulls the
   * caches.
   */
  public String toString(boolean withRange) {
    
    if (withRange && m_StringWithRange != null)
      return m_StringWithRange;

    if (!withRange && m_StringWithoutRange != null)
      return m_StringWithoutRange;
    
    if (m_Note == null)
      return "Case History";
    
    if (m_Nesting < 0)
      return RxTimeTools.formatDate(m_Note.getRecordedDate());

    String raw = m_Note.generateText(m_Nesting);
    
    DentalMenuItem dmi = m_Note.getDentalMenuItem();

    boolean isrange = false;
    
    if (dmi != null)
      isrange = dmi.getTarget() == TargetType.TOOTH_RANGE;
    
    String range = "";
    
    if (withRange) {

      range = m_Selection.asString(isrange);
      
      // When "root" starts within the last ten characters of the range, a comma is appended. For a
      // 12-character range with "root" at index 2, 2 > 1 holds, so the comma is added.
      int i = range.lastIndexOf("root");
      
      if (i >= 0) {
        
        if (i > range.length() - 11)
          range = range + ",";
        
      }
      
    }
    
    String text = ADentalNote.plugInTootRange(raw, range);
    
    boolean builtintype = false;
    
    // Notes from these built-in menu items never get the access reason appended.
    if (m_Note.getDentalMenuItem() != null &&
        (
            (m_Note.getDentalMenuItem().getID() == MenuRoot.APPROVAL_MENU_ID) ||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.IMAGE_EXPORTED_MENU_ID)	||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.IMAGE_PRINTED_MENU_ID) ||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.ATTACHMENT_MENU_ID) ||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.CONSULTATION_MENU_ID) ||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.NO_LONGER_APPLIES_MENU_ID) ||
            (m_Note.getDentalMenuItem().getID() == MenuRoot.FREE_TEXT_NOTE_MENU_ID) ||            				
            (m_Note.getDentalMenuItem().getID() == MenuRoot.FREE_TEXT_MENU_ID))) {
      
      builtintype = true;
    }
    
    if ((m_Nesting == 0) && (m_Note.getTreamentPlanID() == 0) && !builtintype) {
      // top level notes outside a treatment plan show the access reason
      text += " (" + m_Note.getAccessReason() + ")";
    }

    
    return text;

  }

  @Override
  public String toString() {
    // Swing renders the node with this label, so m_ShowRange decides whether the tooth range is
    // displayed.
    return toString(m_ShowRange);
  }
  
}
