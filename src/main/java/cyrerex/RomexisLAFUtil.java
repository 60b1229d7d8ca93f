/*
 * Static helpers that build small fixed-size Swing pieces: a thin two-line separator strip and a
 * blank spacer label.
 */
package cyrerex;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;

public class RomexisLAFUtil 
{
	/**
	 * True only when the component sits directly inside a JToolBar.
	 */
	static boolean isToolBarButton(JComponent c)
	{
		return c.getParent() instanceof JToolBar;
	}
	
	/**
	 * The y argument becomes the strip's height; GridLayout stretches the single label across the
	 * panel's width.
	 */
	public static Container createSeparatorBar(int y)
	{
		JPanel t = new JPanel();
		t.setLayout(new GridLayout());
		JLabel l = new JLabel(" ");
		Dimension d = new Dimension(10, y);
		l.setSize(d);
		l.setMinimumSize(d);
		l.setMaximumSize(d);
		l.setPreferredSize(d);
		// Each matte border draws one 1-pixel top line, so the compound border stacks two lines,
		// the outer one on top.
		CompoundBorder b = BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(224, 224, 244)),
				BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(254, 254, 254)));
		l.setBorder(b);
		
	    l.setBackground(LAFConstants.DIALOG_BOT);
		t.setBackground(LAFConstants.DIALOG_BOT);
		
		t.add(l);
		return t;
	}
	
	/**
	 * Sets size, minimum, maximum and preferred size to x by y, so layouts hold it at exactly that
	 * size.
	 */
	public static JLabel createFiller(int x, int y, Color c)
	{
		JLabel le = new JLabel(" ");
		le.setBackground(c);
		Dimension d = new Dimension(x, y);
        le.setSize(d);
        le.setMinimumSize(d);
        le.setMaximumSize(d);
        le.setPreferredSize(d);
        return le;
	}
	
}
