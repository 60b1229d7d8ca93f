/*
 * A Swing tree node for an update-history tree, in one of three kinds: a date category, a person
 * category, or a leaf that wraps one CMedicalHistory. A leaf can carry a chain of further nodes
 * added through compose, and time, approval, tooltip and history collection fold over that chain.
 * Category nodes answer the history, approval and container queries by recursing depth-first into
 * their children in child order. A person node reads its date from its parent node.
 */
package sytavio.medicalhistory;

import java.util.LinkedList;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import sytavio.notes.DentalNotesMgr;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

public class UpdateHistoryTreeNode extends DefaultMutableTreeNode {

	/**
	 * Set only by the constructors; a node with neither flag is a history leaf, and isCategory
	 * tests exactly these two.
	 */
	private boolean m_isDateCategory=false;
	private boolean m_isPersonCategory=false;
	
	/**
	 * Only meaningful for a date category; the other kinds work out their date in getDate.
	 */
	private int m_date=0;
	/**
	 * Set only on leaf nodes; category nodes keep null and gather histories from their children
	 * instead.
	 */
	private CMedicalHistory m_medHist=null;
	
	// chain of further nodes of the same condition that are shown as part
	// of this node
	private UpdateHistoryTreeNode m_composedInstance=null;
		
	/**
	 * Filled only by the person constructor; every other node keeps 0 and the empty name.
	 */
	private int m_personId=0;
	private String m_name="";
	
	public UpdateHistoryTreeNode(int date) {
		m_isDateCategory=true;
		m_date=date;
	}
	
	public UpdateHistoryTreeNode(CMedicalHistory mh) {
		m_medHist=mh;
	}
	
	public UpdateHistoryTreeNode(int personId,String strName) {
		m_isPersonCategory=true;
		m_name=strName;
		m_personId=personId;
	}
	
	/**
	 * Walks the chain recursively and links the new node to its last element, so A.compose(B) then
	 * A.compose(C) gives A->B->C.
	 */
	public void compose(UpdateHistoryTreeNode nodeOfSameCondition) {
		if (m_composedInstance==null) {
			m_composedInstance=nodeOfSameCondition;
		}
		else {
			m_composedInstance.compose(nodeOfSameCondition);
		}
	}
	
	public boolean isDateCategory() {
		return m_isDateCategory;
	}
	
	public boolean isPersonCategory() {
		return m_isPersonCategory;
	}
	
	/**
	 * A person node takes its date from its parent if that is an UpdateHistoryTreeNode, otherwise
	 * 0; a leaf uses only its own history's updated date, not the chain's.
	 */
	public int getDate() {
		int date=0;
		if (isDateCategory()) {
			date=m_date;
		}
		else if (isPersonCategory()) {
			TreeNode parent=getParent();
			if (parent!=null && parent instanceof UpdateHistoryTreeNode) {
				date=((UpdateHistoryTreeNode)parent).getDate();
			}
		}
		else if (m_medHist!=null) {
			date=m_medHist.getUpdatedDate();
		}
		return date;
	}
	
	/**
	 * Returns the largest updated time over this node and its whole chain, e.g.
	 * A(900)->B(1130)->C(1000) gives 1130; dates are not compared, and a category node yields 0.
	 */
	public int getTime() {
		int time=0;
		if (m_medHist!=null) {
			time=m_medHist.getUpdatedTime();
		}
		int compTime=0;
		if (m_composedInstance!=null) {
			compTime=m_composedInstance.getTime();
		}
		if (compTime>time) {
			return compTime;
		}
		else {
			return time;
		}
	}
	
	public String getName() {
		return m_name;
	}
	
	
	public int getPersonId() {
		return m_personId;
	}
	
	/**
	 * Null for category nodes and for leaves where neither the history nor the chain has an
	 * approval; otherwise an HTML table with the approval's date, time and the name looked up from
	 * its int value.
	 */
	public String getToolTip(DentalNotesMgr mgr) {
		String tip=null;
		if (!isCategory()) {
			// Display Last Approval
			MedHistAttr approval=getLastApproval();
			if (approval!=null) {
				
				String name=DentalNotesMgr.getName(approval.getIntValue());
				if (name==null) name="";
				String date=RxTimeTools.formatDate(approval.getAttrReference());
				String time=RxTimeTools.formatTime(approval.getAttrGroup());
				tip="<html><body><table><tr><th><div style=\"text-align:left\">Last Approval</div><td>"+
						date+"<td>"+
						time+"<td>"+
						name+"</tr></table></html>";
			}
						
			
		}
		return tip;
	}
	
	/**
	 * Picks the newest approval over this node and its chain, comparing the reference as the date
	 * and the group as the time to break ties: (date 5, time 10) against (5, 12) picks the second.
	 * An exact tie returns the chain's attribute, and null means no approval anywhere.
	 */
	private MedHistAttr getLastApproval() {		
		MedHistAttr curAttr=null;
		if (m_medHist!=null) {
			// attribute type 14 holds the approval
			curAttr=m_medHist.getAttrOfType(14);
		}
		MedHistAttr compAttr=null;
		if (m_composedInstance!=null) {
			compAttr=m_composedInstance.getLastApproval();			
		}
		MedHistAttr latest=null;
		
		if (curAttr==null && compAttr!=null) {
			latest=compAttr;
		}
		
		else if (curAttr!=null && compAttr==null) {
			latest=curAttr;
		}
			
		else if (curAttr!=null && compAttr!=null) {
			int curDate=curAttr.getAttrReference();
			int curTime=curAttr.getAttrGroup();
			int compDate=compAttr.getAttrReference();
			int compTime=compAttr.getAttrGroup();
			
			if (curDate>compDate ||
				(curDate==compDate && curTime>compTime)) {
				latest=curAttr;
			}
			else {
				latest=compAttr;
			}
		}
		return latest;
		
	}
	
	/**
	 * Categories concatenate their children's lists in child order, recursing through nested
	 * categories; a leaf gives its own history followed by its chain's, so the result for a date
	 * node lists every history beneath it.
	 */
	public LinkedList<CMedicalHistory> getCMedicalHistories() {
		LinkedList<CMedicalHistory> allHist=new LinkedList<CMedicalHistory>();		
		if (isCategory()) {
			int count=getChildCount();
			for(int i=0;i<count;i++) {
				TreeNode child=getChildAt(i);
				if (child instanceof UpdateHistoryTreeNode) {
					LinkedList<CMedicalHistory> childsHist=
							((UpdateHistoryTreeNode)child).getCMedicalHistories();
					allHist.addAll(childsHist);
				}
			}
		}
		else if (m_medHist!=null) {
			allHist.add(m_medHist);
			if (m_composedInstance!=null) {				
				allHist.addAll(m_composedInstance.getCMedicalHistories());
			}
		}
			
		return allHist;
	}
	
	public boolean isCategory() {		
		if (isPersonCategory() || isDateCategory()) {
			return true;
		}
		else return false;
	}
	
	/**
	 * For a leaf, true if its history or any history in its chain is unapproved; for a category,
	 * the scan stops at the first child reporting true, and an exception is logged and leaves the
	 * result false.
	 */
	public boolean containsUnapproved() {
		boolean unapproved=false;
		if (!isCategory()) {
			if (m_medHist.isApproved()==true) {				
				if (m_composedInstance!=null) {
					unapproved=m_composedInstance.containsUnapproved();
				}
				
			}
			else {
				unapproved=true;				
			}
			return unapproved;
		}
		else {
			try {
				int count=getChildCount();
				for(int i=0;i<count;i++) {
					TreeNode child=getChildAt(i);
					if (child instanceof UpdateHistoryTreeNode) {
						UpdateHistoryTreeNode childsContainer=(UpdateHistoryTreeNode)child;
						unapproved=childsContainer.containsUnapproved();
						if (unapproved) {
							return unapproved;
						}
					}
				}
			}
			catch(Exception e) {
				RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: "+
									"containsUnapproved: ", e);
			}
		}
		return unapproved;
	}
	
	/**
	 * Depth-first search returning the first leaf, in child order, whose own history holds
	 * attributes for the condition code; histories in a leaf's chain are not checked, and a
	 * failure during the scan is logged and yields null.
	 */
	public UpdateHistoryTreeNode getContainerNodeForCondition(int conditionCode) {
		UpdateHistoryTreeNode container=null;
		if (!isCategory()) {			
			if (m_medHist.containAttributesForCondition(conditionCode)) {
				container=this;
			}
			else {
				container=null;
			}
		}
		else {
			try {
				int count=getChildCount();
				for(int i=0;i<count;i++) {					
					TreeNode child=getChildAt(i);
					if (child instanceof UpdateHistoryTreeNode) {						
						UpdateHistoryTreeNode childNode=(UpdateHistoryTreeNode)child;
						container=childNode.getContainerNodeForCondition(conditionCode);						
						if (container!=null) {							
							return container;
						}
					}
				}
			}
			catch(Exception e) {
				RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: "+
									"getContainerNodeForCondition: ", e);
			}
		}
		return container;		
		
	}
	
	/**
	 * Same search as getContainerNodeForCondition, but a leaf matches when the category is among
	 * those MedHistTools reports for its history.
	 */
	public UpdateHistoryTreeNode getContainerNodeForCategory(int category) {
		UpdateHistoryTreeNode container=null;
		if (!isCategory()) {
			LinkedList<Integer> containsThese=MedHistTools.getAllContainedAttrCategories(m_medHist);
			if (containsThese.contains(category)) {
				container=this;
			}
			else {
				container=null;
			}			
		}
		else {
			try {
				int count=getChildCount();
				for(int i=0;i<count;i++) {
					TreeNode child=getChildAt(i);
					if (child instanceof UpdateHistoryTreeNode) {						
						UpdateHistoryTreeNode childNode=(UpdateHistoryTreeNode)child;
						container=childNode.getContainerNodeForCategory(category);						
						if (container!=null) {
							return container;
						}
					}
				}
			}
			catch(Exception e) {
				RxLogWriter.writeLogMsg("UpdateHistoryTreeNode: "+
									"getContainerNodeForCategory: ", e);
			}
		}
		return container;		
		
	}
}
