package belsatec.ui;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * One button of a RomexisToolBar sub toolbar with its title label below it: component 0 is the
 * button, component 1 the label.
 */
public class TextButtonPanel extends JPanel
{
	/** the button shown in this panel */
	public AbstractButton m_FakeButton;
	/** the button keeps its own icons (single-row toolbars without labels) */
	public boolean m_UseOrigIcons;

	public TextButtonPanel(AbstractButton button, JPanel parent)
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		m_FakeButton = button;
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(button);

		// the title falls back to the tool tip, as in the toolbar customisation menu
		String title = (String)button.getClientProperty("Romexis.ButtonTitle");
		if (title == null)
			title = button.getToolTipText();
		JLabel label = new JLabel(title != null ? title : "", SwingConstants.CENTER);
		label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() * 0.85f));
		label.setForeground(parent.getForeground());
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		add(label);
	}
}
