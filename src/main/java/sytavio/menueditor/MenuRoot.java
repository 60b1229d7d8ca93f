/*
 * Keeps the editor's clinical menus in two structures. m_Menus maps each ID to its DentalMenuItem,
 * and m_MenuList holds the ordered children that the tree shows and that are exposed as XML
 * elements. After a load, newPostReadProcessing lets each listed item post-process and register
 * itself, then creates each built-in menu, which has a negative ID, that is still missing.
 * registerMenu settles an ID clash by giving the newcomer getFreeID's next positive ID, and
 * remapID re-files an item whose ID changed. The legacy oral-status ID 1392 is redirected to -1 on
 * lookup and skipped when new IDs are handed out.
 */
package sytavio.menueditor;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.xml.sax.Attributes;

import sytavio.menus.DentalMenuItem;

public class MenuRoot implements Serializable, DragableNode, XMLInterface, Iterable<DentalMenuItem>
{
	private static final String	XML_NAME	= "menu-root";

	/**
	 * Index of every registered menu by ID; iterator and getMenus read from it, so they can
	 * include menus that are absent from m_MenuList.
	 */
	private Hashtable<Integer, DentalMenuItem>	m_Menus					= new Hashtable<Integer, DentalMenuItem>();

	/**
	 * Ordered tree children, filled by addXMLElement during a read; a duplicate, as judged by
	 * contains, is logged and skipped.
	 */
	private ArrayList<DentalMenuItem>			m_MenuList				= new ArrayList<DentalMenuItem>();

	/**
	 * Built-in IDs are negative, which keeps them apart from the IDs getFreeID hands out, since
	 * those are always at least 1.
	 */
	public static int							ORAL_STATUS_UPDATE_ID				= -1;
	/**
	 * Legacy positive ID: getMenu maps it to ORAL_STATUS_UPDATE_ID, and getFreeID steps over it.
	 */
	public static int							ORAL_STATUS_UPDATE_ID_OLD			= 1392;
	public static int							PERIO_UPDATE_MENU_ID					= -2;
	public static int							BRIDGE_ADHESIVE_MENU_ID					= -3;
	public static int							BRIDGE_CONVENTIONAL_MENU_ID					= -4;
	public static int							IMAGE_EXPORTED_MENU_ID					= -5;
	public static int							NO_LONGER_APPLIES_MENU_ID					= -6;
	public static int							FREE_TEXT_MENU_ID					= -7;
	public static int							APPROVAL_MENU_ID					= -8; 
	public static int							CONSULTATION_MENU_ID					= -9;
	public static int							FREE_TEXT_NOTE_MENU_ID					= -10;
	/**
	 * Holds -11, the same value as MAIN_DIAGNOSIS, so both names look up the same entry in
	 * m_Menus.
	 */
	public static int							START_OF_PROGRESS_NOTE					= -11;
	public static int							AUTHORIZE_OPEN_MENU_ID		= -14;
	public static int							TXPLAN_DEVIATION_ID		= -41;
	public static int								IMAGE_PRINTED_MENU_ID					= -40;
	
	public static int							ATTACHMENT_MENU_ID					= -80;
	

	
	/**
	 * Copies ORAL_STATUS_UPDATE_ID once at class initialization, so a later change to that field
	 * does not carry over here.
	 */
	public static int							MAIN_EXAMINATION					= ORAL_STATUS_UPDATE_ID;
	public static int							MAIN_DIAGNOSIS						= -11;
	public static int							MAIN_TREATMENT_PLAN					= -12;
	public static int							MAIN_PROGRESS_NOTES					= -13;
	public static int							MAIN_RADIOGRAPHIC					= -31;

	/**
	 * Disciplines use -30 and -32 to -38, with -31 taken by MAIN_RADIOGRAPHIC; the diagnosis,
	 * prognosis and etiology groups repeat this pattern shifted down by 20, 30 and 40, so ortho is
	 * -52, -62 and -72.
	 */
	public static int							DISCIPLINE_GENERAL					= -30;
	public static int							DISCIPLINE_ORTHODONTIC				= -32;
	public static int							DISCIPLINE_ENDODONTIC				= -33;
	public static int							DISCIPLINE_PERIODONTIC				= -34;
	public static int							DISCIPLINE_TMJ						= -35;
	public static int							DISCIPLINE_INTRAORAL				= -36;
	public static int							DISCIPLINE_EXTRAORAL				= -37;
	public static int							DISCIPLINE_OCCLUSION				= -38;

	public static int							DIAGNOSIS_GENERAL					= -50;
	public static int							DIAGNOSIS_ORTHODONTIC				= -52;
	public static int							DIAGNOSIS_ENDODONTIC				= -53;
	public static int							DIAGNOSIS_PERIODONTIC				= -54;
	public static int							DIAGNOSIS_TMJ						= -55;
	public static int							DIAGNOSIS_INTRAORAL					= -56;
	public static int							DIAGNOSIS_EXTRAORAL					= -57;
	public static int							DIAGNOSIS_OCCLUSION					= -58;

	public static int							PROGNOSIS_GENERAL					= -60;
	public static int							PROGNOSIS_ORTHODONTIC				= -62;
	public static int							PROGNOSIS_ENDODONTIC				= -63;
	public static int							PROGNOSIS_PERIODONTIC				= -64;
	public static int							PROGNOSIS_TMJ						= -65;
	public static int							PROGNOSIS_INTRAORAL					= -66;
	public static int							PROGNOSIS_EXTRAORAL					= -67;
	public static int							PROGNOSIS_OCCLUSION					= -68;

	public static int							ETIOLOGY_GENERAL					= -70;
	public static int							ETIOLOGY_ORTHODONTIC				= -72;
	public static int							ETIOLOGY_ENDODONTIC					= -73;
	public static int							ETIOLOGY_PERIODONTIC				= -74;
	public static int							ETIOLOGY_TMJ						= -75;
	public static int							ETIOLOGY_INTRAORAL					= -76;
	public static int							ETIOLOGY_EXTRAORAL					= -77;
	public static int							ETIOLOGY_OCCLUSION					= -78;

	/**
	 * Must run after a read: each listed item is post-processed and then registered through its
	 * own registerMenuItem, and afterwards every built-in that getMenu cannot find is created and
	 * registered the same way.
	 */
	public void newPostReadProcessing(RootDesc root)
	{
		int i = 0;
		// The size is re-read on every pass, so any item appended to m_MenuList during
		// registration is visited as well.
		while (i < m_MenuList.size())
		{
			m_MenuList.get(i).newPostReadProcessing(root);
			m_MenuList.get(i++).registerMenuItem(this);
		}
		// create the built-in menus that are missing
		if (getMenu(MenuRoot.PERIO_UPDATE_MENU_ID) == null)
		{
			// Each block creates a menu only when getMenu finds nothing under that ID, so
			// built-ins loaded from the file are kept as they are.
			new DentalMenuItem(MenuRoot.PERIO_UPDATE_MENU_ID, "perio status update").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.ORAL_STATUS_UPDATE_ID) == null)
		{
			new DentalMenuItem(MenuRoot.ORAL_STATUS_UPDATE_ID, "oral status update").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.BRIDGE_ADHESIVE_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.BRIDGE_ADHESIVE_MENU_ID, "bridge adhesive").registerMenuItem(this);
		}
		
		if (getMenu(MenuRoot.BRIDGE_CONVENTIONAL_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.BRIDGE_CONVENTIONAL_MENU_ID, "bridge conventional").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.IMAGE_EXPORTED_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.IMAGE_EXPORTED_MENU_ID, "image [i] exported").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.IMAGE_PRINTED_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.IMAGE_PRINTED_MENU_ID, "image [i] printed").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.ATTACHMENT_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.ATTACHMENT_MENU_ID, "Attachment:[t][i]").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.NO_LONGER_APPLIES_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.NO_LONGER_APPLIES_MENU_ID, "no longer applies [dn]").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.FREE_TEXT_MENU_ID) == null)
		{
			// Free text is the only built-in built with both extra flags true; approval, consult,
			// note, lockout and deviation pass true and false.
			new DentalMenuItem(MenuRoot.FREE_TEXT_MENU_ID, "[t]free text", true, true).registerMenuItem(this);
		}
		if (getMenu(MenuRoot.APPROVAL_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.APPROVAL_MENU_ID, "Approved[t]", true, false).registerMenuItem(this);
		}
		if (getMenu(MenuRoot.CONSULTATION_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.CONSULTATION_MENU_ID, "Consult:[t][dn]", true, false).registerMenuItem(this);
		}
		if (getMenu(MenuRoot.FREE_TEXT_NOTE_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.FREE_TEXT_NOTE_MENU_ID, "Note:[t][dn]", true, false).registerMenuItem(this);
		}
		if (getMenu(MenuRoot.AUTHORIZE_OPEN_MENU_ID) == null)
		{
			new DentalMenuItem(MenuRoot.AUTHORIZE_OPEN_MENU_ID, "Approved Lockout Open[t]", true, false).registerMenuItem(this);
		}
		if (getMenu(MenuRoot.TXPLAN_DEVIATION_ID) == null)
		{
			new DentalMenuItem(MenuRoot.TXPLAN_DEVIATION_ID, "Approved TxPlan Deviation[t]", true, false).registerMenuItem(this);
		}
		
		// Of the diagnosis, prognosis and etiology groups, only the general, ortho, endo and perio
		// menus are created; the TMJ, intraoral, extraoral and occlusion IDs are left unfilled.
		if (getMenu(MenuRoot.MAIN_PROGRESS_NOTES) == null) {
			new DentalMenuItem(MenuRoot.MAIN_PROGRESS_NOTES, "Progress Notes").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.MAIN_TREATMENT_PLAN) == null) {
			new DentalMenuItem(MenuRoot.MAIN_TREATMENT_PLAN, "Treatment Plan").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.MAIN_DIAGNOSIS) == null) {
			new DentalMenuItem(MenuRoot.MAIN_DIAGNOSIS, "Diagnosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_GENERAL) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_GENERAL, "General Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.MAIN_RADIOGRAPHIC) == null) {
			new DentalMenuItem(MenuRoot.MAIN_RADIOGRAPHIC, "Radiographic Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_ORTHODONTIC, "Orthodontic Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_ENDODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_ENDODONTIC, "Endodontic Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_PERIODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_PERIODONTIC, "Periodontic Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_TMJ) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_TMJ, "TMJ Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_INTRAORAL) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_INTRAORAL, "IntraOral Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_EXTRAORAL) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_EXTRAORAL, "ExtraOral Exam").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DISCIPLINE_OCCLUSION) == null) {
			new DentalMenuItem(MenuRoot.DISCIPLINE_OCCLUSION, "Occlusion Exam").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.DIAGNOSIS_GENERAL) == null) {
			new DentalMenuItem(MenuRoot.DIAGNOSIS_GENERAL, "General diagnosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DIAGNOSIS_ORTHODONTIC, "Ortho diagnosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DIAGNOSIS_ENDODONTIC, "Endo diagnosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC) == null) {
			new DentalMenuItem(MenuRoot.DIAGNOSIS_PERIODONTIC, "Perio diagnosis").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.PROGNOSIS_GENERAL) == null) {
			new DentalMenuItem(MenuRoot.PROGNOSIS_GENERAL, "General prognosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.PROGNOSIS_ORTHODONTIC) == null) {
			new DentalMenuItem(MenuRoot.PROGNOSIS_ORTHODONTIC, "Ortho prognosis").registerMenuItem(this);
		}
		if (getMenu(MenuRoot.PROGNOSIS_ENDODONTIC) == null) {
			new DentalMenuItem(MenuRoot.PROGNOSIS_ENDODONTIC, "Endo prognosis").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.PROGNOSIS_PERIODONTIC) == null) {
			new DentalMenuItem(MenuRoot.PROGNOSIS_PERIODONTIC, "Perio prognosis").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.ETIOLOGY_GENERAL) == null) {
			new DentalMenuItem(MenuRoot.ETIOLOGY_GENERAL, "General etiological factors").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.ETIOLOGY_ORTHODONTIC) == null) {
			new DentalMenuItem(MenuRoot.ETIOLOGY_ORTHODONTIC, "Ortho etiological factors").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.ETIOLOGY_ENDODONTIC) == null) {
			new DentalMenuItem(MenuRoot.ETIOLOGY_ENDODONTIC, "Endo etiological factors").registerMenuItem(this);
		}

		if (getMenu(MenuRoot.ETIOLOGY_PERIODONTIC) == null) {
			new DentalMenuItem(MenuRoot.ETIOLOGY_PERIODONTIC, "Perio etiological factors").registerMenuItem(this);
		}
		int ref = 0;
		for (DentalMenuItem it : m_Menus.values())
		{
			ref += it.getRefCount();
		}

	}

	/**
	 * Takes the largest ID in m_Menus, floored at 0, and adds one. For example, IDs {-5, 3, 7}
	 * give 8, and only negative IDs give 1. If the largest ID is 1391, it returns 1393 so that the
	 * legacy 1392 is never reused.
	 */
	public int getFreeID()
	{
		Enumeration en = m_Menus.elements();
		int max = 0;
		while (en.hasMoreElements())
		{
			DentalMenuItem i = (DentalMenuItem) en.nextElement();
			max = Math.max(max, i.getID());
		}
		if (max + 1 == MenuRoot.ORAL_STATUS_UPDATE_ID_OLD) return MenuRoot.ORAL_STATUS_UPDATE_ID_OLD + 1;
		else return max + 1;
	}

	/**
	 * Files the menu under its ID. If that key is already held, the menu is given a fresh ID first
	 * and then stored under it.
	 */
	public void registerMenu(DentalMenuItem menu)
	{
		if (m_Menus.containsKey(menu.getID()))
		{
			// The identity test makes re-registering the same object a no-op, for example when
			// newPostReadProcessing runs over items that are already indexed.
			if (menu == m_Menus.get(new Integer(menu.getID()))) { return; }
			// The menu is not yet in the map, so its old ID does not count toward the maximum.
			int newID = getFreeID();
			// ID 0 is renumbered silently; a menu that is first to claim 0 is still stored under
			// 0.
			if (menu.getID() != 0)
			{
				System.out.println("Duplicate menu ID/Corrupted Menu Structure");
				System.out.println(" previous def   :  " + menu.getID() + " " + menu.getDescription());
				System.out.println(" new definition : " + newID + " "
						+ m_Menus.get(new Integer(menu.getID())).getDescription());
			}
			menu.setID(newID);
		}
		m_Menus.put(new Integer(menu.getID()), menu);
	}

	/**
	 * Resets the tree children to a fixed list of built-ins in a fixed order. TXPLAN_DEVIATION_ID
	 * and the diagnosis, prognosis and etiology menus stay in m_Menus but leave the list. Call it
	 * only once the built-ins exist; otherwise getMenu returns null and a null child is added.
	 */
	public void clearMenuList()
	{
		m_MenuList.clear();
		m_MenuList.add(getMenu(PERIO_UPDATE_MENU_ID));
		m_MenuList.add(getMenu(ORAL_STATUS_UPDATE_ID));
		m_MenuList.add(getMenu(BRIDGE_ADHESIVE_MENU_ID));
		m_MenuList.add(getMenu(BRIDGE_CONVENTIONAL_MENU_ID));
		m_MenuList.add(getMenu(IMAGE_EXPORTED_MENU_ID));
		m_MenuList.add(getMenu(IMAGE_PRINTED_MENU_ID));
		m_MenuList.add(getMenu(NO_LONGER_APPLIES_MENU_ID));
		m_MenuList.add(getMenu(FREE_TEXT_MENU_ID));
		m_MenuList.add(getMenu(APPROVAL_MENU_ID));
		m_MenuList.add(getMenu(CONSULTATION_MENU_ID));
		m_MenuList.add(getMenu(FREE_TEXT_NOTE_MENU_ID));
		m_MenuList.add(getMenu(ATTACHMENT_MENU_ID));
		m_MenuList.add(getMenu(AUTHORIZE_OPEN_MENU_ID));
		m_MenuList.add(getMenu(MAIN_DIAGNOSIS));
		m_MenuList.add(getMenu(MAIN_PROGRESS_NOTES));
		m_MenuList.add(getMenu(MAIN_TREATMENT_PLAN));
		m_MenuList.add(getMenu(DISCIPLINE_ENDODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_GENERAL));
		m_MenuList.add(getMenu(DISCIPLINE_ORTHODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_PERIODONTIC));
		m_MenuList.add(getMenu(DISCIPLINE_TMJ));
		m_MenuList.add(getMenu(DISCIPLINE_INTRAORAL));
		m_MenuList.add(getMenu(DISCIPLINE_EXTRAORAL));
		m_MenuList.add(getMenu(DISCIPLINE_OCCLUSION));
		
		m_MenuList.add(getMenu(MAIN_RADIOGRAPHIC));
	}

	/**
	 * Appends the menu unless contains already finds it, in which case only a log line is printed,
	 * so the list position of an existing entry never changes.
	 */
	public void registerMenuListItem(DentalMenuItem menu)
	{
		if (m_MenuList.contains(menu))
		{
			System.out.println("registerMenuListItem:dup in menulist:" + menu.getID() + ":" + menu.getRefCount());
		}
		else
		{
			m_MenuList.add(menu);
		}
	}

	/**
	 * Removes whatever menu is filed under this menu's current ID, even if it is a different
	 * object, and then removes this menu from the list.
	 */
	public void unregisterMenu(DentalMenuItem menu)
	{
		if (m_Menus.containsKey(menu.getID()))
		{
			m_Menus.remove(new Integer(menu.getID()));
		}
		m_MenuList.remove(menu);
	}

	/**
	 * A request for the legacy ID 1392 returns the menu stored under -1; any other ID is looked up
	 * directly, and an unknown ID returns null.
	 */
	public DentalMenuItem getMenu(int id)
	{
		if (id == ORAL_STATUS_UPDATE_ID_OLD) return m_Menus.get(ORAL_STATUS_UPDATE_ID);
		else return m_Menus.get(id);
	}

	/**
	 * Hashtable.values() is a live view, so later registrations and removals show through it.
	 */
	public Collection<DentalMenuItem> getMenus()
	{
		return m_Menus.values();
	}

	/**
	 * Registration uses dmi.getID(), so dmi must already carry its new ID, while newid appears
	 * only in the log line. The item is removed and then re-added, which moves it to the end of
	 * m_MenuList.
	 */
	public void remapID(DentalMenuItem dmi, int oldid, int newid)
	{
		if (m_Menus.get(oldid) != dmi)
		{
			System.out.println("MenuRoot:Error remapping:" + oldid + " to " + newid);
		}
		if (m_Menus.get(oldid) == dmi) m_Menus.remove(new Integer(oldid));
		m_MenuList.remove(dmi);
		registerMenu(dmi);
		registerMenuListItem(dmi);
	}

	/**
	 * The root has no attributes of its own; its XML content consists of the menu elements.
	 */
	@Override
	public void writeXMLAttributes(XMLOutputStream out)
	{
	}

	@Override
	public void readXMLAttributes(Attributes att)
	{
	}

	/**
	 * Returns null for an index outside 0..size-1; for example, with three children, i = 3 gives
	 * null.
	 */
	@Override
	public XMLInterface getXMLElement(int i)
	{
		if (i >= 0 && i < m_MenuList.size()) return m_MenuList.get(i);
		else return null;
	}

	/**
	 * The index argument is ignored, so elements are appended in the order they arrive.
	 */
	@Override
	public void addXMLElement(int i, XMLInterface element)
	{
		DentalMenuItem dmi = (DentalMenuItem) element;
		if(m_MenuList.contains(dmi)) {
			System.out.println("addXMLElement:duplicate exists:"+dmi.getNodeText());
		} else
		m_MenuList.add(dmi);
	}

	@Override
	public boolean paintNode(DragableTree tree, Graphics2D g2, Rectangle iconrect, Rectangle textrect, int baseline,
			boolean selected)
	{
		return false;
	}

	public String getNodeText()
	{
		return "Clinical Menus";
	}

	@Override
	public Image getNodeIcon()
	{
		return null;
	}

	/**
	 * Drops are refused, and insert and remove below do nothing, so the child list changes only
	 * through this class's register, remap and add methods.
	 */
	@Override
	public boolean canInsert(Object t)
	{
		return false;
	}

	@Override
	public void remove(DragableTree tree, DragableNode child)
	{
	}

	@Override
	public void insert(DragableTree tree, DragableNode child, int index)
	{
	}

	@Override
	public int getChildCount()
	{
		return m_MenuList.size();
	}

	@Override
	public DragableNode getChildAt(DragableTree tree, int index)
	{
		// Has no bounds check, unlike getXMLElement, so an out-of-range index throws
		// IndexOutOfBoundsException.
		return m_MenuList.get(index);
	}

	@Override
	public boolean canBeSelected()
	{
		return true;
	}

	@Override
	public boolean isAlwaysVisible()
	{
		return false;
	}

	@Override
	public boolean canHaveChildren()
	{
		return true;
	}

	@Override
	public DragableNode createClone(DragableTree tree)
	{
		// Returns null, so this root produces no clone.
		return null;
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return "Menu Root cannot be deleted";
	}

	/**
	 * Walks m_Menus rather than m_MenuList, so the order is the Hashtable's and includes menus not
	 * shown in the tree.
	 */
	@Override
	public Iterator iterator()
	{
		return m_Menus.values().iterator();
	}

}
