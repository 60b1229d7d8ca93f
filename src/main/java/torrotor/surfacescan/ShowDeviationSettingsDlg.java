/*
 * A dialog with one slider for the maximum deviation, shown in mm, plus a single Close button. A
 * label beside the slider follows its value through a change listener. The dialog is widened when
 * its title is wider than its content. Callers set and read the value with setMaxDeviation and
 * getMaxDeviation; closing the dialog only hides it.
 */
package torrotor.surfacescan;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.res.ResImg3D;

public class ShowDeviationSettingsDlg extends RxDialog {

	JSlider m_MaxDeviationSlider;
	JLabel m_MaxDeviationValueLb;
	ChangeListener m_SliderListener;
	
	
	public ShowDeviationSettingsDlg(Frame frameParent)
	{
		super(frameParent, ResImg3D.L_DEVIATION_MAP_SETTINGS, true, true);

		createGUI();
	}
	
	
	/**
	 * Creates the max deviation slider and a close button.
	 */
	protected void createGUI()
	{
		Container contentPane = getContentPane();

		
		
		// options panel
		JPanel optionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// Orientation 0 is horizontal, with a range of 1 to 25 and a start value of 5, which the
		// label text matches.
		m_MaxDeviationSlider = new JSlider(0, 1, 25, 5);
		m_MaxDeviationValueLb = new JLabel("5");
		
		optionPanel.add(createSliderPanel(ResImg3D.L_MAX_DEVIATION, "mm", m_MaxDeviationSlider, m_MaxDeviationValueLb));

		 // set up listener for the max deviation slider
        m_SliderListener = new ChangeListener(){
                @Override
                public void stateChanged(ChangeEvent e) 
                {
        	        // Events from any other source are ignored. setMaxDeviation also fires this
        	        // listener when the value changes, so the label stays in sync.
        	        if (e.getSource() == null || e.getSource() != m_MaxDeviationSlider) return;
        	           			
        			double maxDeviation = m_MaxDeviationSlider.getValue();
        			m_MaxDeviationValueLb.setText(String.valueOf(maxDeviation));
                }
        };
    
        m_MaxDeviationSlider.addChangeListener(m_SliderListener);
        
        
		optionPanel.add(PanelFactory.createFillerY());	
		
		contentPane.add(optionPanel);
		

		// add Cancel and OK buttons
		this.addOkCancelPanel();
		
		// es muss eine Moeglichkeit fuer die Finale Breitenfestelegung her
		// das Problem damit : Hoehe wird durch die Positionierung der Buttons
		// vorgegeben-
		// Breite bestimmt sich aber aus der Ueberschriftlaenge
		pack();
		// After the first pack, the title's text width plus 28 pixels is measured. When that is
		// larger, it is forced on the content pane's minimum, maximum, preferred and current size,
		// with resizable turned on only for the change.
		String title = this.getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		int w = (int) r2d.getWidth() + 28;
		int width = contentPane.getWidth();
		if (w > width) {
			this.setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			this.setResizable(false);
		}

		//Hide cancel button and set labels
		m_ButtonCancel.setVisible(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		pack();
		this.setLocationRelativeTo(null);

		
	}

	/**
	 * Builds a row with the name on the left, and the value label plus an optional unit pushed
	 * right by glue, with the slider below. The unit is omitted when it is null or empty. Left
	 * alignment keeps the two rows lined up in the vertical BoxLayout.
	 */
	private JPanel createSliderPanel(String sliderName, String unit, JSlider slider, JLabel label)
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		label.setAlignmentX(LEFT_ALIGNMENT);
		slider.setAlignmentX(LEFT_ALIGNMENT);
		
		JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		valuePanel.setAlignmentX(LEFT_ALIGNMENT);

		valuePanel.add(new JLabel(sliderName));
		valuePanel.add(Box.createHorizontalGlue());
		valuePanel.add(label);
		
		if (unit != null && !unit.equals(""))
			valuePanel.add(new JLabel(" " + unit));

		panel.add(valuePanel);
		panel.add(slider);
		
		return panel;
	}
	
	public int getMaxDeviation() {
		return m_MaxDeviationSlider.getValue();
	}


	
	public void setMaxDeviation(int value) {
		m_MaxDeviationSlider.setValue(value);
	}

	/**
	 * Close only hides the dialog, and the chosen value stays in the slider for getMaxDeviation.
	 */
	@Override
	public void onOK() {
		
		setVisible(false);	
	}

	@Override
	protected int getHelpCode() {
		return 0;
	}

}
