package sytavio.txplan;
import java.awt.Component;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.tree.TreePath;
import sytavio.medicalhistory.AlertConditionListener;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.TabDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.DentalNoteListener;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.ProblemHelper;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;
import sytavio.ui.DentalRecord;
import sytavio.ui.IPatientChangeListener;

public class TreatmentPlanPanel extends javax.swing.JPanel implements IPatientChangeListener, DentalNoteListener, AlertConditionListener {
	/**
	 * This field is static, so it holds the record from the most recent constructor or
	 * hidePlanTabs call and is shared by all instances.
	 */
	public static DentalRecord m_DR;
	
	private static JTabbedPane m_TabPane;
	private static Component m_PxTab;
	private static Component m_PlanTab;
	private static Component m_HLPlanTab;
	private static Component m_SchedulingTab;

	public static TreatmentPlanDataModel m_DataModel;
	
	protected TreeTableCellRenderer m_PListTree;
	public TreeTableCellRenderer m_PSourceTree;
	public TreeTableCellRenderer m_SourceTree;
	public TreeTableCellRenderer m_ShortSourceTree;
	protected TreeTableCellRenderer m_GroupingTree;
	private TreeTableCellRenderer m_GroupsTree;
	protected TreeTableCellRenderer m_OptionsTree;
	protected TreeTableCellRenderer m_OptionalizingTree;
	protected TreeTableCellRenderer m_PlanningTree;
	public TreeTableCellRenderer m_DetailSelectedPlanTree;
	public TreeTableCellRenderer m_SelectedPlanTree;
	public TreeTableCellRenderer m_SequenceLeftTree;
	public TreeTableCellRenderer m_SequenceRightTree;

	

	
	/**
	 * Expands the concerns tree; for specialty plans (type 2..4) only the
	 * matching diagnosis node is expanded at depth 3. Problem nodes stay collapsed.
	 */
	  public static void expandConcernsTree(DNDTree tree)
	  {
	    // The row count is re-read on every pass because expanding a row inserts its children just
	    // below it, so the loop also visits and expands those new rows in the same sweep.
	    for(int i=0;i < tree.getRowCount();) {

	      TreePath tp=tree.getPathForRow(i);
	      Object ch=tp.getLastPathComponent();
	      // For specialty plans (type above 1), string nodes are grouping labels, and only the one
	      // matching this plan's diagnosis menu is opened at depth 3.
	      if(TreatmentPlanDataModel.m_PlanType > 1 &&  ch instanceof String)
	      {
	         // A path count of 3 means root, category and label, so the filtering applies only at
	         // the third level; shallower string nodes are always expanded.
	         if(tp.getPathCount() == 3)
	         {
	        	 DentalMenuItem dmi=null;
	        	 if(TreatmentPlanDataModel.m_PlanType == 2)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ORTHODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 3)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_PERIODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 4)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DIAGNOSIS_ENDODONTIC);
	        	 
	        	 
	        	 // If the plan type has no matching menu, dmi stays null and no depth-3 label is
	        	 // expanded.
	        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
	        		 tree.expandRow(i);
	         }        		 
	         else
	        	 tree.expandRow(i);
	      }
	      else if(ch instanceof Problem || ch instanceof ProblemHelper)
	      {
	    	  // Problem and ProblemHelper rows are stepped over without expanding, so their
	    	  // children stay hidden.
	    	  i++;
    	      continue;
	      }
	      else 
		      tree.expandRow(i);
	      i++;
	    }        

	  }
	  /**
	   * Expands the problem list tree; for specialty plans (type 2..4) only the
	   * matching discipline node (and the radiographic node for type 4) is expanded at depth 2.
	   */
	  public static void expandPListTree(DNDTree tree)
	  {
	    for(int i=0;i < tree.getRowCount();) {

	      TreePath tp=tree.getPathForRow(i);
	      Object ch=tp.getLastPathComponent();
	      if(TreatmentPlanDataModel.m_PlanType > 1 && ch instanceof String)
	      {
	         // Here the filter works one level higher than in the concerns tree, at depth 2.
	         if(tp.getPathCount() == 2)
	         {
	        	 DentalMenuItem dmi=null;
	        	 if(TreatmentPlanDataModel.m_PlanType == 2)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ORTHODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 3)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_PERIODONTIC);
	        	 if(TreatmentPlanDataModel.m_PlanType == 4)
	        		 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.DISCIPLINE_ENDODONTIC);
	        	 

	        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
	        		 tree.expandRow(i);
	         
	        	 
	        	 if(tp.getPathCount() == 2)
	        	 {
	        		 // For endodontic plans, dmi is switched to the radiographic menu, so both the
	        		 // discipline node and the radiographic node end up expanded.
	        		 if(TreatmentPlanDataModel.m_PlanType == 4)
	        			 dmi=m_DR.getClinicalContent().getMenu(MenuRoot.MAIN_RADIOGRAPHIC);
		        	 if(dmi != null && ((String)ch).equals(dmi.getNodeText())) 
		        		 tree.expandRow(i);
	        	 }
	         }        		 
	         else
	        	 tree.expandRow(i);
	      }
	      else if(ch instanceof Problem || ch instanceof ProblemHelper)
	      {
	    	  i++;
    	      continue;
	      }
	      else 
		      tree.expandRow(i);
	      i++;
	    }        

	  }
	
	  

	  @Override
	  public void setVisible(boolean b) {
		  // Expansion runs after the visibility change because expandAll returns early while the
		  // panel is hidden.
		  super.setVisible(b);
		  expandAll();
	  }	

	  public void expandAll()
	  {
	      // expand whole tree for new filtered concerns
		  if(!isVisible()) return;
		 
	      expandPListTree(m_PListTree);
	      expandConcernsTree(m_PSourceTree);
	      expandConcernsTree(m_SourceTree);
	      expandConcernsTree(m_ShortSourceTree);
	      
	      expandTree(m_GroupingTree);
	      expandTree(m_GroupsTree);
	      expandTree(m_OptionalizingTree);
	      expandTree(m_OptionsTree);
	      expandTree(m_PlanningTree);
	      expandTree(m_DetailSelectedPlanTree);
	      expandTree(m_SelectedPlanTree);
	      expandTree(m_SequenceLeftTree);
	      expandTree(m_SequenceRightTree); 
	  }

	  public TreatmentPlanPanel(DentalRecord DR){
		 m_DR = DR; 
		 
		 // Without a medical history manager, or in stand-alone mode, the panel is left with no
		 // GUI and the trees are never built.
		 if(m_DR.getMedicalHistoryMgr() == null || m_DR.inStandAloneMode()) return;
		 
		 // A failure in initGUI is printed with its stack trace, and construction still completes.
		 try {

			 initGUI();

			 
		 } catch (Exception e) {
			 System.out.println("TreatmentPlanPanel:initGUI:"+e);
			 StackTraceElement e1[];

			 e1=e.getStackTrace();

			 for(StackTraceElement se:e1) System.out.println(se);
			 
		 }
	  }
	  
	  
		/**
		 * Removes the scheduling tab, and the low level and high level plan tabs
		 * when both are present, from the menu buttons tab pane.
		 */
		public static void hidePlanTabs(DentalRecord DR)
		{
			m_DR=DR;

			JPanel m_MenuButtonsPanel = m_DR.getMenuButtonsPanel();
			
			if(m_MenuButtonsPanel.getComponents().length> 0)
			{
				// The first child of the menu buttons panel is cast to JTabbedPane, so that panel
				// must hold the tab pane as its first component.
				m_TabPane = (JTabbedPane)m_MenuButtonsPanel.getComponents()[0];
				
				for (int i=0;i< m_TabPane.getTabCount();i++)
				{
					  if (m_TabPane.getTitleAt(i).equals(TabDesc.m_SchedulingTabName))
					  {
						  // The tab fields are static and never reset, so a tab found by an
						  // earlier call is kept when a later call does not find it.
						  m_SchedulingTab = m_TabPane.getComponentAt(i);
					  }
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_LLTxTabName))
					 {
						 m_PlanTab= m_TabPane.getComponentAt(i);
						 
					 }
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_HLTxTabName))
					 {
						 m_HLPlanTab= m_TabPane.getComponentAt(i);
					 }    
					 if (m_TabPane.getTitleAt(i).equals(TabDesc.m_PxTabName))
					 {
						 m_PxTab = m_TabPane.getComponentAt(i);
						 
					 }
				}
			}

			int scindex=-1;
			
			// Indices are looked up through indexOfComponent, not from the scan, because removing
			// a tab shifts the positions of the tabs after it.
			if(m_SchedulingTab != null)
					 scindex=m_TabPane.indexOfComponent(m_SchedulingTab);
			
			if(scindex>=0) m_TabPane.remove(scindex);
			
			int hlindex=-1;
			
			if(m_HLPlanTab != null)
				hlindex					 = m_TabPane.indexOfComponent(m_HLPlanTab);

			int llindex=-1;
			
			if(m_PlanTab != null)
				llindex					 = m_TabPane.indexOfComponent(m_PlanTab);
			
			// The plan tabs are removed only when both are present; if just one exists, it stays.
			if(hlindex >= 0 && llindex >=0)
			{

				m_TabPane.remove(llindex);
				m_TabPane.remove(hlindex);
			}
		}

}
