/*
 * Provides a non-modal dialog for the region-growing parameters of one 3D ROI: a preset list, a
 * global and a local threshold slider, option checkboxes, and either a solid color or a gradient
 * colored by area. All options are kept in one bitmask, m_FilterOptions, which the checkboxes, the
 * radio buttons, the presets and the gradient callback each edit. The panels are built later on
 * the event thread. setCurrentROI then either loads the controls from an existing ROI (redo mode)
 * or copies the current controls into a new one. Redo writes changed values back and asks the
 * controller to rebuild the ROI, then a background thread waits for the renderer's regions to
 * change before refreshing the min/max area labels. Close and Delete turn region-grow mode off,
 * clear the source toggle and dispose the dialog.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.GradientPanel;
import belsatec.ui.IColorReceiver;
import belsatec.ui.IGradientUpdate;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.renderer.RegionShape;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.borders.RomexisBorderUtilities;

import sellemex.tools.PseudoColors;

// ====================================================================================================

public final class RegionGrowDlg extends RxDialog implements IColorReceiver, IGradientUpdate
{
	/**
	 * Owner frame, used to place the dialog and as the parent of the color chooser and the
	 * gradient panel; may be null, in which case placement falls back to the source button.
	 */
	Frame m_DialogOwner;

 	private JComboBox m_PresetCombo;
 	private JTextField m_ColorField;

	private JSlider m_ThresholdSlider;
	private JSlider m_LocalThresholdSlider;

	private JToggleButton m_ColorButton;

	private JLabel m_MinArea;
	private JLabel m_MaxArea;
	private JLabel m_ThresholdValueLb;
	private JLabel m_LocalThresholdValueLb;

	private JCheckBox m_CheckPreSmoothData;
	private JCheckBox m_CheckLower;
	private JCheckBox m_CheckHigher;
	private JCheckBox m_CheckPreSmoothResult;
	private JCheckBox m_CheckUseLocal;

	/**
	 * Both listeners are kept in fields so the updater methods can detach them while setting a
	 * slider from code.
	 */
	private ChangeListener m_SliderListener;
	private ChangeListener m_LSliderListener;

	private ActionController m_Controller;

	private double m_PixelSize=0.16d;

	JRadioButton m_SolidColor;
	JRadioButton m_AreaColor;

	/** Current selected color setting */
	public static Color[] m_Colors=PseudoColors.getDefaultPseudoColors();
	
	public static Point2D[] m_Points=PseudoColors.getDefaultPseudoPointsFor2D();

	/** The dialog used to set the colors */
	private ColorChooserDlg m_ColorDlg;

	/** Panel showing the set colors */
	private JPanel m_ColorPanel;

    private GradientPanel m_GradientPanel;
	
	/** The toggle button that opened this dialog */
	private JToggleButton m_Source;

	private JButton m_DeleteButton;

	private JButton m_RedoButton;

	/**
	 * The order matters: adjustPresetOptions and adjustPreset refer to presets by index, 1 to 4 in
	 * this order, and index 0 (the empty entry) means custom settings.
	 */
	private String[] m_Presets={ "",ResImg3D.L_BONE,ResImg3D.L_SOFT_TISSUE,ResImg3D.L_AIR_CAVITY,ResImg3D.L_ROOT_CAVITY };

	/**
	 * Null until setCurrentROI is given a ROI; onOK, onDelete and updateAreaValues read it.
	 */
	private ROI3D m_CurrentROI=null;

	/**
	 * Bit layout: 1 pre-smooth data, 2 include lower than seed, 4 include higher than seed, 8
	 * post-smooth result, 16 use local threshold, 32 colored by area, and bits 16-23 the pseudo
	 * color set index plus one.
	 */
	private int m_FilterOptions=1; // pre-smooth data

	/**
	 * True when the current ROI is an existing region (type 11 or 12); it enables Redo and Delete
	 * and makes onOK write changes back.
	 */
	private boolean m_RedoMode=false;

	private Color m_DefaultColor=Color.CYAN.darker().darker();

	private AbstractUI m_UI;

	// ----------------------------------------------------------------------------------------------

/**
 * 
 * @param dlg         the owner frame
 * @param source      the toggle button that opened the dialog
 * @param controller  the action controller
 * @param ui          the user interface
 */
public RegionGrowDlg(Frame dlg,Component source,ActionController controller,final AbstractUI ui)
{
   // The help text is set here; getHelpCode still reports 0.
   super(dlg,ResImg3D.L_REGION_GROWING,false,true,true);
   setHelpText(ResImg3D.TIP_REGION_GROWING);
		
    m_DialogOwner=dlg;
		m_Source=(JToggleButton)source;
    m_Controller=controller;
    m_UI=ui;

		// All components are created inside this runnable, so the methods that touch the sliders,
		// checkboxes or buttons can only work once it has run on the event thread.
		SwingUtilities.invokeLater(
					  new Runnable()
					  {
						  public void run() 
						  {
					       createPanel();
               m_PresetCombo.setEnabled(true);

				       // With an owner the dialog is centered on it; otherwise it is placed at the
				       // source button's screen position, moved down by half the dialog's height.
				       if (m_DialogOwner!=null) setLocationRelativeTo(m_DialogOwner);
				       else if (m_Source!=null)
								{
								 Point pt=new Point(m_Source.getLocationOnScreen());
								 pt.y+=getHeight()/2;
								 setLocation(pt);
								}

							// Runs after createPanel because it writes into the controls that
							// createPanel makes.
							setDefaultValues();
						  }
					 });
                     
}

// ----------------------------------------------------------------------------------------------

	/**
	 * Sets the current ROI being modified.
	 * 
	 * @param roi ROI3D
	 */
	public void setCurrentROI(ROI3D roi) 
	{
		// A null ROI ends the session: region-grow mode is switched off, the source toggle is
		// released and the dialog is disposed.
		m_CurrentROI=roi;

		if (m_CurrentROI==null)
		{
			setRedoMode(false);
			m_Controller.setRegionGrowMode(false);

			m_Source.setSelected(false);
			this.dispose();
			return;
		}
		
		// Types 11 and 12 mark a ROI that already holds a region, so its stored settings are
		// loaded into the controls instead of overwritten.
		m_RedoMode=(roi.getType()==11 || roi.getType()==12);
        if (m_RedoMode)
        {
          m_DeleteButton.setEnabled(true);
		      m_RedoButton.setEnabled(true);

          // Example: options 0x40019 give low bits 25 = 1+8+16 (pre-smooth data, post-smooth
          // result, use local threshold), no area bit, and set 4, which loads pseudo color set 3
          // below.
          final int filterOpt = roi.getFilterOptions();
          m_FilterOptions=filterOpt;
                		
		      final int global=roi.getGlobalThreshold();
                final int local=roi.getLocalThreshold();
						
                setColor(roi.getRegionColor());
						
                updaterThresholdSlider(global);
                updaterLocalThresholdSlider(local);

		      	// setSelected does not fire the checkboxes' action listeners, so m_FilterOptions,
		      	// assigned above, stays exactly as stored.
		      	m_CheckPreSmoothData.setSelected((filterOpt & 1)==1);// pre-smooth data
                m_CheckLower.setSelected((filterOpt & 2)==2);// include lower than seed
                m_CheckHigher.setSelected((filterOpt & 4)==4);// include higher than seed
                m_CheckPreSmoothResult.setSelected((filterOpt & 8)==8);// post-smooth result
                m_CheckUseLocal.setSelected((filterOpt & 16)==16);// use local threshold
                
                m_AreaColor.setSelected((filterOpt & 32)==32);// colored by area
                
                // bits 16-23 hold the pseudo color set index plus one
                final int set=(filterOpt & 0xFF0000) >> 16;
                
                // A set of 0 means no set was stored, so the gradient keeps its current colors.
                if (set > 0)
                {
                    System.out.println("RegionGrowDlg:setCurrentROI:m_RedoMode:using set:" + (set-1));
                    m_Colors=PseudoColors.getDefaultPseudoColors(set-1);
                    m_Points=PseudoColors.getDefaultPseudoPointsFor2D();
                    
                	m_GradientPanel.setColors(m_Colors);
                }

                // adjustPreset compares the whole bitmask, so any color set bits or the area bit
                // make it select the custom entry (index 0).
                adjustPreset();

                // Selecting a preset applies its color and local threshold, so the stored ones
                // are restored afterwards.
                setColor(roi.getRegionColor());
                updaterLocalThresholdSlider(local);
		}
		else 
		{
			// For a new ROI the dialog's current values become the ROI's starting parameters.
			m_DeleteButton.setEnabled(false);
			m_RedoButton.setEnabled(false);

			m_CurrentROI.setGlobalThreshold(m_ThresholdSlider.getValue());
			m_CurrentROI.setLocalThreshold(m_LocalThresholdSlider.getValue());
			m_CurrentROI.setFilterOptions(m_FilterOptions);
			m_CurrentROI.setRegionColor(m_ColorField.getBackground());
		}
		
		// Runs in both branches so the area labels match the ROI just set.
		updateAreaValues();
	}
	
	// ----------------------------------------------------------------------------------------------
	
private void updateAreaValues()
{
	// With no ROI the labels show a fixed 0 to 1000 mm² placeholder range.
	if (m_CurrentROI==null)
	{
    m_MinArea.setText(String.format("min %.0f mm\u00b2",0f));
    m_MaxArea.setText(String.format("max %.0f mm\u00b2",1000.0f));
    return;
    }
		
    // The renderer's region map is keyed by annotation number, so the ROI's annotation number is
    // the lookup key.
    final RegionShape shape=m_UI.getRenderingPanel().getCubeRenderer().getRegions().get(
    	m_CurrentROI.getAnnotationNumber());

	if (shape!=null)
	{
		// %.0f rounds to whole mm², so a minimum of 12.6 shows as "min 13 mm²".
		m_MinArea.setText(String.format("min %.0f mm\u00b2",shape.getMinArea()));
	    m_MaxArea.setText(String.format("max %.0f mm\u00b2",shape.getMaxArea()));
	}
	else
	{
			// No shape for this annotation yet; the keys present are printed next to the ROI's id
			// and annotation number for diagnosis, and the labels keep their old text.
			for (final Integer s : m_UI.getRenderingPanel().getCubeRenderer().getRegions().keySet())
         System.out.println("ID:" + s + ":" + m_CurrentROI.getId() + ":" + m_CurrentROI.getAnnotationNumber());
		}

	repaint();
}

// ----------------------------------------------------------------------------------------------

private void setDefaultValues()
{
	// Same settings as preset 3, which is selected below.
	m_FilterOptions=3;// pre-smooth data | include lower than seed

	updaterThresholdSlider(300);
   updaterLocalThresholdSlider(70);

	m_CheckPreSmoothData.setSelected(true);
   m_CheckLower.setSelected(true);
   m_CheckHigher.setSelected(false);
   m_CheckPreSmoothResult.setSelected(false);
   m_CheckUseLocal.setSelected(false);

   // Selecting index 3 fires the combo's action listener, which runs adjustPresetOptions and
   // applies the same values again.
   m_PresetCombo.setSelectedIndex(3);
   m_ColorField.setBackground(Color.CYAN.darker().darker());
}

// ----------------------------------------------------------------------------------------------

private void adjustPresetOptions()
{
	// Each preset assigns the whole bitmask, which also clears the color set bits and the area
	// bit; that is why the solid color radio button is selected in each branch. Index 0 changes
	// nothing.
	final int index=m_PresetCombo.getSelectedIndex();
	
	if (index==1)
	{
   	// setSelected on the checkboxes fires none of their action listeners, so the bitmask is
   	// assigned directly to match them.
   	m_FilterOptions=4;// include higher than seed

   	updaterThresholdSlider(300);
   	updaterLocalThresholdSlider(90);

   	m_CheckPreSmoothData.setSelected(false);
   	m_CheckLower.setSelected(false);

   	m_CheckHigher.setSelected(true);

   	m_CheckPreSmoothResult.setSelected(false);
   	m_CheckUseLocal.setSelected(false);

   	m_ColorField.setBackground(new Color(255,153,0));
   	
   	m_SolidColor.setSelected(true);
	}
    else if (index==2)
    {
	  	m_FilterOptions=1;// pre-smooth data

   	updaterThresholdSlider(300);
   	updaterLocalThresholdSlider(80);

   	m_CheckPreSmoothData.setSelected(true);
   	m_CheckLower.setSelected(false);
   	m_CheckHigher.setSelected(false);
   	m_CheckPreSmoothResult.setSelected(false);
   	m_CheckUseLocal.setSelected(false);

   	m_ColorField.setBackground(new Color(204,0,51));
   	m_SolidColor.setSelected(true);
	}
	else if (index==3)
	{
        m_FilterOptions=3;// pre-smooth data | include lower than seed
	    updaterThresholdSlider(300);
        updaterLocalThresholdSlider(70);

        m_CheckPreSmoothData.setSelected(true);
        m_CheckLower.setSelected(true);
        m_CheckHigher.setSelected(false);
        m_CheckPreSmoothResult.setSelected(false);
        m_CheckUseLocal.setSelected(false);

	    m_ColorField.setBackground(Color.CYAN.darker().darker());
	    m_SolidColor.setSelected(true);
	}
    else if (index==4)
	{
	    // 26 = 2 + 8 + 16.
	    m_FilterOptions=26;// include lower than seed | post-smooth result | use local threshold
	    updaterThresholdSlider(300);
	    updaterLocalThresholdSlider(60);
			
	    m_CheckPreSmoothData.setSelected(false);
	    m_CheckLower.setSelected(true);
	    m_CheckHigher.setSelected(false);
	    m_CheckPreSmoothResult.setSelected(true);
	    m_CheckUseLocal.setSelected(true);

	    m_ColorField.setBackground(new Color(255,51,255));
	    m_SolidColor.setSelected(true);
		}
}

// ----------------------------------------------------------------------------------------------

private void adjustPreset()
{
	// Maps the current options and sliders back to a preset, the reverse of adjustPresetOptions.
	// Example: options 26 with global 300 and local 60 select index 4, but local 70 selects 0.
	// Each setSelectedIndex fires adjustPresetOptions, which re-applies that preset's local
	// threshold and color.
	final int index=m_PresetCombo.getSelectedIndex();
	
    if (m_FilterOptions==4)// include higher than seed
    {
	   // Presets 1 to 3 check only the global threshold; only preset 4 also checks the local
	   // threshold.
	   if (m_ThresholdSlider.getValue()==300) m_PresetCombo.setSelectedIndex(1);
	   else m_PresetCombo.setSelectedIndex(0);
	}
    else if (m_FilterOptions==1)// pre-smooth data
	{
	   if (m_ThresholdSlider.getValue()==300) m_PresetCombo.setSelectedIndex(2);
	   else m_PresetCombo.setSelectedIndex(0);
	}
	else if (m_FilterOptions==3)// pre-smooth data | include lower than seed
	{
		if (m_ThresholdSlider.getValue()==300) m_PresetCombo.setSelectedIndex(3);
		else m_PresetCombo.setSelectedIndex(0);
	}
    else if (m_FilterOptions==26)// include lower than seed | post-smooth result | use local threshold
	{
	    if (m_ThresholdSlider.getValue()==300 && m_LocalThresholdSlider.getValue()==60) m_PresetCombo.setSelectedIndex(4);
	    else m_PresetCombo.setSelectedIndex(0);
	}
	else
	{	
		m_PresetCombo.setSelectedIndex(0);
	}
}

// ----------------------------------------------------------------------------------------------

/**
 * Returns the help-code or 0 if no help is available.
 * 
 * @return int 
 */
@Override
protected int getHelpCode() 
{
	// 0 means no help code is available.
	return 0;
}

/**
 * OK. 
 */
@Override
protected void onOK() 
{
	// An open color chooser is concluded before it is disposed, and its toggle is released so it
	// can be opened again.
	if (m_ColorButton.isSelected()) 
	{
		m_ColorDlg.conclude();
		m_ColorDlg.dispose();
		m_ColorButton.setSelected(false);
	}
	
	// The solid color is held only as the color field's background.
	final Color color=m_ColorField.getBackground();
   final int global=m_ThresholdSlider.getValue();
   final int local=m_LocalThresholdSlider.getValue();
   
   // Outside redo mode no ROI is updated here; only the area labels are refreshed.
   if (m_RedoMode)
   {
     boolean changed=false;
	
     // Each parameter is compared separately so the ROI is rebuilt only when at least one actually
     // changed.
     if (!m_CurrentROI.getRegionColor().equals(color))
     {
        m_CurrentROI.setRegionColor(color);
        changed=true;
     }
	 
     if (m_CurrentROI.getGlobalThreshold() != global)
     {
    	m_CurrentROI.setGlobalThreshold(global);
     	changed=true;
     }

     if (m_CurrentROI.getLocalThreshold() != local)
     {
    	m_CurrentROI.setLocalThreshold(local);
    	changed=true;
     }

     if (m_CurrentROI.getFilterOptions()!=m_FilterOptions)
     {
      	m_CurrentROI.setFilterOptions(m_FilterOptions);
        changed=true;
     }

     if (changed)
     {
       // redo3DROI runs on the calling thread, so the wait cursor shows while it blocks and is
       // reset afterwards.
       this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
       m_Controller.redo3DROI(m_CurrentROI);
       this.setCursor(Cursor.getDefaultCursor());
     }
   }

  updateAreaValues();
			
  // Snapshot of the renderer's regions taken before the rebuild; the polling thread compares
  // against it to detect that the renderer has picked up the new region.
  final Object[] oldRegions=m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();
      		
    System.out.println("COLLECTION SIZE:" + oldRegions.length);
  	if (oldRegions.length>0)	System.out.println("COLLE[0]:" + oldRegions[0]);
      	      		
				
  // wait (at most 20 polls) until the renderer's regions change, then refresh the areas
  final Thread t=new Thread(
   			   new Runnable()
   			   {
   			     public void run()
		         {
   			      // Polls every 100 ms up to 20 times, so at most about 2 seconds pass before the
   			      // labels are refreshed, whether or not a change was seen.
   			      int count=0;

		          do
		          {
		        	try
					{
                    	// An interrupted sleep is ignored and the poll goes on.
                    	Thread.sleep(100);
		            } catch (final InterruptedException ex) 
					{
  				    }
  				
  				      final Object[] curRegions=m_UI.getRenderingPanel().getCubeRenderer().getRegions().values().toArray();
		          	
                  if(count==0)
  				  {
      			    System.out.println("COLLECTION SIZE:" + curRegions.length);
  				    	if(curRegions.length>0) System.out.println("COLLE[0]:" + curRegions[0]);
  				  } 
				      					
					// Arrays.equals compares the region objects element by element with equals, so
					// any added, removed or replaced region ends the wait.
					if(!Arrays.equals(oldRegions,curRegions)) 
					{
		           		System.out.println("DIFFERENT");
					    break;
					}
                } while(++count<20);
					
  	  	        // The label updates and the controller call are handed back to the event thread
  	  	        // because this runs on the background thread.
  	  	        SwingUtilities.invokeLater(
  						  new Runnable()
  						  {
  							 public void run() 
  							 {
					            // update areas
                                 updateAreaValues();
                                 if (m_CurrentROI!=null) m_Controller.update3DROI(m_CurrentROI);
							 }
                          });

   			    }
   			   }
   			  );
    	    
  t.start();

}
	
// ----------------------------------------------------------------------------------------------

/**
 * Callback for the delete button. 
 */
private void onDelete() 
{
	// The chooser is closed first so it does not outlive the dialog.
	if (m_ColorButton.isSelected()) 
	{
		m_ColorDlg.conclude();
		m_ColorDlg.dispose();
		m_ColorButton.setSelected(false);
	}
	
	// Removes the ROI's annotation by its annotation number.
	m_Controller.deleteAnnotation(m_CurrentROI.getAnnotationNumber());
	
    m_Source.setSelected(false);
    m_Controller.setRegionGrowMode(false);
	
    dispose();
}
	
// ----------------------------------------------------------------------------------------------
	/**
	 * Callback for cancel button.
	 */
	@Override
	protected void onCancel() 
	{
		// Same chooser cleanup as onOK and onDelete.
		if (m_ColorButton.isSelected()) 
		{
			m_ColorDlg.conclude();
			m_ColorDlg.dispose();
			m_ColorButton.setSelected(false);
		}
		
		m_Source.setSelected(false);
		m_DeleteButton.setEnabled(false);
		m_RedoButton.setEnabled(false);

		// Hands -1 to the controller's setCurrentRegionROI and then leaves region-grow mode before
		// disposing.
		m_Controller.setCurrentRegionROI(-1);
		m_Controller.setRegionGrowMode(false);

		dispose();
	}
	
	// ----------------------------------------------------------------------------------------------
	
	/**
	 * Sets the dialogs color. 
	 * The value is set to the color field.
	 *
	 * @param color Color
	 */
	public void setColor(Color color) 
	{
		// onOK reads the color back from this background.
		m_ColorField.setBackground(color);
	}
	/**
	 * Sets whether this dialog is in redo mode.
	 * 
	 * @param redo boolean
	 */
	public void setRedoMode(boolean redo) 
	{
		// Enables Redo and Delete only in redo mode.
		m_RedoMode=redo;
		if (m_RedoMode)
		{
			m_DeleteButton.setEnabled(true);
			m_RedoButton.setEnabled(true);
		}
		else
		{
			m_DeleteButton.setEnabled(false);
			m_RedoButton.setEnabled(false);
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	
    public boolean redoMode() 
	{
		return m_RedoMode;
	}

// ----------------------------------------------------------------------------------------------
	
/**
 * Creates the panel. 
 */
private void createPanel() 
{
	// Size of the rigid spacers between the sections.
	final Dimension separator=new Dimension(8,20);
	
	final JPanel contentPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
   	contentPanel.setOpaque(false);
	
	// The window's close button does nothing by itself; the dialog closes only through its own
	// buttons.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	
	final JPanel basePanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	basePanel.setOpaque(false); 

	// Holds the checkboxes and the local threshold; it starts hidden and the expand button toggles
	// it.
	final JPanel advancedPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	advancedPanel.setOpaque(false);
	
	final JLabel presetLabel=new JLabel(ResImg.L_PRESETS+": ");
	presetLabel.setAlignmentX(LEFT_ALIGNMENT);
	basePanel.add(PanelFactory.createSeparatorY());
			
	final JPanel presetPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
	m_PresetCombo=new JComboBox(m_Presets);
	// Also fires when a preset is selected from code, which adjustPreset and setDefaultValues rely
	// on.
	m_PresetCombo.addActionListener(
			 new AbstractAction() 
			 {
                 /**
                  * {@inheritDoc}
                  *
                  * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                  */
                 public void actionPerformed(final ActionEvent e) 
                 {
                 	adjustPresetOptions();	
                 }
			}
			);
		presetPanel.add(presetLabel);
		presetPanel.add(PanelFactory.createFillerX());
		presetPanel.add(m_PresetCombo);
		basePanel.add(presetPanel);
	basePanel.add(Box.createRigidArea(separator));
		final JPanel thresholdPanel=createGlobalThresholdPanel();
	basePanel.add(thresholdPanel);
	
  	final JPanel checkPanel=createCheckBoxPanel();
  advancedPanel.add(checkPanel);
  advancedPanel.add(PanelFactory.createSeparatorY());
   	
  	
  	final JPanel localThresholdPanel=createLocalThresholdPanel();
  advancedPanel.add(localThresholdPanel);
  advancedPanel.add(Box.createRigidArea(separator));
  	
    	
  contentPanel.add(basePanel);
            
   // createColorPanel must run before the lines below that use m_ColorField and m_ColorPanel,
   // which it creates.
   final JPanel colorPanel=createColorPanel();
   basePanel.add(Box.createRigidArea(separator));
   basePanel.add(colorPanel);
   basePanel.add(Box.createRigidArea(separator));
   
  contentPanel.add(advancedPanel);
      	
  m_OutermostPanel.add(contentPanel);

	contentPanel.setBorder(BorderFactory.createEmptyBorder(0,8,0,8));

  // Action for the Delete button.
  final Action action=new AbstractAction() 
  {
     public void actionPerformed(ActionEvent e) 
     {
  	   onDelete();
     }
  };	
  		
  final Icon icon=ResImg.loadIcon("i_expand_down_white.png");
  final JButton expand=new JButton(icon);
  
  expand.putClientProperty("CYREREX_PLAIN_BUTTON",true);
  expand.setOpaque(false);
  	
  final JLabel expand_label=new JLabel(ResImg3D.L_ADVANCED_OPTIONS);
  expand_label.setOpaque(false);
  		
  final JPanel expPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
  expPanel.setOpaque(false);
  
  expPanel.add(Box.createHorizontalGlue());
  expPanel.add(expand_label);
  expPanel.add(expand);
  		
  basePanel.add(expPanel);

  // toggles the advanced options panel
  expand.addActionListener(new ActionListener()
  							 {
                                   public void actionPerformed(final ActionEvent e)
								   {
                               		// pack() after each visibility change resizes the dialog to
                               		// fit the shown or hidden section.
                               		if (advancedPanel.isVisible())
									{
									 expand.setIcon(ResImg.loadIcon("i_expand_down_white.png"));
								     advancedPanel.setVisible(false);
                                    	 pack();
									}
									else
									{
								     expand.setIcon(ResImg.loadIcon("i_expand_up_white.png"));
								     advancedPanel.setVisible(true);
                                     pack();
   	  		  						}
							   }
  							}
		                  );
   
   PanelFactory.setDockedLookAndFeel(basePanel);
   PanelFactory.setDockedLookAndFeel(advancedPanel);
           
   m_ColorField.setOpaque(true);

   advancedPanel.setVisible(false);
   
   final JPanel addPanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
   					            	  			  
   addPanel.setOpaque(false);
   						
   final JButton redoButton=new JButton(ResImg3D.L_REDO);
   redoButton.setOpaque(false);
   PanelFactory.createRoundShadedBorder(redoButton);
   
   final JButton delButton=new JButton(action);
   delButton.setText(ResImg.L_DELETE);
   // Delete and Redo start disabled; setRedoMode and setCurrentROI enable them for an existing
   // region.
   delButton.setEnabled(false);
   delButton.setOpaque(false);
   PanelFactory.createRoundShadedBorder(delButton);
   
   final JButton closeButton=new JButton(ResImg.L_CLOSE);
   closeButton.setOpaque(false);
   PanelFactory.createRoundShadedBorder(closeButton);
	    		
   redoButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
   delButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
   closeButton.putClientProperty("CYREREX_PLAIN_BUTTON",true);
		
   addPanel.add(Box.createHorizontalGlue());
   addPanel.add(redoButton);
   addPanel.add(Box.createHorizontalStrut(4));
   addPanel.add(delButton);
   addPanel.add(Box.createHorizontalStrut(4));
   addPanel.add(closeButton);
   addPanel.add(Box.createHorizontalStrut(8));
   
   m_DeleteButton=delButton;
   m_RedoButton=redoButton;

   m_RedoButton.setEnabled(false);
   // Redo runs the same path as OK.
   m_RedoButton.addActionListener(
   					 new ActionListener() 
   					 {
                         public void actionPerformed(final ActionEvent e)
						 {
                         		onOK();
						 }
					    }
				      );
				        
   // Close runs the same path as cancel.
   closeButton.addActionListener(
	 					 new ActionListener() 
						 {
                    		 public void actionPerformed(final ActionEvent e)
						     {
                         		onCancel();
						     }
						 }
	   			    );
				    			        
   final JComponent[] components={redoButton,delButton,closeButton};
   // Gives the three buttons one common size.
   LayoutTools.makeSameSize(components,(short)1);
        
   m_OutermostPanel.add(Box.createVerticalStrut(4));
   m_OutermostPanel.add(addPanel);
   m_OutermostPanel.add(Box.createVerticalStrut(8));

	m_ColorPanel.setOpaque(true);
	m_ColorPanel.setBackground(LAFConstants.COMPONENT_BACKGROUND);
}

// ----------------------------------------------------------------------------------------------

/**
 * Packs the dialog before changing its visibility.
 * 
 * @param flag boolean
 */
@Override
public void setVisible(boolean flag) 
{
	// Packing before showing sizes the dialog for the current state of the advanced section.
	pack();
	super.setVisible(flag);
}

// ----------------------------------------------------------------------------------------------
	
/**
 * Creates the global threshold panel. 
 * 
 */
private JPanel createGlobalThresholdPanel() 
{
		final JLabel thresholdLabel=new JLabel(ResImg3D.L_THRESHOLD+": ");
		thresholdLabel.setAlignmentX(LEFT_ALIGNMENT);

		// The label starts at the slider's initial value of 100; the slider ranges from 1 to 1000.
		m_ThresholdValueLb=new JLabel("100");
		m_ThresholdValueLb.setAlignmentX(LEFT_ALIGNMENT);
		m_ThresholdSlider=new JSlider(SwingConstants.HORIZONTAL,1,1000,100);
		m_ThresholdSlider.setAlignmentX(LEFT_ALIGNMENT);
			        
		// Mirrors every slider change into the value label.
		m_SliderListener=new ChangeListener() 
						 {
                             public void stateChanged(final ChangeEvent e)
							 {
                         		m_ThresholdValueLb.setText(""+m_ThresholdSlider.getValue());
							 }
	    					}; 

		m_ThresholdSlider.addChangeListener(m_SliderListener);
		
		final JPanel thresholdPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		        

		final JPanel valuePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.add(thresholdLabel);
		valuePanel.add(PanelFactory.createFillerX());
		valuePanel.add(m_ThresholdValueLb);
		thresholdPanel.add(valuePanel);
		thresholdPanel.add(m_ThresholdSlider);
			        
		return thresholdPanel;
}

// ----------------------------------------------------------------------------------------------
	
/**
    * Creates the check box panel. 
    * 
    */
private JPanel createCheckBoxPanel() 
{
	m_CheckPreSmoothData=new JCheckBox(ResImg3D.L_PRESMOOTH_DATA);
	// The label refers to data smoothing; this checkbox holds bit 1.
	m_CheckPreSmoothData.addActionListener(
								  new AbstractAction() 
								  {
                                      /**
                                       * {@inheritDoc}
                                       *
                                       * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
                                       */
                                      public void actionPerformed(final ActionEvent e) 
                                      {
                                    	// Each checkbox sets or clears one bit of m_FilterOptions.
                                    	// The masks clear only their own bit.
                                    	if (m_CheckPreSmoothData.isSelected()) m_FilterOptions|=1; 
                                    	else m_FilterOptions&=~1;
                                      }
								  }
	    		    );

	m_CheckLower=new JCheckBox(ResImg3D.L_INCLUDE_LOWER_THAN_SEED);
	m_CheckLower.addActionListener(
							 new AbstractAction() 
							 {
        						  public void actionPerformed(final ActionEvent e) 
								  {
							       if (m_CheckLower.isSelected()) m_FilterOptions|=2; 
							       else m_FilterOptions&=~2;
        						  }
							 }
	    );

	m_CheckHigher=new JCheckBox(ResImg3D.L_INCLUDE_HIGHER_THAN_SEED);
	m_CheckHigher.addActionListener(
	 						   new AbstractAction() 
							   {
        						   public void actionPerformed(final ActionEvent e) 
								   {
                                     if (m_CheckHigher.isSelected()) m_FilterOptions|=4; 
							         else m_FilterOptions&=~4;
        						   }
							   }
	    );

	// Despite the field name, its label is the post-smooth result option, bit 8.
	m_CheckPreSmoothResult=new JCheckBox(ResImg3D.L_POSTSMOOTH_REGION_GROW_RESULT);
	m_CheckPreSmoothResult.addActionListener(
							     new AbstractAction() 
								 {
        					     	public void actionPerformed(final ActionEvent e) 
									{
							           if (m_CheckPreSmoothResult.isSelected()) m_FilterOptions|=8; 
							           else m_FilterOptions&=~8;
        					    	}
							     }
	    );

	m_CheckUseLocal=new JCheckBox(ResImg3D.L_USE_LOCAL_THRESHOLD);
	m_CheckUseLocal.addActionListener(
							     new AbstractAction() 
								 {
        					     	public void actionPerformed(final ActionEvent e) 
									{
								      if (m_CheckUseLocal.isSelected()) m_FilterOptions|=16; 
							          else m_FilterOptions&=~16;
        				        	}
							     }
	    );

	final JPanel checkPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
	    
	checkPanel.add(m_CheckPreSmoothData);
	checkPanel.add(m_CheckLower);
	checkPanel.add(m_CheckHigher);
	checkPanel.add(m_CheckPreSmoothResult);
	// Separates the local threshold option from the smoothing and range options above it.
	checkPanel.add(Box.createRigidArea(new Dimension(8,14)));
	checkPanel.add(m_CheckUseLocal);	
			
	return checkPanel;
}

// ----------------------------------------------------------------------------------------------
	
/**
 * Creates the local threshold panel. 
 * 
 */
private JPanel createLocalThresholdPanel() 
{
	final JLabel thresholdLabel=new JLabel(ResImg3D.L_LOCAL_THRESHOLD+": ");
	thresholdLabel.setAlignmentX(LEFT_ALIGNMENT);

	// The label starts at the slider's initial value of 50; the slider ranges from 1 to 100.
	m_LocalThresholdValueLb=new JLabel("50");
	m_LocalThresholdValueLb.setAlignmentX(LEFT_ALIGNMENT);
	m_LocalThresholdSlider=new JSlider(SwingConstants.HORIZONTAL,1,100,50);
	m_LocalThresholdSlider.setAlignmentX(LEFT_ALIGNMENT);
			        
	m_LSliderListener=new ChangeListener() 
						 {
                             public void stateChanged(final ChangeEvent e)
							 {
                         		m_LocalThresholdValueLb.setText(""+m_LocalThresholdSlider.getValue());
							 }
	    					}; 

	m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
		
	final JPanel thresholdPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		        
	final JPanel valuePanel=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	valuePanel.add(thresholdLabel);
	valuePanel.add(PanelFactory.createFillerX());
	valuePanel.add(m_LocalThresholdValueLb);
			
	thresholdPanel.add(valuePanel);
	thresholdPanel.add(m_LocalThresholdSlider);
			        
	return thresholdPanel;
}

// ----------------------------------------------------------------------------------------------

public void updateColors(final Color[] colors,final Point2D[] points,final int set)
{
	// Prints the first two colors, so the array must hold at least two entries.
	System.out.println("RegionGrowDlg:updateColors:" + colors[0] + ":" + colors[1] + ":" + set);
    
    m_Colors=colors;
    m_Points=points;
    
    // The mask 0xFFFF keeps bits 0-15, including the area bit, and clears the old set before the
    // new one is stored. Example: set 2 with options 3 gives 3 | (3 << 16) = 0x30003. A negative
    // set leaves no set stored.
    if (set >=0) 
	{
                m_FilterOptions&=0xFFFF;
    	m_FilterOptions|=(set+1) << 16;
	}
	else m_FilterOptions&=0xFFFF;
}
	
// ----------------------------------------------------------------------------------------------

/**
 * Creates the color panel.
 * 
 * @return JPanel
 */
private JPanel createColorPanel() 
{
			final JLabel colorLabel1=new JLabel("Solid Color: ");
	
			m_ColorField=new JTextField();
			// Same starting color as preset 3.
			m_ColorField.setBackground(Color.CYAN.darker().darker());
	       	m_ColorField.setEditable(false);
	        	
	       	final ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
	       	final ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
	        m_ColorButton=new JToggleButton();
	        m_ColorButton.setIcon(icon);
			m_ColorButton.setSelectedIcon(selectedIcon);
			m_ColorButton.setPressedIcon(selectedIcon);
			m_ColorButton.setRolloverIcon(selectedIcon);
			m_ColorButton.setRolloverSelectedIcon(selectedIcon);
				    	  	
	       final Image image=icon.getImage();
					
	       // The toggle button is fixed to the icon's exact size.
	       final int w=image.getWidth(null);
	       final int h=image.getHeight(null);
					
	       m_ColorButton.setMinimumSize(new Dimension(w,h));
	       m_ColorButton.setPreferredSize(new Dimension(w,h));
	       m_ColorButton.setMaximumSize(new Dimension(w,h));

	       m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
	       m_ColorButton.setAlignmentX(RIGHT_ALIGNMENT);
	        	
	       m_ColorButton.addActionListener(						
	 								new ActionListener() 
									{
						               public void actionPerformed(final ActionEvent e)
									   {
      								     // The chooser is created once, with this dialog as color
      								     // receiver and the toggle button as its source, and is
      								     // reused on later clicks.
      								     if (m_ColorDlg==null) 
									     {
                                          m_ColorDlg=new ColorChooserDlg(m_DialogOwner,RegionGrowDlg.this,m_ColorButton,true);
									     }
      
      								   m_ColorDlg.setVisible(true);
									   }
									}
	            				);
			
			final JPanel colorPanel1=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			
			m_SolidColor=new JRadioButton("Solid Color:");
			m_AreaColor=new JRadioButton("Colored by Area:");
			
			// Shared by both radio buttons; the ButtonGroup keeps them exclusive, so bit 32 ends
			// up set exactly when area coloring is chosen.
			final AbstractAction act=
					  new AbstractAction()
					  {
						  public void actionPerformed(final ActionEvent e) 
                          {
                          	if (m_AreaColor.isSelected()) m_FilterOptions|=32; 
						    else m_FilterOptions&=~32;
                          }
					  };
			
			m_SolidColor.addActionListener(act);
			m_AreaColor.addActionListener(act);
			ButtonGroup bg = new ButtonGroup();
			bg.add(m_SolidColor); 
			bg.add(m_AreaColor);
			m_SolidColor.setSelected(true);

			colorPanel1.add(m_SolidColor);
			colorPanel1.add(PanelFactory.createFillerX());
			colorPanel1.add(m_ColorField);
			colorPanel1.add(PanelFactory.createFillerX());
			colorPanel1.add(m_ColorButton);
						
			colorPanel1.setOpaque(false);
			m_ColorButton.setOpaque(false);
			
			final JPanel colorPanel2=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			final JPanel colorPanel3=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			colorPanel2.add(m_AreaColor);
			
			colorPanel2.add(PanelFactory.createFillerX());
			colorPanel2.add(colorPanel3);
				
			// Each new dialog resets the shared static colors to pseudo color set 3.
			m_Colors=PseudoColors.getDefaultPseudoColors(3);
			m_Points=PseudoColors.getDefaultPseudoPointsFor2D();

			// The gradient panel reports changes back through this dialog's IGradientUpdate
			// callback, which stores the chosen set in m_FilterOptions.
			m_GradientPanel=new GradientPanel(m_DialogOwner,this,m_Colors,m_Points,4095,null,null);
			m_GradientPanel.addUpdateListener(this);

			final JPanel tp=m_GradientPanel.getColorPanel();
			tp.setAlignmentY(CENTER_ALIGNMENT);
			colorPanel3.setAlignmentY(CENTER_ALIGNMENT);
			m_AreaColor.setAlignmentY(CENTER_ALIGNMENT);
		
			final JPanel colorPanel4=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			colorPanel4.setOpaque(false);
			
			m_MinArea=new JLabel("min 0 mm\u00b2");
			// The area labels use the look and feel font, bold and one point smaller.
			final int ns=RomexisLookAndFeel.getFont().getSize();
			m_MinArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,ns-1));
			m_MaxArea=new JLabel("max 1000 mm\u00b2");
			m_MaxArea.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,ns-1)); 
			colorPanel4.add(m_MinArea);
			colorPanel4.add(Box.createHorizontalGlue());
			colorPanel4.add(m_MaxArea);
			// A strut as wide as the color button keeps the max label clear of the color button
			// column in the row above.
			colorPanel4.add(Box.createHorizontalStrut(m_ColorButton.getPreferredSize().width));
			
			colorPanel3.add(colorPanel4);
			colorPanel3.add(tp);

			tp.setBorder(RomexisBorderUtilities.getTextFieldBorder());
			// Kept so createPanel can set the gradient color panel's opaque background after the
			// layout is built.
			m_ColorPanel=tp;
			
			final JPanel colorPanel=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
			colorPanel.add(colorPanel1);
			colorPanel.add(colorPanel2);
			
			colorPanel.setOpaque(false);
	    	    	
		return colorPanel;
	}
	
	// ----------------------------------------------------------------------------------------------
	
	/**
	 * Updates the threshold slider.
     * 
     * @param value int
     */
    private void updaterThresholdSlider(final int value) 
	{
			// The listener is detached while the value is set, so the label is written directly
			// here and then the listener is attached again.
			m_ThresholdSlider.removeChangeListener(m_SliderListener);
			m_ThresholdSlider.setValue(value);
			m_ThresholdValueLb.setText(""+value);
			m_ThresholdSlider.addChangeListener(m_SliderListener);
	}
	
	// ----------------------------------------------------------------------------------------------

	/**
	 * Updates the local threshold slider. 
     * 
     * @param value int
     */
    private void updaterLocalThresholdSlider(final int value) 
	{
			// Same pattern as updaterThresholdSlider, applied to the local threshold slider and
			// its label.
			m_LocalThresholdSlider.removeChangeListener(m_LSliderListener);
			m_LocalThresholdSlider.setValue(value);
			m_LocalThresholdValueLb.setText(""+value);
			m_LocalThresholdSlider.addChangeListener(m_LSliderListener);
	}
	
	// ----------------------------------------------------------------------------------------------
}
