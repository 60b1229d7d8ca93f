/*
 * Renders each case history tree row as an HTML editor pane next to a status icon.
 * getTreeCellRendererComponent builds the row's HTML from the node text, the note's formatting
 * flags, bridge lines, MAF or canal tables and attachments, then picks an icon from approval or
 * imaging-plan state. Editors live in a static array indexed by node insert order and shared by
 * all instances, while one panel per instance is reused for every row by swapping in that row's
 * editor. Each editor stores its last HTML in a client property, so text and wrapped height are
 * recomputed only when content or width change. splitString and testHyperlinkClick share the
 * convention of a link marked by <a>...</a>, and clearCache resets the shared editor array.
 */
package sytavio.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultTreeCellRenderer;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.ButtonDesc;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import cyrerex.ImageFactory;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;

import sellemex.types.CImagingPlan;

/**
 *
 * Cell Renderer for CaseHistory.  Components cached for performance.
 *
 */

public class CaseHistoryTreeCellRenderer extends DefaultTreeCellRenderer {

  /**
   * Cache key of text, tooltip and icon; equals compares the strings by value but the icon by
   * identity, and hashCode sums the three hashes so equal keys hash alike.
   */
  private class CacheItem {

  private String m_String;
  private String m_Tip;
  private Icon m_Icon;

    public CacheItem (String s, String tip, Icon i){
      m_String = s;
      m_Tip = tip;
      m_Icon = i;
    }

    public boolean equals(Object o){
      if (o instanceof CacheItem){
        CacheItem ci = (CacheItem)o;
        if (m_String.equals(ci.m_String) &&
            m_Tip.equals(ci.m_Tip) &&
            m_Icon == ci.m_Icon){
          return true;
        }
        return false;
      }
      return false;
    }

    public int hashCode(){
      return m_String.hashCode() + m_Tip.hashCode() + m_Icon.hashCode();
    }

  }

  /**
   * Cache value pairing a label with a list of points, stored in the static map keyed by
   * CacheItem.
   */
  class CacheValue {
  JLabel m_Label;
  LinkedList<Point> m_List;

    public CacheValue (JLabel l, LinkedList<Point> rl){
      m_Label = l;
      m_List = rl;
    }
  }

  Icon m_Icon = null;
  String m_String;
  String m_OString;
  /**
   * Set only by the Graphics constructor: ascent plus half the row height left after the ascent,
   * minus one; with row height 19 and ascent 12 it is 12 + 3 - 1 = 14.
   */
  int m_BaseLine = 0;
  int m_IconGap = 20;
  boolean m_Selected;
  /**
   * Set only by the Graphics constructor; testHyperlinkClick measures link positions with these
   * metrics, so it relies on that constructor having been used.
   */
  FontMetrics m_FontMetrics;
  private int m_RowHeight = 19;
  boolean m_DoAntiAlias = true;
  private String m_Tip;
  private long m_Timer;

  private static  Hashtable<CacheItem, CacheValue> m_Cache;   // not used

  /**
   * Last non-null tree passed in; a null tree argument keeps the previous one.
   */
  JTree m_Tree;

  int m_Level;
  int m_Row;


  /**
   * Creating any instance this way replaces the static cache map for every instance, then takes
   * font metrics from the given Graphics and derives the baseline from them.
   */
  public CaseHistoryTreeCellRenderer(Graphics g) {
    super();
    RomexisLookAndFeel.setFont(this);
    m_Cache = new Hashtable<CacheItem, CacheValue>();  // not used
    if (m_FontMetrics != g.getFontMetrics()) {
      m_FontMetrics = g.getFontMetrics();
      m_BaseLine = m_FontMetrics.getAscent() + (m_RowHeight - m_FontMetrics.getAscent())/2 -1;
    }
  }

  /**
   * Leaves font metrics unset and the baseline at zero.
   */
  public CaseHistoryTreeCellRenderer() {
    super();
  }

////////////////////////////////////////////////////////////////////////
//
  static private boolean requiresApproval (CaseHistoryTreeNode node){

    // Depth-first: true if this node's note or any descendant's note is REQUIRES_APPROVAL; nodes
    // without a note are not matched but their children are still searched, and a leaf without a
    // note gives false.
    if (node.m_Note != null && node.m_Note.getApprovalState() == ApprovalStatus.REQUIRES_APPROVAL) return true;

    for (int i = 0; i < node.getChildCount(); i++){
      if (requiresApproval((CaseHistoryTreeNode)node.getChildAt(i))) return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////////////
//
  static private boolean isApproved (CaseHistoryTreeNode node){

    // Same depth-first search for APPROVED; the renderer asks requiresApproval first, so a branch
    // holding both kinds gets the requires-approval icon.
    if (node.m_Note != null && node.m_Note.getApprovalState() == ApprovalStatus.APPROVED) return true;

    for (int i = 0; i < node.getChildCount(); i++){
      if (isApproved((CaseHistoryTreeNode)node.getChildAt(i))) return true;
    }
    return false;
  }

////////////////////////////////////////////////////////////////////////
//
  public void paint (Graphics g){
    // Used when the renderer returns itself, which only happens on the negative-row path; other
    // rows return the panel.
    super.paint(g);
  }

//////////////////////////////////////////////////////////////////////////
/**
 * finds the hyperlink at a horizontal position
 *
 * @param str source string
 *
 * @param x horizontal position
 *
 * @return index of the hyperlink, or -1 if none
 *
 */
  public int testHyperlinkClick (String str, int x){

  // Splitting on the opening tag leaves text before the first link at index 0, and each later
  // element starts with a link's text followed by its closing tag.
  String[] links = str.split("<a>");
  int p;

  // Example: "a<a>x</a>b" splits to ["a", "x</a>b"], so l is 1 and the loop checks one link.
  int l = links.length - 1;
    if (l < 1) return -1;
  // x is compared against widths in the text with tags removed by StrTools.stripTags, not in the
  // tagged source.
  String real = StrTools.stripTags(str);

    for (int i = 0; i < l; i++){
      p = links[i+1].indexOf("</a>");
      // p > 0 skips an empty link, whose closing tag sits at index 0.
      if (p > 0){
      String cur = links[i+1].substring(0, p);
        // The first occurrence of the link text is used, so if the same words appear earlier in
        // the plain text the hit range is measured there.
        p = real.indexOf(cur);
        if (p >= 0){
        String p1 = real.substring(0,p);
        int w0 = m_FontMetrics.stringWidth(p1);
        int w1 = m_FontMetrics.stringWidth(cur);
          // Example: plain text "ab" before link "cd" gives w0 = width of "ab"; x in [w0, w0 +
          // width of "cd") returns the zero-based link number i.
          if (x >= w0 && x < w0 + w1) return i;
        }
      }
    }

    return -1;   // indicates failure
  }


//////////////////////////////////////////////////////////////////////////
/**
 * splits string into three parts, strips hyperlink indicator
 *
 * @param s source string
 *
 */
  static public String[] splitString (String s){

    // Null yields an empty array, while other input yields one or three elements.
    if (s == null){
      return new String[0];
    }

    String s1 = s;
    String s2 = null;
    String s3 = null;

    int b, e, p;

    // Only the first opening and first closing tag count; the closing tag has to follow the
    // opening one for the substrings below to be in range.
    b = s.indexOf("<a>");
    e = s.indexOf("</a>");
    // Example: "ab<a>cd</a>ef" gives b = 2 and e = 7, so the parts are "ab", "cd" (from 5 to 7)
    // and "ef" (from 11); 3 and 4 are the tag lengths.
    if (b >=0 && e >= 0){
      s1 = s.substring(0,b);
      s2 = s.substring(b+3,e);
      s3 = s.substring(e + 4);
    }

    // s2 and s3 are set together, so the length is 1 without a link and 3 with one.
    String[] sp = new String[1 +
        ((s2 == null)?0:1) + ((s3 == null)?0:1)];

    p = 0;
    sp[p++] = s1;
    if (s2 != null) sp[p++] = s2;
    if (s3 != null) sp[p++] = s3;

    return sp;
  }

////////////////////////////////////////////////////////
/**
 * reset timer
 *
 */
 public void clearTimer (){
    m_Timer = 0L;
 }

////////////////////////////////////////////////////////
/**
 * @return timer value
 *
 */
 public long getTimer (){
   return m_Timer;
 }

////////////////////////////////////////////////////////
/**
 * clear Components Cache
 *
 */
  public static void clearCache(){
    // Discards every cached editor and restores the array to 256 slots even if it had grown.
    m_Cache = new Hashtable<CacheItem, CacheValue>();
    m_Editors = new JEditorPane[256];
  }

////////////////////////////////////////////////////////

private String[] getMafStrings (ADentalNote note){

// Fills the Canal, Ref Pt, WL and MAF cells; on missing or short input all four slots stay null
// and the table concatenation prints them as "null".
String[] mafs = new String[4];

    if (note.getInputText() == null){
      System.out.println("CaseHistoryTreeCellRenderer:getMafStrings:missing maf input:" +
                         note.getInputText() + ":" +
                         note.getNoteID() + ":" +
                         note.getPatientID());
      return mafs;
    }

  // Semicolon list: site code, canal number code, two values, and an optional fifth value.
  String[] recorded = note.getInputText().split(";");

    if (recorded == null || recorded.length < 4){
      System.out.println("CaseHistoryTreeCellRenderer:getMafStrings:bad maf input:" +
                         note.getInputText());
      return mafs;
    }

  String sel = note.getSelection().asString();

    // Site codes 0 to 3 append M, D, B or L to the selected teeth, and canal codes 0 to 2 append 1
    // to 3; unknown codes append nothing. Example: selection "16" with "1;0;18;21" gives "16D1",
    // "18", "21", "".
    if (recorded[0].equals("0")) sel += "M";
    if (recorded[0].equals("1")) sel += "D";
    if (recorded[0].equals("2")) sel += "B";
    if (recorded[0].equals("3")) sel += "L";

    if (recorded[1].equals("0")) sel += "1";
    if (recorded[1].equals("1")) sel += "2";
    if (recorded[1].equals("2")) sel += "3";

    mafs[0] = sel;
    mafs[1] = recorded[2];
    mafs[2] = recorded[3];

    // A missing fifth field becomes an empty string so the MAF cell is blank.
    if (recorded.length > 4){
      mafs[3] = recorded[4];
    }
    else {
      mafs[3] = "";
    }

    return mafs;
  }

////////////////////////////////////////////////////////

private String[] getCanalStrings (ADentalNote note){

// Same layout as getMafStrings, but at least five fields are needed, and null input returns the
// null-filled array without logging.
String[] mafs = new String[4];

    if (note.getInputText() == null) return mafs;

  String[] recorded = note.getInputText().split(";");

    if (recorded == null || recorded.length < 5){
      System.out.println("CaseHistoryTreeCellRenderer:getCanalStrings:bad canal input:" +
                         note.getInputText());
      return mafs;
    }

  String sel = note.getSelection().asString();

    if (recorded[0].equals("0")) sel += "M";
    if (recorded[0].equals("1")) sel += "D";
    if (recorded[0].equals("2")) sel += "B";
    if (recorded[0].equals("3")) sel += "L";

    if (recorded[1].equals("0")) sel += "1";
    if (recorded[1].equals("1")) sel += "2";
    if (recorded[1].equals("2")) sel += "3";

    mafs[0] = sel;

    // Instrument cell stays "?" unless the code is 0 (Hand) or 1 (Rotary).
    mafs[1] = "?";

    if (recorded[2].equals("0")) mafs[1] = "Hand";
    if (recorded[2].equals("1")) mafs[1] = "Rotary";

    mafs[2] = recorded[3];

    // Java split drops trailing empty fields, so "0;1;0;25;4;" has length 5 and the taper comes
    // from "4", while "0;1;0;25;4;6" takes "6".
    if (recorded.length > 5 && recorded[5].length() > 0){  // fall back to recorded[4] when recorded[5] is missing or blank
      mafs[3] = recorded[5];
    }
    else {
      mafs[3] = recorded[4];
    }

    return mafs;
  }

////////////////////////////////////////////////////////
//
  private static JLabel m_Placeholder = new JLabel("<html><body>what</body></html>");
  /**
   * Indexed by node insert order and static, so all renderer instances share the editors; it grows
   * in 256-slot steps below.
   */
  private static JEditorPane[] m_Editors = new JEditorPane[256];
  /**
   * Editor currently inside m_Panel, removed before the next row's editor is added.
   */
  private JEditorPane m_Editor = null;
  /**
   * Returned for every row: an icon column followed by one editor, laid out left to right.
   */
  private JPanel m_Panel = null;
  private JLabel m_EditorLabel = null;
//
////////////////////////////////////////////////////////

  public Component getTreeCellRendererComponent (
                      JTree tree,
                      Object value,
                      boolean sel,
                      boolean expanded,
                      boolean leaf,
                      int row,
                      boolean hasFocus
  ) {

    // A negative row falls back to the default label rendering and returns this renderer instead
    // of the panel.
    if (row < 0){                       // force call to super
      return super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    }

    if (tree != null) m_Tree = tree;

    // value has to be a CaseHistoryTreeNode; any other type throws ClassCastException.
    CaseHistoryTreeNode node = (CaseHistoryTreeNode)value;

    // Insert order, not the display row, keys the editor cache, so a node keeps its editor as rows
    // shift on expand or collapse.
    int irow = node.m_InsertOrder;  // editor cache index

  long t0 = System.nanoTime();

  String withlink = "";

    m_Selected = sel;
    m_OString = value.toString();

  // Pads the split parts to three, so text without a link leaves s[1] and s[2] empty.
  String[] s1 = splitString(m_OString);
  String[] s = new String[]{
    s1[0],
    s1.length > 1 ? s1[1] : "",
    s1.length > 2 ? s1[2] : "",
  };

    m_String = "";

  boolean bolded = false;

    if (node.m_Note != null){
      // Bold for alert leaves, for non-leaf nodes at depth 0 or 1, and for consultation leaves;
      // no-longer-applies leaves also get strike-through.
      if ((node.m_Note.isAlert() && leaf) || (node.getLevel() < 2 && !leaf)) {
        m_String += "<b>";
        bolded = true;
      }
      else if (node.m_Note.getNoteType() == NoteTypeType.CONSULTATION && leaf) {
        m_String +=  "<b>";
        bolded = true;
      }
      if (node.m_Note.getNoLongerApplies() && leaf) {
        m_String += "<font style=\"text-decoration:line-through\">";
      }
    }

  boolean special = false;

    // Bridge rows: when the menu button at this nesting level is a bridge button and the generated
    // text contains "[r]", the selection is split by jaw.
    if (node.m_Note != null){
      if (node.m_Nesting > 0){
        MenuPath mp = node.m_Note.getMenuPath();
        int mid = mp.getMenuIDat(node.m_Nesting);
        if (mid > 0){
        ButtonDesc bd = CaseHistoryPanel.m_DR.getClinicalContent().getButtonDesc(mid);
          if (bd != null && bd.getButtonType() == SpecialButtonType.BRIDGE_BUTTON) {
          String raw = node.m_Note.generateText(node.m_Nesting);
            if (raw.indexOf("[r]") >= 0){
            PlainSelection cs = node.m_Selection;
            PlainSelection upper = new PlainSelection();
            PlainSelection lower = new PlainSelection();

              // Upper is sites from TOOTH_18 to TOOTH_28 and lower from TOOTH_38 to TOOTH_48 by
              // int value; sites outside both ranges join neither.
              for (SelectionEntry se : cs){
                if (se.getToothSite().intValue() >= ToothSiteType.TOOTH_18.intValue() &&
                    se.getToothSite().intValue() <= ToothSiteType.TOOTH_28.intValue()) upper.add(se);
                if (se.getToothSite().intValue() >= ToothSiteType.TOOTH_38.intValue() &&
                    se.getToothSite().intValue() <= ToothSiteType.TOOTH_48.intValue()) lower.add(se);
              }
              // Only when both jaws have teeth is the text written as two lines, one per jaw with
              // the same stripped description; otherwise normal rendering follows.
              if (!upper.isEmpty() && !lower.isEmpty()){
              String uppersel = upper.asString();
              String lowersel = lower.asString();
              String formatted = StrTools.stripTags(node.m_Note.getFormattedDescription(node.m_Note.generateText(-1), false));
                withlink += uppersel + " " + formatted + "<br>" +
                            lowersel + " " + formatted + "<br>";
                special = true;
              }

            }
          }
        }
      }
    }

    if (!special){
      // A named bridge shows selection and name, then indented descriptions of the main note and
      // each combined note, one per line; m_Note is dereferenced here, so a bridge name needs a
      // note.
      if (node.m_BridgeName != null){
        withlink += node.m_Selection.asString() + " " + node.m_BridgeName + "<br>";
        withlink += " &nbsp&nbsp&nbsp&nbsp&nbsp " +
                    node.m_Note.getFormattedDescription(node.m_Note.generateText(-1), true) + "<br>";
        for (ADentalNote cnote : node.m_CombinedNotes){
          withlink += " &nbsp&nbsp&nbsp&nbsp&nbsp " +
                      cnote.getFormattedDescription(cnote.generateText(-1), true) + "<br>";
        }
        withlink = withlink.substring(0, withlink.length() - 4);  // drop trailing <br>
      }
      else {
        // A blank middle and tail render plain text; otherwise the middle part is wrapped by
        // StrTools.getLinkString with a fixed target.
        if (s[1].trim().length() < 1 && s[2].trim().length() < 1){
          withlink += s[0];
        }
        else {
          withlink += s[0] + StrTools.getLinkString(s[1],  "http://LINK;0") + s[2];
        }
        if (node.m_Note != null){
          // MAF and canal leaves append a table with a header row, a row for this note and one row
          // per combined note.
          if (node.m_Note.getInputType() == NumericInputType.MAF && leaf) {

            withlink += "<table>";
            withlink += "<tr><th><div style=\"text-align:left\">";
            withlink += "Canal<th><div style=\"text-align:left\">Ref Pt<th>WL<th>MAF";
          String[] mafs = getMafStrings(node.m_Note);
            withlink +=  "<tr><td>" + mafs[0] + "<td>" + mafs[1] + "<td>" + mafs[2] + "<td>" + mafs[3];
            for (ADentalNote cnote : node.m_CombinedNotes){
              mafs = getMafStrings(cnote);
              withlink +=  "<tr><td>" + mafs[0] + "<td>" + mafs[1] + "<td>" + mafs[2] + "<td>" + mafs[3];
            }

          }
          if (node.m_Note.getInputType() == NumericInputType.CANAL && leaf) {
            withlink += "<table>";
            withlink += "<tr><th><div style=\"text-align:left\">";
            withlink += "Canal<th><div style=\"text-align:left\">Instrument<th>Size<th>Taper";
          String[] mafs = getCanalStrings(node.m_Note);
            withlink +=  "<tr><td>" + mafs[0] + "<td>" + mafs[1] + "<td>" + mafs[2] + "<td>" + mafs[3];
            for (ADentalNote cnote : node.m_CombinedNotes){
              mafs = getCanalStrings(cnote);
              withlink +=  "<tr><td>" + mafs[0] + "<td>" + mafs[1] + "<td>" + mafs[2] + "<td>" + mafs[3];
            }

          }
        }
      }
    }

    // Leaves append image links in parentheses, then the consult string and free text in bold,
    // joined by a semicolon when both exist.
    if (leaf){
      if (node.m_Note != null){
        if (node.m_Note.getImageLinksString() != null){
          withlink += " (" + node.m_Note.getImageLinksString() + ")";
        }
        if (node.m_Note.getConsultString() != null){
          withlink += " <b>" + node.m_Note.getConsultString() + "</b>";
          if (node.m_Note.getFreeTextString() != null){
            withlink += "<b>; " + node.m_Note.getFreeTextString() + "</b>";
          }
        }
        else if (node.m_Note.getFreeTextString() != null){
          withlink += " <b>" + node.m_Note.getFreeTextString() + "</b>";
        }

      }
    }

    m_String += withlink;

    // Default icon; a leaf keeps it only when it has no expiring imaging plan and a status other
    // than APPROVED or NONE_REQUIRED and is not an attachment, while branches always replace it.
    m_Icon = CaseHistoryPanel.m_RequiresApprovalIcon;

    // Uses the node's own leaf test here, not the leaf argument used above.
    if (node.isLeaf()){
    ApprovalStatus stat = ApprovalStatus.NONE_REQUIRED;
    CImagingPlan plan = null;
    NoteTypeType type = null;

      if (node.m_Note != null){
        stat = node.m_Note.getApprovalState();
        plan = node.m_Note.getImagingPlan();
        type = node.m_Note.getNoteType();
      }

      // A positive plan expiry outranks approval status: expired if the date is before today, or
      // is today with an expiry time before now.
      if (plan != null && plan.getPlan().getExpiryDate() > 0){

      boolean expired = false;

        if (plan.getPlan().getExpiryDate() < RxTimeTools.getDateInt()) expired = true;
        if (plan.getPlan().getExpiryDate() == RxTimeTools.getDateInt() &&
            plan.getPlan().getExpiryTime() < RxTimeTools.getTimeInt()) expired = true;

        if (expired){
          m_Icon = CaseHistoryPanel.m_ApprovedExpiredIcon;
        }
        else {
          m_Icon = CaseHistoryPanel.m_ApprovedExpiresIcon;
        }

      }
      else {

        if (stat == ApprovalStatus.APPROVED){
          m_Icon = CaseHistoryPanel.m_ApprovedIcon;
        }

        if (stat == ApprovalStatus.NONE_REQUIRED){
          m_Icon = CaseHistoryPanel.m_NoApprovalRequiredIcon;
        }

        // Attachments override the status icons: approved gets a resource icon, others the plain
        // leaf icon, both loaded on each call.
        if (type != null && type == NoteTypeType.ATTACHMENT){
          if (stat == ApprovalStatus.APPROVED){
            m_Icon = ResDR.loadIcon("i_plan_selected_problem.png");
          }
          else {
            m_Icon = ImageFactory.loadIcon("tree_leaf.png");
          }
        }

      }

    }
    else {

      // Branch icons summarize descendants: requires approval outranks approved, and expanded
      // state picks the variant.
      if (requiresApproval(node)){
        if (expanded){
          m_Icon = CaseHistoryPanel.m_ExpandedReqApprIcon;
        }
        else {
          m_Icon = CaseHistoryPanel.m_CollapsedReqApprIcon;
        }
      }
      else if (isApproved(node)){
        if (expanded){
          m_Icon = CaseHistoryPanel.m_ExpandedApprovedIcon;
        }
        else {
          m_Icon = CaseHistoryPanel.m_CollapsedApprovedIcon;
        }
      }
      else {
        if (expanded){
          m_Icon = CaseHistoryPanel.m_ExpandedIcon;
        }
        else {
          m_Icon = CaseHistoryPanel.m_CollapsedIcon;
        }
      }
    }

    m_Tip = "";

    // The note builds the tooltip from the assembled text, without the bold or strike-through
    // prefix.
    if (node.m_Note != null)   m_Tip = node.m_Note.getToolTip(withlink);

  // Stays true only if the editor already existed and its text matched, since creation and text
  // changes both force re-measurement.
  boolean oldis = true;

  // The cache grows to 256 slots past the insert order whenever the insert order reaches the
  // array length, copying existing editors so their cached text survives.
  if (m_Editors.length <= irow){
    System.out.println("CaseHistoryTreeCellRenderer:increasing cache size:" +
                       (irow + 256));
    JEditorPane[] neweds = new JEditorPane[irow + 256];
    for (int i = 0; i < m_Editors.length; i++){
      neweds[i] = m_Editors[i];
    }
    m_Editors = neweds;
  }

    // New editor: HTML content with a body rule copying the Label font, read-only and non-opaque
    // so the panel background shows through.
    if (m_Editors[irow] == null){
      oldis = false;
      m_Editors[irow] = new JEditorPane("text/html", m_String);
      Font font = UIManager.getFont("Label.font");
      String bodyRule = "body { font-family: " + font.getFamily() + "; " +
      "font-size: " + font.getSize() + "pt; }";
      ((HTMLDocument)m_Editors[irow].getDocument()).getStyleSheet().addRule(bodyRule);
      m_Editors[irow].setEditable(false);
      m_Editors[irow].setOpaque(false);

      // Built once on the first editor creation; the icon column holds the icon 2 pixels from the
      // top with glue below, so it stays at the top of tall wrapped rows.
      if (m_Panel == null){
        m_Panel = new JPanel();
        m_Panel.setLayout(new BoxLayout(m_Panel, BoxLayout.X_AXIS));
        m_EditorLabel = new JLabel();
        m_EditorLabel.setOpaque(false);
        JPanel iconPanel = new JPanel();
        iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.Y_AXIS));
        iconPanel.setOpaque(false);
        iconPanel.add(Box.createVerticalStrut(2));
        iconPanel.add(m_EditorLabel);
        iconPanel.add(Box.createVerticalGlue());
        m_Panel.add(iconPanel);
        m_Panel.add(m_Editors[irow]);

        m_Editor = m_Editors[irow];

      }

    }

    // The previous row's editor is swapped out for this one, keeping exactly one editor beside the
    // icon column.
    m_Panel.remove(m_Editor);
    m_Panel.add(m_Editors[irow]);
    m_Editor = m_Editors[irow];

  // The client property remembers the HTML last set on this editor, so setText runs only when the
  // row text actually changed, and the costly relayout only then or when the width changed.
  String comp = (String)m_Editors[irow].getClientProperty("ROMEXIS.CASEHISTORY.CACHE");

    if (!m_String.equals(comp)){
      m_Editors[irow].setText(m_String);
      m_Editors[irow].putClientProperty("ROMEXIS.CASEHISTORY.CACHE", new String(m_String));
      oldis = false;
    }

  // The viewport is wider when the vertical bar is hidden, so subtracting the bar's width then
  // yields about the same width either way.
  int vw = CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getViewport().getWidth();

    if (!CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getVerticalScrollBar().isShowing()){
      vw -= CaseHistoryPanel.m_DR.getCaseHistoryPanel().m_CaseHistoryScrollPane.getVerticalScrollBar().getWidth();
    }

  // 20 pixels per tree level for indentation, plus 3. Example: viewport 400 at level 2 gives 400 -
  // 40 + 3 = 363.
  int w = vw - 20 * node.getLevel() + 3;  // adjust for levels

    // Below 20, for example before the viewport has a size, the panel is returned without updating
    // background, icon, tooltip or editor size.
    if (w < 20) {    // catch 0 width
      return m_Panel;
    }

    // Selected rows blue, level-1 rows light gray, others white; setters run only when the value
    // differs, with colors compared by reference.
    if (sel){
      if (m_Panel.getBackground() != LAFConstants.TAB_BLUE) m_Panel.setBackground(LAFConstants.TAB_BLUE);
    }
    else if (node.getLevel() == 1){
      if (m_Panel.getBackground() != Color.LIGHT_GRAY) m_Panel.setBackground(Color.LIGHT_GRAY);
    }
    else if (m_Panel.getBackground() != Color.WHITE){
      m_Panel.setBackground(Color.WHITE);
    }

    if (m_EditorLabel.getIcon() != m_Icon){
      m_EditorLabel.setIcon(m_Icon);
    }

    if (m_Panel.getToolTipText() == null || !m_Panel.getToolTipText().equals(m_Tip)){
      m_Panel.setToolTipText(m_Tip);
    }

    // When the editor already existed, its text is unchanged and it was measured at this width,
    // its size from an earlier call is reused and the wrap measurement below is skipped.
    if (oldis && m_Editors[irow].getWidth() == w) return m_Panel;

    // lay out at the target width to get the wrapped height
Dimension d;
    // Size hints are cleared so getPreferredSize is computed rather than returned from an earlier
    // set value, and the very tall size makes it report the height of text wrapped at width w.
    d = new Dimension(w,9999);
    m_Editors[irow].setMinimumSize(null);
    m_Editors[irow].setPreferredSize(null);
    m_Editors[irow].setMaximumSize(null);
    m_Editors[irow].setSize(d);
Dimension p = m_Editors[irow].getPreferredSize();
    // One less than the preferred height is fixed as minimum, preferred and maximum so BoxLayout
    // gives exactly w by that height; preferred 40 at w 363 gives 363 by 39.
    d = new Dimension(w, (int)p.getHeight() - 1);
    m_Editors[irow].setMinimumSize(d);
    m_Editors[irow].setPreferredSize(d);
    m_Editors[irow].setMaximumSize(d);
    m_Editors[irow].setSize(d);

    return m_Panel;
  }

////////////////////////////////////////////////////////

}
