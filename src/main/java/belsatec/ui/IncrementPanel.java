/*
 * Shows a vertical pair of icon buttons that step a numeric text field up or down by a fixed
 * amount, optionally clamped to the field's minimum and maximum. A normal click fires the button's
 * step action once. Holding the left button starts a 500 ms one-shot wait; if the field is still
 * showing when it ends, a 200 ms repeating timer keeps firing the same step action. Mouse release,
 * mouse exit and focus loss stop both timers. The mouse listener, the timer action and the step
 * actions coordinate through m_ActionToCall, m_InitialPressTimer and m_PressTimer.
 */
package belsatec.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.ResBase;
import belsatec.uikit.RxTextField;

import cyrerex.LAFConstants;

/**
 * Panel with two little buttons that look like the standard buttons for increment or decrement values<br>
 * in a text field. Use this in order to place the buttons close to the field
 * 
 */
public class IncrementPanel extends JPanel
{
	/**
	 * Icons are loaded once per class and shared by every panel; the "_9" variants below are used
	 * when the small layout is chosen.
	 */
	static Icon iconUp = ResBase.loadIcon( "i_inc_up.png");
	static Icon iconUpSelected = ResBase.loadIcon( "i_inc_up_s.png");
	static Icon iconDown = ResBase.loadIcon( "i_inc_down.png");
	static Icon iconDownSelected = ResBase.loadIcon( "i_inc_down_s.png");
	
	static Icon iconUpSmall = ResBase.loadIcon( "i_inc_up_9.png");
	static Icon iconUpSmallSelected = ResBase.loadIcon( "i_inc_up_9_s.png");
	static Icon iconDownSmall = ResBase.loadIcon( "i_inc_down_9.png");
	static Icon iconDownSmallSelected = ResBase.loadIcon( "i_inc_down_9_s.png");
	
	
	RxTextField m_Field;
	/**
	 * Amount added by the up button and subtracted by the down button on each firing, including
	 * each auto-repeat tick.
	 */
	double m_Inc = 1.0;
	boolean m_Pressed;
	Timer m_PressTimer;
	Timer m_InitialPressTimer;
	/**
	 * Step action that the repeat timer fires; it is reassigned on every left press according to
	 * which button was pressed.
	 */
	AbstractAction m_ActionToCall;
	boolean m_Small;
	/**
	 * When true, a step that would pass the field's maximum or minimum is clamped to that limit.
	 */
	boolean m_CheckValues;

	/**
	 * Delegates with the large icons and no clamping.
	 */
	public IncrementPanel( RxTextField t, double inc)
	{
		this(t, inc, false);
	}

	public IncrementPanel( RxTextField t, double inc, boolean small)
	{
		this(t, inc, small, false);
	}
	
	/**
	 * Constructor
	 * @param t Text field
	 * @param inc increment value
	 * @param small toggle small version
	 * @param checkValues Check values against the min and max values
	 */
	public IncrementPanel( RxTextField t, double inc, boolean small, boolean checkValues)
	{
		m_Field = t;
		m_Inc = inc;
		m_Small = small;
		m_CheckValues = checkValues;
		
		// Stacks the up button above the down button.
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS));
		
		AbstractAction incrementAction = new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent ae)
			{
				try
				{
					Double d = m_Field.getDoubleValue();
					
					// A null value leaves the field untouched, so stepping does nothing until the
					// field holds a number.
					if ( d != null)
					{
						d = d + m_Inc;
						
						// With value 9.5, m_Inc 1.0 and a maximum of 10, the sum 10.5 is clamped
						// to 10.
						if ( m_CheckValues && d > m_Field.getMaxValueD())
						{
							d = m_Field.getMaxValueD();
						}
						
						m_Field.setDoubleValue(d);
						// Fires the field's action listeners, as if the user had committed the new
						// value.
						m_Field.postActionEvent();
					}
				}
				catch ( Exception e)
				{
					e.printStackTrace( System.out);
					
					// On any failure both timers are stopped, so a held button does not keep
					// retrying the failing step.
					if ( m_InitialPressTimer != null)
					{
						m_InitialPressTimer.stop();
					}
					
					if ( m_PressTimer != null)
					{
						m_PressTimer.stop();
					}
				}
			}
		};
		
		AbstractAction decrementAction = new AbstractAction()
		{
			@Override
			public void actionPerformed( ActionEvent ae)
			{
				try
				{
					Double d = m_Field.getDoubleValue();
					
					if ( d != null)
					{
						d = d - m_Inc;
						
						// With value 0.5, m_Inc 1.0 and a minimum of 0, the result -0.5 is clamped
						// to 0.
						if ( m_CheckValues && d < m_Field.getMinValueD())
						{
							d = m_Field.getMinValueD();
						}
						
						m_Field.setDoubleValue( d);
						m_Field.postActionEvent();
					}
				}
				catch ( Exception e)
				{
					e.printStackTrace( System.out);
					m_InitialPressTimer.stop();
					
					m_PressTimer.stop();
				}
			}
		};
		
		final JButton up = new JButton( incrementAction);
		up.setIcon( m_Small ? iconUpSmall : iconUp);
		up.setSelectedIcon( m_Small ? iconUpSmallSelected : iconUpSelected);
		up.setPressedIcon( m_Small ? iconUpSmallSelected : iconUpSelected);
		
		up.putClientProperty( "CYREREX_PLAIN_BUTTON", true);
		
		AbstractAction initialTimerExpired = new AbstractAction()
		{
			public void actionPerformed( ActionEvent ae)
			{
				// If the field is no longer showing while the button is held, the hold is
				// cancelled instead of switching to repeat mode.
				if ( !m_Field.isShowing())
				{
					m_InitialPressTimer.stop();
					m_PressTimer.stop();
					
					return;
				}
				
				m_InitialPressTimer.stop();
				// A fresh repeating timer is created for every hold that outlasts the initial
				// delay.
				m_PressTimer = new Timer( 200, m_ActionToCall);
				m_PressTimer.start();
			}
		};
		
		
		MouseAdapter mouseTimer = new MouseAdapter()
		{
			@Override
			public void mousePressed( MouseEvent e)
			{
				if ( SwingUtilities.isLeftMouseButton( e))
				{
					// The shared listener tells the buttons apart by comparing the event source
					// with the up button.
					if ( e.getSource().equals( up))
					{
						m_ActionToCall = incrementAction;
					}
					else
					{
						m_ActionToCall = decrementAction;
					}
						
					m_Pressed = true;
					// Each press creates a new one-shot timer, so repeating begins 500 ms after
					// the press.
					m_InitialPressTimer = new Timer( 500, initialTimerExpired);
					m_InitialPressTimer.start();
				}
			}

			@Override
			public void mouseReleased( MouseEvent e)
			{
				m_Pressed = false;
				
				try
				{
					// The null checks cover a release that arrives before any press has created a
					// timer.
					if ( m_PressTimer != null)
					{
						m_PressTimer.stop();
					}
				}
				catch ( Exception ex) {}
				
				try
				{
					if ( m_InitialPressTimer != null)
					{
						m_InitialPressTimer.stop();
					}
				}
				catch ( Exception ex) {}
			}

			@Override
			public void mouseExited( MouseEvent e)
			{
				m_Pressed = false;
				
				try
				{
					if ( m_PressTimer != null)
					{
						m_PressTimer.stop();
					}
				}
				catch ( Exception ex) {}
				
				try
				{
					if ( m_InitialPressTimer != null)
					{
						m_InitialPressTimer.stop();
					}
				}
				catch ( Exception ex) {}				
			}
		};
		
		up.addMouseListener( mouseTimer);
		
		// Both buttons take the up icon's size, so the up and down icons are expected to match in
		// size.
		int w = m_Small ? iconUpSmall.getIconWidth() : iconUp.getIconWidth();
		int h = m_Small ? iconUpSmall.getIconHeight() : iconUp.getIconHeight();
		
		up.setMinimumSize( new Dimension( w, h));
		up.setPreferredSize( new Dimension( w, h));
		up.setMaximumSize( new Dimension( w, h));
				
		JButton down = new JButton( decrementAction);
		down.setIcon( m_Small ? iconDownSmall : iconDown);
		down.setSelectedIcon( m_Small ? iconDownSmallSelected : iconDownSelected);
		down.setPressedIcon( m_Small ? iconDownSmallSelected : iconDownSelected);
		
		down.putClientProperty( "CYREREX_PLAIN_BUTTON", true);
		
		down.setMinimumSize( new Dimension( w, h));
		down.setPreferredSize( new Dimension( w, h));
		down.setMaximumSize( new Dimension( w, h));
		
		down.addMouseListener( mouseTimer);
		
		// The small layout puts 1 px above the buttons; the large layout puts 2 px between them.
		if ( m_Small)
		{
			add( Box.createVerticalStrut( 1));
		}
		
		add( up);
		
		if ( !m_Small)
		{
			add( Box.createVerticalStrut( 2));
		}
		
		add( down);
		
		FocusListener focusListener = new FocusListener()
		{
			public void focusGained( FocusEvent fe)
			{
				
			}

			// Losing focus ends a hold the same way a release does.
			public void focusLost( FocusEvent fe)
			{
				m_Pressed = false;
				
				try
				{
					if ( m_PressTimer != null)
					{
						m_PressTimer.stop();
					}
				}
				catch ( Exception ex) {}
				
				try
				{
					if ( m_InitialPressTimer != null)
					{
						m_InitialPressTimer.stop();
					}
				}
				catch ( Exception ex) {}
			}
		};
		
		up.addFocusListener( focusListener);
		down.addFocusListener( focusListener);

		if ( m_Small)
		{
			// Width is icon width plus the two 1 px side borders; height is two icons plus 2 px.
			// For 9×9 icons this gives 11×20.
			setMinimumSize( new Dimension( w + 2, h * 2 + 2));
			setPreferredSize( new Dimension( w + 2, h * 2 + 2));
			setMaximumSize( new Dimension( w + 2, h * 2 + 2));
		}
		else
		{
			setMinimumSize( new Dimension( w + 2, h * 2 + 2));
			setPreferredSize( new Dimension( w + 2, h * 2 + 2));
			setMaximumSize( new Dimension( w + 2, h * 2 + 2));
		}
		
		setBackground( LAFConstants.BACKGROUND);
		
		setBorder( BorderFactory.createEmptyBorder( 0, 1, 0, 1));
	}
}
