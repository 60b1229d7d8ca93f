/*
 * Models one node of an editable menu tree. Each item carries display text, flags, enum settings,
 * accept and reject lists and attribute actions, and its children are other items that several
 * parents may share. Items are built from SAX attributes, either by the attribute constructor or
 * by readXMLAttributes, and are written back by writeXMLAttributes, which leaves out default
 * values, or by older text and XML writers that use an id table so each shared item is emitted
 * once. The editor's insert, remove and createClone keep m_ReferenceCount equal to the number of
 * parents, registering or unregistering the item with the tree's menu root when the count moves
 * between zero and one. After loading, oldPostReadProcess or newPostReadProcessing walk the tree
 * to fill defaults, prune attribute actions and rebuild counts.
 */
package sytavio.menus;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;

import sytavio.enums.AcceptType;
import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.SelectionType;
import sytavio.enums.TargetType;
import sytavio.enums.XrayImageType;
import sytavio.menueditor.ClinicalConditionDesc;
import sytavio.menueditor.DragableNode;
import sytavio.menueditor.DragableTree;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.menueditor.SelectionSpecifier;
import sytavio.menueditor.XMLInterface;
import sytavio.notes.AttributeValue;

/**
 * Implements DragableNode so the editor tree can show, drag, insert and remove items, XMLInterface
 * for element-and-attribute persistence, and Cloneable for the shallow clone; createClone is the
 * deep variant the editor uses.
 */
public final class DentalMenuItem implements DragableNode, java.io.Serializable, Cloneable, XMLInterface {

   private static final String XML_NAME = "menu-item";
   /**
    * Java serialization rejects a stream whose stored version id differs from this value, so
    * changing it makes items saved with the previous value unreadable.
    */
   private static final long serialVersionUID = 2;

   // MenuTreeEditor specific items
   private static java.awt.Image m_MenuIcon = sytavio.res.ResDR
         .loadIcon("i_me_menu.gif").getImage();
   /**
    * Both icons are loaded once, when the class is loaded; getNodeIcon picks m_MenuIcon for items
    * that have children and this one for leaves.
    */
   private static java.awt.Image m_MenuItemIcon = sytavio.res.ResDR
         .loadIcon("i_me_menuitem.gif").getImage();
   public static final int NEXT_FREE_GROUP_ID = -1;
   /**
    * Placeholder tags embedded in menu text. hasToothRange, hasMucosalArea and hasMaterial look
    * for the first three, and stripDescription removes any bracketed tag, these included, from
    * display text.
    */
   public static final String TOOTH_RANGE_TAG = "[r]";
   public static final String MUCOSAL_AREA_TAG = "[m]";
   public static final String MATERIAL_TAG = "[a]";
   public static final String NUMERIC_TAG = "[n]";
   public static final String ATTRIBUTE_TAG = "[at]";
   public static final String TEXT_TAG = "[t]";
   public static final String IMAGE_TAG = "[i]";
   public static final String UNIT_USAGE_TAG = "[u]";
   public static final String TEMPLATE_TAG = "[tn]";
   public static final String DENTAL_NOTE_TAG = "[dn]";
   public static final String MINUS_TAG = "[-]";
   public static final String COMMA_TAG = "[,]";
   public static final String PARENT_TAG = "[parent]";
   public static final String IMAGING_PLAN_USED_TAG = "[iu]";
   public static final String IMAGING_PLAN_TOTAL_TAG = "[in]";
   /**
    * Ordered child items. The list is public, and the same child object may sit in several
    * parents' lists; m_ReferenceCount counts those parents when edits go through insert and
    * remove.
    */
   public java.util.LinkedList<DentalMenuItem> m_Children = new java.util.LinkedList<DentalMenuItem>();
   /**
    * Written as "version" only when nonzero; readXMLAttributes reads a missing value back as 0.
    */
   private int m_MenuItemVersionNo = 0;
   /**
    * Used as the "remark" attribute by writeXMLAttributes and as an XML comment by
    * writeXMLToTextStream.
    */
   private String m_XMLComment = "";
   /**
    * Key of the refs table in the text writers and the id in subitem references; createClone and
    * the root constructor take a fresh value from the root's getFreeID.
    */
   private int m_MenuID;
   private String m_MenuText = "NEW MENU ITEM";
   private String m_TxMenuText = "";
   private String m_MenuNumber = "";
   private String m_ButtonIconName = "";
   private String m_ButtonText = "";
   private boolean m_AutoExecute;
   private boolean m_AutoExecuteHTx;
   private boolean m_AutoExecuteLTx;
   private boolean m_AutoExpand;
   private boolean m_CompleteTx;
   private boolean m_StartTx;
   /**
    * Stored inverted: isTxRequired returns the negation, so the false default means a plan is
    * required.
    */
   private boolean m_TxPlanNotRequired;
   private ActionType m_ActionType = ActionType.NONE;
   /**
    * Defaults to INITIAL_SELECTION for new items and in the SAX constructor, but readXMLAttributes
    * sets NONE when the selection attribute is missing.
    */
   private SelectionType m_WhichSelection = SelectionType.INITIAL_SELECTION;
   private TargetType m_Target = TargetType.NONE;
   /**
    * These six public flags are written on every save by writeXMLAttributes, and their defaults
    * here match the defaults readXMLAttributes uses when they are missing.
    */
   public boolean m_ShowInHighLevel = false;
   public boolean m_ShowInLowLevel = true;
   public boolean m_ShowInScheduling = false;
   public boolean m_ShowInProgress = true;
   public boolean m_RequiresTxSelection = false;
   public boolean m_DisabledWTxSelection = false;
   private boolean m_HasCost;
   private boolean m_ReqScheduling;
   /**
    * Both lists hold AcceptType values. The instance initializer seeds each with INHERITED, which
    * readAccessValues and readRejectValues remove before adding parsed values.
    */
   private java.util.LinkedList m_AcceptCollection = null;
   private java.util.LinkedList m_RejectCollection = null;
   private String m_IDC_10_Code = "";
   private String m_CustomCode = "";
   private boolean m_RequiresApproval;
   private boolean m_RequiresEvaluation;
   private boolean m_IsXrayEnabler;
   private boolean m_IsRetakeEnabler;
   private XrayImageType m_XrayImageType = XrayImageType.NONE;
   private int m_XrayImageCount;
   private String m_Abreviation = "";
   private boolean m_GroupWithPrevious;
   /**
    * Set to true only by the SAX attribute constructor, cleared by markAsNonOriginalItem, and
    * persisted as the "orginal" attribute.
    */
   private boolean m_isOriginalItem = false;
   private boolean m_Hidden = false;
   private boolean m_TxHidden = false;
   private boolean m_CanHaveNote = false;
   private boolean m_AllowMultiple = false;
   private boolean m_AutoSelection = false;
   private boolean m_DefaultChecked = false;
   private int m_GroupID = 0;
   private MaterialGroupType m_MaterialGroup = MaterialGroupType.NONE;
   public NumericInputType m_InputType = NumericInputType.NONE;
   private String m_InputPrompt;
   private boolean m_CanHaveText;
   // non serializable
   private transient NoteTypeType m_InheritedNoteType;
   /**
    * Number of parents currently holding this item, kept by insert, remove and
    * newPostReadProcessing; readXMLAttributes and createClone reset it to zero.
    */
   private int m_ReferenceCount = 0;
   private boolean m_IsStatusText = false;
   private boolean m_MarksImageAsDiagnostic;
   /**
    * These three stay null when their attribute is missing; the getters further down turn null
    * into an empty string.
    */
   private String m_CustomClinicalCondition;
   private String m_CustomPrecondition;
   private String m_CustomSelection;
   /**
    * Older attribute-to-input-method map read from the "attributes" attribute. readXMLAttributes
    * turns its entries into m_AttributeActions when a custom clinical condition is set, and
    * getConditionAttributeValues still reads it.
    */
   private Hashtable<AttributeType, AttributeInputMethod> m_Attributes = new Hashtable<AttributeType, AttributeInputMethod>();
   /**
    * Each action names a custom condition, an attribute type and an input method; the whole list
    * is stored in XML as one string built by packInputAttributes.
    */
   private LinkedList<AttributeAction> m_AttributeActions = new LinkedList<AttributeAction>();
   private boolean m_ExclusiveRules = false;
   private boolean m_DisableGuidance = false;
   private boolean m_ModifyInitial = false;
   private boolean m_ClearInitial = false;
   /**
    * Filled by registerMenuItem with the parent's node text, so it stays empty until that walk has
    * run.
    */
   private String m_ParentText = "";
   private String m_FeeRule = "";
   private boolean m_PlanOnlyCustom = false;
   private boolean m_IgnoreCustomInPlan = false;
   private java.util.LinkedList<SelectionSpecifier> m_Expression = new java.util.LinkedList<SelectionSpecifier>();

   // initialization {
   {
      // An instance initializer runs before every constructor body, so each item starts with both
      // lists holding INHERITED unless a constructor replaces them.
      m_AcceptCollection = new java.util.LinkedList<>();
      m_AcceptCollection.add(AcceptType.INHERITED);
      m_RejectCollection = new LinkedList<AcceptType>();
      m_RejectCollection.add(AcceptType.INHERITED);
   }

   // }

   public DentalMenuItem() {
   }

   /**
    * The accept list holds only ALWAYS, and the reject list starts empty rather than holding
    * INHERITED.
    */
   public DentalMenuItem(boolean acceptAll) {
      m_AcceptCollection = new LinkedList<AcceptType>();
      m_AcceptCollection.add(AcceptType.ALWAYS);
      m_RejectCollection = new LinkedList<AcceptType>();
   }

   public String getParentText() {
      return m_ParentText;
   }

   public String getFeeRule() {
      return m_FeeRule;
   }

   public LinkedList<AttributeAction> getAttributeActions() {
      return m_AttributeActions;
   }

   public boolean isXrayEnabler() {
      return m_IsXrayEnabler;
   }

   public boolean isRetakeEnabler() {
      return m_IsRetakeEnabler;
   }

   int getReferenceCount() {
      return m_ReferenceCount;
   }

   public boolean isStatusText() {
      return m_IsStatusText;
   }

   public boolean isExclusiveRules() {
      return m_ExclusiveRules;
   }

   public boolean isDisableGuidance() {
      return m_DisableGuidance;
   }

   public boolean isModifyInitial() {
      return m_ModifyInitial;
   }

   public boolean isClearInitial() {
      return m_ClearInitial;
   }

   public boolean isPlanOnlyCustom() {
      return m_PlanOnlyCustom;
   }

   public boolean isIgnoreCustomInPlan() {
      return m_IgnoreCustomInPlan;
   }

   public boolean getGroupWithPrevious() {
      return m_GroupWithPrevious;
   }

   public boolean canHaveText() {
      return m_CanHaveText;
   }

   public MaterialGroupType getMaterialGroupType() {
      return m_MaterialGroup;
   }

   public SelectionType getWhichSelection() {
      return m_WhichSelection;
   }

   public boolean isOriGginalItem() {
      return m_isOriginalItem;
   }

   public int getGroupID() {
      return m_GroupID;
   }

   /**
    * A null button text, which the SAX constructor stores when the "button" attribute is absent,
    * is shown as "?"; an empty string is returned unchanged.
    */
   public String getButtonText() {
      if (m_ButtonText == null) {
         return "?";
      } else {
         return m_ButtonText;
      }
   }

   public String getButtonIconName() {
      return m_ButtonIconName;
   }

   public boolean allowMultiple() {
      return m_AllowMultiple;
   }

   /**
    * An empty comment is skipped by writeXMLAttributes, but writeXMLToTextStream checks only for
    * null and prints it as an empty XML comment.
    */
   public void setComment(final String comment) {
      m_XMLComment = comment;
   }

   public int getID() {
      return m_MenuID;
   }

   public NumericInputType getInputType() {
      return m_InputType;
   }

   public ActionType getActionType() {
      return m_ActionType;
   }

   /**
    * Writes the sub-items and then this item as XML.
    */
   public void writeXMLToTextStream(PrintWriter out, Hashtable refs) {

      // The refs table maps ids already written to their items. An id seen before returns at once,
      // so a shared child is written only once however many parents list it.
      if (refs.get(new Integer(getID())) != null) {
         return;
      }
      // The id is recorded before the children are visited, so a path leading back to this item
      // stops at the check above instead of recursing again.
      refs.put(new Integer(getID()), this);

      // write all sub-items to file
      for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
         // Children are written first, so every subitem element emitted below refers to an item
         // that appears earlier in the stream.
         final sytavio.menus.DentalMenuItem item = (sytavio.menus.DentalMenuItem) i
               .next();
         item.writeXMLToTextStream(out, refs);
      }

      // write self to file
      if (m_XMLComment != null) {
         out.println();
         out.println("   <!-- " + m_XMLComment + " -->");
      }
      // Quotes become single quotes and angle brackets become square ones so the text cannot end
      // the attribute value early. For example ' "<5> mm' becomes " '[5] mm", then loses its
      // leading space to give "'[5] mm".
      String txt = m_MenuText;
      txt = txt.replaceAll("\"", "\'");
      txt = txt.replaceAll("<", "[");
      txt = txt.replaceAll(">", "]");
      while (txt.startsWith(" ")) {
         txt = txt.substring(1);
      }
      out.print("   <item id=\"" + m_MenuID + "\" num=\"" + m_MenuNumber
            + "\" text=\"" + txt + "\"");
      // An item with children is written as a container listing only its subitem ids; a leaf
      // instead gets input, range, action and artifact attributes plus its accept values.
      if (m_Children.size() > 0) {
         // add sub-elements
         out.println(">");
         for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
            final sytavio.menus.DentalMenuItem item = (sytavio.menus.DentalMenuItem) i
                  .next();
            out.println("      <subitem id=\"" + item.m_MenuID + "\"/>");
         }
         out.println("   </item>");
      } else {
         // add attributes
         out.println();
         // Each leaf attribute goes on its own line and is written only when it differs from NONE,
         // so INITIAL_SELECTION is written as a range.
         if (m_InputType != NumericInputType.NONE) {
            out.println("      input=\"" + m_InputType.asString() + "\"");
         }
         if (m_WhichSelection != SelectionType.NONE) {
            out.println("      range=\"" + m_WhichSelection.asString() + "\"");
         }
         if (m_ActionType != ActionType.NONE) {
            out.println("      action=\"" + m_ActionType.asString() + "\"");
         }
         if (m_MaterialGroup != MaterialGroupType.NONE) {
            out.println("      artifact=\"" + m_MaterialGroup.asString() + "\"");
         }
         // A leaf with an empty accept list closes as an empty element; otherwise each accept
         // value becomes a nested element.
         if (m_AcceptCollection.size() > 0) {
            out.println(">");
            // add sub-elements
            for (java.util.Iterator i = m_AcceptCollection.iterator(); i
                  .hasNext();) {
               final AcceptType o = (AcceptType) i
                     .next();
               out.println("      <accept value=\"" + o.asString() + "\"/>");
            }
            out.println("</item>");
         } else {
            out.println("/>");
         }
      }
   }

   /**
    * Writes a plain text form, children first, guarded by the same id table as
    * writeXMLToTextStream: one line with this id and then the child ids, and a second line with
    * number and text. For id 7 with children 8 and 9, number "2.1" and text "Fill", the item's
    * output is "7,8,9" and then "2.1,Fill".
    */
   public void writeToTextStream(PrintStream out, java.util.Hashtable refs) {
      if (refs.get(new Integer(getID())) != null) {
         return;
      }
      refs.put(new Integer(getID()), this);

      for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
         final sytavio.menus.DentalMenuItem item = (sytavio.menus.DentalMenuItem) i
               .next();
         item.writeToTextStream(out, refs);
      }

      out.print(m_MenuID);
      for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
         final sytavio.menus.DentalMenuItem item = (sytavio.menus.DentalMenuItem) i
               .next();
         out.print("," + item.m_MenuID);
      }
      out.println();
      out.println(m_MenuNumber + "," + m_MenuText);
   }

   public boolean isAutoExecute() {
      return m_AutoExecute;
   }

   public boolean isAutoExecuteHTx() {
      return m_AutoExecuteHTx;
   }

   public boolean isAutoExecuteLTx() {
      return m_AutoExecuteLTx;
   }

   public boolean isAutoExpand() {
      return m_AutoExpand;
   }

   public boolean isCompleteTx() {
      return m_CompleteTx;
   }

   public boolean isStartTx() {
      return m_StartTx;
   }

   public boolean isTxRequired() {
      return !m_TxPlanNotRequired;
   }

   public void markAsNonOriginalItem() {
      m_isOriginalItem = false;
   }

   /**
    * Object.clone gives a shallow copy that shares the child list, the accept and reject lists and
    * the attribute collections with this item. createClone is the variant that gives the copy its
    * own lists and a new id. Any failure is printed and yields null.
    */
   @Override
   public Object clone() {
      try {
         return (sytavio.menus.DentalMenuItem) super.clone();
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Merging is allowed exactly when multiple instances are not.
    */
   public boolean allowMerge() {
      return !m_AllowMultiple;
   }

   public boolean hasAction() {
      return m_ActionType != ActionType.NONE;
   }

   /**
    * True only when a selection type is set and the text contains the "[r]" tag; hasMucosalArea
    * follows the same pattern, and hasMaterial checks the material group instead of the selection.
    */
   public boolean hasToothRange() {
      return m_WhichSelection != SelectionType.NONE
            && m_MenuText.indexOf(TOOTH_RANGE_TAG) >= 0;
   }

   public boolean hasMucosalArea() {
      return m_WhichSelection != SelectionType.NONE
            && m_MenuText.indexOf(MUCOSAL_AREA_TAG) >= 0;
   }

   /**
    * True if any one of the three placeholder checks holds.
    */
   public boolean couldBeExpanded() {
      return hasToothRange() || hasMaterial() || hasMucosalArea();
   }

   public boolean hasMaterial() {
      return m_MaterialGroup != MaterialGroupType.NONE
            && m_MenuText.indexOf(MATERIAL_TAG) >= 0;
   }

   /**
    * Returns the live child list, not a copy, so changes made through it bypass insert and remove
    * and leave reference counts untouched.
    */
   public java.util.LinkedList getSubItems() {
      return m_Children;
   }

   public String getNumber() {
      return m_MenuNumber;
   }

   public String getDescription() {
      return m_MenuText;
   }

   public String getTxDescription() {
      return m_TxMenuText;
   }

   /**
    * Removes all bracketed tags from the description.
    */
   public static String stripDescription(final String description) {
      String t = description;
      int b = 0;
      int e;
      // Removes every "[...]" tag, so "Fill [r] with [a]" becomes "Fill  with ". The surrounding
      // spaces are kept, and a '[' without a ']' after it is kept with the rest of the text.
      while ((b = t.indexOf("[")) >= 0) {
         e = t.indexOf("]", b);
         // Stopping here keeps the unmatched '[' and prevents the loop from finding it again on
         // every pass.
         if (e < 0) {
            break;
         }
         // Each pass removes the first '[' and the first ']' after it, with everything in between,
         // so a nested "[a[b]c]" loses "[a[b]" and leaves "c]".
         t = t.substring(0, b) + t.substring(e + 1);

      }
      return t;
   }

   public boolean isDefaultChecked() {
      return m_DefaultChecked;
   }

   /**
    * Appends without the duplicate check or the reference counting that insert performs.
    */
   public void add(final sytavio.menus.DentalMenuItem item) {
      m_Children.add(item);
   }

   /**
    * Returns the default, which may be null, when the attribute is absent.
    */
   private String getAttribute(final org.xml.sax.Attributes atts,
         final String name, final String difault) {
      final String value = atts.getValue(name);
      if (value == null) {
         return difault;
      } else {
         return value;
      }
   }

   /**
    * Falls back to the default text when the attribute is absent and converts the result with
    * EnumeratedType.fromString for the given class. It returns null silently when both are absent,
    * and prints a message and returns null when the text does not convert.
    */
   private Object getAttribute(Class clss, final org.xml.sax.Attributes atts,
         final String name, final String difault) {
      String value = atts.getValue(name);
      if (value == null) {
         if (difault == null) {
            return null;
         }
         value = difault;
      }
      final Object v = sytavio.enums.EnumeratedType.fromString(clss,
            value);
      if (v == null) {
         System.out.println("Bad xml:  '" + name + " = \"" + value
               + "\"', could not be converted to '" + clss.getName() + "'");
         return null;
      }
      return v;
   }

   /**
    * Only an absent attribute yields the default; a value that is not a decimal int makes
    * Integer.parseInt throw NumberFormatException.
    */
   private int getAttribute(final org.xml.sax.Attributes atts,
         final String name, final int difault) {
      final String value = atts.getValue(name);
      if (value == null) {
         return difault;
      } else {
         return Integer.parseInt(value);
      }
   }

   /**
    * Accepts exactly "true" or "false"; any other text, such as "TRUE" or "yes", is reported and
    * replaced by the default.
    */
   private boolean getAttribute(final org.xml.sax.Attributes atts,
         final String name, final boolean difault) {
      final Object value = atts.getValue(name);
      if (value == null) {
         return difault;
      }
      if (value.equals("true")) {
         return true;
      }
      if (value.equals("false")) {
         return false;
      }
      System.out.println("Bad xml attribute='" + name + "' value '" + value
            + "', should have true or false");
      return difault;
   }

   /**
    * Removing INHERITED first means the first explicit accept element replaces the inherited
    * marker; an absent value attribute falls back to ALL.
    */
   public void readAccessValues(final org.xml.sax.Attributes atts) {
      m_AcceptCollection.remove(AcceptType.INHERITED);
      AcceptType t = (AcceptType) getAttribute(AcceptType.class, atts,
            "value", "ALL");
      if (t == null) {
         t = AcceptType.fromString(getAttribute(atts, "value", "ALL"));
      } else {
         m_AcceptCollection.add(t);
      }
   }

   /**
    * Same pattern for reject elements, with NOTHING as the default when the value attribute is
    * absent; a value that does not convert adds nothing.
    */
   public void readRejectValues(final org.xml.sax.Attributes atts) {
      m_RejectCollection.remove(AcceptType.INHERITED);
      final AcceptType t = (AcceptType) getAttribute(AcceptType.class, atts,
            "value", "NOTHING");
      if (t != null) {
         m_RejectCollection.add(t);
      }
   }

   /**
    * Reads the older item attribute set, whose id, num and text names match what
    * writeXMLToTextStream emits, and marks the item as original.
    */
   public DentalMenuItem(final org.xml.sax.Attributes atts) {
      m_isOriginalItem = true;

      m_MenuID = getAttribute(atts, "id", 0);

      m_ButtonIconName = getAttribute(atts, "icon", null);
      m_ButtonText = getAttribute(atts, "button", null);
      m_MenuNumber = getAttribute(atts, "num", "");
      m_MenuText = getAttribute(atts, "text", "");
      m_TxMenuText = getAttribute(atts, "txtext", "");
      // A missing action yields null from getAttribute; a present but unknown one also yields null
      // and is reported twice, once by getAttribute and once here, and both cases then become
      // NONE.
      m_ActionType = (ActionType) getAttribute(ActionType.class, atts, "action",
            null);
      if (atts.getValue("action") != null && m_ActionType == null) {
         System.out.println("BAD ACTION NAME: " + atts.getValue("action"));
      }
      if (m_ActionType == null) {
         m_ActionType = ActionType.NONE;
      }

      // Unlike action, an inputtype, selection, material or target value that does not convert
      // leaves its field null rather than NONE.
      m_InputType = (NumericInputType) getAttribute(NumericInputType.class,
            atts, "inputtype", "NONE");

      m_WhichSelection = (SelectionType) getAttribute(SelectionType.class,
            atts, "selection", "INITIAL_SELECTION");
      // assume initial selection when no selection attribute is given.

      m_MaterialGroup = (MaterialGroupType) getAttribute(
            MaterialGroupType.class, atts, "material", "NONE");

      // note defaults to true here, while every other flag read by this constructor defaults to
      // false.
      m_CanHaveNote = getAttribute(atts, "note", true);
      m_AllowMultiple = getAttribute(atts, "multiple", false);
      m_AutoExecute = getAttribute(atts, "auto", false);
      m_AutoExecuteHTx = getAttribute(atts, "autohtx", false);
      m_AutoExecuteLTx = getAttribute(atts, "autoltx", false);
      m_AutoExpand = getAttribute(atts, "autoexpand", false);
      m_CompleteTx = getAttribute(atts, "complete", false);
      m_StartTx = getAttribute(atts, "starttx", false);
      m_TxPlanNotRequired = getAttribute(atts, "txnotreq", false);
      m_GroupID = getAttribute(atts, "group", 0);
      m_Hidden = getAttribute(atts, "hidden", false);
      m_TxHidden = getAttribute(atts, "txhidden", false);
      m_Target = (TargetType) getAttribute(TargetType.class, atts, "target",
            "NONE");
      m_DefaultChecked = getAttribute(atts, "checked", false);
      m_CanHaveText = getAttribute(atts, "inputtext", false);
   }

   /**
    * Prints the subtree below this item to standard output, one line per child, indented three
    * spaces per level and padded to 40 characters. The reject and accept values on each child's
    * line are taken from this item's own lists, not from the child's.
    */
   public void dump(final int level) {
      for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
         final sytavio.menus.DentalMenuItem item = (sytavio.menus.DentalMenuItem) i
               .next();
         for (int j = 0; j < level; j++) {
            System.out.print("   ");
         }
         String out = "";
         out += item.m_MenuID + " ";
         out += item.m_MenuText + " ";
         if (m_RejectCollection != null) {
            out += " reject:";
            for (final java.util.Iterator j = m_RejectCollection.iterator(); j
                  .hasNext();) {
               final AcceptType at = (AcceptType) j
                     .next();
               out += at.asString() + " ";
            }
         }
         if (m_AcceptCollection != null) {
            out += " accept:";
            for (final java.util.Iterator j = m_AcceptCollection.iterator(); j
                  .hasNext();) {
               final AcceptType at = (AcceptType) j
                     .next();
               out += at.asString() + " ";
            }
         }
         while (out.length() < 40) {
            out += " ";
         }
         System.out.println(out);
         if (!item.m_Children.isEmpty()) {
            item.dump(level + 1);
         }
      }
   }

   /**
    * Writes three spaces per level, so level 2 gives six spaces.
    */
   private void tab(final PrintStream out, final int l) {
      for (int i = 0; i < l; i++) {
         out.print("   ");
      }
   }

   /**
    * The table t records items already printed. An item not seen yet, or any leaf, prints its text
    * and then its children one level deeper. A repeated item that has children prints "see menu: "
    * and its id instead, which keeps a shared submenu from being expanded twice.
    */
   public void printHumanReadableMenu(final java.util.Hashtable t,
         final java.io.PrintStream out, final int l) {
      if (!t.containsKey(this) || m_Children.isEmpty()) {
         t.put(this, this);
         tab(out, l);
         out.println(m_MenuText);
         for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
            final sytavio.menus.DentalMenuItem menu = (sytavio.menus.DentalMenuItem) i
                  .next();
            menu.printHumanReadableMenu(t, out, l + 1);
         }
      } else {
         tab(out, l);
         out.println("see menu: " + m_MenuID);
      }
   }

   /**
    * Prints the whole subtree without consulting t, so a shared submenu appears in full under
    * every parent.
    */
   public void writeOutMenu(final java.util.Hashtable t,
         final java.io.PrintStream out, final int l) {
      tab(out, l);
      out.println(m_MenuText);
      for (ListIterator i = m_Children.listIterator(); i.hasNext();) {
         final sytavio.menus.DentalMenuItem menu = (sytavio.menus.DentalMenuItem) i
               .next();
         menu.writeOutMenu(t, out, l + 1);
      }
   }

   /**
    * The setters below store the caller's list itself, so later changes the caller makes show up
    * in this item.
    */
   public java.util.LinkedList getRejectCollection() {
      return m_RejectCollection;
   }

   public void setRejectCollection(final java.util.LinkedList c) {
      m_RejectCollection = c;
   }

   public java.util.LinkedList getAcceptCollection() {
      return m_AcceptCollection;
   }

   public void setAcceptCollection(final java.util.LinkedList c) {
      m_AcceptCollection = c;
   }

   public boolean isHidden() {
      return m_Hidden;
   }

   public boolean isTxHidden() {
      return m_TxHidden;
   }

   public TargetType getTarget() {
      return m_Target;
   }

   public void setTarget(final TargetType tt) {
      m_Target = tt;
   }

   /**
    * Deep copy for the editor. A shallow clone gets a new id from the tree root, its own copies of
    * the accept and reject lists, a reference count of zero and an empty child list; each child is
    * then cloned recursively and appended through insert, which gives it one reference and
    * registers it. Children shared in the original become separate copies. A
    * CloneNotSupportedException leaves the result null.
    */
   public Object createClone(final sytavio.menueditor.DragableTree tree) {
      sytavio.menus.DentalMenuItem copy = null;
      try {
         copy = (sytavio.menus.DentalMenuItem) super.clone();
         copy.m_MenuID = ((sytavio.menueditor.RootDesc) tree
               .getRoot()).getFreeID();
         // The list is replaced before the loop because the shallow clone still shares the
         // original's list, and inserting into it would change the original's children.
         copy.m_Children = new java.util.LinkedList<DentalMenuItem>();

         copy.m_AcceptCollection = (java.util.LinkedList) m_AcceptCollection
               .clone();
         copy.m_RejectCollection = (java.util.LinkedList) m_RejectCollection
               .clone();
         copy.m_ReferenceCount = 0;

         for (final java.util.Iterator i = m_Children.iterator(); i.hasNext();) {
            final sytavio.menus.DentalMenuItem t = (sytavio.menus.DentalMenuItem) i
                  .next();
            copy.insert(tree,
                  (sytavio.menus.DentalMenuItem) t.createClone(tree),
                  copy.getChildCount());
         }
      } catch (java.lang.CloneNotSupportedException e) {
      }
      return copy;
   }

   /**
    * Reports whether children exist now, not whether they could be added, so a leaf answers false.
    */
   public boolean canHaveChildren() {
      return m_Children.size() > 0;
   }

   @Override
   public String toString() {
      return m_MenuText;
   }

   public boolean paintNode(final sytavio.menueditor.DragableTree tree,
         final java.awt.Graphics2D g2, final java.awt.Rectangle iconrect,
         final java.awt.Rectangle textrect, final int baseline,
         final boolean selected) {
      return false;
   }

   public String getNodeText() {
      // Items held by more than one parent show the count first, for example "(3) Fill" for three
      // references.
      if (m_ReferenceCount > 1) {
         return "(" + m_ReferenceCount + ") " + m_MenuText;
      } else {
         return m_MenuText;
      }
   }

   public java.awt.Image getNodeIcon() {
      return m_Children.size() > 0 ? m_MenuIcon : m_MenuItemIcon;
   }

   /**
    * Accepts either a Class or an instance; only DentalMenuItem itself passes, compared by class
    * equality.
    */
   public boolean canInsert(Object t) {
      if (!(t instanceof Class)) {
         t = t.getClass();
      }
      return t.equals(sytavio.menus.DentalMenuItem.class);
   }

   /**
    * Throws for a non-child. Otherwise it removes the first occurrence and decrements the child's
    * count, which unregisters the child and cascades to its children once no parent remains.
    */
   public void remove(final sytavio.menueditor.DragableTree tree,
         final DragableNode child) {
      if (!m_Children.contains(child)) {
         throw new IllegalArgumentException("Can't remove a non-child.");
      }
      m_Children.remove(child);
      final sytavio.menus.DentalMenuItem asdmi = (sytavio.menus.DentalMenuItem) child;
      asdmi.decrementRefCount(tree);
   }

   /**
    * Rejects a child already in this list so one parent never holds it twice, then places it at
    * index and raises its count, registering it on the first reference. index must lie between 0
    * and the child count, as LinkedList.add requires.
    */
   public void insert(final sytavio.menueditor.DragableTree tree,
         final DragableNode child, final int index) {
      if (m_Children.contains(child)) {
         throw new IllegalArgumentException("Can't insert child twice.");
      }
      final sytavio.menus.DentalMenuItem asdmi = (sytavio.menus.DentalMenuItem) child;
      m_Children.add(index, asdmi);
      asdmi.incrementRefCount(tree);
   }

   public int getChildCount() {
      return m_Children.size();
   }

   public DragableNode getChildAt(
         final sytavio.menueditor.DragableTree tree, final int index) {
      return m_Children.get(index);
   }

   public boolean contains(final sytavio.menueditor.DragableTree tree,
         final DragableNode child) {
      return m_Children.contains(child);
   }

   /**
    * Swaps every slot holding exactly refto, compared by identity, for with, keeping positions;
    * reference counts are not adjusted.
    */
   void replaceReferences(final sytavio.menus.DentalMenuItem refto,
         final sytavio.menus.DentalMenuItem with) {
      for (int i = 0; i < m_Children.size(); i++) {
         if (m_Children.get(i) == refto) {
            m_Children.remove(i);
            m_Children.add(i, with);
         }
      }
   }

   /**
    * Compares text, flags, enum settings, codes, accept and reject lists and the attribute map
    * field by field, returning false at the first difference. Children are compared only by id and
    * order, not recursively, so two items with the same child ids count as equivalent even if
    * those children differ. m_MenuText, m_TxMenuText and m_MenuNumber must be non-null, since
    * equals is called on them directly.
    */
   boolean isEquivalent(final sytavio.menus.DentalMenuItem item) {
      java.util.Iterator i;
      java.util.Iterator j;
      if (!m_MenuText.equals(item.m_MenuText)) {
         return false;
      }
      if (!m_TxMenuText.equals(item.m_TxMenuText)) {
         return false;
      }
      if (!m_MenuNumber.equals(item.m_MenuNumber)) {
         return false;
      }
      // Each pair of checks treats two nulls as equal and a null against a string as different.
      if (m_ButtonIconName != null
            && !m_ButtonIconName.equals(item.m_ButtonIconName)) {
         return false;
      }
      if (m_ButtonIconName == null && item.m_ButtonIconName != null) {
         return false;
      }
      if (m_ButtonText != null && !m_ButtonText.equals(item.m_ButtonText)) {
         return false;
      }
      if (m_ButtonText == null && item.m_ButtonText != null) {
         return false;
      }
      if (m_AutoExecute != item.m_AutoExecute) {
         return false;
      }
      if (m_AutoExecuteHTx != item.m_AutoExecuteHTx) {
         return false;
      }
      if (m_AutoExecuteLTx != item.m_AutoExecuteLTx) {
         return false;
      }
      if (m_AutoExpand != item.m_AutoExpand) {
         return false;
      }
      if (m_CompleteTx != item.m_CompleteTx) {
         return false;
      }
      if (m_StartTx != item.m_StartTx) {
         return false;
      }
      if (m_TxPlanNotRequired != item.m_TxPlanNotRequired) {
         return false;
      }
      if (m_ActionType != item.m_ActionType) {
         return false;
      }
      if (m_WhichSelection != item.m_WhichSelection) {
         return false;
      }
      if (m_Target != item.m_Target) {
         return false;
      }
      if (m_HasCost != item.m_HasCost) {
         return false;
      }
      if (m_ShowInHighLevel != item.m_ShowInHighLevel) {
         return false;
      }
      if (m_ShowInLowLevel != item.m_ShowInLowLevel) {
         return false;
      }
      if (m_ShowInScheduling != item.m_ShowInScheduling) {
         return false;
      }
      if (m_ShowInProgress != item.m_ShowInProgress) {
         return false;
      }
      if (m_RequiresTxSelection != item.m_RequiresTxSelection) {
         return false;
      }
      if (m_DisabledWTxSelection != item.m_DisabledWTxSelection) {
         return false;
      }
      if (m_ReqScheduling != item.m_ReqScheduling) {
         return false;
      }
      if (m_AutoExpand != item.m_AutoExpand) {
         return false;
      }

      if (!m_AcceptCollection.equals(item.m_AcceptCollection)) {
         return false;
      }
      if (!m_RejectCollection.equals(item.m_RejectCollection)) {
         return false;
      }

      if (m_IDC_10_Code != null && !m_IDC_10_Code.equals(item.m_IDC_10_Code)) {
         return false;
      }
      if (m_IDC_10_Code == null && item.m_IDC_10_Code != null) {
         return false;
      }
      if (m_CustomCode != null && !m_CustomCode.equals(item.m_CustomCode)) {
         return false;
      }
      if (m_CustomCode == null && item.m_CustomCode != null) {
         return false;
      }

      if (m_RequiresApproval != item.m_RequiresApproval) {
         return false;
      }
      if (m_RequiresEvaluation != item.m_RequiresEvaluation) {
         return false;
      }

      if (m_IsXrayEnabler != item.m_IsXrayEnabler) {
         return false;
      }
      if (m_IsRetakeEnabler != item.m_IsRetakeEnabler) {
         return false;
      }

      if (m_XrayImageType != item.m_XrayImageType) {
         return false;
      }
      if (m_XrayImageCount != item.m_XrayImageCount) {
         return false;
      }

      if (m_isOriginalItem != item.m_isOriginalItem) {
         return false;
      }
      if (m_Hidden != item.m_Hidden) {
         return false;
      }
      if (m_TxHidden != item.m_TxHidden) {
         return false;
      }
      if (m_CanHaveNote != item.m_CanHaveNote) {
         return false;
      }
      if (m_AllowMultiple != item.m_AllowMultiple) {
         return false;
      }
      if (m_AutoSelection != item.m_AutoSelection) {
         return false;
      }
      if (m_DefaultChecked != item.m_DefaultChecked) {
         return false;
      }
      if (m_GroupID != item.m_GroupID) {
         return false;
      }
      if (m_MaterialGroup != item.m_MaterialGroup) {
         return false;
      }
      if (m_InputType != item.m_InputType) {
         return false;
      }
      if (m_CanHaveText != item.m_CanHaveText) {
         return false;
      }

      if (!m_Attributes.equals(item.m_Attributes)) {
         return false;
      }

      // checking subitems, too
      if (m_Children.size() != item.m_Children.size()) {
         return false;
      }
      // The sizes already match, so j has an element whenever i does.
      for (i = getSubItems().iterator(), j = item.getSubItems().iterator(); i
            .hasNext();) {
         final sytavio.menus.DentalMenuItem item1 = (sytavio.menus.DentalMenuItem) i
               .next();
         final sytavio.menus.DentalMenuItem item2 = (sytavio.menus.DentalMenuItem) j
               .next();
         if (item1.getID() != item2.getID()) {
            return false;
         }
      }

      return true;
   }

   /**
    * The first reference registers the item with the root's menu root; later references only add
    * to the count.
    */
   public void incrementRefCount(
         final sytavio.menueditor.DragableTree tree) {
      if (m_ReferenceCount == 0) {
         ((sytavio.menueditor.RootDesc) tree.getRoot())
               .getMenuRoot().registerMenu(this);
      }
      m_ReferenceCount++;
   }

   /**
    * When the last reference goes, the item is unregistered and each child loses one reference. An
    * unreachable subtree is therefore unregistered as a whole, while children still held by other
    * parents keep a positive count.
    */
   public void decrementRefCount(
         final sytavio.menueditor.DragableTree tree) {
      m_ReferenceCount--;
      if (m_ReferenceCount == 0) {
         ((RootDesc) tree.getRoot()).getMenuRoot()
               .unregisterMenu(this);
         for (int i = 0; i < m_Children.size(); i++) {
            final sytavio.menus.DentalMenuItem child = m_Children
                  .get(i);
            child.decrementRefCount(tree);
         }
      }
   }

   public int getRefCount() {
      return m_ReferenceCount;
   }

   public void setID(final int newID) {
      m_MenuID = newID;
   }

   /**
    * Takes a fresh id from root, which must be a RootDesc or the cast throws ClassCastException.
    */
   public DentalMenuItem(final sytavio.menueditor.DragableNode root) {
      m_MenuID = ((RootDesc) root).getFreeID();
   }

   public boolean canBeSelected() {
      return true;
   }

   public boolean isAlwaysVisible() {
      return false;
   }

   public boolean requiresApproval() {
      return m_RequiresApproval;
   }

   public boolean requiresEvaluation() {
      return m_RequiresEvaluation;
   }

   public void setRequiresEvaluation(final boolean requires) {
      m_RequiresEvaluation = requires;
   }

   public void setRequiresApproval(final boolean requires) {
      m_RequiresApproval = requires;
   }

   public void setExclusiveRules(final boolean requires) {
      m_ExclusiveRules = requires;
   }

   public void setDisableGuidance(final boolean requires) {
      m_DisableGuidance = requires;
   }

   public void setModifyInitial(final boolean modify) {
      m_ModifyInitial = modify;
   }

   public void setClearInitial(final boolean clear) {
      m_ClearInitial = clear;
   }

   public java.util.LinkedList<DentalMenuItem> getChildren() {
      return m_Children;
   }

   /**
    * Registers this item with the root, replaces a null xray image type, custom code or input type
    * with its default, then recurses depth first into every child.
    */
   public void oldPostReadProcess(final RootDesc tree,
         final LinkedList<DentalMenuItem> path) {
      tree.oldRegisterMenu(this);

      if (m_XrayImageType == null) {
         m_XrayImageType = XrayImageType.NONE;
      }
      if (m_CustomCode == null) {
         m_CustomCode = "";
      }
      if (m_InputType == null) {
         m_InputType = NumericInputType.NONE;
      }

      // The item is pushed before its children and popped after them, so path is back in its entry
      // state on return and holds the chain of ancestors while each child is processed.
      path.addLast(this);
      for (DentalMenuItem item : m_Children) {
         item.oldPostReadProcess(tree, path);
      }
      path.removeLast();
   }

   /**
    * The same registration walk without the defaulting; getChildAt ignores its tree argument, so
    * null can be passed.
    */
   public void registerMenu(final RootDesc cc) {
      cc.oldRegisterMenu(this);
      for (int i = 0; i < getChildCount(); i++) {
         ((DentalMenuItem) getChildAt(null, i)).registerMenu(cc);
      }
   }

   public int getXrayImageCount() {
      return m_XrayImageCount;
   }

   public XrayImageType getXrayImageType() {
      return m_XrayImageType;
   }

   /**
    * Appends "unapproved" with no separator for REQUIRES_APPROVAL, so an abbreviation "EX" becomes
    * "EXunapproved".
    */
   public String getAbbreviation(final ApprovalStatus status) {
      return m_Abreviation
            + (status == ApprovalStatus.REQUIRES_APPROVAL ? "unapproved" : "");
   }

   /**
    * These helpers decide whether writeXMLAttributes writes a value: checkint skips 0, checkstring
    * skips null and blank strings, and checkenum, checksel and checkacc also skip their default
    * names NONE, INITIAL_SELECTION and INHERITED.
    */
   private boolean checkint(int value) {
      if (value != 0) {
         return true;
      } else {
         return false;
      }
   }

   private boolean checkstring(String value) {
      if (value != null && value.trim().length() > 0) {
         return true;
      } else {
         return false;
      }
   }

   private boolean checkenum(String value) {
      if (value != null && value.trim().length() > 0) {
         if (value.equals("NONE")) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   private boolean checksel(String value) {
      if (value != null && value.trim().length() > 0) {
         if (value.equals("INITIAL_SELECTION")) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   private boolean checkacc(String value) {
      if (value != null && value.trim().length() > 0) {
         if (value.equals("INHERITED")) {
            return false;
         } else {
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Writes only values that differ from their defaults, and readXMLAttributes applies the same
    * defaults when an attribute is missing. The six show and selection flags are written
    * unconditionally, so their mixed read defaults, two true and four false, never come into play
    * for saved items.
    */
   public void writeXMLAttributes(final sytavio.menueditor.XMLOutputStream out) {

      if (checkint(m_MenuItemVersionNo)) {
         out.writeAttribute("version", m_MenuItemVersionNo);
      }
      if (checkstring(m_XMLComment)) {
         out.writeAttribute("remark", m_XMLComment);
      }
      if (checkint(m_MenuID)) {
         out.writeAttribute("menuid", m_MenuID);
      }
      if (checkstring(m_MenuText)) {
         out.writeAttribute("text", m_MenuText);
      }
      if (checkstring(m_TxMenuText)) {
         out.writeAttribute("txtext", m_TxMenuText);
      }
      // This writer and readXMLAttributes use "number", while the SAX constructor reads "num".
      if (checkstring(m_MenuNumber)) {
         out.writeAttribute("number", m_MenuNumber);
      }
      if (checkstring(m_ButtonIconName)) {
         out.writeAttribute("icon", m_ButtonIconName);
      }
      if (checkstring(m_ButtonText)) {
         out.writeAttribute("button", m_ButtonText);
      }
      if (m_AutoExecute) {
         out.writeAttribute("auto", m_AutoExecute);
      }
      if (m_AutoExpand) {
         out.writeAttribute("autoexpand", m_AutoExpand);
      }
      if (m_CompleteTx) {
         out.writeAttribute("complete", m_CompleteTx);
      }
      if (m_StartTx) {
         out.writeAttribute("starttx", m_StartTx);
      }
      if (m_TxPlanNotRequired) {
         out.writeAttribute("txnotreq", m_TxPlanNotRequired);
      }
      if (checkenum(m_ActionType.asString())) {
         out.writeAttribute("action", m_ActionType.asString());
      }
      // Selection is checked with checkenum, so INITIAL_SELECTION is written and only NONE is left
      // out; an omitted selection reads back as NONE.
      if (checkenum(m_WhichSelection.asString())) {
         out.writeAttribute("selection", m_WhichSelection.asString());
      }
      if (checkenum(m_Target.asString())) {
         out.writeAttribute("target", m_Target.asString());
      }
      if (m_HasCost) {
         out.writeAttribute("costed", m_HasCost);
      }

      out.writeAttribute("showhtx", m_ShowInHighLevel);
      out.writeAttribute("showltx", m_ShowInLowLevel);
      out.writeAttribute("showstx", m_ShowInScheduling);
      out.writeAttribute("showprg", m_ShowInProgress);
      out.writeAttribute("reqtxsel", m_RequiresTxSelection);
      out.writeAttribute("diswtxsel", m_DisabledWTxSelection);
      if (m_AutoExecuteHTx) {
         out.writeAttribute("autohtx", m_AutoExecuteHTx);
      }
      if (m_AutoExecuteLTx) {
         out.writeAttribute("autoltx", m_AutoExecuteLTx);
      }
      if (m_ReqScheduling) {
         out.writeAttribute("schedule", m_ReqScheduling);
      }
      if (checkstring(m_IDC_10_Code)) {
         out.writeAttribute("idcten", m_IDC_10_Code);
      }
      if (checkstring(m_CustomCode)) {
         out.writeAttribute("code", m_CustomCode);
      }

      if (m_RequiresApproval) {
         out.writeAttribute("approval", m_RequiresApproval);
      }
      if (m_RequiresEvaluation) {
         out.writeAttribute("evaluation", m_RequiresEvaluation);
      }
      if (m_IsXrayEnabler) {
         out.writeAttribute("xrayenabler", m_IsXrayEnabler);
      }
      if (m_IsRetakeEnabler) {
         out.writeAttribute("retakeenabler", m_IsRetakeEnabler);
      }
      if (checkenum(m_XrayImageType.asString())) {
         out.writeAttribute("image", m_XrayImageType.asString());
      }
      if (checkint(m_XrayImageCount)) {
         out.writeAttribute("count", m_XrayImageCount);
      }
      if (checkstring(m_Abreviation)) {
         out.writeAttribute("abrvtn", m_Abreviation);
      }
      if (checkstring(m_FeeRule)) {
         out.writeAttribute("feerule", m_FeeRule);
      }
      if (m_GroupWithPrevious) {
         out.writeAttribute("grouped", m_GroupWithPrevious);
      }
      // The attribute name must match the "orginal" spelling that readXMLAttributes looks for.
      if (m_isOriginalItem) {
         out.writeAttribute("orginal", m_isOriginalItem);
      }
      if (m_Hidden) {
         out.writeAttribute("hidden", m_Hidden);
      }
      if (m_TxHidden) {
         out.writeAttribute("txhidden", m_TxHidden);
      }
      if (m_AllowMultiple) {
         out.writeAttribute("multiple", m_AllowMultiple);
      }
      if (m_DefaultChecked) {
         out.writeAttribute("default", m_DefaultChecked);
      }
      if (checkint(m_GroupID)) {
         out.writeAttribute("group", m_GroupID);
      }

      // Attribute actions are packed into one string of condition, type and method separated by
      // backslashes, with actions separated by semicolons.
      String s = packInputAttributes(m_AttributeActions);
      if (checkstring(s)) {
         out.writeAttribute("attributeactions", s);
      }

      if (checkenum(m_MaterialGroup.asString())) {
         out.writeAttribute("material", m_MaterialGroup.asString());
      }
      if (checkenum(m_InputType.asString())) {
         out.writeAttribute("input", m_InputType.asString());
      }
      if (m_CanHaveText) {
         out.writeAttribute("textable", m_CanHaveText);
      }
      // The count is written, but readXMLAttributes never reads refcount and resets the count to
      // zero.
      if (checkint(m_ReferenceCount)) {
         out.writeAttribute("refcount", m_ReferenceCount);
      }
      if (m_IsStatusText) {
         out.writeAttribute("gramtext", m_IsStatusText);
      }

      // A list holding only INHERITED packs to "INHERITED" and is left out; an empty list packs to
      // "" and is also left out, and reading a missing attribute restores INHERITED.
      s = packAcceptCollection(m_AcceptCollection);
      if (checkacc(s)) {
         out.writeAttribute("accept", s);
      }
      s = packAcceptCollection(m_RejectCollection);
      if (checkacc(s)) {
         out.writeAttribute("reject", packAcceptCollection(m_RejectCollection));
      }
      if (m_MarksImageAsDiagnostic) {
         out.writeAttribute("iqdiagnostic", m_MarksImageAsDiagnostic);
      }

      if (m_ExclusiveRules) {
         out.writeAttribute("exclusiverules", m_ExclusiveRules);
      }
      if (m_DisableGuidance) {
         out.writeAttribute("disableguidance", m_DisableGuidance);
      }
      if (m_ModifyInitial) {
         out.writeAttribute("modifyinitial", m_ModifyInitial);
      }
      if (m_ClearInitial) {
         out.writeAttribute("clearinitial", m_ClearInitial);
      }

      if (m_PlanOnlyCustom) {
         out.writeAttribute("planonlycustom", m_PlanOnlyCustom);
      }
      if (m_IgnoreCustomInPlan) {
         out.writeAttribute("ignorecustom", m_IgnoreCustomInPlan);
      }

      if (checkstring(m_CustomClinicalCondition)) {
         out.writeAttribute("custom-condition", m_CustomClinicalCondition);
      }
      if (checkstring(m_CustomPrecondition)) {
         // The attribute name must match the "custom-preconditon" spelling that readXMLAttributes
         // looks for.
         out.writeAttribute("custom-preconditon", m_CustomPrecondition);
      }
      if (checkstring(m_CustomSelection)) {
         out.writeAttribute("custom-selection", m_CustomSelection);
      }
      if (checkstring(m_InputPrompt)) {
         out.writeAttribute("input-prompt", m_InputPrompt);
      }
   }

   /**
    * A missing attribute yields a list holding only INHERITED, and an empty string yields an empty
    * list. Otherwise a trailing semicolon is added and each piece is mapped from a legacy name to
    * its current name before conversion, so "MESIAL;ROOT" becomes MESIAL_SURFACE_SELECTED and
    * ROOT_SELECTED.
    */
   private LinkedList unpackAcceptCollection(String s) {
      LinkedList list = new LinkedList();
      if (s == null) {
         list.add(AcceptType.fromString("INHERITED"));
         return list;
      }
      if (s.length() > 0) {
         s = s + ";";
      }
      int b, e;
      for (b = 0; (e = s.indexOf(";", b)) >= 0; b = e + 1) {
         String ss = s.substring(b, e);

         // conversions of legacy names:
         if (ss.equals("NORMAL_APEX_SELECTED")) {
            ss = "NORMAL_ROOT_SELECTED";
         }
         if (ss.equals("NECK_OF_ROOT_SELECTED")) {
            ss = "ROOT_SURFACE_SELECTED";
         }
         if (ss.equals("ROOT")) {
            ss = "ROOT_SELECTED";
         }
         if (ss.equals("OCCUSAL")) {
            ss = "OCCLUSAL_SURFACE_SELECTED";
         }
         if (ss.equals("MESIAL")) {
            ss = "MESIAL_SURFACE_SELECTED";
         }
         if (ss.equals("DISTAL")) {
            ss = "DISTAL_SURFACE_SELECTED";
         }
         if (ss.equals("LINGUAL")) {
            ss = "LINGUAL_SURFACE_SELECTED";
         }
         if (ss.equals("BUCCAL")) {
            ss = "BUCCAL_SURFACE_SELECTED";
         }
         if (ss.equals("SELECTED_DENTURE")) {
            ss = "DENTURE_SELECTED";
         }

         list.add(AcceptType.fromString(ss));
      }
      return list;
   }

   /**
    * Splits the string on semicolons, then each piece at backslashes into condition, attribute
    * type and input method, so a piece c\t\m yields one action when t and m both convert. A piece
    * without a backslash is skipped, and a piece whose method or type does not convert is reported
    * and adds nothing.
    */
   private LinkedList<AttributeAction> unpackInputAttributes(String s) {
      LinkedList<AttributeAction> list = new LinkedList<AttributeAction>();
      if (s != null) {
         if (s.length() > 0) {
            s = s + ";";
         }
         int b, e, i;
         for (b = 0; (e = s.indexOf(";", b)) >= 0; b = e + 1) {
            String x = s.substring(b, e); // custom condition, type, method
            i = x.indexOf("\\");
            if (i < 0) {
               b++;
               continue;
            }
            String c = x.substring(0, i);
            String t = x.substring(i + 1);
            i = t.indexOf("\\");
            String m = t.substring(i + 1);
            t = t.substring(0, i);

            AttributeInputMethod aim = AttributeInputMethod.fromString(m);
            if (aim == null) {
               aim = AttributeInputMethod.ASK_USER;
               System.out.println("obsolete AttributeInputMethor: '" + m + "'");
            } else {
               AttributeType at = AttributeType.fromString(t);
               if (at == null) {
                  at = AttributeType.HAS_CONDITION;
                  System.out.println("obsolete AttributeType: '" + t + "'");
               } else {
                  AttributeAction aa = new AttributeAction(c, at, aim);
                  list.add(aa);
               }
            }
            b = e + 1;
         }
      }
      return list;
   }

   /**
    * Reads the older type=method pairs, separated by semicolons, into a map. A pair whose method
    * does not convert is reported and dropped, and a later pair for the same type replaces an
    * earlier one.
    */
   private Hashtable<AttributeType, AttributeInputMethod> unpackInputAttributesOld(String s) {
      Hashtable<AttributeType, AttributeInputMethod> list = new Hashtable<AttributeType, AttributeInputMethod>();
      if (s != null) {
         if (s.length() > 0) {
            s = s + ";";
         }
         int b = 0, e, i;
         while ((e = s.indexOf(";", b)) >= 0) {
            String x = s.substring(b, e);
            i = x.indexOf("=");
            String type = x.substring(0, i);
            String v = x.substring(i + 1);

            AttributeInputMethod aim = AttributeInputMethod.fromString(v);
            if (aim == null) {
               System.out.println("obsolete AttributeInputMethor: '" + v + "'");
            } else {
               list.put(AttributeType.fromString(type), aim);
            }
            b = e + 1;
         }
      }
      return list;
   }

   /**
    * Joins the asString forms with semicolons and drops the trailing one, so a list of A and B
    * gives "A;B" and an empty list gives "".
    */
   private String packAcceptCollection(LinkedList list) {
      String s = "";
      for (int i = 0; i < list.size(); i++) {
         s = s + ((AcceptType) list.get(i)).asString() + ";";
      }
      if (s.length() == 0) {
         return "";
      } else {
         return s.substring(0, s.length() - 1);
      }
   }

   /**
    * Uses the same layout as unpackInputAttributes expects: each action becomes
    * condition\type\method, and actions are joined by semicolons.
    */
   private String packInputAttributes(LinkedList<AttributeAction> list) {
      String s = "";
      for (AttributeAction at : list) {
         s += at.m_CustomCondition + "\\" + at.m_AttributeType.asString()
               + "\\" + at.m_AttributeInputMethod.asString() + ";";
      }
      if (s.length() == 0) {
         return "";
      } else {
         s = s.substring(0, s.length() - 1);
         return s;
      }
   }

   /**
    * @return the child element at the given index, or null if there is none
    */
   public XMLInterface getXMLElement(final int i) {
      if (i >= 0 && i < m_Children.size()) {
         return m_Children.get(i);
      } else {
         return null;
      }
   }

   /**
    * A missing attribute reads as 0; a non-numeric value throws NumberFormatException.
    */
   private Integer getXMLInteger(
         final org.xml.sax.Attributes atts, final String xmlname) {
      final String xmlstring = atts.getValue(xmlname);
      if (xmlstring == null) {
         return new Integer(0);
      }
      return new Integer(Integer.parseInt(xmlstring));
   }

   /**
    * Boolean.parseBoolean accepts "true" in any letter case and treats anything else as false, so,
    * unlike the SAX constructor's reader, a bad value silently becomes false.
    */
   private Boolean getXMLBoolean(final org.xml.sax.Attributes atts,
         final String xmlname) {
      final String xmlstring = atts.getValue(xmlname);
      if (xmlstring == null) {
         return new Boolean(false);
      }
      return new Boolean(Boolean.parseBoolean(xmlstring));
   }

   /**
    * A missing attribute gives def, but a present value other than "true" is still false even when
    * def is true.
    */
   private Boolean getXMLBoolean(final org.xml.sax.Attributes atts,
         final String xmlname, final boolean def) {
      final String xmlstring = atts.getValue(xmlname);
      if (xmlstring == null) {
         return new Boolean(def);
      }
      return new Boolean(Boolean.parseBoolean(xmlstring));
   }

   private String getXMLString(final org.xml.sax.Attributes atts,
         final String xmlname) {
      final String xmlstring = atts.getValue(xmlname);
      if (xmlstring == null) {
         return new String("");
      }
      return xmlstring;
   }

   /**
    * A missing enum attribute reads as "NONE", the value writeXMLAttributes leaves out.
    */
   private String getXMLEString(final org.xml.sax.Attributes atts,
         final String xmlname) {
      final String xmlstring = atts.getValue(xmlname);
      if (xmlstring == null) {
         return "NONE";
      }
      return xmlstring;
   }

   /**
    * Reads the attribute names writeXMLAttributes writes, giving each missing one the default the
    * writer skips, and resets the reference count to zero for newPostReadProcessing to rebuild.
    */
   public void readXMLAttributes(final org.xml.sax.Attributes atts) {

      m_MenuItemVersionNo = getXMLInteger(atts, "version");

      m_XMLComment = getXMLString(atts, "remark");
      m_MenuID = getXMLInteger(atts, "menuid").intValue();
      m_MenuText = getXMLString(atts, "text");
      m_TxMenuText = getXMLString(atts, "txtext");
      m_MenuNumber = getXMLString(atts, "number");
      // A missing icon or button becomes "" here, whereas the SAX constructor stores null, which
      // getButtonText shows as "?".
      m_ButtonIconName = getXMLString(atts, "icon");
      m_ButtonText = getXMLString(atts, "button");
      m_AutoExecute = getXMLBoolean(atts, "auto").booleanValue();
      m_AutoExecuteHTx = getXMLBoolean(atts, "autohtx").booleanValue();
      m_AutoExecuteLTx = getXMLBoolean(atts, "autoltx").booleanValue();
      m_AutoExpand = getXMLBoolean(atts, "autoexpand").booleanValue();
      m_CompleteTx = getXMLBoolean(atts, "complete").booleanValue();
      m_StartTx = getXMLBoolean(atts, "starttx").booleanValue();
      m_TxPlanNotRequired = getXMLBoolean(atts, "txnotreq").booleanValue();

      m_ActionType = ActionType.fromString(getXMLEString(atts, "action"));

      m_WhichSelection = SelectionType.fromString(getXMLEString(atts,
            "selection"));

      m_Target = TargetType.fromString(getXMLEString(atts, "target"));
      m_HasCost = getXMLBoolean(atts, "costed").booleanValue();

      m_ShowInHighLevel = getXMLBoolean(atts, "showhtx", false).booleanValue();
      m_ShowInLowLevel = getXMLBoolean(atts, "showltx", true).booleanValue();
      m_ShowInScheduling = getXMLBoolean(atts, "showstx", false).booleanValue();
      m_ShowInProgress = getXMLBoolean(atts, "showprg", true).booleanValue();
      m_RequiresTxSelection = getXMLBoolean(atts, "reqtxsel", false)
            .booleanValue();
      m_DisabledWTxSelection = getXMLBoolean(atts, "diswtxsel", false)
            .booleanValue();

      m_ReqScheduling = getXMLBoolean(atts, "schedule").booleanValue();
      m_IDC_10_Code = getXMLString(atts, "idcten");
      m_CustomCode = getXMLString(atts, "code");
      m_RequiresApproval = getXMLBoolean(atts, "approval").booleanValue();
      m_RequiresEvaluation = getXMLBoolean(atts, "evaluation").booleanValue();
      m_IsXrayEnabler = getXMLBoolean(atts, "xrayenabler").booleanValue();
      m_IsRetakeEnabler = getXMLBoolean(atts, "retakeenabler").booleanValue();

      m_XrayImageType = XrayImageType.fromString(getXMLEString(atts, "image"));
      m_XrayImageCount = getXMLInteger(atts, "count").intValue();
      m_Abreviation = getXMLString(atts, "abrvtn");

      m_FeeRule = getXMLString(atts, "feerule");

      m_GroupWithPrevious = getXMLBoolean(atts, "grouped").booleanValue();

      m_isOriginalItem = getXMLBoolean(atts, "orginal").booleanValue();
      m_Hidden = getXMLBoolean(atts, "hidden").booleanValue();
      m_TxHidden = getXMLBoolean(atts, "txhidden").booleanValue();
      m_AllowMultiple = getXMLBoolean(atts, "multiple").booleanValue();
      m_DefaultChecked = getXMLBoolean(atts, "default").booleanValue();
      m_GroupID = getXMLInteger(atts, "group").intValue();
      m_CustomClinicalCondition = atts.getValue("custom-condition");
      // old attributes get converted into attribute actions below
      m_Attributes = unpackInputAttributesOld(atts.getValue("attributes"));
      m_AttributeActions = unpackInputAttributes(atts
            .getValue("attributeactions"));
      // convert old attributes into new ones
      int sum = 0;
      // Each old entry becomes an action on the item's own custom clinical condition, appended
      // after those read from attributeactions. With condition "X" and entries for two types, two
      // actions are added and "converted 2 old attributes" is printed. With no condition set, old
      // entries stay only in m_Attributes.
      if (m_Attributes != null) {
         for (AttributeType at : m_Attributes.keySet()) {
            String cc = m_CustomClinicalCondition;
            if (cc == null || cc.trim().length() <= 0) {
            } else {
               AttributeInputMethod aim = m_Attributes.get(at);
               m_AttributeActions.add(new AttributeAction(cc, at, aim));
               sum++;
               System.out.println("converted:" + cc + ":" + at.toString()
                     + ":" + aim.toString());
            }
         }
      }
      if (sum > 0) {
         System.out.println("converted " + sum + " old attributes");
      }

      AttributeType.fromString(atts.getValue("location")); // old format
      m_MaterialGroup = MaterialGroupType.fromString(getXMLEString(atts,
            "material"));

      m_InputType = NumericInputType
            .fromString(getXMLEString(atts, "input"));
      m_CanHaveText = getXMLBoolean(atts, "textable").booleanValue();
      m_ReferenceCount = 0;
      m_IsStatusText = getXMLBoolean(atts, "gramtext").booleanValue();

      // A missing accept or reject attribute restores the INHERITED marker, the same state the
      // instance initializer gives a new item.
      m_AcceptCollection = unpackAcceptCollection(atts.getValue("accept"));
      m_RejectCollection = unpackAcceptCollection(atts.getValue("reject"));
      m_MarksImageAsDiagnostic = getXMLBoolean(atts, "iqdiagnostic")
            .booleanValue();

      m_ExclusiveRules = getXMLBoolean(atts, "exclusiverules").booleanValue();
      m_DisableGuidance = getXMLBoolean(atts, "disableguidance").booleanValue();
      m_ModifyInitial = getXMLBoolean(atts, "modifyinitial").booleanValue();
      m_ClearInitial = getXMLBoolean(atts, "clearinitial").booleanValue();
      m_PlanOnlyCustom = getXMLBoolean(atts, "planonlycustom").booleanValue();
      m_IgnoreCustomInPlan = getXMLBoolean(atts, "ignorecustom").booleanValue();
      m_CustomSelection = atts.getValue("custom-selection");
      m_CustomPrecondition = atts.getValue("custom-preconditon");
      m_InputPrompt = atts.getValue("input-prompt");
   }

   /**
    * Appends whatever i is, so children keep the order of the calls; reference counts are left for
    * newPostReadProcessing.
    */
   public void addXMLElement(final int i, final XMLInterface element) {
      m_Children.add((DentalMenuItem) element);
   }

   /**
    * The other fields keep their declared defaults, including accept and reject lists that hold
    * INHERITED.
    */
   public DentalMenuItem(final int ID, final String text) {
      m_MenuID = ID;
      m_MenuText = text;
   }

   public DentalMenuItem(final int MenuID, final String text,
         final boolean canhavetext, final boolean isstatustext) {
      m_MenuID = MenuID;
      m_MenuText = text;
      m_CanHaveText = canhavetext;
      m_IsStatusText = isstatustext;
   }

   public void oldPostReadProcess(final RootDesc cc) {
      oldPostReadProcess(cc, new LinkedList<DentalMenuItem>());
   }

   /**
    * Registers this item and then, depth first, every descendant with root, giving each child the
    * node text of its parent. Because getNodeText prefixes a count for items with more than one
    * reference, a child of a shared item gets parent text such as "(2) Fill". A shared child is
    * registered once per parent and keeps the text of the parent visited last.
    */
   public void registerMenuItem(MenuRoot root) {
      root.registerMenu(this);
      // register my children
      for (int i = 0; i < m_Children.size(); i++) {
         final DentalMenuItem child = m_Children.get(i);
         child.m_ParentText = new String(getNodeText());
         child.registerMenuItem(root);
      }
   }

   /**
    * Prunes attribute actions, then adds one to the reference count and recurses into every child.
    * Since readXMLAttributes zeroed the count, an item reached through three parents ends with a
    * count of 3 and its subtree is walked three times; the starting item gets 1.
    */
   public void newPostReadProcessing(final RootDesc root) {
      // keep only attribute actions whose condition has the attribute
      if (m_CustomClinicalCondition != null
            && m_CustomClinicalCondition.trim().length() > 0) {
         // Actions whose condition the root does not know, or whose condition has no attribute
         // list, are reported and dropped, as are actions whose type is not among the condition's
         // attributes. Nothing is pruned when the item has no custom clinical condition.
         LinkedList<AttributeAction> newlist = new LinkedList<AttributeAction>();
         for (AttributeAction aa : m_AttributeActions) {
            ClinicalConditionDesc ccd = root.getClinicalConditionRoot().getClinicalCondition(aa.m_CustomCondition);
            if (ccd == null) {
               System.out.println("DentalMenuItem:newPostReadProcessing:Unable to get CCDesc for:"
                     + aa.m_CustomCondition);
            } else {
               if (ccd.getAttributes() == null) {
                  System.out.println("DentalMenuItem:newPostReadProcessing:Unable to get CCAttributes for:"
                        + aa.m_CustomCondition);
               } else {
                  if (ccd.getAttributes().contains(aa.m_AttributeType)) {
                     newlist.add(aa);
                  }
               }
            }
         }
         m_AttributeActions = newlist;
      }

      m_ReferenceCount++;
      for (int i = 0; i < m_Children.size(); i++) {
         m_Children.get(i).newPostReadProcessing(root);
      }
   }

   /**
    * Calls the visitor for this item and, if it returns true, visits all child
    * items the same way.
    */
   public void visit(Object data, MenuItemVisitor visitor) {
      // A false return skips the item's whole subtree but not its siblings; a shared child is
      // visited once per parent.
      if (visitor.visit(data,this)) {
         for (DentalMenuItem m : m_Children) {
            m.visit(data, visitor);
         }
      }
   }

   public boolean getMarksImageAsDiagnostic() {
      return m_MarksImageAsDiagnostic;
   }

   /**
    * Returns the live map, not a copy.
    */
   public Hashtable<AttributeType, AttributeInputMethod> getInputAttributeSet() {
      return m_Attributes;
   }

   public String getCustomClinicalConditon() {
      return m_CustomClinicalCondition != null ? m_CustomClinicalCondition
            : "";
   }

   public String getCustomPreconditon() {
      return m_CustomPrecondition != null ? m_CustomPrecondition : "";
   }

   public String getCustomSelection() {
      return m_CustomSelection != null ? m_CustomSelection : "";
   }

   public String getInputPrompt() {
      return m_InputPrompt != null ? m_InputPrompt : "";
   }

   /**
    * Renames the condition in every action whose condition equals oldname, then sets the item's
    * own condition to newname even if it was not oldname before.
    */
   public void renameCustomClinicalConditon(String oldname, String newname) {
      for (AttributeAction aa : m_AttributeActions) {
         if (aa.m_CustomCondition.equals(oldname)) {
            aa.m_CustomCondition = newname;
         }
      }
      m_CustomClinicalCondition = newname;
   }

   public void setCustomPreconditon(String name) {
      m_CustomPrecondition = name;
   }

   public void setCustomSelection(String name) {
      m_CustomSelection = name;
   }

   public void setInputPrompt(String prompt) {
      m_InputPrompt = prompt;
   }

   public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
      return null;
   }

   /**
    * Looks up the item's condition, using an empty name when none is set, and returns the input
    * method from the old m_Attributes map for each attribute that condition declares, skipping
    * attributes with no entry. An unknown condition gives an empty table.
    */
   public Hashtable<AttributeType, AttributeInputMethod> getConditionAttributeValues(RootDesc root) {
      Hashtable<AttributeType, AttributeInputMethod> list = new Hashtable<AttributeType, AttributeInputMethod>();
      ClinicalConditionDesc cc = root.getClinicalConditionRoot().getClinicalCondition(getCustomClinicalConditon());

      if (cc != null) {
         for (AttributeType at : cc.getAttributes()) {
            AttributeInputMethod aim = m_Attributes.get(at);
            if (aim != null) {
               list.put(at, aim);
            }
         }
      }
      return list;
   }

   /**
    * Creates one value per action: SET gives true, CLEAR gives false, and any other method, such
    * as ASK_USER, keeps the null passed to the constructor.
    */
   public LinkedList<AttributeValue> getRequireAttributes(RootDesc root) {
      LinkedList<AttributeValue> list = new LinkedList<AttributeValue>();
      for (AttributeAction aa : m_AttributeActions) {
         AttributeValue av = new AttributeValue(aa.m_CustomCondition, aa.m_AttributeType, null);
         if (aa.m_AttributeInputMethod == AttributeInputMethod.SET) {
            av.m_AttributeValue = true;
         }
         if (aa.m_AttributeInputMethod == AttributeInputMethod.CLEAR) {
            av.m_AttributeValue = false;
         }
         list.add(av);
      }
      return list;
   }

   /**
    * Returns true as soon as any action asks the user; an item without actions returns false.
    */
   public boolean requiresAttributeInput(RootDesc root) {
      for (AttributeAction aa : m_AttributeActions) {
         if (aa.m_AttributeInputMethod == AttributeInputMethod.ASK_USER) {
            return true;
         }
      }
      return false;
   }

   /**
    * Callback for visit; its return value decides whether the item's children are visited.
    */
   public interface MenuItemVisitor {

      boolean visit(Object param, DentalMenuItem sourceMenuItem);
   }
}
