/*
 * Shows a grid of slice views of a voxel cube for one axis module, with a vertical scroll bar and
 * a column of buttons in an east panel. The constructor builds a fixed list of 24 SlicePanels with
 * offsets -9 to 14 around a focus at list index 9. setVisiblePanels puts a contiguous run of that
 * list into a GridLayout so the offset-0 panel lands at the requested grid cell. Moving the scroll
 * bar sends the slice index to the ActionController, while slice events from the controller move
 * the scroll bar back with its listener detached so the update is not echoed. Mode events set the
 * mirror toggle and the generation flag used when panels are selected.
 */
package torrotor.panoramic;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.CubeOrientation;
import torrotor.ui.IPrintablePanel;
import torrotor.ui.SlicePanel;
import torrotor.ui.VoxelCube;

/**
 * The scrollable panel containing a grid of slice images
 */
public class ScrollPanel extends JPanel 
                         implements ActionModeChangeListener, SliceChangeListener,
                                    IGridSizeReceiver {
	
  //  Relation to the SlicePanels
  protected Vector<SlicePanel> m_Panels = new Vector<SlicePanel>();
  
  //  Local swing components
  JScrollBar m_ScrollBar = null;
  private JButton m_GridButton;
  private JButton m_QuickshotButton;
  private JButton m_MaximizeButton;
  private JButton m_RestoreButton;
  private JToggleButton m_MirrorButton;
  private AbstractAction m_MirrorAction;
  /**
   * Holds the visible SlicePanels in a grid; it is created once in createGUI and refilled by
   * setVisiblePanels.
   */
  public  JPanel     m_BasePanel;
  JPanel     m_EastPanel;
  GridSelectionDlg m_Dialog;
  
  //  Information on the panel layout and its size
  private int  m_Focus = 9;
  /**
   * The grid size last applied; it starts at 24 so that the constructor's one-panel layout counts
   * as a change and is built. m_Focus, fixed at 9, is the list index of the panel created with
   * offset 0.
   */
  private int  m_PanelCnt     = 24;
  LinkedList<BufferedImage>   m_ImageCache = null;

 
  //  Relation to the Voxel Cube
  public VoxelCube m_Cube;
  private CubeOrientation m_Orientation;
  
  /**
   * Row count of the current grid, 0 until the first layout; it is also passed to the container
   * when a quickshot is taken.
   */
  private int          m_CurrentRowCnt  = 0;
  private  ActionController m_Controller;
  private  AdjustmentListener m_AdjustmentListener;
  private  AbstractUI m_CubeContainer;
  private  String m_ModuleKey;
  /**
   * Slice index for m_Dir read from the SliceController on the last handled slice event.
   */
  private  int m_CurrentSlice;
  private  String m_Title;
  /**
   * Compared by reference against CubeOrientation.DIR_X, DIR_Y and DIR_Z to choose the mirror
   * call, the tooltip and the slice lookup.
   */
  private  Object m_Dir;
  private  Color m_Color;
  private  Color m_ColorSecondary;
  /**
   * Set by mode event 31 and passed to each panel as it is selected in setVisiblePanels.
   */
  protected  boolean m_GenerationState = false;
  /**
   * Set only by the maximize and restore actions and by restore(); setButtonState changes the
   * buttons but not this flag.
   */
  private boolean m_Maximized = false;
  /**
   * The main frame's glass pane, shown while the grid dialog is open so a press outside the dialog
   * closes it.
   */
  protected JPanel m_GlassPanel;
  
  
  /** container being the container of the cube */
  public ScrollPanel(VoxelCube cube, CubeOrientation orient, AbstractUI container,
                     ActionController controller, String moduleKey, String title,
                     Object dir) {
    m_Cube  		  = cube;
    m_Orientation = orient;
    m_Title       = title;
    m_Dir         = dir;
    m_CubeContainer = container;
    m_Controller  = controller;
    m_ModuleKey   = moduleKey;
  	
    // The module key picks the colours: "Z" axial, "Y" the panorama colours, "X" sagittal; any
    // other key leaves both colours null.
    if (axialModule()) {
    	m_Color = CubeOrientation.AXIAL;
    	m_ColorSecondary = CubeOrientation.SECONDARY_AXIAL;
    } else if (coronalModule()) {
    	m_Color = CubeOrientation.PANORAMA;
    	m_ColorSecondary = CubeOrientation.SECONDARY_PANORAMA;
    } else if (sagittalModule()) {
    	m_Color = CubeOrientation.SAGITTAL;
    	m_ColorSecondary = CubeOrientation.SECONDARY_SAGITTAL;
    }
    m_Controller.addSliceChangeListener(this);
    m_Controller.addModeChangeListener(this);
    m_GlassPanel = (JPanel)m_CubeContainer.getMainFrame().getGlassPane();
  //  This ScrollPanel contains several SlicePanels. Create the fixed set shown in the grid
    createPanels(); 
    // createPanels must run first, because createGUI ends in setVisiblePanels, which reads
    // m_Panels by index.
    createGUI();
    addMouseListener(new MouseAdapter() {
    	public void mouseExited(MouseEvent me) {
			// Leaving the panel clears the highlight for this module by passing -1.
			m_Controller.setHighlightedIndex(-1, m_ModuleKey);
		}
    });
  }

  private boolean axialModule() {
  	if (m_ModuleKey.equals("Z")) return true;
  	return false;
  }

  private boolean coronalModule() {
  	if (m_ModuleKey.equals("Y")) return true;
  	return false;
  }
  
  private boolean sagittalModule() {
  	if (m_ModuleKey.equals("X")) return true;
  	return false;
  }
  
  // GUI Building
  // ///////////////////////////////////////////
  
  /** Create all the swing components and add them to a GUI here */
  private void createGUI() {
    m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL);
    // A block increment of 1 makes a page step move a single slice, like a unit step.
    m_ScrollBar.setBlockIncrement(1);
    m_ScrollBar.setMaximumSize(new Dimension(15, 9999));
    m_ScrollBar.setPreferredSize(new Dimension(15, 9999));
    m_ScrollBar.putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);
    m_ScrollBar.setBackground(Color.BLACK);
    setBackground(Color.BLACK);
    
    m_AdjustmentListener = new AdjustmentListener() {
      @Override
      public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        int index = adjustmentEvent.getValue();
        // The scroll bar value is the slice index; getValueIsAdjusting is true while the thumb is
        // being dragged, so the controller can tell a drag from a final position.
        m_Controller.sliceChange(index, m_ModuleKey, m_ScrollBar.getValueIsAdjusting());
      }
    };
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
    // The SliceEditor listens to the same controller, and its panel is embedded in the grid
    // selection dialog, which gets this panel as its grid size receiver.
    SliceEditor sliceEditor = new SliceEditor(m_Controller, m_ModuleKey);
    m_Controller.addSliceChangeListener(sliceEditor);
    m_Dialog = new GridSelectionDlg(m_CubeContainer.getDialogOwner(), this,
    		sliceEditor.getPanel(), 6, 4, 20);   
    
    // Any press on the glass pane closes the dialog and hides the pane again.
    m_GlassPanel.addMouseListener(new MouseAdapter(){
      public void mousePressed(MouseEvent me){
        m_Dialog.dispose();
        m_GlassPanel.setVisible(false);
      }
    });
    
    Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// The glass pane is shown before the dialog opens at the grid button's screen
				// position.
				m_GlassPanel.setVisible(true);
				m_Dialog.setLocation(m_GridButton.getLocationOnScreen());
	      m_Dialog.setVisible(true);
			}
    };
    m_GridButton = UITools.createButton(action,
            ResImg.loadIcon("i_show_ip_toolbar_shadow_16.png"),
            ResImg.loadIcon("i_show_ip_toolbar_16_h.png"),
            ResImg.loadIcon("i_show_ip_toolbar_16_s.png"), ResImg3D.TIP_SHOW_VIEWPORT_SETTINGS, true);
    m_GridButton.setBackground(Color.BLACK);


    action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onQuickshot();
			}
    };
    m_QuickshotButton = UITools.createButton(action,
            ResImg.loadIcon("i_snapshot_shadow_16.png"),
            ResImg.loadIcon("i_snapshot_16_h.png"),
            ResImg.loadIcon("i_snapshot_16_s.png"), ResImg3D.TIP_QUICKSHOT, true);
    m_QuickshotButton.setOpaque(false);
  	
    action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Maximize and restore each tell the controller, swap which of the two buttons is
				// visible and record the state.
				m_Controller.maximize(true, m_ModuleKey);
				m_MaximizeButton.setVisible(false);
				m_RestoreButton.setVisible(true);
				m_Maximized = true;
			}
    };
    m_MaximizeButton = UITools.createButton(action,
            ResImg.loadIcon("i_image_maximize_shadow_16.png"),
            ResImg.loadIcon("i_image_maximize_16_h.png"),
            ResImg.loadIcon("i_image_maximize_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);
    
    action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				m_Controller.maximize(false, m_ModuleKey);
				m_RestoreButton.setVisible(false);
				m_MaximizeButton.setVisible(true);
				m_Maximized = false;
			}
    };
    m_RestoreButton = UITools.createButton(action,
            ResImg.loadIcon("i_image_restore_shadow_16.png"),
            ResImg.loadIcon("i_image_restore_16_h.png"),
            ResImg.loadIcon("i_image_restore_16_s.png"), ResImg.TIP_IMAGE_RESTORE, true);
    
    
    m_MirrorAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Calls the controller view method matching m_Dir with the inverted toggle state,
				// so a selected button passes false.
				if (m_Dir == CubeOrientation.DIR_X) {

					m_Controller.leftView(!m_MirrorButton.isSelected());
				}
				if (m_Dir == CubeOrientation.DIR_Y) {
					m_Controller.frontView(!m_MirrorButton.isSelected());
				}
			 if (m_Dir == CubeOrientation.DIR_Z) {
					m_Controller.upView(!m_MirrorButton.isSelected());
				}
			}
    };
    m_MirrorButton = UITools.createToggleButton(m_MirrorAction,
        ResImg.loadIcon(axialModule() ? "i_mirror_ap_shadow_16.png" : "i_mirror_shadow_16.png"),
        ResImg.loadIcon(axialModule() ? "i_mirror_ap_black_16_s.png" : "i_mirror_black_16_s.png"),
        ResImg.TIP_IMAGE_RESTORE, true);
    m_MirrorButton.setRolloverIcon(ResImg.loadIcon(axialModule() ? "i_mirror_ap_black_16_h.png" : "i_mirror_black_16_h.png"));
    m_MirrorButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
    
    // The tooltip stays empty if m_Dir matches none of the three directions; otherwise it is HTML
    // with two icons loaded from the ResImg3D resources.
    String tip = "";
    if (m_Dir == CubeOrientation.DIR_Y) {
    	URL url1 = ResImg3D.class.getResource("images/i_view_front.png");
    	URL url2 = ResImg3D.class.getResource("images/i_view_back.png");
	    tip = new String("<html><body><b>Mirror</b><br><div style=\"text-align:left;\"><img src=\""
    			+ url1 + "\" align=middle>View Image Data from the front or<br>"
                + "<img src=\"" + url2 + "\" align=middle>from the back<br>"
                + "</div></body></html>");
    }
    if (m_Dir == CubeOrientation.DIR_X) {
    	URL url1 = ResImg3D.class.getResource("images/i_view_left.png");
    	URL url2 = ResImg3D.class.getResource("images/i_view_right.png");
	    tip = new String("<html><body><b>Mirror</b><br><div style=\"text-align:left;\"><img src=\""
    			+ url1 + "\" align=middle>View Image Data from the left or<br>"
                + "<img src=\"" + url2 + "\" align=middle>from the right<br>"
                + "</div></body></html>");
    }
    if (m_Dir == CubeOrientation.DIR_Z) {
    	URL url1 = ResImg3D.class.getResource("images/i_view_up.png");
    	URL url2 = ResImg3D.class.getResource("images/i_view_down.png");
	    tip = new String("<html><body><b>Mirror</b><br><div style=\"text-align:left;\"><img src=\""
    			+ url2 + "\" align=middle>View Image Data from above or<br>"
                + "<img src=\"" + url1 + "\" align=middle>from below<br>"
                + "</div></body></html>");
    }
    m_MirrorButton.setToolTipText(tip);
    
    m_MaximizeButton.setBackground(Color.BLACK);
    m_RestoreButton.setBackground(Color.BLACK);
    // Restore starts hidden, since the panel starts unmaximized.
    m_RestoreButton.setVisible(false);
    m_GridButton.setOpaque(false);
    m_MaximizeButton.setOpaque(false);
    m_RestoreButton.setOpaque(false);
    m_MirrorButton.setOpaque(false);
    
    //  The buttons and the scroll bar are stacked in an east panel,
    //  which is handed to the scroller panel setup below.
    m_EastPanel = PanelFactory.createEmptyPanel(0);
    JPanel innerEast = PanelFactory.createEmptyPanel(1);
    innerEast.setBackground(Color.BLACK);
    m_EastPanel.setBackground(Color.BLACK);
    
    innerEast.add(Box.createVerticalStrut(16));
    innerEast.add(m_MaximizeButton);
    m_MaximizeButton.setAlignmentX(0.5f);
    innerEast.add(m_RestoreButton);
    m_RestoreButton.setAlignmentX(0.5f);
    innerEast.add(m_MirrorButton);
    m_MirrorButton.setAlignmentX(0.5f);
    innerEast.add(m_QuickshotButton);
    m_QuickshotButton.setAlignmentX(0.5f);
    innerEast.add(m_GridButton);
    m_GridButton.setAlignmentX(0.5f);
    innerEast.add(Box.createVerticalStrut(4));
    // The scroll bar sits below the buttons, between struts of 4 and 16 pixels.
    innerEast.add(m_ScrollBar);
    innerEast.add(Box.createVerticalStrut(16));
    
    innerEast.setOpaque(false);
    m_EastPanel.add(innerEast);
  	m_EastPanel.add(Box.createHorizontalStrut(1));
  	m_GridButton.setAlignmentX(0.5f);
  	m_MaximizeButton.setAlignmentX(0.5f);
    
    
    // m_BasePanel must exist before setVisiblePanels clears and fills it; the initial call shows
    // only the focus panel in one row.
    m_BasePanel = new JPanel();
    m_BasePanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    setVisiblePanels(1, 0, 1);
    setLayout(new BorderLayout());
    add(m_BasePanel, BorderLayout.CENTER);
    m_EastPanel.setOpaque(false);
    // The east panel with the buttons and scroll bar starts hidden and is handed to
    // UITools.initScrollerPanel together with the main frame.
    m_EastPanel.setVisible(false);
    UITools.initScrollerPanel(this, m_CubeContainer.getMainFrame(), m_EastPanel, 0);
    
    this.addComponentListener(new ComponentAdapter() {
      public void componentResized(ComponentEvent event) {  
        // Every resize is reported to the controller.
        m_Controller.panelResized();
      }     
    });
  	
  }

  public void removeGlassPanel() {
    m_GlassPanel.setVisible(false);
  }
  
  public void setGridSize(int x, int y) {
    // x is the column count and y the row count; x of 0 or less is treated as a cancelled dialog.
    m_GridButton.setSelected(false);
    if (x > 0) {
      int fx;
      int fy;
      // The focus row is the upper middle row for an even count and the middle row for an odd one;
      // the focus column is x/2. Example: x=3, y=4 gives fy=1, fx=1, focus=4, so 12 panels with
      // the offset-0 panel in row 1, column 1, counting from 0.
      if (y % 2 == 0) {
      	fy = ((int)(1.0*y/2.0))-1;
      } else {
      	fy = (int)(1.0*y/2.0);
      }
      fx = (int)(1.0*x/2.0);
      int focus = fy*x + fx;
      boolean change = setVisiblePanels(x*y, focus, y);
      // The controller is told only when the layout really changed.
      if (change) m_Controller.setPanelGrid(x * y, y, focus, m_ModuleKey);
    } else {
      System.out.println("Cancelled");
    }
  }

  private void onQuickshot() {
  	// After the container's quickshot of the visible panels, this thread sends quickshot true,
  	// waits 200 ms and sends false; any exception, an interrupt included, is swallowed.
  	Thread invertThread = new Thread(new Runnable() {
      public void run() {
        try {
          m_Controller.quickshot(m_ModuleKey, true);
          Thread.sleep(200);
          m_Controller.quickshot(m_ModuleKey, false);
        } catch(Exception ex) {
          //Do nothing, just catch the exception
        }
      }
  	});
    IPrintablePanel[] panels = getVisiblePanels();
    // Panels are passed in grid order together with the current row count.
    m_CubeContainer.onQuickshot(panels, m_CurrentRowCnt, false, false, false, false, false);
    invertThread.start();
  }
  
  private void createPanels() {
  	Color color;
    // i runs from -9 to 14, making 24 panels whose list index is i + 9, so the panel at index
    // m_Focus gets offset 0 and the primary colour and all others the secondary one. Each is also
    // registered with the controller as a listening panel.
    int max = 24 - m_Focus;
    for (int i = -1 * m_Focus; i < max; i++) {
    	if (i == 0) {
    		color = m_Color;
      } else {
      	color = m_ColorSecondary;
      }
    	SlicePanel panel = new SlicePanel(m_Cube, m_Orientation, m_CubeContainer, 
                                   			  m_Controller, i, m_ModuleKey, m_Title,
                                   			  m_Dir, color, false);
      m_Controller.addListeningPanel(panel);
      m_Panels.add(panel);
    }
  }

  
  /** Connects the SlicePanels of this ScrollPanel to the given
   *  parent UI action controller.
   */
  public void linkSliceChanges(PanActionController controller) {
    // All 24 panels are registered, hidden ones included.
    for(int i = 0; i < m_Panels.size(); i++) {
      controller.addSliceChangeListener(m_Panels.get(i));
    }
  }
  
  /**
   * Only the button visibility changes; m_Maximized is left as it was.
   */
  public void setButtonState(boolean maximized) {
    m_MaximizeButton.setVisible(!maximized);
    m_RestoreButton.setVisible(maximized);
  }
  
  /**
   * Shows panelCnt panels in the given number of rows, placing the
   * focus panel at position focus. Returns whether the layout changed.
   */
  public boolean setVisiblePanels(int panelCnt, int focus, int rows) {
    boolean change = false;
    // Nothing is rebuilt when both count and rows match the current grid; focus is not compared.
    if (panelCnt != m_PanelCnt || rows != m_CurrentRowCnt) { 
      m_PanelCnt = panelCnt; 
      m_CurrentRowCnt = rows;
  	
      change = true;
     
      //  Now add in all the indicated slice panels
      m_BasePanel.removeAll();
      // With a nonzero row count GridLayout ignores the column argument and derives the columns
      // from the component count.
      m_BasePanel.setLayout(new GridLayout(rows, m_PanelCnt));
    
      //  The visible panels are indicated. So adapt
      int min = m_Focus - focus;
      // The visible run starts at list index m_Focus - focus so the offset-0 panel ends at grid
      // position focus. With focus 4 and 12 panels, min=5 and max=17, showing indices 5 to 16.
      // Indices stay in range only while focus is at most 9 and panelCnt - focus at most 15; a 6x4
      // grid gives focus 9 and uses all 24.
      int max = min+panelCnt;
      
      //  Turn all icons off. Only the selected ones will later light up
      for(SlicePanel spp : m_Panels) {
        // Every panel is deselected first, so only those added below end up selected, with the
        // current generation flag.
        spp.setSelected(false, false);
      }
      
      for(int i = min; i < max; i++) {
        SlicePanel panel = m_Panels.get(i);
        m_BasePanel.add(panel);
        panel.setSelected(true, m_GenerationState);
        // Only the first panel of the grid shows its title.
        if (i == min) { 
          panel.showTitle(true);
        } else {
          panel.showTitle(false);
        }
      }
      // validate lays out the new children right away.
      m_BasePanel.validate(); 
    }
  	m_CurrentRowCnt = rows;
    return change;
  }

  public int getRowCnt() {
    return m_CurrentRowCnt;
  }
  
  public int getPanelCnt() {
    return m_PanelCnt;
  }
  
  public void resetImageCaches() {
    for(SlicePanel spp : m_Panels) {
      spp.resetImageCaches();
    }
  }
  
  public SlicePanel getPanel() {
    // The panel at index m_Focus is the one built with offset 0.
    return m_Panels.get(m_Focus);
  }

  public IPrintablePanel[] getVisiblePanels() {
  	// Components come back in the order they were added, which is the grid order from
  	// setVisiblePanels; each is cast, so the base panel must hold only printable panels.
  	Component[] c = m_BasePanel.getComponents();
  	IPrintablePanel[] panels = new IPrintablePanel[c.length];
  	for(int i = 0; i < c.length; i++) {
      panels[i] = (IPrintablePanel)c[i];
    }	
  	return panels;
  }
  
  public int getFocus() {
    return m_Focus;
  }
  
  public int getSlice() {
    return m_CurrentSlice;
  }
  
  public String getModuleKey() {
  	return m_ModuleKey;
  }
  
  public boolean isMaximized() {
  	return m_Maximized;
  }
  public void restore() {
  	m_RestoreButton.setVisible(false);
		m_MaximizeButton.setVisible(true);
		m_Maximized = false;
  }
  
  /**
   * The value of the Mirror button should be set to false
   */ 
  public void resetMirrorButton() {
  	// Deferred to the Swing event thread; the toggle is cleared only if it is set.
  	SwingUtilities.invokeLater(new Runnable() {
  		public void run() {
  			if (m_MirrorButton.isSelected()) m_MirrorButton.setSelected(false);
  		}
  	});
  }
  // STATE CHANGE
  ///////////////////////////////////////////////////////////
  public void actionModeChangePerformed(ActionModeChangeEvent event) {
  	int id = event.getID();
  	boolean on = event.on();
  	// Event 31 sets the generation flag; events 28, 30 and 29 carry the mirror state for the X, Y
  	// and Z directions, and only the one matching m_Dir touches the button.
  	if (id == 31) {
  		m_GenerationState = on;
  	}
  	//  Keep the mirror button in sync without triggering its action
  	if (id == 28) {
  	  if (m_Dir == CubeOrientation.DIR_X) {
  	  	// The button should show the inverse of the event flag; if it differs, the mirror action
  	  	// is detached around setSelected so the change is not sent back to the controller, then
  	  	// attached again.
  	  	if (m_MirrorButton.isSelected() != !on) {
  	      m_MirrorButton.removeActionListener(m_MirrorAction);
  	      m_MirrorButton.setSelected(!on);
          m_MirrorButton.addActionListener(m_MirrorAction);
  	  	}
      }	
  	}
    if (id == 30) {
      if (m_Dir == CubeOrientation.DIR_Y) {
      	if (m_MirrorButton.isSelected() != !on) {
    	    m_MirrorButton.removeActionListener(m_MirrorAction);
    	    m_MirrorButton.setSelected(!on);
    	    m_MirrorButton.addActionListener(m_MirrorAction);
      	}
    	}
    }
    if (id == 29) {
    	if (m_Dir == CubeOrientation.DIR_Z) {
      	if (m_MirrorButton.isSelected() != !on) {
    	    m_MirrorButton.removeActionListener(m_MirrorAction);
    	    m_MirrorButton.setSelected(!on);
    	    m_MirrorButton.addActionListener(m_MirrorAction);
      	}
    	}
    }
   else if (id == 78) {
  	  // Event 78 disables the button while on; this branch is the else of the id 29 test.
  	  m_MirrorButton.setEnabled(!on);
    }
  }
  

  /////////////////////////////////////////////
  //
	//  REACTING TO SLICE CHANGING
  //
	////////////////////////////////////////////
  public void sliceChangePerformed(SliceChangeEvent event) {
    int id = event.getID();   
    // Events 17, 18 and 27 clear the mirror toggle and always move the scroll bar to the slice for
    // m_Dir, in the range 0 to this module's data range.
    if ((id == 17)||
        (id == 18)||
        (id == 27)) {
      //  Mirroring will be reset -> Propagate on GUI
    	resetMirrorButton();
      SliceController sc = (SliceController)event.getSource();
      m_CurrentSlice = sc.getSlice(m_Dir);
      updatePanel(m_CurrentSlice, 0, (int)sc.getDataRange(m_ModuleKey)); 
    } else if (id == 23) {
    	// Events 23, 24 and 25 each concern one module, sagittal, coronal and axial, and move the
    	// scroll bar only when the slice differs from its current value.
    	if (sagittalModule()) {
    		SliceController sc = (SliceController)event.getSource();
    		m_CurrentSlice = sc.getSlice(m_Dir);
    		if (m_CurrentSlice != m_ScrollBar.getValue())
    			updatePanel(m_CurrentSlice, 0, (int)sc.getDataRange(m_ModuleKey)); 
    	}
    } else if (id == 24) {
    	if (coronalModule()) {
    		SliceController sc = (SliceController)event.getSource();
    		m_CurrentSlice = sc.getSlice(m_Dir);
    		if (m_CurrentSlice != m_ScrollBar.getValue()) 
    			updatePanel(m_CurrentSlice, 0, (int)sc.getDataRange(m_ModuleKey)); 
    	}
    } else if (id == 25) {
    	if (axialModule()) {
    		SliceController sc = (SliceController)event.getSource();
    		m_CurrentSlice = sc.getSlice(m_Dir);
    		if (m_CurrentSlice != m_ScrollBar.getValue()) 
    			updatePanel(m_CurrentSlice, 0, (int)sc.getDataRange(m_ModuleKey)); 
    	}
    }
  }
  
  public void updatePanel(int current, int min, int max) {
    // setValues uses extent 0, so max itself is a reachable value; the listener is removed around
    // it so the programmatic move is not sent back to the controller as a user slice change.
    m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
    m_ScrollBar.setValues(current, 0, min, max);
    m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
  }

	
	public ArrayList<Integer> getVisiblePanelIds() {
		Component[] c = m_BasePanel.getComponents();
		ArrayList<Integer> ids = new ArrayList<Integer>(c.length);
		for(int i = 0; i < c.length; i++) {
			// Each visible panel's position, in grid order; the cast needs every child of the base
			// panel to be a SlicePanel.
			ids.add(((SlicePanel)c[i]).getPosition());
		}
		
		return ids;  
	}
  
}
