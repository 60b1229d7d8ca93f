/*
 * Models a column node in the menu editor tree. It accepts only buttons, separators and popups as
 * children. When the menu is built, it stacks its visible children in a vertical box, wraps that
 * box in a horizontal box with 2-pixel struts on each side, and adds the wrapper to the parent
 * component.
 */
package sytavio.menueditor;

import java.awt.Image;

import javax.swing.Box;
import javax.swing.JComponent;

import sytavio.auxs.AuxStuff;
import sytavio.res.ResDR;
import sytavio.ui.DentalRecord;

public class ColumnDesc extends Descriptor {

	private static final long serialVersionUID = 2L;
	private static final String XML_NAME = "column";
	private static Image m_Icon = ResDR.loadIcon("i_me_column.gif").getImage();

	public ColumnDesc() {

	}

	@Override
	public Image getNodeIcon() {
		return m_Icon;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canInsert(Object t) {
		// Callers may pass either a Class or a node instance; an instance is reduced to its class
		// so both forms compare alike. Because equals is exact, a ButtonDesc object and
		// ButtonDesc.class both pass, but a subclass of ButtonDesc does not.
		if (!(t instanceof Class))
			t = t.getClass();

		return t.equals(ButtonDesc.class) || t.equals(SeparatorDesc.class)
				|| t.equals(PopupDesc.class);
	}

	@Override
	public void createComponent(DentalRecord dr, Descriptor fatherDescriptor,
			JComponent fatherComponent,boolean inPlanTab,boolean highLevel,boolean inProgress,boolean inScheduling) {
		JComponent t = 	AuxStuff.createVerticalBox();
		JComponent c = 	AuxStuff.createHorizontalBox();

		c.add(Box.createHorizontalStrut(2));
		c.add(t);
		c.add(Box.createHorizontalStrut(2));

		// Children go into the inner vertical box so they stack top to bottom between the struts;
		// createChildren decides which of them are built.
		createChildren(dr, this, t,inPlanTab,highLevel,inProgress,inScheduling);

		fatherComponent.add(c);
	}

	public ColumnDesc(String name, DragableNode... children) {
		super(name, children);
	}

	public ColumnDesc(DragableNode root) {
		super("New Column");
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent) {
		return null;
	}

}
