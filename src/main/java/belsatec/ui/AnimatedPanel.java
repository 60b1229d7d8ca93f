/*
 * Transparent panel sized by a square rigid-area filler. While it is visible, a Swing timer sweeps
 * m_HeiluFrame from 0 up to m_MaxFrames and back down, repainting on each tick so subclasses can
 * draw per frame. Hiding the panel stops and drops the timer.
 */
package belsatec.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.Timer;

public class AnimatedPanel extends JPanel
{
	int m_MaxFrames = 1;
	Timer m_HeiluTimer;
	int m_HeiluFrame = 0;
	boolean m_HeiluDir = true;
	public float m_FadePercent = 0.7f;
	Component filler;
	public int offset_x=45;
	public int offset_y=45;

	public AnimatedPanel(int maxframes)
	{
		m_MaxFrames = maxframes;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		Dimension d = new Dimension(135, 135);
		// The default size is 135 by 135 until setFillerSize changes it.
		filler = Box.createRigidArea(d);
		add(filler);
	}

	public void setFillerSize(int d)
	{
		Dimension dim = new Dimension(d, d);
		filler.setMinimumSize(dim);
		filler.setPreferredSize(dim);
		filler.setMaximumSize(dim);
		// Minimum, preferred and maximum sizes are all set, so BoxLayout keeps the filler exactly
		// d by d; revalidate re-runs the layout.
		revalidate();
	}

	public void setVisible(boolean flag)
	{
		super.setVisible(flag);
		if (flag)
		{
			// At most one timer exists at a time, and a panel with one frame or fewer never
			// animates.
			if (m_HeiluTimer == null && m_MaxFrames > 1)
			{
				m_HeiluFrame = 0;
				// first tick after a long pause, then the frames swing back and forth
				m_HeiluTimer = new Timer(10*1000, new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						// Only the first tick waits the initial 10 seconds; every later tick comes
						// 40 ms apart.
						m_HeiluTimer.setDelay(40);
						if (m_HeiluDir == true)
							m_HeiluFrame++;
						else
							m_HeiluFrame--;
						// With m_MaxFrames 3 the frame runs 0,1,2,3, then the step to 4 is clamped
						// back to 3 and the direction flips, so each end frame shows twice.
						if (m_HeiluFrame > m_MaxFrames)
						{
							m_HeiluDir = false;
							m_HeiluFrame = m_MaxFrames;
						}
						if (m_HeiluFrame < 0)
						{
							m_HeiluDir = true;
							m_HeiluFrame = 0;
						}

						if (isShowing())
							repaint();
					}
				});
				m_HeiluTimer.start();
			}
		}
		else
		{
			if (m_HeiluTimer != null) 
			{
				m_HeiluTimer.stop();
				// Nulling the timer lets the next setVisible(true) build a fresh one starting at
				// frame 0, though m_HeiluDir keeps its last value.
				m_HeiluTimer = null;
			}
		}
	}
}
