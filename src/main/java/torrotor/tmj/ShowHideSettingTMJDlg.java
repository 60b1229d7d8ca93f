/*
 * Shows a dialog of checkboxes that switch overlays of a view on and off, applying each change as
 * soon as it is made. Each checkbox listener sends the new state to the shared TMJActionController
 * and copies it into one bit of the inherited m_Values mask. setValues reads that mask back to set
 * the boxes. The constructor builds the GUI itself instead of letting the superclass do it. The
 * single Close button tells the controller the local settings changed, unselects the source
 * component and disposes the dialog.
 */
package torrotor.tmj;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import torrotor.panoramic.ShowHideSettingDlg;
import torrotor.res.ResImg3D;

public class ShowHideSettingTMJDlg extends ShowHideSettingDlg
{
	/**
	 * Kept with its TMJ type so the handlers can call controller methods specific to it; the same
	 * object is also passed to the superclass.
	 */
	protected TMJActionController m_Controller;
	
	/**
	 * Boxes added by this class; the rulers, millimetre, numbers, axial, nerves and implants boxes
	 * are inherited fields.
	 */
	protected JCheckBox m_PALineCB,
						m_AllPALinesCB,
						m_CrossLineCB,
						m_AllCrossLineCB,
						m_SectionLabelCB;
	
	public ShowHideSettingTMJDlg(	Frame frameParent,
									TMJActionController controller,
									int values,
									boolean createGUI,
									Component source)
	{
		// Passing false keeps the superclass from building its GUI, so createGUI runs here once,
		// after m_Controller is set for the listeners to use.
		super(frameParent, controller, values, false, source);
		
		m_Controller = controller;
		
		if (createGUI)
			createGUI();
		
		// createGUI never reads the mask, so the boxes show their built-in defaults until
		// setValues is called with this value in place.
		m_Values = values;   
	} 
	
	@Override
	protected int getHelpCode()
	{
		return 0;
	}
		
	@Override
	public void createGUI() 
	{
		Container contentPane = getContentPane();                        

		JPanel clearPanel = PanelFactory.createEmptyPanel(1);
		clearPanel.add(createSingleEditPanel());
		contentPane.add(clearPanel);
		     
		// The first pack gives the content pane its real width, which the title width is compared
		// with below.
		addOkCancelPanel();
		pack();
		
		String title = getTitle();

		// Widen the dialog so that the whole title fits
		Graphics g = contentPane.getGraphics();                        
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g); 
		int w = (int)r2d.getWidth();

		// A 28-pixel margin: a title 300 pixels wide gives w = 328, so a pane 250 wide is widened
		// to 328, while one 400 wide is left alone.
		w += 28;
		
		int width = contentPane.getWidth();
		 
		if (w > width)
		{
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			// Minimum, maximum and preferred sizes all get the same width so the later pack keeps
			// it; the height stays at the minimum.
			contentPane.setMinimumSize(new Dimension(w, d.height));   
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			
			setResizable(false);
		}
          
		// Every box applies its change to the controller at once, so nothing is left to cancel and
		// a single Close button remains.
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);     
			
		// The second pack fits the dialog to the widened pane and the changed buttons.
		pack();
	}    
              
	@Override
	protected JPanel createSingleEditPanel() 
	{   
		JPanel panel = PanelFactory.createEmptyPanel(1); 
			
		// Each box is set to its default before its listener is attached, so these defaults call
		// no handler and leave both m_Values and the controller untouched.
		m_RulerCB = new JCheckBox(ResImg3D.L_RULERS); 
		m_RulerCB.setSelected(true);
		
		m_RulerCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowHideRulers(e);                  
			}								 
		});   
		   
		panel.add(m_RulerCB);
		
		m_RulerInMMCB = new JCheckBox(ResImg3D.L_RULER_IN_MILLIMETERS); 
		m_RulerInMMCB.setSelected(false);
		
		m_RulerInMMCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowRulersInMilli(e);                  
			}								 
		});   
		   
		panel.add(m_RulerInMMCB);

		m_NumberCB = new JCheckBox(ResImg3D.L_VALUES); 
		m_NumberCB.setSelected(true);
		
		m_NumberCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowHideNumbers(e);                  
			}								 
		});   
		   
		panel.add(m_NumberCB);
		
		m_AxialLineCB = new JCheckBox(ResImg3D.L_AXIAL_LINE); 
		m_AxialLineCB.setSelected(true);
		
		m_AxialLineCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowAxial(e);                  
			}								 
		});   
		   
		panel.add(m_AxialLineCB);

		m_PALineCB = new JCheckBox(ResImg3D.L_PA_LINES); 
		m_PALineCB.setSelected(true);
		
		m_PALineCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowPA(e);
			}								 
		});   
		   
		panel.add(m_PALineCB);

		m_AllPALinesCB = new JCheckBox(ResImg3D.L_SECONDARY_PA_LINES); 
		m_AllPALinesCB.setSelected(true);
		
		m_AllPALinesCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowAllPA(e);                  
			}								 
		});   
		   
		panel.add(m_AllPALinesCB);		
		
		m_CrossLineCB = new JCheckBox(ResImg3D.L_CROSS_SECTION_LINES); 
		m_CrossLineCB.setSelected(true);
		
		m_CrossLineCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowCross(e);
			}								 
		});   
		   
		panel.add(m_CrossLineCB);

		m_AllCrossLineCB = new JCheckBox(ResImg3D.L_SECONDARY_CROSS_SECTION_LINES); 
		m_AllCrossLineCB.setSelected(true);
		
		m_AllCrossLineCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowAllCross(e);                  
			}								 
		});   
		   
		panel.add(m_AllCrossLineCB);
		
		m_SectionLabelCB = new JCheckBox(ResImg3D.L_CROSS_SECTION_LABELS_TMJ); 
		m_SectionLabelCB.setSelected(true);
		
		m_SectionLabelCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowSectionLabels(e);                  
			}								 
		});   
		   
		panel.add(m_SectionLabelCB);
		
		m_NervesCB = new JCheckBox(ResImg3D.L_NERVES);
		m_NervesCB.setSelected(true);
		 
		m_NervesCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowNerves(e);
			}								 
		});   
		 
		panel.add(m_NervesCB);
		
		m_ImplantsCB = new JCheckBox(ResImg3D.L_IMPLANTS); 
		m_ImplantsCB.setSelected(true);
		
		m_ImplantsCB.addItemListener(new ItemListener() 
		{
			public void itemStateChanged(ItemEvent e) 
			{
				ShowHideSettingTMJDlg.this.onShowImplants(e);
			}								 
		});   
		   
		panel.add(m_ImplantsCB);
		  
		return panel;
	}

	@Override
	protected void onShowAxial(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showAxialCursor(cb.isSelected());
		
		// Bit 4 follows the axial box; the AND mask clears that bit.
		if (cb.isSelected())
			m_Values |= 4;
		else
			m_Values &= 0xfffb;
	}
	
	protected void onShowPA(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showPA(cb.isSelected());
		
		// Bit 8 follows the PA lines box.
		if (cb.isSelected())
			m_Values |= 8;
		else
			m_Values &= 0xfff7;
	}
		
	protected void onShowAllPA(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showAllPA(cb.isSelected());
		
		// Bit 0x10 follows the secondary PA lines box.
		if (cb.isSelected())
			m_Values |= 0x10;
		else
			m_Values &= 0xffef;
	}

	protected void onShowCross(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showSections(cb.isSelected());
		
		// Bit 0x20 follows the cross-section lines box.
		if (cb.isSelected())
			m_Values |= 0x20;
		else
			m_Values &= 0xffdf;
	}

	protected void onShowAllCross(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showAllSections(cb.isSelected());
		
		// Bit 0x40 follows the secondary cross-section lines box.
		if (cb.isSelected())
			m_Values |= 0x40;
		else
			m_Values &= 0xffbf;
	}
	
	protected void onShowSectionLabels(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		// The controller gets the negation, so checking the box turns ordinal labels off, while
		// bit 0x80 still follows the box itself.
		m_Controller.showOrdinalSectionLabels(!cb.isSelected());
		
		if (cb.isSelected())
			m_Values |= 0x80;
		else
			m_Values &= 0xff7f;
	}	
	
	protected void onShowRulersInMilli(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		
		m_Controller.showRulersInMillimeters(cb.isSelected());
		// Bit 0x100 is set when rulers are shown in millimetres.
		if (cb.isSelected())
			m_Values |= 0x100;
		else
			m_Values &= 0xfeff;
	}
		
	// The nerves bit is set when nerves are hidden
	@Override
	protected void onShowNerves(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		  
		// The controller gets the box state directly; only the stored bit is inverted.
		m_Controller.showNerves(cb.isSelected());
      
		if (cb.isSelected())
			m_Values &= 0xffdff;
		else
			m_Values |= 0x200;
	} 	      
	
	// The implants bit is set when implants are hidden
	@Override
	protected void onShowImplants(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		  
		m_Controller.showImplants(cb.isSelected());
      
		if (cb.isSelected())
			m_Values &= 0xffbff;
		else
			m_Values |= 0x400;
	} 	      
	
	@Override
	protected void onRotateAroundCross(ItemEvent e)
	{
		JCheckBox cb = (JCheckBox)e.getSource();
		  
		m_Controller.showImplants(cb.isSelected());
	}

	public boolean rulersSelected()
	{
		// Reads the box rather than the mask, so it gives the state currently on screen.
		return m_RulerCB.isSelected();
	}

	@Override
	public void setValues()
	{
		// Each test isolates one bit. For example, m_Values = 0x205 checks rulers and axial and
		// implants, and unchecks numbers, the line boxes, labels and millimetres. It also unchecks
		// nerves, because 0x200 means hidden.
		boolean s = (m_Values & 1) == 1; 
		m_RulerCB.setSelected(s);
		 
		s =  (m_Values & 2) == 2; 
		m_NumberCB.setSelected(s);
		    
		s =  (m_Values & 4) == 4; 
		m_AxialLineCB.setSelected(s);
		
		s =  (m_Values & 8) == 8; 
		m_PALineCB.setSelected(s);

		s =  (m_Values & 0x10) == 16; 
		m_AllPALinesCB.setSelected(s);

		s =  (m_Values & 0x20) == 32; 
		m_CrossLineCB.setSelected(s);

		s =  (m_Values & 0x40) == 64; 
		m_AllCrossLineCB.setSelected(s);
		
		s =  (m_Values & 0x80) == 128; 
		m_SectionLabelCB.setSelected(s);
		
		s =  (m_Values & 0x100) == 256; 
		m_RulerInMMCB.setSelected(s);
		        
		// The nerves and implants tests are inverted to match their handlers, which set these bits
		// on hide.
		s = (m_Values & 0x200) != 512;
		m_NervesCB.setSelected(s);    
		    
		s = (m_Values & 0x400) != 1024;
		m_ImplantsCB.setSelected(s);  
	}

	@Override
	protected void onOK()
	{
		// The controller is told before the source is unselected and the dialog disposed.
		m_Controller.localSettingsChange();
		m_Source.setSelected(false);
		dispose();
	}
}
