/*
 * Shows one person's photo fitted into a fixed 120x150 frame, with a centred name line under it,
 * in an etched, top-aligned vertical box. The card starts hidden. setPhoto builds the content and
 * shows the card, and clear empties it and hides it again. setText only works once setPhoto has
 * created the name label, so the two-argument setPhoto calls them in that order.
 */
package vallanix.monitoring;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import ralradex.types.RxSettings;

import solmetra.types.CPerson;

@SuppressWarnings("serial")
public class StudentCard extends JPanel 
{
	private JLabel m_nameLabel;
	
	public StudentCard()
	{
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setBorder(BorderFactory.createEtchedBorder());
		setAlignmentY(JComponent.TOP_ALIGNMENT);
		setVisible(false);
	}
	
	/**
	 * Does nothing until setPhoto has created the name label, and ignores null text so the current
	 * name stays.
	 */
	public void setText(String text)
	{
		if(m_nameLabel == null || text == null)
			return;
		
		m_nameLabel.setText(text);
		repaint();
	}
	
	public void setPhoto(BufferedImage bi)
	{
		// Scales the limiting side to fit a 120x150 box and keeps the aspect ratio, e.g. 600x800
		// becomes 112x150 and 800x600 becomes 120x90.
		int oldw = bi.getWidth();
		int oldh = bi.getHeight();
		int neww = 0;
		int newh = 0;
		
		// The long casts keep the cross-multiplied ratio test from overflowing int. True means the
		// image is relatively taller than 120:150, e.g. 600x800 gives 96000 > 90000, so the height
		// is pinned.
		if((long)oldh * 120 > (long)oldw * 150)
		{
			newh = 150;
			double scale = (double)newh / (double)oldh;
			neww = (int)(scale * oldw);
		}
		else
		{
			neww = 120;
			double scale = (double)neww / (double)oldw;
			newh = (int)(scale * oldh);
		}
		
		//resize
		Image photo = bi.getScaledInstance(neww, newh, java.awt.Image.SCALE_SMOOTH);
		
		//create new image
		BufferedImage p = new BufferedImage(120, 150, BufferedImage.TYPE_INT_RGB);
	      Color c = new Color(RxSettings.getGN(201, 0));
	      Graphics2D g = p.createGraphics();
	      g.setColor(c);
	      g.fillRect(0, 0, p.getWidth(), p.getHeight());
	      
	      //add scaled to new image centered
	    p.getGraphics().drawImage(photo, (120-neww)/2, (150 - newh)/2, null);
	    		
		m_nameLabel = new JLabel(" "); //add empty string to make sure that font is correct
		Dimension d = new Dimension(120, m_nameLabel.getPreferredSize().height);
		m_nameLabel.setSize(d);
		m_nameLabel.setPreferredSize(d);
		m_nameLabel.setMinimumSize(d);
		m_nameLabel.setMaximumSize(d);
		m_nameLabel.setHorizontalAlignment(JLabel.CENTER);
				
		// Replacing all children keeps repeated calls from stacking images. The name label is
		// built anew each time, so any text set earlier is lost.
		removeAll();
		JLabel imageLabel = new JLabel(new ImageIcon(p));
		add(imageLabel);
		add(PanelFactory.createFillerY());
		add(m_nameLabel);
		revalidate();
		if(!isVisible())
			setVisible(true);
		repaint();
	}
	
	
	public void setPhoto(CPerson person, BufferedImage bi)
	{
		setPhoto(bi);
		String name = person.getName(RxSettings.getGN(51, 0));
		setText(name);
	}
	
	public void clear()
	{
		removeAll();
		revalidate();
		setVisible(false);
	}
}
