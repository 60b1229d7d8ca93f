/*
 * Describes one clinical condition, a leaf of the clinical-condition tree: its name, description,
 * location, priority, attribute list, display flags for NGF, separators and treatment-plan output,
 * and an input prompt. The XML methods write and read these fields and pack the attribute list
 * into one semicolon-separated string. The category, the CH/NGF paths and the order are not
 * written; ClinicalConditionRoot fills them in later when it walks the tree. The tree-aware
 * constructor and createClone search every category under the root so that a new or copied
 * condition does not share a name with a condition already in the tree. cannotBeDeleted refuses
 * removal while menus or precondition specifiers still refer to the name.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;
import sytavio.menus.DentalMenuItem;
import sytavio.res.ResDR;

/**
 * Used to define a clinical condition.
 *
 */
@SuppressWarnings("static-access")
public class ClinicalConditionDesc implements Serializable, DragableNode, XMLInterface, Cloneable{
	private static String XML_NAME = "clinical-condition";
	
	private String m_Name = "Untitled Clinical Condition";
	private String m_Description = "Undefined Clinical Condition";
	private String m_CategoryCH = "not set";  // not saved with xml
	private String m_CategoryNGF = "not set";  // not saved with xml
	private ClinicalConditionCategory m_Category;  // not saved with xml
	private ConditionLocationType m_Location = ConditionLocationType.FIRST;
	private LinkedList<AttributeType> m_Attributes = new LinkedList<AttributeType>();
	/**
	 * Written and read as a decimal integer; if the attribute is missing it stays 0.
	 */
	private int m_Priority;
	private int m_Order; // not saved with xml
	boolean m_ShowInNGF = true;  //if true the condition will be shown in NGF definitions
	boolean m_ShowTitle = true;  //if true the condition description will be shown as a fixed title in NGF func.
	boolean m_AddColumn = false; //if true a column is added befor this condition in NGF
	boolean m_AddSeparator = false; //if true a "---" separator line will be added before this condit. in transp.
	boolean m_ShowInTxPlan = true; //If true this condition will be shown in treatment plan info outputs  
	private String m_InputPrompt;
	
	/**
	 * Leaves the attribute list empty and the location FIRST; createClone and
	 * ClinicalConditionRoot then set the fields they need on the new object.
	 */
	public ClinicalConditionDesc(){
	}
	
	public ConditionLocationType getLocation(){
		return m_Location;
	}
	public void setLocation(ConditionLocationType location){
		m_Location = location;
	}
	public void setOrder(int order){
		m_Order = order;
	}
	public int getOrder(){
		return m_Order;
	}
	public String getCategoryCH(){
		return m_CategoryCH;
	}
	public void setCategoryCH(String cat){
		m_CategoryCH = cat;
	}
	public ClinicalConditionCategory getCategory(){
		return m_Category;
	}
	public void setCategory(ClinicalConditionCategory cat){
		m_Category = cat;
	}
	public String getCategoryNGF(){
		return m_CategoryNGF;
	}
	public void setCategoryNGF(String cat){
		m_CategoryNGF = cat;
	}
	public int getPriority(){
		return m_Priority;
	}
	public void setPriority(int pri){
		m_Priority = pri;
	}
	public String getConditionDescription(){
		return m_Description;
	}
	public void setConditionDescription(String desc){
		m_Description = desc;
	}
	/**
	 * A missing prompt reads as an empty string, while m_InputPrompt itself stays null.
	 */
	public String getInputPrompt(){
		return m_InputPrompt != null ? m_InputPrompt : "";
	}
	/**
	 * Tries the default name first, then numbered names from 2 upward, until checkDupName finds no
	 * match under any top-level category: if the plain name and "(2)" are both taken, the loop
	 * settles on "Untitled Clinical Condition (3)". The tree root must be a RootDesc or the cast
	 * fails. Unlike the no-argument constructor, the attribute list starts with HAS_CONDITION.
	 */
	public ClinicalConditionDesc(DragableTree tree){
		int cnt = 0; 
		boolean more;
		do {
			more = false;
			if (++cnt > 1)
				m_Name = "Untitled Clinical Condition ("+cnt+")";
			for (ClinicalConditionCategory ccc : ((RootDesc )tree.getRoot()).getClinicalConditionRoot()) 
				if (checkDupName(ccc,m_Name)) more = true;
		} while (more);
		LinkedList<AttributeType> init = new LinkedList<AttributeType>(); 
		init.add(AttributeType.HAS_CONDITION);
		m_Attributes = init;
	}
	/**
	 * Searches the category's mixed children depth-first and returns true on the first condition
	 * whose name equals the given one exactly, which is a case-sensitive comparison.
	 */
	private boolean checkDupName(ClinicalConditionCategory ccc,String name){
		for (Object ob : ccc){
			if (ob instanceof ClinicalConditionDesc){
				ClinicalConditionDesc cc = (ClinicalConditionDesc)ob;
				if (cc.getName().equals(name)) return true;
			}
			if (ob instanceof ClinicalConditionCategory){
				boolean cr = checkDupName((ClinicalConditionCategory )ob,name);
				if (cr) return true;
			}
		}
		return false;
	}

	public LinkedList<AttributeType> getAttributes(){
		return m_Attributes;
	}
	public void setAttributes(LinkedList<AttributeType> attrs){
		m_Attributes = attrs;
	}
	public String getName(){
		return m_Name;
	}
	public void setName(String name){
		m_Name = name;
	}
	public boolean showTitle(){
		return m_ShowTitle;
	}
	public boolean showInNGF(){
		return m_ShowInNGF;
	}
	public boolean showInTxPlan(){
		return m_ShowInTxPlan;
	}
	public boolean addColumn(){
		return m_AddColumn;
	}
	public boolean addSeparator(){
		return m_AddSeparator;
	}

	/**
	 * Attributes are written in the same order that readXMLAttributes reads them; m_Category, the
	 * CH/NGF paths and m_Order are left out and recomputed from the tree by ClinicalConditionRoot.
	 */
	public void writeXMLAttributes(XMLOutputStream out){
		out.writeAttribute("name",m_Name);
		out.writeAttribute("location",m_Location.asString());
		out.writeAttribute("attributes",packAttributes(m_Attributes));
		out.writeAttribute("description",m_Description);
		out.writeAttribute("priority",m_Priority);
		out.writeAttribute("showinngf", m_ShowInNGF);
		out.writeAttribute("showintx", m_ShowInTxPlan);
		out.writeAttribute("showtitle", m_ShowTitle);
		out.writeAttribute("addcolumn", m_AddColumn);
		out.writeAttribute("addseparator", m_AddSeparator);
		out.writeAttribute("inputprompt",m_InputPrompt);
	}
	
	/**
	 * Missing values fall back to defaults: the name to the untitled name, the description to a
	 * placeholder, the location to MOUTH rather than the field default FIRST, and each flag to its
	 * current value. A priority that is not a decimal integer makes Integer.parseInt throw
	 * NumberFormatException. The attribute list and the input prompt are replaced outright, so an
	 * absent prompt becomes null.
	 */
	public void readXMLAttributes(Attributes att){
		m_Name = att.getValue("name");
		if (m_Name == null) m_Name = "Untitled Clinical Condition";
		String loc = att.getValue("location");
		if (loc == null)
			m_Location = ConditionLocationType.MOUTH; //conditions without location information default to location mouth
		else
			m_Location = ConditionLocationType.fromString(loc);
		m_Attributes = unpackAttributes(att.getValue("attributes"));
		m_Description = att.getValue("description");
		if (m_Description == null) m_Description = "Undefined Clincal Condition";
		String priority = att.getValue("priority");
		if (priority != null) m_Priority = Integer.parseInt(priority);
		String val = att.getValue("showinngf");
		if (val != null){
			m_ShowInNGF = Boolean.parseBoolean(val);
		}
		val = att.getValue("showintx");
		if (val != null){
			m_ShowInTxPlan = Boolean.parseBoolean(val);
		}
		val = att.getValue("showtitle");
		if (val != null){
			m_ShowTitle = Boolean.parseBoolean(val);	
		}
		val = att.getValue("addcolumn");
		if (val != null){
			m_AddColumn = Boolean.parseBoolean(val);	
		}
		val = att.getValue("addseparator");
		if (val != null){
			m_AddSeparator = Boolean.parseBoolean(val);	
		}
		m_InputPrompt = att.getValue("inputprompt");
	}

	@SuppressWarnings("unused")
   public XMLInterface getXMLElement(int i){
		return null;
	}
	
	@SuppressWarnings("unused")
   public void addXMLElement(int i,XMLInterface element){
	}
	
	/**
	 * Joins the asString values of the non-null attributes with ';' and then cuts the trailing
	 * separator: attributes whose strings are "x" and "y", with a null between them, give "x;y".
	 * An empty or all-null list gives an empty string.
	 */
	private String packAttributes(LinkedList<AttributeType> list){
		String s = "";
		for (AttributeType at : list){
			if (at != null)
				s = s + at.asString() + ";";
		}
		if (s.length() == 0) return "";
		s = s.substring(0, s.length()-1);
		return s;
	}
	
	/**
	 * Appends one ';' so that every token, including the last, ends in a separator, then cuts at
	 * each ';': "x;y" becomes "x;y;" and yields the attributes for "x" and "y". A null or empty
	 * string yields an empty list, because no separator is found.
	 */
	private LinkedList<AttributeType> unpackAttributes(String s){
		LinkedList<AttributeType> list = new LinkedList<AttributeType>();
		if (s == null) return list;
		if (s.length() >0) 
			s+= ";";
		int b = 0;
		do {
			int e = s.indexOf(";", b);
			if (e < 0) break;
			list.add(AttributeType.fromString(s.substring(b, e)));
			b = e + 1;
		} while (true);
		return list;
	}

   public boolean paintNode(DragableTree tree,Graphics2D g2,Rectangle iconrect,Rectangle textrect,int baseline,boolean selected){
   	return false;
   }
   
   public String getNodeText(){
   	return m_Name;
   }

   /**
    * Loaded once when the class is initialised and shared by every condition node.
    */
   private static Image m_Icon = ResDR.loadIcon("i_dt_leaf.gif").getImage();
	public Image getNodeIcon(){
		return m_Icon;
	}
	
	/**
	 * Conditions are leaves: the child-handling methods below refuse inserts, ignore removals and
	 * report no children.
	 */
	public boolean canHaveChildren(){
		return false;
	}

	@SuppressWarnings("unused")
   public boolean canInsert(Object t){
		return false;
	}
	
	@SuppressWarnings("unused")
   public void remove(DragableTree tree,DragableNode child){
	}

	@SuppressWarnings("unused")
   public void insert(DragableTree tree,DragableNode child,int index){
	}

	public int getChildCount(){
		return 0;
	}

	@SuppressWarnings("unused")
   public DragableNode getChildAt(DragableTree tree,int index){
		return null;
	}

	public boolean canBeSelected(){
		return true;
	}

	public boolean isAlwaysVisible(){
		return false;
	}
	
   /**
    * Picks a free name the same way as the tree constructor, but starts from this condition's own
    * name; if the original is in the tree, its name counts as taken and the first candidate is
    * "Name (2)". Every stored field except m_Order is copied. The attribute list is a new
    * LinkedList holding the same elements, so editing the clone's list leaves the original's
    * unchanged, while m_Category is shared between the two.
    */
   public DragableNode createClone(DragableTree tree){
   	ClinicalConditionDesc clone = new ClinicalConditionDesc();
   	String newname = m_Name;
   	int cnt = 0; 
		boolean more;
		do {
			more = false;
			if (++cnt > 1)
				newname = m_Name + " ("+cnt+")";
			for (ClinicalConditionCategory ccc : ((RootDesc )tree.getRoot()).getClinicalConditionRoot()) 
				if (checkDupName(ccc,newname)) more = true;
		} while (more);
		clone.m_Name = newname;
		clone.m_Description = m_Description;
		// The display flags and the input prompt are copied as well.
		clone.m_ShowInNGF = m_ShowInNGF;
		clone.m_ShowTitle = m_ShowTitle;
		clone.m_AddColumn = m_AddColumn;
		clone.m_AddSeparator = m_AddSeparator;
		clone.m_ShowInTxPlan = m_ShowInTxPlan;
		clone.m_InputPrompt = m_InputPrompt;
		clone.m_Category = m_Category;
		clone.m_Attributes = (LinkedList<AttributeType> )m_Attributes.clone();
		clone.m_CategoryCH = m_CategoryCH;
		clone.m_CategoryNGF = m_CategoryNGF;
		clone.m_Location = m_Location;
		clone.m_Priority = m_Priority;
   	return clone;
   }

    /**
     * Looks for references by exact name, first in any menu item whose custom clinical condition
     * equals it, then in any precondition specifier inside any precondition. The first hit becomes
     * the refusal message, and null means deletion may go ahead.
     */
    public String cannotBeDeleted(DragableTree tree,DragableNode parent){
    	RootDesc root = (RootDesc)tree.getRoot();
    	for (DentalMenuItem menu : root.getMenuRoot()){
    		if (m_Name.equals(menu.getCustomClinicalConditon()))
    			return "is referenced from menu " + menu.getID() + " '" + menu.getDescription() + "'";
    	}
    	for (PreconditionCategory pcc : root.getPreconditionRoot()){
        	for (PreconditionDesc pc : pcc){
            	for (PreconditionSpecifier ps : pc){
            		if (m_Name.equals(ps.getClinicalCondition()))
            			return "is referenced from precondition '"+pc.getNodeText()+"'";
            	}
        	}	
    	}
    	return null;
    }
}
