/*
 * Paints radio buttons by hand. It picks one of seven images from the selected, enabled, pressed
 * and rollover states, draws that image at x 2, and draws the text at x 19 on a baseline centred
 * in the button. m_String, m_FontMetrics and m_BaseLine are static, so every instance shares them
 * and they hold the values from the most recent paint.
 */
package cyrerex;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

import cyrerex.icons.Icons;

public class RomexisRadioButtonUI extends BasicRadioButtonUI {

    private static String m_String;
	
    private static Image m_PressedIcon = ImageFactory.loadImage(Icons.class, "i_radio_pressed.png");
    private static Image m_SelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected.png");
    private static Image m_UnSelectedIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected.png");
    private static Image m_SelectedRIcon = ImageFactory.loadImage(Icons.class, "i_radio_rollover_selected.png");
    private static Image m_UnSelectedRIcon = ImageFactory.loadImage(Icons.class, "i_radio_rollover_unselected.png");
    
    private static Image m_SelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_selected_disabled.gif");
    private static Image m_UnSelectedDIcon = ImageFactory.loadImage(Icons.class, "i_radio_unselected_disabled.gif");
    
    private static FontMetrics m_FontMetrics;
    private static int m_BaseLine;
    
    public static ComponentUI createUI(JComponent c) {
        return new RomexisRadioButtonUI();
    }
    
    public void installDefaults(AbstractButton button) {
        super.installDefaults(button);
        // Rollover must be on for the model to report isRollover, which the rollover images depend
        // on.
        button.setRolloverEnabled(true);
        RomexisLookAndFeel.setFont(button);
    }

    /* (non-Javadoc)
     * @see javax.swing.plaf.basic.BasicRadioButtonUI#paint(java.awt.Graphics, javax.swing.JComponent)
     */
    public void paint(Graphics g, JComponent c) {
    	// Components that are not JRadioButton are left unpainted.
    	if (!(c instanceof JRadioButton))
    		return;
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RomexisLookAndFeel.getTextAntialias());
        JRadioButton r = (JRadioButton) c;
        m_String = r.getText();
        
        if (r.isOpaque())
        {
            g.setColor(r.getBackground());
            g.fillRect(0,0, r.getWidth(),r.getHeight());
	   }
        Image m_Icon = null;
        // For a selected button, pressed has no image of its own. For an unselected button,
        // pressed is checked before rollover. Disabled buttons ignore both.
        if (r.isSelected())
        	if (r.isEnabled())
        		if (r.getModel().isRollover())
	        		m_Icon = m_SelectedRIcon;
        		else
	        		m_Icon = m_SelectedIcon;
		     else 
	        	m_Icon = m_SelectedDIcon;
        else
        	if (r.isEnabled())
        		if (r.getModel().isPressed())
	        		m_Icon = m_PressedIcon;
        		else if (r.getModel().isRollover())
	        		m_Icon = m_UnSelectedRIcon;
        		else
	        		m_Icon = m_UnSelectedIcon;
         else 
        	m_Icon = m_UnSelectedDIcon;
        
        // Centres the image vertically: a height of 20 with a 13-pixel image gives y 3.
        g.drawImage(m_Icon, 2, 0 + (r.getHeight() - m_Icon.getHeight(null)) / 2, null);
        
        if (m_FontMetrics != g.getFontMetrics())
        {
            FontMetrics m_FontMetrics = g.getFontMetrics();
            // The baseline is the ascent plus half the space left over, minus one. With an ascent
            // of 12 and a height of 20 that gives 12 + 4 - 1 = 15.
            m_BaseLine = m_FontMetrics.getAscent()+(r.getHeight()-
            				m_FontMetrics.getAscent())/2 - 1;
	   }
	    
        if (m_String != null) {
        	
        	if (r.isEnabled())
        		g.setColor(r.getForeground());
    	    else
    	        g.setColor(new Color(171,171,159));
    	    
            // The text starts at a fixed x 19, to the right of the image drawn at x 2.
            g.drawString(m_String, 19, m_BaseLine);
        }
    }
}
