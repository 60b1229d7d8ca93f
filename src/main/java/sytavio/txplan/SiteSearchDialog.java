/*
 * Lets the user type one or more tooth site numbers and lists every treatment-plan node whose note
 * selection or treatment selection contains that site. The user can then jump to a chosen node in
 * the matching tab and tree of the owning TreatmentPlanPanel. The Find action builds a fresh
 * one-column StubTableModel of RowData hits and installs it on the single results table. The Go To
 * button reads the raw RowData back from the selected row, selects its tab index, and selects and
 * scrolls to the node's path in its tree.
 */
package sytavio.txplan;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.TreePath;

import belsatec.uikit.RxDialog;

import sytavio.enums.ToothSiteType;
import sytavio.txplan.datamodel.BaseTreeModel;
import sytavio.txplan.datamodel.Group;
import sytavio.txplan.datamodel.Node;
import sytavio.txplan.datamodel.NonProblem;
import sytavio.txplan.datamodel.Option;
import sytavio.txplan.datamodel.Plan;
import sytavio.txplan.datamodel.Problem;
import sytavio.txplan.datamodel.Treatment;
import sytavio.txplan.datamodel.TreatmentPlanDataModel;

import vallanix.tools.LoginDialog;

public class SiteSearchDialog extends RxDialog {
	JTabbedPane m_Pane;
	JTextField m_Site;
	JButton m_Find;
	/**
	 * One search hit: a label for where the node was found, the node, the pane tab index (also
	 * shown as the step number) and the tree that holds the node in that tab.
	 */
	class RowData {
		public String m_Text;
		public Node m_Node;
		public int m_Tab;
		public TreeTableCellRenderer m_Tree;
		public RowData(String text,Node node,int tab,TreeTableCellRenderer tree)
		{
			m_Text = text;
			m_Node = node;
			m_Tab = tab;
			m_Tree = tree;
		}
	}
	class StubTableModel extends DefaultTableModel {
		public StubTableModel(int rows,int columns) {
			super(rows,columns);
		}
		/**
		 * Renders the stored RowData as text instead of returning it; e.g. tab 2, a group named
		 * "Upper" and a node named "Caries" give "Step 2. Upper Caries", while treatments use
		 * TreatmentPlanPanel.printTreatment in place of their name.
		 */
		public Object getValueAt(int row,int column) {
			Object value = super.getValueAt(row, column);
			RowData rd = (RowData) value;
			String nodetext = rd.m_Node.getName();
			if(rd.m_Node instanceof Treatment) {
				nodetext=TreatmentPlanPanel.printTreatment((Treatment)rd.m_Node);
			}
			return "Step "+rd.m_Tab+". "+rd.m_Text+" "+nodetext;
		}
		/**
		 * Skips the text rendering so callers get the RowData object itself; Go To depends on this
		 * because getValueAt returns a String.
		 */
		public Object getSuperValueAt(int row,int column) { return super.getValueAt(row, column); }
		
		public void sortData() {
		}
	}
	StubTableModel m_StepOneSource = new StubTableModel(0,1);
	StubTableModel m_StepOneGroups = new StubTableModel(0,1);
	StubTableModel m_StepTwoGroups = new StubTableModel(0,1);
	StubTableModel m_StepTwoOptions= new StubTableModel(0,1);
	StubTableModel m_StepThreeOptions=new StubTableModel(0,1);
	StubTableModel m_StepThreePlans=new StubTableModel(0,1);
	StubTableModel m_StepFourPlans=new StubTableModel(0,1);
	/**
	 * Set by addResultPanel; both the Find action and Go To work through this one table, so
	 * addResultPanel must run before either can fire.
	 */
	JTable m_Table;
	TreatmentPlanPanel m_Panel;
	public SiteSearchDialog(Frame owner, String title, JTabbedPane pane,final TreatmentPlanDataModel model,TreatmentPlanPanel panel) {
		super(owner,title,false,true);
		m_Panel = panel;
		m_Pane = pane;
		JPanel search = new JPanel();
		search.setLayout(new BoxLayout(search,BoxLayout.X_AXIS));
		m_Site = new JTextField(15);
		search.add(m_Site);
		search.add(Box.createHorizontalStrut(2));
		AbstractAction find =new AbstractAction("Find") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each search starts from a new empty model, so earlier hits are dropped.
				m_StepOneSource = new StubTableModel(0,1);
				// Input may be separated by commas or spaces; whichever split gives more pieces is
				// used, with ties going to commas, e.g. "11,21" gives 2 pieces by comma and 1 by
				// space so commas are used, while "11 21" uses spaces.
				String[] triesc = m_Site.getText().split(",");
				String[] triess = m_Site.getText().split(" ");
				String[] tries = triess;
				if(triesc.length>=triess.length)
				{
					tries = triesc;
				}
				for(String sites: tries)
				{
					int siteno;
					try
					{
						// trim removes spaces left around pieces such as in "11, 21"; a piece that
						// still is not a plain integer is skipped.
						siteno = Integer.parseInt(sites.trim());
					}
					catch(NumberFormatException ex)
					{
						// skip entries that are not site numbers
						continue;
					}
					// Numbers outside 11 to 48 are ignored without any lookup.
					if(siteno>=11 && siteno<=48)
					{
						// Every list below is scanned once per entered number, so a node matching
						// two entered sites appears twice.
						ToothSiteType tst = ToothSiteType.fromFDIInt(siteno);
						for(NonProblem p:model.m_NonProblems)
						{
							if(p.getNote()!=null&&p.getNote().getSelection()!=null&&p.getNote().getSelection().contains(tst))
							{
								String s = "Exam Findings";
								Object[]row = {
									new RowData(s,p,1,m_Panel.m_PListTree)	
								};
								m_StepOneSource.addRow(row);
							}
						}	
						for(Problem p:model.m_Problems)
						{
							if(p.getNote()!=null&&p.getNote().getSelection()!=null&&p.getNote().getSelection().contains(tst))
							{
								String s = TreatmentPlanDataModel.getCategories()[2];
								Object[]row = {
									new RowData(s,p,2,m_Panel.m_SourceTree)	
								};
								m_StepOneSource.addRow(row);
							}
						}	
						for(Node p:model.m_TreatedProblems)
						{
							if(p.getNote()!=null&&p.getNote().getSelection()!=null&&p.getNote().getSelection().contains(tst))
							{
								String s = TreatmentPlanDataModel.getCategories()[7];
								Object[]row = {
									new RowData(s,p,2,m_Panel.m_SourceTree)	
								};
								m_StepOneSource.addRow(row);
							}
						}	
						// A problem inside a group is listed twice, once for the grouping tree in
						// tab 2 and once for the optionalizing tree in tab 3, so Go To can reach
						// it in either step.
						for(Group g:model.m_Groups)
						{
							for(Node p: g.m_Problems)
							{
								
								if(p.getNote()!=null&&p.getNote().getSelection()!=null&&p.getNote().getSelection().contains(tst))
								{
									String s = g.getName();
									Object[]row = {
											new RowData(s, p, 2, m_Panel.m_GroupingTree)
									};
									m_StepOneSource.addRow(row);
									// addRow copies the array's elements into a new row vector, so
									// replacing row[0] here leaves the row already added
									// unchanged.
									row[0] = new RowData(s, p, 3, m_Panel.m_OptionalizingTree);
									m_StepOneSource.addRow(row);
								}
							}
						}
						for(Group g:model.m_Groups)
						{
							for(Option op:g.m_Options)
							{
								for(Treatment p: op.m_Treatments)
								{
									// Treatments are matched on their own selection, not on a note
									// like the problems above.
									if(p.getSelection()!=null&&p.getSelection().contains(tst))
									{
										String s = g.getName()+" "+op.getName();
										Object[]row={
											new RowData(s, p, 3, m_Panel.m_OptionsTree)
										};	
										m_StepOneSource.addRow(row);
										// Treatments in group options also get a tab 4 row
										// pointing at the planning tree.
										row[0] = new RowData(s, p, 4, m_Panel.m_PlanningTree);
										m_StepOneSource.addRow(row);
					
									}
								}
							}
						}
						for(Plan pl:model.m_Plans)
						{
							for(Option op:pl.m_Options)
							{
								for(Treatment p: op.m_Treatments)
								{
									if(p.getSelection()!=null&&p.getSelection().contains(tst))
									{

										String s = pl.getName()+" "+op.getName();
										Object[]row={
											new RowData(s, p, 4, m_Panel.m_PlanningTree)
										};	
										m_StepOneSource.addRow(row);
					
									}
								}
							}
						}
					}
					}
				m_StepOneSource.sortData();
				// Swapping the model is what shows the new hits, since m_StepOneSource now refers
				// to a different object than the one the table was built with.
				m_Table.setModel(m_StepOneSource);
				}
			};
		 m_Find = new JButton(find);
		search.add(m_Find);
		search.setAlignmentX(0.0f);
		search.setAlignmentY(0.0f);
		add(search);
		JPanel results = new JPanel();
		results.setLayout(new BoxLayout(results,BoxLayout.Y_AXIS));
		addResultPanel(results,m_StepOneSource,"Search Results",1);
		results.setAlignmentX(0.0f);
		results.setAlignmentY(0.0f);
		add(results);
		addOkCancelPanel();
		// Only the OK button stays, relabelled Close.
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText("Close");
		// Makes Enter run Find.
		getRootPane().setDefaultButton(m_Find);
		pack();
		LoginDialog.centerOnComponent(owner, this);
	}
	private void addResultPanel(JPanel parent,StubTableModel model,String name, int index) {
		JPanel results_source = new JPanel();
		results_source.setAlignmentX(0.0f);
		results_source.setAlignmentY(0.0f);
		results_source.setBorder(BorderFactory.createTitledBorder(name));
		results_source.setLayout(new BoxLayout(results_source,BoxLayout.X_AXIS));
		JPanel results_source_list = new JPanel();
		results_source_list.setAlignmentX(0.0f);
		results_source_list.setAlignmentY(0.0f);
		results_source_list.setLayout(new BoxLayout(results_source_list,BoxLayout.Y_AXIS));
		m_Table = new JTable(model);
		m_Table.setGridColor(Color.WHITE);
		m_Table.setBackground(Color.WHITE);
		m_Table.setTableHeader(null);
		JScrollPane sp = new JScrollPane(m_Table);
		sp.getViewport().setBackground(Color.WHITE);
		sp.setPreferredSize(new Dimension(sp.getPreferredSize().width,200));
		sp.setMaximumSize(new Dimension(sp.getPreferredSize().width,200));
		results_source_list.add(sp);
		JButton goto_source = new JButton(new AbstractAction("Go To") {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Nothing happens when no row is selected.
				int sel = m_Table.getSelectedRow();
				if(sel<0)
					return;
				RowData rd = (RowData) ((StubTableModel)m_Table.getModel()).getSuperValueAt(sel, 0);
				// The stored tab number is used directly as the pane index.
				m_Pane.setSelectedIndex(rd.m_Tab);

				BaseTreeModel btm = (BaseTreeModel) rd.m_Tree.getModel();
				// Builds the root-to-node path from the tree model; a null or empty result means
				// the node cannot be found in that tree, which is only logged.
				Object[] op = btm.getPathTo(rd.m_Node);
				if(op!=null&&op.length>0)
				{
				    TreePath path = new TreePath(op);
				    if(path!=null&&path.getPathCount()>0)
				    {
					// getRowForPath gives -1 when the path lies under a collapsed parent, so no
					// row is selected, but scrollPathToVisible still expands and scrolls to it.
					int row = rd.m_Tree.getRowForPath(path);
					if(row>=0)
						rd.m_Tree.setSelectionRow(row);
					rd.m_Tree.scrollPathToVisible(path);
				    }
				    else
				    {
					System.out.println("SiteSearchDialog:no path to:"+rd.m_Node.getName());
				    }
				}
				else
				{
				    System.out.println("SiteSearchDialog:no path to:"+rd.m_Node.getName());
				}
			}
		});
		goto_source.setAlignmentX(0.0f);
		goto_source.setAlignmentY(0.0f);
		results_source.add(results_source_list);
		results_source.add(goto_source);
		parent.add(results_source);
	}
	
	@Override
	public void onOK() {
		// Hides rather than disposes, so the dialog keeps its last results when shown again.
		this.setVisible(false);
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
