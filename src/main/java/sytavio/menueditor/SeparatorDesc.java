/*
 * Separator entry in the editor. It shows a shared icon in the tree, and when the UI is built it
 * adds a resized label carrying its name to the parent component. Deletion is never refused.
 */
package sytavio.menueditor;

import java.awt.Image;

import javax.swing.JComponent;
import javax.swing.JLabel;

import sytavio.res.ResDR;
import sytavio.ui.ButtonFactory;
import sytavio.ui.DentalRecord;

public class SeparatorDesc extends Descriptor {
    static final long serialVersionUID = 2L;

    private static final String XML_NAME = "separator";
    /**
     * Loaded once when the class is initialized and shared by every separator.
     */
    private static Image m_Icon = ResDR.loadIcon("i_me_separator.gif").getImage();

    @Override
	public Image getNodeIcon() { return m_Icon; }

    @Override
    public void createComponent(DentalRecord dr, Descriptor fatherDescriptor, JComponent fatherComponent, boolean inPlanTab, boolean highLevel, boolean inProgress, boolean inScheduling) {  
    	// The label shows the inherited name; the plan, level, progress and scheduling flags do
    	// not affect the result.
    	JLabel l = new JLabel(m_Name);
    	ButtonFactory.resizeComponent(l);
    	fatherComponent.add(l); 
	}


	public SeparatorDesc() { } // used only for reading

    /**
     * The root argument is not used; an empty string goes to the Descriptor constructor.
     */
    public SeparatorDesc(DragableNode root) {
        super("");
    }

    public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
        // Null means there is no objection, so a separator can always be deleted.
        return null;
    }
}
