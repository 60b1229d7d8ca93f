/*
 * Builds a two-row panel for choosing a font and a background and foreground color. The top row
 * shows the current font as read-only text next to a "..." button that opens a font chooser
 * dialog. The bottom row holds clickable BG and FG swatches and a sample label drawn with the
 * current choice. The font and color fields are written by the constructor, the three UI handlers
 * and setFontAndColors. Each handler refreshes the swatch and sample, then notifies every
 * registered listener through updateListeners.
 */
package renvitec.ui;

import com.l2fprod.common.swing.DefaultFontChooserModel;
import com.l2fprod.common.swing.JFontChooser;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.ui.QuickColorChooser;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

public class FontSelectorPane extends JPanel {
	/**
	 * Fixed size returned by all three size getters. Its height is twice the font field's
	 * preferred height plus 2, so a 20-pixel field gives 42.
	 */
	Dimension m_Size;
	JLabel m_Sample;
	Font m_Font;
	Color m_Background;
	Color m_Foreground;
	JPanel bgcolor;
	JPanel fgcolor;
	LinkedList<IFontChangeListener> m_Listeners = new LinkedList<IFontChangeListener>();
	JTextField fontText = new JTextField("Font:Sans Serif Bold Italic 12");
	
	public FontSelectorPane(final Dialog owner, Font def, Color back, Color fore) {
		// Copied so that doubling the height leaves the text field's own preferred size unchanged.
		m_Size = new Dimension(fontText.getPreferredSize());
		m_Size.height *= 2;
		m_Size.height += 2; // Divider
		setBackground(LAFConstants.BACKGROUND);
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		
		JPanel upper = PanelFactory.createEmptyPanel(0);
		JPanel lower = PanelFactory.createEmptyPanel(0);
		upper.setOpaque(false);
		lower.setOpaque(false);

		fontText.setEditable(false);
		upper.add(fontText);
		//  Fontchooser
		upper.add(Box.createHorizontalStrut(4));
		// Null arguments fall back to the look-and-feel font, a black background and a white
		// foreground.
		if (def == null)
			m_Font = RomexisLookAndFeel.getFont();
		else
			m_Font = def;
		if (back == null)
			m_Background = Color.BLACK;
		else
			m_Background = back;
		if (fore == null)
			m_Foreground = Color.WHITE;
		else
			m_Foreground = fore;
		fontText.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") 
				+ (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
		// m_Sample is assigned only at the end of the constructor; this handler and the two mouse
		// handlers read it only when they fire, after construction.
		AbstractAction fontAction = new AbstractAction("...") {
			@Override
			public void actionPerformed(ActionEvent event) {
				JFontChooser jfc = new JFontChooser(new DefaultFontChooserModel());
				jfc.setSelectedFont(m_Font);
				jfc.showFontDialog(FontSelectorPane.this, "Planmeca Romexis");
				// The stored font, text and sample change only when the chooser reports a non-null
				// selection.
				if (jfc.getSelectedFont() != null) {
					m_Font = jfc.getSelectedFont();
					fontText.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") 
							+ (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
					m_Sample.setFont(m_Font);
					updateListeners();
				}
			}
		};
		JButton fontSel = new JButton(fontAction);
		upper.add(fontSel);
		// back color
		add(upper);
		add(Box.createVerticalStrut(2));
		add(lower);
		bgcolor = new JPanel();
		// Swatch height is half of m_Size's height without the 2-pixel divider, minus 2, so a
		// height of 42 gives 18.
		bgcolor.setSize(new Dimension(40, (m_Size.height - 2) / 2 - 2));
		bgcolor.setBackground(m_Background);
    	bgcolor.setBorder( BorderFactory.createLineBorder(Color.WHITE,1) );
    	lower.add(new JLabel("BG "));
    	lower.add(bgcolor);
    	bgcolor.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mousePressed(MouseEvent event) {
    			// The color returned by the chooser replaces the background on both the swatch and
    			// the sample before listeners are told.
    			Color c = new QuickColorChooser(owner, bgcolor, m_Background, true).getColor();
    			m_Background = c;
    			bgcolor.setBackground(c);
    			m_Sample.setBackground(m_Background);
    			updateListeners();
    		}
    	});
    	lower.add(Box.createHorizontalStrut(4));
    	// Fore color
    	fgcolor = new JPanel();
		fgcolor.setSize(new Dimension(40, (m_Size.height - 2) / 2 - 2));
		fgcolor.setBackground(m_Foreground);
		fgcolor.setBorder( BorderFactory.createLineBorder(Color.WHITE,1) );
    	lower.add(new JLabel("FG "));
    	lower.add(fgcolor);
    	fgcolor.addMouseListener(new MouseAdapter() {
    		@Override
    		public void mousePressed(MouseEvent event) {
    			Color c = new QuickColorChooser(owner, fgcolor, m_Foreground, false).getColor();
    			m_Foreground = c;
    			fgcolor.setBackground(c);
    			m_Sample.setForeground(m_Foreground);
    			updateListeners();
    		}
    	});
    	lower.add(Box.createHorizontalStrut(4));
    	// Sample
    	Dimension ssize = new Dimension(90, (m_Size.height - 2) / 2 - 2);
    	m_Sample = new JLabel("Sample");
    	m_Sample.setOpaque(true);
    	m_Sample.setBackground(m_Background);
    	m_Sample.setForeground(m_Foreground);
    	m_Sample.setBorder(BorderFactory.createEtchedBorder());
    	m_Sample.setFont(m_Font);
    	m_Sample.setSize(ssize);
    	m_Sample.setMinimumSize(ssize);
    	m_Sample.setPreferredSize(ssize);
    	m_Sample.setMaximumSize(ssize);
    	lower.add(m_Sample);
	}
	
	/**
	 * Passes the current font and both colors to each listener in registration order.
	 */
	private void updateListeners() {
		for (IFontChangeListener listener : m_Listeners) {
			listener.fontChanged(m_Font, m_Background, m_Foreground);
		}
	}

	/**
	 * Duplicates, judged by equals, are ignored.
	 */
	public void registerChangeListener(IFontChangeListener listener) {
		if (!m_Listeners.contains(listener))
			m_Listeners.add(listener);
	}

	/**
	 * A null font falls back to the look-and-feel font, but null colors are stored as given. No
	 * listener is notified of this change.
	 */
	public void setFontAndColors(Font font, Color background, Color foreground) {
		if (font != null)
			m_Font = font;
		else
			m_Font = RomexisLookAndFeel.getFont();
		fontText.setText(m_Font.getName() + (m_Font.isBold() ? " Bold" : "") 
				+ (m_Font.isItalic() ? " Italic " : " ") + m_Font.getSize());
		m_Background = background;
		m_Foreground = foreground;
		fgcolor.setBackground(foreground);
		m_Sample.setForeground(m_Foreground);
		bgcolor.setBackground(background);
		m_Sample.setBackground(m_Background);
		m_Sample.setFont(m_Font);
	}

	public Font getSelectedFont() {
		return m_Font;
	}
	
    /**
     * Each of the three size getters returns the same Dimension instance, so a caller that mutates
     * it changes the panel's reported size.
     */
    public Dimension getPreferredSize() { return m_Size; }
    
    public Dimension getMinimumSize() { return m_Size; }
    
    public Dimension getMaximumSize() { return m_Size; }

}
