package sytavio.menueditor;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import org.xml.sax.Attributes;

import sytavio.auxs.AuxStuff;
import sytavio.enums.NoteTypeType;
import sytavio.enums.TabType;
import sytavio.res.ResDR;
import sytavio.ui.AlertTab;
import sytavio.ui.ChiefConcernTab;
import sytavio.ui.DentalRecord;
import sytavio.ui.PerioButtonsPanel;
import sytavio.ui.StatusTextPane;

import cyrerex.LAFConstants;

/**
 * Describes a tab.
*/

public class TabDesc extends Descriptor
{
    /**
     * Serialized form version of this descriptor; changing it breaks reading of previously
     * serialized instances.
     */
    private static final long serialVersionUID = 2L;
    /**
     * Element name looked up reflectively by XMLInputStream.getXMLName, so it must stay a static
     * String field named XML_NAME.
     */
    private static final String XML_NAME = "tabbed-page";
    private static final Dimension minSize = new Dimension(300,290);
    private static ImageIcon m_Icon = ResDR.loadIcon("i_me_tab.gif"); 

    private TabType m_TabType = TabType.NORMAL;
    private NoteTypeType m_DefaultNoteType = NoteTypeType.NONE;

    /**
     * Set while components are built, so these names hold the values of the last tree built; null
     * until a tab of that type has been created.
     */
    public static String m_PxTabName;
    // this is the name of the tab that hosts the High Level (pre-treatment)
    // plan
    public static String m_HLTxTabName;
    // this is the name of the tab that hosts the Low Level (tx) plan
    public static String m_LLTxTabName;
    // this is the name of the tab that hosts the Scheduling panels
    public static String m_SchedulingTabName;
 
    public void writeXMLAttributes(XMLOutputStream out)
    {
        super.writeXMLAttributes(out);
        // Stored as strings via asString; readXMLAttributes reads the same attribute names back
        // through fromString.
        out.writeAttribute("tab-type",m_TabType.asString());
        out.writeAttribute("note-type", m_DefaultNoteType.asString());
    }
    
    public void readXMLAttributes(Attributes atts)
    {
        super.readXMLAttributes(atts);
        // A missing attribute passes null to fromString; oldPostReadProcess replaces a null note
        // type with NONE.
        m_TabType = TabType.fromString(atts.getValue("tab-type"));
        m_DefaultNoteType = NoteTypeType.fromString(atts.getValue("note-type"));
    }

    public TabDesc(String name, TabType type, DragableNode... children)
    {
        super(name,children);
        m_TabType = type;
    }

    /**
     * The root argument is not used; the tab only gets the default name.
     */
    public TabDesc(DragableNode root) 
    {
        super("New Tab");
    }

    public TabDesc() 
    {
    }
    
    public TabDesc(String name, DragableNode... children)
    {
        super(name,children);
    }
    
    public Image getNodeIcon()
    {
        return m_Icon.getImage();
    }

    /**
     * Accepts either a Class or an instance; only tabs and columns may be dropped into a tab.
     */
    public boolean canInsert(Object t)
    {
        if(!(t instanceof Class))
            t = t.getClass();

        return t.equals(TabDesc.class) || t.equals(ColumnDesc.class);
    }
    
    public String getTabName()
    {
        return m_Name;
    }
    
    public void createComponent(DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, 
                                boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling)
    {
        boolean hasSubTabs = false;
        PerioButtonsPanel pbp = null;
        // Plan, high level plan and scheduling tabs show the children of the
        // sibling Progress tab, so they look for sub tabs there.
        if (m_TabType == TabType.PLAN_TAB ||
                m_TabType == TabType.HL_PLAN_TAB || 
                m_TabType == TabType.SCHEDULING_TAB)
        {
            for (int j = 0; j < fatherDescriptor.getChildCount(); j++)
            {
                // A null tree is passed to getChildAt here and below.
                Descriptor desc = (Descriptor) fatherDescriptor.getChildAt(null, j);
                if (desc instanceof TabDesc)
                {
                    TabDesc td = (TabDesc)desc;
                    if (td.m_TabType == TabType.PROGRESS_TAB)
                    {
                        for (int i = 0; i < td.getChildCount(); i++)
                        {
                            if (td.getChildAt(null,i) instanceof TabDesc)
                                hasSubTabs = true;
                        }
                    }
                }
            }
        }
        // all other tab types get their data fields from their own components,
        // so they need to determine if they need sub-tabs by looking at their
        // own subtabs.
        else
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                if (getChildAt(null,i) instanceof TabDesc)
                    hasSubTabs = true;
            }
        }

        // Either a tabbed pane holding sub-tabs or a horizontal box holding plain content.
        JComponent c;
        // Only tabs with sub-tabs need JTabbedPanes.
        if (hasSubTabs)
        {
            c = new JTabbedPane();
            c.setOpaque(false);
            c.setAlignmentX(0.0f);
            c.setAlignmentY(0.0f);
            // minSize is shared by every tabbed pane, and the final sizing below overrides it
            // whenever the method runs to its end.
            c.setMinimumSize(minSize);
        }
        else
        {
            c = AuxStuff.createHorizontalBox();
        }

        // if there is a JTabbedPane that this tab is a sub-tab of, then
        // add this tab into it. Some of the top level tabs, though, are
        // outside of the main tabbed pane, so they get added directly into
        // those containers.
        if (fatherComponent instanceof JTabbedPane)
        {
            JTabbedPane tabbook = (JTabbedPane)fatherComponent;

            // note that Alert and Chief tabs are in the status text pane.
            // there can only be one of each.
            if (m_TabType == TabType.ALERT_TAB)
            {
                // Guarded by a flag on the status pane, so a second Alert tab in the menu is
                // silently ignored; the component c built above is not added in that case.
                if (false == dr.m_StatusTextPane.m_HasAlertTab)
                {
                	// The current component count is passed to the new tab, presumably as its
                	// index; it is taken before the tab is added.
                	AlertTab at = new AlertTab(dr, dr.m_StatusTextPane, dr.m_StatusTextPane.getComponentCount());
                    dr.m_StatusTextPane.add(getTabName(), at);   
                    dr.m_StatusTextPane.setBackgroundAt(
                          dr.m_StatusTextPane.indexOfTab(getTabName()),
                          LAFConstants.TAB_BLUE);
                    dr.m_StatusTextPane.m_HasAlertTab = true;
                    dr.m_StatusTextPane.m_AlertTab = at;
                }
            }            
            else if (m_TabType == TabType.CHIEF_CONCERN_TAB)
            {
                if (false == dr.m_StatusTextPane.m_HasChiefConcernTab)
                {
                	ChiefConcernTab cct = new ChiefConcernTab(dr, dr.m_StatusTextPane, dr.m_StatusTextPane.getComponentCount());
                    dr.m_StatusTextPane.add(getTabName(), cct);   
                    dr.m_StatusTextPane.setBackgroundAt(
                            dr.m_StatusTextPane.indexOfTab(getTabName()),
                            LAFConstants.TAB_BLUE);
                    dr.m_StatusTextPane.m_HasChiefConcernTab = true;
                    dr.m_StatusTextPane.m_ChiefConcernTab = cct;
                }
            }
            else
            {
                tabbook.addTab(getTabName(),c);
                // addTab appends, so the new tab is always the last index.
                int i = tabbook.getTabCount()-1;
                tabbook.setBackgroundAt(i, LAFConstants.TAB_BLUE);
            }
            
            if (m_TabType == TabType.PERIO_ENTRY_TAB)
            {
                pbp = new PerioButtonsPanel(dr);
                // a perio tab outside a tabbed pane gets its panel in the else branch below.
                c.add(pbp);
            }
            
            // remember the names of the plan, high level plan and scheduling
            // tabs, then fill them with the children of the Progress tab.
            if (m_TabType == TabType.PLAN_TAB)
            {
                // Plan tabs are filled from the Progress tab's children with the inPlanTab flag
                // set; the early return skips the final sizing. With no Progress sibling the tab
                // stays empty and falls through to build its own children.
                m_LLTxTabName = getTabName();
                for (int j = 0; j < fatherDescriptor.getChildCount(); j++)
                {
                    Descriptor desc = (Descriptor) fatherDescriptor.getChildAt(null, j);
                    if (desc instanceof TabDesc)
                    {
                        if (((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
                        {
                            // Flags are inPlanTab, highLevel, inProgress, inScheduling; here only
                            // inPlanTab is set.
                            desc.createChildren(dr, this, c, true, false, false, false);
                            return;
                        }
                    }
                }
            }
            if (m_TabType == TabType.HL_PLAN_TAB)
            {
                m_HLTxTabName = getTabName();
                for (int j = 0; j < fatherDescriptor.getChildCount(); j++)
                {
                    Descriptor desc = (Descriptor) fatherDescriptor.getChildAt(null, j);
                    if (desc instanceof TabDesc)
                    {
                        if (((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
                        {
                            // Same as the plan tab but with highLevel set.
                            desc.createChildren(dr, this, c, true, true, false, false);
                            return;
                        }
                    }
                }
            }
            if (m_TabType == TabType.SCHEDULING_TAB)
            {
                m_SchedulingTabName = getTabName();
                for (int j = 0; j < fatherDescriptor.getChildCount(); j++)
                {
                    Descriptor desc = (Descriptor) fatherDescriptor.getChildAt(null, j);
                    if (desc instanceof TabDesc)
                    {
                        if (((TabDesc)desc).m_TabType == TabType.PROGRESS_TAB)
                        {
                            // Same as the plan tab but with inScheduling set.
                            desc.createChildren(dr, this, c, true, false, false, true);
                            return;
                        }
                    }
                }
            }
            
        }
        else
        {
            fatherComponent.add(c);
            if (m_TabType == TabType.PERIO_ENTRY_TAB)
            {
                pbp = new PerioButtonsPanel(dr);
                c.add(pbp);
            }
        }

        // the Perio tab's children go into the button panel of the
        // PerioButtonsPanel instead of the tab component itself.
        if (m_TabType == TabType.PERIO_ENTRY_TAB)
        {
            createChildren(dr, this, pbp.getButtonPanel(), false, false, false, false);
        }
        // the progress tab generates the Progress note tree
        else if(m_TabType == TabType.PROGRESS_TAB)
        {
        	m_PxTabName = getTabName();
            // Progress children are built with only inProgress set, ignoring the flags passed in.
            createChildren(dr, this, c, false, false, true, false);
        }
        // not perio, not progress: pass on the plan level flags as given
        else
        {
            // inScheduling is always dropped to false for descendants built here.
            createChildren(dr, this, c, inPlanTab, highLevel, inProgress, false);
        }
        
        // Fixed size of 318 by 318 applied to every tab that reaches this point.
        c.setPreferredSize(new Dimension(318,318));
        c.setMinimumSize(new Dimension(318,318));
    }
    
    //Overriden to take care of older menu versions
    public void oldPostReadProcess(RootDesc cc)
    {
        super.oldPostReadProcess(cc);
        
        if(m_DefaultNoteType == null)
        {
            m_DefaultNoteType = NoteTypeType.NONE;
        }
    }
    
    public TabType getTabType()
    {
        return m_TabType;
    }

    public NoteTypeType getDefaultNoteType()
    {
        return m_DefaultNoteType;
    }
	/**
	 * Returning null means the tab may be deleted.
	 */
	public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
		return null;
}

}
