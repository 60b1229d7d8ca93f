/*
 * Shows an axial slice view with a vertical scrollbar and a column of buttons to its right, and
 * passes user actions to the TMJ action controller. Scrollbar moves are sent as setAxialSlice
 * along with whether the mouse is held on the bar, and a mouse release resends the final value
 * with the flag cleared. In the other direction, slice change events from a SliceController move
 * the scrollbar through updatePanel, which detaches the listener so these updates are not sent
 * back. Resizes, maximize/restore clicks and quickshots also go to the controller.
 */
package torrotor.tmj;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.panoramic.SliceController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;
import torrotor.ui.IPrintablePanel;

/**
 * A panel containing a AxialTMJSlicePanel, a scrollbar, a quickshot button and a
 * maximize/restore axial image slice button.
 */

public class AxialScrollPanelTMJ extends JPanel implements SliceChangeListener {
    private JButton m_MaximizeButton;
	private JButton m_RestoreButton;
	private AxialTMJSlicePanel m_Panel;
	private JScrollBar m_ScrollBar = null;
	private JButton m_QuickshotButton;
	BufferedImage image = null;

	
	private TMJActionController m_Controller;
	private String m_ModuleKey;
	private int minSliceValue;
	private int maxSliceValue;
	private int sliceValue;
	private AdjustmentListener m_AdjustmentListener;
	/**
	 * True between a mouse press and the next release on the scrollbar; it is sent along with each
	 * slice index passed to the controller.
	 */
	private boolean m_ScrollPressed = false;
	private AbstractUI m_CubeContainer;
	/**
	 * Slice from the last event with ID 2 or 30; it is 0 until such an event arrives.
	 */
	private int m_CurrentSlice;
	private int m_LastIndex;
	
	public AxialScrollPanelTMJ (TMJActionController controller, AbstractUI container, String moduleKey, AxialTMJSlicePanel panel) {
		m_ModuleKey = moduleKey;
		m_Controller = controller;
		m_CubeContainer = container;
		m_Panel = panel;

		createGUI();
	}
	
	private void createGUI() {
		// Slider panel for axial image series
		sliceValue = 250;
		minSliceValue = 0;
		maxSliceValue = 500;

		m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL, sliceValue, 0, minSliceValue, maxSliceValue);
		m_AdjustmentListener = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
				int index = adjustmentEvent.getValue();
				// This records the last index delivered by this listener.
				m_LastIndex = index;
				m_Controller.setAxialSlice(index,m_ScrollPressed);
			}
		};
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
		
		m_ScrollBar.addMouseListener(new MouseAdapter(){
		    @Override
		    public void mousePressed(MouseEvent me) { 
		        m_ScrollPressed = true;
		    }
		    @Override
		    public void mouseReleased(MouseEvent me) { 
		        // The flag is cleared before resending, so the controller receives the position
		        // where the drag ended with the flag false.
		        m_ScrollPressed = false;
		        m_Controller.setAxialSlice(m_ScrollBar.getValue(),m_ScrollPressed);
		    }
		});
		
	    Action action = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onQuickshot();
			}
		};
	    
		m_QuickshotButton = UITools.createButton(action, ResImg.loadIcon("i_snapshot_16.png"), 
				ResImg.loadIcon("i_snapshot_16.png"), ResImg.loadIcon("i_snapshot_16.png"), ResImg3D.TIP_QUICKSHOT, true);        
		m_QuickshotButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
	    action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	// Only one of maximize and restore is visible at a time; restore starts hidden.
            	m_Controller.maximizeAxial(true);
            	m_MaximizeButton.setVisible(false);
            	m_RestoreButton.setVisible(true);
            }	
        };
        m_MaximizeButton = UITools.createButton(action, ResImg.loadIcon("i_image_maximize_black_16.png"),
        		ResImg.loadIcon("i_image_maximize_black_16_h.png"), ResImg.loadIcon("i_image_maximize_black_16_s.png"), ResImg.TIP_IMAGE_MAXIMIZE, true);        
        
        action = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            	m_Controller.maximizeAxial(false);
            	m_RestoreButton.setVisible(false);
            	m_MaximizeButton.setVisible(true);
            }	
        };
        m_RestoreButton = UITools.createButton(action, ResImg.loadIcon("i_image_restore_black_16.png"),
        		ResImg.loadIcon("i_image_restore_black_16_h.png"), ResImg.loadIcon("i_image_restore_black_16_s.png"), ResImg.TIP_IMAGE_RESTORE, true);        
        
        m_MaximizeButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
        m_RestoreButton.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_RestoreButton.setVisible(false);
		
		
		JPanel p = PanelFactory.createEmptyPanel(1);
		JPanel eastPanel = PanelFactory.createEmptyPanel(0);
		p.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		eastPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		
		p.add(m_MaximizeButton);
		m_MaximizeButton.setAlignmentX(0.5f);
		p.add(m_RestoreButton);
		m_RestoreButton.setAlignmentX(0.5f);
		p.add(m_QuickshotButton);
		m_QuickshotButton.setAlignmentX(0.5f);
		p.add(m_ScrollBar);
		eastPanel.add(p);
		
		// Just a strut
		eastPanel.add(Box.createHorizontalStrut(1));
		
		this.setLayout(new BorderLayout());
		add(m_Panel, BorderLayout.CENTER);
		add(eastPanel,BorderLayout.EAST);
		
		m_ScrollBar.setPreferredSize(new Dimension(15,999));
		
		// Every resize of this panel is reported to the controller.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				m_Controller.panelResized();
			}
		});
	}
	
	/**
	 * Runs the container's quickshot for this one slice panel on the calling thread first. It then
	 * starts a background thread that calls quickshot with true, waits 200 ms and calls it with
	 * false; any exception in that thread, including an interruption, is dropped.
	 */
	private void onQuickshot() {
		Thread invertThread = new Thread(new Runnable() {
            public void run() {
            	
            	try {
            		m_Controller.quickshot(m_ModuleKey, true);
            		Thread.sleep(200);
            		m_Controller.quickshot(m_ModuleKey, false);
            	} catch (Exception e) {
            		// ignore
            	}
            	
            }
        });
		
		IPrintablePanel[] panels = new IPrintablePanel[1];
		panels[0] = m_Panel;
		
		m_CubeContainer.onQuickshot(panels, 1, false, 
				false, false, false, false);
		
		invertThread.start();
		
	}
	

	/**
	 * Returns the slice from the last event with ID 2 or 30, not the current scrollbar position.
	 */
	public int getSlice() {
		return m_CurrentSlice;
	}


	/**
	 * Handle slice changes
	 */
	public void sliceChangePerformed(SliceChangeEvent event) {
		
		// IDs 17 and 18 always reset the scrollbar's value and range. IDs 2 and 30 record the
		// slice and update the bar only when the slice differs from the bar's value. Other IDs are
		// ignored. For these four IDs the event source must be a SliceController, or the cast
		// throws.
		int id = event.getID();
		switch(id) {
		case 17:
		case 18:
			SliceController sc = (SliceController)event.getSource();
			updatePanel(sc.getCurrentAxial(), sc.getDataRangeMin(), sc.getDataRangeMax());
			break;
		case 2:
		case 30:
			sc = (SliceController)event.getSource();
			m_CurrentSlice = sc.getCurrentAxial();
			if (m_CurrentSlice != m_ScrollBar.getValue()) updatePanel(m_CurrentSlice, sc.getDataRangeMin(), sc.getDataRangeMax());
			break;
		}
	}
	
	/**
	 * Update this axial panel according to current view
	 * 
	 * @param current current selected slice
	 * @param min minimum slice
	 * @param max maximum slice
	 */
	public void updatePanel(int current, int min, int max) {
		// Removing the listener first keeps setValues from firing adjustmentValueChanged, which
		// would send the same slice back to the controller; adding back the same object leaves it
		// registered once.
		m_ScrollBar.removeAdjustmentListener(m_AdjustmentListener);
		m_ScrollBar.setValues(current, 0, min, max);
		m_ScrollBar.addAdjustmentListener(m_AdjustmentListener);
	}
	
	/**
	 * Return IDs of all visible slice panels on this container panel
	 * 
	 * @return list of panel IDs
	 */
	public ArrayList<Integer> getVisiblePanelIds() {
		// Only one slice panel lives here, so the list always holds exactly one position.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add( m_Panel.getPosition());
		return ids;
	}

}
