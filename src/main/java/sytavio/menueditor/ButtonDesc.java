/*
 * Defines one menu button in the menu editor tree: its icon, button type, the ID of the menu it
 * opens, optional high-level and prefix menu IDs, a note type and a special flag, all saved as XML
 * attributes. The linked menu is held as an ID, not as a stored child; insert, remove,
 * getChildCount and getChildAt present it as the only child and keep its reference count in step.
 * After reading, the read hooks resolve IDs against the RootDesc. createComponent builds a Swing
 * button whose action checks plan approval, adjusts the tooth selection and note group, then opens
 * the menu through the MenuPanel.
 */
package sytavio.menueditor;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.xml.sax.Attributes;

import sytavio.enums.AreaType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.SpecialButtonType;
import sytavio.enums.ToothSiteType;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.model.Tooth;
import sytavio.notes.ADentalNote;
import sytavio.notes.DentalNotesMgr;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Treatment;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuPanel;
import sytavio.ui.MenuViewItem;
import sytavio.ui.ProgressMenuView;
import sytavio.ui.Selection;

import solmetra.types.CUser;

/**
 * Button Description, the definition of a menu button. 
 */
public class ButtonDesc  extends Descriptor {
    private static final long serialVersionUID = 2L;
    /**
     * Loaded once when the class loads and shared by every instance as the tree node icon.
     */
    private static Image m_Icon = ResDR.loadIcon("i_me_button.gif").getImage();
    protected String m_IconFileName;
    protected SpecialButtonType m_ButtonType = SpecialButtonType.MENU_BUTTON;
    public static final String XML_NAME ="button";
    /**
     * Zero means no menu is linked; getChildCount, getChildAt, canInsert and preWriteProcessing
     * all test for this.
     */
    private int m_MenuID;
    /**
     * Used instead of m_MenuID only when createComponent is called with highLevel set and this
     * value is above zero.
     */
    private int m_HighLevelMenuID;
    private int m_Prefix1MenuID;
    private int m_Prefix2MenuID;
    
    /**
     * INHERITED makes getNoteType look up the parent chain for a TabDesc default instead.
     */
    private NoteTypeType m_NoteType = NoteTypeType.NONE;  
    private boolean m_Special;  
    /**
     * Static, so the text set by the last bridge button pressed is shared by all buttons.
     */
    public static String m_BridgeName = "";
 
    
    public ButtonDesc() {
        super("New Button");
    }
  
  
    /**
     * Converts the older layout, in which the menu was a real child node, into the ID form and
     * fills prefix menu IDs by button type: an exam button gets the oral status update menu as
     * prefix 1 and is added to the root's exam menu, and each abutment or pontic type gets that
     * menu plus the conventional or adhesive bridge menu as prefix 2.
     */
    @Override
    public void oldPostReadProcess(RootDesc root) {
        // translate old style XML format.
        super.oldPostReadProcess(root);
        if (m_NoteType == null) m_NoteType = NoteTypeType.INHERITED;
        if (oldGetMenu() != null) {
            m_MenuID = oldGetMenu().getID();
            oldGetMenu().registerMenu(root);
            if (m_ButtonType == SpecialButtonType.EXAM_BUTTON) {
                root.addToExamMenu(oldGetMenu());
            }
            if (m_ButtonType == SpecialButtonType.EXAM_BUTTON) {
                m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
            }
                        
            if (m_ButtonType == SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON) {
                m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
                m_Prefix2MenuID = RootDesc.getBridgeConventionaMenuID();
            }           
            if (m_ButtonType == SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON) {
                m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
                m_Prefix2MenuID = RootDesc.getBridgeAdhesiveMenuID();
            }           
            
            
            
            if (m_ButtonType == SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON) {
                m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
                m_Prefix2MenuID = RootDesc.getBridgeConventionaMenuID();
            }           
            if (m_ButtonType == SpecialButtonType.PONTIC_ADHESIVE_BUTTON) {
                m_Prefix1MenuID = RootDesc.getOralStatusUpdateMenuID();
                m_Prefix2MenuID = RootDesc.getBridgeAdhesiveMenuID();
            }                       
            
            
            
            
            
        }
  
    }
    
    
    /**
     * Registers the linked menu with the menu root before writing so the menu a button refers to
     * by ID is written too.
     */
    @Override
    public void preWriteProcessing(RootDesc root) {
        super.preWriteProcessing(root);
        if (m_MenuID != 0) root.getMenuRoot().registerMenuListItem(root.getMenu(m_MenuID));
    }
    
    @Override
    public void postReadProcessing(RootDesc root) {
        super.postReadProcessing(root);
        // Runs after all menus are read, so a missing menu means the stored ID is dangling;
        // resetting it to zero makes the button behave as if no menu were linked.
        if (m_MenuID != 0) {
        	if (root.getMenu(m_MenuID) == null) {
        		System.out.println("ButtonDesc:postReadProcessing:MenuID:" + m_MenuID + ":missing");
        		m_MenuID = 0;	// Defect in database. Menu not defined with reported menu ID. Disable reference to menu.
        	}
        }
    }
    
    
    /**
     * Calls the superclass child methods directly, because the overrides below would report the
     * ID-linked menu instead of the stored children that the old format used.
     */
    private DentalMenuItem oldGetMenu() {
        if (super.getChildCount() < 1) return null;
        Object t = super.getChildAt(null, 0);
        if (t instanceof DentalMenuItem == false) return null;
        return (DentalMenuItem)t;
    }    
    
    public String getXMLName() { return XML_NAME; }


    /**
     * The high-level menu ID is written only when positive, matching the read side where the
     * attribute is optional.
     */
    @Override
    public void writeXMLAttributes(XMLOutputStream out) {
        super.writeXMLAttributes(out);
        out.writeAttribute("icon", m_IconFileName);
        out.writeAttribute("type", m_ButtonType.asString());
        out.writeAttribute("menu", m_MenuID);
        if (m_HighLevelMenuID > 0) out.writeAttribute("hlmenu", m_HighLevelMenuID);
        out.writeAttribute("prefix1menu", m_Prefix1MenuID);
        out.writeAttribute("prefix2menu", m_Prefix2MenuID);
        out.writeAttribute("note-type", m_NoteType.asString());
        out.writeAttribute("special", m_Special); 
    }

    /**
     * The menu and both prefix attributes are required: Integer.parseInt throws
     * NumberFormatException if any is absent or not a number, while hlmenu and special may be
     * missing and then keep their current values.
     */
    @Override
    public void readXMLAttributes(Attributes atts) {
        super.readXMLAttributes(atts);
        m_IconFileName = atts.getValue("icon");
        m_ButtonType = SpecialButtonType.fromString(atts.getValue("type"));
        m_MenuID = Integer.parseInt(atts.getValue("menu"));
        Object o =atts.getValue("hlmenu");
        if (o != null) m_HighLevelMenuID = Integer.parseInt((String)o);
        m_Prefix1MenuID = Integer.parseInt(atts.getValue("prefix1menu"));
        m_Prefix2MenuID = Integer.parseInt(atts.getValue("prefix2menu"));
        if (m_Prefix1MenuID == 1392) m_Prefix1MenuID = MenuRoot.ORAL_STATUS_UPDATE_ID;
        if (m_Prefix2MenuID == 1392) m_Prefix2MenuID = MenuRoot.ORAL_STATUS_UPDATE_ID;     
        
        // fromString may give null for an unknown text; the misspelling check comes first, then
        // any remaining null falls back to INHERITED.
        m_NoteType = NoteTypeType.fromString(atts.getValue("note-type"));
        
        if (atts.getValue("note-type").equals("RADIALOGICAL_DIAGNOSES")) {
        	m_NoteType = NoteTypeType.RADIOLOGICAL_DIAGNOSES;
        	System.out.println("Fixed: RADIALOGICAL_DIAGNOSES -> RADIOLOGICAL_DIAGNOSES");
        }
        
        if (m_NoteType == null) m_NoteType = NoteTypeType.INHERITED;
        
        
        o =atts.getValue("special");
        if (o != null) m_Special = "true".equals(o);
        
        
    }

   

    /**
     * A button has no nested XML elements; its menu travels only as the menu ID attribute.
     */
    @Override
    public XMLInterface getXMLElement(int i) {
        return null;
    }

    @Override
    public void addXMLElement(int i, XMLInterface element) {
        throw new RuntimeException("Should never happen.");
    }
    


    @Override
    public Image getNodeIcon() {
        return m_Icon;
    }

    /**
     * Accepts either a Class or an instance; only a DentalMenuItem may be dropped here, and only
     * while no menu is linked, so a button never holds two menus.
     */
    @Override
    public boolean canInsert(Object t) {
        if (t instanceof Class == false) t = t.getClass();
        if (t.equals(DentalMenuItem.class) == false) return false;
        return m_MenuID == 0;
    }

    /**
     * Drops from the selection every entry that marks the abutment area on a tooth already flagged
     * as an abutment, remembering that tooth's group; the last such tooth found wins. The notes
     * manager then uses that group, or a new free group when none was found, so new notes join an
     * existing bridge.
     */
    public void checkExistingAbutments(DentalRecord DR) {
    	int groupID = 0;
    	Mouth m = DR.getModel();
        PlainSelection ps = m.getSelection().getPlainSelection();
        PlainSelection ns = new PlainSelection();
        Iterator i;
        i = ps.iterator();
        while (i.hasNext()) {
        	SelectionEntry se = (SelectionEntry)i.next();
        	if (se.getAreas().contains(AreaType.ABUTMENT)) {
        		ToothSiteType ts = se.getToothSite();
        		Tooth t = m.getTooth(ts);
            	if (t.isAbutment()) {
            		groupID = t.getGroup();
            	   	continue;
            	}        		
        	}
        	// Entries that pass are copied into a new selection, which then replaces the old one
        	// in one step.
        	ns.add(se);
        }
        m.getSelection().setSelection(ns);

        
        DentalNotesMgr dnmgr = DR.getDentalNotesMgr(); 
        if (groupID == 0) groupID = DentalNotesMgr.generateFreeGroupID();
        dnmgr.setGroupID(groupID);  
    }
    
    
    
    /**
     * Acts only when exactly two entries are selected; the last one is the tooth just picked. If
     * toggling it leaves the selection empty, the toggle is undone; otherwise every tooth between
     * the picked tooth and the others in the same quadrant pair is toggled.
     */
    protected void adjustRange(DentalRecord DR) {
        AreaType area = AreaType.TOOTH;
        Mouth m_Model = DR.getModel();
        Mouth m = DR.getModel();
        PlainSelection ps = m.getSelection().getPlainSelection();
        PlainSelection ns = new PlainSelection();
        Iterator i;
        
        int count = 0;
        ToothSiteType i1 = null;
        ToothSiteType j = null;
        i = ps.iterator();
        while (i.hasNext()) {
            SelectionEntry se = (SelectionEntry)i.next();
            count++;
            if (j == null) j = se.getToothSite();
            i1 = se.getToothSite();
        }  
                
        // Any other count, including zero or one, leaves the selection unchanged.
        if (count != 2) return;
        m_Model.getSelection().toggleSurface(m_Model, i1, area);
        if (m_Model.getSelection().isEmpty()) {
            m_Model.getSelection().toggleSurface(m_Model, i1, area);	// Temp undo. Selected tooth was already selected.
        } else {
            Selection s = m_Model.getSelection();
            int curq = Tooth.quadrantNumber(i1);
            ToothSiteType tst = null;
            // 33 and 0 are starting bounds; the later test passes only once an entry in the same
            // quadrant pair has narrowed them.
            int minsite = 33, maxsite = 0;
            i = s.getPlainSelection().iterator();
            while (i.hasNext()) {
                SelectionEntry se = (SelectionEntry)i.next();
                int site = se.getToothSite().intValue();
                int selq = Tooth.quadrantNumber(se.getToothSite());
                // Quadrants 1 and 2 are grouped, as are 3 and 4; entries from the other pair do
                // not affect the bounds.
                if ((selq == 1 || selq == 2) && (curq ==1 || curq == 2)) {
                    if (site < minsite) minsite = site;
                    if (site > maxsite) maxsite = site;
                } else if ((selq == 3 || selq == 4) && (curq ==3 || curq == 4)) {
                    if (site < minsite) minsite = site;
                    if (site > maxsite) maxsite = site;
                }
            }
            int cursite = i1.intValue();
            // The range is filled only when both bounds and the picked site lie on the same side
            // of 16/17; otherwise the picked tooth is simply toggled once more.
            if (minsite < 33 && maxsite > 0 && (
                    (maxsite < 17 && minsite < 17 && cursite < 17) ||
                    (maxsite > 16 && minsite > 16 && cursite > 16) )) {
                // The picked end is included and the far end excluded: with min 3, max 7 and
                // picked 7, lowval becomes 4 and highval stays 7, toggling 4 to 7; with picked 3,
                // lowval stays 3 and highval becomes 6, toggling 3 to 6.
                int lowval = minsite, highval = maxsite;
                if (cursite < lowval) lowval = cursite;
                if (cursite > lowval) lowval++;
                if (cursite > highval) highval = cursite;
                if (cursite < highval) highval--;
                for (int siteval = lowval; siteval <= highval; siteval++) {
                    ToothSiteType cur = ToothSiteType.fromInt(siteval); 
                    m_Model.getSelection().toggleSurface(m_Model, cur, area);
                }
            } else {
                m_Model.getSelection().toggleSurface(m_Model, i1, area);
            }
        }
    }  
    
    



    /**
     * Order matters: the range is filled first, checkExistingAbutments then removes teeth that are
     * already abutments and picks the group, and only then is the selection adjusted for the
     * bridge and frozen.
     */
    protected void addjustSelectionForAbutmentsPontics(DentalRecord dr) {
    	adjustRange(dr);
    	checkExistingAbutments(dr);
    	// Add abutments to statistics for proper adjustment.
    	dr.getModel().getSelection().adjusfForBridge(dr.getModel()); 
    	dr.getModel().freezeInitialSelection();	// Keep selection frozen, even when it is empty.
    }
    
    
    public SpecialButtonType getButtonType() { return m_ButtonType; }
    public int getPrefix1() { return m_Prefix1MenuID; }
    public void setPrefix1(int id) { m_Prefix1MenuID = id; }
    
    public int getPrefix2() { return m_Prefix2MenuID; }
    public void setPrefix2(int id) { m_Prefix2MenuID = id; }
    
    public int getMenuID() { return m_MenuID; }
    public int getHighLevelMenuID() { return m_HighLevelMenuID; }
    public void setMenuID(int id) { m_MenuID = id; }

    
    
    /**
     * Walks from this node up through its parents and returns the first TabDesc default that is
     * not INHERITED, or NONE if no ancestor supplies one.
     */
    public NoteTypeType getNoteType() {
        if (m_NoteType != NoteTypeType.INHERITED) return m_NoteType;
        NoteTypeType type = null;
        for(Descriptor t = this;t != null; t = t.getParent()) {
            if (t instanceof TabDesc && ((TabDesc)t).getDefaultNoteType() != NoteTypeType.INHERITED) {
                return ((TabDesc)t).getDefaultNoteType();
            }
        }
        return type != null ? type : NoteTypeType.NONE;
    }
    
    /**
     * Returns true only when a user approves and holds the checked permission; a dialog closed
     * without a choice returns -1, which matches no branch and yields false. Choosing treatment
     * planning switches tabs and also returns false.
     */
    private boolean askDeviationPermission(DentalRecord dr, DentalMenuItem menu) {
    	boolean permission = false;
        String [] options = new String[] {"Request Approval", "Go To Treatment Planning", "Cancel"};
        int i = JOptionPane.showOptionDialog(dr.getMainPanel(),
                "No matching Approved Treatment was found in the Current Plan.\n" + "" +
                "To continue you either need to Request Approval to proceed or to create a new Treatment Plan." ,
                "Deviation From Approved Treatment Plan",
                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
                options,  options[2]);
        if (i == 2) return false;	// Cancel
        if (i == 0) {
            // The menu description is passed to ADentalNote.plugin with the "[r]" marker and the
            // current selection text before it is shown and recorded.
            String treat = menu.getDescription();
		    treat = ADentalNote.plugin(treat, "[r]", dr.getModel().getCurrentSelection().asString());        	
        	dr.getApproveDialog().setTitle("Approve Deviation From Treatment Plan");	
        	dr.getApproveDialog().setHelpText("<html>Authorize Approval for recording this Treatment:<b>" + treat);
        	CUser user = dr.getApproveDialog().getApproval(dr.getMainPanel(), false);
        	if (user != null && user.hasPermission(100)) {
               	// The approval is itself recorded as a note from the plan deviation menu, naming
               	// the approving user and the treatment.
               	DentalMenuItem dmi = dr.getClinicalContent().getMenu(MenuRoot.TXPLAN_DEVIATION_ID);
               	MenuViewItem mvi = new MenuViewItem(dr, "", dmi);
               	String username = dr.getDentalNotesMgr().getName(user.getPersonID());	// User who approved deviation from plan.
               	mvi.setInputText(username + " (" + treat + ")");
               	mvi.generateDentalNote(dr,dr.getModel().getCurrentSelection(), user.getPersonID(), 0, false, false);
        		permission = true;	// Approval granted.
        	}
        }
        if (i == 1) {
        	dr.showTxPlanTab();
        }
    	return permission;
    }
    
	@Override
	public void createComponent(final DentalRecord dr, final Descriptor fatherDescriptor, JComponent fatherComponent, 
			final boolean inPlanTab, final boolean highLevel,final boolean inProgress, final boolean inScheduling) {

		int prefix = m_Prefix1MenuID;			// Oral Status Update
		int prefix2 = m_Prefix2MenuID;
		// The menu ID is fixed when the button is built, so later changes to the stored IDs do not
		// affect buttons already created.
		int menuid  = highLevel && m_HighLevelMenuID > 0? m_HighLevelMenuID : m_MenuID;
		final DentalMenuItem menu = dr.getClinicalContent().getMenu(menuid);
		
		// Perform actions.
		Action action = new AbstractAction(){
			public void actionPerformed(ActionEvent e) {
				// The approval gate applies only to progress-note buttons outside stand-alone
				// mode; users holding either checked permission skip it.
				if (dr.inStandAloneMode() == false && getNoteType() == NoteTypeType.PROGRESS_NOTE) {
					if (dr.getCUser().hasPermission(171) || 
							dr.getCUser().hasPermission(1)) { 
						System.out.println("ButtonDesc:createComponent:All progress notes allowed");
					} else {
						// Check if there is a valid treatment active in Treatment Plan.
						if (menu.isTxRequired() && inPlanTab == false) {

							dr.getTreatmentPlanPanel2(); // Make sure data model used in TreatmentPlanPanel is correct and reflecting latest updates.
							Plan p = TreatmentPlanPanel.m_DataModel.getCurrentPlan();
							if (p != null) {
								boolean match = false;
								// A treatment matches only if it uses the same menu ID, is
								// approved and its stored selection text equals the current
								// selection adjusted to the menu's target.
								for(Treatment t:p.m_Treatments) {
									if (t.getMenuID() != menuid) continue;
									if (t.m_Approved) {
										// Check if we have a limitation in selection.
										PlainSelection cur = dr.getModel().getCurrentSelection();
										PlainSelection adj = cur.adjustSelection(menu.getTarget()); 
										String sel1 = adj.asString();
										String sel2 = t.getSelection().asString();
										if (sel1.equals(sel2)) {
											System.out.println("ButtonDesc:createComponent:matching planned treatment found");
											match = true;
											break;
										}
									}
								}
								if (match == false){
									// Returning here stops the whole action, so no menu is opened
									// when approval is refused.
									if (askDeviationPermission(dr, menu) == false) return;
								}
							} else {	// TxPlan empty?
								if (askDeviationPermission(dr, menu) == false) return;
							}
						} else System.out.println("ButtonDesc:createComponent:Menu does not require TxPlan");
					}
				}
				
				if (m_ButtonType == SpecialButtonType.ROOT_SURFACE_BUTTON) {
					// Reset selection if no root surfaces are used.
					boolean hasrootsurface = false;
			        Mouth m = dr.getModel();
			        Selection s = m.getSelection();
			        // With nothing selected, root surfaces are shown on all teeth and the action
			        // ends without opening a menu.
			        if (s.isEmpty()) {
			        	// Add to all.
			        	for(ToothSiteType i = ToothSiteType.FIRST;i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			        		m.setShowRootSurfaces(i, true);
			        	}
			        	return; 
			        }
			        Iterator i = s.iterator();
			        while (i.hasNext()) {
			        	SelectionEntry se = (SelectionEntry)i.next();
			        	ToothSiteType t = se.getToothSite();
			        	if (se.getAreas().contains(AreaType.ROOT_SURFACE_BUCCAL) ||
			        		se.getAreas().contains(AreaType.ROOT_SURFACE_DISTAL) ||
			        		se.getAreas().contains(AreaType.ROOT_SURFACE_LINGUAL) ||
			        		se.getAreas().contains(AreaType.ROOT_SURFACE_MESIAL)) {
			        		hasrootsurface = true;
			        		break;
			        	}
			        }
			        // When no selected entry includes a root surface area, the press only flips
			        // root surface display on the selected teeth and clears the selection; the
			        // menu opens only once a root surface is picked.
			        if (hasrootsurface == false) {
			        	// Toggle show root surface on selection.
			        	i = s.iterator();
			        	while (i.hasNext()) {
			        		SelectionEntry se = (SelectionEntry)i.next();
			        		ToothSiteType t = se.getToothSite();
			        		boolean showrootsurf = !m.showRootSurfaces(t); 
			        		m.setShowRootSurfaces(t, showrootsurf);
			        	}
			        	// Clear selection
			        	s.clear();
			        	return;
			        }
				}
				
				// A bridge reshapes the selection and joins or creates a group; other types except
				// pontics and abutments first drop the previous group, so pontic and abutment
				// buttons keep the group already set.
				if (m_ButtonType == SpecialButtonType.BRIDGE_BUTTON) {
					m_BridgeName = menu.getButtonText();
					addjustSelectionForAbutmentsPontics(dr);
				} else if (
						m_ButtonType != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON &&
						m_ButtonType != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON &&
						m_ButtonType != SpecialButtonType.PONTIC_ADHESIVE_BUTTON &&
						m_ButtonType != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON) 
						{
					dr.getDentalNotesMgr().setGroupID(0); // Release previous old group.
				}

				// Every non-pontic, non-abutment button, except a bridge, then takes a fresh
				// group. A bridge therefore keeps the group from checkExistingAbutments, as
				// no new one is assigned here.
				if (m_ButtonType != SpecialButtonType.BRIDGE_BUTTON &&
						  m_ButtonType != SpecialButtonType.PONTIC_ADHESIVE_BUTTON &&
						  m_ButtonType != SpecialButtonType.ABUTMENT_ADHESIVE_BUTTON &&
						  m_ButtonType != SpecialButtonType.PONTIC_CONVENTIONAL_BUTTON &&
						  m_ButtonType != SpecialButtonType.ABUTMENT_CONVENTIONAL_BUTTON) {
						DentalNotesMgr dentalNotesMgr = dr.getDentalNotesMgr();
						dentalNotesMgr.setGroupID(dr.getDentalNotesMgr().generateFreeGroupID());
				}

				
				MenuPanel  myMenuPanel = dr.getMenuPanel();
				// The perio button always opens the perio update menu rather than its own menu,
				// after switching to the first graphics tab.
				if (m_ButtonType == SpecialButtonType.PERIO_BUTTON) {
					dr.setGraphicsTabIndex(0);
					DentalMenuItem dmi = dr.getClinicalContent().getMenu(MenuRoot.PERIO_UPDATE_MENU_ID);
					ProgressMenuView pmv = myMenuPanel.activateMenu(getNoteType(), m_ButtonType, prefix, prefix2, dmi, 0, inPlanTab, highLevel,false, inScheduling, false);
					dr.getModel().setCurrentMenu(pmv);
				} else {
					if (m_ButtonType == SpecialButtonType.INTRA_ORAL_BUTTON) 
						dr.setGraphicsTabIndex(1);
					if (m_ButtonType == SpecialButtonType.EXTRA_ORAL_BUTTON) 
						dr.setGraphicsTabIndex(2);
					
					// Passed to addTreatmentOption indirectly through activateMenu; zero is used
					// whenever the button is not in the plan tab.
					int planID = 0;	// 0 => Not selected for treatment plan
					if (inPlanTab) planID = dr.getCurrentTreatmentPlanID();
					ProgressMenuView pmv;
					// The two calls differ only in the ninth argument, which is true just for
					// progress notes.
					if (getNoteType() == NoteTypeType.PROGRESS_NOTE) {
						pmv = myMenuPanel.activateMenu(getNoteType(), m_ButtonType, prefix, prefix2, menu, planID, inPlanTab, highLevel,true, inScheduling, false);
					} else {
						pmv = myMenuPanel.activateMenu(getNoteType(), m_ButtonType, prefix, prefix2, menu, planID, inPlanTab, highLevel,false, inScheduling, false);
					}
					dr.getModel().setCurrentMenu(pmv);
					PopupDesc.closePopup(); // Close potential open popup panel. User navigated away from current menu.
					// The treatment option is added only if the panel reports that the menu
					// actually opened.
					if (myMenuPanel.isMenuOpen()) {
						if (inPlanTab) {	// Add symbol to Dentogram and record it in Treatment Plan.
							dr.getTreatmentPlanPanel2().addTreatmentOption(ButtonDesc.this, pmv, menuid, dr.getModel().getCurrentSelection());
						}
					}
				}
	
				
				// Runs after the menu is activated, so root surfaces stay visible while the
				// selection is taken and are then hidden on every tooth.
				if (m_ButtonType == SpecialButtonType.ROOT_SURFACE_BUTTON) {
			        Mouth m = dr.getModel();
			        for(ToothSiteType i = ToothSiteType.FIRST;i != ToothSiteType.END; i = (ToothSiteType) i.next()) {
			        	m.setShowRootSurfaces(i,false);
			        }
				}
			}
		};
		// A missing menu gives ID 0 for both the created button and the registration with the
		// clinical content.
		int id = menu == null ? 0 : menu.getID();
		fatherComponent.add(ButtonFactory.createButton(m_Name, m_IconFileName, dr, prefix, id,action, inPlanTab, m_Special, highLevel, inScheduling));
		dr.getClinicalContent().addButtonDesc(id, this);
	}

    /**
     * The root argument is not used; the result is the same as the no-argument constructor.
     */
    public ButtonDesc(DragableNode root) {
        super("New Button");
    }
    
    public ButtonDesc(String name) {
        super(name);
    }

    /**
     * A dropped menu is not stored as a child: its reference count is raised and only its ID is
     * kept; other nodes go to the superclass.
     */
    @Override
    public void insert(DragableTree tree, DragableNode child, int index) {
        if (child instanceof DentalMenuItem) {
            DentalMenuItem dmi = (DentalMenuItem) child;
            dmi.incrementRefCount(tree);
            m_MenuID = dmi.getID();
        } else {
            super.insert(tree,child, index);
        }
    }

    /**
     * Mirrors insert: lowers the menu's reference count and clears the ID so the button is free to
     * take another menu.
     */
    @Override
    public void remove(DragableTree tree, DragableNode child) {
        if (child instanceof DentalMenuItem) {
            ((DentalMenuItem)child).decrementRefCount(tree);
            m_MenuID = 0;
        } else {
            super.remove(tree, child);
        }
    }

    /**
     * While a menu is linked the button reports exactly one child, matching getChildAt.
     */
    @Override
    public int getChildCount() {
        return m_MenuID > 0 ? 1 : super.getChildCount();
    }

    @Override
    public boolean canHaveChildren() {
        return true;
    }

    /**
     * The index is ignored while a menu is linked; the menu is looked up in the tree's root, which
     * must be a RootDesc, and null is returned if it is missing there.
     */
    @Override
    public DragableNode getChildAt(DragableTree tree, int index) {
        if (m_MenuID > 0) {
            DentalMenuItem dmi = ((RootDesc) tree.getRoot()).getMenu(m_MenuID);
            if (dmi == null) {
                System.out.println("BUG, COULD NOT GET MENU " + m_MenuID);
            }
            return  dmi;
        }
        return super.getChildAt(tree, index);
    }
    
    /**
     * Returns null for any tree and parent.
     */
    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        return null;
    }    


}
