/*
 * Builds a Swing panel with two vertical sliders for the panoramic slice distance and thickness,
 * plus autofocus and auto-adjust toggle buttons, and keeps them in step with a
 * PanActionController. The sliders hold integer tenths of a millimetre. User moves are turned back
 * into millimetres and passed to the controller. Slice change events from the controller are
 * written back into the sliders and buttons. The constructor registers the editor as a slice
 * change listener, then createPanel builds every component into m_BasePanel, which getPanel hands
 * out. createPanel and updateButtons both call the controller directly.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.ui.GradientJPanel;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.event.SliceChangeEvent;
import torrotor.event.SliceChangeListener;
import torrotor.res.ResImg3D;
import torrotor.ui.SmoothSlider;

import cyrerex.RomexisLookAndFeel;

import ralradex.tools.StrTools;

public class PanoramaSliceEditor implements SliceChangeListener {
	private SmoothSlider m_DistanceSlider;
	private SmoothSlider m_ThicknessSlider;
	private JLabel m_DistanceValueLb;
	private JLabel m_ThicknessValueLb;
	private JToggleButton m_btnAutoAdjust;
	private JToggleButton m_btnAutofocus;
	private ChangeListener m_DistanceSliderListener;
	private ChangeListener m_ThicknessSliderListener;
	private PanActionController m_Controller;
	private String m_ModuleKey;
	/**
	 * Visibility passed to showAllSlices once a thickness drag finishes; all slices are forced
	 * visible while the drag is in progress.
	 */
	private boolean m_InitialVisibleState = true;
	/**
	 * Pixel size in millimetres. The default 0.16 gives a thickness slider minimum of 1 tenth (1.6
	 * truncated) until the controller's value is read.
	 */
	private double m_PixelSize = 0.16;
	private DecimalFormat m_ValueFormat;
	private final JPanel m_BasePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

	public PanoramaSliceEditor(PanActionController controller, String moduleKey) {
		m_Controller = controller;
		m_ModuleKey = moduleKey;
		if (m_Controller != null) m_Controller.addSliceChangeListener(this);
		// Two integer digits and one decimal, so 5 is shown as "05.0" and 10 as "10.0".
		m_ValueFormat = new DecimalFormat("00.0");
		createPanel();
	}
	
	@Override
	public void sliceChangePerformed(SliceChangeEvent event) {
		int id = event.getID();
		
		if (id == 5) {
			boolean changeOn = event.getChangeState();
			// For ID 5, sliders and buttons are refreshed only when the event's change state is
			// false. ID 40 below does the same refresh unconditionally.
			if (!changeOn) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				updateDistanceSlider(sc.getPanoramicDistance());
				updateThicknessSlider(sc.getPanoramicThickness());
				updateButtons();
			}
		} 
		else if (id == 18) {
     			SliceControllerPan sc = (SliceControllerPan) event.getSource();
			m_PixelSize = sc.getPixelSize();
          // Thickness cannot go below one pixel (slider works in tenths of mm)
          if (m_ThicknessSlider != null) {
               // The minimum is the pixel size in tenths, truncated: a 0.25 mm pixel gives 2.5, so
               // the minimum is 2 (0.2 mm).
               m_ThicknessSlider.setMinimum((int) (m_PixelSize * 10.0));
          }
		} 
		else if (id == 40) {
				SliceControllerPan sc = (SliceControllerPan) event.getSource();
				updateDistanceSlider (sc.getPanoramicDistance ());
				updateThicknessSlider (sc.getPanoramicThickness ());
				updateButtons();
		} 
		
	}
	
	/**
	 * Millimetres become slider tenths by truncation, so 4.37 mm becomes 43. The same holds for
	 * the thickness slider below.
	 */
	void updateDistanceSlider(double value) {
		m_DistanceSlider.setValueOnly((int) (value * 10.0));
	}
	
	void updateThicknessSlider(double value) {
		m_ThicknessSlider.setValueOnly((int) (value * 10.0));
	}
	
	/**
	 * Copies the controller's autofocus and auto-adjust flags onto the toggle buttons. It needs
	 * createPanel to have run and a non-null controller.
	 */
	public void updateButtons() {
          m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus());
          m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoAdjust());
	}
	
	/**
	 * Stored only. Each thickness change reads it when the drag ends, so it can be set before or
	 * after the panel is built.
	 */
	public void setInitialSectionState(boolean selected) {
		m_InitialVisibleState = selected;
	}
	
	/**
	 * Static helper for a header strip: the given text in white, bold 11 pt, on a fixed blue
	 * background, left-aligned within its parent.
	 */
	public static JPanel getLabelPanel(String label) {
          JPanel p = new GradientJPanel(null, false, false);
          p.setAlignmentX(Component.LEFT_ALIGNMENT);
          Color dbc = new Color(90, 117, 188);
          JLabel textLabel = new JLabel(label);
          textLabel.setHorizontalTextPosition(JLabel.CENTER);
          textLabel.setBackground(dbc);
          p.setBackground(dbc);
          textLabel.setForeground(Color.WHITE);
          textLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 11));
          p.add(textLabel);
          return p;
          }

	/**
	 * Builds the distance column, then the thickness column, and places them side by side. It then
	 * adds the two toggle buttons and stacks header, buttons and slider row in m_BasePanel. It
	 * needs a controller for the pixel size and the initial button states.
	 */
	private void createPanel() {
		JPanel distPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		distPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		distPanel.setOpaque(false);

		// Slider values are in tenths of a millimetre
		m_DistanceValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(5)));
		// The range 0..120 tenths covers 0 to 12.0 mm. The start value of 50 (5.0 mm) matches the
		// label text "05.0" set just above.
		m_DistanceSlider = new SmoothSlider(SwingConstants.VERTICAL, 0, 120, 50);
		m_DistanceSlider.setLabel(m_DistanceValueLb);
		// A scale of 0.1 lets the attached label show millimetres rather than raw slider tenths.
		m_DistanceSlider.setLabelScale(0.1);

		ImageIcon distIcon = ResImg3D.loadIcon("i_edit_layer_distance_green.png");
		JLabel distIconlabel = new JLabel(distIcon);
		distIconlabel.setAlignmentX(0.5f);
          // In small-Y mode the slider is half height: 45 instead of 90.
          if (UITools.isInSmallYMode()) {
               LayoutTools.setComponentSize(m_DistanceSlider, 20, 45);
          } else {
          	LayoutTools.setComponentSize(m_DistanceSlider, 20, 90);
          }
		m_DistanceSlider.setAlignmentX(0.5f);
		m_DistanceSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_DistanceValueLb.setAlignmentX(0.5f);
		m_DistanceValueLb.setHorizontalAlignment(SwingConstants.CENTER);

		distPanel.add(m_DistanceValueLb);
		JLabel mmLabel = new JLabel("mm");
		mmLabel.setFont(mmLabel.getFont().deriveFont(8.0f));
		mmLabel.setAlignmentX(0.5f);
		distPanel.add(mmLabel);

		distPanel.add(m_DistanceSlider);
		distPanel.add(distIconlabel);


		m_DistanceSliderListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				// A slider value of 57 is sent as 5.7 mm. The adjusting flag tells the controller
				// whether the user is still dragging.
				double distance = 0.1 * m_DistanceSlider.getValue();
				m_Controller.adjustPanoramaDistance(distance, m_DistanceSlider.getValueIsAdjusting());
			}
		};
		m_DistanceSlider.addChangeListener(m_DistanceSliderListener);
		m_DistanceSlider.setLabel(m_DistanceValueLb);
		m_DistanceSlider.setLabelScale(0.1);

		JPanel widthPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		widthPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		// The pixel size is read before the thickness slider is built, so its minimum reflects the
		// real voxel size and not the 0.16 default.
		m_PixelSize = m_Controller.getPixelSize();
		m_ThicknessValueLb = new JLabel(StrTools.getSmallString(m_ValueFormat.format(10)));

		// The range runs from one pixel up to 250 tenths (25.0 mm), and starts at 100 (10.0 mm),
		// matching the "10.0" label.
		m_ThicknessSlider = new SmoothSlider(SwingConstants.VERTICAL, (int) (m_PixelSize * 10.0), 250, 100);
		m_ThicknessSlider.setLabel(m_ThicknessValueLb);
		m_ThicknessSlider.setLabelScale(0.1);

		ImageIcon thicknessIcon = ResImg3D.loadIcon("i_edit_pan_thickness.png");
		JLabel thickIconlabel = new JLabel(thicknessIcon);
		thickIconlabel.setAlignmentX(0.5f);
		if (UITools.isInSmallYMode()) {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 45);
		} else {
			LayoutTools.setComponentSize(m_ThicknessSlider, 20, 90);
		}
		m_ThicknessSlider.setAlignmentX(0.5f);
		m_ThicknessSlider.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
		m_ThicknessValueLb.setAlignmentX(0.5f);
		m_ThicknessValueLb.setHorizontalAlignment(SwingConstants.CENTER);

		widthPanel.add(m_ThicknessValueLb);
		JLabel mmLabel2 = new JLabel("mm");
		mmLabel2.setFont(mmLabel.getFont().deriveFont(8.0f));
		mmLabel2.setAlignmentX(0.5f);
		widthPanel.add(mmLabel2);

		widthPanel.add(m_ThicknessSlider);
		widthPanel.add(thickIconlabel);

		m_ThicknessSliderListener = new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent e) {
				double thickness = 0.1 * m_ThicknessSlider.getValue();
				// Every change first makes all slices of this module visible, then applies the
				// thickness. Only once the drag ends is the stored visibility restored.
				m_Controller.showAllSlices(m_ModuleKey, true);
				m_Controller.adjustPanoramaThickness(thickness, m_ThicknessSlider.getValueIsAdjusting(), m_ModuleKey);
				if (!m_ThicknessSlider.getValueIsAdjusting()) {
					m_Controller.showAllSlices(m_ModuleKey, m_InitialVisibleState);
				}
			}
		};
		m_ThicknessSlider.addChangeListener(m_ThicknessSliderListener);

		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setBackground(new Color(151, 168, 203));
		panel.add(distPanel);
		panel.add(widthPanel);
		
		JPanel panelcb = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panelcb.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		panelcb.setOpaque(false);
		// Switching autofocus on also selects and enables auto-adjust, then turns autofocus mode
		// on 100 ms later. Switching it off clears auto-adjust and autofocus mode together.
		// m_btnAutoAdjust is assigned after this action is created, but the action only runs on a
		// click, by which time the field is set.
		m_btnAutofocus = (JToggleButton) createButton(new AbstractAction() {
		
          @Override
			public void actionPerformed(ActionEvent e) {
          	
          	final JToggleButton button = (JToggleButton) e.getSource();
          	boolean on = button.isSelected();
          	
          	if(on) {
          		m_btnAutoAdjust.setSelected(true);
          		m_Controller.setPanoramicAutoAdjust(true);
          		
               // Enable autofocus shortly after auto adjust has been switched on
               Timer timer = new Timer(100, new ActionListener() {
                  
                  @Override
                  public void actionPerformed(ActionEvent e) {
                  	// A Swing Timer fires on the event dispatch thread, so the controller is
                  	// called on the same thread as the button handler.
                  	m_Controller.setPanoramicAutofocusMode(true);
                  }
               });
               // One-shot: without this the timer would keep re-enabling autofocus every 100 ms.
               timer.setRepeats(false);
               timer.start();
          	} else {
          		m_btnAutoAdjust.setSelected(false);
          		m_Controller.setPanoramicAutoAdjust(false);
          		m_Controller.setPanoramicAutofocusMode(false);
          	}
			}
		}, ResImg3D.loadIcon("i_autofocus_pan_curve.png"), ResImg3D.loadIcon("i_autofocus_pan_curve_s.png"),
			ResImg3D.loadIcon("i_autofocus_pan_curve_h.png"), "Panoramic Autofocus", false, true);
		m_btnAutofocus.setSelected(m_Controller.getPanoramicAutofocus());
          panelcb.add(m_btnAutofocus);
		
          m_btnAutoAdjust = (JToggleButton) createButton(new AbstractAction() {
		
			@Override
			public void actionPerformed(ActionEvent e) {
				final JToggleButton button = (JToggleButton) e.getSource();
				// Unlike the autofocus button, this only forwards the new selection to the
				// controller and leaves the other button alone.
				m_Controller.adjustPanoramicAutoAdjust(button.isSelected());
			}
		}, ResImg3D.loadIcon("i_autoadjust_pan_curve.png"), ResImg3D.loadIcon("i_autoadjust_pan_curve_s.png"),
			ResImg3D.loadIcon("i_autoadjust_pan_curve_h.png"), "Panoramic Autoadjust", false, true);
          // The initial state comes from getPanoramicAutoAdjust, which updateButtons also uses
          // later.
          m_btnAutoAdjust.setSelected(m_Controller.getPanoramicAutoAdjust());
          panelcb.add(m_btnAutoAdjust);
		
          JPanel panelLabel = getLabelPanel("Panoramic");
   	
          panelLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
          panelcb.setAlignmentX(Component.CENTER_ALIGNMENT);
          panel.setAlignmentX(Component.CENTER_ALIGNMENT);
		
		m_BasePanel.add(panelLabel);
		m_BasePanel.add(PanelFactory.createFillerY(2));
		m_BasePanel.add(panelcb);
		m_BasePanel.add(PanelFactory.createFillerY(8));
		m_BasePanel.add(panel);
		m_BasePanel.setBackground(new Color(151, 168, 203));
	}
	
	public JPanel getPanel() {
		return m_BasePanel;
	}
	
	/**
	 * Wraps the action in a JToggleButton or JButton, with the tooltip stored as the action's
	 * short description. The selected icon also serves as the pressed icon, and the rollover icon
	 * covers both states. Minimum, preferred and maximum sizes all equal the normal icon's pixel
	 * size, so the box layouts cannot stretch the button.
	 */
	@SuppressWarnings("serial")
	private AbstractButton createButton(Action action, ImageIcon icon, ImageIcon selectedIcon,
		ImageIcon rolloverIcon, String toolTip, boolean isModeButton, boolean toggleButton) {
			
		action.putValue(AbstractAction.SHORT_DESCRIPTION, toolTip);
		AbstractButton button = null;
		if (toggleButton) button = new JToggleButton(action);
		else button = new JButton(action);
		
		button.setIcon(icon);
		button.setSelectedIcon(selectedIcon);
		button.setPressedIcon(selectedIcon);
		button.setRolloverIcon(rolloverIcon);
		button.setRolloverSelectedIcon(rolloverIcon);
		button.putClientProperty("CYREREX_PLAIN_BUTTON", true);
		Image image = icon.getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		button.setMinimumSize(new Dimension(w, h));
		button.setPreferredSize(new Dimension(w, h));
		button.setMaximumSize(new Dimension(w, h));
		button.setOpaque(false);
		return button;
	}

}
