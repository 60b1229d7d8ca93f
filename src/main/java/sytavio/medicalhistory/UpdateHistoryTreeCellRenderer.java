package sytavio.medicalhistory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.text.html.HTMLDocument;
import javax.swing.tree.DefaultTreeCellRenderer;

import sytavio.res.ResDR;

import cyrerex.LAFConstants;

import ralradex.tools.RxTimeTools;

import evronia.types.CMedicalHistory;
import evronia.typesg.MedHistAttr;

/**
 * Renderer for Gui of CMH Clients. Gets called everytime a tree element is 
 * (re)generated (drawn), This is a good place to build Tool Tips for the tree
 * nodes.
 */
public class UpdateHistoryTreeCellRenderer extends DefaultTreeCellRenderer
{
  protected static Icon m_RequiresApprovalIcon = ResDR.loadIcon("i_ch_requires_approval.png");
  protected static Icon m_NoApprovalRequiredIcon = ResDR.loadIcon("i_ch_no_approval_required.png");
  protected static Icon m_ApprovedIcon = ResDR.loadIcon("i_ch_approved.png");
  public static Icon m_ExpandedIcon = ResDR.loadIcon("i_ch_expanded.png");
  protected static Icon m_ApprovedExpiresIcon = ResDR.loadIcon("i_ch_approved_expires.png");
  protected static Icon m_ApprovedExpiredIcon = ResDR.loadIcon("i_ch_approved_expired.png");

  public static Icon m_CollapsedIcon = ResDR.loadIcon("i_ch_collapsed.png");
  public static Icon m_CollapsedReqApprIcon = ResDR.loadIcon("i_ch_collapsed_requires_approval.png");
  public static Icon m_CollapsedApprovedIcon = ResDR.loadIcon("i_ch_collapsed_approved.png");

  public static Icon m_ExpandedReqApprIcon = ResDR.loadIcon("i_ch_expanded_requires_approval.png");
  public static Icon m_ExpandedApprovedIcon = ResDR.loadIcon("i_ch_expanded_approved.png");

  public static Icon m_EmptyIcon;
  
  private MedHistManager m_HistoryMgr;
  
  public UpdateHistoryTreeCellRenderer(MedHistManager historyMgr)
  {
      super();
      m_HistoryMgr = historyMgr;
  }

  /**
   * Get the component that renders the cell.
   * 
   * @param tree The JTree that is asking the renderer to draw.
   * @param value The value of the cell to be rendered.
   * @param sel True if the cell is selected.
   * @param expanded True if the node is expanded.
   * @param leaf True if the node is a leaf node.
   * @param row The row index of the node being drawn. Note that row must be the
   *            display row of the node, not the model index.
   * @param hasFocus True if the node has focus.
   * @return A Component that renders the cell.
   */
  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value,
      boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
      String text = "";
      String toolTip = null;
      
      // Set up special icons for everything except Root
      if (value != null && value instanceof UpdateHistoryTreeNode)
      {
	  UpdateHistoryTreeNode node = (UpdateHistoryTreeNode) value;
	  boolean isDateCategory = node.isDateCategory();
	  boolean isPersonCategory = node.isPersonCategory();
	  
	  if (isDateCategory)
	  {
	      int itemCount = node.getLeafCount();
	      text = RxTimeTools.formatDate(node.getDate()) +
	      				" (" + Integer.toString(itemCount) + ")";
	  }
	  else if (isPersonCategory)
	  {
	      int itemCount = node.getLeafCount();
	      text = node.getName() + " (" + Integer.toString(itemCount) + ")";
	  }
	  else
	  {
	      // A leaf may combine several histories; only the first is described, and the total is
	      // added in brackets when there is more than one.
	      LinkedList<CMedicalHistory> allComposedHistories = node.getCMedicalHistories();
	      CMedicalHistory firstMH = null;
	      int histCount = allComposedHistories.size();
	      
	      if (histCount > 0) firstMH = allComposedHistories.getFirst();
	      
	      if (firstMH != null)
	      {
        	  String time = RxTimeTools.formatTime(node.getTime());
        	  text = time + "  " + getDescriptionString(firstMH);
        	  
        	  if (histCount > 1)
        	  {
        	      text += " (" +Integer.toString(histCount) +")";
        	  }
	      }
	      else text = "";
	      
	      toolTip = node.getToolTip(m_HistoryMgr.getDentalNotesMgr());
	  }
	  
	  JPanel rendPanel = new JPanel();
	  rendPanel.setLayout(new BoxLayout(rendPanel, BoxLayout.X_AXIS));
	
	  if (sel)
	  {
	      rendPanel.setBackground(LAFConstants.TAB_BLUE);
	  }
	  else if (isDateCategory)
	  {
	      rendPanel.setBackground(Color.WHITE);
	  }
	  else
	  {
	      rendPanel.setBackground(Color.WHITE);
	  }
	  
	  Icon icon = getIcon(node, expanded);
	  
	  JLabel iconLabel = new JLabel(icon);
	  iconLabel.setOpaque(false); // make background transparent
	    
      JPanel iconPanel = new JPanel();
      iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.Y_AXIS));
	  iconPanel.setOpaque(false);
	  
	  iconPanel.add(Box.createVerticalStrut(2));
	  iconPanel.add(iconLabel);

	  rendPanel.add(iconPanel);

	  // The text is shown as HTML, so markup in item titles or names is rendered, not shown as
	  // plain text.
	  JEditorPane editor = new JEditorPane("text/html", text);
	  editor.setEditable(false);
	  editor.setOpaque(false);
	  
	  // set the font be Label.font
	  Font font = UIManager.getFont("Label.font");
	  // An HTML editor pane does not use the label font by default, so the Label.font family and
	  // size are added as a body rule.
	  String bodyRule = "body { font-family: " + font.getFamily() + "; " +
	            "font-size: " + font.getSize() + "pt; }";
	  ((HTMLDocument)editor.getDocument()).getStyleSheet().addRule(bodyRule);

	  // set the width of the editor to be same as the viewport
	  int level;
		
      if (isDateCategory)
      {
    	  level = 0;
      }
      else
      {
    	  if (isPersonCategory) level = 1;
    	  else level = 2;
      }
	  
	  final int LEVEL_OFFSET = 20;
	  // Each tree level indents by LEVEL_OFFSET. For example, a 400 px tree at level 2 gives 400 -
	  // 40 + 3 - 40 = 323 px.
	  int w = tree.getWidth() - LEVEL_OFFSET*level + 3 - 40;
	  // The height of 9999 is only a placeholder, so getPreferredSize can wrap the text at width w
	  // and return the height it needs.
	  Dimension d = new Dimension(w, 9999);
	  editor.setSize(d);
	  // now get the height right:
	  Dimension p = editor.getPreferredSize();
	  // The width is fixed to w by setting the minimum, preferred and maximum sizes, so the layout
	  // cannot widen the cell past the viewport.
	  d = new Dimension (w, (int)p.getHeight()-1);
	  editor.setMinimumSize(d);
	  editor.setPreferredSize(d);
	  editor.setMaximumSize(d);
	  editor.setSize(d);
	  
	  rendPanel.add(editor);
	  rendPanel.setToolTipText(toolTip);
	  // Set on both the panel and the renderer, so whichever one the tree asks for the tool tip
	  // returns the same text.
	  setToolTipText(toolTip);
	  
	  return rendPanel;
      }
      
      return new JLabel("");
  }

	/**
	 * Builds a short description of the history from its first
	 * non-overstrike attribute, followed by ", ..." if there are more.
	 */
	private String getDescriptionString(CMedicalHistory cmh) 
	{
		String desc = "";
		
		if (cmh.getAttributeCount()>0)
		{
			LinkedList<MedHistAttr> attrs = cmh.getAttributes();
			
			for (MedHistAttr attr : attrs)
			{
    			int categ = MedicalHistoryCategory.getAttributeCategory(attr);
    			
    			// Overstrike attributes are skipped, so they never appear in the description.
    			if (categ == 6)
    			{
        			continue;
    			}
    			
    		    // Stops at the second attribute that produces text. An attribute that sets no
    		    // text, such as an unknown category, lets later ones replace it.
    		    if (desc.length() > 0)
    		    {
    		    	desc += ", ...";
        			return desc;
    		    }
    		    else if (categ == 5)
    		    {	
    				MedicalHistoryItem item = 
    					MedicalHistoryCategory.getMedicalHistoryItem(attr.getAttrGroup());
    				
    				if (item != null)
    				{
    					desc = item.getFullTitle();
    				}
    		    }
    		    else if (categ == 1)
    		    {	
    		    	desc = ResDR.L_CHIEF_CONCERN;
    		    }
    		    else if (categ == 2)
    		    {	
       		    	desc = ResDR.L_VITAL_SIGNS;
    		    }
    		    else if (categ == 4)
    		    {	
    		    	desc = "Doctor Contact";
    		    }
    		    else if (categ == 3)
    		    {	
    		    	desc = "Pregnant Status";
    		    }
			}
		}
		
		return desc;
	}

  private Icon getIcon(UpdateHistoryTreeNode node, boolean expanded)
  {
	  if (node == null)
	  {
		  return null;
	  }
	 
	 Icon icon = null;
	 
	 // Grouping nodes (date and person) use icons that show both expanded state and approval
	 // state; leaves show approval state only.
	 if (node.isPersonCategory() || node.isDateCategory())
	 {
		 boolean containUnapproved = node.containsUnapproved();
		 
		 if (expanded)
		 {
			 if (containUnapproved)
			 {
				icon = m_ExpandedReqApprIcon; 
			 }
			 else
			 {
				icon = m_ExpandedApprovedIcon; 
			 }
		 }
		 else
		 {
			 if (containUnapproved)
			 {
				icon = m_CollapsedReqApprIcon; 
			 }
			 else
			 {
				icon = m_CollapsedApprovedIcon; 
			 }
		 }
	 }
	 else
	 {
		 if (node.containsUnapproved())
		 {
		   icon = m_RequiresApprovalIcon;
		 }
		 else
		 {
		   icon = m_ApprovedIcon;
		 }	
	 }

	 return icon;
  }
}
