/*
 * A tree selection model that turns the selected paths into UpdateHistoryTreeNode objects and
 * gathers the unapproved histories beneath them. Category nodes in the selection are expanded to
 * all histories under them through getCMedicalHistories.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

import evronia.types.CMedicalHistory;

public class UpdateHistoryTreeSelectionModel extends
		DefaultTreeSelectionModel {
	
	/**
	 * Reads the inherited selection array; paths ending in some other node type are skipped, and
	 * an exception stops the loop, is printed, and returns the nodes gathered so far. The result
	 * is never null.
	 */
	public LinkedList<UpdateHistoryTreeNode> getSelectedNodes() {
		
		if (selection==null || selection.length==0) {
			return new LinkedList<UpdateHistoryTreeNode>(); 
		}
		else {
			LinkedList<UpdateHistoryTreeNode> retList=
					new LinkedList<UpdateHistoryTreeNode>(); 
			try {
				for (TreePath path : selection) {
					DefaultMutableTreeNode node=(DefaultMutableTreeNode)
							path.getLastPathComponent();
					if (node instanceof UpdateHistoryTreeNode) {
						retList.add((UpdateHistoryTreeNode)node);
					}
						
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return retList;
		}
	}			
	
	public LinkedList<CMedicalHistory> getSelectedUnapprovedHistories() {
		// Get all histories which are not approved from the selection model
		
		LinkedList<CMedicalHistory> unapprovedList=new LinkedList<CMedicalHistory>();
		LinkedList<UpdateHistoryTreeNode> selectedList=getSelectedNodes();
		// Collect the histories of all selected nodes
		LinkedList<CMedicalHistory> allHistories=new LinkedList<CMedicalHistory>();		
		for (UpdateHistoryTreeNode node : selectedList) {			
			LinkedList<CMedicalHistory> allHistUnderCategory=node.getCMedicalHistories();			
			allHistories.addAll(allHistUnderCategory);
		}
		// Now list all un approved ones
		for (CMedicalHistory cmh : allHistories) {			
			if (cmh.isApproved()==false) {
				if (unapprovedList.contains(cmh)==false) {
					unapprovedList.add(cmh);
				}
			}
		}
		return unapprovedList;
	}

	
	
}
