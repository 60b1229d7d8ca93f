/*
 * A JSlider whose change notifications are deferred: each value change restarts a one-shot timer,
 * and listeners hear one event when it fires after the delay, 500 ms unless setDelay changes it.
 * An optional label shows the value multiplied by m_Scale in the format 00.0. The constructors
 * also install a mouse-wheel handler that steps by one within the slider range.
 */
package torrotor.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;

import javax.swing.BoundedRangeModel;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

import ralradex.tools.StrTools;

@SuppressWarnings("serial")
public class SmoothSlider extends JSlider {
	Timer m_SlideTimer = null;
	JLabel m_Label = null;
	private DecimalFormat m_ValueFormat;
	private MouseWheelListener m_mouseListener = null;
	/**
	 * Label factor: value 25 with scale 0.1 shows 02.5.
	 */
	private double m_Scale = 1.f;
	private final boolean debug = false;
	
	public SmoothSlider() {
			super();
			enableMouseWheel();
			setDelay(500);
	}
	
	public SmoothSlider(BoundedRangeModel brm) {
			super(brm);
			enableMouseWheel();
			setDelay(500);
	}
	
	public SmoothSlider(int orientation1, int min, int max, int value) {
			super( orientation1,  min,  max,  value);
			enableMouseWheel();
			setDelay(500);
	}

	public SmoothSlider(int min, int max, int value) {
			super(min, max, value);
			enableMouseWheel();
			setDelay(500);
	}
		public SmoothSlider(int min, int max) {
			super(min, max);
			enableMouseWheel();
			setDelay(500);
	}

	public SmoothSlider(int orientation1) {
			super(orientation1);
			enableMouseWheel();
			setDelay(500);
	}
	
	public void setLabel(JLabel label) {
			m_Label = label;
			m_ValueFormat = new DecimalFormat("00.0");
	}
	
	public void setLabelScale(double val) {
			
			m_Scale = val;
	}
	
	
	/**
	 * The first call creates the non-repeating timer that calls fireDelayedChange; later calls
	 * stop it and change both delays, which drops any pending notification.
	 */
	public void setDelay(int delay) {
			
			if (m_SlideTimer==null) {
				m_SlideTimer = new Timer(delay, new ActionListener() {
					  public void actionPerformed(ActionEvent e) {
			              fireDelayedChange();
			              
			            }
				 });
				m_SlideTimer.setRepeats(false);
			}
			else {
				m_SlideTimer.stop();
				m_SlideTimer.setDelay(delay);
				m_SlideTimer.setInitialDelay(delay);
			}
				
	}
	
	
	/**
	 * Notifies the registered listeners now, bypassing the overridden fireStateChanged.
	 */
	public void fireDelayedChange() {
			super.fireStateChanged();
	}
	
	public void enableMouseWheel() {
			// Removes the previous handler, so repeated calls leave only one installed.
			if (m_mouseListener != null)
			  super.removeMouseWheelListener(m_mouseListener);
			
			m_mouseListener =  new MouseWheelListener() {			
				@Override
				public void mouseWheelMoved(MouseWheelEvent mwe) {
					int value = getValue();
					
					if (mwe.getWheelRotation() > 0) {
						value -= 1;
					} 
					else if (mwe.getWheelRotation() < 0) {
						value += 1;
					}
					// Steps that would leave the range are ignored: at the maximum, a raising step
					// does nothing.
					if (value >= getMinimum() && value <= getMaximum()) {
						 setValue(value);
					}
				        
				}
			};
		    
		    super.addMouseWheelListener(m_mouseListener);
	}
	
	public void disableMouseWheel() {
		  this.removeMouseWheelListener(m_mouseListener);
	}
	
	// listeners are notified only via the delay timer, not immediately
	@Override
	protected void fireStateChanged() {
		// Runs on every model change; it updates the label at once but only postpones a timer that
		// is already running, and leaves starting the timer to setValue.
		if (m_Label!=null && m_ValueFormat!=null) {
			m_Label.setText(StrTools.getSmallString(m_ValueFormat.format(getValue()*m_Scale)));
		}
		
		if (m_SlideTimer!=null && m_SlideTimer.isRunning()) 		            
		   m_SlideTimer.restart();
		
	}
	 @Override()
	 public void addChangeListener(final ChangeListener l) {
		 super.addChangeListener(l);
	 
	 }
	 
	 @Override
	 public void removeChangeListener(ChangeListener l) {
		   // Stopping the timer drops any pending delayed notification.
		   if (m_SlideTimer!=null)	
		      m_SlideTimer.stop();
		   super.removeChangeListener(l);
	}
	 
	 public void setLabelValue(int val) {
		 if (m_Label!=null && m_ValueFormat!=null) {
			 double val2 = val*m_Scale;
			 m_Label.setText(StrTools.getSmallString(m_ValueFormat.format(val2)));
		 }
	 }
	 
	 @Override
	 public void setValue(int n) {
		 super.setValue(n);
		 setLabelValue(this.getValue());
		 // Starts or postpones the delayed notification; with a 500 ms delay, several calls within
		 // that span produce one listener event.
		 if (m_SlideTimer!=null)
			 m_SlideTimer.restart();
	 }
	
	 /**
	  * Updates the value and label without starting the timer, so listeners are notified only if a
	  * delayed notification was already pending.
	  */
	 public void setValueOnly(int n) {
		 super.setValue(n);
		 setLabelValue(this.getValue());
	 }

}
