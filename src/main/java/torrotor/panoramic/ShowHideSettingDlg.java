/*
 * Non-modal dialog of checkboxes that switches what a 3D view shows: rulers, value labels, the
 * axial, sagittal and coronal cursor lines and their secondary slices, nerves, implants, and
 * rotation around the cross. Each checkbox listener passes its new state straight to the
 * ActionController and records it as one bit of m_Values. getValues hands those bits back, and
 * setValues reads them to restore the checkboxes. createGUI must run, through the constructor flag
 * or a direct call, before setValues or setRotationAroundCross, because both use the checkboxes it
 * builds. Closing unselects the toggle button that opened the dialog and tells the controller that
 * local settings changed.
 */
package torrotor.panoramic;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ShowHideSettingDlg extends RxDialog
{
	/**
	 * Receives every checkbox change; it is assigned before createGUI, so the listeners always
	 * find it set.
	 */
	protected ActionController m_Controller;
	
	protected JCheckBox m_RulerCB;
	protected JCheckBox m_RulerInMMCB;
	protected JCheckBox m_NumberCB;
	protected JCheckBox m_AxialLineCB;
	protected JCheckBox m_AxialAllLinesCB;
	protected JCheckBox m_SagittalLineCB;
	protected JCheckBox m_SagittalAllLinesCB;
	protected JCheckBox m_CoronalLineCB;
	protected JCheckBox m_CoronalAllLinesCB;
	protected JCheckBox m_NervesCB;
	protected JCheckBox m_ImplantsCB;
	protected JCheckBox m_RotateAroundCrossCB;
	
	/**
	 * Bit set of display flags: 1 rulers, 2 values, 4 axial line, 8 secondary axial lines, 16
	 * sagittal line, 32 secondary sagittal lines, 64 coronal line, 128 secondary coronal lines;
	 * 256 and 512 are set when nerves and implants are hidden. Rotation around the cross is not
	 * kept here.
	 */
	protected int m_Values;
	
	/**
	 * Toggle button that opened the dialog; it is unselected when the dialog closes.
	 */
	protected JToggleButton m_Source;
	
	/**
	 * The values are stored after the GUI is built and are not applied to the checkboxes here, so
	 * every box starts checked until setValues is called. The source must be a JToggleButton, or
	 * the cast throws ClassCastException.
	 */
	public ShowHideSettingDlg(Frame frameParent, ActionController controller,
			int values, boolean createGUI, Component source)
	{
		super(frameParent, ResImg3D.L_SHOW_SETTINGS, false, true);
	
		m_Controller = controller;
		
		if (createGUI)
			createGUI();
		
		m_Values = values;
		
		m_Source = (JToggleButton)source;
	}
	
	protected int getHelpCode()
	{
		return 0;
	}
	
	public void createGUI()
	{
		Container contentPane = getContentPane();		
		
        JPanel clearPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                
        clearPanel.add(createSingleEditPanel());
        contentPane.add(clearPanel);
        		
		addOkCancelPanel();
		
		// The first pack gives the content pane a real size and makes the window displayable, so
		// getWidth and getGraphics below have something to measure.
		pack();
		
		// Make the dialog wide enough for its title
		String title = getTitle();
		
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		
		// A 28-pixel margin is added to the title's measured width; for example, a 180-pixel title
		// needs 208, so a 150-pixel content pane is widened to 208 while keeping its minimum
		// height.
		int w = (int)r2d.getWidth() + 28;
		int width = contentPane.getWidth();		
		if (w > width)
		{
			// Resizing is allowed only while the pane's sizes are forced, then locked again.
			setResizable(true);					
			Dimension d = contentPane.getMinimumSize();			
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			setResizable(false);
		}
		
		// With OK hidden and Cancel relabelled as Close, onCancel is the only way out, so every
		// change takes effect at once through the listeners.
		m_ButtonOK.setVisible(false);
		m_ButtonCancel.setText(ResImg.L_CLOSE);

		// The second pack applies the widened preferred size to the window.
		pack();
	}
	
	protected JPanel createSingleEditPanel()
	{
        JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        m_RulerCB = new JCheckBox(ResImg3D.L_RULERS);
        // Each box is selected before its listener is added, so building the panel fires no events
        // and leaves the controller and m_Values untouched.
        m_RulerCB.setSelected(true);
        m_RulerCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowHideRulers(e);
			}
        });
        panel.add(m_RulerCB);
        
        m_NumberCB = new JCheckBox(ResImg3D.L_VALUES);
        m_NumberCB.setSelected(true);
        m_NumberCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowHideNumbers(e);
			}
        });
        panel.add(m_NumberCB);
        
        m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE);
        m_AxialLineCB.setSelected(true);
        m_AxialLineCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowAxial(e);
			}
        });
        panel.add(m_AxialLineCB);
        
        m_AxialAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_AXIAL_LINES);
        m_AxialAllLinesCB.setSelected(true);
        m_AxialAllLinesCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowAllAxial(e);
			}
        });
        panel.add(m_AxialAllLinesCB);
        
        m_SagittalLineCB = new JCheckBox(ResImg3D.L_SAGITTAL_LINE);
        m_SagittalLineCB.setSelected(true);
        m_SagittalLineCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowSagittal(e);
			}
        });
        panel.add(m_SagittalLineCB);
        
        m_SagittalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_SAGITTAL_LINES);
        m_SagittalAllLinesCB.setSelected(true);
        m_SagittalAllLinesCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowAllSagittal(e);
			}
        });
        panel.add(m_SagittalAllLinesCB);
        
        m_CoronalLineCB = new JCheckBox(ResImg3D.L_CORONAL);
        m_CoronalLineCB.setSelected(true);
        m_CoronalLineCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowCoronal(e);
			}
        });
        panel.add(m_CoronalLineCB);
        
        m_CoronalAllLinesCB = new JCheckBox(ResImg3D.L_SECONDARY_CORONAL_LINES);
        m_CoronalAllLinesCB.setSelected(true);
        m_CoronalAllLinesCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowAllCoronal(e);
			}
        });
        panel.add(m_CoronalAllLinesCB);
        
        m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
        m_NervesCB.setSelected(true);
        m_NervesCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowNerves(e);
			}
        });
        panel.add(m_NervesCB);
        
        m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS);
        m_ImplantsCB.setSelected(true);
        m_ImplantsCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onShowImplants(e);
			}
        });
        panel.add(m_ImplantsCB);
        
        m_RotateAroundCrossCB = new JCheckBox(ResImg3D.L_ROTATE_AROUND_CROSS);
        m_RotateAroundCrossCB.setSelected(true);
        m_RotateAroundCrossCB.addItemListener(new ItemListener()
        {
			public void itemStateChanged(ItemEvent e)
			{
				onRotateAroundCross(e);
			}
        });
        panel.add(m_RotateAroundCrossCB);
        
        return panel;
	}
	
	protected void onShowHideNumbers(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showNumbers(cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 2;
		}
		else
		{
			// 65533 is 65535 minus 2: it clears bit 2 and keeps the other bits of the low 16, so 7
			// becomes 5; bits above the low 16 are cleared too.
			m_Values &= 65533;
		}
	}
	
	protected void onShowHideRulers(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showScale(cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 1;
		}
		else
		{
			m_Values &= 65534;
		}
	}
	
	protected void onShowAxial(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		// Z is used for axial, X for sagittal and Y for coronal, in both showCursor and
		// showAllSlices.
		m_Controller.showCursor("Z", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 4;
		}
		else
		{
			m_Values &= 65531;
		}
	}
	
	protected void onShowAllAxial(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("Z", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 8;
		}
		else
		{
			m_Values &= 65527;
		}
	}
	
	protected void onShowSagittal(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("X", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 16;
		}
		else
		{
			m_Values &= 65519;
		}
	}
	
	protected void onShowAllSagittal(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("X", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 32;
		}
		else
		{
			m_Values &= 65503;
		}
	}
	
	protected void onShowCoronal(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showCursor("Y", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 64;
		}
		else
		{
			m_Values &= 65471;
		}
	}
	
	protected void onShowAllCoronal(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showAllSlices("Y", cb.isSelected());
		if (cb.isSelected())
		{
			m_Values |= 128;
		}
		else
		{
			m_Values &= 65407;
		}
	}
	
	protected void onShowNerves(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showNerves(cb.isSelected());
		// The nerves bit is set when the nerves are hidden
		if (cb.isSelected())
		{
			// 1048319 is 1048575 minus 256: it clears the hidden-nerves bit and keeps the other
			// bits of the low 20, so showing nerves turns 773 into 517.
			m_Values &= 1048319;
		}
		else
		{
			m_Values |= 256;
		}
	}
	
	protected void onShowImplants(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		m_Controller.showImplants(cb.isSelected());
		// The implants bit is set when the implants are hidden
		if (cb.isSelected())
		{
			m_Values &= 1048063;
		}
		else
		{
			// Hiding implants sets 512; for example, 5 becomes 517.
			m_Values |= 512;
		}
	}
	
	protected void onRotateAroundCross(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		// Goes straight to the controller; this state lives outside m_Values and is restored
		// through setRotationAroundCross.
		m_Controller.rotateAroundCross(cb.isSelected());
	}

	public void setValues()
	{
		// setSelected fires a box's listener only when its state changes; the listener then calls
		// the controller and writes back the same bit it was set from.
		boolean s = (m_Values & 1) == 1;
		m_RulerCB.setSelected(s);
	
		s = (m_Values & 2) == 2;
		m_NumberCB.setSelected(s);
																
		s = (m_Values & 4) == 4;
		m_AxialLineCB.setSelected(s);
		
		s = (m_Values & 8) == 8;
		m_AxialAllLinesCB.setSelected(s);
	
		s = (m_Values & 16) == 16;
		m_SagittalLineCB.setSelected(s);
		
		s = (m_Values & 32) == 32;
		m_SagittalAllLinesCB.setSelected(s);
	
		s = (m_Values & 64) == 64;
		m_CoronalLineCB.setSelected(s);
		
		s = (m_Values & 128) == 128;
		m_CoronalAllLinesCB.setSelected(s);
		
		// Nerves and implants are inverted: the box is checked when the bit is clear, so 773
		// (512+256+4+1) leaves both unchecked while rulers and the axial line are checked.
		s = (m_Values & 256) != 256;
		m_NervesCB.setSelected(s);
		
		s = (m_Values & 512) != 512;
		m_ImplantsCB.setSelected(s);
	}
	
	public void setRotationAroundCross(boolean on)
	{
		m_RotateAroundCrossCB.setSelected(on);
	}
	
	/**
	 * Returns the bits as passed to the constructor, updated by every listener call since.
	 */
	public int getValues()
	{
		return m_Values;
	}
	
	/**
	 * Empty because the OK button is hidden in createGUI.
	 */
	protected void onOK()
	{
	}
	
	protected void onCancel()
	{
		// Unselects the opening toggle button, notifies the controller, then disposes the dialog.
		m_Source.setSelected(false);
		m_Controller.localSettingsChange();
		dispose();
	}
}
