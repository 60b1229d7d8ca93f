/*
 * Forms the top of the clinical-condition tree, holds only categories, and builds name-indexed
 * lookups over every condition beneath them. init walks the categories depth-first once and gives
 * each category and condition a running order number. It also gives each condition its owning
 * category and its CH and NGF paths, which join with ';' the names of the enclosing categories
 * whose matching include flag is set. The same walk creates one synthetic condition per distinct
 * parent name of an attribute-group category. getClinicalCondition answers from these maps when
 * they are built and otherwise searches the tree, and clearConditions makes the next init or
 * getClinicalConditions rebuild.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import org.xml.sax.Attributes;

import sytavio.enums.AttributeType;
import sytavio.enums.ConditionLocationType;

import ralradex.tools.StrTools;

public class ClinicalConditionRoot implements Serializable, DragableNode, XMLInterface, Iterable<ClinicalConditionCategory>{
	private static String XML_NAME = "clinical-condition-root";
	
	private LinkedList<ClinicalConditionCategory> m_Categories = new LinkedList<ClinicalConditionCategory>();
	/**
	 * Filled by init in walk order, so values() lists conditions depth-first; null means the map
	 * has not been built yet.
	 */
	private LinkedHashMap<String, ClinicalConditionDesc> m_Conditions;
	/**
	 * Synthetic conditions for attribute groups, keyed by the tag-stripped name of the group's
	 * parent category.
	 */
	private LinkedHashMap<String, ClinicalConditionDesc> m_AttrGroupConditions;
	/**
	 * Running counter shared by categories and conditions during init.
	 */
	private int orderno;
	public ClinicalConditionRoot(){
	}
	/**
	 * Drops only the condition map; m_AttrGroupConditions stays until init replaces it, so lookups
	 * made in between can still be answered from it.
	 */
	public void clearConditions(){
		m_Conditions = null;
	}
	/**
	 * Does nothing once the maps are built. As an example of the numbering, top category A gets 0,
	 * its condition x gets 1, its subcategory B gets 2 and B's condition y gets 3. A top
	 * category's own name starts its paths only when the matching flag is set.
	 */
	public void init(){
		if (m_Conditions != null) return;
		m_Conditions = new LinkedHashMap<String, ClinicalConditionDesc>();
		m_AttrGroupConditions = new LinkedHashMap<String, ClinicalConditionDesc>();
		orderno = 0;
		for (ClinicalConditionCategory gry : m_Categories){
			String chpath = "";
			String ngfpath = "";
			if (gry.includeInCH()){
				chpath += gry.getNodeText();
			}
			if (gry.includeInNGF()){
				ngfpath += gry.getNodeText();
			}
			gry.setOrder(orderno);
			orderno++;
			walkSubCategories(gry, gry, chpath, ngfpath);
		}
	}
	public Collection<ClinicalConditionDesc> getClinicalConditions(){
		if (m_Conditions != null)
			return m_Conditions.values();
		init();
		return m_Conditions.values();
	}
	
	/**
	 * gry is the category being walked and parent is the category above it, or gry itself at the
	 * top level. Conditions take gry as their category and the paths as passed in. A subcategory
	 * adds ';' and its name to a path only when its flag allows: with A and B included and C not,
	 * a condition under C gets the CH path "A;B".
	 */
	private void walkSubCategories(ClinicalConditionCategory gry, ClinicalConditionCategory parent, String chpath, String ngfpath){
		for (Object ob : gry){
			if (ob instanceof ClinicalConditionDesc){
				((ClinicalConditionDesc)ob).setOrder(orderno);
				((ClinicalConditionDesc)ob).setCategory(gry);
				((ClinicalConditionDesc)ob).setCategoryCH(chpath);  
				((ClinicalConditionDesc)ob).setCategoryNGF(ngfpath);
				orderno++;
				String name = ((ClinicalConditionDesc)ob).getName();
				// Stores the result of a lookup rather than ob itself; for a name already in the
				// map the map answers first, so with duplicate names the entry stays on the first
				// condition met.
				m_Conditions.put(name,getClinicalCondition(name));
			}
			if (ob instanceof ClinicalConditionCategory){
				ClinicalConditionCategory cat = (ClinicalConditionCategory)ob; 
				String nchpath = chpath;
				String nngfpath = ngfpath;
				if (cat.includeInCH()){
					nchpath += ";"+cat.getNodeText();
				}
				if (cat.includeInNGF()){
					nngfpath += ";"+cat.getNodeText();
				}
				// an attribute group gets a synthetic condition named after its parent category
				if (cat.isAttributeGroup()){
					String parentname = StrTools.stripTags(gry.getNodeText());
					// Only the first attribute group under a given parent name creates the
					// condition. Location, priority and the NGF flag come from the last condition
					// directly inside the group, or are MOUTH, 0 and true when there is none. The
					// condition takes the current order number, which the group category then also
					// receives before the counter moves on.
					if (m_AttrGroupConditions.get(parentname) == null){
						ClinicalConditionDesc ccd = new ClinicalConditionDesc();
						ccd.setName(parentname);
						ccd.setConditionDescription(gry.getNodeText());
						ccd.setCategory(parent);
						ConditionLocationType loc = ConditionLocationType.MOUTH;
						boolean showinngf = true;
						int pri = 0;
						if (((ClinicalConditionCategory)ob).getChildCount() > 0){
							for (Object o : cat){
								if (o instanceof ClinicalConditionDesc){
									loc = ((ClinicalConditionDesc)o).getLocation();
									pri = ((ClinicalConditionDesc)o).getPriority();
									showinngf = ((ClinicalConditionDesc)o).m_ShowInNGF;
								}
							}
						}
						ccd.setLocation(loc);
						ccd.setPriority(pri);
						ccd.setOrder(orderno);
						ccd.setCategoryCH(chpath);
						ccd.setCategoryNGF(ngfpath);
						ccd.m_ShowInNGF = showinngf;
						LinkedList<AttributeType> attrs = new LinkedList<AttributeType>();
						attrs.add(AttributeType.HAS_CONDITION);
						ccd.setAttributes(attrs);
						m_AttrGroupConditions.put(parentname,ccd);
					}
				}
				((ClinicalConditionCategory)ob).setOrder(orderno);
				orderno++;
				walkSubCategories((ClinicalConditionCategory)ob, gry, nchpath, nngfpath);
			}
		}
	}

	/**
	 * Checks the built map, then the attribute-group map, then searches the tree depth-first. A
	 * condition found by the search also gets its category and CH/NGF paths set, so callers can
	 * use them without init. Returns null when no condition has the name.
	 */
	public ClinicalConditionDesc getClinicalCondition(String name){
		if (m_Conditions != null){
			ClinicalConditionDesc ccd = m_Conditions.get(name);
			if (ccd != null) return ccd;
		}
		if (m_AttrGroupConditions != null){
			ClinicalConditionDesc ccd = m_AttrGroupConditions.get(name);
			if (ccd != null) return ccd;
		}
		for (ClinicalConditionCategory gry : m_Categories){
			StringBuilder chpath = new StringBuilder(256);
			StringBuilder ngfpath = new StringBuilder(256);
			if (gry.includeInCH()){
				chpath.append(gry.getNodeText());
			}
			if (gry.includeInNGF()){
				ngfpath.append(gry.getNodeText());
			}
			ClinicalConditionDesc ccd = getSubCC(gry, name, chpath, ngfpath);
			if (ccd != null) return ccd;
		}
		return null;
	}

	/**
	 * Copies the path builders before extending them for a subcategory, so sibling subtrees start
	 * from the same prefix instead of picking up each other's names.
	 */
	@SuppressWarnings("unused")
   private ClinicalConditionDesc getSubCC(ClinicalConditionCategory gry, String name, StringBuilder chpath, StringBuilder ngfpath){
		for (Object ob : gry){
			if (ob instanceof ClinicalConditionDesc){
				ClinicalConditionDesc cc = (ClinicalConditionDesc)ob;
				if (name.equals(cc.getName())){
					cc.setCategory(gry);
					cc.setCategoryCH(chpath.toString());
					cc.setCategoryNGF(ngfpath.toString());
					return cc;
				}
			}
			if (ob instanceof ClinicalConditionCategory){
				ClinicalConditionCategory ca = (ClinicalConditionCategory)ob;
				StringBuilder nchpath = new StringBuilder(chpath);
				StringBuilder nngfpath = new StringBuilder(ngfpath);
				String nt = ca.getNodeText();
				if (ca.includeInCH()){
					nchpath.append(';');
					nchpath.append(nt);
				}
				if (ca.includeInNGF()){
					nngfpath.append(';');
					nngfpath.append(nt);
				}
				ClinicalConditionDesc ccd = getSubCC(ca, name, nchpath,nngfpath);
				if (ccd != null) return ccd;
			}
		}
		return null;
	}
	
	@Override
	public Iterator<ClinicalConditionCategory> iterator(){
		return m_Categories.iterator();		
	}
	
	@SuppressWarnings("unused")
   public void writeXMLAttributes(XMLOutputStream out){
	}
	
	@SuppressWarnings("unused")
   public void readXMLAttributes(Attributes att){
	}
	
	/**
	 * Out-of-range indices return null rather than throwing.
	 */
	public XMLInterface getXMLElement(int i){
		if (i < 0 || i >= m_Categories.size()) return null;
	  	return m_Categories.get(i);
	}
	
	/**
	 * Children read from XML can only be categories; any other element fails the cast.
	 */
	public void addXMLElement(int i,XMLInterface element){
		m_Categories.add(i,(ClinicalConditionCategory)element);
	}
	
   @SuppressWarnings("unused")
   public boolean paintNode(DragableTree tree,Graphics2D g2,Rectangle iconrect,Rectangle textrect,int baseline,boolean selected){
   	return false;
   }

   public String getNodeText(){
   	return "Clinical Conditions";
   }

	public Image getNodeIcon(){
		return null;
	}

	public boolean canHaveChildren(){
		return true;
	}

	/**
	 * Accepts a Class or an instance and allows only ClinicalConditionCategory itself.
	 */
	public boolean canInsert(Object t){
		if (!(t instanceof Class)) t = t.getClass();
		return t.equals(ClinicalConditionCategory.class);
	}
	
	public void remove(DragableTree tree,DragableNode child){
		m_Categories.remove(child);
	}

	public void insert(DragableTree tree,DragableNode child,int index){
		m_Categories.add(index,(ClinicalConditionCategory)child);
	}

	public int getChildCount(){
		return m_Categories.size();
	}

	public DragableNode getChildAt(DragableTree tree,int index){
		return m_Categories.get(index);
	}

	public boolean canBeSelected(){
		return true;
	}

	public boolean isAlwaysVisible(){
		return false;
	}
	
	@Override
	public DragableNode createClone(DragableTree tree){
		return null;
	}

    /**
     * Returns a fixed message, so the root is never deletable.
     */
    @SuppressWarnings("unused")
    public String cannotBeDeleted(DragableTree tree,DragableNode parent){
    	return "Clinical Condtion Root cannot be deleted";
    }
}
